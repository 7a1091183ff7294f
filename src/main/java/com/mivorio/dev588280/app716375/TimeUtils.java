package com.mivorio.dev588280.app716375;

import java.util.Locale;

final class TimeUtils {
    private TimeUtils() {
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from one hour on. Example: 75000 gives 1:15. */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
