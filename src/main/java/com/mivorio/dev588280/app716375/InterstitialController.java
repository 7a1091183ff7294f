package com.mivorio.dev588280.app716375;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's interstitial and content-ad controller. The ad network is not part of this build
 * (a stand-in with no ad): no ad is ever loaded, so the content-ad space stays empty and hidden.
 */
final class InterstitialController {
    private InterstitialController() {
    }

    /** Starts the controller: the helpers' audio receiver follows playback from here on. */
    static void initialize(Context context) {
        InterstitialHelperBase.context = context.getApplicationContext();
        InterstitialHelperBase.registerReceiver(InterstitialHelperBase.context);
    }

    /** There is no ad to show, so the layout is emptied and hidden. */
    static void setupContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** A screen came back: nothing is waiting to be shown, so the state starts over. */
    static void onActivityRestart() {
        reset();
    }

    /** Ends a show: playback is no longer held for an ad. */
    static void reset() {
        InterstitialHelperBase.paused = false;
    }
}
