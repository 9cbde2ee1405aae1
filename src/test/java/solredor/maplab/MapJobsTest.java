/*
 * Robolectric tests of the main screen's map jobs: following GPS, the sliding panel, the zoom
 * label, map type, tile modes, settings and tile prefetching. Small helpers open a child screen
 * from a button, deliver its result back the way Android does, and read private fields by
 * reflection. Tests that use the local tile server store it in ts, so that stopTileServer stops it
 * after each test even when an assertion fails.
 */
package solredor.maplab;

import static android.content.DialogInterface.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Point;
import android.location.*;
import android.os.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;

import solredor.stubs.TileServer;
import solredor.util.util;
import solredor.wmsoverlay.TilePrefetcher;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass is not found here.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    static String text(Object o, int id) {
        View v = o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((Activity) o).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * The click may start more than one activity for result, so intents without a component are
     * drained until the screen's own intent turns up. That intent is then started as a real
     * activity.
     */
    static <T extends Activity> T open(MainActivity a, int button, Class<T> cls) {
        a.findViewById(button).performClick();
        Intent i;
        do i = shadowOf(a).getNextStartedActivityForResult().intent;
        while (i.getComponent() == null);   // the permission request
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The screen's result to the main screen, paused meanwhile as on Android. */
    static void back(ActivityController<MainActivity> c, Activity s) {
        assertTrue(s.isFinishing());
        // The result is delivered between pause and resume, so the main screen handles it on its
        // resume path as on a device; the final idle runs what it posted.
        c.pause();
        shadowOf(c.get()).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        c.resume();
        MainScreen.idle();
    }

    static SettingsMenu settings(ActivityController<MainActivity> c, int... clicks) {
        SettingsMenu s = open(c.get(), R.id.ic_menu_settings, SettingsMenu.class);
        for (int id : clicks)
            s.findViewById(id).performClick();
        // A click may already have closed the screen; otherwise back sets and returns the result.
        if (!s.isFinishing())
            s.onBackPressed();
        back(c, s);
        return s;
    }

    static Object icon(MainActivity a) throws Exception {
        // Reads the private icon field of the private GPS marker, so tests can compare it with a
        // BitmapDescriptor.
        return field(field(a, "gpsMarker"), "icon");
    }

    @Test
    public void gpsFollowedStoredSwitchedNoFixGivesCircle() throws Exception {
        MainActivity a = MainScreen.start().get();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Each fix is followed by one second of looper time, so the second fix arrives one second
        // after the first.
        for (double lat : new double[] {51.5, 51.51}) {   // a fix a second
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(8);
            l.setAccuracy(5);
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        }
        LatLng at = new LatLng(51.51, 8);
        assertEquals(at, ((Marker) field(a, "gpsMarker")).getPosition());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.arrow), icon(a));
        assertEquals(at, a.mMap.getCameraPosition().target);
        // The expected distance is the sum of two legs: from the point in the first calcDist call
        // to the first fix, then from the first fix to the second.
        assertEquals(util.calcDist(51.48854f, 8.046798f, 51.5, 8) + util.calcDist(51.5, 8, 51.51, 8), a.getDistance(), 1e-3);
        assertEquals(51.51f, prefs(a).getFloat("currentLat", 0), 0);

        ImageButton gps = a.findViewById(R.id.menu_gps_switch);
        // The first click stops GPS updates (0 listeners, view icon); the second registers them
        // again (1 listener, my-location icon).
        for (int i = 0; i < 2; i++) {
            gps.performClick();
            assertEquals(i, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
            assertEquals(i == 0 ? android.R.drawable.ic_menu_view : android.R.drawable.ic_menu_mylocation,
                    shadowOf(gps.getDrawable()).getCreatedFromResId());
        }
        // No new fix arrives after GPS is switched back on, so the marker has to change to the
        // circle within await's 10 seconds.
        MainScreen.await(() -> icon(a).equals(BitmapDescriptorFactory.fromResource(R.drawable.circle)));
    }

    @Test
    public void panelSlidesInByButtonOrActionBarOutAfterTouch() throws Exception {
        MainActivity a = MainScreen.start().get();
        a.findViewById(R.id.to_full_screen).performClick();
        assertSame(a.animFadeIn, a.viewAnimator.getAnimation());
        long t = SystemClock.uptimeMillis();
        // A tap is a down and an up 50 ms later at the same point; after it the panel's animation
        // has to end.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
        MainScreen.await(() -> a.viewAnimator.getAnimation() == null);

        // Stored before a second screen starts, so that screen comes up not in full screen, with
        // the panel button hidden and the action bar item as the way in.
        prefs(a).edit().putBoolean("isFullScreen", false).commit();
        MainActivity b = MainScreen.start().get();
        assertEquals(View.INVISIBLE, b.findViewById(R.id.to_full_screen).getVisibility());
        b.getWindow().getDecorView().findViewById(R.id.menu_slide).performClick();   // action bar item
        assertSame(b.animFadeIn, b.viewAnimator.getAnimation());
    }

    @Test
    public void zoomLabelShowsZoomTapRoundsMaxZoomByWmsBoxes() {
        MainActivity a = MainScreen.start().get();
        assertEquals("13.00", text(a, R.id.viewZoom));
        a.mMap.moveCamera(CameraUpdateFactory.zoomTo(14.6f));
        a.findViewById(R.id.viewZoom).performClick();
        MainScreen.idle();
        // Tapping the label rounds the zoom to the nearest whole level, so 14.6 becomes 15.
        assertEquals(15f, a.mMap.getCameraPosition().zoom, 0);
        assertEquals("15.00", text(a, R.id.viewZoom));
        // Each row is lat, lng, requested zoom, expected label. For example, zoom 21 in the first
        // box shows 20.00 because that box caps the zoom at 20.
        for (double[] p : new double[][] {{51.48, 8.05, 21, 20}, {48.14, 11.58, 19, 17}}) {   // NRW, Munich
            a.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(p[0], p[1]), (float) p[2], 0, 0)));
            MainScreen.idle();
            assertEquals(String.format("%.2f", p[3]), text(a, R.id.viewZoom));
        }
    }

    @Test
    public void mapTypeSwitchesMapAndTileOverlayIsStored() throws Exception {
        ActivityController<MainActivity> c = MainScreen.start();
        MainActivity a = c.get();
        TileOverlay tiles = a.wmsTileOverlay;
        // List position 2 is chosen first, then 0. The tile overlay exists only for position 0, so
        // the overlay from startup is removed by the first switch and stays removed; returning to
        // 0 builds a new overlay, which is checked as not removed.
        for (int pos : new int[] {2, 0}) {
            MapMenu m = open(a, R.id.menu_map_select, MapMenu.class);
            shadowOf((ListView) m.findViewById(R.id.map_list)).performItemClick(pos);
            back(c, m);
            assertEquals(MapMenu.MAP_TYPES[pos], a.mMap.getMapType());
            assertEquals(MapMenu.MAP_TYPES[pos], prefs(a).getInt("currentMapType", -1));
            assertEquals(pos == 0, a.wmsTileOverlay != null);
            assertEquals(true, field(tiles, "removed"));
        }
        assertEquals(false, field(a.wmsTileOverlay, "removed"));
    }

    TileServer ts;

    static TileServer tileServer() throws Exception {
        return TileServer.start(InetAddress.getByName("127.0.0.3"), new File("target/stub-tls.p12"), "changeit".toCharArray());
    }

    @After
    public void stopTileServer() {
        if (ts != null)
            ts.stop();
    }

    static List<Point> area(MainActivity a, int zoom) {
        return a.osmTileProvider.GetAreaTileList(a.mMap.getProjection().getVisibleRegion().latLngBounds, zoom, 0);
    }

    @Test
    public void tilesByMapMode() throws Exception {
        ts = tileServer();
        ActivityController<MainActivity> c = MainScreen.start();
        MainActivity a = c.get();
        // cacheServer mode loads tiles from the server and keeps them in the cache; this is what
        // the first read below checks.
        settings(c, R.id.cacheServer);
        List<Point> shown = area(a, 13);
        a.findViewById(R.id.viewZoom).performClick();    // the camera settles: the map asks again
        // Waits until the cache holds exactly the tiles visible at zoom 13.
        MainScreen.await(() -> a.osmTileProvider.cntTiles() == shown.size());
        Point p = shown.get(0);
        assertArrayEquals(TileServer.WMS_PNG, a.osmTileProvider.readTile(p.x, p.y, 13, 1).data);
        ts.stop();
        // The placeholder bytes that getTile returns when no tile is available.
        byte[] none = a.getAssets().open("no_tile_icon.png").readAllBytes();
        settings(c, R.id.cacheOnly);
        // With the server stopped, cacheOnly still serves the zoom 13 tile from the cache. Zoom 14
        // was never fetched, so it gets the placeholder.
        assertArrayEquals(TileServer.WMS_PNG, a.osmTileProvider.getTile(p.x, p.y, 13).data);
        assertArrayEquals(none, a.osmTileProvider.getTile(p.x, p.y, 14).data);
        settings(c, R.id.serverOnly);
        // serverOnly ignores the cache, so with the server stopped even the cached tile gives the
        // placeholder.
        assertArrayEquals(none, a.osmTileProvider.getTile(p.x, p.y, 13).data);
    }

    @Test
    public void settingsShowValuesReturnedOnesAppliedAndStored() throws InterruptedException {
        ActivityController<MainActivity> c = MainScreen.start();
        MainActivity a = c.get();
        SettingsMenu s = open(a, R.id.ic_menu_settings, SettingsMenu.class);
        int[] ids = {R.id.fullScreen, R.id.rotate, R.id.audio, R.id.serverOnly, R.id.switchWSS, R.id.cacheServer};
        // Only the first five switches are checked: full screen, rotate, audio and serverOnly are
        // on, switchWSS is off.
        for (int i = 0; i < 5; i++)
            assertEquals(i < 4, ((CompoundButton) s.findViewById(ids[i])).isChecked());
        String shown = "";
        for (int id : new int[] {R.id.map_cache_size, R.id.map_cache_count, R.id.editWssAdress, R.id.wssIntervall})
            shown += text(s, id) + " ";
        assertEquals(a.cacheFileSize + " 0 ws://a-websock-track-client:4649 1 ", shown);
        // Every switch except serverOnly is clicked. This turns full screen, rotate and audio off,
        // turns switchWSS on and selects cacheServer, which is stored as mapMode 3.
        for (int i = 0; i < 6; i++)
            if (i != 3)
                s.findViewById(ids[i]).performClick();
        for (int id : new int[] {R.id.editWssAdress, R.id.wssIntervall}) {
            EditText e = s.findViewById(id);
            e.setText(id == R.id.wssIntervall ? "5" : "ws://127.0.0.1:9");
            // IME_ACTION_DONE commits each field's text, as when the keyboard's done key is
            // pressed.
            e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        s.onBackPressed();
        back(c, s);
        SharedPreferences p = prefs(a);
        assertFalse(p.getBoolean("isFullScreen", true) || p.getBoolean("isRotate", true) || p.getBoolean("audioOut", true));
        assertTrue(p.getBoolean("isWssTrack", false));
        assertEquals("ws://127.0.0.1:9 5 3", p.getString("wssAddress", "") + " " + p.getLong("wssIntervall", 0) + " " + p.getInt("mapMode", 0));
        assertFalse(a.audioOut || a.mMap.getUiSettings().isRotateGesturesEnabled());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);   // the full screen change restarts the screen
        assertTrue(a.isFinishing());
        Intent i;
        // Started activities are drained until one matches the screen's own intent, which is the
        // restart after the full screen change.
        do i = shadowOf(a).getNextStartedActivity();
        while (!i.filterEquals(a.getIntent()));
        c.pause().stop().destroy();
        // The screen is destroyed and given 100 ms to settle; then haveGPS must stay the same for
        // 1.5 s.
        Thread.sleep(100);
        int ticks = a.haveGPS;
        Thread.sleep(1500);
        assertEquals("the finished screen's GPS check stops", ticks, a.haveGPS);
    }

    static AlertDialog dialog(MainActivity a) {
        TilePrefetcher f = (TilePrefetcher) a.getSupportFragmentManager().findFragmentByTag("Location Marker Info Window");
        // null when no prefetch dialog is shown, which the cancel step relies on.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    static void load(ActivityController<MainActivity> c, int count) {
        // Opens settings, picks cacheOnly and the map cache button, checks that the cache count
        // shown equals count, then confirms the prefetch dialog.
        assertEquals("" + count, text(settings(c, R.id.cacheOnly, R.id.mapCacheButton), R.id.map_cache_count));
        dialog(c.get()).getButton(BUTTON_POSITIVE).performClick();
    }

    @Test
    public void prefetchLoadsAreaOffersNextZoomSkipsCancelsReportsFailure() throws Exception {
        ts = tileServer();
        ActivityController<MainActivity> c = MainScreen.start();
        MainActivity a = c.get();
        a.mMap.moveCamera(CameraUpdateFactory.zoomTo(19));
        MainScreen.idle();
        List<Point> area = area(a, 19);
        int n = area.size();
        load(c, 0);
        // The dialog shows how many tiles the visible area needs at zoom 19, and the highest zoom,
        // 20.
        assertEquals(n + " tiles at zoom 19 Maximum zoom: 20", text(dialog(a), R.id.tile_count) + " " + text(dialog(a), R.id.tile_max));
        // When zoom 19 is done, the dialog offers the next level, zoom 20.
        MainScreen.await(() -> dialog(a) != null && text(dialog(a), R.id.tile_count).endsWith("zoom 20"));
        assertEquals(" " + n + " / " + n, text(a, R.id.tileLoadView));
        assertEquals(n, a.osmTileProvider.cntTiles());
        for (Point p : area)
            assertNotNull(a.osmTileProvider.readTile(p.x, p.y, 19, 1));
        // Skipping at the highest zoom does not load zoom 20; it shows the max_zoom toast.
        dialog(a).getButton(BUTTON_NEUTRAL).performClick();   // Skip
        MainScreen.idle();
        assertEquals(a.getString(R.string.max_zoom), ShadowToast.getTextOfLatestToast());

        MainScreen.await(() -> a.mapTileCount == n);
        Button cancel = a.findViewById(R.id.loadCancle);
        // The cancel button's listener before this load; the loader installs a new one.
        View.OnClickListener old = shadowOf(cancel).getOnClickListener();
        load(c, n);
        // Only the main looper's next task is run, so the loader's posts do not finish the load
        // before cancel is clicked.
        while (a.progressBar.getVisibility() != View.VISIBLE)   // the click only, not the loader's posts
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Waits in real time without running the looper until the loader has replaced the cancel
        // listener, so the click reaches the running load.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(cancel).getOnClickListener() == old; Thread.sleep(5))
            assertTrue(System.currentTimeMillis() < end);
        cancel.performClick();
        // Cancelling hides the progress bar and closes the dialog.
        MainScreen.await(() -> a.progressBar.getVisibility() == View.INVISIBLE);
        MainScreen.idle();
        assertNull(dialog(a));

        ts.stop();
        // The cache still holds n tiles from the first load, so the count shown is n; with the
        // server gone, downloads fail and report it in a toast.
        load(c, n);
        MainScreen.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("failed download tile"));
    }
}
