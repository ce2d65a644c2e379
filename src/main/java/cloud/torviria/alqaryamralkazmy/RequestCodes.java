package cloud.torviria.alqaryamralkazmy;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct PendingIntent request codes, so separate pending intents are never merged. */
final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The first code is 1. The counter is atomic, so callers on different threads always get
        // different codes.
        return LAST.incrementAndGet();
    }
}
