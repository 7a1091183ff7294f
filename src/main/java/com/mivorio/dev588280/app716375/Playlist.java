package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen in list order, the order they play in (shuffledItems, a permutation of
 * the list's indices, followed in SHUFFLE mode), the current track and how the list goes on when
 * a track ends.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum Type {
        AUTOMATIC
    }

    /** Why the list moves on: the user asked, or the track played to its end. */
    enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static int playlistsBuilt;

    /** Identifies the playlist, as "<screen>/<name>"; the screen part names its asset folder. */
    String key;
    String title;
    String imageUrl;
    String author;
    String description;
    /** The folder of the playlist's asset tracks, under the app's assets. */
    String folder;
    String ownerClassName;
    Type type;
    Builder.Source source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffledItems = new ArrayList<>();
    /**
     * The play order that the constructor gives, the list order. A SHUFFLE list that still holds
     * it (its mode was set alone) gets a shuffled order when it is first followed.
     */
    private final List<Integer> listOrder = shuffledItems;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist(String key, List<AudioItem> items) {
        this.key = key;
        this.folder = key != null && key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : "";
        this.items.addAll(items);
        for (int i = 0; i < items.size(); i++)
            shuffledItems.add(i);
        playlistsBuilt++;
    }

    /** The playlist that a FileHandler has read. */
    Playlist(FileHandler handler, Context context) throws IOException {
        this(handler.json.optString("key", null), readItems(handler.json));
        try {
            JSONObject json = handler.json;
            title = json.optString("title", null);
            imageUrl = json.optString("imageUrl", null);
            author = json.optString("author", null);
            description = json.optString("description", null);
            ownerClassName = json.optString("ownerClassName", null);
            if (json.has("type"))
                type = Type.valueOf(json.getString("type"));
            if (json.has("source"))
                source = Builder.Source.valueOf(json.getString("source"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("shuffledItems");
            if (order.length() == items.size() && json.optBoolean("shuffled")) {
                shuffledItems = new ArrayList<>();
                for (int i = 0; i < order.length(); i++)
                    shuffledItems.add(order.getInt(i));
            }
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed playlist file", e);
        }
    }

    private static List<AudioItem> readItems(JSONObject json) throws IOException {
        List<AudioItem> items = new ArrayList<>();
        try {
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                        entry.optString("uri", null), AudioItem.SourceType.valueOf(entry.getString("sourceType")));
                item.album = entry.optString("album", null);
                item.genre = entry.optString("genre", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed playlist file", e);
        }
        return items;
    }

    /** Tracks from the screen's arrays; a missing title or description is empty. */
    private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    files[i], AudioItem.SourceType.fromName(types[i])));
        }
        return tracks;
    }

    /**
     * A screen's playlist is expandable when its tracks are not all assets of the app: tracks on
     * the web can change, so the expanded playlist is saved, reused for a day and refreshed.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio233982_track_types)) {
            if (AudioItem.SourceType.fromName(type) != AudioItem.SourceType.ASSET)
                return true;
        }
        return false;
    }

    static void logState() {
        Log.d(TAG, playlistsBuilt + " playlists made so far");
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key under which the cache keeps the track: its uri. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Another copy of the same playlist: the same key. */
    boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(key, other.key);
    }

    /** A new play order; the current track comes first, so the others all play after it. */
    void shuffle() {
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffledItems.add(i);
        Collections.shuffle(shuffledItems);
        if (isValidIndex(currentIndex)) {
            shuffledItems.remove(Integer.valueOf(currentIndex));
            shuffledItems.add(0, currentIndex);
        }
    }

    private boolean isShuffled() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledItems == listOrder)
            shuffle();
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == items.size();
    }

    /** The list index at a place of the play order. */
    private int indexAt(int place) {
        return isShuffled() ? shuffledItems.get(place) : place;
    }

    /** The place of a list index in the play order, -1 for none. */
    private int placeOf(int index) {
        if (!isValidIndex(index))
            return -1;
        return isShuffled() ? shuffledItems.indexOf(index) : index;
    }

    /**
     * Moves to the next track of the play order. A completed track plays again with ONE_TRACK;
     * after the last one the list wraps with ALL_TRACKS and otherwise stays. False when it stays.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int place = placeOf(currentIndex) + 1;
        if (place >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            place = 0;
        }
        currentIndex = indexAt(place);
        return true;
    }

    /** Moves to the track before in the play order; the first wraps to the last with ALL_TRACKS. */
    boolean previous() {
        if (items.isEmpty())
            return false;
        int place = placeOf(currentIndex) - 1;
        if (place < 0) {
            if (currentIndex != -1 && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            place = currentIndex == -1 ? 0 : items.size() - 1;
        }
        currentIndex = indexAt(place);
        return true;
    }

    private JSONObject toJson(long savedAt) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("savedAt", savedAt);
        json.put("key", key);
        json.put("title", title);
        json.put("imageUrl", imageUrl);
        json.put("author", author);
        json.put("description", description);
        json.put("ownerClassName", ownerClassName);
        json.put("type", type != null ? type.name() : null);
        json.put("source", source != null ? source.name() : null);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("uri", item.uri);
            entry.put("album", item.album);
            entry.put("genre", item.genre);
            entry.put("year", item.year);
            entry.put("sourceType", item.sourceType.name());
            array.put(entry);
        }
        json.put("items", array);
        json.put("shuffledItems", new JSONArray(shuffledItems));
        json.put("shuffled", shuffledItems != listOrder);
        return json;
    }

    /** Builds a screen's playlist from its track arrays. */
    static class Builder {
        enum Source {
            ARRAYS
        }

        String key;
        Source source;
        Type type;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<>();

        Builder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = makeItems(files, titles, descriptions, types);
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(key, tracks);
            playlist.source = source;
            playlist.type = type;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Writes a playlist as JSON into a stream, or reads one from the app's files. state says how
     * far it got; another thread may set it to CANCELLED to stop a read.
     */
    static class FileHandler {
        enum State {
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        volatile State state;
        /** When the playlist was written, in milliseconds since 1970. */
        long savedAt;
        private Playlist playlist;
        private JSONObject json;

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            savedAt = System.currentTimeMillis();
            try {
                out.write(playlist.toJson(savedAt).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        void read(Context context, String filename) throws IOException {
            state = State.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
            if (isCancelled())
                return;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAt = json.getLong("savedAt");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Malformed playlist file", e);
            }
        }
    }

    /**
     * Expands a playlist: its own entries followed by the tracks of the screen's arrays, with the
     * header fields (title, image, author, description) set beforehand. abort() may come from
     * another thread; the expansion then stops and has no result.
     */
    static class Expander {
        enum Phase {
            PENDING,
            RUNNING,
            DONE
        }

        volatile Phase phase = Phase.PENDING;
        String title;
        String imageUrl;
        String author;
        String description;
        private final String id;
        private final List<AudioItem> entries;
        private volatile boolean aborted;
        private Playlist result;

        Expander(String id, List<AudioItem> entries) {
            this.id = id;
            this.entries = entries != null ? entries : new ArrayList<AudioItem>();
        }

        void abort() {
            aborted = true;
        }

        boolean isAborted() {
            return aborted;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            phase = Phase.RUNNING;
            List<AudioItem> tracks = new ArrayList<>(entries);
            for (AudioItem track : makeItems(files, titles, descriptions, types)) {
                if (aborted)
                    break;
                tracks.add(track);
            }
            if (!aborted) {
                result = new Playlist(id, tracks);
                result.source = Builder.Source.ARRAYS;
                result.type = Type.AUTOMATIC;
                result.title = title;
                result.imageUrl = imageUrl;
                result.author = author;
                result.description = description;
            }
            phase = Phase.DONE;
            return this;
        }

        /** The expanded playlist; null before expand() or after an abort. */
        Playlist getResult() {
            return result;
        }
    }
}
