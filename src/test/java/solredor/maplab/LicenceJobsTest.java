package solredor.maplab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Splash, Register, Help and the trial. No key is made: the check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {
    /**
     * One day in milliseconds, used to date firstTime back from now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Drives MainActivity and its secondary screens under Robolectric. next captures the intents
     * the main screen starts, each screen is built from its intent and used, and returnTo delivers
     * its result the way Android does. The trial's age is set by writing firstTime into the
     * preferences 27 or 29 days back from now, so each test lands on one side of the 28-day limit.
     */
    @Test
    public void laterStartShowsSplashWhoseCountdownBlocksBackAndWhoseRegisterButtonOpensRegister() throws Exception {
        MainScreen.start();                                   // the first start stores the trial start
        // The second start is the later start that opens Splash.
        ActivityController<MainActivity> c = MainScreen.start();
        Intent si = next(c.get(), Splash.class);
        assertNotNull(si);
        // The countdown runs in real seconds, the finishing Handler on the looper clock. The host would
        // play the endless panning animation frame by frame on that clock (running the Handler before
        // the countdown ends), so frames wait, and the screen is started undrawn so nothing waits on them.
        ShadowChoreographer.setPaused(true);
        ActivityController<Splash> sc = Robolectric.buildActivity(Splash.class, si).create().start().postCreate(null).resume();
        Splash s = sc.get();
        TextView count = s.findViewById(R.id.splashText);
        // A non-empty text other than "[0]" means the countdown is showing a number above zero.
        waitFor(() -> count.length() > 0 && !"[0]".contentEquals(count.getText()));   // counting
        // Register is pressed during the countdown and must appear later in the result as
        // startReg.
        s.findViewById(R.id.splashRegister).performClick();
        s.onBackPressed();
        assertFalse(s.isFinishing());                         // Back refused while counting

        waitFor(() -> s.t <= 0);                              // 4 s on the first Splash, shown from 3 to 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));   // its own end-of-time Back
        assertTrue(s.isFinishing());
        // startReg true is what makes the main screen open Register after returnTo.
        assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("startReg", false));
        // Waits past the next real-time tick so that t reaches its final value.
        Thread.sleep(2500);
        assertEquals("the countdown ends a second after it ran out", -1000, s.t);
        ShadowChoreographer.setPaused(false);

        returnTo(c, si, s);
        Intent reg = next(c.get(), Register.class);
        assertNotNull(reg);
        // On the second start the trial is not over, so Register opens without the trial-over
        // line.
        assertFalse(reg.getBooleanExtra("noTryError", true));
    }

    @Test
    public void registerShowsVersionSerialAndStoredKeyAndRefusesAWrongKeyWithoutLiftingTheRestriction() {
        Context app = RuntimeEnvironment.getApplication();
        // ANDROID_ID is fixed so the serial on screen is known, because the test expects getSerial
        // to fall back to it here.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // 29 days back is past the trial, and the stored key is one that getKey does not match.
        prefs().edit().putLong("firstTime", now() - 29 * DAY).putString("proKey", "KEY-OF-OLD-DEVICE").commit();
        ActivityController<MainActivity> c = MainScreen.start();
        MainActivity a = c.get();

        a.findViewById(R.id.ic_menu_register).performClick();
        Intent ri = next(a, Register.class);
        assertNotNull(ri);
        Register r = Robolectric.buildActivity(Register.class, ri).setup().get();
        assertEquals("Version: " + a.versionName, ((TextView) r.findViewById(R.id.reg_version)).getText().toString());
        assertEquals("a1b2c3d4", ((TextView) r.findViewById(R.id.reg_serial)).getText().toString());
        assertEquals(View.GONE, r.findViewById(R.id.reg_trial_over).getVisibility());
        EditText key = r.findViewById(R.id.reg_key);
        assertEquals("KEY-OF-OLD-DEVICE", key.getText().toString());

        // Any typed key is refused, because getKey returns null.
        key.setText("ABCD-1234-EFGH");
        r.findViewById(R.id.reg_button).performClick();
        assertEquals(r.getString(R.string.reg_wrong_key), ShadowToast.getTextOfLatestToast());
        r.onBackPressed();
        assertFalse(shadowOf(r).getResultIntent().getBooleanExtra("isProfessional", true));
        // The stored key comes back, not the typed one, since no key matched.
        assertEquals("KEY-OF-OLD-DEVICE", shadowOf(r).getResultIntent().getStringExtra("proKey"));

        returnTo(c, ri, r);
        assertEquals("KEY-OF-OLD-DEVICE", prefs().getString("proKey", null));
        Intent settings = openSettings(a);
        // isRestricted stays true because proKey did not change.
        assertTrue(settings.getBooleanExtra("isRestricted", false));
        assertFalse(settings.getBooleanExtra("isProfessional", true));
    }

    @Test
    public void helpOpensAtTheStoredPagePagesAndStoresThePageItIsLeftOn() {
        ActivityController<MainActivity> c = MainScreen.start();
        MainActivity a = c.get();
        String[] pages = a.getResources().getStringArray(R.array.help_pages);

        a.findViewById(R.id.ic_menu_help).performClick();
        Intent hi = next(a, Info.class);
        assertNotNull(hi);
        Info info = Robolectric.buildActivity(Info.class, hi).setup().get();
        TextView text = info.findViewById(R.id.info_text);
        View prev = info.findViewById(R.id.info_prev), nextPage = info.findViewById(R.id.info_next);
        assertEquals(pages[0], text.getText().toString());
        assertFalse(prev.isEnabled());
        // pages.length - 1 clicks reach the last page from page 0.
        for (int i = 1; i < pages.length; i++)
            nextPage.performClick();
        assertEquals(pages[pages.length - 1], text.getText().toString());
        assertFalse(nextPage.isEnabled());
        prev.performClick();
        assertEquals(pages[pages.length - 2], text.getText().toString());
        // Back is pressed on the second-to-last page, which goes back as "page".
        info.onBackPressed();
        returnTo(c, hi, info);

        // A fresh MainActivity opens help at the page stored from that result.
        MainActivity later = MainScreen.start().get();        // the stored page is used next time
        later.findViewById(R.id.ic_menu_help).performClick();
        Info again = Robolectric.buildActivity(Info.class, next(later, Info.class)).setup().get();
        assertEquals(pages[pages.length - 2], ((TextView) again.findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void after28DaysTheCopyIsServerOnlyWithoutTrackingReadsThreeWaypointsAndRefusesMapModeChanges() {
        // MAP_SERVER_CACHE and wss tracking are stored to show that the restricted copy overrides
        // both.
        prefs().edit().putLong("firstTime", now() - 29 * DAY)
                .putInt("mapMode", MainActivity.MAP_SERVER_CACHE).putBoolean("isWssTrack", true).commit();
        ActivityController<MainActivity> c = MainScreen.start();
        MainActivity a = c.get();

        Intent si = openSettings(a);
        assertTrue(si.getBooleanExtra("isRestricted", false));
        assertEquals(MainActivity.MAP_SERVER_ONLY, si.getIntExtra("mapMode", 0));
        assertFalse(si.getBooleanExtra("isWssTrack", true));
        SettingsMenu s = Robolectric.buildActivity(SettingsMenu.class, si).setup().get();
        assertEquals(View.GONE, s.findViewById(R.id.extCacheSelect).getVisibility());  // no cache button
        // Picking another map mode closes Settings, and back on the main screen the change is
        // refused with the pro_only toast.
        s.findViewById(R.id.cacheServer).performClick();
        assertTrue(s.isFinishing());
        returnTo(c, si, s);
        assertEquals(a.getString(R.string.pro_only), ShadowToast.getTextOfLatestToast());
        assertBlockedRegister(a);

        Marker m = waypoint(a);
        // Each of the three taps speaks the waypoint's title and snippet, "Tower old mill".
        for (int i = 0; i < 3; i++)
            tap(a, m);
        assertEquals(3, shadowOf(a.tts).getSpokenTextList().size());
        assertEquals("Tower old mill", shadowOf(a.tts).getLastSpokenText());
        assertNull(next(a, Register.class));
        // A fourth tap is not spoken and opens Register with the trial-over line instead.
        tap(a, m);
        assertEquals(3, shadowOf(a.tts).getSpokenTextList().size());
        assertBlockedRegister(a);
    }

    @Test
    public void withinTheTrialNothingIsRestrictedAndAReinstallKeepsTheFirstStartFromMapStat() throws Exception {
        // 27 days is inside the trial, so a fourth tap still speaks and nothing is restricted.
        prefs().edit().putLong("firstTime", now() - 27 * DAY).commit();
        MainActivity a = MainScreen.start().get();
        Marker m = waypoint(a);
        for (int i = 0; i < 4; i++)
            tap(a, m);
        assertEquals(4, shadowOf(a.tts).getSpokenTextList().size());
        assertNull(next(a, Register.class));
        assertFalse(openSettings(a).getBooleanExtra("isRestricted", true));

        // a new install: no preferences, but the tile folder still holds the first start
        prefs().edit().clear().commit();
        long first = now() - 29 * DAY;
        File mapStat = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("MapLab/tiles"), ".mapStat");
        mapStat.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(mapStat)) {
            // .mapStat holds the first start time as decimal milliseconds text.
            out.write(Long.toString(first).getBytes());
        }
        MainActivity b = MainScreen.start().get();
        // firstTime is taken from .mapStat rather than set to now.
        assertEquals(first, prefs().getLong("firstTime", 0));
        // With empty preferences this counts as a first start, so no Splash appears; yet the
        // restored time is 29 days old, so the copy is restricted.
        assertNull(next(b, Splash.class));                    // first start of this install
        assertTrue(openSettings(b).getBooleanExtra("isRestricted", false));
    }

    private static void assertBlockedRegister(MainActivity a) {
        Intent ri = next(a, Register.class);
        assertNotNull(ri);
        // noTryError tells Register to show the trial-over line.
        assertTrue(ri.getBooleanExtra("noTryError", false));
        Register r = Robolectric.buildActivity(Register.class, ri).setup().get();
        assertEquals(View.VISIBLE, r.findViewById(R.id.reg_trial_over).getVisibility());
    }

    /** A loaded waypoint away from the location marker. */
    private static Marker waypoint(MainActivity a) {
        // The marker is offset by 0.01 degrees from the camera target so that a tap on it does not
        // hit the location marker. Adding it to markerOverlay makes MainActivity treat it as a
        // loaded waypoint.
        LatLng c = a.mMap.getCameraPosition().target;
        Marker m = a.mMap.addMarker(new MarkerOptions().position(new LatLng(c.latitude + 0.01, c.longitude + 0.01))
                .title("Tower").snippet("old mill"));
        a.markerOverlay.add(m);
        return m;
    }

    private static void tap(MainActivity a, Marker m) {
        // The map's projection gives the marker's screen point, so the touch lands on it.
        Point p = a.mMap.getProjection().toScreenLocation(m.getPosition());
        View map = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // DOWN and then UP 50 ms later at the same point make a tap. idle then runs the queued
        // work, so speech or a started screen follows.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        MainScreen.idle();
    }

    private static Intent openSettings(MainActivity a) {
        a.findViewById(R.id.ic_menu_settings).performClick();
        return next(a, SettingsMenu.class);
    }

    /** The screen's result arrives while the main screen is paused, as Android delivers it. */
    private static void returnTo(ActivityController<MainActivity> c, Intent request, Activity done) {
        assertTrue(done.isFinishing());
        c.pause();
        // The result code and intent come from the finished screen's shadow.
        shadowOf(c.get()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        c.resume();
        MainScreen.idle();
    }

    private static Intent next(Activity a, Class<?> screen) {
        // Drains started intents in order and skips the others, so a skipped intent is gone.
        // Looking for Register, for example, discards a Settings intent started before it.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                return i;
        return null;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls in real time for up to 8 s and idles the main looper every 50 ms so posted work
        // runs. The final assert fails the test if the condition never held.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            MainScreen.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static SharedPreferences prefs() {
        // Uses the same file name as MainActivity, so what is written here is what MainActivity
        // reads on start.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
