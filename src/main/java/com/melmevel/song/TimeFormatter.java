package com.melmevel.song;

import java.util.Locale;

/**
 * Formats track positions and durations.
 */
public final class TimeFormatter {

    /**
     * Returns the time as "m:ss".
     *
     * @param millis the time in milliseconds.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
