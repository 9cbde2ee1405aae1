package solredor.maplab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the main screen as Android does once the user allowed the location. */
final class MainScreen {
    private MainScreen() {
    }

    static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /** Runs what is due on the main thread: posted map callbacks, camera idle, timers' posts. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
