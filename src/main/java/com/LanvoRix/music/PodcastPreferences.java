/*
 * Reads the chosen player type from private shared preferences and falls back to STREAM when none
 * is stored.
 */
package com.LanvoRix.music;

import android.content.Context;

/** Stored player settings. */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.LanvoRix.music.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text names no PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
