/*
 * Drives a TV remote over HTTPS: each button, text send or refresh runs one background thread that
 * talks to a fixed set of relay routes, then posts a Look back to the main thread for display. A
 * tap posts a press with its own request id, polls the report until a row with that id appears,
 * waits, then runs the see flow with a second id: whoami check, see press, poll, frame fetch,
 * label parsing. Wire and Clock let the flow methods run against any transport and sleep; the UI
 * passes HttpsWire and Thread::sleep. The volatile busy flag keeps to one action in flight, and
 * show() clears it.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shows the family TV's screen and sends single key, home and text presses to it through the
 *  house relay. Each tap sends one press; the picture is fetched afterwards over HTTPS.
 *
 *  Only the fixed routes accepted by allowed() can be called, and every response is read with a
 *  size limit. The picture is handled as bytes and decoded into a bitmap. */
public final class TvEyesActivity extends Activity {

    /**
     * Read once from a system property, falling back to the default; it is both the URL prefix in
     * HttpsWire and the Origin header sent with bodies.
     */
    static final String ORIGIN = System.getProperty("frontpage.eyes.origin", "https://relay.example");
    static final String BASE = "/family/api/eyes";
    // The only keys; Home is sent as a launch, not a key.
    static final List<String> KEYS = List.of("up", "down", "left", "right", "center", "back");
    static final String HOME_PKG = "com.example.hometv";
    /**
     * 262144 bytes caps every JSON answer (whoami, press, report, enroll); only the see-frame
     * fetch gets the larger 307200-byte FRAME_LIMIT.
     */
    static final int JSON_LIMIT = 256 * 1024;
    static final int FRAME_LIMIT = 300 * 1024;
    static final int SCREEN_W = 1920, SCREEN_H = 1080;  // the canvas the reported rects use

    /**
     * Wire takes a null body for GETs and a JSON string for POSTs; maxBytes caps the answer body.
     */
    interface Wire { Reply send(String method, String path, String body, int maxBytes) throws Exception; }
    interface Clock { void sleep(long millis) throws InterruptedException; }

