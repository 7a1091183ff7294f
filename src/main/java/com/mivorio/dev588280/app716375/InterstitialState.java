package com.mivorio.dev588280.app716375;

/**
 * When an interstitial helper runs its pending action (see InterstitialHelperBase.getState()).
 */
final class InterstitialState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_FAILURE = 3;

    private InterstitialState() {
    }
}
