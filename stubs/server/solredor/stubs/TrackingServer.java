// Stand-in for the live position tracking server that the app sends its $GPRMC positions to, for
// runs and tests here: WebSocket (ws, or wss with a self-signed certificate it makes itself) and
// HTTP(S) GET ?gprmc=...&alt=...; it prints and queues each position and can ask a device for its
// position by sending the device id. Loopback only.
package solredor.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class TrackingServer {

    /** Each position received: {lat, lng, speed, bearing}, degrees (S and W negative), as sent. */
    public final BlockingQueue<double[]> positions = new LinkedBlockingQueue<>();
    /** Each $GPRMC sentence received, as sent (trimmed). */
    public final BlockingQueue<String> sentences = new LinkedBlockingQueue<>();
    /** The sockets of the devices connected now. */
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    private final boolean tls;
    private final MockWebServer server = new MockWebServer();
    private volatile String deviceIdOnConnect;

    /** tls: serve wss/https with a certificate made now for localhost and 127.0.0.1. */
    public TrackingServer(boolean tls) {
        this.tls = tls;
        if (tls) {
            HeldCertificate cert = new HeldCertificate.Builder()
                    .commonName("localhost")
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .build();
            HandshakeCertificates certs = new HandshakeCertificates.Builder().heldCertificate(cert).build();
            server.useHttps(certs.sslSocketFactory(), false);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** When set, each device that connects by WebSocket is sent this id at once. */
    public void setDeviceIdOnConnect(String deviceId) {
        deviceIdOnConnect = deviceId;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return server.getPort();
    }

    /** ws://127.0.0.1:port/ or wss://... */
    public String wsUrl() {
        return (tls ? "wss" : "ws") + "://127.0.0.1:" + server.getPort() + "/";
    }

    /** http://127.0.0.1:port/ or https://... */
    public String httpUrl() {
        return (tls ? "https" : "http") + "://127.0.0.1:" + server.getPort() + "/";
    }

    /** Sends deviceId to every open socket (the device with that id answers with its position); returns how many. */
    public int requestPosition(String deviceId) {
        int n = 0;
        for (WebSocket ws : sockets)
            if (ws.send(deviceId))
                n++;
        return n;
    }

    public void shutdown() throws IOException {
        for (WebSocket ws : sockets)
            ws.close(1001, "server going away");
        sockets.clear();
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        String upgrade = request.getHeader("Upgrade");
        if (upgrade != null && upgrade.equalsIgnoreCase("websocket"))
            return new MockResponse().withWebSocketUpgrade(new DeviceListener());
        String gprmc = request.getRequestUrl() == null ? null : request.getRequestUrl().queryParameter("gprmc");
        if (gprmc == null)
            return new MockResponse().setResponseCode(404).setBody("no gprmc parameter\n");
        if (!received(gprmc, request.getRequestUrl().queryParameter("alt")))
            return new MockResponse().setResponseCode(400).setBody("not a $GPRMC sentence\n");
        return new MockResponse().setResponseCode(200).setBody("OK");
    }

    private boolean received(String sentence, String alt) {
        String s = sentence.trim();
        double[] p = parseGprmc(s);
        if (p == null) {
            System.out.println("not a $GPRMC sentence: " + s);
            return false;
        }
        sentences.add(s);
        positions.add(p);
        System.out.println(String.format(Locale.US, "position %.6f %.6f", p[0], p[1])
                + String.format(Locale.US, " speed %.2f bearing %.2f", p[2], p[3])
                + (alt != null ? " alt " + alt : ""));
        return true;
    }

    private final class DeviceListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
            System.out.println("device connected (" + sockets.size() + " open)");
            String id = deviceIdOnConnect;
            if (id != null)
                webSocket.send(id);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            for (String line : text.split("\r?\n"))
                if (!line.trim().isEmpty())
                    received(line, null);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            sockets.remove(webSocket);
            System.out.println("device closed (" + code + " " + reason + ")");
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
            System.out.println("device lost: " + t);
        }
    }

    /**
     * Reads "$GPRMC,time,status,ddmm.mmmm,N|S,dddmm.mmmm,E|W,speed,bearing,date,..." into
     * {lat, lng, speed, bearing}: degrees (S and W negative); an empty speed or bearing is NaN.
     * Null when it is no such sentence. The checksum is not checked.
     */
    public static double[] parseGprmc(String sentence) {
        if (sentence == null)
            return null;
        String s = sentence.trim();
        int star = s.indexOf('*');
        if (star >= 0)
            s = s.substring(0, star);
        String[] f = s.split(",", -1);
        // Only the GP talker is taken, so an RMC sentence such as $GNRMC gives null; the status
        // field f[2] is never read, so a sentence marked V, no valid fix in NMEA 0183, gives a
        // position just as one marked A does.
        if (f.length < 10 || !f[0].equals("$GPRMC"))
            return null;
        try {
            double lat = nmeaDegrees(f[3]);
            double lng = nmeaDegrees(f[5]);
            if (f[4].equals("S"))
                lat = -lat;
            else if (!f[4].equals("N"))
                return null;
            if (f[6].equals("W"))
                lng = -lng;
            else if (!f[6].equals("E"))
                return null;
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180)
                return null;
            // Speed stays in the unit of the sentence, knots in NMEA 0183 RMC, and is not
            // converted before it is queued.
            double speed = f[7].isEmpty() ? Double.NaN : Double.parseDouble(f[7]);
            double bearing = f[8].isEmpty() ? Double.NaN : Double.parseDouble(f[8]);
            return new double[]{lat, lng, speed, bearing};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "5129.3124" (degrees * 100 + minutes) -> 51.48854. */
    private static double nmeaDegrees(String field) {
        double v = Double.parseDouble(field.trim());
        if (v < 0)
            throw new NumberFormatException("negative: " + field);
        double deg = Math.floor(v / 100);
        double min = v - deg * 100;
        if (min >= 60)
            throw new NumberFormatException("minutes >= 60: " + field);
        return deg + min / 60;
    }

    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());

    /** args: port [tls] [deviceId] */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: TrackingServer <port> [tls] [deviceId]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        boolean tls = false;
        String deviceId = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("tls"))
                tls = true;
            else
                deviceId = args[i];
        }
        QUIET.setLevel(Level.WARNING); // MockWebServer logs each request otherwise
        TrackingServer ts = new TrackingServer(tls);
        ts.setDeviceIdOnConnect(deviceId);
        ts.start(port);
        System.out.println("tracking: WebSocket " + ts.wsUrl() + " and HTTP " + ts.httpUrl() + "?gprmc=..."
                + (deviceId != null ? "; asking device " + deviceId + " for its position every 5 s" : ""));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                ts.shutdown();
            } catch (IOException ignored) {
            }
        }));
        while (true) {
            Thread.sleep(5000);
            if (deviceId != null)
                ts.requestPosition(deviceId);
        }
    }
}
