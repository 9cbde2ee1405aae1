/*
 * Loads track points from a web endpoint on a background thread, either for the map's visible
 * region or for the whole set, and shows them as markers. doInBackground builds the query URL,
 * reads the response and parses its "data" array into the data field. It returns null, so
 * onPostExecute reads that field rather than its argument. onPostExecute replaces the track
 * overlay with one marker per point, picking each icon by turning the point's type into a drawable
 * name. The constructor that takes the activity must be used, because it captures the map's
 * visible bounds that the query needs.
 */
package solredor.tracks;

import android.os.AsyncTask;
import android.view.View;

import solredor.maplab.MainActivity;
import solredor.maplab.R;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpxWordPressRequester extends AsyncTask<String, String, List<List>> {

    private ArrayList<RestFulTracks> data = new ArrayList<>();
    private MainActivity ctx = null;
    /**
     * Read from the map in the constructor, on the thread that creates the task, rather than
     * inside doInBackground.
     */
    private LatLngBounds bounds = null;

    public GpxWordPressRequester() {

    }
    public GpxWordPressRequester(MainActivity context) {
        ctx = context;
        bounds = ctx.mMap.getProjection().getVisibleRegion().latLngBounds;
    }
    @Override
    protected List doInBackground(String... args) {
        // Locale.US keeps dots as decimal separators, and %f gives six decimals; for example, a
        // latitude of 41.5 is sent as 41.500000.
        String address = String.format(Locale.US,"%s?restful=gpx_rest_bounds&neLat=%f&neLon=%f&swLat=%f&swLon=%f",
                args[0],
                bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
        // A second argument of "all" replaces the bounds query with one that has no coordinates.
        if (args.length > 1 &&
                "all".equals(args[1]))
            address = String.format(Locale.US, "%s?restful=gpx_rest_all", args[0]);

        try {
             URL resturl = new URL(address);
            HttpURLConnection tc = (HttpURLConnection) resturl.openConnection();

            InputStream jstream = tc.getInputStream();
            // Any failure is only printed, leaving data empty, so onPostExecute shows the
            // not-found toast.
            convertStreamToList(jstream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void convertStreamToList(InputStream inputStream) {
        // The whole body is joined into one string; dropping line breaks does not change the JSON.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder sb = new StringBuilder();
        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Only the root key "data" is used. Each of its elements is read as a string and
            // parsed again, so it works both as an embedded object and as a JSON-encoded string.
            JSONObject root = new JSONObject(sb.toString());
            // Values come back in the order of names(), so index i in rootValues matches key i.
            JSONArray rootValues = root.toJSONArray(root.names());
            for (int i=0; i<root.length(); i++) {
                if (root.names().getString(i).equals("data")) {
                    JSONArray entries = rootValues.getJSONArray(i);
                    for (int j=0; j<entries.length(); j++) {
                        JSONObject entry = new JSONObject(entries.getString(j));
                        JSONArray names = entry.names();
                        JSONArray values = entry.toJSONArray(names);
                        RestFulTracks rt = new RestFulTracks();
                        // Coordinates start at 0 and are parsed as float, which keeps about seven
                        // significant digits.
                        float lat=0, lng=0;
                        for (int k=0; k < names.length(); k++) {
                            String name = names.getString(k);
                            if (name.compareTo("type") == 0)
                                rt.type = values.getString(k);
                            else if (name.compareTo("title") == 0)
                                rt.title = values.getString(k);
                            else if (name.compareTo("description") == 0)
                                rt.description = values.getString(k);
                            else if (name.compareTo("url") == 0)
                                rt.url = values.getString(k);
                            else if (name.compareTo("lat") == 0)
                                lat = Float.parseFloat(values.getString(k));
                            else if (name.compareTo("lng") == 0)
                                lng = Float.parseFloat(values.getString(k));
                        }
                        // A missing coordinate, or one that is exactly 0, leaves the track out.
                        if (lat != 0.0 && lng != 0.0) {
                            rt.pos = new LatLng(lat, lng);
                            data.add(rt);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
    }

    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(List list) {

    // The old overlay is cleared only when new points arrived; with none, the existing markers
    // stay and a toast is shown.
    if (data != null && data.size() > 0) {
        ctx.clearWordpressOverlay();
        for (int i=0; i< data.size(); i++) {
            RestFulTracks inf = data.get(i);
            // For example, "Track/Mountain Bike" becomes "mountain_bike". Because the check is
            // greater than 0, a type that starts with "/" keeps its slash. A name with no matching
            // drawable resolves to 0 and falls back to an_info_point.
            if (inf.type.indexOf("/") > 0)
                inf.type = inf.type.substring(inf.type.indexOf("/")+1);
            inf.type = inf.type.replace(' ','_');
            inf.type = inf.type.toLowerCase();
            int img = ctx.getResources().getIdentifier(inf.type, "drawable", ctx.getPackageName() );
            if (img == 0)
                img = ctx.getResources().getIdentifier("an_info_point", "drawable", ctx.getPackageName() );
            // An empty title is replaced with the normalized type.
            String description = inf.title;
            if (description.isEmpty())
                description = inf.type;
            String url = inf.url;
            if (url.equals("http://") || url.isEmpty())
                url = inf.description;
            ctx.trackMarkerOverlay.add(ctx.mMap.addMarker(new MarkerOptions()
                    .position(inf.pos)
                    .title(description)
                    .snippet(url)
                    .icon(BitmapDescriptorFactory.fromResource(img))));
            // Every point goes to addBounds, and setCurrentBounds runs once after the loop.
            ctx.addBounds(inf.pos);
        }
        ctx.setCurrentBounds();
    }
    else
        ctx.ToastIt(R.string.not_found);

        // The bar shown in onPreExecute is hidden whichever branch ran.
        ctx.progressBar.setVisibility(View.INVISIBLE);
    }

    protected void onPreExecute() {
        ctx.progressBar.setVisibility(View.VISIBLE);
    }
}
