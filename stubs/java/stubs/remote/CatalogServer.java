/*
 * Stand-in for the house catalog server (the Dell, https://relay.example) that
 * com.bravonor.remote.DellCatalogTransport falls back to: GET /catalog serves the catalog it
 * holds (stubs/remote/catalog.json). Sets frontpage.remote.catalog.origin. Not part of the app.
 */
package stubs.remote;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.Https;

public final class CatalogServer {
    private CatalogServer() { }

    static void start() throws Exception {
        HttpsServer server = Https.server();
        server.createContext("/catalog", RemoteStubs.route(x ->
                Https.send(x, 200, "application/json", Files.readAllBytes(Path.of("stubs/remote/catalog.json")))));
        server.start();
        System.setProperty("frontpage.remote.catalog.origin", Https.origin(server));
    }
}
