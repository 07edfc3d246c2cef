/*
 * Starts the stand-ins for the launcher's three background jobs (Weather, Updates, Inbox in this
 * package) and points the app's address settings at them. Shared helpers for the three. Not part
 * of the app.
 */
package stubs.svc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

import stubs.Https;

public final class Svc {
    private Svc() { }

    public static void start() throws Exception {
        Weather.start();
        Updates.start();
        Inbox.start();
    }

    interface Handler { void handle(HttpExchange x) throws Exception; }

    static HttpsServer serve(HttpsServer server, Handler handler) {
        server.createContext("/", Https.safe(x -> {
            try { handler.handle(x); } catch (Exception e) { throw new IOException(e); }
        }));
        server.start();
        return server;
    }

    /** Takes a stand-in down (the port refuses connections) or brings it back on the same port. */
    static HttpsServer toggle(HttpsServer server, boolean up, Handler handler) throws IOException {
        server.stop(0);
        if (!up) return server;
        HttpsServer again = HttpsServer.create(server.getAddress(), 0);
        again.setHttpsConfigurator(server.getHttpsConfigurator());
        again.setExecutor(server.getExecutor());
        return serve(again, handler);
    }

    /** A data file of a stand-in: the named system property, else its default under stubs/svc/. */
    static File data(String property, String path) {
        return new File(System.getProperty(property, "stubs/svc/" + path));
    }

    static Properties properties(File file) throws IOException {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) { p.load(in); }
        return p;
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format("%02x", b & 255));
        return s.toString();
    }

    /** A JSON value: whole numbers as they are, anything else as a string. */
    static String json(String value) {
        return value.matches("-?\\d{1,18}") ? value
                : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
