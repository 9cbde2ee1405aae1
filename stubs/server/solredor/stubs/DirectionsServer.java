// Stand-in for the directions web service (https://maps.googleapis.com/maps/api/directions/json),
// for runs and tests here, reached through the hosts file stubs/hosts and the build's trust store:
// it answers the service's JSON for the straight line from origin to destination (one route, one
// leg, one step, encoded polylines), computed from the request.
package solredor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;

/**
 * Every answer is a single straight leg with one step, timed by a fixed speed for each mode, while
 * the Directions API follows roads or transit lines and returns many steps.
 */
public class DirectionsServer {

    /** Starts the service on addr (normally 127.0.0.2:443) with the key store's certificate. */
    public static HttpServer start(InetSocketAddress addr, File keyStore, char[] password) throws IOException {
        if (!addr.getAddress().isLoopbackAddress())
            throw new IOException("loopback addresses only: " + addr);
        HttpServer server = StubHttp.httpsServer(addr, keyStore, password);
        server.createContext("/", DirectionsServer::handle);
        server.setExecutor(StubHttp.executor("directions-server"));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/maps/api/directions/json")) {
            StubHttp.notFound(ex);
            return;
        }
        StubHttp.sendJson(ex, 200, directions(StubHttp.query(ex)));
    }

    /** The service's answer to the request's parameters (origin, destination, mode, ...). */
    public static String directions(Map<String, String> q) {
        // No key parameter is read, so requests the Directions API would refuse with
        // REQUEST_DENIED for a missing or bad key get a route here; waypoints, alternatives,
        // avoid, units and language are ignored as well.
        String origin = q.get("origin"), destination = q.get("destination");
        if (origin == null || origin.isBlank() || destination == null || destination.isBlank())
            return "{\"status\":\"INVALID_REQUEST\",\"error_message\":\"origin and destination are needed\",\"routes\":[]}";
        double[] a = point(origin), b = point(destination);
        if (a == null || b == null) // place names would need a geocoder: this stand-in takes LAT,LNG only
            return "{\"geocoded_waypoints\":[],\"status\":\"NOT_FOUND\",\"routes\":[]}";
        String mode = q.getOrDefault("mode", "driving").trim().toLowerCase(Locale.ROOT);
        if (mode.isEmpty())
            mode = "driving";

        long metres = Math.round(distance(a, b));
        // Time is distance over a fixed speed, not traffic or timetables: 10000 m walking at 5/3.6
        // m/s gives 7200 s, shown as "2 hours 0 mins".
        long seconds = Math.round(metres / speed(mode));
        String line = StubHttp.str(encodePolyline(new double[][]{a, b}));
        String distance = "{\"value\":" + metres + ",\"text\":" + StubHttp.str(distanceText(metres)) + "}";
        String duration = "{\"value\":" + seconds + ",\"text\":" + StubHttp.str(durationText(seconds)) + "}";
        String start = latLng(a), end = latLng(b);
        String step = "{\"travel_mode\":" + StubHttp.str(mode.toUpperCase(Locale.ROOT))
                + ",\"start_location\":" + start + ",\"end_location\":" + end
                + ",\"distance\":" + distance + ",\"duration\":" + duration
                + ",\"polyline\":{\"points\":" + line + "}"
                + ",\"html_instructions\":" + StubHttp.str("Head to <b>" + text(b) + "</b>") + "}";
        String leg = "{\"distance\":" + distance + ",\"duration\":" + duration
                + ",\"start_location\":" + start + ",\"end_location\":" + end
                + ",\"start_address\":" + StubHttp.str(text(a)) + ",\"end_address\":" + StubHttp.str(text(b))
                + ",\"steps\":[" + step + "],\"via_waypoint\":[]}";
        String bounds = "{\"northeast\":" + latLng(new double[]{Math.max(a[0], b[0]), Math.max(a[1], b[1])})
                + ",\"southwest\":" + latLng(new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1])}) + "}";
        String route = "{\"summary\":" + StubHttp.str("straight line to " + text(b))
                + ",\"bounds\":" + bounds
                + ",\"overview_polyline\":{\"points\":" + line + "}"
                + ",\"legs\":[" + leg + "],\"warnings\":[],\"waypoint_order\":[],\"copyrights\":\"MapLab stub\"}";
        // geocoded_waypoints stays empty, where the real service lists one entry per origin,
        // destination and waypoint with its geocoder status.
        return "{\"geocoded_waypoints\":[],\"routes\":[" + route + "],\"status\":\"OK\"}";
    }

    /** "LAT,LNG" -> {lat, lng}; null when it is not that. */
    static double[] point(String s) {
        String[] p = s.split(",");
        if (p.length != 2)
            return null;
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || Double.isNaN(lat) || Double.isNaN(lng))
                return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Metres per second for a travel mode. */
    static double speed(String mode) {
        switch (mode) {
            case "walking": return 5 / 3.6;
            case "bicycling": return 15 / 3.6;
            case "transit": return 30 / 3.6;
            default: return 50 / 3.6;
        }
    }

    /** Great-circle distance in metres. */
    public static double distance(double[] a, double[] b) {
        double r = 6371008.8;
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
        double dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String distanceText(long metres) {
        return metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
    }

    static String durationText(long seconds) {
        long mins = Math.max(1, Math.round(seconds / 60.0));
        if (mins < 60)
            return mins + (mins == 1 ? " min" : " mins");
        long h = mins / 60, m = mins % 60;
        return h + (h == 1 ? " hour " : " hours ") + m + (m == 1 ? " min" : " mins");
    }

    private static String latLng(double[] p) {
        return "{\"lat\":" + StubHttp.num(p[0]) + ",\"lng\":" + StubHttp.num(p[1]) + "}";
    }

    private static String text(double[] p) {
        return StubHttp.num(p[0]) + "," + StubHttp.num(p[1]);
    }

    /** The encoded polyline format: each coordinate * 1e5 rounded, as a difference to the one before. */
    public static String encodePolyline(double[][] points) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, b);
            encodeValue(lng - lastLng, b);
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }

    private static void encodeValue(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : (v << 1);
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    /** args: [keystore [address [port]]], defaults target/stub-tls.p12 127.0.0.2 443 (password changeit). */
    public static void main(String[] args) throws Exception {
        File ks = new File(args.length > 0 ? args[0] : "target/stub-tls.p12");
        String host = args.length > 1 ? args[1] : "127.0.0.2";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpServer server = start(new InetSocketAddress(InetAddress.getByName(host), port), ks, "changeit".toCharArray());
        System.out.println("directions: https://" + host + ":" + port + "/maps/api/directions/json"
                + " (maps.googleapis.com through stubs/hosts)");
        Thread.currentThread().join();
    }
}