    /**
     * Result of one request: status code, the raw body bytes (possibly empty, never null from
     * HttpsWire) and the first value of each named header.
     */
    static final class Reply {
        final int code;
        final byte[] bytes;                 // a JPEG is bytes you DECODE, never a View
        final Map<String, String> headers;  // first value per header name
        Reply(int c, byte[] b, Map<String, String> h) { code = c; bytes = b; headers = h; }
        /**
         * Header names are matched case-insensitively; an absent header gives "" rather than null,
         * so Look.at is never null when taken from here.
         */
        String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return "";
        }
        /**
         * Throws JSONException on a body that isn't a JSON object, such as an empty error body, so
         * callers check the code first.
         */
        JSONObject json() throws Exception {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    // --- the only routes that may be called ---

    static boolean allowed(String method, String path) {
        // Paths must match exactly; the frame route needs exactly 32 lowercase hex digits after
        // request_id=, the form newId() produces, so an id of 31 digits or with capitals is
        // refused.
        if ("POST".equals(method)) {
            return path.equals(BASE + "/press") || path.equals(BASE + "/enroll");
        }
        if (!"GET".equals(method)) return false;
        return path.equals(BASE + "/whoami") || path.equals(BASE + "/report")
            || path.matches(Pattern.quote(BASE + "/see-frame?request_id=") + "[0-9a-f]{32}");
    }

    // --- exactly what may be written outward ---

    static String seeBody(String rid) {
        // Built by concatenation; in this file rid always comes from newId(), so it holds only hex
        // digits and nothing needs JSON escaping.
        return "{\"request_id\":\"" + rid + "\",\"kind\":\"see\",\"frame\":true}";
    }

    static String homeBody(String rid) {
        return "{\"request_id\":\"" + rid + "\",\"kind\":\"launch\",\"pkg\":\"" + HOME_PKG + "\"}";
    }

    static String keyBody(String rid, String key) {
        // Only the six names in KEYS pass; "home" is not among them, which is why control() routes
        // it to homeBody before reaching here.
        if (!KEYS.contains(key)) throw new IllegalArgumentException("Not a TV Eyes key");
        return "{\"request_id\":\"" + rid + "\",\"kind\":\"key\",\"key\":\"" + key + "\"}";
    }

    /** submit is sent in the same press as the text. */
    static String textBody(String rid, String text, boolean submit) throws JSONException {
        // Built with JSONObject rather than concatenation, so quotes, backslashes and newlines in
        // the typed text are escaped.
        return new JSONObject().put("request_id", rid).put("kind", "set_text")
            .put("text", text).put("submit", submit).toString();
    }

    /** Status line for a press report's why code. */
    static String pressWhy(String why) {
        // "pressed" maps to the empty string, which pressThenLook reads as success; any unknown
        // code is shown as the TV's raw word.
        switch (why) {
            case "pressed": return "";
            case "front_changed":
                return "The TV screen changed before the press - look at the new picture and try again.";
            case "not_found": return "There's no text field selected on the TV.";
            case "refused_password": return "That's a password field - TV Eyes never types into it.";
            case "locked_store": return "That screen is locked (Play Store) - only Home and Back work there.";
            case "locked_installer": return "That screen is locked (installer) - only Home and Back work there.";
            case "locked_purchase": return "That's a buy, rent or subscribe button - purchases are locked.";
            case "locked_settings": return "That screen is locked (Settings) - only Home and Back work there.";
            case "helper_too_old": return "The TV's Eyes helper needs the 1.4 update accepted on the TV.";
            default: return "The TV answered: " + why;
        }
    }

    // --- the press contract: one request id, one report row, correlated here and only here ---

    static Look pressThenLook(Wire wire, Clock clock, String json, String rid, String ridSee) throws Exception {
        // The press itself; 409, 429 and 403 each return at once with a status and no picture.
        Reply r = wire.send("POST", BASE + "/press", json, JSON_LIMIT);
        if (r.code == 409) return new Look("The TV is busy with the last press. Wait a moment.", "", "", null);
        if (r.code == 429) return new Look("Too fast - wait a second between taps.", "", "", null);
        if (r.code == 403) {
            return new Look("This phone isn't allowed to press yet: it isn't an Eyes admin.", "", "", null);
        }
        // The || short-circuits, so json() is only parsed on a 200 answer; a 200 without "ok":
        // true still counts as refused.
        if (r.code != 200 || !r.json().optBoolean("ok")) {
            return new Look("The house refused the press (HTTP " + r.code + ").", "", "", null);
        }
        // A null row means 40 polls passed without a report row for rid.
        JSONObject row = wait(wire, clock, rid);
        String why = row == null ? "The TV didn't confirm the press within 20 seconds."
            : pressWhy(row.optString("why"));
        // After launching Home, check that it came to the front.
        if (why.isEmpty() && json.equals(homeBody(rid)) && !HOME_PKG.equals(row.optString("front_after"))) {
            why = "Family Home TV didn't come to the front.";
        }
        // Give the new screen a moment to settle before looking at it.
        clock.sleep(1100);
        // The see uses ridSee, a different id, so its report row is never mistaken for the press
        // row; it runs even when the press failed to confirm, so the picture still updates.
        Look look = look(wire, clock, ridSee);
        // Press warning first, then the see status; e.g. why "A" and look.status "B" give "A B",
        // and an empty why keeps only "B".
        String status = why.isEmpty() ? look.status : why + (look.status.isEmpty() ? "" : " " + look.status);
        return new Look(status, look.text, look.at, look.image, look.canEnroll)
            .with(look.focus, look.focusB);
    }

    /** Polls the report until the row for this request id shows up. */
    static JSONObject wait(Wire wire, Clock clock, String rid) throws Exception {
        // 40 polls with a 500 ms sleep before each is 20 s of sleeping, the figure in the timeout
        // messages; request time adds to that.
        for (int i = 0; i < 40; i++) {
            clock.sleep(500);
            Reply r = wire.send("GET", BASE + "/report", null, JSON_LIMIT);
            // A failed poll still uses up one of the 40 tries.
            if (r.code != 200) continue;  // try again on the next poll
            JSONArray rows = r.json().optJSONArray("presses");
            if (rows == null) continue;
            for (int j = 0; j < rows.length(); j++) {
                JSONObject row = rows.optJSONObject(j);
                // The first row whose request_id equals rid wins; rows without one never match a
                // hex id.
                if (row != null && rid.equals(row.optString("request_id"))) return row;
            }
        }
        return null;  // no matching row within 40 polls
    }

    /** A fresh request id: 16 random bytes as 32 hex digits. */
    static String newId() {
        byte[] random = new byte[16];
        // A new SecureRandom per call; 16 bytes give 128 random bits.
        new SecureRandom().nextBytes(random);
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // For a byte, %02x renders negative values as their unsigned form, e.g. (byte) -1
            // becomes "ff", so every byte yields exactly two digits and the id is always 32
            // characters.
            id.append(String.format("%02x", random[i]));
        }
        return id.toString();
    }

