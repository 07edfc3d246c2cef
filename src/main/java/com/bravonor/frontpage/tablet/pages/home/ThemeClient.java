/*
 * Fetches a theme through a pluggable Fetcher, checks it strictly, and hands a Snapshot to a Sink
 * only after every check passes. refresh validates the manifest and the declared size and
 * dimensions of all fifteen items first. It then downloads each PNG by its hash and verifies its
 * length, SHA-256 and header. https is the usual Fetcher: it limits which paths can be requested,
 * serves custom or bundled presets and cached assets locally, and otherwise calls network, which
 * falls back to a cached manifest.
 */
package com.bravonor.frontpage.tablet.pages.home;

import com.bravonor.frontpage.tablet.BundledThemes;
import com.bravonor.frontpage.tablet.CustomThemes;
import com.bravonor.frontpage.tablet.ThemeCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThemeClient {
    static final String FEED = "home";
    /**
     * Manifest items must list exactly these ids in this order, and the snapshot's image map keeps
     * the same order.
     */
    static final String[] IDS = {"house", "calendar", "tasks", "chores", "meals", "lists", "photos", "finance", "notes", "timer", "settings", "header", "background", "folder", "wallpaper"};
    /**
     * Four images at the full 4 MiB reach 16 MiB exactly and pass, but any fifth asset then
     * exceeds the total.
     */
    static final int JSON_LIMIT = 32 * 1024, IMAGE_LIMIT = 4 * 1024 * 1024, TOTAL_LIMIT = 16 * 1024 * 1024;
    /**
     * Fetcher and Sink let the same checks run against the network or the cache alone, or with the
     * no-op commit that ThemeFlip.prefetch uses.
     */
    interface Fetcher { Blob get(String path, int limit) throws Exception; }
    interface Sink { void commit(Snapshot snapshot) throws Exception; }

    static void refresh(Fetcher fetcher, Sink sink) throws Exception {
        Blob manifestBlob = fetcher.get("home/manifest.json", JSON_LIMIT); checkType(manifestBlob, "application/json", JSON_LIMIT);
        JSONObject manifest = new JSONObject(new String(manifestBlob.bytes, StandardCharsets.UTF_8));
        requireKeys(manifest, "schema", "version", "name", "feed", "items");
        String version = stringField(manifest, "version"), name = stringField(manifest, "name");
        if (intField(manifest, "schema") != 1 || !FEED.equals(stringField(manifest, "feed")) || !version.matches("[0-9a-f]{64}") || name.length() > 80) throw new IOException("Invalid theme");
        JSONArray items = manifest.getJSONArray("items"); if (items.length() != IDS.length) throw new IOException("Incomplete theme");
        int total = 0; for (int i = 0; i < IDS.length; i++) {
            JSONObject item = items.getJSONObject(i); requireKeys(item, "id", "sha256", "bytes", "width", "height"); int bytes = intField(item, "bytes"), width = intField(item, "width"), height = intField(item, "height");
            // At least 33 bytes covers the 8-byte PNG signature plus the 25-byte IHDR chunk read
            // later. The pixel cap rejects 2048x2048 (4,194,304) even though each side is in
            // range, while 2048x1024 passes.
            if (!IDS[i].equals(stringField(item, "id")) || !stringField(item, "sha256").matches("[0-9a-f]{64}") || bytes < 33 || bytes > IMAGE_LIMIT || width < 1 || height < 1 || width > 2048 || height > 2048 || (long) width * height > 2_097_152L) throw new IOException("Invalid asset");
            // The total uses declared sizes, so an oversized theme fails before any image is
            // downloaded.
            total += bytes; if (total > TOTAL_LIMIT) throw new IOException("Theme too large"); }
        // Interruption is checked before each download, so a cancelled refresh stops between
        // assets.
        Map<String, byte[]> images = new LinkedHashMap<>(); for (int i = 0; i < IDS.length; i++) { if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject item = items.getJSONObject(i); Blob image = fetcher.get("assets/" + stringField(item, "sha256") + ".png", IMAGE_LIMIT); checkType(image, "image/png", IMAGE_LIMIT);
            // PNG signature, then the IHDR chunk header carrying width and height
            if (image.bytes.length != intField(item, "bytes") || !hash(image.bytes).equals(stringField(item, "sha256")) || wordAt(image.bytes, 0) != 0x89504e47 || wordAt(image.bytes, 4) != 0x0d0a1a0a || wordAt(image.bytes, 8) != 13 || wordAt(image.bytes, 12) != 0x49484452 || wordAt(image.bytes, 16) != intField(item, "width") || wordAt(image.bytes, 20) != intField(item, "height")) throw new IOException("Invalid image hash/header");
            images.put(IDS[i], image.bytes); }
        // This last check keeps an interrupted refresh from reaching the sink after the downloads
        // finish.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); sink.commit(new Snapshot(version, name, images));
    }

    static Blob https(String relative, int limit) throws Exception { return https(ThemeSelection.DEFAULT, relative, limit); }

    static Blob https(String preset, String relative, int limit) throws Exception { if (!ThemeSelection.valid(preset)) throw new IOException("Unknown theme");
        // Any path other than the manifest or a hash-named PNG throws before lookup.
        if (!relative.equals("home/manifest.json") && !relative.matches("assets/[0-9a-f]{64}\\.png")) throw new IOException("Unapproved path");
        // A custom preset is served before a bundled one, and both take their type from the path.
        if (CustomThemes.has(preset)) return new Blob(BundledThemes.type(relative), CustomThemes.read(preset, relative, limit));
        if (BundledThemes.has(preset)) return new Blob(BundledThemes.type(relative), BundledThemes.read(preset, relative, limit));
        // Assets are looked up by path alone, which carries the hash, so a hit skips the network
        // for any preset.
        if (relative.startsWith("assets/")) { byte[] asset = ThemeCache.asset(relative, limit); if (asset != null) return new Blob("image/png", asset); }
        byte[] cached = relative.startsWith("assets/") ? null : ThemeCache.manifest(preset, relative, limit);
        // With a cached manifest, a 3 s timeout is used and any network failure but Gone falls back
        // to the cache; without one, 10 s and the error propagates.
        Blob result; int timeout = cached == null ? 10_000 : 3_000; try { result = network(preset, relative, limit, timeout); } catch (Exception first) { if (cached == null || first instanceof ThemeCache.Gone) throw first; return new Blob("application/json", cached); }
        // Network results are stored here; ThemeFlip.stage later reads only from this cache.
        ThemeCache.keep(preset, relative, result.bytes); return result;
    }

    static Blob network(String preset, String relative, int limit, int timeout) throws Exception { BundledThemes.NETWORK_CALLS.incrementAndGet();
        boolean manifest = relative.endsWith("manifest.json");
        // For example, preset fall requests presets/fall/home/manifest.json, while every preset
        // uses the same asset paths.
        String path = manifest ? "presets/" + preset + "/" + relative : relative;
        URL url = new URL(System.getProperty("frontpage.theme.origin", "https://themes.example/family/theme-art/v1/") + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(); connection.setInstanceFollowRedirects(false);
        // With redirects and caches off and identity encoding requested, the length checks apply
        // to the raw body.
        connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout); connection.setUseCaches(false); connection.setRequestProperty("Accept-Encoding", "identity");
        // A manifest 404 becomes Gone, which https never replaces with a cached copy. An unknown
        // length of -1 passes on to the streaming check.
        try { if (connection.getResponseCode() == 404 && manifest) throw new ThemeCache.Gone(); if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > limit) throw new IOException("HTTP response refused");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) { byte[] chunk = new byte[8192]; int n; while ((n = input.read(chunk)) != -1) { if (buffer.size() + n > limit) throw new IOException("Response too large"); buffer.write(chunk, 0, n); } return new Blob(connection.getContentType(), buffer.toByteArray()); } }
        finally { connection.disconnect(); }
    }

    static String hash(byte[] bytes) throws Exception { StringBuilder out = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }
    /**
     * A missing key fails, and so does an extra one.
     */
    static void requireKeys(JSONObject object, String... keys) throws Exception { Set<String> actual = new HashSet<>(); Iterator<String> iterator = object.keys(); while (iterator.hasNext()) actual.add(iterator.next()); if (!actual.equals(new HashSet<>(Arrays.asList(keys)))) throw new IOException("Unexpected fields"); }
    /**
     * Only values that org.json holds as Integer pass; a number written as a string fails.
     */
    static int intField(JSONObject object, String key) throws Exception { Object value = object.get(key); if (!(value instanceof Integer)) throw new IOException("Invalid integer"); return (Integer) value; }
    static String stringField(JSONObject object, String key) throws Exception { Object value = object.get(key); if (!(value instanceof String)) throw new IOException("Invalid string"); return (String) value; }
    static int wordAt(byte[] data, int offset) { return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255); }
    /**
     * Only the part before ';' is compared, ignoring case, so application/json; charset=utf-8
     * passes. An empty body fails.
     */
    static void checkType(Blob blob, String required, int limit) throws Exception { if (blob.type == null || !blob.type.split(";", 2)[0].trim().equalsIgnoreCase(required) || blob.bytes.length < 1 || blob.bytes.length > limit) throw new IOException("Invalid content"); }

    static final class Blob { final String type; final byte[] bytes; Blob(String type, byte[] bytes) { this.type = type; this.bytes = bytes; } }
    static final class Snapshot { final String version, name; final Map<String, byte[]> images; Snapshot(String version, String name, Map<String, byte[]> images) { this.version = version; this.name = name; this.images = images; } }
}
