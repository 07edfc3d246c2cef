package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The box's remote channel. The box answers a datagram on home Wi-Fi, puts a 6-character code on
 * the TV when asked to pair, and hands back a token for that code; keys, launches and typing then
 * go to it as plain HTTP on its remote port, carrying the token. The address it answered from is
 * kept under "host", which BoxLan and HeatIcons use too.
 */
final class AtvRemote {
    static final int PORT = 6466;

    private AtvRemote() {
    }

    static final Box box = new Box();

    /** Host, token, proofs, the voice choice and the allowed apps. */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("atv-remote", Context.MODE_PRIVATE);
    }

    static class Box {

        boolean paired(Context c) {
            return prefs(c).getString("token", null) != null;
        }

        /** Asks home Wi-Fi for the box and keeps the address that answers. */
        String find(Context c) throws Exception {
            try (DatagramSocket s = new DatagramSocket()) {
                s.setBroadcast(true);
                s.setSoTimeout(3000);
                byte[] ask = "atv-remote?".getBytes(StandardCharsets.US_ASCII);
                s.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(
                    System.getProperty("frontpage.box.discover", "255.255.255.255")), PORT));
                DatagramPacket answer = new DatagramPacket(new byte[64], 64);
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException silent) {
                    throw new IOException("No box answered on home Wi-Fi");
                }
                String host = answer.getAddress().getHostAddress();
                prefs(c).edit().putString("host", host).apply();
                return host;
            }
        }

        /** The box puts a code on the TV. */
        void pairStart(Context c, String address) throws Exception {
            send(address, "/pair", null);
        }

        /** The code from the TV buys the token every later command carries. */
        void pairFinish(Context c, String code) throws Exception {
            String token = send(BoxLan.host(c), "/pair?code=" + URLEncoder.encode(code, "UTF-8"), null).trim();
            prefs(c).edit().putString("token", token).apply();
        }

        /** An Android key code, e.g. 23 for OK. */
        void key(Context c, int keyCode) throws Exception {
            command(c, "/key?code=" + keyCode);
        }

        void launch(Context c, String uri) throws Exception {
            command(c, "/launch?uri=" + URLEncoder.encode(uri, "UTF-8"));
        }

        void type(Context c, String text) throws Exception {
            command(c, "/type?text=" + URLEncoder.encode(text, "UTF-8"));
        }

        void command(Context c, String path) throws IOException {
            String token = prefs(c).getString("token", null);
            if (token == null) throw new IOException("Pair the box first");
            send(BoxLan.host(c), path, token);
        }

        /** One POST per connection; the box closes it after answering. Returns the body of a 200. */
        static String send(String host, String path, String token) throws IOException {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, PORT), 2500);
                s.setSoTimeout(5000);
                OutputStream out = s.getOutputStream();
                out.write(("POST " + path + " HTTP/1.1\r\nHost: " + host + ":" + PORT + "\r\n"
                    + (token == null ? "" : "X-Remote-Token: " + token + "\r\n")
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0 && raw.size() < 65536) raw.write(b, 0, n);
                String r = raw.toString("UTF-8");
                int sp = r.indexOf(' '), body = r.indexOf("\r\n\r\n");
                if (!r.startsWith("HTTP/") || sp < 0 || body < 0) throw new IOException("Not the box's remote");
                int code = Integer.parseInt(r.substring(sp + 1, Math.min(r.length(), sp + 4)));
                if (code == 401) throw new IOException("The box doesn't know this phone: tap Pair again");
                if (code == 403) throw new IOException("That isn't the code on the TV");
                if (code != 200) throw new IOException("The box answered " + code);
                return r.substring(body + 4);
            }
        }
    }
}
