/*
 * Stand-in for the Meals inbox origin (https://inbox-origin.example) that InboxCarry copies from.
 * It serves GET /meals-inbox/v1/inbox.json, the envelope {v:1, kind:"meals-inbox", payload:
 * Base64 of items.json}, and GET /meals-inbox/v1/photos/<sha256>.jpg, from the files it holds
 * (stubs/svc/inbox/, or the folder in system property stubs.inbox.dir): each "photo" in items.json
 * names a file in photos/, and is sent as that file's SHA-256. A request without the session
 * cookie (COOKIE=<any value>, as the Meals sign-in would set it) is answered 401.
 * Sets frontpage.inbox.origin. Not part of the app.
 */
package stubs.svc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Https;

public final class Inbox {
    public static final String COOKIE = "meals-session";
    static final String PATH = "/meals-inbox/v1/";
    public static HttpsServer server;

    private Inbox() { }

    public static void start() throws Exception {
        server = Svc.serve(Https.server(), Inbox::handle);
        System.setProperty("frontpage.inbox.origin", Https.origin(server));
    }

    /** false: the origin is down; true: it answers again on the same address. */
    public static void up(boolean up) throws Exception { server = Svc.toggle(server, up, Inbox::handle); }

    static void handle(HttpExchange x) throws Exception {
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !(";" + cookie.replace(" ", "")).matches(".*;" + COOKIE + "=[^;]+.*")) {
            Https.send(x, 401, "application/json", "{\"error\":\"signed out\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File dir = Svc.data("stubs.inbox.dir", "inbox");
        Map<String, String> sha = new HashMap<>();
        File[] photos = new File(dir, "photos").listFiles();
        if (photos != null) for (File photo : photos) sha.put(photo.getName(), Svc.sha256(Files.readAllBytes(photo.toPath())));
        String path = x.getRequestURI().getPath();
        if (path.equals(PATH + "inbox.json")) {
            Matcher m = Pattern.compile("(\"photo\"\\s*:\\s*\")([^\"]*)\"").matcher(
                    new String(Files.readAllBytes(new File(dir, "items.json").toPath()), StandardCharsets.UTF_8));
            StringBuilder items = new StringBuilder();
            while (m.find()) m.appendReplacement(items, Matcher.quoteReplacement(m.group(1) + sha.getOrDefault(m.group(2), m.group(2)) + "\""));
            m.appendTail(items);
            String payload = Base64.getEncoder().encodeToString(items.toString().getBytes(StandardCharsets.UTF_8));
            Https.send(x, 200, "application/json; charset=utf-8",
                    ("{\"v\":1,\"kind\":\"meals-inbox\",\"payload\":\"" + payload + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (Map.Entry<String, String> e : sha.entrySet())
            if (path.equals(PATH + "photos/" + e.getValue() + ".jpg")) {
                Https.send(x, 200, "image/jpeg", Files.readAllBytes(new File(new File(dir, "photos"), e.getKey()).toPath()));
                return;
            }
        Https.send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }
}
