package com.ixlerel.dev5820.app776016;

/**
 * How the screens' player gets its audio; streaming is the only way.
 */
public enum PlayerType {
    /**
     * The only constant; PodcastPreferences.getPlayerType always returns it, whatever the context.
     */
    STREAM
}
