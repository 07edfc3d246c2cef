package com.bravonor.frontpage.tablet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content-addressed cache of theme manifests and assets. An asset file is named by the SHA-256
 * digest of its bytes; a pending manifest becomes current only once every asset it names exists.
 */
public final class ThemeCache {
    /** Cache root directory; null until configured. */
    static volatile File dir;

    private ThemeCache() {}

    /** The assets directory. */
    static File assets() {
        return new File(dir, "assets");
    }

    /**
     * Maps a surface path to one flat file per preset: "home/manifest.json" with suffix ".new"
     * becomes <dir>/<preset>/home.json.new. surface must contain '/'.
     */
    static File manifestFile(String preset, String surface, String suffix) {
        return new File(new File(dir, preset),
                surface.substring(0, surface.indexOf('/')) + ".json" + suffix);
    }

    /**
     * The preset pattern admits no '/' or '.', so the name cannot leave dir. path must be
     * non-null: one of the three manifests or a digest-named PNG.
     */
    static boolean ok(String preset, String path) {
        return dir != null && preset != null && preset.matches("[a-z0-9-]{1,80}")
                && path.matches("(front|home|work)/manifest\\.json|assets/[0-9a-f]{64}\\.png");
    }

    /** A canonical digest asset that is still present and still matches its own name. */
    public static synchronized byte[] asset(String path, int cap) {
        // substring(7, 71) below is the 64 hex digits after "assets/".
        if (dir == null || !path.matches("assets/[0-9a-f]{64}\\.png")) {
            return null;
        }
        File file = new File(dir, path);
        try {
            byte[] bytes = file.isFile() && file.length() <= cap ? Files.readAllBytes(file.toPath()) : null;
            // Re-hashed on every read, so a file changed on disk is never returned.
            return bytes != null && hex(bytes).equals(path.substring(7, 71)) ? bytes : null;
        } catch (Exception gone) {
            return null;                 // a file lost while reading yields null, never an exception
        }
    }

    /** Promote a complete pending manifest, then return the current one if all its assets exist. */
    public static synchronized byte[] manifest(String preset, String path, int cap) {
        if (!ok(preset, path) || !path.endsWith(".json")) {
            return null;
        }
        File current = manifestFile(preset, path, "");
        File pending = manifestFile(preset, path, ".new");
        try {
            // A pending manifest replaces the current one only once every asset it names exists.
            // If the delete or the rename fails, null is returned without reading current.
            if (pending.isFile() && complete(Files.readAllBytes(pending.toPath()))) {
                // Replace the current manifest with the verified pending one.
                if (current.exists() && !current.delete()) {
                    return null;
                }
                if (!pending.renameTo(current)) {
                    return null;
                }
                // The replaced manifest may have been the last to reference some assets.
                prune();
            }
            byte[] bytes = current.isFile() && current.length() <= cap
                    ? Files.readAllBytes(current.toPath()) : null;
            // The current manifest is checked again, so a missing asset yields null rather than a
            // partial theme.
            return bytes != null && complete(bytes) ? bytes : null;
        } catch (Exception corrupt) {
            return null;
        }
    }

    /** Store a manifest as pending, or an asset whose digest matches its name. */
    public static synchronized void keep(String preset, String path, byte[] bytes) {
        if (!ok(preset, path) || bytes == null) {
            return;
        }
        try {
            File destination;
            if (path.endsWith(".json")) {
                // The manifest must parse and carry an items array.
                new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("items");
                destination = manifestFile(preset, path, ".new");
            } else {
                // The filename is the authority: malformed content never persists.
                if (!hex(bytes).equals(path.substring(7, 71))) {
                    return;
                }
                destination = new File(dir, path);
                // An existing file with this name already holds identical bytes, since the name is
                // their digest.
                if (destination.isFile()) {
                    return;
                }
            }
            File folder = destination.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return;
            }
            // Written to .tmp and synced before the rename, so a partly written file never carries
            // the final name.
            File temporary = new File(folder, destination.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(bytes);
                out.getFD().sync();
            }
            if (destination.exists()) {
                destination.delete();          // a stale pending file must not survive; replaced below
            }
            if (!temporary.renameTo(destination)) {
                temporary.delete();
            }
            if (path.startsWith("assets/")) {
                // A new asset may complete a pending manifest: retry promotion for every surface.
                for (File theme : presets()) {
                    for (String surface : new String[]{"front", "home", "work"}) {
                        manifest(theme.getName(), surface + "/manifest.json", Integer.MAX_VALUE);
                    }
                }
            }
        } catch (Exception rejected) {
            // invalid or unwritable input leaves the cache as it was
        }
    }

    /** True when all three surface manifests of the preset are available and complete. */
    public static synchronized boolean complete(String preset) {
        if (dir == null || preset == null) {
            return false;
        }
        for (String surface : new String[]{"front", "home", "work"}) {
            // No size cap here, and each check can also promote a pending manifest.
            if (manifest(preset, surface + "/manifest.json", Integer.MAX_VALUE) == null) {
                return false;
            }
        }
        return true;
    }

    /** Theme folders in the cache, excluding the assets folder. */
    static File[] presets() {
        File[] themes = dir == null ? null : dir.listFiles(file ->
                file.isDirectory() && !file.getName().equals("assets"));
        return themes == null ? new File[0] : themes;
    }

    /** Parse once, returning the digest closure that a cached manifest requires. */
    static Set<String> names(byte[] bytes) throws Exception {
        Set<String> names = new HashSet<>();
        JSONArray items = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            names.add(items.getJSONObject(index).getString("sha256"));
        }
        return names;
    }

    /** True when every asset the manifest names is present. */
    static boolean complete(byte[] manifest) {
        try {
            for (String name : names(manifest)) {
                if (!new File(assets(), name + ".png").isFile()) {
                    return false;
                }
            }
            return true;
        } catch (Exception malformed) {
            return false;
        }
    }

    /** Remove images no current or pending manifest still references. */
    static void prune() {
        Set<String> keep = new HashSet<>();
        for (File folder : presets()) {
            File[] files = folder.listFiles();
            for (File file : files != null ? files : new File[0]) {
                // Pending manifests pin their assets too, so assets fetched ahead of promotion
                // survive pruning.
                if (file.getName().matches("(front|home|work)\\.json(\\.new)?")) {
                    try {
                        keep.addAll(names(Files.readAllBytes(file.toPath())));
                    } catch (Exception corrupt) {
                        // A corrupt manifest pins no assets.
                    }
                }
            }
        }
        File[] files = assets().listFiles();
        for (File file : files != null ? files : new File[0]) {
            // Only canonical digest names are deleted; .tmp and other files stay.
            if (file.getName().matches("[0-9a-f]{64}\\.png") && !keep.contains(file.getName().substring(0, 64))) {
                file.delete();
            }
        }
    }

    static String hex(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte part : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // The 32 digest bytes as lowercase hex give 64 characters, matching the asset name
            // pattern.
            out.append(String.format(Locale.ROOT, "%02x", part));
        }
        return out.toString();
    }

    /** Signals that a theme no longer exists in the store. */
    public static final class Gone extends IOException {
        public Gone() {
            super("Theme is gone from the store");
        }
    }
}
