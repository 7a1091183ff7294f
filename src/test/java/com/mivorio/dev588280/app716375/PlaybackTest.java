/*
 * Drives the audio screen under Robolectric and checks two directions of traffic: its rows,
 * buttons, seek bar and menus send work to AudioService, and its views then follow what the
 * service reports. Each test starts a fresh screen whose tracks all report a 2000 ms duration.
 * After each user action the test runs the services that were started and then idles the main
 * looper, so the intent reaches the service and the service's broadcasts reach the screen before
 * anything is asserted. Rows 0, 1 and 2 hold "Low Tone", "Middle Tone" and a third track, in that
 * order.
 */
package com.mivorio.dev588280.app716375;

import static com.mivorio.dev588280.app716375.AppHost.audioService;
import static com.mivorio.dev588280.app716375.AppHost.idle;
import static com.mivorio.dev588280.app716375.AppHost.idleFor;
import static com.mivorio.dev588280.app716375.AppHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback through the screen: its controls send intents to AudioService and follow its
 * broadcasts. Every track lasts 2 s under ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Replaced before every test by startScreen; one test swaps in a screen from its own
     * controller.
     */
    private Audio233982 screen;

    @Before
    public void startScreen() {
        // Every MediaPlayer source reports a 2000 ms duration and no preparation delay. The
        // provider is set before the screen starts, so players made while it starts see it too.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        screen = AppHost.startScreen().get();
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The click only starts an intent to the service, and runStartedServices delivers it. Idling
     * after that lets the service's broadcasts update the screen. Idling first would leave the
     * assertions reading the old state.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
        idle();
    }

    /**
     * Returns the view shown for that adapter position.
     */
    private View row(int position) {
        return AppHost.row(screen, position);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        row(1).performClick();
        runStartedServices();
        idle();

        assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
        assertEquals("Middle Tone", audioService().getCurrentItem().title);
        assertEquals("Middle Tone", text(R.id.track_title));
        // 2000 ms is shown in minutes and seconds as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar is scaled in milliseconds, so its maximum equals the track's duration.
        assertEquals(2000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseResumeAndStop() {
        // With no row chosen, play starts the first track.
        click(R.id.play);
        assertTrue(audioService().isPlaying());
        assertEquals("Low Tone", text(R.id.track_title));
        // 500 ms of playback pass, so the paused position is past the start.
        idleFor(500);

        click(R.id.pause);
        assertTrue(audioService().isPaused());
        int pausedAt = audioService().getCurrentPosition();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View currentTime = screen.findViewById(R.id.time_current);
        // While paused, the current time changes visibility over time. Two samples taken 500 ms
        // apart must differ.
        idleFor(500);
        int first = currentTime.getVisibility();
        idleFor(500);
        assertTrue("the current time blinks", first != currentTime.getVisibility());

        click(R.id.play);
        assertTrue(audioService().isPlaying());
        int resumedAt = audioService().getCurrentPosition();
        // Resuming continues from the paused position, within 100 ms of it, instead of starting
        // the track over.
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);
        assertEquals(View.VISIBLE, currentTime.getVisibility());

        // Stop is reached through the options menu, so a fake item carrying only its id is handed
        // to the screen.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
        runStartedServices();
        idle();
        assertTrue(audioService().isStopped());
        // After stop the title is empty and the seek bar is back at 0.
        assertEquals("", text(R.id.track_title));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectLetsGoOfThemAndBindsAgain() {
        // The screen is only created and started, without idling, so its service connections have
        // not been told of any connection yet.
        org.robolectric.android.controller.ActivityController<Audio233982> controller =
                org.robolectric.Robolectric.buildActivity(Audio233982.class).create().start();
        // Baseline count, since connections unbound earlier stay in the shadow's list.
        int unbound = shadowOf(AppHost.app()).getUnboundServiceConnections().size();
        controller.stop();
        // Stopping at this point unbinds two connections, one for each service the screen binds.
        assertEquals(unbound + 2, shadowOf(AppHost.app()).getUnboundServiceConnections().size());

        idle();
        // After a restart the screen binds again. The play below only works if those new bindings
        // connected.
        screen = controller.restart().start().resume().get();
        idle();
        click(R.id.play);
        assertTrue(audioService().isPlaying());
        assertEquals("Low Tone", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousGoToTheServiceOnlyWhileOurListPlays() {
        click(R.id.play);
        click(R.id.next);
        assertEquals("Middle Tone", audioService().getCurrentItem().title);
        assertTrue(audioService().isPlaying());
        click(R.id.prev);
        assertEquals("Low Tone", audioService().getCurrentItem().title);
        // The activated row marks the track the service plays.
        assertTrue(row(0).isActivated());

        // The service is handed a different list, keyed "Other/playlist", so the screen's own list
        // is no longer the one playing.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.key = "Other/playlist";
        audioService().setPlaylist(other.setTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""},
                new String[]{"asset"}).build());
        // Next now only moves the screen's highlight to row 1. The service's current item is
        // checked below and is still "Low Tone".
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.next);
        // Next to row 2, then prev back to row 1.
        click(R.id.prev);
        assertTrue(row(1).isActivated());
        assertEquals("Low Tone", audioService().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, standing in for a drag to 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, audioService().getCurrentPosition());
        // 1500 ms is shown in whole seconds, as "0:01".
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void aTrackThatCanNotOpenShowsTheError() {
        // A null MediaInfo leaves the track unable to open. The service ends stopped, and the
        // title slot shows the error string filled with the track's title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        click(R.id.play);
        assertTrue(audioService().isStopped());
        assertEquals(screen.getString(R.string.error_playing_track, "Low Tone"), text(R.id.track_title));
    }

    @Test
    public void whenATrackEndsTheListMovesOnByItsRepeatMode() {
        click(R.id.play);
        // 2100 ms is just past the 2000 ms track. With repeat off at start, "Low Tone" ends and
        // the list moves on to "Middle Tone".
        idleFor(2100);
        assertEquals("Middle Tone", audioService().getCurrentItem().title);
        assertTrue(audioService().isPlaying());

        // The first click sets repeat to one track, so "Middle Tone" starts again.
        click(R.id.indicator_repeat);
        idleFor(2100);
        assertEquals("Middle Tone", audioService().getCurrentItem().title);
        assertTrue(audioService().isPlaying());

        // The second click sets repeat to all tracks, so the last row wraps around to "Low Tone".
        click(R.id.indicator_repeat);
        row(2).performClick();
        runStartedServices();
        idleFor(2100);
        assertEquals("Low Tone", audioService().getCurrentItem().title);

        // The third click turns repeat off, so the last row ends and playback stops.
        click(R.id.indicator_repeat);
        row(2).performClick();
        runStartedServices();
        idleFor(2100);
        assertTrue(audioService().isStopped());
    }

    /**
     * The screen's options menu is built into a PopupMenu's menu and then prepared, so checked
     * states set in onPrepareOptionsMenu can be read.
     */
    private Menu optionsMenu() {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAndReachTheServicesList() {
        // Both modes are kept as enum names in this preferences file.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev588280.app716375.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService().getShuffleMode());

        // From the default, each repeat click moves one step through one track, all tracks and
        // off. Each step shows its toast and stores the mode's name.
        String[] toasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
                screen.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audioService().getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }

        // Choosing the menu items sets the modes directly, and preparing a fresh menu checks the
        // matching items.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theOptionsMenuShowsNoCurrentTrackAndKeepsRefreshOnlyForExpandableLists() {
        Menu menu = optionsMenu();
        // The default list is not expandable, so the menu has no refresh item.
        assertEquals(null, menu.findItem(R.id.refresh));
        // Nothing plays yet, so going to the current track only shows a toast.
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToTheCurrentTrackBringsItsRowIntoView() {
        row(2).performClick();
        runStartedServices();
        idle();
        // The height of one row, taken from the screen's own layout.
        int rowHeight = row(0).getHeight();
        // With the list one row high, only row 0 is on screen.
        layOutRows(rowHeight);
        assertEquals(0, screen.layoutManager.findLastVisibleItemPosition());

        // Going to the current track scrolls row 2 into view. A second layout applies the scroll.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        layOutRows(rowHeight);
        assertEquals(2, screen.layoutManager.findFirstVisibleItemPosition());
        // When a track plays, no toast is shown.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    /** Lays the list out one row high: the other rows are scrolled away. */
    private void layOutRows(int height) {
        // Exact measure specs set the size, so the list is exactly 1080 wide and one row high.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    private String sharedText() {
        // Each call takes the next started activity off the shadow's queue, so successive shares
        // are read in order.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharingTellsWhatIsPlayingOrTheScreensTitle() {
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        // With nothing playing, the shared text names the screen's title, "Audio".
        assertEquals(screen.getString(R.string.listening_to, "Audio"), sharedText());

        click(R.id.play);
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Low Tone", sharedText());

        // Builds a list under the screen's own key: an asset track with album and year, and a url
        // track.
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.key = "Audio233982/playlist_716375_588280_233982";
        Playlist loaded = builder.setTracks(new String[]{"low_tone.wav", "http://example.com/show.mp3"},
                new String[]{"Low Tone", "Show"}, new String[]{"", ""}, new String[]{"asset", "url"}).build();
        loaded.items.get(0).album = "Tones";
        loaded.items.get(0).year = "2026";
        Audio233982_PlaylistManager.setCurrentPlaylist(loaded);
        // Announces the list set just above as loaded, so the screen shows it.
        screen.sendBroadcast(new Intent("com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        runStartedServices();
        // Album and year are added in parentheses. For the url track, its address follows the
        // title.
        assertEquals("Listening to Low Tone (Tones, 2026)", shareFromRow(0));
        assertEquals("Listening to Show http://example.com/show.mp3", shareFromRow(1));
    }

    private String shareFromRow(int position) {
        // The row fills a context menu. The share item is picked by group id 4, and if several
        // match, the last one wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4)
                share = menu.getItem(i);
        }
        // A handled item returns true, and the share intent is then read from the started
        // activities.
        assertTrue(screen.onContextItemSelected(share));
        return sharedText();
    }
}
