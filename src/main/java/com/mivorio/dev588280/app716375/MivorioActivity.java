package com.mivorio.dev588280.app716375;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: onCreate sets the subclass's content view and, when the subclass
 * enables it, the toolbar; once the subclass has built its views, it hears the toolbar's colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";

    private int toolbarTextColor = -1;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen's window takes the toolbar's colour for its status bar. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names, relative to the package, of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the screen is built, with the toolbar's background and text colours. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int primaryTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.show();
                // Detail screens and screens with a parent to go back to show the Up button.
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else
                toolbar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            int backgroundColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
            int toolbarThemeStyle = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0)
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(backgroundColor);
            onToolbarSwatchReady(backgroundColor, toolbarTextColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Showing " + getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a subclass's options menu; with tintIcons the items' icons take the toolbar's text
     * colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbarTextColor != -1) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null)
                    icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finds whether one of a screen's parents, other than the screen itself, is a screen that this
     * app declares, so that Up can go there.
     */
    static class ParentChecker {
        boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof MivorioActivity))
                return false;
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null)
                return false;
            for (String parent : parents) {
                String className = activity.getPackageName() + "." + parent;
                if (className.equals(activity.getClass().getName()))
                    continue;
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
