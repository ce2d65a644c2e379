package cloud.torviria.alqaryamralkazmy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for services under Robolectric (PAUSED looper mode):
 * creates services on demand, delivers onStartCommand for every startService /
 * startForegroundService intent, pre-registers binders so bindService() reaches
 * onServiceConnected, waits for background loopers (IntentService workers) and idles the
 * main looper until nothing is left to do. Each host starts like a new process on a device: no
 * receivers or caches left by earlier services, external storage mounted, AsyncTasks run at
 * once, and every MediaPlayer data source is a playable 60 s track (the device's decoder).
 */
public final class ServiceHost {
  private final Application app;
  /**
   * Keyed by class name, so there is one instance per service class. Insertion order makes
   * shutdown destroy services in the order they were created.
   */
  private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
  /**
   * Start ids count up from 1 across all services of this host.
   */
  private int nextStartId = 1;

  public ServiceHost(Application app) {
    this.app = app;
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
  }

  /** Must be called before the component that calls bindService() starts. */
  public <T extends Service> T provideBinder(Class<T> cls) {
    ComponentName component = new ComponentName(app, cls);
    // Creating the service through controllerFor puts it in the running map. Later intents for it
    // are delivered to this same instance.
    T service = controllerFor(cls).get();
    IBinder binder = service.onBind(new Intent().setComponent(component));
    shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
    return service;
  }

  @SuppressWarnings("unchecked")
  public <T extends Service> T get(Class<T> cls) {
    ServiceController<? extends Service> controller = running.get(cls.getName());
    return controller == null ? null : (T) controller.get();
  }

  /** Deliver started services and run all loopers until quiet. */
  public void runUntilIdle() {
    // At most 100 rounds. A round that delivers no intent and ends with the main looper idle
    // returns. Services that keep each other busy longer fail the test.
    for (int round = 0; round < 100; round++) {
      boolean busy = false;
      // The main looper runs first, because work it runs may start services.
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      // Drains every queued start, including starts a service issues during its own
      // onStartCommand.
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        busy = true;
        deliver(intent);
      }
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        // The main looper was idled above; loopers whose thread has ended are skipped.
        if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
        try {
          shadowOf(looper).idle(); // blocks until that thread has drained its queue
        } catch (IllegalStateException quitting) {
          // looper is shutting down (e.g. IntentService destroyed)
        }
      }
      // Background work may have posted back to the main looper, so another round is needed to run
      // it.
      if (!shadowOf(Looper.getMainLooper()).isIdle()) busy = true;
      if (!busy) return;
    }
    throw new AssertionError("services/loopers did not become idle");
  }

  /** Destroy every service we created (like the system would on app shutdown). */
  public void shutdown() {
    for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
    running.clear();
    // Runs what the destroy calls posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void deliver(Intent intent) {
    ComponentName component = intent.getComponent();
    // Only an explicit component can be mapped to a service class.
    if (component == null) throw new AssertionError("implicit service intent not supported: " + intent);
    try {
      Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
      // Calls onStartCommand with flags 0 and a fresh start id. The service is created on its
      // first delivery if it is not already running.
      controllerFor(cls).withIntent(intent).startCommand(0, nextStartId++);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  private <T extends Service> ServiceController<T> controllerFor(Class<T> cls) {
    @SuppressWarnings("unchecked")
    ServiceController<T> controller = (ServiceController<T>) running.get(cls.getName());
    if (controller == null) {
      controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
      running.put(cls.getName(), controller);
    }
    return controller;
  }

  /**
   * Registers the binders of the app's two bound services before a screen starts: the cache
   * service for its START bind, the player for every other bind.
   */
  public void bindAppServices() {
    ComponentName component = new ComponentName(app, AudioCacheService.class);
    IBinder binder = controllerFor(AudioCacheService.class).get().onBind(new Intent().setComponent(component));
    Intent start = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.START").setComponent(component);
    // Matched against this exact intent, so a bind must carry the START action to receive the
    // cache binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, component, binder);
    provideBinder(AudioService.class);
  }
}
