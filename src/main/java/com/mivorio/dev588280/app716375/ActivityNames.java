package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the app's screens, by their index in the activity_000_classes array: the string
 * named after the class with "_activity_title" appended.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /** The screen's title, or the app's name when the index or the string is missing. */
    static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0)
                return res.getString(id);
        }
        return res.getString(R.string.app_name);
    }
}
