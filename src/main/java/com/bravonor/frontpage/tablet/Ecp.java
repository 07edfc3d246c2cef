/*
 * Sends ECP requests to TVs on the home network and turns failures into advice shown to the user.
 * key, launch and deviceInfo build paths and pass them to the static transport field, which
 * defaults to http and can be reassigned. http sends one raw HTTP/1.1 request per socket and
 * returns the status code and body as a Reply. refused and silent build the guidance text; field
 * pulls one tag's text out of an XML body.
 */
package com.bravonor.frontpage.tablet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class Ecp {
    static final String FAST_START =
            "Settings › System › Power › Fast TV start, and turn it on";
    static final String MOBILE_APPS =
            "Settings › System › Advanced system settings › Control by mobile apps, and set it to Enabled";
    // Room, serial, ECP address, input to launch, model.
    static final String[][] TVS = {
            {"Living room", "X01200EX70FY", System.getProperty("frontpage.ecp.living-room", "192.168.1.135"), "tvinput.hdmi4", "75\" TCL Roku TV"},
            {"Bedroom", "YN002A773659", System.getProperty("frontpage.ecp.bedroom", "192.168.1.154"), "tvinput.hdmi2", "50\" Hisense Roku TV"},
    };

    interface Transport { Reply send(String ip, String method, String path) throws IOException; }
    static Transport transport = Ecp::http;

    static final class Reply { final int code; final String body;
        Reply(int code, String body) { this.code = code; this.body = body; } }

    static boolean lan(String ip) {
        return ip.matches("(10|127)\\.\\d+\\.\\d+\\.\\d+|192\\.168\\.\\d+\\.\\d+"
                + "|172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+");
    }

    static String refused(String name, String action, int code) {
        // Only a 403 gets the settings steps. The fast-start step is added only when the action
        // contains "power", ignoring case.
        if (code != 403) return name + " didn't accept " + action
                + " (it answered, but with an error). Try again; if it keeps happening, restart that TV.";
        return name + " refused " + action + ". The TV is blocking this phone: on that TV, go to "
                + MOBILE_APPS + "." + (action.toLowerCase(Locale.US).contains("power") ? " For "
                + "turning it on from standby, also go to " + FAST_START + "." : "")
                + " Then try again.";
    }

    static String silent(String name, boolean power) {
        // Text for a request that got no answer at all. The power variant adds the standby advice.
        return power ? name + " didn't answer the power button. If it's off, it can only hear a "
                + "power-on over Wi-Fi with Fast TV start on: on that TV, go to " + FAST_START
                + ". Also check this phone is on home Wi-Fi."
                : name + " didn't answer. Check this phone is on home Wi-Fi and the TV is on.";
    }

    static Reply key(String ip, String key) throws IOException {
        return transport.send(ip, "POST", "/keypress/" + key);
    }

    static Reply launch(String ip, String channel) throws IOException {
        return transport.send(ip, "POST", "/launch/" + channel);
    }

    static Reply deviceInfo(String ip) throws IOException {
        return transport.send(ip, "GET", "/query/device-info");
    }

    static String field(String xml, String tag) {
        // Takes the first opening and first closing tag. A missing tag, or a closing tag before
        // the opening one, gives "". For example, field("<a>x</a>", "a") has i = 0 and j = 4, and
        // returns substring(3, 4), which is "x".
        int i = xml.indexOf("<" + tag + ">"), j = xml.indexOf("</" + tag + ">");
        return i < 0 || j < i ? "" : xml.substring(i + tag.length() + 2, j);
    }

    // One socket per request on the ECP port, with connect and read timeouts; the reply is
    // read until the TV closes the connection or about 64 KiB have arrived.
    static Reply http(String ip, String method, String path) throws IOException {
        if (!lan(ip)) throw new IOException("Not a home-network address");
        // Try-with-resources closes the socket on every path, including timeouts.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, 8060), 2500);
            s.setSoTimeout(4000);
            OutputStream out = s.getOutputStream();
            // "Connection: close" makes the TV close the connection after replying, which ends the
            // read loop below.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + ip
                    + ":8060\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0 && raw.size() < 65536) raw.write(b, 0, n);
            String text = raw.toString("UTF-8");
            int sp = text.indexOf(' ');
            if (!text.startsWith("HTTP/") || sp < 0)
                throw new IOException("Not an ECP reply");
            // The status is the three characters after the first space. For "HTTP/1.1 200 OK", sp
            // = 8 and substring(9, 12) is "200".
            int code = Integer.parseInt(text.substring(sp + 1, Math.min(text.length(), sp + 4)));
            int body = text.indexOf("\r\n\r\n");
            // The body starts after the first blank line; a reply without one gets an empty body.
            return new Reply(code, body < 0 ? "" : text.substring(body + 4));
        }
    }
}
