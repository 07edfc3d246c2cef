package com.bravonor.remote;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote's trust file: the grant from the gateway, the selected box and the address each box
 * last answered on. A grant counts only when the Issuer signed it, it names this device's key
 * and it has not expired; only the boxes it names can be selected.
 * File: {"grant": payload, "sig": base64, "selected": box, "addresses": {box: address}}, where
 * the payload is the signed JSON text {"device": base64 X.509 key, "boxes": [..],
 * "issued_ms": t, "expires_ms": t}.
 */
public class Trust {

    static final long DAY = 24L * 60 * 60 * 1000;

    /** A checked grant. */
    public static final class Grant {
        final String payload;
        final String sig;
        final long expiresMs;
        final List<String> boxes;

        Grant(String payload, String sig, long expiresMs, List<String> boxes) {
            this.payload = payload;
            this.sig = sig;
            this.expiresMs = expiresMs;
            this.boxes = boxes;
        }
    }

    final File file;
    final PublicKey issuer;
    final Keys keys;
    final JSONObject state;
    /** The stored grant once checked, expired or not; null when none passes. */
    private Grant grant;

    public Trust(File file, PublicKey issuer, Keys keys) throws IOException, JSONException {
        this.file = file;
        this.issuer = issuer;
        this.keys = keys;
        state = file.isFile()
                ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
        grant = check(state.optString("grant", null), state.optString("sig", null));
    }

    /** The grant when it is good now, else null. */
    public synchronized Grant grantInUse() {
        Grant held = grant;
        return held != null && System.currentTimeMillis() < held.expiresMs ? held : null;
    }

    /** A line about the grant running out: within a week of its end, or once it has ended;
     *  otherwise null. */
    public synchronized String expiryNotice(long nowMs) {
        Grant held = grant;
        if (held == null) return null;
        long left = held.expiresMs - nowMs;
        if (left <= 0) return "The TV remote's sign-in has ended.";
        if (left > 7 * DAY) return null;
        long days = (left + DAY - 1) / DAY;
        return "The TV remote's sign-in ends in " + days + (days == 1 ? " day." : " days.");
    }

    /** The chosen box, else the grant's first box, else null. */
    public synchronized String selectedBox() {
        String selected = state.optString("selected", null);
        if (selected != null) return selected;
        Collection<String> boxes = authorizedBoxes();
        return boxes.isEmpty() ? null : boxes.iterator().next();
    }

    public synchronized Collection<String> authorizedBoxes() {
        Grant held = grantInUse();
        return held == null ? Collections.emptyList() : held.boxes;
    }

    /** Selects an authorized box; false for any other. */
    public synchronized boolean select(String boxId) throws IOException {
        if (!authorizedBoxes().contains(boxId)) return false;
        put("selected", boxId);
        return true;
    }

    /** The address the selected box last answered on, or null. */
    public synchronized String lastGoodAddress() {
        JSONObject addresses = state.optJSONObject("addresses");
        String box = selectedBox();
        return addresses == null || box == null ? null : addresses.optString(box, null);
    }

    /** A fresh request id: 16 random bytes in hex. */
    public static String id16() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** Keeps a grant from the gateway when it checks out and is still good at nowMs. */
    synchronized boolean accept(String payload, String sig, long nowMs) throws IOException {
        Grant fresh = check(payload, sig);
        if (fresh == null || nowMs >= fresh.expiresMs) return false;
        try {
            state.put("grant", payload).put("sig", sig);
        } catch (JSONException e) {
            return false;
        }
        save();
        grant = fresh;
        return true;
    }

    /** Remembers the address the selected box answered on. */
    synchronized void remember(String address) throws IOException {
        String box = selectedBox();
        if (box == null || address.equals(lastGoodAddress())) return;
        try {
            JSONObject addresses = state.optJSONObject("addresses");
            if (addresses == null) state.put("addresses", addresses = new JSONObject());
            addresses.put(box, address);
        } catch (JSONException e) {
            return;
        }
        save();
    }

    Grant check(String payload, String sig) {
        if (payload == null || sig == null) return null;
        try {
            Signature verify = Signature.getInstance("SHA256withECDSA");
            verify.initVerify(issuer);
            verify.update(payload.getBytes(StandardCharsets.UTF_8));
            if (!verify.verify(Base64.getDecoder().decode(sig))) return null;
            JSONObject body = new JSONObject(payload);
            String device = Base64.getEncoder().encodeToString(keys.publicKey().getEncoded());
            if (!device.equals(body.getString("device"))) return null;
            JSONArray boxes = body.getJSONArray("boxes");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < boxes.length(); i++) ids.add(boxes.getString(i));
            return new Grant(payload, sig, body.getLong("expires_ms"), ids);
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private void put(String key, String value) throws IOException {
        try {
            state.put(key, value);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        save();
    }

    private void save() throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) throw new IOException("Couldn't write " + file);
    }
}
