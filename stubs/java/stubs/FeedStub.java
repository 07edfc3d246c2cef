/*
 * Stand-in for the Feed server that FeedSync talks to (https://feed.example) and for its sign-in
 * page (FeedSignInActivity). It holds the briefings, news, Kinni, the Kinni controls and the truck
 * photo of stubs/feed/feed.json, keeps every tap and tick it receives and answers the state from
 * them, so a tap is seen in the next state. It also serves the story pages and story photos the
 * news items link to. The sign-in is a plain stand-in: any name signs in and gets a session cookie;
 * the API answers 401 without one. Sets frontpage.feed.origin. Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedStub {
    static final String COOKIE = "feed_session";
    static String origin;
    static JSONObject data;
    static long started;
    /** tap_id -> {delivery_id, topic_id, choice}, in the order received. */
    static final Map<String, String[]> TAPS = new LinkedHashMap<>();
    static final Set<String> SESSIONS = new HashSet<>();
    static byte[] truck;
    static String truckSha;

    private FeedStub() { }

    public static void start() throws Exception {
        HttpServer server = Https.server();
        server.createContext("/", Https.safe(x -> {
            try { handle(x); } catch (Exception e) { throw new IOException(e); }
        }));
        server.start();
        origin = Https.origin(server);
        reset();
        System.setProperty("frontpage.feed.origin", origin);
    }

    /** Back to the data file: no taps, no ticks, no sessions. */
    public static synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/feed/feed.json").toPath()),
                StandardCharsets.UTF_8));
        started = System.currentTimeMillis();
        TAPS.clear();
        SESSIONS.clear();
        truck = image(data.getString("truck"), 480, 320, "jpg");
        truckSha = hex(MessageDigest.getInstance("SHA-256").digest(truck));
    }

    static synchronized void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        if (path.equals("/login")) {
            if (method.equals("POST")) {
                String session = UUID.randomUUID().toString();
                SESSIONS.add(session);
                String next = form(new String(Https.body(x), StandardCharsets.UTF_8)).getOrDefault("next", "/feed/");
                x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
                x.getResponseHeaders().set("Location", next.startsWith("/") ? next : "/feed/");
                Https.send(x, 303, null, new byte[0]);
            } else {
                html(x, 200, "<form method=post action=/login><input name=name placeholder=Name>"
                        + "<input name=password type=password><input type=hidden name=next value=/feed/>"
                        + "<button>Sign in</button></form>");
            }
            return;
        }
        if (path.startsWith("/news/")) {
            JSONObject item = data.getJSONObject("news").getJSONArray("items")
                    .getJSONObject(Integer.parseInt(path.substring(6)));
            html(x, 200, "<h1>" + item.getString("title") + "</h1><p>" + item.getString("summary"));
            return;
        }
        if (path.matches("/photos/[0-9a-f]{6}\\.png")) {
            // The address names the photo itself (its colour), so a changed feed gives a new address.
            Https.send(x, 200, "image/png", image(path.substring(8, 14), 640, 360, "png"));
            return;
        }
        if (!signedIn(x)) {
            json(x, 401, new JSONObject().put("error", "sign in"));
            return;
        }
        if (path.equals("/feed/")) html(x, 200, "<p>Signed in to the Feed.");
        else if (path.equals("/feed/api/state") && method.equals("GET")) json(x, 200, state());
        else if (path.equals("/feed/api/tap") && method.equals("POST")) tap(x);
        else if (path.equals("/feed/api/kinni-controls") && method.equals("GET")) json(x, 200, controls());
        else if (path.equals("/feed/api/kinni-controls/check") && method.equals("POST")) check(x);
        else if (path.equals("/feed/api/kinni-controls/truck") && method.equals("GET"))
            json(x, 200, new JSONObject().put("jpeg_b64", Base64.getEncoder().encodeToString(truck))
                    .put("sha256", truckSha));
        else if (path.equals("/feed/api/kinni") && method.equals("GET")) json(x, 200, data.getJSONObject("kinni"));
        else json(x, 404, new JSONObject().put("error", "not found"));
    }

    static boolean signedIn(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
            for (String pair : header.split(";\\s*"))
                if (pair.startsWith(COOKIE + "=") && SESSIONS.contains(pair.substring(COOKIE.length() + 1)))
                    return true;
        return false;
    }

    /** The held briefings with the taps received so far, and the held news. */
    static JSONObject state() throws JSONException {
        Map<String, String> choices = new LinkedHashMap<>();
        for (String[] tap : TAPS.values()) choices.put(tap[0] + '\0' + tap[1], tap[2]);
        JSONArray deliveries = new JSONArray();
        JSONArray held = data.getJSONArray("deliveries");
        for (int i = 0; i < held.length(); i++) {
            JSONObject d = new JSONObject(held.getJSONObject(i).toString());
            d.put("delivered_at", at(d.remove("minutes_ago")));
            JSONArray topics = d.getJSONArray("topics");
            for (int j = 0; j < topics.length(); j++) {
                JSONObject t = topics.getJSONObject(j);
                String choice = choices.get(d.getString("delivery_id") + '\0' + t.getString("topic_id"));
                t.put("tap", choice == null ? JSONObject.NULL : new JSONObject().put("choice", choice));
            }
            deliveries.put(d);
        }
        JSONObject news = data.getJSONObject("news");
        JSONArray items = new JSONArray();
        for (int i = 0; i < news.getJSONArray("items").length(); i++) {
            JSONObject n = new JSONObject(news.getJSONArray("items").getJSONObject(i).toString());
            n.put("published_at", at(n.remove("minutes_ago")));
            n.put("url", origin + "/news/" + i);
            if (n.has("photo")) n.put("image", origin + "/photos/" + n.remove("photo") + ".png");
            items.put(n);
        }
        return new JSONObject()
                .put("generated_at", OffsetDateTime.now().withNano(0).toString())
                .put("briefings", new JSONObject().put("error", JSONObject.NULL).put("deliveries", deliveries))
                .put("news", new JSONObject().put("items", items)
                        .put("age_s", (System.currentTimeMillis() - started) / 1000)
                        .put("failed_feeds", news.getJSONArray("failed_feeds"))
                        .put("last_error", JSONObject.NULL).put("stale", false));
    }

    /** A tap on a held topic is kept once per tap_id; an unknown topic is 404, a bad body 400. */
    static void tap(HttpExchange x) throws Exception {
        JSONObject body = new JSONObject(new String(Https.body(x), StandardCharsets.UTF_8));
        String delivery = body.optString("delivery_id"), topic = body.optString("topic_id"),
                choice = body.optString("choice"), id = body.optString("tap_id");
        if (delivery.isEmpty() || topic.isEmpty() || choice.isEmpty() || id.isEmpty()) {
            json(x, 400, new JSONObject().put("error", "incomplete tap"));
            return;
        }
        if (!held(delivery, topic)) {
            json(x, 404, new JSONObject().put("error", "no such topic"));
            return;
        }
        TAPS.putIfAbsent(id, new String[] {delivery, topic, choice});
        json(x, 200, new JSONObject().put("ok", true));
    }

    static boolean held(String delivery, String topic) throws JSONException {
        JSONArray deliveries = data.getJSONArray("deliveries");
        for (int i = 0; i < deliveries.length(); i++) {
            if (!deliveries.getJSONObject(i).getString("delivery_id").equals(delivery)) continue;
            JSONArray topics = deliveries.getJSONObject(i).getJSONArray("topics");
            for (int j = 0; j < topics.length(); j++)
                if (topics.getJSONObject(j).getString("topic_id").equals(topic)) return true;
        }
        return false;
    }

    static JSONObject controls() throws JSONException {
        return new JSONObject(data.getJSONObject("controls").toString())
                .put("truck", new JSONObject().put("sha256", truckSha));
    }

    /** A tick sets a held item; an unknown item or a done that is not true/false is 400. */
    static void check(HttpExchange x) throws Exception {
        JSONObject body = new JSONObject(new String(Https.body(x), StandardCharsets.UTF_8));
        JSONArray items = data.getJSONObject("controls").getJSONArray("items");
        Object done = body.opt("done");
        for (int i = 0; done instanceof Boolean && i < items.length(); i++)
            if (items.getJSONObject(i).getString("item").equals(body.optString("item"))) {
                items.getJSONObject(i).put("done", done);
                json(x, 200, controls());
                return;
            }
        json(x, 400, new JSONObject().put("error", "no such item"));
    }

    static String at(Object minutesAgo) {
        return OffsetDateTime.now().minusSeconds((System.currentTimeMillis() - started) / 1000)
                .minusMinutes(((Number) minutesAgo).longValue()).withNano(0).toString();
    }

    static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A plain picture in one colour (hex rgb). */
    static byte[] image(String rgb, int width, int height, String format) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    static void json(HttpExchange x, int code, JSONObject body) throws IOException {
        Https.send(x, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange x, int code, String body) throws IOException {
        Https.send(x, code, "text/html; charset=utf-8",
                ("<!doctype html><meta charset=utf-8>" + body).getBytes(StandardCharsets.UTF_8));
    }
}
