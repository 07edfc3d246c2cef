/*
 * Keeps the work page's downloaded theme images on disk and turns the active set into a Skin of
 * decoded bitmaps for widget views. commit stages a snapshot's images in a pending folder, renames
 * that folder to a fresh versioned directory, and records version, directory and name in the
 * work-complete-theme preferences. currentDir, key and decode read those same pointers back. load
 * keeps one process-wide Skin in cached and rebuilds it only when key changes. load's cache check
 * and commit share the ThemeStore class lock, so the two never overlap.
 */
package com.bravonor.frontpage.tablet.pages.work;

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
     * Decoded images for one theme state, keyed by asset name such as header or background, plus
     * the flags decode worked out while building it; load builds a new Skin each time it sees a
     * new key.
     */
    static final class Skin {
        final Map<String, Bitmap> images = new HashMap<>();
        File dir;
        boolean glass, seasonal, remoteSeasonal;
        int inset;
        Bitmap banner;
        int bannerWidth, bannerHeight;
        Bitmap image(String name) { return images.get(name); }
        /**
         * Rebuilds the banner from the header image only when none exists yet or a different width
         * or height is asked for; synchronized so the bitmap and its two sizes change together.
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
         * Seasonal labels are shown only for a seasonal skin. The stored header is drawn only when
         * the skin is neither seasonal nor glass, and the background is fitted to the requested
         * width and height by Backdrops.fill.
         */
        void surfaces(RemoteViews views, int width, int height) {
            views.setViewVisibility(R.id.work_halloween_label_work_teams, seasonal ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.work_halloween_label_work_mail, seasonal ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.work_halloween_label_work_people, seasonal ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.work_halloween_label_work_cloud, seasonal ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.work_halloween_label_work_contacts, seasonal ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.work_halloween_label_work_colony, seasonal ? View.VISIBLE : View.GONE);
            if (!seasonal && !glass && image("header") != null) views.setImageViewBitmap(R.id.work_theme_header, image("header"));
            if (image("background") != null)
                views.setImageViewBitmap(R.id.work_theme_background, Backdrops.fill(image("background"), dir, width, height));
            views.setInt(R.id.work_front_header_oval, "setBackgroundResource", 0);
            views.setViewVisibility(R.id.work_theme_header, View.VISIBLE);
            // For a seasonal skin without a remote seasonal theme, the bundled observatory
            // resource replaces the background bitmap set above, and each tile's background
            // resource is cleared.
            if (seasonal) {
                if (!remoteSeasonal) views.setImageViewResource(R.id.work_theme_background, R.drawable.halloween_observatory);
                views.setViewVisibility(R.id.work_halloween_label_work_teams, View.VISIBLE);
                views.setInt(R.id.work_work_teams, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.work_halloween_label_work_mail, View.VISIBLE);
                views.setInt(R.id.work_work_mail, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.work_halloween_label_work_people, View.VISIBLE);
                views.setInt(R.id.work_work_people, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.work_halloween_label_work_cloud, View.VISIBLE);
                views.setInt(R.id.work_work_cloud, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.work_halloween_label_work_contacts, View.VISIBLE);
                views.setInt(R.id.work_work_contacts, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.work_halloween_label_work_colony, View.VISIBLE);
                views.setInt(R.id.work_work_colony, "setBackgroundResource", 0);
            }
        }
    }
    /**
     * cached and cachedKey are only read and replaced under the ThemeStore class lock in load;
     * root is the folder under app files that holds every published theme directory and the
     * pending folder.
     */
    static Skin cached; static String cachedKey; static File root(Context c) { return new File(c.getFilesDir(), "work-complete-themes"); }
    /**
     * When a list is set on the calling thread, commit appends the new pointer to it and does not
     * write the preferences itself.
     */
    static final ThreadLocal<List<GlassMigration.Pointer>> HELD = new ThreadLocal<>();
    /**
     * The directory pointer falls back to the version pointer, so a bare 64-hex version also names
     * a directory. Only 64 hex characters, optionally followed by a dash and a 36-character
     * UUID-shaped suffix, are accepted; anything else maps to a "missing" folder whose image files
     * then fail the isFile check in decode.
     */
    static File currentDir(Context c) {
        String d = GlassMigration.pointer(c, "work-complete-theme", "directory", GlassMigration.pointer(c, "work-complete-theme", "version", ""));
        return d.matches("[0-9a-f]{64}(-[0-9a-f-]{36})?") ? new File(root(c), d) : new File(root(c), "missing"); }
    /**
     * The skin is rebuilt only when key changes; two loads with the same key return the same Skin
     * and the same bitmaps.
     */
    static Skin load(Context c) { ThemeSelection.get(c); synchronized (ThemeStore.class) { String k = key(c); if (!k.equals(cachedKey)) { cached = decode(c); cachedKey = k; } return cached; } }
    static String key(Context c) {
        // The key joins selection, version, name, screen density and directory, then each image
        // file's length and modified time, so replacing a file in place still forces a new decode;
        // a missing file contributes 0:0.
        File d = currentDir(c); StringBuilder b = new StringBuilder(ThemeSelection.get(c)).append('|').append(GlassMigration.pointer(c, "work-complete-theme", "version", "")).append('|').append(GlassMigration.pointer(c, "work-complete-theme", "name", "")).append('|').append(c.getResources().getDisplayMetrics().density).append('|').append(d);
        for (String n : ThemeClient.IDS) { File f = new File(d, n + ".png"); b.append('|').append(f.length()).append(':').append(f.lastModified()); }
        return b.toString(); }
    static Skin decode(Context c) {
        // inset is four density-independent pixels rounded; for example, density 2.625 gives 10.5,
        // which rounds to 11.
        Skin s = new Skin(); s.glass = GlassLook.on(c); s.seasonal = "halloween".equals(ThemeSelection.get(c)); s.remoteSeasonal = GlassMigration.pointer(c, "work-complete-theme", "name", "").startsWith("Halloween"); s.inset = Math.round(4 * c.getResources().getDisplayMetrics().density);
        // Only a version of exactly 64 hex characters counts as a downloaded set; then every
        // listed image must exist and stay within IMAGE_LIMIT, and all except the wallpaper must
        // decode.
        boolean complete = GlassMigration.pointer(c, "work-complete-theme", "version", "").matches("[0-9a-f]{64}"); File d = s.dir = currentDir(c);
        if (complete) for (String n : ThemeClient.IDS) {
            File f = new File(d, n + ".png"); if (!f.isFile() || f.length() > ThemeClient.IMAGE_LIMIT) { complete = false; break; }
            // The wallpaper is size-checked but never decoded, so it never appears in images.
            if (n.equals("wallpaper")) continue; Bitmap b = BitmapFactory.decodeFile(f.toString()); if (b == null) { complete = false; break; } s.images.put(n, b);
        }
        // A partial set is discarded entirely.
        if (!complete) { for (Bitmap b : s.images.values()) b.recycle(); s.images.clear(); s.remoteSeasonal = false; }
        // A seasonal selection puts bundled art over the downloaded assets. The background is
        // decoded at inSampleSize 2, which halves each side, so 2048x1536 becomes 1024x768.
        if (s.seasonal) {
            BitmapFactory.Options opt = new BitmapFactory.Options(); opt.inSampleSize = 1;
            s.images.put("folder", PremiumArt.drawable(c, R.drawable.work_halloween_alcove, 256, 256));
            BitmapFactory.Options backdrop = new BitmapFactory.Options(); backdrop.inSampleSize = 2;
            s.images.put("background", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_observatory, backdrop));
            // The downloaded header reaches HalloweenBanner.source only when the remote theme is
            // itself seasonal. It is read as the argument before put replaces it.
            s.images.put("header", HalloweenBanner.source(c, s.remoteSeasonal ? s.images.get("header") : null));
            s.images.put("teams", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_werewolf, opt));
            s.images.put("mail", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_raven, opt));
            s.images.put("people", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_zombie, opt));
            s.images.put("cloud", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_scarecrow, opt));
            s.images.put("contacts", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_black_cat, opt));
            s.images.put("colony", BitmapFactory.decodeResource(c.getResources(), R.drawable.halloween_plague_doctor, opt)); }
        // Once the header has been chosen, remoteSeasonal is cleared for seasonal skins, so
        // surfaces then always sets the bundled observatory background for them.
        if (s.seasonal) s.remoteSeasonal = false; return s;
    }
    /**
     * The rewrite is skipped only when the stored version equals the snapshot's and every stored
     * file matches the snapshot's bytes in both length and hash.
     */
    static synchronized void commit(Context c, ThemeClient.Snapshot snap) throws Exception {
        File root = root(c); if (!root.exists() && !root.mkdirs()) throw new IOException("Cache unavailable");
        String ver = GlassMigration.pointer(c, "work-complete-theme", "version", "");
        File current = currentDir(c); boolean sameImages = snap.version.equals(ver);
        if (sameImages) for (String n : ThemeClient.IDS) {
            File f = new File(current, n + ".png"); if (!f.isFile() || f.length() != snap.images.get(n).length ||
                    !ThemeClient.hash(Files.readAllBytes(f.toPath())).equals(ThemeClient.hash(snap.images.get(n)))) { sameImages = false; break; } }
        if (!sameImages) {
            // Stage into "pending", then publish under a fresh directory name by renaming.
            File pending = new File(root, "pending"); if (!pending.exists() && !pending.mkdir()) throw new IOException("Cache unavailable");
            // Each image is test-decoded before it is written, so a bad payload throws before the
            // rename and the published directory stays untouched. Each write is synced to disk
            // before publishing.
            for (String n : ThemeClient.IDS) {
            byte[] b = snap.images.get(n); Bitmap probe = BitmapFactory.decodeByteArray(b, 0, b.length);
            if (probe == null) throw new IOException("Decode failed"); probe.recycle();
            try (FileOutputStream out = new FileOutputStream(new File(pending, n + ".png"))) { out.write(b); out.getFD().sync(); } }
            // The random suffix gives every publish a new name, which still matches the currentDir
            // pattern when the version is 64 hex. An interrupt is checked only here, before
            // anything becomes visible.
            File dir = new File(root, snap.version + "-" + UUID.randomUUID()); if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); if (!pending.renameTo(dir)) throw new IOException("Cache publish failed");
            SharedPreferences.Editor edit = c.getSharedPreferences("work-complete-theme", Context.MODE_PRIVATE).edit()
                    .putString("version", snap.version).putString("directory", dir.getName()).putString("name", snap.name);
            // With HELD set, the pointer is queued and the preferences are not written here;
            // otherwise a failed synchronous commit throws after the directory has already been
            // renamed.
            if (HELD.get() != null) HELD.get().add(new GlassMigration.Pointer("work-complete-theme", snap.version, dir.getName(), snap.name));
            else if (!edit.commit()) throw new IOException("Theme pointer failed");
            // Older versioned directories are deleted, except the one just published and the one
            // current before this call, so a reader still on the previous pointer keeps its files.
            // pending and missing never match the pattern, and deletion goes only one level deep.
            for (File old : root.listFiles()) if (old.getName().matches("[0-9a-f]{64}(-[0-9a-f-]{36})?") && !old.equals(dir) && !old.equals(current))
                { for (File f : old.listFiles()) f.delete(); old.delete(); }
        }
    }
    /**
     * Returns null when the current skin has no image under that name, for example wallpaper,
     * which decode never stores.
     */
    static Drawable drawable(Context c, String name) {
        Bitmap b = load(c).image(name); return b == null ? null : new BitmapDrawable(c.getResources(), b); }
}
