package com.bravonor.remote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Trades the remote code for a grant. The gateway gets {"code", "device": base64 X.509 key} at
 * /enroll and answers {"grant": payload, "sig": base64} or {"error": "code_refused"}.
 */
public final class CodeEnroll {

    private CodeEnroll() {
    }

    /** Posts a body to the gateway and returns the answer's body, whatever its status. */
    public interface CodeTransport {
        byte[] post(String path, byte[] body) throws IOException;
    }

    public enum Result {
        ENROLLED,
        CODE_REFUSED,
        /** The exchange broke off after the code was sent: the gateway may have issued a grant. */
        MAY_HAVE_COMPLETED,
        /** The gateway's answer held no grant that checks out. */
        FAILED
    }

    public static Result enroll(CodeTransport transport, String code, Keys keys, Trust trust, long nowMs)
            throws Exception {
        JSONObject request = new JSONObject().put("code", code)
                .put("device", Base64.getEncoder().encodeToString(keys.publicKey().getEncoded()));
        JSONObject reply = new JSONObject(new String(
                transport.post("/enroll", request.toString().getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8));
        if ("code_refused".equals(reply.optString("error"))) return Result.CODE_REFUSED;
        // Trust keeps the grant only when the Issuer signed it for this device and it is still good.
        return trust.accept(reply.optString("grant", null), reply.optString("sig", null), nowMs)
                ? Result.ENROLLED : Result.FAILED;
    }
}
