/*
 * Posts a JSON body to the configured gateway origin plus the given path and hands back the status
 * with whatever body came back. Unlike the catalog fetch, it keeps the body for error statuses
 * too. GatewayCodeTransport drops the status from this reply, and CodeEnroll parses the bytes as
 * the gateway's JSON answer.
 */
package com.bravonor.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** JSON posts to the house gateway over HTTPS; its origin is the system property
 *  frontpage.remote.gateway.origin. */
public class GatewayEnrollTransport implements RelayEnroll.Transport {

    public GatewayEnrollTransport() {
    }

    @Override
    public RelayEnroll.Reply post(String path, byte[] body) throws IOException {
        URL url = new URL(System.getProperty("frontpage.remote.gateway.origin", "https://relay.example") + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(10000);
        // Enabling output lets getOutputStream send a request body; HttpURLConnection then uses
        // POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try {
            // The body is written and the stream closed before getResponseCode, which completes
            // the request and reads the status.
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int status = c.getResponseCode();
            // For statuses of 400 and up, HttpURLConnection's getInputStream throws, so the error
            // stream is read instead. For example, a 403 whose body is the refusal JSON still
            // reaches CodeEnroll.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // getErrorStream can return null when there is no body; the answer then stays empty
            // rather than null.
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = stream.read(buf)) != -1; ) answer.write(buf, 0, n);
                }
            }
            return new RelayEnroll.Reply(status, answer.toByteArray());
        } finally {
            c.disconnect();
        }
    }
}
