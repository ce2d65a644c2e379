package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for play times and download sizes. */
final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour up. */
    static String formatMillis(final int millis) {
        // Integer division drops the remainder, so 5999 ms shows as "0:05" and not "0:06".
        return formatSeconds(millis / 1000);
    }

    /** "m:ss", or "h:mm:ss" from an hour up. */
    static String formatSeconds(final int seconds) {
        final int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 only once hours are shown: 3661 s is 1 h, 1 min, 1 s, giving
            // "1:01:01".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** format with the size of done bytes, e.g. "1.5 MB", as its one argument. */
    static String formatBytes(final Context context, final long done, final String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** format with the sizes of done and total bytes as its two arguments. */
    static String formatBytesOfTotal(final Context context, final long done, final long total, final String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** Kilobytes, so that the sizes of large files fit a progress bar's int range. */
    static int toProgressUnits(final long bytes) {
        // Whole kilobytes, rounded down: 3 GiB (3L << 30) gives 3 * 1024 * 1024, well inside int.
        return (int) (bytes / 1024L);
    }
}
