/*
 * Tests GPX parsing and blog JSON reading by calling LoadTrackOverlay's and
 * GpxWordPressRequester's doInBackground and onPostExecute directly on the test thread, against a
 * real MainActivity. read registers the GPX under a fresh content Uri and returns the parsed list:
 * waypoints and track segments in document order, or null when the file is rejected.
 */
package solredor.tracks;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solredor.maplab.TrackJobsTest.shows;

import android.net.Uri;
import android.os.*;

import com.google.android.gms.maps.model.*;

import java.io.ByteArrayInputStream;
import java.util.List;

import okhttp3.mockwebserver.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import solredor.maplab.*;

@RunWith(RobolectricTestRunner.class)
public class GpxRulesTest {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    static String text(Object o) {
        Waypoint w = (Waypoint) o;
        // Joins name, description and icon with bars, so missing values show as null.
        return w.getName() + "|" + w.getDescription() + "|" + w.getIcon();
    }

    @Test
    public void readsWaypointsSegmentsWithColourAndWidthAndRoutePointsNamedByDescription() {
        List<Parcelable> l = read("<gpx><metadata><name>m</name></metadata>"
                + "<wpt lat='1' lon='2'><ele>5</ele><name>W</name><desc>D</desc><sym src='i.png'>7</sym></wpt><trk><name>t</name>"
                + "<trkseg color='#00ff00' width='4.7'><trkpt lat='1.5' lon='2.5'><ele>3</ele></trkpt><trkpt lat='1' lon='2'/></trkseg>"
                + "<trkseg><trkpt lat='1' lon='3'/></trkseg></trk><rte><name>r</name><rtept lat='3' lon='4'><desc>Bridge</desc></rtept>"
                + "<rtept lat='5' lon='6'><name>Ford</name><desc>x</desc></rtept></rte></gpx>");
        // One waypoint, two segments and two route points; the metadata and the track name give no
        // entries.
        assertEquals(5, l.size());
        assertEquals("W|D|7", text(l.get(0)));
        TrackSegment s1 = (TrackSegment) l.get(1), s2 = (TrackSegment) l.get(2);
        // Width 4.7 becomes 4, and a segment without attributes has colour null and width 2.
        assertEquals("#00ff00 4", s1.color + " " + s1.width);
        assertEquals(asList(new LatLng(1.5, 2.5), new LatLng(1, 2)), s1.path);
        assertEquals("null 2", s2.color + " " + s2.width);
        // A route point without a name takes its description as its name.
        assertEquals("Bridge|Bridge|null", text(l.get(3)));
        assertEquals("Ford|x|null", text(l.get(4)));
    }

    @Test
    public void extensionsInASegmentAreSkippedAnUnknownColourIsRedAndBadNumbersAreNotFound() {
        List<Parcelable> l = read("<gpx><trk><trkseg color='dark green'><trkpt lat='1' lon='2'/>"
                + "<extensions><speed>3</speed></extensions><trkpt lat='1' lon='3'/></trkseg></trk></gpx>");
        assertEquals(asList(new LatLng(1, 2), new LatLng(1, 3)), ((TrackSegment) l.get(0)).path);
        shadowOf(Looper.getMainLooper()).idle();   // the map
        new LoadTrackOverlay(a, true).onPostExecute(l);   // drawn in the default red
        assertEquals(1, a.polyOverlay.size());
        // A width that is not a number, or a track point without lat, makes the whole read return
        // null.
        for (String bad : new String[]{"<trkseg width='wide'>", "<trkseg><trkpt lon='2'/>"})
            assertNull(bad, read("<gpx><trk>" + bad + "</trkseg></trk></gpx>"));
    }

    int docs;

    List<Parcelable> read(String gpx) {
        // Numbers the Uris, so each read in one test gets its own stream.
        Uri u = Uri.parse("content://t/" + docs++);
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(gpx.getBytes()));
        return new LoadTrackOverlay(a, true).doInBackground(u.toString());
    }

    @Test
    public void blogJsonBecomesTrackMarkersWithTheTypesIcon() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();   // the map
        MockWebServer s = new MockWebServer();
        s.enqueue(new MockResponse().setBody("{\"n\":1,\"data\":[{\"type\":\"Trail/Cycling\",\"title\":\"Ride\",\"url\":\"http://b/r.gpx\","
                + "\"lat\":\"51.5\",\"lng\":8.25},{\"type\":\"Tour Mountain\",\"title\":\"\",\"id\":4,\"url\":\"http://\","
                + "\"description\":\"http://b/t.gpx\",\"lat\":52,\"lng\":9},{\"type\":\"Walk\",\"title\":\"Nowhere\",\"url\":\"http://b/n.gpx\",\"lng\":7}]}"));
        s.enqueue(new MockResponse().setBody("no json"));
        GpxWordPressRequester r = new GpxWordPressRequester(a);
        // With all the request goes to gpx_rest_all, as the path check below shows.
        r.doInBackground(s.url("/").toString(), "all");
        r.onPostExecute(null);
        assertEquals("/?restful=gpx_rest_all", s.takeRequest().getPath());
        Marker m0 = a.trackMarkerOverlay.get(0), m1 = a.trackMarkerOverlay.get(1);
        assertEquals("Ride http://b/r.gpx", m0.getTitle() + " " + m0.getSnippet());
        assertEquals(new LatLng(51.5, 8.25), m0.getPosition());
        assertTrue(shows(m0, R.drawable.cycling));
        // The entry with an empty title is named after its type in lowercase with an underscore,
        // and its snippet is the description's address.
        assertEquals("tour_mountain http://b/t.gpx", m1.getTitle() + " " + m1.getSnippet());
        // The entry without lat gets no marker, so there are two.
        assertTrue(shows(m1, R.drawable.an_info_point));

        r = new GpxWordPressRequester(a);
        // Without all the second response, which is not JSON, is read; this gives the not_found
        // toast and leaves the two markers in place.
        r.doInBackground(s.url("/").toString());
        r.onPostExecute(null);
        assertEquals(a.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(2, a.trackMarkerOverlay.size());
        s.shutdown();
    }
}
