package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the app's page in the store it came from: the Amazon store on Amazon devices, the store
 * that installed it when that is neither Google Play nor Amazon, Google Play otherwise.
 */
final class MarketLauncher {
    private static final String PLAY_STORE = "com.android.vending";
    private static final String AMAZON_STORE = "com.amazon.venezia";

    private MarketLauncher() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The app id in a store path. Example: "details?id=com.example.app&hl=en" gives "com.example.app"; "" when none. */
    static String extractAppId(String data) {
        int start = data.indexOf("id=");
        if (start < 0)
            return "";
        start += 3;
        int end = data.indexOf('&', start);
        return end < 0 ? data.substring(start) : data.substring(start, end);
    }

    private static String getInstaller() {
        Context context = MivorioApplication.appContext;
        return context != null ? context.getPackageManager().getInstallerPackageName(context.getPackageName()) : null;
    }

    static boolean isAlternateStore() {
        String installer = getInstaller();
        return installer != null && !installer.equals(PLAY_STORE) && !installer.equals(AMAZON_STORE);
    }

    /** The market link for the app, handled by the store that installed it; null when there is no app id. */
    static String getAlternateStoreLink(Context context, String data) {
        String appId = extractAppId(data);
        return appId.length() > 0 ? "market://details?id=" + appId : null;
    }

    /** Opens the deep link, or the web address when nothing handles it, or says that neither can open. */
    static void openMarketLink(Context context, String deepLink, String webUri) {
        String[] links = {deepLink, webUri};
        for (int i = 0; i < links.length; i++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links[i]));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The deep link goes to the installing store first when that is an alternate one.
            if (i == 0 && isAlternateStore())
                intent.setPackage(getInstaller());
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
