/*
 * Checks tile arithmetic: WMSTileProvider's bounding box for a tile, the tiles
 * CachedTileProvider.GetAreaTileList finds for some bounds, and the choice of source by place and
 * zoom through getMaxZoom and getTileUrl. in turns fractions of a tile into a LatLng, so bounds
 * can be built just inside one tile.
 */
package solredor.wmsoverlay;

import static org.junit.Assert.*;

import android.graphics.Point;

import com.google.android.gms.maps.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TileRulesTest {
    final WMSTileProvider wms = new WMSTileProvider(RuntimeEnvironment.getApplication(), 256, 256);

    /** The point at fractions fx east, fy south in tile (x, y, z)'s bbox {W,S,E,N}. */
    LatLng in(int x, int y, int z, double fx, double fy) {
        double[] b = wms.getllBoundingBox(x, y, z);
        // The box is {W,S,E,N}, so fy 0 gives the north edge and fy 1 the south edge.
        return new LatLng(b[3] + (b[1] - b[3]) * fy, b[0] + (b[2] - b[0]) * fx);
    }

    Set<String> tiles(LatLng sw, LatLng ne, int z) {
        Set<String> s = new HashSet<>();
        for (Point p : new CachedTileProvider(RuntimeEnvironment.getApplication()).GetAreaTileList(new LatLngBounds(sw, ne), z, 0))
            s.add(p.x + "/" + p.y);
        return s;
    }

    @Test
    public void areaTileListHasExactlyTheTilesTheBoundsTouch() {
        for (int[] t : new int[][] {{4279, 2724, 13}, {3, 5, 3}}) {
            int x = t[0], y = t[1], z = t[2];
            // Bounds from 2% to 98% of a tile stay inside it, so exactly that tile must come back.
            assertEquals(Set.of(x + "/" + y), tiles(in(x, y, z, .02, .98), in(x, y, z, .98, .02), z));
        }
        // At zoom 0 the whole world is one tile.
        assertEquals(Set.of("0/0"), tiles(new LatLng(-80, -170), new LatLng(80, 170), 0));
    }

    @Test
    public void nrwWmsInsideItsBoxesAboveZoom12TopoElsewhere() {
        // inside box 1 (Möhnesee), 2, 3; Turin (south of box 1), east of all, on box 1's north edge
        double[][] at = {{51.48854, 8.046798, 20}, {51.2, 6.5, 20}, {51.9, 8.8, 20}, {45.07, 7.69, 17}, {51.4, 9.5, 17}, {52.0153174, 8, 17}};
        for (double[] p : at)
            assertEquals(p[0] + "," + p[1], (int) p[2], WMSTileProvider.getMaxZoom(p[0], p[1]));
        assertEquals("https://opentopomap.org/12/2139/1362.png", wms.getTileUrl(2139, 1362, 12).toString());   // Möhnesee
        String dtk = wms.getTileUrl(4279, 2724, 13).toString();
        double[] b = wms.getllBoundingBox(4279, 2724, 13);
        // The box is formatted with Locale.US so the decimals use a dot, as in the URL.
        assertTrue(dtk, dtk.startsWith("http://www.wms.nrw.de/geobasis/wms_nw_dtk?")
                && dtk.contains(String.format(Locale.US, "bbox=%f,%f,%f,%f&", b[0], b[1], b[2], b[3])));
        // Multiplying x and y by 32 gives a tile five zoom levels down inside the same zoom-13
        // tile; at zoom 18 the other WMS layer is used.
        assertTrue(wms.getTileUrl(4279 * 32, 2724 * 32, 18).toString().startsWith("http://www.wms.nrw.de/geobasis/wms_nw_dgk5?"));
    }
}