    // --- the flow (whoami -> press{see} -> wait by request id -> frame -> decode -> overlay) ---

    static Look look(Wire wire, Clock clock, String ridSee) throws Exception {
        // whoami comes first: not signed in, relay down and not admin are each reported before any
        // press is sent.
        Reply who = wire.send("GET", BASE + "/whoami", null, JSON_LIMIT);
        // HttpsWire does not follow redirects, so a 3xx, likely a sign-in redirect, arrives here
        // and is treated like 401.
        if (who.code == 401 || (who.code >= 300 && who.code < 400)) {
            return new Look("Sign in to the house on this phone first.", "", "", null);
        }
        if (who.code != 200) {
            return new Look("The house relay isn't answering (HTTP " + who.code + "). Try again.", "", "", null);
        }
        if (!who.json().optBoolean("admin")) {
            // The five-argument form sets canEnroll, which makes show() reveal the Add this phone
            // button.
            return new Look("TV view needs this phone added as an admin.", "", "", null, true);
        }

        Reply go = wire.send("POST", BASE + "/press", seeBody(ridSee), JSON_LIMIT);
        if (go.code == 409) {
            return new Look("The TV is busy with another request. Try again in a few seconds.", "", "", null);
        }
        if (go.code == 429) return new Look("Too many requests just now. Wait a few seconds.", "", "", null);
        if (go.code != 200 || !go.json().optBoolean("ok")) {
            return new Look("The house refused the request (HTTP " + go.code + ").", "", "", null);
        }

        JSONObject row = wait(wire, clock, ridSee);
        if (row == null) return new Look("The TV didn't answer within 20 seconds. Is it on?", "", "", null);
        // "read" and "read_no_frame" both map to "", so a later frame check decides the message.
        String why = why(row.optString("why"));

        String text = screenText(row);
        byte[] frame = null;
        String received = "";
        // The frame is fetched only for "read"; "read_no_frame" skips the fetch and ends with the
        // text-only message.
        if ("read".equals(row.optString("why"))) {
            Reply f = wire.send("GET", BASE + "/see-frame?request_id=" + ridSee, null, FRAME_LIMIT);
            // A non-200 frame answer leaves frame null and received "", so the text-only message
            // is used.
            if (f.code == 200) {
                frame = f.bytes;
                received = f.header("X-Eyes-Received-At");
            }
        }
        if (!why.isEmpty()) {
            // keep the TV's own reason
        } else if (frame == null) {
            why = "Text only: the TV sent no picture this time.";
        }

        // the first focused label gives the highlight text and box
        JSONObject screen = row.optJSONObject("screen");
        JSONObject field = null;
        // A rejected screen yields no focus at all, matching screenText, which then shows only the
        // rejection note.
        if (screen != null && !row.optBoolean("screen_rejected")) {
            for (JSONObject label : dedupe(screen.optJSONArray("labels"))) {
                if (label.optBoolean("f")) { field = label; break; }
            }
        }
        JSONArray b = field == null ? null : field.optJSONArray("b");
        // The box is kept only with exactly four numbers (left, top, right, bottom on the
        // 1920x1080 canvas); anything else leaves focusB null and no rectangle is drawn.
        int[] focusB = (b != null && b.length() == 4)
            ? new int[] { b.optInt(0), b.optInt(1), b.optInt(2), b.optInt(3) } : null;
        String focus = field != null ? field.optString("t") : null;
        // focus stays null when no label has f set, which highlighted() reports as nothing.
        return new Look(why, text, received, frame).with(focus, focusB);
    }

