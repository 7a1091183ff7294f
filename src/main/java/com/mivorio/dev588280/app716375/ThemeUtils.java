package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute points to, or 0. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a theme attribute, or 0 when the theme has none. */
    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary colour at 54% opacity when it has none. */
    static int getSecondaryTextColor(Context context, int primaryColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = array.hasValue(0) ? array.getColor(0, primaryColor)
                : Color.argb(0x8A, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
        array.recycle();
        return color;
    }
}
