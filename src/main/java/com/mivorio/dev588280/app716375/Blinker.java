package com.mivorio.dev588280.app716375;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every interval while running is true. The owner posts tick
 * to start it and removes it to stop it.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;
    final Runnable tick;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
