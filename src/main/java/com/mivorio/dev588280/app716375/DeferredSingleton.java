package com.mivorio.dev588280.app716375;

/**
 * Created at the end of the application's start, once analytics and the ad controller are set up.
 */
final class DeferredSingleton {
    private DeferredSingleton() {
    }

    static final class Holder {
        static final DeferredSingleton INSTANCE = new DeferredSingleton();
    }
}
