/*
 * Starts the old remote's stand-ins (the two Roku TVs, the box and the house relay for TV Eyes)
 * and points the app's settings at them: frontpage.ecp.living-room, frontpage.ecp.bedroom,
 * frontpage.box.discover and frontpage.eyes.origin. Each device takes its own loopback address,
 * and moves to another 127.x.y.z when its ports are taken there (another test JVM). Not part of
 * the app.
 */
package stubs.oldremote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Executors;

import stubs.Https;

public final class OldRemoteStubs {
    public static RokuTv living, bedroom;
    public static Box box;
    public static HouseRelay relay;

    interface Route { void handle(HttpExchange x) throws Exception; }
    interface Binder { void bind(String address) throws IOException; }

    private OldRemoteStubs() { }

    public static void start() throws Exception {
        living = RokuTv.start("127.0.0.2", "X01200EX70FY", "75\" TCL Roku TV");
        bedroom = RokuTv.start("127.0.0.3", "YN002A773659", "50\" Hisense Roku TV");
        box = Box.start("127.0.0.4");
        relay = HouseRelay.start();
        System.setProperty("frontpage.ecp.living-room", living.address);
        System.setProperty("frontpage.ecp.bedroom", bedroom.address);
        System.setProperty("frontpage.box.discover", box.address);
        System.setProperty("frontpage.eyes.origin", relay.origin);
    }

    /** Binds on the preferred loopback address, or on another one when that is taken. */
    static String bind(String preferred, Binder binder) throws IOException {
        Random random = new Random();
        String address = preferred;
        for (int tries = 0; ; tries++) {
            try {
                binder.bind(address);
                return address;
            } catch (BindException taken) {
                if (tries == 30) throw taken;
                address = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (2 + random.nextInt(253));
            }
        }
    }

    /** A plain HTTP server on one address and port. */
    static HttpServer http(String address, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub"); t.setDaemon(true); return t; }));
        return server;
    }

    /** A route that may throw anything; a throw answers 500. */
    static HttpHandler route(Route r) {
        return Https.safe(x -> {
            try { r.handle(x); }
            catch (IOException e) { throw e; }
            catch (Exception e) { throw new IOException(e); }
        });
    }

    static String query(HttpExchange x, String name) {
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8);
        }
        return null;
    }
}
