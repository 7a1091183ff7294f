/*
 * Application subclass that installs multidex support in attachBaseContext. In onCreate it stores
 * the application context and resources in static fields and creates two singletons by touching
 * their holders. It also sets up the Flurry library with an AnalyticsSessionListener and
 * initializes InterstitialController.
 */
package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	static Context appContext;
	private static Resources resources;
	private a sharedHelper;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install has to run here, before classes from secondary dex files are loaded.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		sharedHelper = a.a;
		resources = getResources();
		appContext = getApplicationContext();

        // Accessing the instance forces the singleton to be created
        StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;
        
		com.flurry.android.a.a("5.0.10");

        com.flurry.android.a.a_2 flurryConfig = new com.flurry.android.a.a_2();
        flurryConfig.b = false;
        flurryConfig.c = 2;
        com.flurry.android.a.a_2.a = new AnalyticsSessionListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryConfig.b, flurryConfig.c, flurryConfig.d,
                flurryConfig.e, flurryConfig.f, flurryConfig.g, flurryConfig.h, this, "YOUR_FLURRY_API_KEY");

        InterstitialController.initialize(this);

		// Touching the holder creates this singleton last, after all other setup.
		DeferredSingleton deferred = DeferredSingleton.Holder.INSTANCE;
	}
}
