package com.mivorio.dev588280.app716375;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    /** The stored player mode; STREAM when none, or an unknown one, is stored. */
    static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        try {
            return PlayerMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerMode.STREAM;
        }
    }
}
