/*
 * Starts the Remote page's stand-ins (the house gateway, the catalog server and the TV box) and
 * points the app's settings at them. Not part of the app.
 */
package stubs.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import stubs.Https;

public final class RemoteStubs {
    interface Route { void handle(HttpExchange x) throws Exception; }
    private RemoteStubs() { }

    public static void start() throws Exception {
        Gateway.start();
        CatalogServer.start();
        TvBox.start();
    }

    /** A route that may throw anything; a throw answers 500. */
    static HttpHandler route(Route r) {
        return Https.safe(x -> {
            try { r.handle(x); }
            catch (IOException e) { throw e; }
            catch (Exception e) { throw new IOException(e); }
        });
    }
}
