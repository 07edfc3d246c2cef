/*
 * Stand-in for the house gateway (the relay on the Dell, https://relay.example) that the Remote
 * page signs in with and sends presses through when the TV box can't be reached. Replaces it for
 * com.bravonor.remote.GatewayCodeTransport and GatewayEnrollTransport; sets
 * frontpage.remote.gateway.origin. Not part of the app.
 *   POST /enroll {"code", "device"}: for the one code it takes (system property stubs.remote.code,
 *     default 2468) a grant {"device", "boxes", "issued_ms", "expires_ms"} for the two house
 *     boxes, lasting stubs.remote.grantDays days (default 30), signed with the Issuer's private
 *     key (stubs/remote/issuer-private.b64, the pair of com.bravonor.remote.Issuer's key);
 *     any other code gets 403 {"error": "code_refused"}.
 *   POST /press {"request_id", "kind": "box_action", "a", "q", …}: hands the press to the TV box
 *     stand-in and answers with its line.
 */
package stubs.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Https;

public final class Gateway {
    static final long DAY = 24L * 60 * 60 * 1000;

    private Gateway() { }

    static void start() throws Exception {
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(Path.of("stubs/remote/issuer-private.b64")).trim())));
        HttpsServer server = Https.server();
        server.createContext("/enroll", RemoteStubs.route(x -> enroll(x, key)));
        server.createContext("/press", RemoteStubs.route(Gateway::press));
        server.start();
        System.setProperty("frontpage.remote.gateway.origin", Https.origin(server));
    }

    static void enroll(HttpExchange x, PrivateKey key) throws Exception {
        JSONObject in = new JSONObject(new String(Https.body(x), StandardCharsets.UTF_8));
        if (!in.optString("code").equals(System.getProperty("stubs.remote.code", "2468"))) {
            Https.send(x, 403, "application/json", "{\"error\":\"code_refused\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long now = System.currentTimeMillis();
        String payload = new JSONObject().put("device", in.getString("device"))
                .put("boxes", new JSONArray().put("v6-home").put("v6-cabin")).put("issued_ms", now)
                .put("expires_ms", now + Long.getLong("stubs.remote.grantDays", 30) * DAY).toString();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        String sig = Base64.getEncoder().encodeToString(signer.sign());
        Https.send(x, 200, "application/json",
                new JSONObject().put("grant", payload).put("sig", sig).toString().getBytes(StandardCharsets.UTF_8));
    }

    static void press(HttpExchange x) throws Exception {
        JSONObject in = new JSONObject(new String(Https.body(x), StandardCharsets.UTF_8));
        if (!"box_action".equals(in.optString("kind")) || !in.has("a")) {
            Https.send(x, 400, "text/plain", "not a box action".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Https.send(x, 200, "application/json", TvBox.act(in).toString().getBytes(StandardCharsets.UTF_8));
    }
}
