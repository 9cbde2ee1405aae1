/*
 * Checks what MainActivity does on its first start and on a later one. The first start sets up a
 * map with no base map type but a tile overlay, puts the camera at a fixed start place at zoom 13,
 * adds a ScaleBar, registers one GPS listener and stores a first-start timestamp in the preference
 * file. The second start in the same test finds that timestamp and must launch Splash.
 */
package solredor.maplab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheTileMapAtTheStartPlaceAndListensToGpsThenALaterStartShowsSplash() {
        MainActivity a = MainScreen.start().get();

        assertNotNull(a.mMap);
        assertEquals(GoogleMap.MAP_TYPE_NONE, a.mMap.getMapType());
        assertNotNull(a.wmsTileOverlay);
        CameraPosition cam = a.mMap.getCameraPosition();
        assertEquals(51.48854, cam.target.latitude, 1e-4);
        assertEquals(8.046798, cam.target.longitude, 1e-4);
        assertEquals(13f, cam.zoom, 0f);
        assertTrue(((ViewGroup) a.findViewById(R.id.scaleBar)).getChildAt(0) instanceof ScaleBar);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        long firstTime = a.getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE)
                .getLong("firstTime", 0);
        assertTrue(firstTime > 0);
        // startedSplash empties the queue of started activities, so the second start's check below
        // sees only what that start launched.
        assertFalse(startedSplash(a));

        // Both starts run in one test, so the shared preferences still hold the firstTime value
        // written by the first start.
        assertTrue(startedSplash(MainScreen.start().get()));
    }

    /**
     * Takes started intents from the shadow's queue until one names Splash and returns true, or
     * returns false when the queue is empty; intents with no component are passed over.
     */
    private static boolean startedSplash(MainActivity a) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Splash.class.getName()))
                return true;
        return false;
    }
}
