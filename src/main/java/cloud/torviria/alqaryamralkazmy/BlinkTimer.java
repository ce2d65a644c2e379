package cloud.torviria.alqaryamralkazmy;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
final class BlinkTimer {
    /**
     * The first tick comes one period after start(), not at once.
     */
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkTimer(final Runnable tick) {
        this.loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Reposting this same Runnable keeps the loop going, and is what lets
                // removeCallbacks in stop() end it.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starts the ticks, or restarts them when running. */
    void start() {
        // Removing first keeps a restart from running two loops side by side.
        this.handler.removeCallbacks(this.loop);
        this.handler.postDelayed(this.loop, PERIOD_MILLIS);
    }

    void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
