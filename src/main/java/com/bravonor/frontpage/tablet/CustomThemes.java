/*
 * Installs, lists, reads and removes user themes kept under dir, one folder per id of the form
 * "custom-<slug>-<8 hex>". install reads the whole ZIP into memory under caps on file count and
 * size. It checks the three feed manifests and every image hash, writes the files into a hidden
 * staging folder, and then swaps that folder into place with a rename. has controls access for
 * read, list and remove: the id must match the pattern and the folder must hold front.json. dir is
 * set by BundledThemes.Init.
 */
package com.bravonor.frontpage.tablet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Custom themes installed from user ZIPs into app storage. */
public final class CustomThemes {
    public static final String PREFIX = "custom-";
    /**
     * Limits for one install: 160 files, 4 MiB per file and 64 MiB in total.
     */
    static final int MAX_FILES = 160;
    static final long MAX_TOTAL = 64L * 1024 * 1024;
    static final int MAX_FILE = 4 * 1024 * 1024;
    static volatile File dir;

    private CustomThemes() {}

    public static boolean has(String id) {
        File d = dir;
        // The staging folder's name starts with ".", so it fails this pattern and is never listed
        // or read.
        return d != null && id != null && id.matches(PREFIX + "[a-z0-9-]{1,60}")
            && new File(new File(d, id), "front.json").isFile();
    }

    public static LinkedHashMap<String, String> list() {
        LinkedHashMap<String,String> out = new LinkedHashMap<>();
        File d = dir;
        File[] dirs = d == null ? null : d.listFiles();
        if (dirs == null) return out;
        // Newest folders come first, by modification time.
        Arrays.sort(dirs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File theme : dirs) {
            if (!has(theme.getName())) continue;
            try {
                JSONObject meta = new JSONObject(new String(Files.readAllBytes(
                    new File(theme, "front.json").toPath()), StandardCharsets.UTF_8));
                // The display name comes from front.json's "name", or the folder name if that is
                // missing. Unreadable themes are skipped.
                out.put(theme.getName(), meta.optString("name", theme.getName()));
            } catch (Exception ignored) {}
        }
        return out;
    }

    public static byte[] read(String id, String path, int max) throws IOException {
        if (!has(id)) throw new IOException("No such theme on this device");
        File root = new File(dir, id);
        final File f;
        // "work/manifest.json" maps to <id>/work.json. Images are read from <id>/assets.
        if (path.matches("(front|home|work)/manifest\\.json"))
            f = new File(root, path.substring(0, path.indexOf('/')) + ".json");
        else if (path.matches("assets/[0-9a-f]{64}\\.png")) f = new File(root, path);
        else throw new IOException("Unapproved path");
        if (!f.isFile() || f.length() > max) throw new IOException("Missing or too large");
        return Files.readAllBytes(f.toPath());
    }

    /** Installs a user-held ZIP and returns {id,name}.  Every image is
     * content-addressed and checked against its SHA-256. */
    public static String[] install(InputStream source) throws Exception {
        File d = dir;
        if (d == null) throw new IOException("Storage not ready");
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("Storage unavailable");
        Map<String, byte[]> files = new HashMap<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(source)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Only the three manifests and hash-named PNGs are accepted. Any other entry
                // aborts the whole install.
                if (!name.matches("(front|home|work)\\.json|assets/[0-9a-f]{64}\\.png"))
                    throw new IOException("Unexpected file in the theme: " + name);
                // Checked before each file is added, so at most 160 files are kept.
                if (files.size() >= MAX_FILES) throw new IOException("Too many files");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16_384]; int n;
                while ((n = zip.read(buf)) > 0) {
                    if (out.size() + n > MAX_FILE) throw new IOException("A file is too large");
                    out.write(buf, 0, n);
                }
                total += out.size();
                if (total > MAX_TOTAL) throw new IOException("Theme too large");
                // An entry name that appears twice replaces the earlier bytes.
                files.put(name, out.toByteArray());
            }
        }
        String name = null, version = null;
        for (String feed : new String[] {"front", "home", "work"}) {
            byte[] bytes = files.get(feed + ".json");
            if (bytes == null) throw new IOException("Missing " + feed + ".json");
            JSONObject m = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Each manifest needs schema 1, a "feed" equal to its own file name, and a 64-hex
            // version.
            if (m.optInt("schema") != 1 || !feed.equals(m.optString("feed"))
                || !m.optString("version").matches("[0-9a-f]{64}"))
                throw new IOException("Bad " + feed + ".json");
            // The name and version come from front.json, since "front" is checked first.
            if (name == null) { name = m.optString("name").trim(); version = m.optString("version"); }
            JSONArray items = m.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                String sha = it.getString("sha256");
                byte[] art = files.get("assets/" + sha + ".png");
                // Each listed image must be present, have exactly the declared byte count, and
                // hash to its "sha256".
                if (art == null || art.length != it.getInt("bytes")
                    || !hex(MessageDigest.getInstance("SHA-256").digest(art)).equals(sha))
                    throw new IOException("Image " + it.optString("id") + " is missing or doesn't match its hash");
            }
        }
        if (name == null || name.isEmpty() || name.length() > 60)
            throw new IOException("The theme needs a name");
        // Every image is checked, including ones no manifest lists. substring(7, 71) is the 64 hex
        // after "assets/".
        for (String p : files.keySet())
            if (p.startsWith("assets/") && !hex(MessageDigest.getInstance("SHA-256").digest(files.get(p))).equals(p.substring(7, 71)))
                throw new IOException("A file doesn't match its name");
        // "My Fall Theme!" becomes "my fall theme!", then "my-fall-theme-", then "my-fall-theme"
        // once the trailing dash is removed.
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (slug.isEmpty()) slug = "theme";
        if (slug.length() > 40) slug = slug.substring(0, 40);
        // The same name and version always give the same id, so installing the theme again
        // replaces it.
        String id = PREFIX + slug + "-" + version.substring(0, 8);
        File target = new File(d, id), stage = new File(d, "." + id + ".tmp");
        // Clears any staging folder left over from an interrupted install.
        delete(stage);
        if (!new File(stage, "assets").mkdirs()) throw new IOException("Storage unavailable");
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(stage, e.getKey()))) {
                // Each file is synced to disk before the rename makes the theme visible.
                out.write(e.getValue()); out.getFD().sync();
            }
        }
        // The old copy is removed first so the rename has a free target.
        delete(target);
        if (!stage.renameTo(target)) throw new IOException("Storage unavailable");
        return new String[] {id, name};
    }

    public static void remove(String id) {
        if (has(id)) delete(new File(dir, id));
    }

    /**
     * Deletes depth-first, because a folder can only be deleted once it is empty.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Locale.ROOT keeps the output lowercase ASCII hex, which the 64-hex names and hashes are
        // compared against.
        for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b));
        return s.toString();
    }
}
