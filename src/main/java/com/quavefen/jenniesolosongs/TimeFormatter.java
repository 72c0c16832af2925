/*
 * Converts milliseconds to whole seconds, dropping the remainder, and splits them into hours,
 * minutes and seconds: 3725000 ms is 3725 s, giving 1:02:05, while 65999 ms gives 1:05.
 */
package com.quavefen.jenniesolosongs;

/**
 * Formats a playback time: "m:ss", or "h:mm:ss" from an hour on. Negative times count as 0.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
