package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.content.Intent;

/** A screen to open, held until the ad service lets it start. */
final class ActivityLaunch {
    private final Context context;
    private final Intent intent;

    ActivityLaunch(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Starts the held screen from the held context. Call it only once the ad service allows the
     * screen to open.
     */
    void start() {
        this.context.startActivity(this.intent);
    }
}
