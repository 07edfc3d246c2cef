/*
 * Fetches the TV catalog from the house server with a single GET on the configured origin plus
 * /catalog. It returns the status and, only for 200, the full body; timeouts and connection
 * failures surface as IOException.
 */
package com.bravonor.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The catalog from the house server (the Dell) over HTTPS: GET /catalog on the system property
 *  frontpage.remote.catalog.origin. */
public final class DellCatalogTransport {

    private DellCatalogTransport() {
    }

    /**
     * The status and raw bytes of one catalog fetch; body is null whenever status is not 200, so
     * callers must check status before reading body.
     */
    public static class Reply {
        public final int status;
        public final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    public static Reply getCatalog() throws IOException {
        // The origin is read from the system property on every call, so a changed property takes
        // effect on the next fetch.
        URL url = new URL(System.getProperty("frontpage.remote.catalog.origin", "https://relay.example") + "/catalog");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(10000);
        try {
            int status = c.getResponseCode();
            // Any non-200 answer returns without reading its stream, leaving body null.
            if (status != 200) return new Reply(status, null);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                // Copies the stream in 16 KiB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
            }
            return new Reply(status, body.toByteArray());
        } finally {
            // Runs on every exit, including a thrown IOException, so the connection is always
            // released.
            c.disconnect();
        }
    }
}
