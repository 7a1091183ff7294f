/*
 * Keeps one status record per source uri behind a single lock and names each cached file inside
 * one audio folder. Callers first set a status, which creates the record, then fill in progress,
 * file path and completion, which only touch records that exist. Status changes reach one
 * listener, which is called after the lock is let go. The same binary form serves the saved file
 * (AudioCacheSaver writes it, AudioCacheLoader reads it) and the Parcel that carries the records
 * in intents.
 */
package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev588280.app716375.CacheItem.CacheStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's records, one per uri, made when a status is first set. The files are kept in one
 * folder, named after their uris. A status change is reported to the listener. The records travel
 * in intents as a Parcelable, in the same data-stream form that is saved in the app's files.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** Shared and never written to: AudioCacheService swaps it for a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first; read rejects any other value, so a change to the record layout calls for a
     * new number.
     */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    AudioCacheMap() {
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public synchronized CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public synchronized String getFileName(String fromUri) {
        // Example: a stored path "/x/audio/1f_song.mp3" gives "1f_song.mp3", and a record without
        // a path gives "". The call to getFilePath re-enters the same lock, which Java allows.
        String path = getFilePath(fromUri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /** Example: "http://host/a/song.mp3" gives <cache folder>/<hash of the uri>_song.mp3. */
    @Override
    public String createFileName(String fromUri) {
        // Every character other than a letter, digit, dot, underscore or dash becomes an
        // underscore, so "my song!.mp3" becomes "my_song_.mp3".
        String name = AudioItem.getFileName(fromUri).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole uri keeps two uris that end in the same file name apart,
        // unless their hashes match.
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /** The app's external cache folder, or its internal one without external storage, plus "audio". */
    @Override
    public String getCacheDirectory() {
        Context context = MivorioApplication.appContext;
        if (context == null)
            return "";
        // getExternalCacheDir gives null when external storage is unavailable, and the internal
        // cache folder is used instead.
        File base = context.getExternalCacheDir();
        return new File(base != null ? base : context.getCacheDir(), "audio").getPath();
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        StatusListener notify;
        // The record is created before the comparison, so it exists afterwards even when the
        // status did not change and nothing is reported.
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            if (item == null) {
                item = new CacheItem();
                items.put(fromUri, item);
            }
            if (item.status == status)
                return;
            item.status = status;
            notify = listener;
        }
        // The listener is read under the lock but called outside it, so a listener that calls back
        // into this map or does slow work does not run while the lock is held.
        if (notify != null)
            notify.onStatusChanged(fromUri, status);
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = items.get(fromUri);
        if (item != null)
            item.progress = progress;
    }

    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheStatus status) {
        // Status first, so a new uri gets its record before the progress is stored on it.
        setStatus(fromUri, status);
        setProgress(fromUri, progress);
    }

    @Override
    public synchronized void setFilePath(String fromUri, String filePath) {
        CacheItem item = items.get(fromUri);
        // null is stored as "", which write relies on, since writeUTF cannot take null.
        if (item != null)
            item.filePath = filePath != null ? filePath : "";
    }

    @Override
    public synchronized void setCompleted(String fromUri, boolean completed) {
        CacheItem item = items.get(fromUri);
        if (item != null)
            item.cached = completed;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        // An unknown uri gives CacheItem.empty() instead of null, so isCached, getStatus and
        // getFilePath need no null check; hasItem tells the two cases apart.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Layout: version, record count, then for each record the uri, status name, file path,
     * progress and cached flag; read must take them back in exactly this order.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Stored by name, so renaming a CacheStatus constant makes older files fail to read.
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeBoolean(item.cached);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            try {
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.cached = in.readBoolean();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The records travel in the same form as they are saved. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The records go in as one byte array; a ByteArrayOutputStream does not fail on write, so
        // the IOException is only rethrown unchecked.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reverses writeToParcel; bad bytes fail with IllegalStateException rather than
                // giving a partly filled map.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
