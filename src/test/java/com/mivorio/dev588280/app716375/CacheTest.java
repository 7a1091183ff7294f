/*
 * The tests drive the real cache service and FileDownloader through AppHost. Started intents are
 * delivered with runStartedServices, and waitFor covers work that finishes on other threads. Each
 * test starts a local server with one audio path and one text/html path, binds the cache service
 * and records every status it reports. The later tests build the playlist screen. They check how
 * its stop and restart cycle saves and loads cache files and runs a sync pass that repairs
 * records. They also check how its context-menu groups map to cache actions.
 */
package com.mivorio.dev588280.app716375;

import static com.mivorio.dev588280.app716375.AppHost.app;
import static com.mivorio.dev588280.app716375.AppHost.broadcasts;
import static com.mivorio.dev588280.app716375.AppHost.cacheService;
import static com.mivorio.dev588280.app716375.AppHost.idle;
import static com.mivorio.dev588280.app716375.AppHost.runStartedServices;
import static com.mivorio.dev588280.app716375.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivorio.dev588280.app716375.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache service and its downloads, run as Android runs them, against an HTTP server on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Every action, extra and broadcast name below is built from this prefix, for example PREFIX +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String PREFIX = "com.mivorio.dev588280.app716375.";
    /**
     * This is the 20000-byte body served for /song.mp3, and every downloaded file must match it
     * byte for byte.
     */
    private final byte[] song = TestServer.bytes(20000);
    private TestServer server;
    private AudioCacheService cache;
    private final List<CacheStatus> statuses = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // /page.mp3 is served as text/html so that downloads of it hit the rejection of that
        // content type.
        server = new TestServer().serve("/song.mp3", "audio/mpeg", song).serve("/page.mp3", "text/html", new byte[10]);
        // The binding is shared per application, so this is the same service instance the screen
        // binds to later.
        cache = cacheService();
        // The listener collects statuses in order, which lets tests compare whole sequences.
        cache.setStatusListener((uri, status) -> statuses.add(status));
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The intent is explicit for the cache service and carries the action's full name.
     */
    private static Intent cacheAction(String action) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app(), AudioCacheService.class);
    }

    @Test
    public void aDownloadLandsInTheCacheFolderAndIsNotFetchedTwice() throws Exception {
        String uri = server.url("/song.mp3");
        // Calls onStartCommand directly. runStartedServices then delivers whatever the service
        // started in turn, including the download.
        cache.onStartCommand(cacheAction("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true), 0, 1);
        runStartedServices();

        // One fresh download produces exactly these three statuses in this order, matched by the
        // three STATUS_CHANGE broadcasts below.
        assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), statuses);
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(3, broadcasts(PREFIX + "AudioCache.broadcast.STATUS_CHANGE").size());
        assertEquals(1, broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADING").size());
        List<Intent> downloaded = broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        assertTrue(downloaded.get(0).getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));

        // Asking again for a cached uri is accepted but fetches nothing. The server's request
        // count stays at 1, the status becomes READY and ALREADY_IN_CACHE is sent once.
        assertTrue(cache.download(uri, false, false));
        runStartedServices();
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
        assertEquals(1, broadcasts(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(1, server.requests.get());

        String page = server.url("/page.mp3");
        assertTrue(cache.download(page, false, false));
        runStartedServices();
        assertEquals(CacheStatus.ERROR, cache.getStatus(page));
        assertEquals("Unacceptable content-type.", broadcasts(PREFIX + "AudioCache.broadcast.ERROR").get(0)
                .getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        // With no active network, download returns false, creates no record and starts no service.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String other = server.url("/other.mp3");
        assertFalse(cache.download(other, false, false));
        assertFalse(cache.hasItem(other));
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    /**
     * Builds the downloader intent used by the tests below, with text/html on its rejected list.
     */
    private static Intent download(String uri, String path) {
        return new Intent(app(), FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.TO_PATH", path)
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void theDownloaderAlone() throws Exception {
        File dir = app().getCacheDir();
        // The target path is a folder, so the file name is taken from the url: song.mp3 inside the
        // cache folder.
        AppHost.handle(FileDownloader.class, download(server.url("/song.mp3"), dir.getPath()));
        File guessed = new File(dir, "song.mp3");
        assertArrayEquals(song, Files.readAllBytes(guessed.toPath()));
        Intent progress = broadcasts(PREFIX + "FileDownloader.broadcast.PROGRESS").get(0);
        assertEquals(song.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals(guessed.getPath(), broadcasts(PREFIX + "FileDownloader.broadcast.DOWNLOADED").get(0)
                .getStringExtra(PREFIX + "extra.TO_PATH"));

        // The file already exists and OVERWRITE is false. The server sees no new request, yet a
        // second DOWNLOADED broadcast is still sent.
        AppHost.handle(FileDownloader.class, download(server.url("/song.mp3"), guessed.getPath())
                .putExtra(PREFIX + "extra.OVERWRITE", false));
        assertEquals(1, server.requests.get());
        assertEquals(2, broadcasts(PREFIX + "FileDownloader.broadcast.DOWNLOADED").size());

        File page = new File(dir, "page.mp3");
        AppHost.handle(FileDownloader.class, download(server.url("/page.mp3"), page.getPath()));
        assertEquals("Unacceptable content-type.", broadcasts(PREFIX + "FileDownloader.broadcast.ERROR").get(0)
                .getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // A rejected download leaves no file behind.
        assertFalse(page.exists());

        // A null url makes the second ERROR broadcast, whose message is the invalid-parameters
        // string.
        AppHost.handle(FileDownloader.class, download(null, page.getPath()));
        assertEquals(app().getString(R.string.error_invalid_parameters), broadcasts(PREFIX + "FileDownloader.broadcast.ERROR")
                .get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);
        // The handler announces 20000 bytes and sends the first 10000, then blocks on the latch.
        // The download is therefore still running when the cancel arrives. The catch closes the
        // exchange if a write fails after the client has gone.
        server.handle("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 20000);
            try {
                exchange.getResponseBody().write(new byte[10000]);
                exchange.getResponseBody().flush();
                cancelled.await();
                exchange.getResponseBody().write(new byte[10000]);
                exchange.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        final String uri = server.url("/slow.mp3");
        final File target = new File(app().getCacheDir(), "slow.mp3");
        // The service is built without AppHost.handle so that onHandleIntent runs on its own
        // thread, as the worker thread would. The main thread stays free to deliver the cancel.
        final FileDownloader downloader = org.robolectric.Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download(uri, target.getPath())));
        worker.start();
        // The first PROGRESS broadcast shows that the first 10000 bytes arrived and the download
        // is midway.
        waitFor(() -> !broadcasts(PREFIX + "FileDownloader.broadcast.PROGRESS").isEmpty());

        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 2);
        // The cancel and onDestroy happen while the server is still blocked. Counting the latch
        // down afterwards lets the worker's read return so it can finish.
        downloader.onDestroy();
        cancelled.countDown();
        worker.join(10000);
        idle();
        // A cancelled download leaves no file, sends at least one CANCELLED broadcast and never
        // sends DOWNLOADED.
        assertFalse(target.exists());
        assertTrue(broadcasts(PREFIX + "FileDownloader.broadcast.CANCELLED").size() >= 1);
        assertTrue(broadcasts(PREFIX + "FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheFileOrResetsTheRecord() throws Exception {
        String uri = server.url("/song.mp3");
        cache.download(uri, false, false);
        runStartedServices();
        File file = new File(cache.getFilePath(uri));
        // The file is removed off the main thread, so the test waits for the DELETED broadcast.
        // The record stays, with status READY and nothing cached.
        assertTrue(cache.deleteItem(uri));
        waitFor(() -> !broadcasts(PREFIX + "AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));

        cache.onStartCommand(cacheAction("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
        runStartedServices();
        // The file is removed behind the service's back. DELETE still resets the record, and the
        // DELETED count stays at 1, so this delete sends no new broadcast.
        assertTrue(file.delete());
        cache.onStartCommand(cacheAction("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
        idle();
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertEquals(1, broadcasts(PREFIX + "AudioCache.broadcast.DELETED").size());

        // Offline, and the service ends before the file is gone.
        cache.download(uri, false, false);
        runStartedServices();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(cache.deleteItem(uri));
        cache.onDestroy();
        // Even offline and with the service destroyed right after deleteItem, the file is removed
        // and a second DELETED broadcast arrives.
        waitFor(() -> broadcasts(PREFIX + "AudioCache.broadcast.DELETED").size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadBringsBackTheRecords() {
        String uri = server.url("/song.mp3");
        cache.download(uri, false, false);
        runStartedServices();
        // Both the progress value and the DOWNLOADED status are saved. The ERROR status set below
        // must be overwritten by the load.
        cache.setProgress(uri, 1234);
        cache.onStartCommand(cacheAction("SAVE_CACHE"), 0, 1);
        runStartedServices();
        assertEquals(1, broadcasts(PREFIX + "AudioCache.broadcast.SAVED").size());

        cache.setStatus(uri, CacheStatus.ERROR);
        cache.onStartCommand(cacheAction("LOAD_CACHE"), 0, 1);
        runStartedServices();
        // Without a file name, the cache loads from the package name followed by "_cache.dat".
        assertEquals("com.mivorio.dev588280.app716375_cache.dat", cache.loadedFileName);
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(1234, cache.getItem(uri).progress);

        statuses.clear();
        int before = broadcasts(PREFIX + "AudioCache.broadcast.STATUS_CHANGE").size();
        // A single setStatus call reaches the listener once and sends exactly one STATUS_CHANGE.
        cache.setStatus(uri, CacheStatus.PLAYING);
        assertEquals(Arrays.asList(CacheStatus.PLAYING), statuses);
        assertEquals(before + 1, broadcasts(PREFIX + "AudioCache.broadcast.STATUS_CHANGE").size());

        // Destroying the service starts AudioCacheSaver with the name of the file currently
        // loaded.
        cache.onDestroy();
        Intent save = shadowOf(app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals(cache.loadedFileName, save.getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void theScreenSwitchesTheCacheToItsFileSavingAnotherOneFirst() {
        // From here on, AsyncTasks run at once on the calling thread, so each pass finishes before
        // the next line.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The record for low_tone.wav is saved in the screen's file but points at a file that does
        // not exist. Loading Other_cache.dat afterwards leaves the service holding another file.
        cache.setStatus("low_tone.wav", CacheStatus.DOWNLOADED);
        cache.setFilePath("low_tone.wav", new File(app().getCacheDir(), "gone.wav").getPath());
        cache.setCompleted("low_tone.wav", true);
        cache.saveCache("Audio233982_cache.dat");
        runStartedServices();
        cache.loadCache("Other_cache.dat");
        runStartedServices();
        assertEquals("Other_cache.dat", cache.loadedFileName);
        // Clearing the started services ensures that only the screen's requests are delivered
        // below.
        shadowOf(app()).clearStartedServices();

        AppHost.startScreen();
        List<String> files = new ArrayList<>();
        for (Intent intent : broadcasts(PREFIX + "AudioCache.broadcast."))
            if (intent.hasExtra(PREFIX + "extra.FILENAME"))
                files.add(intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(PREFIX + "extra.FILENAME"));
        // The first two entries come from the setup above. The screen then saves the file the
        // service currently holds before loading its own, and only after that does the sync pass
        // mark the missing file as not cached.
        assertEquals(Arrays.asList("AudioCache.broadcast.SAVED Audio233982_cache.dat", "AudioCache.broadcast.LOADED Other_cache.dat",
                "AudioCache.broadcast.SAVED Other_cache.dat", "AudioCache.broadcast.LOADED Audio233982_cache.dat"), files);
        assertEquals("Audio233982_cache.dat", cache.loadedFileName);
        assertFalse("the sync pass ran over the screen's records", cache.isCached("low_tone.wav"));
    }

    /** The screen, showing two shipped tracks and then tracks on the web. */
    private org.robolectric.android.controller.ActivityController<Audio233982> screenWithWebTracks(String... webUris) {
        org.robolectric.android.controller.ActivityController<Audio233982> controller = AppHost.startScreen();
        // Two shipped assets come first, then each web uri. The types list runs parallel to the
        // tracks, with "asset" or "url" for each.
        List<String> files = new ArrayList<>(Arrays.asList("low_tone.wav", "middle_tone.wav"));
        List<String> types = new ArrayList<>(Arrays.asList("asset", "asset"));
        for (String webUri : webUris) {
            files.add(webUri);
            types.add("url");
        }
        Playlist.Builder builder = new Playlist.Builder(app());
        builder.key = "Audio233982/playlist_716375_588280_233982";
        Audio233982_PlaylistManager.setCurrentPlaylist(builder.setTracks(files.toArray(new String[0]),
                files.toArray(new String[0]), new String[0], types.toArray(new String[0])).build());
        // Sending the loaded broadcast makes the screen pick up the playlist just set.
        app().sendBroadcast(new Intent(PREFIX + "Audio233982.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        runStartedServices();
        return controller;
    }

    /** Counts the screen's list redraws from now on. */
    private static int[] redraws(Audio233982 screen) {
        // A one-element array lets the anonymous observer update a count the caller can read.
        final int[] redraws = {0};
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.recycler);
        // onChanged counts whole-list refreshes only; item-range notifications go to other
        // callbacks.
        list.getAdapter().registerAdapterDataObserver(new android.support.v7.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        return redraws;
    }

    @Test
    public void theSyncPassMendsTheRecordsAndRedrawsTheList() {
        // The passes run at once on this thread, one after the other.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String webUri = server.url("/song.mp3");
        org.robolectric.android.controller.ActivityController<Audio233982> controller = screenWithWebTracks(webUri);
        // Sets up three stale records: DOWNLOADED pointing at a missing file, PLAYING with nothing
        // playing, and QUEUED without a running download.
        cache.setStatus("low_tone.wav", CacheStatus.DOWNLOADED);
        cache.setFilePath("low_tone.wav", new File(app().getCacheDir(), "gone.wav").getPath());
        cache.setCompleted("low_tone.wav", true);
        cache.setStatus("middle_tone.wav", CacheStatus.PLAYING);
        cache.setStatus(webUri, CacheStatus.QUEUED);
        int[] redraws = redraws(controller.get());

        // Going through stop and restart makes the screen run its sync pass again on start.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(redraws[0] > 0);
        assertFalse(cache.isCached("low_tone.wav"));
        assertEquals(CacheStatus.STOPPED, cache.getStatus("middle_tone.wav"));
        // The pass restarted the queued download, and delivering it brings the web uri to
        // DOWNLOADED.
        runStartedServices();
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(webUri));
        assertTrue(cache.isCached(webUri));
    }

    @Test
    public void aNewCacheServiceLoadsTheScreensRecordsBeforeTheSyncPass() {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String webUri = server.url("/song.mp3");
        // serve returns the server itself, so the url can be read in the same expression.
        String queuedUri = server.serve("/queued.mp3", "audio/mpeg", song).url("/queued.mp3");
        org.robolectric.android.controller.ActivityController<Audio233982> controller = screenWithWebTracks(webUri, queuedUri);
        // Group 12 on row 2 downloads the first web track, which gives the test a real file to
        // delete later.
        assertTrue(select(controller.get(), 12, 2));
        File downloaded = new File(cache.getFilePath(webUri));
        cache.setStatus("middle_tone.wav", CacheStatus.PLAYING);
        cache.setStatus(queuedUri, CacheStatus.QUEUED);
        int[] redraws = redraws(controller.get());

        // The screen and the test let go: the service ends and saves the screen's file.
        controller.pause().stop();
        // With both the screen and the test unbound, the service ends. Its save of the screen's
        // file is delivered on the next line, and then the downloaded file is deleted behind its
        // back.
        AppHost.unbind(AudioCacheService.class);
        runStartedServices();
        assertTrue(downloaded.delete());
        redraws[0] = 0;

        controller.restart().start().resume();
        idle();
        runStartedServices();
        AudioCacheService renewed = cacheService();
        // Binding again creates a new instance, which must load the screen's file before its pass
        // repairs the records.
        assertTrue(renewed != cache);
        assertEquals("Audio233982_cache.dat", renewed.loadedFileName);
        assertFalse(renewed.isCached(webUri));
        assertEquals(CacheStatus.STOPPED, renewed.getStatus("middle_tone.wav"));
        // The record saved as QUEUED is downloaded again by the pass.
        assertEquals(CacheStatus.DOWNLOADED, renewed.getStatus(queuedUri));
        assertTrue(redraws[0] > 0);
    }

    /**
     * Feeds the screen a context item, delivers any services it started, and returns whether the
     * screen handled the item.
     */
    private boolean select(Audio233982 screen, int group, int position) {
        boolean handled = screen.onContextItemSelected(contextItem(group, position));
        runStartedServices();
        return handled;
    }

    @Test
    public void theScreensDownloadHandlersRunThroughTheServices() {
        String webUri = server.url("/song.mp3");
        Audio233982 screen = screenWithWebTracks(webUri).get();
        assertTrue(select(screen, 12, 2));
        assertTrue(cache.isCached(webUri));
        // Group 12 downloads without autoplay, so the DOWNLOADED broadcast carries AUTOPLAY false.
        assertFalse(broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra(PREFIX + "extra.AUTOPLAY", true));

        cache.setProgress(webUri, 5000);
        select(screen, 18, 2);
        // Group 18 resets the stored progress, here from 5000 to 0.
        assertEquals(0, cache.getItem(webUri).progress);

        File file = new File(cache.getFilePath(webUri));
        select(screen, 19, 2);
        // Group 19 deletes the file off the main thread, so the test waits until the status
        // returns to READY.
        waitFor(() -> cache.getStatus(webUri) == CacheStatus.READY);
        assertFalse(file.exists());

        assertTrue(select(screen, 11, 2));
        // Group 11 downloads again, this time with AUTOPLAY true on the second DOWNLOADED
        // broadcast.
        assertTrue(broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADED").get(1).getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));

        // With the status forced to DOWNLOADING, group 13 starts a cancel for the uri. Because no
        // download is running, handling that cancel sends no ERROR and leaves the status
        // unchanged.
        cache.setStatus(webUri, CacheStatus.DOWNLOADING);
        screen.onContextItemSelected(contextItem(13, 2));
        Intent cancel = shadowOf(app()).getNextStartedService();
        assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(webUri, cancel.getStringExtra(PREFIX + "extra.FROM_URI"));
        AppHost.handle(FileDownloader.class, cancel);
        assertTrue(broadcasts(PREFIX + "FileDownloader.broadcast.ERROR").isEmpty());
        assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(webUri));
    }

    /**
     * The row position is used as the fake item's id, and the menu group is set separately.
     */
    private static org.robolectric.fakes.RoboMenuItem contextItem(int group, int position) {
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }
}
