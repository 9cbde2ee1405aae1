// Stand-in for the WordPress blog with its GPX REST endpoint (?restful=gpx_rest_all and
// ?restful=gpx_rest_bounds) that the app's blog tracks ask, for runs and tests here: it answers
// from the *.gpx files of a folder and serves those files. Loopback only.
package solredor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BlogServer {

    /** What the endpoint tells of one GPX file. */
    public static final class Track {
        public final String file, title, type, description;
        public final double lat, lng;

        Track(String file, String title, String type, String description, double lat, double lng) {
            this.file = file;
            this.title = title;
            this.type = type;
            this.description = description;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** Starts the blog on 127.0.0.1:port (0 = any free port; see getAddress()) for the folder's GPX files. */
    public static HttpServer start(File folder, int port) throws IOException {
        if (!folder.isDirectory())
            throw new IOException("not a folder: " + folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, folder);
            } catch (RuntimeException e) {
                StubHttp.send(ex, 500, "text/plain; charset=UTF-8", e + "\n");
            }
        });
        server.setExecutor(StubHttp.executor("blog-server"));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, File folder) throws IOException {
        Map<String, String> q = StubHttp.query(ex);
        String restful = q.get("restful");
        if (restful != null) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                InetSocketAddress local = ex.getLocalAddress();
                host = local.getAddress().getHostAddress() + ":" + local.getPort();
            }
            List<Track> tracks = readFolder(folder);
            if (restful.equals("gpx_rest_all")) {
                StubHttp.sendJson(ex, 200, json(tracks, host));
            } else if (restful.equals("gpx_rest_bounds")) {
                double neLat, neLon, swLat, swLon;
                try {
                    neLat = Double.parseDouble(q.get("neLat"));
                    neLon = Double.parseDouble(q.get("neLon"));
                    swLat = Double.parseDouble(q.get("swLat"));
                    swLon = Double.parseDouble(q.get("swLon"));
                } catch (NullPointerException | NumberFormatException e) {
                    StubHttp.sendJson(ex, 400, "{\"data\":[],\"error\":\"neLat, neLon, swLat and swLon are needed\"}");
                    return;
                }
                List<Track> inside = new ArrayList<>();
                for (Track t : tracks)
                    if (inside(t.lat, t.lng, neLat, neLon, swLat, swLon))
                        inside.add(t);
                StubHttp.sendJson(ex, 200, json(inside, host));
            } else {
                StubHttp.sendJson(ex, 400, "{\"data\":[],\"error\":" + StubHttp.str("unknown restful: " + restful) + "}");
            }
            return;
        }
        // "/name.gpx": that file's bytes (the path comes decoded); nothing else is served
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/") ? path.substring(1) : path;
        File f = new File(folder, name);
        if (name.toLowerCase().endsWith(".gpx") && !name.contains("/") && !name.contains("\\")
                && f.isFile()) {
            StubHttp.send(ex, 200, "application/gpx+xml", Files.readAllBytes(f.toPath()));
        } else {
            StubHttp.notFound(ex);
        }
    }

    /** True when (lat, lng) lies in the box; a box whose west edge is east of its east edge crosses 180 degrees. */
    public static boolean inside(double lat, double lng, double neLat, double neLon, double swLat, double swLon) {
        if (lat < Math.min(swLat, neLat) || lat > Math.max(swLat, neLat))
            return false;
        if (swLon <= neLon)
            return lng >= swLon && lng <= neLon;
        return lng >= swLon || lng <= neLon;
    }

    /**
     * The endpoint's JSON for these tracks, their URLs on host ("127.0.0.1:8080"). The file name
     * goes into the URL as it is: the app quotes it itself (util.stripUri) before the download.
     */
    public static String json(List<Track> tracks, String host) {
        StringBuilder b = new StringBuilder("{\"data\":[");
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            if (i > 0)
                b.append(',');
            b.append("{\"type\":").append(StubHttp.str(t.type))
                    .append(",\"title\":").append(StubHttp.str(t.title))
                    .append(",\"description\":").append(StubHttp.str(t.description))
                    .append(",\"url\":").append(StubHttp.str("http://" + host + "/" + t.file))
                    .append(",\"lat\":").append(StubHttp.num(t.lat))
                    .append(",\"lng\":").append(StubHttp.num(t.lng))
                    .append('}');
        }
        return b.append("]}").toString();
    }

    /** Every readable *.gpx file of the folder that has a point, by file name. */
    public static List<Track> readFolder(File folder) {
        List<Track> out = new ArrayList<>();
        File[] files = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".gpx"));
        if (files == null)
            return out;
        Arrays.sort(files);
        for (File f : files) {
            try {
                Track t = readGpx(f);
                if (t != null)
                    out.add(t);
            } catch (Exception e) {
                System.err.println("blog: skipping " + f.getName() + ": " + e);
            }
        }
        return out;
    }

    /**
     * Reads one GPX file: title = metadata or trk name (else the file name), type = the trk's type
     * (else "Trail/Cycling"), description = metadata or trk desc (else ""), position = the first
     * trkpt, else wpt, else rtept. Null when the file has no point.
     */
    public static Track readGpx(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setErrorHandler(null);
        Document doc = db.parse(f);
        Element root = doc.getDocumentElement();
        if (!"gpx".equals(local(root)))
            throw new IOException("root element is not gpx");
        Element metadata = child(root, "metadata");
        Element trk = child(root, "trk");

        String title = firstNonEmpty(text(child(metadata, "name")), text(child(trk, "name")), f.getName());
        String type = firstNonEmpty(text(child(trk, "type")), "Trail/Cycling");
        String desc = firstNonEmpty(text(child(metadata, "desc")), text(child(trk, "desc")), "");

        Element pt = first(root, "trkpt");
        if (pt == null)
            pt = first(root, "wpt");
        if (pt == null)
            pt = first(root, "rtept");
        if (pt == null)
            return null;
        double lat = Double.parseDouble(pt.getAttribute("lat").trim());
        double lng = Double.parseDouble(pt.getAttribute("lon").trim());
        return new Track(f.getName(), title, type, desc, lat, lng);
    }

    private static String local(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static Element child(Element parent, String name) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(local(n)))
                return (Element) n;
        return null;
    }

    private static Element first(Element root, String name) {
        NodeList l = root.getElementsByTagNameNS("*", name);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    private static String firstNonEmpty(String... s) {
        for (String x : s)
            if (x != null && !x.isEmpty())
                return x;
        return "";
    }

    /** args: folder port */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: BlogServer <folder of .gpx files> <port>");
            System.exit(2);
        }
        File folder = new File(args[0]);
        HttpServer server = start(folder, Integer.parseInt(args[1]));
        InetSocketAddress a = server.getAddress();
        String base = "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
        System.out.println("blog: " + readFolder(folder).size() + " GPX tracks of " + folder + " at " + base
                + " (blog address for the app: " + base + ")");
        Thread.currentThread().join();
    }
}
