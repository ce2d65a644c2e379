package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. Its callers have no Context, so PodcastApplication hands
 * it the application context at start.
 */
final class ConnectivityCheck {

    private static Context appContext;

    private ConnectivityCheck() {
    }

    static void init(Context context) {
        // Keeps the application context, not the caller's, so the static field holds no screen.
        appContext = context.getApplicationContext();
    }

    /** True when the active network is connected. */
    static boolean isConnectionAvailable() {
        // init must have run first; otherwise appContext is null and this throws.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
