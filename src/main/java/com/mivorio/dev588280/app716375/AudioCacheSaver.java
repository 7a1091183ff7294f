/*
 * Writes the cache records it receives in an intent to a private app file, on the IntentService
 * worker thread and one request at a time, and reports the outcome by broadcast. It is the write
 * side of AudioCacheLoader, which reads the same AudioCacheMap form back.
 */
package com.mivorio.dev588280.app716375;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves the cache records (extra AUDIO_CACHE) into the app's file named by extra FILENAME, then
 * broadcasts SAVED, or ERROR when it can't, or CANCELLED when the service was stopped meanwhile.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev588280.app716375.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev588280.app716375.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev588280.app716375.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Stays ERROR for a missing or empty file name, for missing records and for a write that
        // throws.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                // The file is already complete here; CANCELLED only tells receivers that the
                // service was destroyed meanwhile.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed with every result, even when it is null, so a receiver can match
        // the reply to its request.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
