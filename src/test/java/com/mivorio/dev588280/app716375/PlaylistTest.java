/*
 * Unit tests for Playlist, run under Robolectric so that the builder and the file handler have a
 * real application context. Each test builds its playlists with the playlist helper, which makes
 * asset tracks named track0.wav, track1.wav and so on. The tests then check how next and previous
 * move the current index under each repeat and shuffle mode. They also check that a save and load
 * round trip through an app-private file keeps the shuffled order, and that an Expander builds a
 * new playlist from an existing one.
 */
package com.mivorio.dev588280.app716375;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of the given number of asset tracks under the given key; the file names
     * serve as both uris and titles, and no descriptions are given.
     */
    static Playlist playlist(String key, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = key;
        return builder.setTracks(files, files, new String[0], types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // A new playlist has no current track (-1), so the first next lands on index 0.
        Playlist list = playlist("Audio233982/a", 3);
        assertEquals(-1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // With the default repeat mode, previous at index 0 and next at the last index both return
        // false and leave the index unchanged.
        assertFalse("OFF stays at the first", list.previous());
        list.setCurrentIndex(2);
        assertFalse("OFF stops after the last", list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());

        // With ONE_TRACK, the reason decides the move: COMPLETED replays index 2, while MANUAL
        // steps from 1 to 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals("a completed track plays again", 2, list.getCurrentIndex());
        list.setCurrentIndex(1);
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("a manual next still moves on", 2, list.getCurrentIndex());

        // With ALL_TRACKS both directions wrap: next from 2 goes to 0 and previous from 0 goes
        // back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffledOrderFromTheCurrentTrack() {
        Playlist list = playlist("Audio233982/a", 5);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling while track 3 is current puts 3 at the head of shuffledItems, so playback goes
        // on from the track already playing.
        list.shuffle();
        assertEquals(Integer.valueOf(3), list.shuffledItems.get(0));
        List<Integer> played = new ArrayList<>();
        played.add(list.getCurrentIndex());
        // Collects each index next reaches until it returns false at the end of the shuffled
        // order, so played must equal shuffledItems exactly.
        while (list.next(Playlist.AdvanceReason.COMPLETED))
            played.add(list.getCurrentIndex());
        assertEquals(list.shuffledItems, played);
        // After the loop the current track is the fifth shuffled entry, so previous steps back to
        // the fourth, shuffledItems.get(3).
        list.previous();
        assertEquals(list.shuffledItems.get(3), Integer.valueOf(list.getCurrentIndex()));

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(1);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
    }

    /**
     * Writes the playlist to an app-private file (mode 0) and closes the stream before reading, so
     * the handler sees the complete file; the loaded playlist is built from the handler, not from
     * the original object.
     */
    private static Playlist saveAndLoad(Playlist playlist) throws Exception {
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("saved.json", 0))) {
            new Playlist.FileHandler(playlist).write(out);
        }
        Playlist.FileHandler handler = new Playlist.FileHandler();
        handler.read(RuntimeEnvironment.getApplication(), "saved.json");
        return new Playlist(handler, RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSavedShuffledOrderIsKeptAndAListInListOrderIsShuffledOnceItsModeIsSet() throws Exception {
        Playlist shuffled = playlist("Audio233982/a", 10);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        Playlist loaded = saveAndLoad(shuffled);
        // The loaded playlist starts with no current track, so its first next goes to the saved
        // shuffled order's first entry.
        assertTrue(loaded.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(shuffled.shuffledItems, loaded.shuffledItems);
        assertEquals(shuffled.shuffledItems.get(0), Integer.valueOf(loaded.getCurrentIndex()));

        Playlist inOrder = saveAndLoad(playlist("Audio233982/b", 10));
        // This list was saved in list order and is switched to SHUFFLE only after loading; the
        // first advance must therefore shuffle it.
        inOrder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        while (inOrder.next(Playlist.AdvanceReason.COMPLETED))
            played.add(inOrder.getCurrentIndex());
        // All 10 tracks are visited once each. A shuffle that happened to keep list order has a
        // chance of 1 in 3,628,800 (10!), so the order check below is effectively never a false
        // failure.
        assertEquals(10, new java.util.HashSet<>(played).size());
        assertFalse(played.equals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)));
    }

    @Test
    public void indexesKeysAndSameness() {
        Playlist list = playlist("Audio233982/a", 2);
        // The folder is the part of the key before the slash.
        assertEquals("Audio233982", list.folder);
        assertTrue(list.isValidIndex(1));
        assertFalse(list.isValidIndex(2));
        assertFalse(list.isCurrentIndex(-1));
        // An index outside 0..size-1 is rejected, and the current index reads -1, not 5.
        list.setCurrentIndex(5);
        assertEquals(-1, list.getCurrentIndex());
        assertEquals("track1.wav", list.getItemKey(1));
        assertNull(list.getItem(-1));
        // Sameness follows the key alone: the same key with one track matches, while a different
        // key with the same two tracks does not.
        assertTrue(list.isSameAs(playlist("Audio233982/a", 1)));
        assertFalse(list.isSameAs(playlist("Audio233982/b", 2)));
        // Without any shuffle, shuffledItems holds the list order.
        assertEquals(Arrays.asList(0, 1), list.shuffledItems);
    }

    @Test
    public void anExpanderAppendsTheArraysTracksToItsEntriesUnlessAborted() {
        Playlist source = playlist("Audio233982/a", 1);
        // The expander starts from the source's key and items, so the source track stays first and
        // the uri passed to expand is appended after it.
        Playlist.Expander expander = new Playlist.Expander(source.key, source.items);
        expander.title = "Tones";
        Playlist result = expander.expand(new String[]{"http://example.com/x.mp3"}, new String[]{"X"}, new String[]{"about x"},
                new String[]{"url"}).getResult();
        assertEquals(Playlist.Expander.Phase.DONE, expander.phase);
        assertEquals(2, result.size());
        assertEquals("track0.wav", result.getItem(0).uri);
        assertEquals("about x", result.getItem(1).description);
        // The appended track has type url, and that is what makes it downloadable, unlike the
        // asset track before it.
        assertTrue(result.getItem(1).isDownloadable());
        assertEquals("Tones", result.title);
        assertTrue(result.isSameAs(source));

        Playlist.Expander aborted = new Playlist.Expander(source.key, source.items);
        // Aborting before expand makes expand give no result, while the phase reports the abort.
        aborted.abort();
        assertNull(aborted.expand(new String[]{"x.mp3"}, new String[0], new String[0], new String[]{"url"}).getResult());
        assertTrue(aborted.isAborted());
    }
}
