package com.solvira.waqiah.mp3.islamic;

import java.util.Locale;

/**
 * Formats track times.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param millis Time in milliseconds
     * @return "m:ss", or "h:mm:ss" from an hour on
     */
    static String format(int millis) {
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
