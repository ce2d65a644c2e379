package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt: it shows no ad, and launch() starts the
 * screen at once instead of after an interstitial.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadBanner(final Context context, final LinearLayout layout) {
    }

    static void loadContentAd(final Context context, final LinearLayout layout) {
    }

    static void launch(final Context context, final ActivityLaunch launch) {
        launch.start();
    }

    static void resetSession() {
    }

    static void stop(final Context context) {
    }
}
