/*
 * Keeps the home widget's downloaded theme images on disk and turns them into an in-memory Skin
 * that paints RemoteViews. commit validates a snapshot, stages its files in "pending", renames
 * that folder to "<version>-<uuid>" and then points the "home-complete-theme" preferences at it.
 * load rebuilds the Skin only when key, which is built from the preferences, the screen density
 * and the file sizes and times, changes. The static synchronized commit and the synchronized block
 * in load share the ThemeStore.class monitor, so a publish and a cache rebuild never overlap. A
 * "halloween" selection replaces most images with bundled drawables.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;

import com.bravonor.frontpage.tablet.Backdrops;
import com.bravonor.frontpage.tablet.GlassLook;
import com.bravonor.frontpage.tablet.GlassMigration;
import com.bravonor.frontpage.tablet.HalloweenBanner;
import com.bravonor.frontpage.tablet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ThemeStore {
    /**
     * When a list is set for the committing thread, commit adds its new pointer to that list and
     * does not write the preferences itself, so whoever set the list decides when the pointer is
     * published.
     */
    static final ThreadLocal<List<GlassMigration.Pointer>> HELD = new ThreadLocal<>();

    /**
     * Decoded theme images keyed by id, plus the flags that choose how surfaces paints the widget;
     * an image lookup returns null for any id that was not loaded.
     */
    static final class Skin {
        final Map<String, Bitmap> images = new HashMap<>();
        Bitmap banner;
        int bannerWidth;
        int bannerHeight;
        File dir;
        boolean seasonal;
        boolean remoteSeasonal;
        boolean glass;
        int inset;
        Bitmap image(String id) { return images.get(id); }
        /**
         * Caches one composed banner for the last size asked for, so banner(800, 200) twice
         * composes once, while banner(800, 240) composes again and replaces the cache.
         */
        synchronized Bitmap banner(int width, int height) {
            if (banner == null || width != bannerWidth || height != bannerHeight) {
                banner = HalloweenBanner.compose(image("header"), width, height);
                bannerWidth = width;
                bannerHeight = height;
            }
            return banner;
        }

        /**
         * Sets each Halloween label visible only for a seasonal skin, then lays the header, scaled
         * background and per-tile backgrounds on top.
         */
        void surfaces(RemoteViews rv, int width, int height) {
            rv.setViewVisibility(R.id.home_halloween_label_house, seasonal ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.home_halloween_label_calendar, seasonal ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.home_halloween_label_tasks, seasonal ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.home_halloween_label_chores, seasonal ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.home_halloween_label_meals, seasonal ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.home_halloween_label_lists, seasonal ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.home_halloween_label_photos, seasonal ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.home_halloween_label_finance, seasonal ? View.VISIBLE : View.GONE);
            // A header bitmap is pushed only for the plain theme; seasonal and glass skins leave
            // the header view's existing content alone.
            if (!seasonal && !glass && image("header") != null) {
                rv.setImageViewBitmap(R.id.home_theme_header, image("header"));
            }
            if (image("background") != null) {
                rv.setImageViewBitmap(R.id.home_theme_background,
                        Backdrops.fill(image("background"), dir, width, height));
            }
            // Resource 0 removes the oval's background drawable.
            rv.setInt(R.id.home_front_header_oval, "setBackgroundResource", 0);
            rv.setViewVisibility(R.id.home_theme_header, View.VISIBLE);
            if (seasonal) {
                // decode always clears remoteSeasonal for seasonal skins, so a decoded seasonal
                // skin always gets the bundled observatory here, replacing the fill set above.
                if (!remoteSeasonal) {
                    rv.setImageViewResource(R.id.home_theme_background, R.drawable.halloween_observatory);
                }
                rv.setViewVisibility(R.id.home_halloween_label_house, View.VISIBLE);
                // Clearing each tile's background leaves only its seasonal artwork and label.
                rv.setInt(R.id.home_house, "setBackgroundResource", 0);
                rv.setViewVisibility(R.id.home_halloween_label_calendar, View.VISIBLE);
                rv.setInt(R.id.home_calendar, "setBackgroundResource", 0);
                rv.setViewVisibility(R.id.home_halloween_label_tasks, View.VISIBLE);
                rv.setInt(R.id.home_tasks, "setBackgroundResource", 0);
                rv.setViewVisibility(R.id.home_halloween_label_chores, View.VISIBLE);
                rv.setInt(R.id.home_chores, "setBackgroundResource", 0);
                rv.setViewVisibility(R.id.home_halloween_label_meals, View.VISIBLE);
                rv.setInt(R.id.home_meals, "setBackgroundResource", 0);
                rv.setViewVisibility(R.id.home_halloween_label_lists, View.VISIBLE);
                rv.setInt(R.id.home_lists, "setBackgroundResource", 0);
                rv.setViewVisibility(R.id.home_halloween_label_photos, View.VISIBLE);
                rv.setInt(R.id.home_photos, "setBackgroundResource", 0);
                rv.setViewVisibility(R.id.home_halloween_label_finance, View.VISIBLE);
                rv.setInt(R.id.home_finance, "setBackgroundResource", 0);
            }
        }
    }

    /**
     * Last decoded skin and the key it was built for; both are read and written only under the
     * ThemeStore.class lock in load.
     */
    static Skin cached;
    static String cachedKey;

    static File root(Context c) {
        return new File(c.getFilesDir(), "home-complete-themes");
    }

    /**
     * A missing "directory" pointer falls back to the "version" pointer. Any name that does not
     * look like 64 hex digits with an optional "-" and 36-character suffix maps to "missing",
     * whose files never exist, so decode then falls back to no downloaded images.
     */
    static File currentDir(Context c) {
        String directory = GlassMigration.pointer(c, "home-complete-theme", "directory", GlassMigration.pointer(c, "home-complete-theme", "version", ""));
        if (!directory.matches("[0-9a-f]{64}(-[0-9a-f-]{36})?")) return new File(root(c), "missing");
        return new File(root(c), directory);
    }

    static Skin load(Context c) {
        ThemeSelection.get(c);
        synchronized (ThemeStore.class) {
            String key = key(c);
            // Decoding runs only when the key changes; otherwise every caller shares the same Skin
            // and its bitmaps.
            if (!key.equals(cachedKey)) {
                cached = decode(c);
                cachedKey = key;
            }
            return cached;
        }
    }

    /**
     * The key changes when the selection, the pointers, the density, the folder or any image
     * file's size or modification time changes. A missing file adds "0:0", so it still gives a
     * stable key.
     */
    static String key(Context c) {
        File dir = currentDir(c);
        StringBuilder key = new StringBuilder(ThemeSelection.get(c)).append('|')
                .append(GlassMigration.pointer(c, "home-complete-theme", "version", "")).append('|')
                .append(GlassMigration.pointer(c, "home-complete-theme", "name", ""))
                .append('|').append(c.getResources().getDisplayMetrics().density).append('|').append(dir);
        for (String id : ThemeClient.IDS) {
            File f = new File(dir, id + ".png");
            key.append('|').append(f.length()).append(':').append(f.lastModified());
        }
        return key.toString();
    }

    /**
     * Remote images are used only when the version pointer is exactly 64 hex digits and every id
     * has a file no larger than IMAGE_LIMIT that decodes. The first failure recycles and drops
     * everything loaded so far and clears remoteSeasonal.
     */
    static Skin decode(Context c) {
        Skin skin = new Skin();
        skin.glass = GlassLook.on(c);
        skin.seasonal = "halloween".equals(ThemeSelection.get(c));
        skin.remoteSeasonal = GlassMigration.pointer(c, "home-complete-theme", "name", "").startsWith("Halloween");
        // Four density-independent pixels in device pixels, e.g. density 2.0 gives 8.
        skin.inset = Math.round(4f * c.getResources().getDisplayMetrics().density);
        boolean remote = GlassMigration.pointer(c, "home-complete-theme", "version", "").matches("[0-9a-f]{64}");
        File dir = skin.dir = currentDir(c);
        if (remote) for (String id : ThemeClient.IDS) {
            File f = new File(dir, id + ".png");
            if (!f.isFile() || f.length() > ThemeClient.IMAGE_LIMIT) { remote = false; break; }
            // The wallpaper only has to exist within the size limit; it is never decoded into the
            // skin.
            if (id.equals("wallpaper")) continue;
            Bitmap bitmap = BitmapFactory.decodeFile(f.toString());
            if (bitmap != null)
                skin.images.put(id, bitmap);
            else {
                remote = false;
                break;
            }
        }
        if (!remote) {
            for (Bitmap bitmap : skin.images.values()) bitmap.recycle();
            skin.images.clear();
            skin.remoteSeasonal = false;
        }
        // The seasonal set overwrites the remote images by id. The header is built from the remote
        // header only when the remote theme loaded and its name starts with "Halloween".
        if (skin.seasonal) { skin.images.put("notes", BitmapFactory.decodeResource(c.getResources(), R.drawable.home_foot_crystal_notes)); skin.images.put("timer", BitmapFactory.decodeResource(c.getResources(), R.drawable.home_foot_crystal_timer)); skin.images.put("settings", BitmapFactory.decodeResource(c.getResources(), R.drawable.home_foot_crystal_settings));
            BitmapFactory.Options sphere = new BitmapFactory.Options();
            sphere.inSampleSize = 1;
            skin.images.put("folder", PremiumArt.drawable(c, R.drawable.home_halloween_alcove, 256, 256));
            BitmapFactory.Options backdrop = new BitmapFactory.Options();
            // Decodes the backdrop at half width and height, so a quarter of the pixels.
            backdrop.inSampleSize = 2;
            skin.images.put("background", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_observatory, backdrop));
            skin.images.put("header", HalloweenBanner.source(c, skin.remoteSeasonal ? skin.images.get("header") : null));
            skin.images.put("house", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_gargoyle, sphere));
            skin.images.put("calendar", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_grim_reaper, sphere));
            skin.images.put("tasks", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_mummy, sphere));
            skin.images.put("chores", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_frankenstein, sphere));
            skin.images.put("meals", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_poison_apple, sphere));
            skin.images.put("lists", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_owl, sphere));
            skin.images.put("photos", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_crystal_ball, sphere));
            skin.images.put("finance", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_vampire, sphere)); }
        // After this, remoteSeasonal stays true only for a non-seasonal skin whose remote
        // Halloween theme loaded.
        if (skin.seasonal) skin.remoteSeasonal = false;
        return skin;
    }

    /**
     * Any thrown exception leaves the published folder and the pointers as they were; only a
     * completed rename is ever pointed to.
     */
    synchronized static void commit(Context c, ThemeClient.Snapshot snapshot) throws Exception {
        File base = root(c);
        if (!base.exists() && !base.mkdirs()) throw new IOException("Cache unavailable");
        String currentVersion = GlassMigration.pointer(c, "home-complete-theme", "version", "");
        File current = currentDir(c);
        // A matching version alone is not enough: every stored file must also match the snapshot's
        // bytes in length and hash, or the whole set is written again.
        boolean unchanged = snapshot.version.equals(currentVersion);
        if (unchanged) for (String id : ThemeClient.IDS) {
            File f = new File(current, id + ".png");
            if (!f.isFile() || f.length() != snapshot.images.get(id).length || !ThemeClient.hash(Files.readAllBytes(f.toPath())).equals(ThemeClient.hash(snapshot.images.get(id)))) {
                unchanged = false;
                break;
            }
        }
        if (!unchanged) {
            // Stage the images first, then publish them under a fresh directory name.
            File pending = new File(base, "pending");
            if (!pending.exists() && !pending.mkdir()) throw new IOException("Cache unavailable");
            for (String id : ThemeClient.IDS) {
                byte[] bytes = snapshot.images.get(id);
                // Each image must decode before anything is published; the test bitmap is recycled
                // right away, and only the raw bytes are written.
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (decoded == null) throw new IOException("Decode failed");
                decoded.recycle();
                try (FileOutputStream out = new FileOutputStream(new File(pending, id + ".png"))) {
                    out.write(bytes);
                    // Syncing each file before the rename means the published folder holds
                    // complete files.
                    out.getFD().sync();
                }
            }
            // The random suffix gives each publish a new name, so a folder already in use is never
            // overwritten.
            File next = new File(base, snapshot.version + "-" + UUID.randomUUID());
            // An interrupt is checked last, so a cancelled commit leaves its work in "pending" and
            // publishes nothing.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (!pending.renameTo(next)) throw new IOException("Cache publish failed");
            SharedPreferences.Editor editor = c.getSharedPreferences("home-complete-theme", Context.MODE_PRIVATE).edit().putString("version", snapshot.version).putString("directory", next.getName()).putString("name", snapshot.name);
            if (HELD.get() != null) HELD.get().add(new GlassMigration.Pointer("home-complete-theme", snapshot.version, next.getName(), snapshot.name));
            else if (!editor.commit()) throw new IOException("Theme pointer failed");
            // Removes older theme folders but keeps the new one and the one that was current
            // before this commit, which the pointers still name when the pointer write was
            // deferred.
            for (File child : base.listFiles()) if (child.getName().matches("[0-9a-f]{64}(-[0-9a-f-]{36})?") && !child.equals(next) && !child.equals(current)) {
                for (File item : child.listFiles()) item.delete();
                child.delete();
            }
        }
        // Runs even when nothing changed, so the status and time record the last successful check,
        // not only the last change; apply writes asynchronously.
        c.getSharedPreferences("home-art", Context.MODE_PRIVATE).edit().putLong("success", System.currentTimeMillis()).putString("status", snapshot.name + " complete theme applied").apply();
    }

    /**
     * Returns null when the current skin has no image for the id.
     */
    static Drawable drawable(Context c, String id) {
        Bitmap image = load(c).image(id);
        return image == null ? null : new BitmapDrawable(c.getResources(), image);
    }
}
