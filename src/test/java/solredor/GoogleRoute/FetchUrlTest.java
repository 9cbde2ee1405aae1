/*
 * Tests FetchUrl.readRoute under Robolectric on directions JSON built by string concatenation.
 * answer gives a two-leg route with LINE as the overview and three steps at the same three points,
 * with tagged instructions. One test can therefore check both the polyline decoding and the tag
 * stripping.
 */
package solredor.GoogleRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.tracks.TrackSegment;
import solredor.tracks.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class FetchUrlTest {
    // the format's published example: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453)
    static final String LINE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

    /**
     * The escaped \\\" in the style attribute ends up as \" inside the JSON text, so the parser
     * sees a quote within the HTML.
     */
    static String answer(String status, String line) {
        return "{\"status\":\"" + status + "\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + line + "\"},"
                + "\"legs\":[{\"steps\":["
                + step(38.5, -120.2, "Turn <b>left</b> onto <b>Main St</b><div style=\\\"font-size:0.9em\\\">Toll road</div>")
                + "," + step(40.7, -120.95, "Head <B>north</B><br/>Pass the church") + "]},"
                + "{\"steps\":[" + step(43.252, -126.453, "Arrive") + "]}]}]}";
    }

    static String step(double lat, double lng, String html) {
        // The doubles are concatenated through Double.toString, which writes values such as
        // -120.95 as valid JSON numbers.
        return "{\"start_location\":{\"lat\":" + lat + ",\"lng\":" + lng + "},\"html_instructions\":\"" + html + "\"}";
    }

    @Test
    public void readsTheDecodedLineAndEachLegsStepsWithInstructionsWithoutTags() {
        ArrayList<Parcelable> r = FetchUrl.readRoute(answer("OK", LINE));
        // 1 segment plus 2 + 1 steps gives 4 entries.
        assertEquals(4, r.size());
        List<LatLng> path = ((TrackSegment) r.get(0)).path;
        double[][] want = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        assertEquals(3, path.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(want[i][0], path.get(i).latitude, 1e-9);
            assertEquals(want[i][1], path.get(i).longitude, 1e-9);
        }
        String[] names = {"Turn left onto Main St Toll road", "Head north Pass the church", "Arrive"};
        for (int i = 0; i < 3; i++) {
            Waypoint w = (Waypoint) r.get(i + 1);
            assertEquals(names[i], w.getName());
            assertEquals(want[i][0], w.getLocation().latitude, 1e-9);
            assertEquals(want[i][1], w.getLocation().longitude, 1e-9);
        }
    }

    @Test
    public void noRouteForAStatusNotOkNoRoutesACutOffLineOrNoJson() {
        // Even with a complete route, any status other than "OK" gives null.
        assertNull(FetchUrl.readRoute(answer("ZERO_RESULTS", LINE)));
        assertNull(FetchUrl.readRoute("{\"status\":\"INVALID_REQUEST\",\"routes\":[]}"));
        assertNull(FetchUrl.readRoute("{\"status\":\"OK\",\"routes\":[]}"));
        // Dropping two characters leaves the third point's longitude with only continuation
        // chunks, so decoding reads past the end.
        assertNull(FetchUrl.readRoute(answer("OK", LINE.substring(0, LINE.length() - 2))));
        // Text that is not JSON makes the JSONObject constructor throw.
        assertNull(FetchUrl.readRoute("<html>502 Bad Gateway</html>"));
    }
}
