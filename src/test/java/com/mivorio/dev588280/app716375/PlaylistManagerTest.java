/*
 * Drives Audio233982_PlaylistManager with intents named by its action prefix and extra keys. Each
 * test checks the manager's stored status, its last broadcast and the JSON file in the app's files
 * dir. The manager's current playlist is static: tests set it before a step and read it after.
 * Save, load, expand and cancel are each checked on their own, and the stored status names are
 * checked against the is-loading, is-expanding and is-saving queries. The last tests run
 * ExpandableScreen, whose arrays include a url track. They follow its refresh indicator, its save
 * when stopped, and shuffled playback of the expanded list.
 */
package com.mivorio.dev588280.app716375;

import static com.mivorio.dev588280.app716375.AppHost.app;
import static com.mivorio.dev588280.app716375.AppHost.audioService;
import static com.mivorio.dev588280.app716375.AppHost.handle;
import static com.mivorio.dev588280.app716375.AppHost.idle;
import static com.mivorio.dev588280.app716375.AppHost.idleFor;
import static com.mivorio.dev588280.app716375.AppHost.runNextStartedService;
import static com.mivorio.dev588280.app716375.AppHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix. Extras use a shorter key without the screen's
     * name.
     */
    private static final String PREFIX = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev588280.app716375.PlaylistManager.extra.";
    private static final String FILE = "Audio233982_playlist.json";

    /**
     * An explicit intent aimed at the manager. Its action is the prefix, then "action.", then the
     * name.
     */
    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app(), Audio233982_PlaylistManager.class);
    }

    /**
     * A saved file older than maxAge milliseconds counts as stale.
     */
    private static Intent load(String filename, long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The four extras carry resource ids of parallel string arrays, and save asks for the result
     * to be written to FILE.
     */
    private static Intent expand(boolean save) {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio233982_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio233982_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio233982_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio233982_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** The last broadcast of the manager, and its status. */
    private static String lastBroadcast() {
        // Walks from the newest broadcast and skips those of other senders. The prefix and
        // "broadcast." are cut off, so the result is, for example, "PLAYLIST_SAVED". Returns null
        // if the manager has sent nothing.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith(PREFIX))
                return sent.get(i).getAction().substring(PREFIX.length() + "broadcast.".length());
        }
        return null;
    }

    private static PlaylistStatus status() {
        // The status comes from what the manager stored, not from a broadcast.
        return Audio233982_PlaylistManager.readStatus(app());
    }

    /**
     * An empty automatic list under the screen's key, used as the source that expand fills.
     */
    private static Playlist emptySource() {
        Playlist.Builder builder = new Playlist.Builder(app());
        builder.key = "Audio233982/playlist_716375_588280_233982";
        builder.type = Playlist.Type.AUTOMATIC;
        return builder.build();
    }

    @Test
    public void saveThenLoadWithinItsAgeBringsBackTheTracks() {
        Playlist saved = PlaylistTest.playlist("Audio233982/saved", 3);
        saved.setCurrentIndex(1);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio233982_PlaylistManager.setCurrentPlaylist(saved);
        handle(Audio233982_PlaylistManager.class, action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertTrue(new File(app().getFilesDir(), FILE).exists());

        // Cleared, so only the load can bring a list back.
        Audio233982_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio233982_PlaylistManager.class, load(FILE, 60000));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // FRESH because the file is younger than 60000 ms.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio233982_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadsThatGiveNoPlaylist() throws Exception {
        Audio233982_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("Audio233982/saved", 1));
        handle(Audio233982_PlaylistManager.class, action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // The 5 ms wait makes the file older than the 1 ms limit below, so it loads as STALE.
        Thread.sleep(5);
        handle(Audio233982_PlaylistManager.class, load(FILE, 1));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        handle(Audio233982_PlaylistManager.class, load("missing.json", 60000));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // A null filename ends in ERROR_LOADING with an "ERROR" broadcast, unlike a missing file.
        handle(Audio233982_PlaylistManager.class, load(null, 60000));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR", lastBroadcast());
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        // With no source list, expanding fails with ERROR_EXPANDING.
        Audio233982_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio233982_PlaylistManager.class, expand(true));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR", lastBroadcast());

        Audio233982_PlaylistManager.setCurrentPlaylist(emptySource());
        handle(Audio233982_PlaylistManager.class, expand(false));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertEquals("PLAYLIST_EXPANDED", lastBroadcast());
        Playlist expanded = Audio233982_PlaylistManager.getCurrentPlaylist();
        Resources res = app().getResources();
        // Item i takes entry i of each array. The default types make all three assets.
        assertEquals(3, expanded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(res.getStringArray(R.array.Audio233982_track_files)[i], expanded.getItem(i).uri);
            assertEquals(res.getStringArray(R.array.Audio233982_track_titles)[i], expanded.getItem(i).title);
            assertEquals(res.getStringArray(R.array.Audio233982_track_descriptions)[i], expanded.getItem(i).description);
            assertTrue(expanded.getItem(i).isAsset());
        }
        // Without the save flag, no file is written.
        assertFalse(new File(app().getFilesDir(), FILE).exists());

        // Expanding again with saving on ends in SAVED and writes the file.
        handle(Audio233982_PlaylistManager.class, expand(true));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app().getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() {
        // The service is made by hand, so CANCEL reaches it before any work runs on the same
        // instance.
        Audio233982_PlaylistManager manager = Robolectric.buildService(Audio233982_PlaylistManager.class).create().get();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        AppHost.work(manager, load(FILE, 60000));
        // A load after a cancel stops as CANCELLED_LOADING and sends "ERROR".
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", lastBroadcast());

        Audio233982_PlaylistManager.setCurrentPlaylist(emptySource());
        // A new instance, so the second cancel is checked apart from the first.
        manager = Robolectric.buildService(Audio233982_PlaylistManager.class).create().get();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        AppHost.work(manager, expand(true));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void theStoredStatusTellsWhatRuns() {
        String[] names = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Columns are isLoading, isExpanding and isSaving. EXPANDING reports all three true,
        // LOADING only loading, SAVING only saving, and SAVED none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < names.length; i++) {
            // The status is written straight into the manager's preferences, so each query is
            // checked without running work.
            app().getSharedPreferences("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager", 0).edit()
                    .putString("STATUS", names[i]).commit();
            assertEquals(PlaylistStatus.valueOf(names[i]), status());
            assertEquals(expected[i][0], Audio233982_PlaylistManager.isLoading(app()));
            assertEquals(expected[i][1], Audio233982_PlaylistManager.isExpanding(app()));
            assertEquals(expected[i][2], Audio233982_PlaylistManager.isSaving(app()));
        }
    }

    /** The screen with a track on the web in its arrays, which makes its playlist expandable. */
    public static class ExpandableScreen extends Audio233982 {
        /**
         * Made once and reused, so every call returns the same Resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Wraps the base resources and replaces only the track types array, which makes
                // the middle track a url. Every other array comes from the base.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return id == R.array.Audio233982_track_types ? new String[]{"asset", "url", "asset"}
                                : super.getStringArray(id);
                    }
                };
                try {
                    // The resources load the app's drawables through the app's class loader.
                    java.lang.reflect.Field loader = Resources.class.getDeclaredField("mClassLoader");
                    loader.setAccessible(true);
                    loader.set(resources, Resources.class.getClassLoader());
                } catch (ReflectiveOperationException e) {
                    // A failed reflective access fails the test at once.
                    throw new AssertionError(e);
                }
            }
            return resources;
        }
    }

    /**
     * Not prepared. The same Menu is checked later, so changes the screen makes to its refresh
     * item show on it.
     */
    private static Menu optionsMenu(Audio233982 screen) {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void anExpandableScreenLoadsExpandsShowsAndSavesItsPlaylist() {
        // These stored modes are expected on the list the screen ends up showing.
        app().getSharedPreferences("com.mivorio.dev588280.app716375.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        ActivityController<ExpandableScreen> controller = Robolectric.buildActivity(ExpandableScreen.class).setup();
        ExpandableScreen screen = controller.get();
        idle();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.refresh) != null);

        // Runs the started services one at a time until the load finds no saved file.
        while (!PlaylistStatus.NOT_FOUND.equals(status()))
            runNextStartedService();
        // A PLAYLIST_NOT_LOADED broadcast starts an expansion, and the refresh item shows a
        // ProgressBar.
        assertTrue("PLAYLIST_NOT_LOADED starts an expansion",
                menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        runStartedServices();
        // Once the expansion has run, the refresh item's action view is cleared.
        assertNull(menu.findItem(R.id.refresh).getActionView());

        Playlist shown = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        // The adapter shows the manager's very same list instance.
        assertSame(Audio233982_PlaylistManager.getCurrentPlaylist(), shown);
        assertEquals(3, shown.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);

        // Refresh starts another expansion. An ERROR broadcast with ERROR_EXPANDING then clears
        // the indicator.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        app().sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "STATUS", "ERROR_EXPANDING"));
        idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // Deleting the file and clearing started services means only the save started by stopping
        // can bring the file back.
        new File(app().getFilesDir(), FILE).delete();
        shadowOf(app()).clearStartedServices();
        controller.pause().stop();
        runStartedServices();
        assertTrue("onStop saves the playlist", new File(app().getFilesDir(), FILE).exists());

        // Cleared, so after the restart the three tracks can only come from the saved file.
        Audio233982_PlaylistManager.setCurrentPlaylist(null);
        controller.restart().start().resume();
        idle();
        runStartedServices();
        assertEquals(3, ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.size());
    }

    /** Refreshes the screen's list, then plays it from its first row to its end; the titles played. */
    private static List<String> expandAndPlay(Audio233982 screen) {
        // Refreshes and runs the expansion, taps the first row, then records each title while
        // playing. Each step waits 2100 ms, just past a 2000 ms track. With repeat off, the loop
        // ends after the last track.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.refresh));
        runStartedServices();
        AppHost.row(screen, 0).performClick();
        runStartedServices();
        List<String> played = new ArrayList<>();
        while (audioService().isPlaying()) {
            played.add(audioService().getCurrentItem().title);
            idleFor(2100);
        }
        return played;
    }

    @Test
    public void anExpandedListPlaysInAShuffledOrderWhileShuffleIsOn() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app().getSharedPreferences("com.mivorio.dev588280.app716375.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "OFF").commit();
        ExpandableScreen screen = Robolectric.buildActivity(ExpandableScreen.class).setup().get();
        idle();
        runStartedServices();
        List<String> listOrder = Arrays.asList("Low Tone", "Middle Tone", "High Tone");
        boolean shuffled = false;
        // A shuffled order can match the list order, so up to 20 runs are tried.
        for (int run = 0; run < 20 && !shuffled; run++) {
            List<String> played = expandAndPlay(screen);
            assertEquals(3, played.size());
            // Three titles forming the same set as the list means each track plays once.
            assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
            shuffled = !played.equals(listOrder);
        }
        assertTrue("over 20 runs, one order is not the list order", shuffled);

        // Shuffle was on, so this click turns it off. The services it starts run inside
        // expandAndPlay.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(listOrder, expandAndPlay(screen));
    }
}
