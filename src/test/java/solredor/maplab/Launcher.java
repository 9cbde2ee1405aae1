/*
 * Starts MainActivity through MainScreen.start and prints the map type, camera, last toast, zoom
 * label and the names of the clickable views on screen. It then takes the activity through pause,
 * stop and destroy. Nothing is asserted.
 */
package solredor.maplab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: starts MapLab headless, as Android would, and prints what the main screen shows.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        ActivityController<MainActivity> c = MainScreen.start();
        MainActivity a = c.get();
        GoogleMap map = a.mMap;
        CameraPosition cam = map.getCameraPosition();
        System.out.println("MapLab " + a.versionName + " started: " + a.getClass().getName());
        System.out.println("map type: " + map.getMapType()
                + (a.wmsTileOverlay != null ? " (tile overlay of CachedTileProvider)" : ""));
        System.out.println("camera: " + cam.target.latitude + ", " + cam.target.longitude
                + " zoom " + cam.zoom);
        System.out.println("last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("zoom label: " + ((TextView) a.findViewById(R.id.viewZoom)).getText());
        StringBuilder buttons = new StringBuilder();
        listVisible(a.getWindow().getDecorView(), buttons);
        System.out.println("visible buttons:" + buttons);
        // The remaining lifecycle calls make onPause, onStop and onDestroy run as well.
        c.pause().stop().destroy();
    }

    /**
     * Walks the view tree depth first. A view that is not shown cuts off its whole subtree, and
     * only clickable views with an id are named, by resource entry name.
     */
    private static void listVisible(View v, StringBuilder out) {
        if (!v.isShown())
            return;
        if (v.isClickable() && v.getId() != View.NO_ID)
            out.append(' ').append(v.getResources().getResourceEntryName(v.getId()));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                listVisible(((ViewGroup) v).getChildAt(i), out);
    }
}
