/*
 * Stand-in for the theme-art server that ThemeClient and the Home and Work pages' ThemeClients
 * download presets from (https://theme-art.example/family/theme-art/v1/, which the Home page names
 * https://themes.example/...). It holds placeholder art for each preset, made at start (one solid
 * shape per PNG, a colour of its own per image), computes each feed's manifest from those PNGs and
 * serves, over HTTPS on loopback:
 *   GET .../presets/<preset>/<front|home|work>/manifest.json   application/json
 *   GET .../assets/<sha256>.png                                 image/png
 * A preset or asset it does not hold answers 404. Sets frontpage.theme.origin. Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class ThemeArtStub {
    static final String ROOT = "/family/theme-art/v1/";
    /** The presets held, each with the display name its manifests carry (the app keys on some). */
    static final String[][] PRESETS = {
        {"glass-look", "Glass"}, {"halloween", "Halloween - Pumpkins and Amber Glass"},
        {"clear-glass-black", "Clear Glass on Black"}, {"woodland-glass", "Woodland Glass"},
        {"approved-glass", "Approved Glass"}, {"packers", "Green Bay Packers"},
        {"brewers", "Milwaukee Brewers"}, {"christmas", "Christmas"}, {"easter", "Easter"},
        {"fall", "Fall"}, {"spring", "Spring"}, {"tropical", "Tropical"}};
    /** Each feed and the item ids its manifest lists, in the order the feed's client requires. */
    static final String[][] FEEDS = {
        {"front", "ai", "markets", "docs", "settings", "bank", "media", "phone", "google", "portrait1",
            "portrait2", "portrait3", "portrait4", "header", "background", "folder", "wallpaper"},
        {"home", "house", "calendar", "tasks", "chores", "meals", "lists", "photos", "finance", "notes",
            "timer", "settings", "header", "background", "folder", "wallpaper"},
        {"work", "teams", "mail", "people", "cloud", "contacts", "header", "background", "folder",
            "wallpaper", "colony"}};
    static final Pattern MANIFEST = Pattern.compile("presets/([a-z0-9-]+)/(front|home|work)/manifest\\.json");
    static final Pattern ASSET = Pattern.compile("assets/([0-9a-f]{64})\\.png");

    /** preset -> feed -> manifest; a preset taken out of here answers 404. */
    public static final Map<String, Map<String, byte[]>> MANIFESTS = new ConcurrentHashMap<>();
    static final Map<String, byte[]> ASSETS = new ConcurrentHashMap<>();

    private ThemeArtStub() { }

    public static void start() throws Exception {
        for (String[] preset : PRESETS) hold(preset[0]);
        HttpsServer server = Https.server();
        server.createContext(ROOT, Https.safe(ThemeArtStub::serve));
        server.start();
        System.setProperty("frontpage.theme.origin", Https.origin(server) + ROOT);
    }

    static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(ROOT.length());
        Matcher m;
        byte[] body = null;
        String type = "image/png";
        if (!"GET".equals(x.getRequestMethod())) {
            Https.send(x, 405, "text/plain", "GET only".getBytes());
            return;
        }
        if ((m = MANIFEST.matcher(path)).matches()) {
            Map<String, byte[]> feeds = MANIFESTS.get(m.group(1));
            body = feeds == null ? null : feeds.get(m.group(2));
            type = "application/json";
        } else if ((m = ASSET.matcher(path)).matches()) {
            body = ASSETS.get(m.group(1));
        }
        if (body == null) Https.send(x, 404, "text/plain", "Not held here".getBytes());
        else Https.send(x, 200, type, body);
    }

    /** Makes the preset's art and computes its three manifests from it. */
    public static void hold(String preset) throws Exception {
        String name = null;
        for (String[] p : PRESETS) if (p[0].equals(preset)) name = p[1];
        Map<String, byte[]> feeds = new ConcurrentHashMap<>();
        for (String[] feed : FEEDS) {
            StringBuilder items = new StringBuilder();
            StringBuilder shas = new StringBuilder(name + feed[0]);
            for (int i = 1; i < feed.length; i++) {
                int[] size = size(feed[i]);
                byte[] png = png(size[0], size[1], size[2] == 1, colour(preset, feed[0], feed[i]));
                String sha = hex(png);
                ASSETS.put(sha, png);
                shas.append(sha);
                items.append(i > 1 ? ",\n" : "").append("{\"id\":\"").append(feed[i])
                        .append("\",\"sha256\":\"").append(sha).append("\",\"bytes\":").append(png.length)
                        .append(",\"width\":").append(size[0]).append(",\"height\":").append(size[1]).append('}');
            }
            String json = "{\"schema\":1,\"version\":\"" + hex(shas.toString().getBytes(StandardCharsets.UTF_8))
                    + "\",\"name\":\"" + name + "\",\"feed\":\"" + feed[0] + "\",\"items\":[\n" + items + "]}\n";
            feeds.put(feed[0], json.getBytes(StandardCharsets.UTF_8));
        }
        MANIFESTS.put(preset, feeds);
    }

    /** Width, height and shape (1 = fills the image, 0 = an oval on a clear ground) by item id. */
    static int[] size(String id) {
        if (id.equals("header")) return new int[] {1024, 352, 1};
        if (id.equals("background") || id.equals("wallpaper")) return new int[] {320, 200, 1};
        if (id.startsWith("portrait")) return new int[] {96, 128, 0};
        return new int[] {96, 96, 0};
    }

    /** The ARGB colour of one image: its own hue, from the preset, feed and id. */
    public static int colour(String preset, String feed, String id) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((preset + "/" + feed + "/" + id).getBytes(StandardCharsets.UTF_8));
        return java.awt.Color.HSBtoRGB((d[0] & 255) / 255f, 0.55f + (d[1] & 255) / 255f * 0.4f,
                0.55f + (d[2] & 255) / 255f * 0.4f) | 0xff000000;
    }

    static byte[] png(int w, int h, boolean fill, int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                double dx = (x - (w - 1) / 2.0) / (w / 2.0), dy = (y - (h - 1) / 2.0) / (h / 2.0);
                boolean in = fill || dx * dx + dy * dy <= 1;
                raw.write(in ? argb >> 16 : 0); raw.write(in ? argb >> 8 : 0);
                raw.write(in ? argb : 0); raw.write(in ? 255 : 0);
            }
        }
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) z.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        word(header, w);
        word(header, h);
        header.write(new byte[] {8, 6, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        word(out, data.length);
        out.write(t);
        out.write(data);
        word(out, (int) crc.getValue());
    }

    static void word(ByteArrayOutputStream out, int v) {
        out.write(v >> 24); out.write(v >> 16); out.write(v >> 8); out.write(v);
    }

    static String hex(byte[] bytes) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format("%02x", b & 255));
        return s.toString();
    }
}
