/*
 * Stand-in for the box (the Android TV box the old remote drives, with its "brandonhome" app),
 * found at its own loopback address. Its remote channel (AtvRemote): a datagram on port 6466 is
 * answered so the phone learns the address; POST /pair puts a 6-character code on the TV, POST
 * /pair?code= trades that code for a token; /key, /launch and /type with the token work the box.
 * Its LAN server on 8766 (BoxLan, HeatIcons): /hello, and with the key handed over by
 * brandonhome://key?k=… also /menu, /relayed and /app-icon. Apps, menus and the launch link come
 * from stubs/oldremote/box.json. Not part of the app.
 */
package stubs.oldremote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Https;

public final class Box {
    static final int REMOTE = 6466, LAN = 8766;
    final SecureRandom random = new SecureRandom();
    public String address;
    JSONObject data;
    final Set<String> tokens = new HashSet<>();
    /** What the TV shows while pairing, else null. */
    public volatile String code;
    public volatile String lanKey;
    public volatile boolean on = true;
    /** The app in front on the box. */
    public volatile String front = "launcher";
    public final StringBuilder typed = new StringBuilder();
    /** Every key code the box took, in order. */
    public final List<Integer> keys = Collections.synchronizedList(new ArrayList<>());
    JSONObject relayed = new JSONObject();

    static Box start(String preferred) throws Exception {
        Box box = new Box();
        box.reset();
        HttpServer[] servers = new HttpServer[2];
        DatagramSocket[] ask = new DatagramSocket[1];
        box.address = OldRemoteStubs.bind(preferred, a -> {
            servers[0] = OldRemoteStubs.http(a, REMOTE);
            try {
                servers[1] = OldRemoteStubs.http(a, LAN);
                ask[0] = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(a), REMOTE));
            } catch (java.io.IOException taken) {
                servers[0].stop(0);
                if (servers[1] != null) servers[1].stop(0);
                throw taken;
            }
        });
        servers[0].createContext("/", OldRemoteStubs.route(box::remote));
        servers[1].createContext("/", OldRemoteStubs.route(box::lan));
        servers[0].start();
        servers[1].start();
        Thread answer = new Thread(() -> box.answer(ask[0]), "stub-box-find");
        answer.setDaemon(true);
        answer.start();
        return box;
    }

    /** Back to a box that knows no phone. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/oldremote/box.json").toPath()),
            StandardCharsets.UTF_8));
        tokens.clear();
        code = null;
        lanKey = null;
        on = true;
        front = "launcher";
        typed.setLength(0);
        keys.clear();
        relayed = new JSONObject();
    }

    /** Answers "atv-remote?" with "atv-remote", from the box's own address. */
    void answer(DatagramSocket socket) {
        byte[] buffer = new byte[64];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                socket.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).equals("atv-remote?")) continue;
                byte[] me = "atv-remote".getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(me, me.length, p.getSocketAddress()));
            } catch (Exception stop) {
                return;
            }
        }
    }

    synchronized void remote(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        if (!x.getRequestMethod().equals("POST")) { send(x, 405, ""); return; }
        if (path.equals("/pair")) {
            String offered = OldRemoteStubs.query(x, "code");
            if (offered == null) {
                code = hex(3).toUpperCase();
                send(x, 200, "");
            } else if (code != null && code.equalsIgnoreCase(offered)) {
                String token = hex(16);
                tokens.add(token);
                code = null;
                send(x, 200, token);
            } else send(x, 403, "");
            return;
        }
        if (!tokens.contains(x.getRequestHeaders().getFirst("X-Remote-Token"))) { send(x, 401, ""); return; }
        if (path.equals("/key")) {
            int key = Integer.parseInt(OldRemoteStubs.query(x, "code"));
            if (key == 26) on = !on;
            if (key == 3) front = "launcher";
            keys.add(key);
            send(x, 200, "");
        } else if (path.equals("/type")) {
            typed.append(OldRemoteStubs.query(x, "text"));
            send(x, 200, "");
        } else if (path.equals("/launch")) {
            URI uri = URI.create(OldRemoteStubs.query(x, "uri"));
            String what = "brandonhome".equals(uri.getScheme()) ? uri.getHost() : null;
            String value = uri.getRawQuery() == null ? "" : uri.getRawQuery().replaceFirst("^[a-z]+=", "");
            if ("key".equals(what)) lanKey = value;
            else if ("open".equals(what)) open(value);
            else if (!"wake".equals(what)) { send(x, 404, ""); return; }
            send(x, 200, "");
        } else send(x, 404, "");
    }

    /** Opens an installed app; either way the box reports what it did on /relayed. */
    void open(String pkg) throws Exception {
        boolean installed = installed(pkg);
        if (installed) front = pkg;
        relayed = new JSONObject().put("package", pkg).put("at", OffsetDateTime.now().toString()).put("opened", installed);
    }

    boolean installed(String pkg) throws Exception {
        JSONArray all = data.getJSONArray("installed");
        for (int i = 0; i < all.length(); i++) if (all.getString(i).equals(pkg)) return true;
        return false;
    }

    synchronized void lan(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        if (path.equals("/hello")) { json(x, 200, new JSONObject().put("keyed", lanKey != null)); return; }
        if (lanKey == null || !lanKey.equals(x.getRequestHeaders().getFirst("X-Brandon-Key"))) { send(x, 401, ""); return; }
        if (path.equals("/menu")) {
            json(x, 200, new JSONObject().put("watch", data.get("watch")).put("menus", data.get("menus"))
                .put("launch", data.get("launch")));
        } else if (path.equals("/relayed")) {
            json(x, 200, relayed);
        } else if (path.equals("/app-icon")) {
            // An app the box doesn't have gets an answer without a picture.
            String pkg = OldRemoteStubs.query(x, "package");
            json(x, 200, pkg == null || !installed(pkg) ? new JSONObject()
                : new JSONObject().put("png", Base64.getEncoder().encodeToString(icon(pkg))));
        } else send(x, 404, "");
    }

    /** The app's icon: a plain tile in a colour of its own. */
    static byte[] icon(String pkg) throws Exception {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((pkg.hashCode() & 0xFFFF) / 65536f, .7f, .8f)));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    static void json(HttpExchange x, int code, JSONObject body) throws java.io.IOException {
        Https.send(x, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String body) throws java.io.IOException {
        Https.send(x, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }
}
