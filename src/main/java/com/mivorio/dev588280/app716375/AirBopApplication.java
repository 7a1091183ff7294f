package com.mivorio.dev588280.app716375;

import android.app.Application;

/**
 * Base of the application class. The push-messaging service that it stands for is not part of
 * this build, so it adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
