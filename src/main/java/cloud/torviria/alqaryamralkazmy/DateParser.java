package cloud.torviria.alqaryamralkazmy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the RFC 822 dates of RSS feeds, e.g. "Tue, 02 Jan 2024 10:00:00 GMT" or "+0100" zones. */
final class DateParser {

    /** The day name is dropped before parsing; "yy" also takes four-digit years, "z" also numeric zones. */
    private static final String[] PATTERNS = { "d MMM yy HH:mm:ss z", "d MMM yy HH:mm z" };

    private DateParser() {
    }

    /** @return the date, or null when the text is null or no pattern matches. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // With no comma, indexOf gives -1 and the whole text is kept; "Tue, 02 Jan 2024 10:00:00
        // GMT" becomes "02 Jan 2024 10:00:00 GMT".
        final String dateText = text.substring(text.indexOf(',') + 1).trim();
        for (String pattern : PATTERNS) {
            try {
                // Locale.US keeps the English month names readable on any device; the pattern
                // without seconds is tried second.
                return new SimpleDateFormat(pattern, Locale.US).parse(dateText);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
