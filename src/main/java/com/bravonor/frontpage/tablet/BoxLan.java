/*
 * Talks to the box's HTTP server on the home network over a raw socket, on port 8766. handoff
 * makes a random key, saves it as "lan-key", sends it to the box in a launch link, then polls
 * /hello until the box reports it is keyed. call sends later requests with that key and the saved
 * "host"; if the request fails with an IOException, it sends a wake link and retries once. menu
 * saves each fetched menu so cached can return it without the network. Every request goes through
 * the static transport field, so replacing it redirects all of them.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/** Plain HTTP to the box on the home network.  Requests carry the key the
 * phone handed to the box through a launch intent. */
final class BoxLan {
    static final int PORT = 8766;
    /**
     * A null key means http sends no key header, as /hello and /storage do.
     */
    interface Transport { String get(String host, String path, String key) throws IOException; }
    static Transport transport = BoxLan::http;
    /**
     * Base delay in milliseconds; sleep multiplies it by the attempt index plus one.
     */
    static long SLEEP_MS = 700;

    static SharedPreferences prefs(Context c) { return AtvRemote.prefs(c); }
    static String link(JSONObject m, String pkg) {
        return (m != null ? m.optString("launch", "brandonhome://open?package={package}")
            : "brandonhome://open?package={package}").replace("{package}", pkg);
    }

    /* The key reaches the box through the launch intent; /hello then
     * confirms the box took it. */
    static void handoff(Context c) throws Exception {
        // 32 random bytes become 64 lowercase hex characters.
        byte[] x = new byte[32]; new SecureRandom().nextBytes(x);
        StringBuilder s = new StringBuilder();
        for (byte b : x) s.append(String.format("%02x", b));
        String key = s.toString();
        // The key is stored before the launch, so call can read it as soon as the box accepts it.
        prefs(c).edit().putString("lan-key", key).apply();
        AtvRemote.box.launch(c, "brandonhome://key?k=" + key);
        // Four attempts with waits of 700, 1400, 2100 and 2800 ms at the default SLEEP_MS,
        // including a wait after the last attempt, for about 7 s in all.
        for (int i = 0; i < 4; i++) {
            try {
                // Any failure, whether a network error, bad JSON or "keyed" false, counts as a
                // missed attempt.
                if (new JSONObject(transport.get(host(c), "/hello", null)).optBoolean("keyed")) return;
            } catch (Exception ignored) {}
            sleep(i);
        }
        throw new IOException("The box didn't take the phone's key (is the box on TV 0.20?)");
    }

    static String host(Context c) throws IOException {
        String h = prefs(c).getString("host", null);
        if (h == null) throw new IOException("Pair the box first");
        return h;
    }

    /**
     * Needs both a stored key and a host, otherwise it throws "Pair the box first".
     */
    static JSONObject call(Context c, String path) throws Exception {
        String key = prefs(c).getString("lan-key", null);
        if (key == null) throw new IOException("Pair the box first");
        try { return new JSONObject(transport.get(host(c), path, key)); }
        catch (IOException e) {
            /* Wake the box, then ask once more. */
            AtvRemote.box.launch(c, "brandonhome://wake");
            // Waits 1400 ms at the default SLEEP_MS so the box has time to wake.
            sleep(1);
            // A second failure is not caught and reaches the caller.
            return new JSONObject(transport.get(host(c), path, key));
        }
    }

    static JSONObject menu(Context c) throws Exception {
        JSONObject m = call(c, "/menu");
        prefs(c).edit().putString("menu-cache", m.toString()).apply();
        return m;
    }
    /**
     * Returns null when nothing is cached or the cached text no longer parses.
     */
    static JSONObject cached(Context c) {
        try {
            String s = prefs(c).getString("menu-cache", null);
            return s != null ? new JSONObject(s) : null;
        } catch (Exception e) { return null; }
    }
    static JSONObject relayed(Context c) throws Exception { return call(c, "/relayed"); }
    /**
     * Sent without a key and without the wake-and-retry path.
     */
    static JSONObject storage(Context c) throws Exception {
        return new JSONObject(transport.get(host(c), "/storage", null));
    }

    static void sleep(int i) {
        // Restores the interrupt flag instead of swallowing the interruption.
        try { Thread.sleep(SLEEP_MS * (i + 1)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Because of "Connection: close" the reply is read until the server closes the socket.
     * Connecting times out after 2.5 s and each read after 5 s.
     */
    static String http(String host, String path, String key) throws IOException {
        if (!Ecp.lan(host)) throw new IOException("Not a home-network address");
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, PORT), 2500);
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + PORT + "\r\n"
                + (key == null ? "" : "X-Brandon-Key: " + key + "\r\n")
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0 && raw.size() < 512 * 1024) raw.write(b, 0, n);
            String r = raw.toString("UTF-8");
            int sp = r.indexOf(' ');
            if (!r.startsWith("HTTP/") || sp < 0) throw new IOException("Not the box's server");
            // Takes the three characters after the first space as the status code, so "HTTP/1.1
            // 200 OK" gives 200.
            int code = Integer.parseInt(r.substring(sp + 1, Math.min(r.length(), sp + 4)));
            String body = r.substring(r.indexOf("\r\n\r\n") + 4);
            // 401 means the box rejects this key. Any status other than 200 throws.
            IOException e = code == 401 ? new IOException("The box doesn't know this phone: tap Pair again")
                : code == 200 ? null : new IOException("The box answered " + code);
            if (e != null) throw e;
            return body;
        }
    }
}
