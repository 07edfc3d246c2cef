/*
 * Stand-in for the TV box on the home network (192.168.1.164:8767 in the app) that
 * com.bravonor.remote.BoxClient talks to, in plain HTTP. Sets frontpage.remote.box.address
 * (127.0.0.1) and frontpage.remote.box.port. Not part of the app.
 *   POST /session {"box", "grant", "grant_sig", "ts", "sig"}: a session token for a grant that
 *     hasn't expired ({"session"}), else 403.
 *   POST /action (X-Session): carries out a press against the catalog it holds
 *     (stubs/remote/catalog.json) and answers {"line", "refresh_menu"}; an unknown session is 401.
 *   GET /menu: {"prematch_seq": the catalog's seq}.  GET /catalog: the catalog.
 */
package stubs.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Https;

public final class TvBox {
    /** Each press the box carried out, from a session or the relay, in order. */
    public static final List<JSONObject> actions = Collections.synchronizedList(new ArrayList<>());
    /** The status /catalog answers with; any other than 200 comes without the catalog. */
    public static volatile int catalogStatus = 200;
    /** Session token to the expiry of the grant it was opened with. */
    static final Map<String, Long> sessions = new ConcurrentHashMap<>();

    private TvBox() { }

    static void start() throws Exception {
        HttpServer server = Https.plain(0);
        server.createContext("/session", RemoteStubs.route(TvBox::session));
        server.createContext("/action", RemoteStubs.route(x -> {
            Long expires = sessions.get(String.valueOf(x.getRequestHeaders().getFirst("X-Session")));
            if (expires == null) { Https.send(x, 401, "text/plain", new byte[0]); return; }
            JSONObject in = new JSONObject(new String(Https.body(x), StandardCharsets.UTF_8));
            JSONObject reply = System.currentTimeMillis() >= expires
                    ? new JSONObject().put("line", "The TV box says the remote's sign-in has ended.") : act(in);
            Https.send(x, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        }));
        server.createContext("/menu", RemoteStubs.route(x -> {
            if (!sessions.containsKey(String.valueOf(x.getRequestHeaders().getFirst("X-Session")))) { Https.send(x, 401, "text/plain", new byte[0]); return; }
            Https.send(x, 200, "application/json", new JSONObject().put("prematch_seq", catalog().getLong("seq"))
                    .toString().getBytes(StandardCharsets.UTF_8));
        }));
        server.createContext("/catalog", RemoteStubs.route(x -> {
            if (!sessions.containsKey(String.valueOf(x.getRequestHeaders().getFirst("X-Session")))) { Https.send(x, 401, "text/plain", new byte[0]); return; }
            int status = catalogStatus;
            Https.send(x, status, "application/json", status == 200 ? Files.readAllBytes(Path.of("stubs/remote/catalog.json")) : new byte[0]);
        }));
        server.start();
        System.setProperty("frontpage.remote.box.address", "127.0.0.1");
        System.setProperty("frontpage.remote.box.port", String.valueOf(server.getAddress().getPort()));
    }

    static void session(HttpExchange x) throws Exception {
        JSONObject in = new JSONObject(new String(Https.body(x), StandardCharsets.UTF_8));
        long expires = new JSONObject(in.getString("grant")).getLong("expires_ms");
        if (!in.has("sig") || System.currentTimeMillis() >= expires) { Https.send(x, 403, "text/plain", new byte[0]); return; }
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        StringBuilder token = new StringBuilder();
        for (byte b : id) token.append(String.format("%02x", b));
        sessions.put(token.toString(), expires);
        Https.send(x, 200, "application/json", new JSONObject().put("session", token.toString()).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Carries out a press: keys, home and back as they are, anything else by its target in the
     *  catalog; a target the catalog lacks asks the remote to refresh its menu. */
    static JSONObject act(JSONObject action) throws Exception {
        actions.add(action);
        String a = action.getString("a"), q = action.optString("q", null);
        JSONObject reply = new JSONObject();
        if (a.equals("key")) return reply.put("line", "Pressed " + q + " on the TV.");
        if (a.equals("home")) return reply.put("line", "The TV is on its home screen.");
        if (a.equals("back")) return reply.put("line", "The TV went back.");
        String label = find(catalog().getJSONArray("services"), q);
        if (label == null) return reply.put("line", "The TV's menu has changed.").put("refresh_menu", true);
        String where = !action.has("season") ? ""
                : ", season " + action.getInt("season") + (action.has("episode") ? " episode " + action.getInt("episode") : "");
        return reply.put("line", "Opening " + label + where + " on the TV.");
    }

    static String find(JSONArray tiles, String q) throws Exception {
        for (int i = 0; i < tiles.length(); i++) {
            JSONObject tile = tiles.getJSONObject(i);
            if (tile.getString("q").equals(q)) return tile.optString("label");
            JSONArray items = tile.optJSONArray("items");
            String inner = items == null ? null : find(items, q);
            if (inner != null) return inner;
        }
        return null;
    }

    static JSONObject catalog() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Path.of("stubs/remote/catalog.json")), StandardCharsets.UTF_8));
    }
}
