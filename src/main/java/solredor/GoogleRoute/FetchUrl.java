/*
 * Fetches a directions answer over HTTP on a background thread and turns it into a list of
 * Parcelables: one TrackSegment for the whole line first, then one Waypoint per step. On the UI
 * thread the list is drawn into MainActivity's map overlays and camera bounds. doInBackground
 * chains downloadUrl and readRoute, and a failed download or an unreadable answer becomes null,
 * which onPostExecute treats as no route. The progress bar, polyOverlay, markerOverlay, bounds,
 * routeResult and saveDisk are MainActivity state that this task reads or changes.
 */
package solredor.GoogleRoute;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;

import solredor.maplab.MainActivity;
import solredor.maplab.R;
import solredor.tracks.TrackSegment;
import solredor.tracks.Waypoint;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a route from the directions web service (url = params[0]) in the background and draws
 * it on the UI thread: the overview line, and a marker per step whose title is the step's
 * instruction, so the navigation announcements speak it. No route shows the not-found toast.
 */
public class FetchUrl extends AsyncTask<String, Void, ArrayList<Parcelable>> {

    /**
     * The activity whose map, overlays and flags onPostExecute touches; it is held for the whole
     * life of the task.
     */
    private MainActivity ctx;

    public FetchUrl(MainActivity ctx) {
        this.ctx = ctx;
    }

    @Override
    protected ArrayList<Parcelable> doInBackground(String... url) {
        try {
            // Only url[0] is read. readRoute catches its own errors, so only download failures
            // reach the catch below.
            return readRoute(downloadUrl(url[0]));
        } catch (IOException e) {
            e.printStackTrace();
            // Null takes the same path in onPostExecute as an answer without a route.
            return null;
        }
    }

    private String downloadUrl(String strUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
        try {
            // Both limits are 15 s. A stalled server ends in SocketTimeoutException, which is an
            // IOException, so it too ends in the not-found toast.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // An error status makes getInputStream throw, which ends in the not-found toast.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line ends, so '\n' is put back after each line and the text stays as
            // it was sent.
            while ((line = br.readLine()) != null)
                sb.append(line).append('\n');
            br.close();
            return sb.toString();
        } finally {
            // Being in finally, the connection is closed even when reading fails partway.
            conn.disconnect();
        }
    }

    /**
     * Reads routes[0] of a directions answer: a TrackSegment with the decoded overview_polyline,
     * then a Waypoint per step of every leg (location = start_location, name = html_instructions
     * without tags). Null when the status isn't "OK", there is no route or the JSON can't be read.
     */
    public static ArrayList<Parcelable> readRoute(String json) {
        try {
            JSONObject answer = new JSONObject(json);
            // optString gives "" for a missing status, so an answer without a status is treated
            // like an error status.
            if (!"OK".equals(answer.optString("status")))
                return null;
            JSONArray routes = answer.getJSONArray("routes");
            if (routes.length() == 0)
                return null;
            // Only the first route is read, and any alternatives are ignored.
            JSONObject route = routes.getJSONObject(0);

            ArrayList<Parcelable> result = new ArrayList<Parcelable>();
            TrackSegment ts = new TrackSegment();
            // A points string that is cut off makes charAt in decodePolyline throw
            // StringIndexOutOfBoundsException, which the catch below handles like a JSON error.
            ts.path.addAll(decodePolyline(route.getJSONObject("overview_polyline").getString("points")));
            // The segment always comes first, but onPostExecute tells the two kinds apart by
            // instanceof, not by position.
            result.add(ts);

            JSONArray legs = route.getJSONArray("legs");
            // The steps of all legs go into one flat list in leg order. For example, legs with 2
            // and 1 steps give 3 waypoints after the segment.
            for (int i = 0; i < legs.length(); i++) {
                JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
                for (int j = 0; j < steps.length(); j++) {
                    JSONObject step = steps.getJSONObject(j);
                    JSONObject start = step.getJSONObject("start_location");
                    Waypoint wp = new Waypoint();
                    wp.setLocation(new LatLng(start.getDouble("lat"), start.getDouble("lng")));
                    // optString gives "" for a step without instructions, so that waypoint's name
                    // is "".
                    wp.setName(stripTags(step.optString("html_instructions")));
                    result.add(wp);
                }
            }
            return result;
        } catch (Exception e) {
            // JSON errors, and a cut-off polyline running past its end
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the encoded polyline format: per point the latitude and longitude difference to the
     * point before, in 1e-5 degrees, zig-zag signed, in 5-bit chunks plus 63, lowest chunk first,
     * each but the last with 0x20 set.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each point uses two values, latitude then longitude. A string that ends in the middle of
        // a value runs charAt past its end and throws.
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    // Subtracting 63 turns the character back into a chunk. A chunk of 0x20 or
                    // more means more chunks follow, so '?' (63) is a lone 0 and 'A' (65) is a
                    // lone 2.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // An odd result means a negative value. Result 2 gives 1, and result 1 gives ~0 =
                // -1; so "?A" on its own decodes to the point (0.0, 0.00001).
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // These are running sums: each difference is added to the point before, and the first
            // point is measured from 0.
            lat += value[0];
            lng += value[1];
            // Dividing by the double 1e5 gives degrees, so 3850000 becomes 38.5.
            poly.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return poly;
    }

    /**
     * Removes HTML tags, e.g. "Turn <b>left</b><div>Toll road</div>" gives "Turn left Toll road":
     * block tags become a space so words don't run together.
     */
    static String stripTags(String html) {
        // Block tags are replaced first, because the general pattern after them would drop them
        // with no space. (?i) matches both <div ...> and <BR/>. Closing tags such as </div> match
        // only the second pattern and vanish, and the runs of spaces left behind collapse to one.
        return html.replaceAll("(?i)<(div|br|p)\\b[^>]*>", " ")
                .replaceAll("<[^>]*>", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    @Override
    protected void onPostExecute(ArrayList<Parcelable> result) {
        // The bar was shown by MainActivity before execute; it's hidden before performFileSave,
        // which shows it again until the file is written.
        ctx.progressBar.setVisibility(View.INVISIBLE);
        // With a null result nothing is drawn and routeResult keeps its earlier value.
        if (result == null) {
            ctx.ToastIt(R.string.not_found);
            return;
        }
        // Every point of the line and every marker position widens the camera bounds, and
        // setCurrentBounds then fits the camera to them.
        for (Parcelable p : result) {
            if (p instanceof TrackSegment) {
                TrackSegment ts = (TrackSegment) p;
                // The line is drawn at twice the segment's width, so the default width 2 gives 4
                // px. zIndex 1 puts it above lines left at the default z-index 0.
                ctx.polyOverlay.add(ctx.mMap.addPolyline(new PolylineOptions().
                        addAll(ts.path).
                        width(ts.width * 2).
                        color(Color.BLUE).
                        zIndex(1)));
                for (LatLng ll : ts.path)
                    ctx.addBounds(ll);
            } else {
                Waypoint wp = (Waypoint) p;
                // No tag: the navigation announcements speak untagged markers once passed.
                ctx.markerOverlay.add(ctx.mMap.addMarker(new MarkerOptions().
                        position(wp.getLocation()).
                        title(wp.getName()).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.an_info_point))));
                ctx.addBounds(wp.getLocation());
            }
        }
        ctx.setCurrentBounds();
        // The list is stored on the activity before performFileSave, which receives only a kind
        // and a name.
        ctx.routeResult = result;
        if (ctx.saveDisk)
            ctx.performFileSave(MainActivity.SAVE_GOOGLE_ROUTE, ctx.routeName);
    }
}
