/*
 * Probes a camera over RTSP: check connects, sends OPTIONS then DESCRIBE, and after a 401 answers
 * the challenge and repeats DESCRIBE once with CSeq 3. send writes each request and parses the
 * reply into a Reply through line, all on one shared buffered stream. authorize builds a Digest or
 * Basic header from the collected challenges with param, quote, md5 and hex.
 */
package com.bravonor.frontpage.tablet.pages.home;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One short RTSP handshake against a camera's main stream, proving signal + auth + stream. */
final class RtspCheck {

    /**
     * Matches check's parameters and return type, so RtspCheck::check can be passed wherever a
     * Probe is wanted.
     */
    interface Probe {
        Result check(String host, int port, String path, String user, String pass);
    }

    /** ANSWERED means the lens is alive; the rest are deliberately distinguishable causes. */
    enum Result {
        /** No socket - the camera's unplugged, asleep, or off the network. */
        UNREACHABLE,
        /** The lens is there but rejects these credentials right now. */
        REFUSED,
        /** A socket, but no RTSP reply or no video track described. */
        NO_STREAM,
        /** OPTIONS, then authorized DESCRIBE answered 200 with a video track: a healthy stream. */
        ANSWERED
    }

    /** Per-operation socket deadlines. */
    static int connectMs = 3000;
    /**
     * Both are static and mutable and are read on each check; a read that outlasts readMs throws a
     * timeout, which check reports as UNREACHABLE.
     */
    static int readMs = 5000;

    private RtspCheck() {}

    /** Bounded, never throws: every transport failure maps to a Result itself. */
    static Result check(String host, int port, String path, String user, String pass) {
        String url = "rtsp://" + host + ":" + port + path;
        try (Socket socket = new Socket()) {
            try {
                socket.connect(new InetSocketAddress(host, port), connectMs);
            } catch (IOException network) {
                return Result.UNREACHABLE;
            }
            socket.setSoTimeout(readMs);
            // One buffered stream serves every exchange, since line reads byte by byte and any
            // bytes read ahead must stay available for the next reply.
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Any parsable status, 401 included, lets the probe go on to DESCRIBE.
            if (send(in, out, "OPTIONS", url, 1, null).status < 0) return Result.NO_STREAM;
            Reply described = send(in, out, "DESCRIBE", url, 2, null);
            if (described.status == 401) {
                String auth = authorize(described.challenges, "DESCRIBE", url, user, pass);
                // A null here means there was no Digest offer with a nonce and MD5, and no Basic
                // offer either.
                if (auth == null) return Result.REFUSED;
                described = send(in, out, "DESCRIBE", url, 3, auth);
            }
            // A second 401 after the authorized retry, or a 403, means REFUSED.
            if (described.status == 401 || described.status == 403) return Result.REFUSED;
            // A 200 whose SDP lists only m=audio, or a 404, yields NO_STREAM.
            return described.status == 200 && described.body.contains("m=video")
                    ? Result.ANSWERED : Result.NO_STREAM;
        } catch (Exception timeoutOrProtocol) {
            // Timeouts, a peer closing mid-line, an overlong line and a non-numeric Content-Length
            // all land here.
            return Result.UNREACHABLE;
        }
    }

    /** One request/response exchange. Bodies are capped so a hostile lens can't blow memory. */
    static Reply send(InputStream in, OutputStream out, String method,
            String url, int cseq, String auth) throws IOException {
        StringBuilder request = new StringBuilder()
                .append(method).append(' ').append(url)
                .append(" RTSP/1.0\r\nCSeq: ").append(cseq)
                .append("\r\nUser-Agent: Frontpage-Launcher\r\n");
        if (method.equals("DESCRIBE")) request.append("Accept: application/sdp\r\n");
        if (auth != null) request.append("Authorization: ").append(auth).append("\r\n");
        out.write((request.append("\r\n").toString()).getBytes(StandardCharsets.UTF_8));
        out.flush();

        Reply reply = new Reply();
        String statusLine = line(in);
        // "RTSP/1.0 401 Unauthorized" yields 401; a line that doesn't match leaves status at -1,
        // which check reports as NO_STREAM.
        Matcher status = Pattern.compile("RTSP/1\\.\\d (\\d{3}).*").matcher(statusLine);
        if (!status.matches()) return reply;
        reply.status = Integer.parseInt(status.group(1));
        int length = 0;
        for (;;) {
            String header = line(in);
            if (header.isEmpty()) break;
            int colon = header.indexOf(':');
            if (colon < 0) continue;
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            // Each challenge is kept in arrival order, so Digest and Basic offers both reach
            // authorize.
            if (name.equals("www-authenticate")) reply.challenges.add(value);
            else if (name.equals("content-length")) {
                // A Content-Length of 100000 reads 65536 bytes, and -5 reads none.
                length = Math.max(0, Math.min(65536, Integer.parseInt(value)));
            }
        }
        byte[] body = new byte[length];
        int filled = 0;
        while (filled < length) {
            int read = in.read(body, filled, length - filled);
            if (read < 0) break;
            filled += read;
        }
        reply.body = new String(body, 0, filled, StandardCharsets.UTF_8);
        return reply;
    }

