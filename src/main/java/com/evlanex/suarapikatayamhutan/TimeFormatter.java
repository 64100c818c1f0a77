/*
 * Turns a millisecond count into a clock-style string, showing the hour field only from one hour
 * up.
 */
package com.evlanex.suarapikatayamhutan;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Returns the time in ms as "m:ss", or "h:mm:ss" from one hour; "0:00" for zero or less.
     */
    public static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        // Integer division drops leftover ms: 3725999 ms gives 3725 s, hours 1, minutes 62 % 60 =
        // 2, seconds 5, so "1:02:05"; 999 ms gives "0:00".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
