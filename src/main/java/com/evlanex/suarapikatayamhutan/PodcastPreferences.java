/*
 * Holds static player settings; getPlayerType ignores its context and always returns STREAM, and
 * the private constructor prevents instances.
 */
package com.evlanex.suarapikatayamhutan;

import android.content.Context;

/**
 * Player settings that the audio screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns the player type the screens use; STREAM is the only one this app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
