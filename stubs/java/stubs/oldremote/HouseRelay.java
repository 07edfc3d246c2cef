/*
 * Stand-in for the house relay that TV Eyes talks to (TvEyesActivity.ORIGIN, https://relay.example)
 * together with the family TV and its Eyes helper behind it. Under /family/api/eyes: GET /whoami
 * names the signed-in phone (any house cookie signs in; its identity is the cookie's SHA-256) and
 * whether it is an Eyes admin; POST /press hands a press to the TV, which works it at once on its
 * screen (a Search field and four rows; keys move the highlight, center opens a row, back goes
 * back, set_text types into Search, launch brings Family Home TV to the front, see takes a
 * picture) and reports it on GET /report; GET /see-frame gives a see's picture; POST /enroll adds
 * the phone while the crew's 5-minute window is open (open at start and by openWindow()). Sets
 * frontpage.eyes.origin. Not part of the app.
 */
package stubs.oldremote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Https;

public final class HouseRelay {
    static final String BASE = "/family/api/eyes";
    static final String HOME = "com.example.hometv";
    static final String[] ROWS = {"Search", "Movies", "Shows", "Kids", "Settings"};
    public String origin;
    final Set<String> admins = new HashSet<>();
    long windowUntil;
    /** The TV: the app in front, the screen's title, the highlighted row, the Search text. */
    public String front, title, search;
    public int focus;
    final List<JSONObject> report = new ArrayList<>();
    final Map<String, byte[]> frames = new HashMap<>();
    final Map<String, String> taken = new HashMap<>();

    static HouseRelay start() throws Exception {
        HouseRelay relay = new HouseRelay();
        relay.reset();
        HttpsServer server = Https.server();
        server.createContext(BASE + "/", OldRemoteStubs.route(relay::handle));
        server.start();
        relay.origin = Https.origin(server);
        return relay;
    }

    /** No admins, the window open, the TV on its home screen. */
    public synchronized void reset() {
        admins.clear();
        report.clear();
        frames.clear();
        taken.clear();
        front = HOME;
        title = "Family Home TV";
        search = "";
        focus = 0;
        openWindow();
    }

    /** What the crew does on the Dell: enrolment stays open for five minutes. */
    public synchronized void openWindow() {
        windowUntil = System.currentTimeMillis() + 5 * 60_000;
    }

    public synchronized void closeWindow() {
        windowUntil = 0;
    }

    synchronized void handle(HttpExchange x) throws Exception {
        String route = x.getRequestURI().getPath().substring(BASE.length()), method = x.getRequestMethod();
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || cookie.isEmpty()) { json(x, 401, new JSONObject().put("error", "sign in")); return; }
        String identity = hex(MessageDigest.getInstance("SHA-256").digest(cookie.getBytes(StandardCharsets.UTF_8)));
        if (method.equals("GET") && route.equals("/whoami")) {
            json(x, 200, new JSONObject().put("admin", admins.contains(identity)).put("identity", identity));
        } else if (method.equals("POST") && route.equals("/enroll")) {
            String who = new JSONObject(new String(Https.body(x), StandardCharsets.UTF_8)).optString("identity");
            if (System.currentTimeMillis() > windowUntil || !who.equals(identity)) { json(x, 403, new JSONObject()); return; }
            admins.add(who);
            json(x, 200, new JSONObject().put("admin", true));
        } else if (!admins.contains(identity)) {
            json(x, 403, new JSONObject().put("error", "not an Eyes admin"));
        } else if (method.equals("POST") && route.equals("/press")) {
            JSONObject press = new JSONObject(new String(Https.body(x), StandardCharsets.UTF_8));
            report.add(work(press));
            while (report.size() > 20) report.remove(0);
            json(x, 200, new JSONObject().put("ok", true));
        } else if (method.equals("GET") && route.equals("/report")) {
            json(x, 200, new JSONObject().put("presses", new JSONArray(report)));
        } else if (method.equals("GET") && route.equals("/see-frame")) {
            String rid = OldRemoteStubs.query(x, "request_id");
            byte[] frame = frames.get(rid);
            if (frame == null) { json(x, 404, new JSONObject()); return; }
            x.getResponseHeaders().set("X-Eyes-Received-At", taken.get(rid));
            Https.send(x, 200, "image/png", frame);
        } else json(x, 404, new JSONObject());
    }

    /** The TV works the press and says how it went. */
    JSONObject work(JSONObject press) throws Exception {
        String rid = press.optString("request_id"), kind = press.optString("kind"), why = "pressed";
        switch (kind) {
            case "see":
                why = "read";
                frames.put(rid, frame());
                taken.put(rid, OffsetDateTime.now().withNano(0).toString());
                break;
            case "key":
                String key = press.optString("key");
                if (key.equals("up") || key.equals("left")) focus = Math.max(0, focus - 1);
                else if (key.equals("down") || key.equals("right")) focus = Math.min(ROWS.length - 1, focus + 1);
                else if (key.equals("center")) title = ROWS[focus].equals("Settings") ? title : ROWS[focus];
                else if (key.equals("back")) title = "Family Home TV";
                if (key.equals("center") && ROWS[focus].equals("Settings")) why = "locked_settings";
                break;
            case "launch":
                front = press.optString("pkg");
                if (front.equals(HOME)) { title = "Family Home TV"; focus = 0; }
                break;
            case "set_text":
                if (focus != 0) { why = "not_found"; break; }
                search = press.optString("text");
                if (press.optBoolean("submit")) title = "Results for " + search;
                break;
            default:
                why = "unknown_kind";
        }
        return new JSONObject().put("request_id", rid).put("why", why).put("front_after", front)
            .put("screen", screen());
    }

    /** Title and rows as the helper reads them, on the TV's 1920x1080 canvas. */
    JSONObject screen() throws Exception {
        JSONArray labels = new JSONArray();
        for (int i = 0; i < ROWS.length; i++) {
            String text = i == 0 && !search.isEmpty() ? "Search: " + search : ROWS[i];
            labels.put(new JSONObject().put("t", text).put("f", i == focus).put("b", new JSONArray(box(i))));
        }
        return new JSONObject().put("title", title).put("labels", labels);
    }

    static int[] box(int row) {
        return new int[] {160, 180 + row * 170, 1760, 180 + row * 170 + 130};
    }

    /** A picture of the screen at a quarter size: the rows, the highlighted one lighter. */
    byte[] frame() throws Exception {
        BufferedImage image = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x16213A));
        g.fillRect(0, 0, 480, 270);
        for (int i = 0; i < ROWS.length; i++) {
            int[] b = box(i);
            g.setColor(i == focus ? new Color(0x8FB8E8) : new Color(0x2E4470));
            g.fillRect(b[0] / 4, b[1] / 4, (b[2] - b[0]) / 4, (b[3] - b[1]) / 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    static void json(HttpExchange x, int code, JSONObject body) throws java.io.IOException {
        Https.send(x, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
