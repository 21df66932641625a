/*
 * Turns a millisecond count into clock-style text for the player's time labels.
 */
package com.lorvivex.freekidssongsoffline;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the elapsed and total time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives m:ss below one hour and h:mm:ss from one hour on: 0 gives "0:00", 62000 gives "1:02"
     * and 3723000 gives "1:02:03". Parts of a second are dropped.
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // The % 60 keeps only the minutes within the hour, because whole hours are shown on their
        // own: 3723 seconds gives 62 % 60 = 2.
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits and separators ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
