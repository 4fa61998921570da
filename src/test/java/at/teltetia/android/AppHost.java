package at.teltetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import at.teltetia.android.service.RequestHandlingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part that Robolectric leaves to the caller: the app's bound service is created and
 * handed to bindService, and queued work on the main thread is run.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        RequestHandlingService service = Robolectric.buildService(RequestHandlingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RequestHandlingService.class), service.onBind(null));
        return app;
    }

    /** Runs the main thread's queue, waiting up to the given time for background replies to land. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
