package com.mivorio.dev588280.app716375;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache records from the app's file named by extra FILENAME and broadcasts LOADED with
 * them (a missing file holds no records yet), or ERROR when it can't read them, or CANCELLED when
 * the service was stopped meanwhile.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev588280.app716375.AudioCacheLoader.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String result = cache == null ? "ERROR" : cancelled ? "CANCELLED" : "LOADED";
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        if (cache != null && !cancelled)
            broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
