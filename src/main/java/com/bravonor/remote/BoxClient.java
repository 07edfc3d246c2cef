package com.bravonor.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Plain HTTP to the TV box on the home network. open() posts /session with the grant, its
 * Issuer signature and this device's signature over "grant|ts", and gets {"session": token};
 * later requests carry the token as X-Session: POST /action (a controller press, answered with
 * {"line", "refresh_menu"}), GET /menu ({"prematch_seq"}) and GET /catalog (the catalog bytes).
 */
public class BoxClient {

    public interface Clock {
        long wallMs();

        long monoMs();
    }

    public static class Reply {
        public final int status;
        public final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    final String host;
    final int port;
    final Trust trust;
    final Keys keys;
    final Clock clock;
    private String session;
    /** The grant the session was opened with. */
    private Trust.Grant opened;

    public BoxClient(String host, int port, Trust trust, Keys keys, Clock clock) {
        this.host = host;
        this.port = port;
        this.trust = trust;
        this.keys = keys;
        this.clock = clock;
    }

    /** Opens a session, or throws; an answering box's address is remembered in the trust file. */
    public void open() throws Exception {
        Trust.Grant grant = trust.grantInUse();
        if (grant == null) throw new IOException("The remote isn't signed in");
        long ts = clock.wallMs();
        byte[] signed = keys.sign((grant.payload + "|" + ts).getBytes(StandardCharsets.UTF_8));
        JSONObject body = new JSONObject().put("box", trust.selectedBox()).put("grant", grant.payload)
                .put("grant_sig", grant.sig).put("ts", ts).put("sig", Base64.getEncoder().encodeToString(signed));
        Reply reply = http("POST", "/session", body.toString().getBytes(StandardCharsets.UTF_8), null);
        if (reply.status != 200) throw new IOException("The box refused the session (" + reply.status + ")");
        session = new JSONObject(new String(reply.body, StandardCharsets.UTF_8)).getString("session");
        opened = grant;
        trust.remember(host);
    }

    public RemoteController.Box asControllerBox() {
        return action -> {
            Reply reply = call("POST", "/action", action.toString().getBytes(StandardCharsets.UTF_8));
            if (reply.status != 200) throw new IOException("The box answered " + reply.status);
            return reply.body.length == 0 ? null : new JSONObject(new String(reply.body, StandardCharsets.UTF_8));
        };
    }

    public Reply catalog() throws Exception {
        return call("GET", "/catalog", null);
    }

    public JSONObject menu() throws Exception {
        Reply reply = call("GET", "/menu", null);
        if (reply.status != 200) throw new IOException("The box answered " + reply.status);
        return new JSONObject(new String(reply.body, StandardCharsets.UTF_8));
    }

    /** A request on the session. After a new sign-in the session is opened again with the new
     *  grant, and a box that forgot the session (401) gets one fresh open and a second try. */
    Reply call(String method, String path, byte[] body) throws Exception {
        if (session == null || opened != trust.grantInUse()) open();
        Reply reply = http(method, path, body, session);
        if (reply.status == 401) {
            open();
            reply = http(method, path, body, session);
        }
        return reply;
    }

    Reply http(String method, String path, byte[] body, String token) throws IOException {
        byte[] payload = body == null ? new byte[0] : body;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 2500);
            s.setSoTimeout(8000);
            OutputStream out = s.getOutputStream();
            // Connection: close lets the box end the stream, which ends the read below.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n"
                    + (token == null ? "" : "X-Session: " + token + "\r\n")
                    + "Content-Type: application/json\r\nContent-Length: " + payload.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(payload);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0 && raw.size() < 4 * 1024 * 1024; ) raw.write(b, 0, n);
            byte[] all = raw.toByteArray();
            String head = new String(all, StandardCharsets.ISO_8859_1);
            int end = head.indexOf("\r\n\r\n");
            if (!head.startsWith("HTTP/") || end < 0) throw new IOException("Not the box's server");
            int sp = head.indexOf(' ');
            int status;
            try {
                status = Integer.parseInt(head.substring(sp + 1, sp + 4));
            } catch (RuntimeException e) {
                throw new IOException("Not the box's server");
            }
            return new Reply(status, Arrays.copyOfRange(all, end + 4, all.length));
        }
    }
}
