package com.ixlerel.dev5820.app776016;

import java.util.Locale;

/** Formats a playback time for the player controls. */
public class TimeFormat {

    /** m:ss for a time in milliseconds, h:mm:ss from an hour on; e.g. 75000 gives "1:15". */
    public static String formatTime(int millis) {
        // Negative times show as 0:00 and part seconds are dropped: 59999 gives "0:59", and
        // 3600000 gives "1:00:00".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