    /** Scales a rect from the TV's 1920x1080 canvas to a w x h frame; null if the rect is invalid. */
    static int[] frameBox(int[] b, int w, int h) {
        // Example: {960, 540, 1920, 1080} on a 1280x720 frame gives sx = sy = 0.6667 and {640,
        // 360, 1280, 720}.
        if (b == null || b.length != 4 || w <= 0 || h <= 0) return null;
        // Edges past the canvas, such as a right of 1921, and empty or inverted boxes like {100,
        // 0, 100, 50} are refused rather than clamped.
        if (b[0] < 0 || b[1] < 0 || b[2] > SCREEN_W || b[3] > SCREEN_H) return null;
        if (b[2] <= b[0] || b[3] <= b[1]) return null;
        float sx = w / (float) SCREEN_W, sy = h / (float) SCREEN_H;
        return new int[] { Math.round(b[0] * sx), Math.round(b[1] * sy),
            Math.round(b[2] * sx), Math.round(b[3] * sy) };
    }

    /** The line saying what is highlighted on the TV. */
    static String highlighted(Look look) {
        // An empty focus string is treated like null.
        return (look.focus == null || look.focus.isEmpty())
            ? "Highlighted: nothing reported by the TV"
            : "Highlighted: " + look.focus;
    }

    /** Adds this phone as an Eyes admin, using the identity the house reports for it. */
    static String enroll(Wire wire) throws Exception {
        // Only a signed-in, not-yet-admin phone goes on to the enroll post.
        Reply who = wire.send("GET", BASE + "/whoami", null, JSON_LIMIT);
        if (who.code != 200) return "Sign in to the house on this phone first.";
        JSONObject me = who.json();
        if (me.optBoolean("admin")) return "This phone is already allowed. Tap Refresh.";
        String identity = me.optString("identity");
        // The identity must be exactly 64 lowercase hex digits; anything else, including a missing
        // field (optString gives ""), stops here without posting.
        if (!identity.matches("[0-9a-f]{64}")) return "The house didn't give this phone a sign-in to add.";
        Reply r = wire.send("POST", BASE + "/enroll",
            new JSONObject().put("identity", identity).toString(), JSON_LIMIT);
        if (r.code == 200 && r.json().optBoolean("admin")) return "This phone is now allowed. Tap Refresh.";
        // 403 means the enroll window on the house side isn't open.
        if (r.code == 403) return "Not open: the crew has to open the 5-minute window on the Dell first.";
        return "The house refused (HTTP " + r.code + ").";
    }

    /** The screen's title and labels as text, with the focused label marked. */
    static String screenText(JSONObject row) {
        // Checked before the screen object, so a rejected screen never shows its labels.
        if (row.optBoolean("screen_rejected")) return "(The screen text didn't pass the relay's check.)";
        JSONObject screen = row.optJSONObject("screen");
        if (screen == null) return "";
        StringBuilder out = new StringBuilder();
        String title = screen.optString("title");
        // The title, when present, is set off from the label list by a blank line.
        if (!title.isEmpty()) out.append(title).append("\n\n");
        for (JSONObject label : dedupe(screen.optJSONArray("labels"))) {
            // A focused label is prefixed with a triangle, every other one with a bullet, one
            // label per line.
            out.append(label.optBoolean("f") ? "\u25b6 " : "\u2022 ")
                .append(label.optString("t")).append('\n');
        }
        return out.toString();
    }

