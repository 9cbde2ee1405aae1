/*
 * Drives MainActivity's track features through simulated user actions: recording GPS fixes, adding
 * waypoints, saving and loading GPX through the document chooser, listing blog tracks from a local
 * HTTP server, and speaking markers. click and record press menu and dialog buttons, fix feeds a
 * GPS location, doc answers the next chooser intent with a content Uri bound to a stream,
 * trackMenu runs TrackMenu and returns its result, and touch sends touch events at a marker's
 * screen point. Each helper ends with MainScreen.idle, so posted work has run before the next
 * assertion.
 */
package solredor.maplab;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.*;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import solredor.stubs.BlogServer;

@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts a fresh activity; the
     * controller is kept so answer can pause and resume it.
     */
    ActivityController<MainActivity> c = MainScreen.start();
    MainActivity a = c.get();

    void click(int id) {
        a.findViewById(id).performClick();
        MainScreen.idle();
    }

    void fix(double lat, double lng, double alt) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // GPSService asks for a fix a second
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(alt);
        l.setAccuracy(5);
        // The timestamp is read after the one-second idle above, so successive fixes carry elapsed
        // times at least a second apart.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService("location")).simulateLocation(l);
        MainScreen.idle();
    }

    /**
     * With 0 the latest dialog is only returned; otherwise the value is one of the AlertDialog
     * button constants (-1, -2 or -3), whose button is pressed.
     */
    AlertDialog dialog(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (button != 0)
            d.getButton(button).performClick();
        MainScreen.idle();
        return d;
    }

    /**
     * Presses the recording menu button, then the given button of the dialog that became latest;
     * with 0 the dialog is returned unpressed.
     */
    AlertDialog record(int button) {
        click(R.id.menu_track_recording);
        return dialog(button);
    }

    Intent next() {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Permission-request intents are skipped by recursion, so callers get the next intent the
        // app itself started; callers rely on such an intent being queued.
        return "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()) ? next() : i;
    }

    void answer(Intent request, Intent data) {
        // The activity is paused while the result is delivered and resumed afterwards, as when a
        // chooser or another activity returns to it.
        c.pause();
        shadowOf(a).receiveResult(request, -1, data);   // RESULT_OK
        c.resume();
        MainScreen.idle();
    }

    /**
     * Numbers the content Uris, so a second document in one test is registered under a new Uri
     * instead of the first one's.
     */
    int docs;

    /** Answers the document chooser with a Uri that opens the stream. */
    void doc(String action, Closeable stream) {
        Intent i = next();
        assertEquals(action, i.getAction());
        Uri u = Uri.parse("content://docs/" + docs++);
        ShadowContentResolver r = shadowOf(a.getContentResolver());
        // Callers pass either an InputStream for an open request or an OutputStream for a create
        // request; any other Closeable fails the cast.
        if (stream instanceof InputStream)
            r.registerInputStream(u, (InputStream) stream);
        else
            r.registerOutputStream(u, (OutputStream) stream);
        answer(i, new Intent().setData(u));
    }

    /**
     * The positive recording button starts a save; the GPX the app writes collects in the byte
     * stream and is returned as text, for matching or for loading again.
     */
    String save() {
        record(BUTTON_POSITIVE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc(Intent.ACTION_CREATE_DOCUMENT, out);
        assertEquals(a.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        return out.toString();
    }

    /** TrackMenu left by the button (0: back) with the blog address (null: as shown) and the "all" box. */
    void trackMenu(int button, String blog, boolean all) {
        click(R.id.menu_load_track);
        Intent i = next();
        // TrackMenu is built from the intent MainActivity started, so it sees that intent's
        // extras; its result intent is then handed back through answer.
        TrackMenu tm = Robolectric.buildActivity(TrackMenu.class, i).setup().get();
        if (blog != null)
            ((EditText) tm.findViewById(R.id.wp_blog_id)).setText(blog);
        ((CheckBox) tm.findViewById(R.id.cbAll)).setChecked(all);
        // Back still produces a result intent; the blog test relies on it carrying the typed
        // address, which MainActivity then stores.
        if (button == 0)
            tm.onBackPressed();
        else
            tm.findViewById(button).performClick();
        answer(i, shadowOf(tm).getResultIntent());
    }

    void load(String gpx) throws Exception {
        trackMenu(R.id.localTracks, null, false);
        doc(Intent.ACTION_OPEN_DOCUMENT, new ByteArrayInputStream(gpx.getBytes()));
        // The track loads in the background; the wait ends once the progress bar is hidden.
        MainScreen.await(() -> a.progressBar.getVisibility() != View.VISIBLE);
    }

    /** A tap on the marker, or a drag by dx pixels. */
    void touch(Marker m, int dx) {
        View v = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Projects the marker's position to map-view pixels so the events land on it.
        Point p = a.mMap.getProjection().toScreenLocation(m.getPosition());
        for (int act : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, p.x + (act == 0 ? 0 : dx), p.y, 0));
        MainScreen.idle();
    }

    /** The stand-in Marker has no getIcon. */
    public static boolean shows(Marker m, int drawable) throws Exception {
        // Reads the Marker's private icon field by reflection and compares it with a descriptor
        // made from the resource id, so the result depends on descriptors for the same resource
        // comparing equal.
        Field f = Marker.class.getDeclaredField("icon");
        f.setAccessible(true);
        return BitmapDescriptorFactory.fromResource(drawable).equals(f.get(m));
    }

    /**
     * One waypoint, a track of two segments (the first with colour and width) and one route point
     * whose description is an mp3 path. All latitudes lie between 51.52 and 51.55, so the camera
     * centre after loading is 51.535.
     */
    static final String WALK = "<gpx><wpt lat='51.53' lon='8.12'><name>Lookout</name><desc>View</desc></wpt><trk><name>T</name>"
            + "<trkseg color='00ff00' width='3'><trkpt lat='51.52' lon='8.11'/><trkpt lat='51.53' lon='8.12'/></trkseg><trkseg>"
            + "<trkpt lat='51.53' lon='8.12'/><trkpt lat='51.55' lon='8.14'/></trkseg></trk><rte><rtept lat='51.55' lon='8.14'>"
            + "<name>Song</name><desc>/sdcard/song.mp3</desc></rtept></rte></gpx>";

    @Test
    public void recordPausesResumesCancelsSavesAndDeletes() throws Exception {
        click(R.id.menu_track_recording);
        fix(51.5, 8, 300);
        fix(51.5002, 8, 310);   // 22 m: under the 50 m of zoom 13
        // The saved GPX below holds 51.5 and 51.501 but not 51.5002, the fix that was too close to
        // the previous one.
        fix(51.501, 8, 320);
        record(0).findViewById(R.id.btnPause).performClick();
        // The pause ends the first segment, so the resumed fixes at 51.503 and 51.504 form a
        // second trkseg.
        fix(51.502, 8, 330);   // paused
        record(0).findViewById(R.id.btnPause).performClick();
        fix(51.503, 8, 340);
        fix(51.504, 8, 350);
        // The negative button closes the dialog without stopping, as the RECORD_START check shows.
        record(BUTTON_NEGATIVE);
        assertEquals(MainActivity.RECORD_START, a.recording);
        String gpx = save();
        // Each saved elevation is 42 below the fix's altitude (300 gives 258, 350 gives 308), and
        // the pause shows as two trkseg elements.
        assertTrue(gpx, gpx.replaceAll("[\r\n]", "").matches(".*<trkseg><trkpt lat=\"51.5\" lon=\"8.0\"><ele>258.0</ele><time>.*"
                + "51.501.*278.0</ele>.*</trkseg><trkseg><trkpt lat=\"51.503\".*298.0.*51.504.*308.0</ele><time>.*</trkseg></trk>.*"));
        load(gpx);
        // Loading the saved file draws one polyline per segment; the second one's last point is
        // the 51.504 fix.
        assertEquals(2, a.polyOverlay.size());
        assertEquals(51.504, a.polyOverlay.get(1).getPoints().get(1).latitude, 1e-5);

        click(R.id.menu_track_recording);
        fix(51.51, 8, 300);
        // A new recording after the load has its own overlay, holding just the one fix.
        assertEquals(1, a.recordOverlay.getPoints().size());
        record(BUTTON_NEUTRAL);
        // The neutral button stops the recording and discards it, emptying the recorded overlays.
        assertEquals(MainActivity.RECORD_STOP, a.recording);
        assertTrue(a.recordOverlayList.isEmpty());

        click(R.id.menu_track_recording);
        fix(51.52, 8, 300);
        record(BUTTON_POSITIVE);
        // Every write throws, so saving fails; the app shows not_saved and keeps the recording.
        doc(Intent.ACTION_CREATE_DOCUMENT, new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }
        });
        assertEquals(a.getString(R.string.not_saved), ShadowToast.getTextOfLatestToast());
        assertFalse("the unsaved recording stays", a.recordOverlayList.isEmpty());
    }

    @Test
    public void waypointsAreAddedEditedDraggedDeletedAndSavedWithTheTrack() throws Exception {
        click(R.id.menu_waypoint);
        // A waypoint needs a running recording; without one only a toast appears.
        assertEquals(a.getString(R.string.start_record_first), ShadowToast.getTextOfLatestToast());
        click(R.id.menu_track_recording);
        // Moves the camera so the new waypoint, placed at the map's centre, has a known position.
        a.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(51.5, 8.1), 13, 0, 0)));
        click(R.id.menu_waypoint);
        AlertDialog d = dialog(0);
        ((EditText) d.findViewById(R.id.editWptName)).setText("Bench");
        ((EditText) d.findViewById(R.id.editWptInfo)).setText("Nice <view> & more");
        ListView icons = d.findViewById(R.id.icon_list);
        // Choosing icon row 3 must leave the list showing all six rows.
        icons.performItemClick(null, 3, 3);
        assertEquals("the rows stay", 6, icons.getCount());
        dialog(BUTTON_POSITIVE);
        Marker m = a.recordMarkerList.get(0);
        assertEquals(new LatLng(51.5, 8.1), m.getPosition());   // the map's centre

        // A tap on a recorded waypoint opens its edit dialog, already filled in.
        touch(m, 0);
        EditText name = dialog(0).findViewById(R.id.editWptName);
        assertEquals("Bench", name.getText().toString());
        name.setText("Bench 2");
        dialog(BUTTON_POSITIVE);
        m = a.recordMarkerList.get(0);
        // The edit replaced the marker rather than adding one, so the list still has one entry.
        assertEquals("Bench 2 1", m.getTitle() + " " + a.recordMarkerList.size());
        // A 60-pixel drag east moves the waypoint's longitude east of 8.101.
        touch(m, 60);
        assertTrue(a.recordMarkerList.get(0).getPosition().longitude > 8.101);

        click(R.id.menu_waypoint);
        dialog(BUTTON_POSITIVE);
        touch(a.recordMarkerList.get(1), 0);
        ((ListView) dialog(0).findViewById(R.id.icon_list)).performItemClick(null, 5, 5);
        dialog(BUTTON_POSITIVE);   // an edit with another icon replaces its own entry
        assertEquals("Bench 2 2", a.recordMarkerList.get(0).getTitle() + " " + a.recordMarkerList.size());
        assertTrue(shows(a.recordMarkerList.get(1), R.drawable.question));
        touch(a.recordMarkerList.get(1), 0);
        // The neutral button of the edit dialog deletes the waypoint.
        dialog(BUTTON_NEUTRAL);
        assertEquals(1, a.recordMarkerList.size());

        load(save());
        m = a.markerOverlay.get(0);
        // The name and the text with angle brackets and ampersand survive the save and load
        // unchanged.
        assertEquals("Bench 2 Nice <view> & more 1", m.getTitle() + " " + m.getSnippet() + " " + a.markerOverlay.size());
        assertTrue(shows(m, R.drawable.viewpoint));
    }

    @Test
    public void aLocalGpxIsDrawnAndTheCameraMovesToIt() throws Exception {
        load(WALK);
        assertEquals("Lookout Song", a.markerOverlay.get(0).getTitle() + " " + a.markerOverlay.get(1).getTitle());
        assertEquals(2, a.polyOverlay.size());
        assertEquals(8.14, a.polyOverlay.get(1).getPoints().get(1).longitude, 1e-5);
        assertEquals(51.535, a.mMap.getCameraPosition().target.latitude, 1e-5);   // the points' centre

        // A document that is not GPX gives the not_found toast.
        load("<html><body>no track</body></html>");
        assertEquals(a.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blogTracksAreListedByBoundsOrAllAndLoadedAndUnloadedByTaps() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the blog address.
        HttpServer s = BlogServer.start(new File("stubs/data/blog"), 0);
        try {
            String blog = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            trackMenu(0, blog, false);
            assertEquals(blog, a.getSharedPreferences(MainActivity.PREF_FILE_NAME, 0).getString("wpBlog", null));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.wp_blog_set)));
            // Without the all box only one track is listed; with it, two.
            trackMenu(R.id.wpTracks, null, false);
            MainScreen.await(() -> a.trackMarkerOverlay.size() == 1);
            assertEquals("Moehne shore ride", a.trackMarkerOverlay.get(0).getTitle());
            trackMenu(R.id.wpTracks, null, true);
            MainScreen.await(() -> a.trackMarkerOverlay.size() == 2);
            Marker ride = a.trackMarkerOverlay.get(1);
            assertTrue(shows(ride, R.drawable.cycling));

            LatLng before = a.mMap.getCameraPosition().target;
            // The first tap loads the track behind the marker (five points), the second removes it
            // again; the camera stays where it was.
            touch(ride, 0);
            MainScreen.await(() -> a.polyOverlay.size() == 1);
            assertEquals(5, a.polyOverlay.get(0).getPoints().size());
            touch(ride, 0);
            assertTrue(a.polyOverlay.isEmpty());
            LatLng now = a.mMap.getCameraPosition().target;
            assertEquals(before.latitude, now.latitude, 1e-4);
            assertEquals(before.longitude, now.longitude, 1e-4);
        } finally {
            // The server is stopped even when an assertion fails.
            s.stop(0);
        }
    }

    @Test
    public void tappingAMarkerSpeaksItOrHandsItsMp3ToAPlayer() throws Exception {
        load(WALK);
        touch(a.markerOverlay.get(0), 0);
        // A waypoint is spoken as its name and description.
        assertEquals("Lookout View", shadowOf(a.tts).getLastSpokenText());
        touch(a.markerOverlay.get(1), 0);
        // A route point whose description is an mp3 path is spoken by name only and its file is
        // handed on in an ACTION_VIEW intent.
        assertEquals("Song", shadowOf(a.tts).getLastSpokenText());
        Intent play = next();
        assertEquals(Intent.ACTION_VIEW + " file:///sdcard/song.mp3 audio/*", play.getAction() + " " + play.getData() + " " + play.getType());
    }

    @Test
    public void passingAMarkerSpeaksItOnceAndLeavingTheRouteIsAnnounced() throws Exception {
        load(WALK);
        // A fix beside the Lookout waypoint makes the app speak it.
        fix(51.5301, 8.1201, 0);
        MainScreen.await(() -> !shadowOf(a.tts).getSpokenTextList().isEmpty());
        long t = System.currentTimeMillis();
        MainScreen.await(() -> System.currentTimeMillis() - t > 1500);   // later checks at the same place
        // A fix far from every point of the route gets the route-left announcement, and Lookout
        // must not have been spoken a second time.
        fix(51.6, 8.3, 0);
        String left = a.getString(R.string.id_route_left);
        MainScreen.await(() -> shadowOf(a.tts).getSpokenTextList().contains(left));
        assertEquals("[Lookout View, " + left + "]", shadowOf(a.tts).getSpokenTextList().toString());
    }
}
