/*
 * Loads, caches and publishes the downloaded theme's images. commit writes a snapshot's pages into
 * a fresh directory under complete-themes and then points the "complete-theme" preferences at it.
 * load decodes the directory those preferences name into a Skin, and reuses the cached Skin until
 * the key changes; the key is built from the selection, the pointer, the display density and each
 * page file's size and time. decode drops all remote images when the pointer or any page file is
 * unusable, and layers bundled Halloween art over the result when that selection is active. load
 * and commit both lock ThemeStore.class, so load never decodes while a commit is running.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;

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
     * The last decoded Skin and the key it was built under; load reads and replaces both together
     * while holding the lock on ThemeStore.class.
     */
    static Skin cached;
    static String cachedKey;

/**
 * Holds decoded images keyed by page name, plus the flags that decide how surfaces dresses the
 * front RemoteViews.
 */
final static class Skin {
            final Map<String, Bitmap> images = new HashMap<>();
            File dir;
            boolean seasonal;
            boolean remoteSeasonal;
            boolean glass;
            int inset;
            Bitmap banner;
            int bannerWidth;
            int bannerHeight;
            Bitmap image(String page) {
                return images.get(page);
            }
            /**
             * Recomposes the banner from the header image only when none exists or the requested
             * size differs from the last one. For example, two calls at 800x120 compose once, and
             * a third call at 1024x120 composes again. The method is synchronized so concurrent
             * callers don't interleave the bitmap with its size fields.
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
             * Sets each seasonal label from the flag, so the labels are GONE for other themes. It
             * pushes the header bitmap only for skins that are neither seasonal nor glass, and
             * fits the background to width by height through Backdrops.fill using dir.
             */
            void surfaces(RemoteViews front, int width, int height) {
                front.setViewVisibility(R.id.halloween_label_front_ai, seasonal ? View.VISIBLE : View.GONE);
                front.setViewVisibility(R.id.halloween_label_front_markets, seasonal ? View.VISIBLE : View.GONE);
                front.setViewVisibility(R.id.halloween_label_front_docs, seasonal ? View.VISIBLE : View.GONE);
                front.setViewVisibility(R.id.halloween_label_front_settings, seasonal ? View.VISIBLE : View.GONE);
                front.setViewVisibility(R.id.halloween_label_front_bank, seasonal ? View.VISIBLE : View.GONE);
                front.setViewVisibility(R.id.halloween_label_front_media, seasonal ? View.VISIBLE : View.GONE);
                front.setViewVisibility(R.id.halloween_label_front_phone, seasonal ? View.VISIBLE : View.GONE);
                front.setViewVisibility(R.id.halloween_label_front_google, seasonal ? View.VISIBLE : View.GONE);
                if (!seasonal && !glass && image("header") != null) {
                    front.setImageViewBitmap(R.id.theme_header, image("header"));
                }
                if (image("background") != null) {
                    front.setImageViewBitmap(R.id.theme_background,
                            Backdrops.fill(image("background"), dir, width, height));
                }
                // The header oval's background resource is cleared and the header view is shown
                // for every theme.
                front.setInt(R.id.front_header_oval, "setBackgroundResource", 0);
                front.setViewVisibility(R.id.theme_header, View.VISIBLE);
                // RemoteViews applies actions in the order they were added, so the bundled
                // background set here replaces the fitted bitmap set above. Each tile's background
                // resource is then cleared.
                if (seasonal) {
                    if (!remoteSeasonal) {
                        front.setImageViewResource(R.id.theme_background, R.drawable.halloween_observatory);
                    }
                    front.setViewVisibility(R.id.halloween_label_front_ai,
                            View.VISIBLE);
                    front.setInt(R.id.front_ai, "setBackgroundResource", 0);
                    front.setViewVisibility(R.id.halloween_label_front_markets,
                            View.VISIBLE);
                    front.setInt(R.id.front_markets, "setBackgroundResource", 0);
                    front.setViewVisibility(R.id.halloween_label_front_docs,
                            View.VISIBLE);
                    front.setInt(R.id.front_docs, "setBackgroundResource", 0);
                    front.setViewVisibility(R.id.halloween_label_front_settings,
                            View.VISIBLE);
                    front.setInt(R.id.front_settings, "setBackgroundResource",
                            0);
                    front.setViewVisibility(R.id.halloween_label_front_bank,
                            View.VISIBLE);
                    front.setInt(R.id.front_bank, "setBackgroundResource", 0);
                    front.setViewVisibility(R.id.halloween_label_front_media,
                            View.VISIBLE);
                    front.setInt(R.id.front_media, "setBackgroundResource", 0);
                    front.setViewVisibility(R.id.halloween_label_front_phone,
                            View.VISIBLE);
                    front.setInt(R.id.front_phone, "setBackgroundResource", 0);
                    front.setViewVisibility(R.id.halloween_label_front_google,
                            View.VISIBLE);
                    front.setInt(R.id.front_google, "setBackgroundResource", 0);
                }
            }
        }

    /**
     * When a caller on this thread sets a list here, commit appends the new pointer to it instead
     * of writing the preferences itself; with no list set, commit writes the preferences
     * synchronously.
     */
    static final ThreadLocal<List<GlassMigration.Pointer>> HELD = new ThreadLocal<>();

    static File root(Context context) {
        return new File(context.getFilesDir(), "complete-themes");
    }

    /**
     * The directory preference defaults to the version value. A name that is not 64 lowercase hex
     * characters, optionally followed by a dash and 36 hex-or-dash characters (the shape commit
     * builds with a random UUID), maps to the fixed "missing" subdirectory instead of being used
     * as a path.
     */
    static File currentDir(Context context) {
        String version = GlassMigration.pointer(context, "complete-theme", "version", "");
        String directory = GlassMigration.pointer(context, "complete-theme", "directory", version);
        if (!directory.matches("[0-9a-f]{64}(-[0-9a-f-]{36})?")) {
            return new File(root(context), "missing");
        }
        return new File(root(context), directory);
    }

    /**
     * Returns the cached Skin while the key is unchanged; otherwise it decodes a new one under the
     * class lock, which commit also holds for its whole run.
     */
    static Skin load(Context context) {
        ThemeSelection.get(context);
        synchronized (ThemeStore.class) {
            String key = key(context);
            if (!key.equals(cachedKey)) {
                cached = decode(context);
                cachedKey = key;
            }
            return cached;
        }
    }

    /**
     * Any change to the selection, version, name, density, directory, or a page file's length or
     * modification time yields a new key. A missing file contributes 0:0, because File reports
     * zero for both.
     */
    static String key(Context context) {
        File dir = currentDir(context);
        StringBuilder key = new StringBuilder(ThemeSelection.get(context)).append('|')
                .append(GlassMigration.pointer(context, "complete-theme", "version", "")).append('|')
                .append(GlassMigration.pointer(context, "complete-theme", "name", "")).append('|')
                .append(context.getResources().getDisplayMetrics().density).append('|')
                .append(dir);
        for (String page : ThemeClient.IDS) {
            File file = new File(dir, page + ".png");
            key.append('|').append(file.length()).append(':').append(file.lastModified());
        }
        return key.toString();
    }

    /**
     * Builds a Skin from the current directory. Remote images count as applied only when the
     * version is 64 hex characters and every page file exists, stays within IMAGE_LIMIT and
     * decodes.
     */
    static Skin decode(Context context) {
        Skin skin = new Skin();
        skin.glass = GlassLook.on(context);
        skin.seasonal = "halloween".equals(ThemeSelection.get(context));
        skin.remoteSeasonal = GlassMigration.pointer(context, "complete-theme", "name", "").startsWith("Halloween");
        // Four density-independent pixels, rounded: a density of 1.5 gives 6, and 2.75 gives 11.
        skin.inset = Math.round(4 * context.getResources().getDisplayMetrics().density);
        boolean applied = GlassMigration.pointer(context, "complete-theme", "version", "")
                .matches("[0-9a-f]{64}");
        skin.dir = currentDir(context);
        if (applied) {
            for (String page : ThemeClient.IDS) {
                File file = new File(skin.dir, page + ".png");
                if (!file.isFile() || file.length() > ThemeClient.IMAGE_LIMIT) {
                    applied = false;
                    break;
                }
                // The wallpaper page is checked for presence and size but not decoded, because
                // ThemeWallpaper serves it as a file.
                if (page.equals("wallpaper")) continue;
                Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
                if (bitmap == null) {
                    applied = false;
                    break;
                }
                skin.images.put(page, bitmap);
            }
        }
        // Any failure discards the whole remote set and recycles bitmaps already decoded, so no
        // partial remote set survives; remoteSeasonal is dropped along with it.
        if (!applied) {
            for (Bitmap bitmap : skin.images.values()) bitmap.recycle();
            skin.images.clear();
            skin.remoteSeasonal = false;
        }
        // Seasonal art replaces the remote entries for these pages. The background is decoded with
        // inSampleSize 2, which halves each dimension; for example, 2048x1536 becomes 1024x768.
        // The header comes from HalloweenBanner.source, which receives the remote header only when
        // the remote theme name starts with Halloween and the remote set was applied.
        if (skin.seasonal) {
            BitmapFactory.Options draw = new BitmapFactory.Options();
            draw.inSampleSize = 1;
            skin.images.put("folder",
                    PremiumArt.drawable(context, R.drawable.halloween_alcove, 256, 256));
            BitmapFactory.Options small = new BitmapFactory.Options();
            small.inSampleSize = 2;
            skin.images.put("background", BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.halloween_observatory, small));
            skin.images.put("header", HalloweenBanner.source(context,
                    skin.remoteSeasonal ? skin.images.get("header") : null));
            skin.images.put("ai", BitmapFactory.decodeResource(context.getResources(), R.drawable.halloween_object_0, draw));
            skin.images.put("markets", BitmapFactory.decodeResource(context.getResources(), R.drawable.halloween_object_1, draw));
            skin.images.put("docs", BitmapFactory.decodeResource(context.getResources(), R.drawable.halloween_object_2, draw));
            skin.images.put("settings", BitmapFactory.decodeResource(context.getResources(), R.drawable.halloween_object_4, draw));
            skin.images.put("bank", BitmapFactory.decodeResource(context.getResources(), R.drawable.halloween_object_3, draw));
            skin.images.put("media", BitmapFactory.decodeResource(context.getResources(), R.drawable.halloween_object_5, draw));
            skin.images.put("phone", BitmapFactory.decodeResource(context.getResources(), R.drawable.halloween_object_6, draw));
            skin.images.put("google", BitmapFactory.decodeResource(context.getResources(), R.drawable.halloween_object_7, draw));
        }
        // Adds portrait1 through portrait4 from the four bundled scenes, in order.
        if (skin.seasonal) {
            int[] scenes = {R.drawable.halloween_agent1, R.drawable.halloween_agent2,
                    R.drawable.halloween_agent3, R.drawable.halloween_agent4};
            for (int i = 0; i < scenes.length; i++) {
                skin.images.put("portrait" + (i + 1), BitmapFactory.decodeResource(context.getResources(), scenes[i]));
            }
        }
        // remoteSeasonal has already served the header choice above; seasonal skins leave decode
        // with it set to false.
        if (skin.seasonal) skin.remoteSeasonal = false;
        return skin;
    }

    /**
     * Publishes a snapshot unless the active directory already holds it byte for byte. Holding the
     * class lock keeps load from decoding while the files and pointer change.
     */
    static synchronized void commit(Context context, ThemeClient.Snapshot snapshot) throws Exception {
        File root = root(context);
        if (!root.exists() && !root.mkdirs()) throw new IOException("Cache unavailable");
        String current = GlassMigration.pointer(context, "complete-theme", "version", "");
        File active = currentDir(context);
        // complete stays true only if the version matches and each page file has the same length
        // and hash as the snapshot's bytes; the first mismatch stops the loop.
        boolean complete = snapshot.version.equals(current);
        for (String page : ThemeClient.IDS) {
            if (!complete) break;
            File file = new File(active, page + ".png");
            complete = file.isFile() && file.length() == snapshot.images.get(page).length
                    && ThemeClient.hash(Files.readAllBytes(file.toPath()))
                    .equals(ThemeClient.hash(snapshot.images.get(page)));
        }
        if (!complete) {
            // Pages are staged in "pending", which is reused if it already exists. Each image is
            // decoded once to prove it is a readable bitmap before it is written, and each file is
            // synced to disk before the rename publishes the directory.
            File pending = new File(root, "pending");
            if (!pending.exists() && !pending.mkdir()) throw new IOException("Cache unavailable");
            for (String page : ThemeClient.IDS) {
                byte[] image = snapshot.images.get(page);
                Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (decoded == null) throw new IOException("Decode failed");
                decoded.recycle();
                try (FileOutputStream out = new FileOutputStream(new File(pending, page + ".png"))) {
                    out.write(image);
                    out.getFD().sync();
                }
            }
            // The version-plus-UUID name keeps each published directory distinct, even when the
            // same version is committed twice.
            File next = new File(root, snapshot.version + "-" + UUID.randomUUID());
            // Checking for interruption before the rename means a cancelled commit leaves the
            // pointer and the active directory untouched.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (!pending.renameTo(next)) throw new IOException("Cache publish failed");
            SharedPreferences.Editor editor = context.getSharedPreferences("complete-theme", Context.MODE_PRIVATE)
                    .edit().putString("version", snapshot.version)
                    .putString("directory", next.getName()).putString("name", snapshot.name);
            // With a HELD list set, the pointer is queued for the caller to write. Otherwise it is
            // committed synchronously, and a failed write throws before cleanup.
            List<GlassMigration.Pointer> moves = HELD.get();
            if (moves != null) {
                moves.add(new GlassMigration.Pointer(
                        "complete-theme", snapshot.version, next.getName(), snapshot.name));
            } else if (!editor.commit()) throw new IOException("Theme pointer failed");
            // Deletes published directories other than the new one and the previously active one.
            // "pending" and "missing" never match the name pattern, so they are left alone.
            for (File stale : root.listFiles()) {
                if (stale.getName().matches("[0-9a-f]{64}(-[0-9a-f-]{36})?") && !stale.equals(next) && !stale.equals(active)) {
                    File[] files = stale.listFiles();
                    for (File file : files) file.delete();
                    stale.delete();
                }
            }
        }
        // Failures above retain the prior complete skin and do not advance
        // the freshness timer.
        context.getSharedPreferences("front-art", Context.MODE_PRIVATE)
                .edit().putLong("success", System.currentTimeMillis())
                .putString("status", snapshot.name + " complete theme applied").apply();
    }

    /**
     * Wraps the cached Skin's bitmap for a page, or returns null when the Skin has no image under
     * that name.
     */
    static Drawable drawable(Context context, String page) {
        Bitmap bitmap = load(context).image(page);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }
}
