/*
 * Loads one theme through a Fetcher, validates it, and hands it to a Sink only when all of it
 * passes. refresh reads the manifest and checks its fields and every item's declared size and
 * dimensions before any image is requested. It then fetches each image by its hash and checks the
 * length, SHA-256 and PNG header against the manifest. Images are gathered in IDS order and
 * committed in a single Sink call, so a failure anywhere commits nothing. https is the Fetcher for
 * live loads: it picks a custom, bundled, cached or network source and falls back to a cached
 * manifest when the network fails.
 */
package com.bravonor.frontpage.tablet;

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

/**
 * Fetches and validates one theme snapshot: the manifest's fields and every
 * image's size, SHA-256 and PNG header are checked before anything is committed.
 */
final class ThemeClient {
    /**
     * Feed name expected in the manifest's feed field, and also the directory of the manifest path
     * front/manifest.json, the only manifest path https accepts.
     */
    static final String FEED = "front";
    static final int JSON_LIMIT = 32 * 1024;
    static final int IMAGE_LIMIT = 4 * 1024 * 1024;
    static final int TOTAL_LIMIT = 16 * 1024 * 1024;
    /**
     * Slot order matters: refresh requires manifest item i to carry exactly IDS[i], and the item
     * count to equal the sixteen entries here.
     */
    static final String[] IDS = {"ai", "markets", "docs", "settings", "bank",
            "media", "phone", "google", "portrait1", "portrait2",
            "portrait3", "portrait4", "header", "background", "folder",
            "wallpaper"};

    /**
     * The only source of bytes for refresh; limit is the most bytes the caller will accept for
     * that path.
     */
    interface Fetcher {
        Blob get(String path, int limit) throws Exception;
    }

    /**
     * Receives a snapshot only after every check has passed; an exception it throws propagates out
     * of refresh.
     */
    interface Sink {
        void commit(Snapshot snapshot) throws Exception;
    }

