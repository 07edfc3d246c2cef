/*
 * Downloads and checks a complete work theme. refresh reads a manifest through a Fetcher and
 * checks every field and size before fetching anything else. It then fetches each image by its
 * hash, verifies it, and hands the full set to a Sink in one Snapshot. The https methods are the
 * usual Fetcher: they answer from custom or bundled themes, then the asset cache, then the
 * network, where network makes one HTTPS request with redirects off and a byte cap.
 */
package com.bravonor.frontpage.tablet.pages.work;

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
  static final String FEED = "work";
  static final int JSON_LIMIT = 32 * 1024, IMAGE_LIMIT = 4 * 1024 * 1024, TOTAL_LIMIT = 16 * 1024 * 1024;
  /**
   * Order matters: the manifest's items must list exactly these ids in exactly this order, and
   * refresh fails on any other count.
   */
  static final String[] IDS = {"teams","mail","people","cloud","contacts","header","background","folder","wallpaper","colony"};
  interface Fetcher { Blob get(String relative, int limit) throws Exception; }
  interface Sink { void commit(Snapshot snapshot) throws Exception; }
  static final class Blob { final String type; final byte[] bytes; Blob(String type, byte[] bytes) { this.type = type; this.bytes = bytes; } }
  static final class Snapshot { final String version, name; final Map<String, byte[]> images;
    Snapshot(String version, String name, Map<String, byte[]> images) { this.version = version; this.name = name; this.images = images; } }
  static String hash(byte[] bytes) throws Exception { StringBuilder sb = new StringBuilder();
    // Produces 64 lowercase hex characters, the same form refresh requires of the manifest's
    // sha256 values, so a plain string comparison works.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format(Locale.ROOT, "%02x", b & 255));
    return sb.toString(); }
  static void keys(JSONObject object, String... required) throws Exception { Set<String> found = new HashSet<>();
    for (Iterator<String> it = object.keys(); it.hasNext();) found.add(it.next());
    if (!found.equals(new HashSet<>(Arrays.asList(required)))) throw new IOException("Unexpected fields"); }
  /**
   * Only a value the JSON parser stored as an Integer passes, so a fraction or a quoted "5" is
   * refused; a missing key makes get throw.
   */
  static int num(JSONObject object, String key) throws Exception { Object value = object.get(key); if (!(value instanceof Integer)) throw new IOException("Invalid integer"); return (Integer) value; }
  static String str(JSONObject object, String key) throws Exception { Object value = object.get(key); if (!(value instanceof String)) throw new IOException("Invalid string"); return (String) value; }
  static int word(byte[] bytes, int offset) { return ((bytes[offset] & 255) << 24) | ((bytes[offset + 1] & 255) << 16) | ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255); }
  /**
   * Compares only the media type, so "application/json; charset=utf-8" matches "application/json";
   * a null type becomes empty and fails, as does an empty or oversized body.
   */
  static void type(Blob blob, String expected, int limit) throws Exception { String actual = blob.type == null ? "" : blob.type.split(";", 2)[0].trim();
    if (!actual.equalsIgnoreCase(expected) || blob.bytes.length < 1 || blob.bytes.length > limit) throw new IOException("Invalid content"); }

  static void refresh(Fetcher fetcher, Sink sink) throws Exception {
    Blob manifestBlob = fetcher.get("work/manifest.json", JSON_LIMIT); type(manifestBlob, "application/json", JSON_LIMIT);
    JSONObject manifest = new JSONObject(new String(manifestBlob.bytes, StandardCharsets.UTF_8));
    keys(manifest, "schema", "version", "name", "feed", "items"); String version = str(manifest, "version"), name = str(manifest, "name");
    if (num(manifest, "schema") != 1 || !FEED.equals(str(manifest, "feed")) || !version.matches("[0-9a-f]{64}") || name.length() > 80)
      throw new IOException("Invalid theme");
    JSONArray items = manifest.getJSONArray("items"); if (items.length() != IDS.length) throw new IOException("Incomplete theme");
    int total = 0;
    // First pass: every item and the running total are checked before any image is fetched, so a
    // bad manifest costs a single request.
    for (int i = 0; i < IDS.length; i++) { JSONObject item = items.getJSONObject(i); keys(item, "id", "sha256", "bytes", "width", "height");
      int bytes = num(item, "bytes"), width = num(item, "width"), height = num(item, "height");
      // A bytes value of at least 33, together with the later check that the image length equals
      // bytes, keeps the header reads at offsets 0 to 23 inside the array. For area, 2048 by 1024
      // is exactly 2,097,152 and passes, while 2048 by 2048 is refused.
      if (!IDS[i].equals(str(item, "id")) || !str(item, "sha256").matches("[0-9a-f]{64}") || bytes < 33 || bytes > IMAGE_LIMIT || width < 1 || height < 1 || width > 2048 || height > 2048 || (long) width * height > 2_097_152L) throw new IOException("Invalid asset");
      // Example: four items at the 4 MiB limit reach exactly 16 MiB and pass; a fifth such item
      // would reach 20 MiB and fail.
      total += bytes; if (total > TOTAL_LIMIT) throw new IOException("Theme too large"); }
    Map<String, byte[]> images = new LinkedHashMap<>();
    // Second pass: the interrupt check before each download lets a cancelled refresh stop between
    // images.
    for (int i = 0; i < IDS.length; i++) { if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      JSONObject item = items.getJSONObject(i); Blob image = fetcher.get("assets/" + str(item, "sha256") + ".png", IMAGE_LIMIT); type(image, "image/png", IMAGE_LIMIT);
      // PNG signature, then an IHDR chunk whose width and height must match the manifest
      if (image.bytes.length != num(item, "bytes") || !hash(image.bytes).equals(str(item, "sha256")) || word(image.bytes,0) != 0x89504e47 || word(image.bytes,4) != 0x0d0a1a0a || word(image.bytes,8) != 13 || word(image.bytes,12) != 0x49484452 || word(image.bytes,16) != num(item,"width") || word(image.bytes,20) != num(item,"height")) throw new IOException("Invalid image hash/header");
      images.put(IDS[i], image.bytes); }
    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    // The sink is called only after every image has passed, so it never receives a partial theme.
    sink.commit(new Snapshot(version, name, images));
  }

  static Blob https(String relative, int limit) throws Exception { return https(ThemeSelection.DEFAULT, relative, limit); }

  static Blob https(String theme, String relative, int limit) throws Exception {
    if (!ThemeSelection.valid(theme)) throw new IOException("Unknown theme");
    // Only these two path shapes are allowed, so the relative part appended to the origin can't
    // reach other paths.
    if (!relative.equals("work/manifest.json") && !relative.matches("assets/[0-9a-f]{64}\\.png")) throw new IOException("Unapproved path");
    if (CustomThemes.has(theme)) return new Blob(BundledThemes.type(relative), CustomThemes.read(theme, relative, limit));
    if (BundledThemes.has(theme)) return new Blob(BundledThemes.type(relative), BundledThemes.read(theme, relative, limit));
    // Assets are named by their content hash, so a cached copy is returned without contacting the
    // network; manifests are always requested again.
    if (relative.startsWith("assets/")) { byte[] cached = ThemeCache.asset(relative, limit); if (cached != null) return new Blob("image/png", cached); }
    byte[] previous = relative.startsWith("assets/") ? null : ThemeCache.manifest(theme, relative, limit);
    // With a cached manifest to fall back on, give the network less time
    int timeout = previous == null ? 10_000 : 3_000;
    Blob blob;
    try { blob = network(theme, relative, limit, timeout); }
    catch (Exception failure) { if (previous != null && !(failure instanceof ThemeCache.Gone)) return new Blob("application/json", previous); throw failure; }
    // Only successful network responses are cached here; custom, bundled and cache hits have
    // already returned.
    ThemeCache.keep(theme, relative, blob.bytes); return blob;
  }

  static Blob network(String theme, String relative, int limit, int timeout) throws Exception {
    BundledThemes.NETWORK_CALLS.incrementAndGet();
    // The frontpage.theme.origin system property can replace the default origin; manifests are
    // fetched under presets/<theme>/ and assets from the shared root.
    URL url = new URL(System.getProperty("frontpage.theme.origin", "https://theme-art.example/family/theme-art/v1/") + (relative.endsWith("manifest.json") ? "presets/" + theme + "/" : "") + relative);
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(); connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout); connection.setUseCaches(false); connection.setRequestProperty("Accept-Encoding", "identity");
    try { if (connection.getResponseCode() == 404 && relative.endsWith("manifest.json")) throw new ThemeCache.Gone();
      // A declared Content-Length over the limit is refused at once; when none is declared (-1),
      // the byte count in the read loop enforces the limit.
      if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > limit) throw new IOException("HTTP response refused");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { if (out.size() + read > limit) throw new IOException("Response too large"); out.write(buffer,0,read); } return new Blob(connection.getContentType(), out.toByteArray()); }
    } finally { connection.disconnect(); }
  }
}
