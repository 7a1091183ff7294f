package com.mivorio.dev588280.app716375;

/**
 * Created when the application starts (MivorioApplication reads the instance in onCreate).
 */
final class StartupSingleton {
    private StartupSingleton() {
    }

    static final class Holder {
        static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}
