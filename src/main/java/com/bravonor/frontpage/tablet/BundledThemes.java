/*
 * Serves preset themes packed into the app's assets under "bundled-themes". The nested Init
 * provider's onCreate captures the AssetManager and also sets the storage folders for CustomThemes
 * and ThemeCache and ThemeSpheres.APP. Until it has run, has and shipped return false and read
 * throws. Whether a preset's asset folder exists is looked up once per id and memoized in SHIPPED.
 * read turns a request path into an asset name and caps how many bytes it returns.
 */
package com.bravonor.frontpage.tablet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Presets shipped in the APK's assets as plain themes. */
public final class BundledThemes {
    public static final Set<String> PRESETS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("christmas", "easter", "fall", "spring", "tropical")));
    public static final Set<String> PRIVATE = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("packers", "brewers")));
    public static final AtomicInteger NETWORK_CALLS = new AtomicInteger();
    static volatile AssetManager assets;
    /* Per preset, whether the APK carries its assets. */
    static final ConcurrentHashMap<String, Boolean> SHIPPED = new ConcurrentHashMap<>();

    private BundledThemes() {}

    /**
     * An id counts only if it is in PRESETS and its asset folder is not empty.
     */
    public static boolean has(String id) {
        return PRESETS.contains(id) && shipped(id);
    }

    static boolean shipped(String id) {
        AssetManager a = assets;
        if (a == null) return false;
        // The result is cached for the life of the process, including false after an IOException.
        // When assets is still null nothing is cached, so a later call can look again.
        return SHIPPED.computeIfAbsent(id, key -> {
            try {
                String[] names = a.list("bundled-themes/" + key);
                return names != null && names.length > 0;
            } catch (IOException e) { return false; }
        });
    }

    /** True for anything this device can resolve locally: a shipped preset,
     * an installed custom theme, or a complete cached theme. */
    public static boolean local(String id) {
        // Any of the three sources is enough, and they are checked in this order.
        return has(id) || CustomThemes.has(id) || ThemeCache.complete(id);
    }

    /** Serves only approved bundled files. */
    public static byte[] read(String id, String path, int max) throws IOException {
        if (!has(id)) throw new IOException("Not a bundled theme");
        AssetManager a = assets;
        if (a == null) throw new IOException("Bundled themes not ready");
        final String asset;
        // "home/manifest.json" maps to "bundled-themes/<id>/home.json".
        if (path.matches("(front|home|work)/manifest\\.json")) {
            asset = "bundled-themes/" + id + "/" + path.substring(0, path.indexOf('/')) + ".json";
        } else if (path.matches("assets/[0-9a-f]{64}\\.png")) {
            asset = "bundled-themes/" + path;
        } else throw new IOException("Unapproved path");
        try (InputStream in = a.open(asset);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[16_384]; int n;
            while ((n = in.read(b)) > 0) {
                // The size is checked before each write, so the result never exceeds max bytes.
                if (out.size() + n > max) throw new IOException("Too large");
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static String type(String path) {
        // Only the two path shapes read accepts are expected, so anything that is not .json is
        // treated as PNG.
        return path.endsWith(".json") ? "application/json" : "image/png";
    }

    public static final class Init extends ContentProvider {
        /**
         * Android creates content providers before Application.onCreate, which makes these static
         * fields available early. The method returns true even when there is no context.
         */
        @Override public boolean onCreate() {
            if (getContext() != null) {
                assets = getContext().getAssets();
                ThemeSpheres.APP = getContext().getApplicationContext();
                CustomThemes.dir = new File(getContext().getFilesDir(), "custom-themes");
                ThemeCache.dir = new File(getContext().getFilesDir(), "theme-cache");
            }
            return true;
        }
        /**
         * The provider exists only for onCreate; queries return null and changes do nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