    static final class Blob {
        final String type;
        final byte[] bytes;
        Blob(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    static final class Snapshot {
        final String version;
        final String name;
        final Map<String, byte[]> images;
        Snapshot(String version, String name, Map<String, byte[]> images) {
            this.version = version;
            this.name = name;
            this.images = images;
        }
    }

    static void refresh(Fetcher fetcher, Sink sink) throws Exception {
        Blob manifestBlob = fetcher.get(FEED + "/manifest.json", JSON_LIMIT);
        type(manifestBlob, "application/json", JSON_LIMIT);
        JSONObject root = new JSONObject(new String(manifestBlob.bytes,
                StandardCharsets.UTF_8));
        // Exactly these five keys must be present, so a missing or extra field rejects the
        // manifest.
        keys(root, "schema", "version", "name", "feed", "items");
        String version = str(root, "version");
        String name = str(root, "name");
        // schema must be the integer 1, version exactly 64 lowercase hex digits, and name at most
        // 80 characters.
        if (num(root, "schema") != 1 || !FEED.equals(str(root, "feed"))
                || !version.matches("[0-9a-f]{64}") || name.length() > 80) {
            throw new IOException("Invalid theme");
        }
        JSONArray items = root.getJSONArray("items");
        if (items.length() != IDS.length) throw new IOException("Incomplete theme");
        int total = 0;
        for (int i = 0; i < IDS.length; i++) {
            JSONObject item = items.getJSONObject(i);
            keys(item, "id", "sha256", "bytes", "width", "height");
            int bytes = num(item, "bytes");
            int width = num(item, "width");
            int height = num(item, "height");
            // Thirty-three bytes is the smallest file that holds the 8-byte PNG signature plus a
            // whole IHDR chunk (4 length, 4 type, 13 data, 4 CRC). The pixel cap is half of 2048
            // by 2048: 2048x1024 = 2,097,152 passes, and 2048x1025 fails.
            if (!IDS[i].equals(str(item, "id"))
                    || !str(item, "sha256").matches("[0-9a-f]{64}")
                    || bytes < 33 || bytes > IMAGE_LIMIT
                    || width < 1 || height < 1 || width > 2048 || height > 2048
                    || (long) width * height > 2_097_152L) {
                throw new IOException("Invalid asset");
            }
            // The sum is checked after each addition, so the first item that pushes it past 16 MiB
            // fails. Each item is at most 4 MiB, so sixteen of them cannot overflow an int.
            total += bytes;
            if (total > TOTAL_LIMIT) throw new IOException("Theme too large");
        }

        // Insertion order keeps the images in IDS order.
        Map<String, byte[]> images = new LinkedHashMap<>();
        for (int i = 0; i < IDS.length; i++) {
            // Checked before each download and again before commit, so an interrupted worker stops
            // between images and never commits a partial snapshot.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject item = items.getJSONObject(i);
            // Images are addressed by their declared hash, which matches the assets/<64 hex>.png
            // pattern that https accepts.
            Blob image = fetcher.get("assets/" + str(item, "sha256") + ".png", IMAGE_LIMIT);
            // type also caps the length at IMAGE_LIMIT. In the check below the length comparison
            // runs first, so word's reads up to offset 23 stay within the at least 33 bytes.
            type(image, "image/png", IMAGE_LIMIT);
            // PNG signature, then an IHDR chunk whose size must match the manifest
            if (image.bytes.length != num(item, "bytes")
                    || !hash(image.bytes).equals(str(item, "sha256"))
                    || word(image.bytes, 0) != 0x89504e47
                    || word(image.bytes, 4) != 0x0d0a1a0a
                    || word(image.bytes, 8) != 13
                    || word(image.bytes, 12) != 0x49484452
                    || word(image.bytes, 16) != num(item, "width")
                    || word(image.bytes, 20) != num(item, "height")) {
                throw new IOException("Invalid image hash/header");
            }
            images.put(IDS[i], image.bytes);
        }
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        sink.commit(new Snapshot(version, name, images));
    }

    /**
     * Builds the lowercase hex SHA-256, 64 characters, in the same form the manifest regex
     * demands, so the two compare with equals.
     */
    static String hash(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff.
            // Locale.ROOT keeps the digits ASCII.
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    static void keys(JSONObject object, String... expected)
            throws Exception {
        Set<String> present = new HashSet<>();
        Iterator<String> it = object.keys();
        while (it.hasNext()) present.add(it.next());
        // This is a set comparison: key order is ignored, and a repeated expected name counts
        // once.
        if (!present.equals(new HashSet<>(Arrays.asList(expected)))) {
            throw new IOException("Unexpected fields");
        }
    }

    static int num(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        // Only an Integer passes. A quoted number, a fraction or a value beyond int range is
        // rejected.
        if (!(value instanceof Integer)) throw new IOException("Invalid integer");
        return (Integer) value;
    }

    static String str(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IOException("Invalid string");
        return (String) value;
    }

    /**
     * Reads a big-endian 32-bit value; for example, bytes 00 00 00 0d give 13. A first byte of
     * 0x80 or above gives a negative int, and 0x89504e47 is that same negative int, so the
     * signature comparison still matches.
     */
    static int word(byte[] bytes, int at) {
        return ((bytes[at] & 255) << 24) | ((bytes[at + 1] & 255) << 16)
                | ((bytes[at + 2] & 255) << 8) | (bytes[at + 3] & 255);
    }

    static void type(Blob blob, String wanted, int maxLength) throws Exception {
        // Only the media type before any ';' parameters counts, compared case-insensitively:
        // application/JSON; charset=utf-8 passes as application/json. A null type or an empty body
        // fails.
        if (blob.type == null
                || !blob.type.split(";", 2)[0].trim().equalsIgnoreCase(wanted)
                || blob.bytes.length < 1 || blob.bytes.length > maxLength) {
            throw new IOException("Invalid content");
        }
    }

    static Blob https(String path, int limit) throws Exception {
        return https(ThemeSelection.DEFAULT, path, limit);
    }

    static Blob https(String preset, String path, int limit) throws Exception {
        if (!ThemeSelection.valid(preset)) throw new IOException("Unknown theme");
        // Only the manifest and hash-named PNGs may be requested, whatever the source.
        if (!path.equals("front/manifest.json")
                && !path.matches("assets/[0-9a-f]{64}\\.png")) {
            throw new IOException("Unapproved path");
        }
        // Custom presets are checked before bundled ones, and neither of them reaches the cache or
        // the network.
        if (CustomThemes.has(preset)) {
            return new Blob(BundledThemes.type(path),
                    CustomThemes.read(preset, path, limit));
        }
        if (BundledThemes.has(preset)) {
            return new Blob(BundledThemes.type(path),
                    BundledThemes.read(preset, path, limit));
        }
        // Asset names are content hashes, so a cached asset is served for any preset with no
        // network call.
        if (path.startsWith("assets/")) {
            byte[] cached = ThemeCache.asset(path, limit);
            if (cached != null) return new Blob("image/png", cached);
        }
        byte[] cached = path.startsWith("assets/") ? null
                : ThemeCache.manifest(preset, path, limit);
        // A cached manifest allows a shorter wait before falling back to it
        int timeout = cached == null ? 10000 : 3000;
        Blob blob;
        try {
            blob = network(preset, path, limit, timeout);
        } catch (Exception error) {
            // Without a cached manifest the network error propagates, and so does a missing one.
            if (cached == null || error instanceof ThemeCache.Gone) throw error;
            // The cached manifest replaces any other network failure, including a 3-second timeout
            // or a refused response.
            return new Blob("application/json", cached);
        }
        // Reached only after a network success; each fetched manifest or asset is handed to the
        // cache as received.
        ThemeCache.keep(preset, path, blob.bytes);
        return blob;
    }

    static Blob network(String preset, String path, int limit,
            int timeout) throws Exception {
        // Counted on every attempt, including attempts that later fail.
        BundledThemes.NETWORK_CALLS.incrementAndGet();
        // The base comes from the frontpage.theme.origin property when it is set. Manifests are
        // looked up per preset: for preset fall, front/manifest.json becomes base +
        // presets/fall/front/manifest.json, while assets stay at base + assets/<hash>.png.
        URL url = new URL(System.getProperty("frontpage.theme.origin", "https://theme-art.example/family/theme-art/v1/")
                + (path.endsWith("manifest.json") ? "presets/" + preset + "/" : "") + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // A redirect is not followed, so its 3xx status fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        // Asks for an unencoded body, so the byte limit applies to the JSON or image itself.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // Only a missing manifest becomes Gone, which https rethrows even when a cached copy
            // exists. A missing asset is an ordinary refusal.
            if (connection.getResponseCode() == 404 && path.endsWith("manifest.json")) {
                throw new ThemeCache.Gone();
            }
            // A declared length above the limit is refused before reading. An unknown length (-1)
            // passes here and is caught by the read loop.
            if (connection.getResponseCode() != 200
                    || connection.getContentLengthLong() > limit) {
                throw new IOException("HTTP response refused");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Tested before writing, so the buffer never holds more than limit bytes.
                    if (output.size() + read > limit) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return new Blob(connection.getContentType(), output.toByteArray());
            }
        } finally {
            connection.disconnect();
        }
    }
}
