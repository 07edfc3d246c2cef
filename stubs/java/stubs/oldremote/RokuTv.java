/*
 * Stand-in for one Roku TV on home Wi-Fi (Ecp.TVS: the living-room and bedroom TVs): its External
 * Control Protocol on port 8060. POST /keypress/<key> works the TV's power, volume and mute,
 * POST /launch/<tvinput.*> switches its input, GET /query/device-info tells its serial, model and
 * power. With "Control by mobile apps" off (blocked) it answers 403. Not part of the app.
 */
package stubs.oldremote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.Https;

public final class RokuTv {
    static final int PORT = 8060;
    public final String serial, model;
    public String address;
    public volatile boolean on = true, muted, blocked;
    public volatile int volume = 12;
    public volatile String input = "home";
    /** Every key the TV took, in order. */
    public final List<String> keys = Collections.synchronizedList(new ArrayList<>());

    RokuTv(String serial, String model) {
        this.serial = serial;
        this.model = model;
    }

    static RokuTv start(String preferred, String serial, String model) throws Exception {
        RokuTv tv = new RokuTv(serial, model);
        HttpServer[] server = new HttpServer[1];
        tv.address = OldRemoteStubs.bind(preferred, a -> server[0] = OldRemoteStubs.http(a, PORT));
        server[0].createContext("/", OldRemoteStubs.route(tv::handle));
        server[0].start();
        return tv;
    }

    synchronized void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        if (method.equals("GET") && path.equals("/query/device-info")) {
            send(x, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n<serial-number>" + serial
                + "</serial-number>\n<model-name>" + model.replace("\"", "&quot;") + "</model-name>\n<power-mode>"
                + (on ? "PowerOn" : "DisplayOff") + "</power-mode>\n</device-info>\n");
        } else if (method.equals("POST") && path.startsWith("/keypress/")) {
            if (blocked) { send(x, 403, ""); return; }
            String key = path.substring(10);
            switch (key) {
                case "Power": on = !on; break;
                case "VolumeUp": volume = Math.min(100, volume + 1); muted = false; break;
                case "VolumeDown": volume = Math.max(0, volume - 1); muted = false; break;
                case "VolumeMute": muted = !muted; break;
                default: break;
            }
            keys.add(key);
            send(x, 200, "");
        } else if (method.equals("POST") && path.startsWith("/launch/")) {
            if (blocked) { send(x, 403, ""); return; }
            String app = path.substring(8);
            if (!app.matches("tvinput\\.(hdmi[1-4]|dtv)")) { send(x, 404, ""); return; }
            input = app;
            on = true;
            send(x, 200, "");
        } else send(x, 404, "");
    }

    static void send(HttpExchange x, int code, String body) throws java.io.IOException {
        Https.send(x, code, body.isEmpty() ? null : "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