    /** Labels with the same text and overlapping boxes appear once; focus carries over to the kept one. */
    static List<JSONObject> dedupe(JSONArray labels) {
        // Keeps the first of each group in input order; e.g. two "Play" labels at {0,0,100,50} and
        // {50,0,150,50} overlap, so only the first is kept, and if the second had f set the first
        // gets it.
        List<JSONObject> kept = new ArrayList<>();
        if (labels == null) return kept;
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.optJSONObject(i);
            if (label == null) continue;
            JSONObject prior = null;
            for (JSONObject k : kept) {
                if (k.optString("t").equals(label.optString("t"))
                    && overlap(k.optJSONArray("b"), label.optJSONArray("b"))) { prior = k; break; }
            }
            if (prior == null) { kept.add(label); continue; }
            // This writes f into the kept JSONObject, which is the same object held in the input
            // array.
            if (label.optBoolean("f")) { try { prior.put("f", true); } catch (JSONException ignored) { } }
        }
        return kept;
    }

    static boolean overlap(JSONArray a, JSONArray b) {
        // Strict comparisons: boxes that only touch, like {0,0,10,10} and {10,0,20,10}, do not
        // overlap, and a missing or short box never overlaps anything.
        if (a == null || b == null || a.length() != 4 || b.length() != 4) return false;
        return a.optInt(0) < b.optInt(2) && b.optInt(0) < a.optInt(2)
            && a.optInt(1) < b.optInt(3) && b.optInt(1) < a.optInt(3);
    }

    // --- status line for a see report's why code ---

    static String why(String why) {
        // Codes for the see flow; both helper-off codes share one message, and unknown codes are
        // echoed.
        switch (why) {
            case "read": return "";
            case "read_no_frame": return "";
            case "helper_off": return "The TV's Eyes helper is switched off.";
            case "helper_not_enabled": return "The TV's Eyes helper is switched off.";
            case "helper_too_old": return "The TV's Eyes helper needs the 1.4 update accepted on the TV.";
            default: return "The TV answered: " + why;
        }
    }

    /**
     * Result handed from a worker thread to show(); status, text and at are never null in this
     * file, while image and focus may be.
     */
    static final class Look {
        final String status, text, at;
        final byte[] image;                   // still-encoded bytes, decoded in show()
        final boolean canEnroll;
        String focus;                         // the highlighted label, or null
        int[] focusB;
        /**
         * The common form, with canEnroll false.
         */
        Look(String s, String t, String a, byte[] i) { this(s, t, a, i, false); }
        Look(String s, String t, String a, byte[] i, boolean e) { status = s; text = t; at = a; image = i; canEnroll = e; }
        /** Sets the highlighted label and its box together. */
        Look with(String label, int[] box) { focus = label; focusB = box; return this; }
    }

    // --- the transport: fixed https origin, platform certificate validation ---
    static final class HttpsWire implements Wire {
        /**
         * Every call opens a new connection and disconnects in the finally, whatever happens.
         */
        @Override public Reply send(String method, String path, String json, int maxBytes) throws Exception {
            // The route check runs before any connection, so a path outside allowed() never leaves
            // the phone.
            if (!allowed(method, path)) throw new IOException("Not a TV Eyes route");
            HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so the request stays on ORIGIN and a 3xx is returned to
            // the caller as its code.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json, image/jpeg, image/png, image/webp");
            connection.setRequestProperty("Cache-Control", "no-store");
            // The house sign-in cookie is attached only when EyesTransport supplies a non-empty
            // one.
            String cookie = EyesTransport.houseCookie();  // the house sign-in
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            try {
                // A non-null body marks a POST; only then are Origin, Content-Type and the output
                // stream set up.
                if (json != null) {
                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Origin", ORIGIN);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    // Fixed-length streaming sends Content-Length up front instead of buffering
                    // the body.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
                }
                int code = connection.getResponseCode();
                Map<String, String> headers = new LinkedHashMap<>();
                // The null key, which HttpURLConnection uses for the status line, and empty value
                // lists are skipped.
                for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                    if (e.getKey() != null && !e.getValue().isEmpty()) headers.put(e.getKey(), e.getValue().get(0));
                }
                // For 400 and above the body comes from the error stream, so refusals still yield
                // a body; a null stream becomes an empty body.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in == null) return new Reply(code, new byte[0], headers);
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] data = new byte[8192]; int n;
                    while ((n = in.read(data)) != -1) {
                        // The check runs before each write, so a body of exactly maxBytes is kept
                        // and one byte more throws. For JSON that limit is 262144 bytes.
                        if (out.size() + n > maxBytes) throw new IOException("Answer too large");
                        out.write(data, 0, n);
                    }
                    return new Reply(code, out.toByteArray(), headers);
                } finally { in.close(); }
            } finally { connection.disconnect(); }
        }
    }

    // --- UI ---
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written on the main thread by setBusy and addPhone, and read by the tap handlers before they
     * start a thread.
     */
    volatile boolean busy;                      // one action in flight: taps are ignored until it lands
    final List<Button> controls = new ArrayList<>();
    TextView status, when, text, focusLine;
    ImageView picture; Zoom zoom; EditText typed; Button add, refresh;

    /**
     * Builds the whole screen in code inside one vertical layout wrapped in a ScrollView, then
     * starts a first refresh.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // keep the TV's picture out of screenshots
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // 16 dp converted to pixels, e.g. 32 px at density 2.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("TV Eyes"); title.setTextSize(22);
        root.addView(title);

        refresh = new Button(this); refresh.setText("Refresh"); refresh.setOnClickListener(v -> refresh());
        root.addView(refresh);
        add = new Button(this); add.setText("Add this phone"); add.setVisibility(View.GONE);
        add.setOnClickListener(v -> addPhone());
        root.addView(add);

        // the highlighted item, shown right under the title
        focusLine = new TextView(this);
        focusLine.setTextSize(26); focusLine.setTypeface(Typeface.DEFAULT_BOLD);
        focusLine.setTextColor(0xffffd400); focusLine.setBackgroundColor(0xff101418);
        focusLine.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        // Index 1 puts the highlight line straight after the title, above the Refresh button.
        root.addView(focusLine, 1);
        status = new TextView(this);
        root.addView(status);
        when = new TextView(this);
        root.addView(when);
        picture = new ImageView(this);
        picture.setAdjustViewBounds(true);
        picture.setContentDescription("The TV's screen");
        root.addView(picture, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        zoom = new Zoom(picture);
        TextView zoomHint = new TextView(this);
        zoomHint.setText("Pinch to zoom the picture. Double-tap to fill, double-tap again to fit.");
        root.addView(zoomHint);
        TextView legend = new TextView(this);
        legend.setText("Each tap sends one press to the TV, then the picture updates. This is not live video.");
        root.addView(legend);

        // Home is sent as a launch of the home app, not as a key
        root.addView(row(new String[][] {{"", ""}, {"\u25b2", "up"}, {"", ""}}));
        // Cells are {label, key name}; an empty key name makes a spacer so the arrows line up in a
        // cross.
        root.addView(row(new String[][] {{"\u25c0", "left"}, {"OK", "center"}, {"\u25b6", "right"}}));
        root.addView(row(new String[][] {{"", ""}, {"\u25bc", "down"}, {"", ""}}));
        // The "home" name reaches control() like the keys, which turns it into a launch body.
        root.addView(row(new String[][] {{"Back", "back"}, {"Home", "home"}}));

        typed = new EditText(this); typed.setHint("Type text for the TV"); typed.setSingleLine(true);
        root.addView(typed, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout textRow = new LinearLayout(this);
        Button send = new Button(this); send.setText("Send"); send.setOnClickListener(v -> sendText(false));
        textRow.addView(send, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.add(send);
        Button sendEnter = new Button(this); sendEnter.setText("Send + Enter");
        sendEnter.setOnClickListener(v -> sendText(true));
        textRow.addView(sendEnter, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.add(sendEnter);
        root.addView(textRow);

        text = new TextView(this);
        text.setPadding(0, pad / 2, 0, 0);
        root.addView(text);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // The first look runs as soon as the views exist.
        refresh();
    }

    /**
     * Spacers and buttons share weight 1, so each row splits the width evenly; the key name
     * doubles as the button's content description for screen readers.
     */
    LinearLayout row(String[][] cells) {
        LinearLayout r = new LinearLayout(this);
        for (String[] cell : cells) {
            if (cell[1].isEmpty()) {
                r.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                continue;
            }
            Button b = new Button(this);
            b.setText(cell[0]);
            b.setContentDescription(cell[1]);
            final String name = cell[1];
            b.setOnClickListener(v -> control(name, null, false));
            r.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            controls.add(b);
        }
        return r;
    }

    void sendText(boolean enter) {
        String value = typed.getText().toString();
        // Empty text is never sent; the field is cleared before the press goes out.
        if (value.isEmpty()) { status.setText("Type something first."); return; }
        typed.setText("");
        control(null, value, enter);
    }

    /** Every control tap is two requests (the press, then a see), so the controls stay disabled
     *  until both are done. */
    void control(String key, String value, boolean enter) {
        // Both ids are made up front: rid for the press row, ridSee for the see that follows.
        if (busy) return;
        String rid = newId(), ridSee = newId();
        String json;
        try {
            json = "home".equals(key) ? homeBody(rid)
                : key != null ? keyBody(rid, key) : textBody(rid, value, enter);
        } catch (Exception e) { status.setText("That can't be sent."); return; }
        setBusy(true);
        status.setText(key != null ? "Pressing " + key + "\u2026" : "Typing on the TV\u2026");
        new Thread(() -> {
            Look look;
            try {
                // The network work runs off the main thread; any exception becomes a generic
                // status line.
                look = pressThenLook(new HttpsWire(), Thread::sleep, json, rid, ridSee);
            } catch (Exception e) {
                look = new Look("Couldn't reach the house. Check the phone's connection and try again.", "", "", null);
            }
            show(look);
        }, "tv-eyes-press").start();
    }

    /**
     * Touches views, so it must run on the main thread: control() and refresh() call it from a
     * tap, show() from a posted runnable.
     */
    void setBusy(boolean on) {
        busy = on;
        refresh.setEnabled(!on);
        for (Button b : controls) b.setEnabled(!on);
    }

    void show(Look look) {
        // Posted to the main looper because the worker thread calls show().
        main.post(() -> {
            setBusy(false);
            status.setText(look.status);
            add.setVisibility(look.canEnroll ? View.VISIBLE : View.GONE);
            when.setText(look.image != null ? "Picture taken " + look.at : "");
            // The highlight line is blank only when there is neither a picture nor a focus label.
            focusLine.setText(look.image != null || look.focus != null ? highlighted(look) : "");
            if (look.image != null) {
                // A frame that doesn't decode leaves the previous picture in place.
                Bitmap bmp = BitmapFactory.decodeByteArray(look.image, 0, look.image.length);
                if (bmp != null) {
                    picture.setImageBitmap(withBox(bmp, look.focusB));
                    // A new picture resets the zoom, so it is shown fitted rather than with the
                    // old matrix.
                    zoom.reset();
                }
            }
            text.setText(look.text);
        });
    }

    void refresh() {
        // Ignored while another action runs; otherwise it locks the controls until show() unlocks
        // them.
        if (busy) return;
        setBusy(true);
        status.setText("Asking the TV\u2026");
        String rid = newId();
        new Thread(() -> {
            Look look;
            try {
                look = look(new HttpsWire(), Thread::sleep, rid);
            } catch (Exception e) {
                look = new Look("Couldn't reach the house. Check the phone's connection and try again.", "", "", null);
            }
            show(look);
        }, "tv-eyes").start();
    }

    void addPhone() {
        if (busy) return;
        // Sets busy directly and disables only the Add button; other taps are turned away by their
        // own busy check until the post below clears it.
        busy = true;
        add.setEnabled(false);
        status.setText("Asking the house\u2026");
        new Thread(() -> {
            String message;
            try { message = enroll(new HttpsWire()); }
            catch (Exception e) { message = "Couldn't reach the house. Try again."; }
            final String finished = message;
            main.post(() -> { busy = false; add.setEnabled(true); status.setText(finished); });
        }, "tv-eyes-add").start();
    }

    /** A copy of the frame with the focused rectangle drawn on it. */
    static Bitmap withBox(Bitmap base, int[] b) {
        // No valid box means the decoded bitmap is returned as is, without a copy.
        int[] box = frameBox(b, base.getWidth(), base.getHeight());
        if (box == null) return base;
        // A mutable ARGB_8888 copy is drawn on, so the decoded bitmap itself is not changed.
        Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint black = new Paint();
        black.setStyle(Paint.Style.STROKE);
        // On a 1280-wide frame the black stroke is max(10, 14.2) = 14.2 px and the gold one max(6,
        // 8.5) = 8.5 px; gold is drawn second and narrower, so a black edge shows on both sides.
        black.setStrokeWidth(Math.max(10, base.getWidth() / 90f));
        black.setColor(0xff000000);
        canvas.drawRect(box[0], box[1], box[2], box[3], black);
        Paint gold = new Paint();
        gold.setStyle(Paint.Style.STROKE);
        gold.setStrokeWidth(Math.max(6, base.getWidth() / 150f));
        gold.setColor(0xffffd400);
        canvas.drawRect(box[0], box[1], box[2], box[3], gold);
        return out;
    }

    /** Pinch/pan/double-tap over an ImageView. */
    static final class Zoom {
        /**
         * Holds the zoom state for one ImageView; matrix is only in effect while the view is in
         * MATRIX scale type.
         */
        final ImageView imageView;
        final Matrix matrix = new Matrix();
        final ScaleGestureDetector pinch;
        final GestureDetector taps;
        /**
         * 1 means fitted by FIT_CENTER; anything above the 1.01 threshold counts as zoomed in.
         */
        float scale = 1f;

        Zoom(ImageView view) {
            imageView = view;
            pinch = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        // Pinching the unzoomed picture starts from the width-fitted matrix.
                        if (scale <= 1.01f) fit();
                        // The scale is clamped to 1..5 and only the ratio is applied; e.g. at 4.0
                        // a pinch factor of 1.5 gives next 5 and factor 1.25, and at 5 a further
                        // pinch gives factor 1.
                        float next = Math.max(1f, Math.min(5f, scale * d.getScaleFactor()));
                        float factor = next / scale;
                        scale = next;
                        matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                        apply(); return true;
                    }
                });
            taps = new GestureDetector(view.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDoubleTap(MotionEvent e) {
                        // Double-tap toggles: zoomed in returns to fit, otherwise it zooms to 2.5x
                        // about the tap point, starting from the width-fitted matrix.
                        if (scale > 1.01f) reset(); else {
                            fit();
                            scale = 2.5f;
                            matrix.postScale(scale, scale, e.getX(), e.getY());
                            apply();
                        }
                        return true;
                    }
                    @Override public boolean onScroll(MotionEvent a, MotionEvent b,
                                                      float dx, float dy) {
                        // Panning works only while zoomed; at fit size the scroll is declined.
                        if (scale <= 1.01f) return false;
                        matrix.postTranslate(-dx, -dy); apply(); return true;
                    }
                });
            view.setOnTouchListener((v, event) -> {
                // While zoomed in, or with a second finger down, keep the ScrollView from
                // taking over the gesture.
                if (scale > 1.01f || event.getPointerCount() > 1) {
                    if (v.getParent() != null)
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Both detectors see every event, and returning true keeps the events coming to
                // this view.
                pinch.onTouchEvent(event); taps.onTouchEvent(event);
                return true;
            });
        }

        /**
         * Scales by width only: a 1920-wide drawable in a 960-wide view gets factor 0.5; with no
         * drawable or no size yet the matrix stays identity.
         */
        void fit() {
            Drawable drawable = imageView.getDrawable();
            matrix.reset();
            if (drawable != null && imageView.getWidth() > 0
                && drawable.getIntrinsicWidth() > 0) {
                float factor = imageView.getWidth() / (float) drawable.getIntrinsicWidth();
                matrix.postScale(factor, factor);
            }
        }

        /**
         * The matrix is left as it is; fit() resets it before the next zoom uses it.
         */
        void reset() {
            scale = 1f; imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageMatrix(null);
        }

        /**
         * Switching to MATRIX makes the view draw through the shared matrix instead of FIT_CENTER.
         */
        void apply() {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }
    }
}
