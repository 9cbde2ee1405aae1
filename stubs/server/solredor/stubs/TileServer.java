// Stand-in for the map tile servers that WMSTileProvider names (https://opentopomap.org/Z/X/Y.png
// and the NRW WMS http://www.wms.nrw.de/geobasis/...), for runs and tests here, reached through
// the hosts file stubs/hosts and the build's trust store. No renderer: every tile is a 256x256 PNG
// of one plain colour (one colour for the topo tiles, another for the WMS ones).
package solredor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {

    public static final byte[] TOPO_PNG = png(new Color(0xC8, 0xE6, 0xB4)); // pale green
    public static final byte[] WMS_PNG = png(new Color(0xF0, 0xE2, 0xC0));  // pale sand

    private static final Pattern TILE = Pattern.compile("/(\\d{1,2})/(\\d{1,9})/(\\d{1,9})\\.png");

    private final HttpServer topo, wms;

    private TileServer(HttpServer topo, HttpServer wms) {
        this.topo = topo;
        this.wms = wms;
    }

    /** Starts HTTPS on addr:443 (topo tiles, the key store's certificate) and HTTP on addr:80 (WMS). */
    public static TileServer start(InetAddress addr, File keyStore, char[] password) throws IOException {
        if (!addr.isLoopbackAddress())
            throw new IOException("loopback addresses only: " + addr);
        HttpServer topo = StubHttp.httpsServer(new InetSocketAddress(addr, 443), keyStore, password);
        HttpServer wms;
        try {
            wms = HttpServer.create(new InetSocketAddress(addr, 80), 0);
        } catch (IOException e) {
            topo.stop(0);
            throw e;
        }
        TileServer ts = new TileServer(topo, wms);
        topo.createContext("/", ts::topoTile);
        wms.createContext("/", ts::wmsTile);
        topo.setExecutor(StubHttp.executor("tile-server-topo"));
        wms.setExecutor(StubHttp.executor("tile-server-wms"));
        topo.start();
        wms.start();
        return ts;
    }

    public void stop() {
        topo.stop(0);
        wms.stop(0);
    }

    /** /Z/X/Y.png with X and Y inside zoom Z's 2^Z x 2^Z tiles. */
    private void topoTile(HttpExchange ex) throws IOException {
        Matcher m = TILE.matcher(ex.getRequestURI().getPath());
        if (m.matches()) {
            int z = Integer.parseInt(m.group(1));
            long x = Long.parseLong(m.group(2)), y = Long.parseLong(m.group(3));
            if (z <= 22 && x < (1L << z) && y < (1L << z)) {
                StubHttp.send(ex, 200, "image/png", TOPO_PNG);
                return;
            }
        }
        StubHttp.notFound(ex);
    }

    /** /geobasis/wms_nw_...?...request=GetMap&bbox=W,S,E,N... (parameter names in any case). */
    private void wmsTile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/geobasis/wms_nw_")) {
            StubHttp.notFound(ex);
            return;
        }
        // Only the request and bbox parameters are looked at: width, height, format, layers and
        // crs are ignored, so the image is always the 256x256 PNG whatever size a real WMS GetMap
        // would render, and a bad request gets this plain-text 400 where a WMS reports an XML
        // service exception.
        Map<String, String> q = StubHttp.query(ex);
        String request = null, bbox = null;
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equalsIgnoreCase("request") && request == null)
                request = e.getValue();
            if (e.getKey().equalsIgnoreCase("bbox"))
                bbox = e.getValue();
        }
        if (!"GetMap".equalsIgnoreCase(request) || !validBbox(bbox)) {
            StubHttp.send(ex, 400, "text/plain; charset=UTF-8", "a GetMap request with bbox=W,S,E,N is needed\n");
            return;
        }
        StubHttp.send(ex, 200, "image/png", WMS_PNG);
    }

    private static boolean validBbox(String bbox) {
        if (bbox == null)
            return false;
        String[] p = bbox.split(",");
        if (p.length != 4)
            return false;
        try {
            double w = Double.parseDouble(p[0]), s = Double.parseDouble(p[1]);
            double e = Double.parseDouble(p[2]), n = Double.parseDouble(p[3]);
            return w < e && s < n;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** A 256x256 PNG of one colour. */
    static byte[] png(Color c) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++)
                img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** args: [keystore [address]], defaults target/stub-tls.p12 127.0.0.3 (password changeit). */
    public static void main(String[] args) throws Exception {
        File ks = new File(args.length > 0 ? args[0] : "target/stub-tls.p12");
        InetAddress addr = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.3");
        start(addr, ks, "changeit".toCharArray());
        System.out.println("tiles: https://" + addr.getHostAddress() + ":443/Z/X/Y.png (opentopomap.org)"
                + " and http://" + addr.getHostAddress() + ":80/geobasis/... (www.wms.nrw.de), through stubs/hosts");
        Thread.currentThread().join();
    }
}
