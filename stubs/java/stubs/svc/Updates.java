/*
 * Stand-in for the launcher update server (https://updates.example/family/launcher-updates/v1/)
 * that LauncherUpdates checks. It serves tablet/manifest.json and tablet/releases/<versionCode>-
 * <sha256>.apk from the release it holds (stubs/svc/updates/, or the folder in system property
 * stubs.updates.dir): release.properties names the APK and its versionCode and versionName (and
 * may set any other manifest field); bytes, sha256 and url are computed from the file.
 * Sets frontpage.updates.root. Not part of the app.
 */
package stubs.svc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import stubs.Https;

public final class Updates {
    static final String PATH = "/family/launcher-updates/v1/";
    public static HttpsServer server;

    private Updates() { }

    public static void start() throws Exception {
        server = Svc.serve(Https.server(), Updates::handle);
        System.setProperty("frontpage.updates.root", Https.origin(server) + PATH);
    }

    /** false: the server is down; true: it answers again on the same address. */
    public static void up(boolean up) throws Exception { server = Svc.toggle(server, up, Updates::handle); }

    static void handle(HttpExchange x) throws Exception {
        File dir = Svc.data("stubs.updates.dir", "updates");
        Properties release = Svc.properties(new File(dir, "release.properties"));
        byte[] apk = Files.readAllBytes(new File(dir, release.getProperty("apk")).toPath());
        String sha = Svc.sha256(apk), version = release.getProperty("versionCode");
        String file = "tablet/releases/" + version + "-" + sha + ".apk";
        String path = x.getRequestURI().getPath();
        if (path.equals(PATH + "tablet/manifest.json")) {
            Map<String, String> manifest = new LinkedHashMap<>();
            manifest.put("schema", "1");
            manifest.put("device", "tablet");
            manifest.put("package", "com.bravonor.frontpage.tablet");
            manifest.put("bytes", String.valueOf(apk.length));
            manifest.put("sha256", sha);
            manifest.put("url", Https.origin(server) + PATH + file);
            for (String key : release.stringPropertyNames()) if (!key.equals("apk")) manifest.put(key, release.getProperty(key));
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, String> e : manifest.entrySet())
                out.append(out.length() == 0 ? "{" : ",").append(Svc.json(e.getKey())).append(':').append(Svc.json(e.getValue()));
            Https.send(x, 200, "application/json", out.append('}').toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(PATH + file)) {
            Https.send(x, 200, "application/vnd.android.package-archive", apk);
        } else Https.send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }
}
