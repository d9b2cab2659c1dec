package com.dalvator.songs;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of playback times ("m:ss", or "h:mm:ss" from an hour on) and of download sizes, and the
 * scale that puts byte counts on a ProgressBar.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A playback position or length in milliseconds; a negative one reads "0:00". */
    public static String formatPosition(int millis) {
        return formatDuration(millis / 1000);
    }

    /** A length in seconds, as an episode's duration is given. */
    public static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills format (two %s) with the downloaded and the total size, e.g. "1.2 MB", "3.4 MB". */
    public static String formatBytesOfTotal(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills format (one %s) with the downloaded size. */
    public static String formatBytesProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in KiB, so that a bar's position and max, both passed through here, share one
     * scale that fits in an int.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
