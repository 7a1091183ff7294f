/*
 * Robolectric tests for the track info that the main screen shows when a row's context menu asks
 * for it. Before each test, start serves a stream status page and a tagged mp3 from a TestServer,
 * opens the screen, and loads a four-track playlist: a stream, an asset, a url and a missing
 * asset. The screen is told through the PLAYLIST_LOADED broadcast. Each test asks for a row's
 * info, waits for the background lookup, and reads the dialog's text views, which appear as null
 * when absent and "(hidden)" when not visible. Other tests cover a failed or cancelled lookup, a
 * track that cannot be read, and the dialog's state across an activity recreation.
 */
package com.mivorio.dev588280.app716375;

import static com.mivorio.dev588280.app716375.AppHost.app;
import static com.mivorio.dev588280.app716375.AppHost.idle;
import static com.mivorio.dev588280.app716375.AppHost.runStartedServices;
import static com.mivorio.dev588280.app716375.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * The row context menu's track info, for a live stream served by an HTTP server on this machine,
 * for asset tracks and for a track at a uri.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform line separator, so expected texts are built
     * with it too.
     */
    private static final String LINE = System.getProperty("line.separator");
    private TestServer server;
    private ActivityController<Audio233982> controller;
    /**
     * Holds the slow server's handler in cancellingStopsTheLookup; it is also released in stop, so
     * no handler thread is left blocked when a server shuts down.
     */
    private final CountDownLatch slow = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        tagged.write(TestServer.bytes(5000));
        // A 128-byte ID3v1 tag appended after 5000 bytes of body: the TAG marker at offset 0,
        // artist at 33, album at 63 and year at 93, with the title field left zeroed.
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        System.arraycopy("Web Artist".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, 10);
        System.arraycopy("Web Album".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 63, 9);
        System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 93, 4);
        tagged.write(tag);
        // Only the stream's status page and the tagged file are served; /live has no context, and
        // the stream info shown comes from /7.html on the same server.
        server = new TestServer()
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes())
                .serve("/tagged.mp3", "audio/mpeg", tagged.toByteArray());
        controller = AppHost.startScreen();
        StringBuilder longText = new StringBuilder();
        // A 200-line description makes the info dialog's content taller than its scroll view, so
        // the recreation test has room to scroll.
        for (int i = 0; i < 200; i++)
            longText.append("Line ").append(i).append(LINE);
        Playlist.Builder builder = new Playlist.Builder(app());
        builder.key = "Audio233982/playlist_716375_588280_233982";
        Audio233982_PlaylistManager.setCurrentPlaylist(builder.setTracks(
                new String[]{server.url("/live"), "low_tone.wav", server.url("/tagged.mp3"), "missing.wav"},
                new String[]{"Radio", "Low Tone", "Tagged", "Missing"},
                new String[]{"A stream", "A tone", longText.toString(), "Not there"},
                new String[]{"stream", "asset", "url", "asset"}).build());
        // The default category is added so the screen's receiver matches this broadcast and takes
        // up the new current playlist.
        app().sendBroadcast(new Intent("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        runStartedServices();
    }

    @After
    public void stop() {
        slow.countDown();
        server.close();
    }

    /**
     * Chooses track info in the row's context menu and waits for the info dialog. Robolectric
     * prepares a managed dialog only when it makes it (Android prepares it at every show), so an
     * earlier info dialog is removed first.
     */
    private Dialog trackInfo(int position) {
        // Id 2 is the managed dialog that showDialog(2) brings back with the track info in
        // theInfoDialogSurvivesARecreation.
        controller.get().removeDialog(2);
        askTrackInfo(position);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog(), R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses track info in the row's context menu. */
    private void askTrackInfo(int position) {
        // The menu item's id carries the row position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view == null ? null : view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() {
        Dialog dialog = trackInfo(0);
        // The status page's fields give the trace: 12 listeners, status 1 shown as Online, a peak
        // of 40, a maximum of 100, 9 unique listeners and 128 kbps. The remaining text, commas
        // included, is the song line added under the title.
        assertEquals("Radio" + LINE + LINE + "Artist - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Online" + LINE + "Listeners: 12 (9 unique)" + LINE + "Peak listeners: 40" + LINE
                + "Maximum listeners: 100" + LINE + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A stream", text(dialog, R.id.description_text));
        assertEquals("(hidden)", text(dialog, R.id.artist_text));
        assertEquals("(hidden)", text(dialog, R.id.album_text));
        assertEquals("(hidden)", text(dialog, R.id.year_text));
    }

    @Test
    public void aFailedStreamIsRecordedAndNotAskedAgain() throws Exception {
        server.close();
        // A status page that does not parse makes the lookup fail.
        server = new TestServer().serve("/7.html", "text/html", "<html><body>busy</body></html>".getBytes());
        Playlist playlist = Audio233982_PlaylistManager.getCurrentPlaylist();
        playlist.items.get(0).uri = server.url("/live");

        Dialog first = trackInfo(0);
        assertEquals("Radio", text(first, R.id.title_text));
        assertEquals(server.url("/live"), controller.get().lastFailedHtml);
        first.dismiss();

        Dialog second = trackInfo(0);
        assertEquals("Radio", text(second, R.id.title_text));
        assertEquals("(hidden)", text(second, R.id.shoutcast_text));
        assertEquals("A stream", text(second, R.id.description_text));
        // The second dialog comes from the recorded failure, not from a new request, so the server
        // saw only the first one.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void filesShowTheirTags() {
        Dialog asset = trackInfo(1);
        assertEquals("Low Tone", text(asset, R.id.title_text));
        assertEquals("Mivorio Tones", text(asset, R.id.artist_text));
        assertEquals("Test Tones", text(asset, R.id.album_text));
        assertEquals("2026", text(asset, R.id.year_text));
        assertEquals("A tone", text(asset, R.id.description_text));
        assertEquals("(hidden)", text(asset, R.id.shoutcast_text));
        asset.dismiss();

        Dialog uri = trackInfo(2);
        assertEquals("Tagged", text(uri, R.id.title_text));
        assertEquals("Web Artist", text(uri, R.id.artist_text));
        assertEquals("Web Album", text(uri, R.id.album_text));
        assertEquals("1999", text(uri, R.id.year_text));
        uri.dismiss();

        // A missing asset still gives a dialog, with the title and description but no tags.
        Dialog missing = trackInfo(3);
        assertEquals("Missing", text(missing, R.id.title_text));
        assertEquals("(hidden)", text(missing, R.id.artist_text));
        assertEquals("Not there", text(missing, R.id.description_text));
    }

    @Test
    public void cancellingStopsTheLookup() throws Exception {
        try (TestServer slowServer = new TestServer()) {
            // The handler blocks until the latch is counted down, which keeps the lookup in
            // progress while the test cancels it.
            slowServer.handle("/7.html", exchange -> {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.close();
            });
            Audio233982_PlaylistManager.getCurrentPlaylist().items.get(0).uri = slowServer.url("/live");
            askTrackInfo(0);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Waiting for the request to arrive makes sure the task is running when its progress
            // dialog is cancelled.
            waitFor(() -> slowServer.requests.get() == 1);
            TrackInfoTask task = controller.get().pendingInfoTask;
            progress.cancel();
            idle();
            assertTrue(task.isCancelled());
            assertEquals(null, controller.get().pendingTrackItem);
            slow.countDown();
            // After the task finishes, no info dialog opens: the cancelled progress dialog is
            // still the latest one and is no longer showing.
            waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
            assertEquals(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void theInfoDialogSurvivesARecreation() {
        Dialog dialog = trackInfo(2);
        View decor = dialog.getWindow().getDecorView();
        // Measuring and laying out the window gives the scroll view a real height; only then can
        // the long description scroll to 300 without being clamped.
        decor.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 600, 400);
        ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 300);

        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());

        controller.recreate();
        idle();
        Audio233982 recreated = controller.get();
        assertTrue(recreated.showingTrackInfo);
        // The recreated screen remembers that the info dialog was open and where it was scrolled.
        assertEquals(300, recreated.trackInfoScrollY);
        // Android shows the saved managed dialog again; Robolectric leaves that to the test.
        recreated.showDialog(2);
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        // The restored dialog shows the earlier lookup's tags without being asked for them again.
        assertEquals("Tagged", text(restored, R.id.title_text));
        assertEquals("Web Artist", text(restored, R.id.artist_text));
        assertEquals("1999", text(restored, R.id.year_text));

        restored.dismiss();
        trackInfo(2);
        // A fresh lookup resets the saved scroll position to 0.
        assertEquals("a new lookup opens at the top", 0, recreated.trackInfoScrollY);
    }

    @Test
    public void aUriThatCanNotBeReadIsReportedAndOneWithoutATagShowsItsTitle() throws Exception {
        // Binding port 0 and closing the socket at once leaves a loopback port with no listener,
        // so a connection to it is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        // /none.mp3 has no context on the server, so it gets an error status, while the second uri
        // cannot connect at all.
        String[] unreadable = {server.url("/none.mp3"), "http://127.0.0.1:" + closed.getLocalPort() + "/refused.mp3"};
        Playlist playlist = Audio233982_PlaylistManager.getCurrentPlaylist();
        for (String uri : unreadable) {
            playlist.items.get(2).uri = uri;
            int toasts = ShadowToast.shownToastCount();
            askTrackInfo(2);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Each failure is seen as a new toast, counted against the total from before the
            // request.
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Removing a managed dialog closes it on Android; Robolectric only forgets it.
            assertEquals(null, shadowOf(controller.get()).getDialogById(3));
            assertEquals("no info dialog", progress, ShadowDialog.getLatestDialog());
        }

        // A body of 500 bytes with no tag appended gives a readable file without tags, so the
        // dialog keeps the playlist title and hides the artist.
        server.serve("/plain.mp3", "audio/mpeg", TestServer.bytes(500));
        playlist.items.get(2).uri = server.url("/plain.mp3");
        Dialog plain = trackInfo(2);
        assertEquals("Tagged", text(plain, R.id.title_text));
        assertEquals("(hidden)", text(plain, R.id.artist_text));
    }
}
