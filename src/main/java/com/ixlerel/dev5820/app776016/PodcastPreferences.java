package com.ixlerel.dev5820.app776016;

import android.content.Context;

/**
 * The player settings that the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type; STREAM, as no other one exists. */
    public static PlayerType getPlayerType(Context ctx) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
