/*
 * Tests live tracking from MainActivity to a TrackingServer, which parses GPRMC sentences into
 * latitude, longitude, speed and bearing. settings drives SettingsMenu's switch and address and
 * interval fields and hands its result back, and next polls the server's sentence queue while
 * running the main looper, so the app's timers and callbacks keep going while the test waits. The
 * tests cover ws, an address missing its colon, wss with a self-signed certificate, http and https
 * polling, the sentence's fields and checksum, and reopening a failed or closed socket. After each
 * test, stop switches tracking off, waits for the sockets to close, then shuts the servers down.
 */
package solredor.maplab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import solredor.stubs.TrackingServer;

/** Live tracking to the stand-in tracking server, set up through the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Written to ANDROID_ID before each test; the server asks for positions by this id, and the
     * app answers at once only for it.
     */
    private static final String ID = "maplab-device-7";
    private TrackingServer server, server2;
    private MainActivity a;
    /**
     * Elapsed realtime of the last simulated fix, raised by two seconds for each new one.
     */
    private long fixNanos;

    @Before
    public void deviceId() {
        // a device has an id; Robolectric's Build.SERIAL is "unknown", so the ANDROID_ID is used
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ID);
    }

    @After
    public void stop() throws Exception {
        if (a != null) { // the app's timer outlives the test: leave it quiet
            settings(false, null, null);
            // Waits up to five seconds; a server that was never started counts as closed.
            waitFor(() -> (server == null || server.sockets.isEmpty()) && (server2 == null || server2.sockets.isEmpty()), 5000);
        }
        for (TrackingServer s : new TrackingServer[]{server, server2})
            if (s != null)
                s.shutdown();
    }

    @Test
    public void wsGetsGprmcLinesAndAPositionAtOnceForThisDeviceIdAndSwitchingOffCloses() throws Exception {
        server = started(false);
        a = MainScreen.start().get();
        // The ws tests pass 1000 as interval and the http test passes 1.
        settings(true, server.wsUrl(), "1000");

        assertTheStartPositionArrives(5000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.statusLed).getVisibility());

        next(server, 1500); // a second one is due when the settings came back before the first tick
        server.requestPosition("another-device");
        assertNull("nothing more within the interval, nor for another id", next(server, 1500));
        server.requestPosition(ID);
        // A request naming this device makes the app send at once instead of at its next interval.
        assertNotNull("at once for this device's id", next(server, 3000));

        settings(false, server.wsUrl(), "1000");
        // Switching tracking off must close the socket and hide the status LED.
        assertTrue(waitFor(() -> server.sockets.isEmpty(), 5000));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.statusLed).getVisibility());
    }

    @Test
    public void aWsAddressWithoutItsColonStillReachesTheServer() throws Exception {
        server = started(false);
        a = MainScreen.start().get();
        settings(true, server.wsUrl().replace("ws://", "ws//"), "1000");

        assertTheStartPositionArrives(5000);
        // The app stores the address with the colon put back.
        assertEquals(server.wsUrl(), a.wssAddress);
    }

    @Test
    public void wssGetsThePositionFromAServerWithASelfSignedCertificate() throws Exception {
        server = started(true);
        a = MainScreen.start().get();
        settings(true, server.wsUrl(), "1000");

        assertTheStartPositionArrives(8000);
    }

    @Test
    public void httpAndHttpsGetTheGprmcQueryOncePerInterval() throws Exception {
        server = started(false);
        server2 = started(true);
        a = MainScreen.start().get();
        settings(true, server.httpUrl(), "1");

        for (int i = 0; i < 2; i++) // the first and one more, an interval later
            assertTheStartPositionArrives(5000);

        // Switching straight to the https server without first switching off must also work.
        settings(true, server2.httpUrl(), "1");
        String s = next(server2, 8000);
        assertNotNull(TrackingServer.parseGprmc(s));
        assertDatedTodayAndChecked(s);
    }

    @Test
    public void theSentenceCarriesTheFixInDegreesAndMinutesWithHemispheresSpeedAndBearing() throws Exception {
        server = started(false);
        a = MainScreen.start().get();
        settings(true, server.wsUrl(), "1000");
        assertNotNull(next(server, 5000));

        // {lat, lng, speed, bearing}: north-east, then south-west
        for (double[] fix : new double[][]{{48.1375, 11.575, 12.5, 90}, {-33.8675, -70.65, 3.25, 270.5}}) {
            String s = sentFor(fix[0], fix[1], (float) fix[2], (float) fix[3]);
            // parseGprmc gives {lat, lng, speed, bearing}, so the degrees-and-minutes form, the
            // hemisphere letters, speed and bearing must turn back into the input within 1e-6.
            assertArrayEquals(fix, TrackingServer.parseGprmc(s), 1e-6);
            assertDatedTodayAndChecked(s);
        }
    }

    /** The sentence carries the host clock's UTC date and the XOR of its characters between $ and * as its checksum. */
    private static void assertDatedTodayAndChecked(String s) {
        SimpleDateFormat day = new SimpleDateFormat("ddMMyy", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With the split on commas the sentence tag is field 0, so field 9 is the date in ddMMyy.
        assertEquals(s, day.format(new Date(ShadowSystem.currentTimeMillis())), s.split(",")[9]);
        int sum = 0;
        for (char c : s.substring(1, s.indexOf('*')).toCharArray())
            sum ^= c;
        // The XOR of the characters between $ and * must match the two uppercase hex digits after
        // *.
        assertEquals(s, String.format("*%02X", sum), s.substring(s.indexOf('*')));
    }

    @Test
    public void aFailedSocketIsShownAndOpenedAgainAndSoIsAClosedOne() throws Exception {
        int port;
        // Binds port 0 to get a free port and closes it at once, so nothing listens there when the
        // app connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        a = MainScreen.start().get();
        settings(true, "ws://127.0.0.1:" + port + "/", "1000");
        String failed = a.getString(R.string.msg_fail), trackingFailed = a.getString(R.string.tracking_failed);
        // Either message counts, and the wait is ten seconds long.
        assertTrue("failure shown", waitFor(() -> {
            String t = ShadowToast.getTextOfLatestToast();
            return t != null && (t.startsWith(failed) || t.startsWith(trackingFailed));
        }, 10000));

        server = new TrackingServer(false);
        // Starting a server on the same port shows the app trying again after the failure.
        server.start(port);
        assertNotNull("opened again after failing", next(server, 5000));
        WebSocket first = server.sockets.get(0);

        // Code 1000 is a normal close; afterwards the app must open a new socket, not reuse the
        // first.
        first.close(1000, "bye");
        assertTrue("opened again after the server closed it", waitFor(() ->
                server.sockets.size() == 1 && server.sockets.get(0) != first, 5000));
    }

    /** The next sentence at the server within ms carries the stored start position. */
    private void assertTheStartPositionArrives(long ms) throws InterruptedException {
        double[] p = TrackingServer.parseGprmc(next(server, ms));
        assertNotNull(p);
        assertEquals(51.48854, p[0], 1e-5);
        assertEquals(8.046798, p[1], 1e-5);
    }

    /** Moves the GPS to the place, asks for this device's position and returns the sentence sent for it. */
    private String sentFor(double lat, double lng, float speed, float bearing) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(fixNanos += 2_000_000_000L); // past GPSService's 1 s minimum
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        MainScreen.idle();
        // Asks for the position at once rather than waiting for the interval.
        server.requestPosition(ID);
        long end = System.currentTimeMillis() + 5000;
        // Sentences for earlier positions, such as the start place or the previous fix, are
        // skipped until one's latitude is within 1e-4 of this fix, for at most five seconds.
        for (String s; System.currentTimeMillis() < end; ) {
            double[] p = TrackingServer.parseGprmc(s = next(server, 500));
            if (p != null && Math.abs(p[0] - lat) < 1e-4)
                return s;
        }
        throw new AssertionError("no position sent for " + lat + "," + lng);
    }

    private static TrackingServer started(boolean tls) throws Exception {
        TrackingServer s = new TrackingServer(tls);
        s.start(0);
        return s;
    }

    /** Opens the settings with the main screen's button, sets tracking there and returns with Back. */
    private void settings(boolean on, String address, String interval) {
        a.findViewById(R.id.ic_menu_settings).performClick();
        ShadowActivity.IntentForResult started;
        // Started intents without a component are skipped until the one for SettingsMenu.
        do started = shadowOf(a).getNextStartedActivityForResult();
        while (started.intent.getComponent() == null);
        assertEquals(SettingsMenu.class.getName(), started.intent.getComponent().getClassName());
        SettingsMenu s = Robolectric.buildActivity(SettingsMenu.class, started.intent).setup().get();
        Switch sw = s.findViewById(R.id.switchWSS);
        // performClick flips the switch, so it is pressed only when its state differs from the
        // wanted one.
        if (sw.isChecked() != on)
            sw.performClick();
        if (address != null) {
            EditText e = s.findViewById(R.id.editWssAdress);
            e.setText(address);
            // Each field is committed with the Done action, as a user would do.
            e.onEditorAction(EditorInfo.IME_ACTION_DONE);
            e = s.findViewById(R.id.wssIntervall);
            e.setText(interval);
            e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        s.onBackPressed();
        Intent result = shadowOf(s).getResultIntent();
        // SettingsMenu's result goes back to MainActivity as RESULT_OK for the request it started.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        MainScreen.idle();
    }

    /** The next sentence the server receives within ms, running the main looper meanwhile; null if none. */
    private static String next(TrackingServer server, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            MainScreen.idle();
            // A 20 ms poll between idles keeps the main looper running while the socket thread
            // delivers.
            String s = server.sentences.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (s != null)
                return s;
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Runs the main looper and checks done every 20 ms; returns true once it holds and false when
     * ms have passed.
     */
    private static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            MainScreen.idle();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
