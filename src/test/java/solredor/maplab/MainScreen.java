/*
 * Starts the main screen under Robolectric with location already allowed, and drives its main
 * looper for tests. start grants the permission, sets up the activity and runs what setup posted.
 * await lets work on other threads finish while posted callbacks keep running.
 */
package solredor.maplab;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Test helper: starts the main screen as Android does once the user allowed the location. */
final class MainScreen {
    private MainScreen() {
    }

    static ActivityController<MainActivity> start() {
        // Granted before the activity is built, so its permission check during setup already sees
        // location allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /** Runs what is due on the main thread: posted map callbacks, camera idle, timers' posts. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for done, running the main looper with its clock keeping up with real time. */
    static void await(Callable<Boolean> done) throws Exception {
        // done is checked before each round, so a condition that already holds returns at once.
        // Each round moves the looper clock 20 ms and sleeps 20 ms, so tasks from other threads
        // get posted and run.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, MILLISECONDS);
        }
    }
}
