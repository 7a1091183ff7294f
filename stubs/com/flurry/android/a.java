/*
 * Stand-in for the analytics SDK's entry class, which no registry serves. Analytics is a service
 * and is not rebuilt here: this stand-in sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class a {
    private a() {
    }

    /** Told when a session starts. */
    public interface SessionListener {
        void onSessionStarted();
    }

    /** The configuration that the application fills in before starting a session. */
    public static final class a_2 {
        public static SessionListener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public boolean h;
    }

    /** Sets the version name that sessions would report; nothing is sent. */
    public static void a(String version) {
    }

    /** Starts a session: nothing is sent, and the listener hears that the session started. */
    public static void a(SessionListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean includeBackgroundSessions,
            boolean performanceMetrics, Context context, String key) {
        if (listener != null) {
            listener.onSessionStarted();
        }
    }
}
