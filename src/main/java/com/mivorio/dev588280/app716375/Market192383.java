/*
 * Opens the app-store entry named by a string resource. MarketLauncher's checks choose Amazon, an
 * alternate store, or Google Play, and each link is opened as a native deep link with a web
 * fallback.
 */
package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.widget.Toast;

public class Market192383 {

	public void runIntent(Context context) {
		String data = context.getApplicationContext().getResources().getString(R.string.Market192383_sublink);
		if (MarketLauncher.isAmazon()) {
			String asin = MarketLauncher.extractAppId(data);
			// An empty id means no store link can be built, so a toast is shown instead.
			if (asin.length() > 0) {
				MarketLauncher.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLauncher.isAlternateStore()) {
			String apkFile = MarketLauncher.getAlternateStoreLink(context, data);
			// A null or empty alternate link opens nothing.
			if (apkFile != null && !apkFile.equals(""))
				MarketLauncher.openMarketLink(context, apkFile, apkFile);
		} else {
			String deepLink = "market://" + data;
			String webUri;
			// "details?" and "developer?" go under the Play apps path over http, "dev?" goes under
			// it over https, and anything else goes under the store root.
			if (!data.startsWith("details?") && !data.startsWith("developer?")) {
				if (data.startsWith("dev?")) {
					webUri = "https://play.google.com/store/apps/" + data;
				} else {
					webUri = "http://play.google.com/store/" + data;
				}
			} else {
				webUri = "http://play.google.com/store/apps/" + data;
			}
			MarketLauncher.openMarketLink(context, deepLink, webUri);
		}
	}
}