    /** One CRLF-terminated line; an over-long line is treated as a bad peer, not buffered. */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (;;) {
            // CR is dropped wherever it appears and LF alone ends the line, so replies with bare
            // LF endings parse too.
            int value = in.read();
            if (value == '\n') return line.toString("UTF-8");
            if (value < 0) throw new IOException("closed");
            if (value != '\r') line.write(value);
            if (line.size() > 8192) throw new IOException("too long");
        }
    }

    /** Digest (MD5, optionally qop=auth) is preferred; Basic is the fallback. */
    static String authorize(List<String> challenges, String method,
            String url, String user, String pass) throws Exception {
        for (String offer : challenges) {
            // Every Digest offer is tried before any Basic one, and the first usable Digest offer
            // wins.
            if (!offer.regionMatches(true, 0, "Digest", 0, 6)) continue;
            String realm = param(offer, "realm");
            String nonce = param(offer, "nonce");
            String qop = param(offer, "qop");
            String opaque = param(offer, "opaque");
            String algorithm = param(offer, "algorithm");
            // A missing algorithm counts as MD5; any other algorithm, or a missing nonce, skips
            // the offer.
            if (nonce == null || (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))) continue;
            if (realm == null) realm = "";
            String ha1 = md5(user + ":" + realm + ":" + pass);
            String ha2 = md5(method + ":" + url);
            StringBuilder auth = new StringBuilder("Digest username=\"").append(quote(user))
                    .append("\", realm=\"").append(quote(realm))
                    .append("\", nonce=\"").append(quote(nonce)).append("\", uri=\"").append(url).append('"');
            String response;
            // qop="auth,auth-int" matches, so the header uses qop=auth with a fresh cnonce of 16
            // hex digits.
            if (qop != null && qop.matches("(?i).*\\bauth\\b.*")) {
                byte[] cnonceBytes = new byte[8];
                new SecureRandom().nextBytes(cnonceBytes);
                String cnonce = hex(cnonceBytes);
                // nc stays 00000001 because each header built here is used for one request.
                String nc = "00000001";
                response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
                auth.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
            } else {
                response = md5(ha1 + ":" + nonce + ":" + ha2);
            }
            auth.append(", response=\"").append(response).append('"');
            if (opaque != null) auth.append(", opaque=\"").append(quote(opaque)).append('"');
            return auth.toString();
        }
        for (String offer : challenges) {
            if (offer.regionMatches(true, 0, "Basic", 0, 5)) {
                return "Basic " + Base64.getEncoder().encodeToString(
                        (user + ":" + pass).getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    static String param(String header, String name) {
        // The \b stops "nonce" from matching inside "cnonce"; from realm="cam", nonce=ab12 the
        // nonce is ab12, an unquoted value that ends at a comma or space.
        Matcher match = Pattern.compile("(?i)\\b" + name + "=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(header);
        return match.find() ? (match.group(1) != null ? match.group(1) : match.group(2)) : null;
    }

    static String quote(String value) {
        // Backslashes are doubled first so the backslashes added for quotes aren't doubled again,
        // and a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String md5(String value) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // The 0xff mask prints byte -1 as ff rather than a sign-extended value.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    static final class Reply {
        /**
         * Stays -1 until a status line parses, and check reads -1 as NO_STREAM.
         */
        int status = -1;
        final List<String> challenges = new ArrayList<>();
        String body = "";
    }
}
