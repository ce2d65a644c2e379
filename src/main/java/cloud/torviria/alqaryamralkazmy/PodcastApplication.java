package cloud.torviria.alqaryamralkazmy;

import android.app.Application;

/** The app's Application: hands ConnectivityCheck the application context. */
public class PodcastApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver is created, so
        // ConnectivityCheck is ready for all of them.
        ConnectivityCheck.init(this);
    }
}
