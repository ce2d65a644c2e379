package cloud.torviria.alqaryamralkazmy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind; clients reach the service through serviceRef.
 */
class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a binder a client still holds does not keep the service alive; get() may return
     * null.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
