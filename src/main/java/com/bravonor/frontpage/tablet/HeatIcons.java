/*
 * Fetches app icons for heat rows from the LAN box and keeps them as PNG files under the app's
 * files directory. refresh asks the box for each package not tried in the last day, validates the
 * base64 PNG and writes it through keep. cached reads the files into a shared in-memory map, which
 * refresh empties through forget whenever a new icon was saved.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/** Caches app icons fetched from the LAN box for heat rows. */
final class HeatIcons {
    static final int MAX_APPS = 64;
    static final int MAX_BYTES = 256 * 1024;
    static final long RETRY_MS = 24 * 60 * 60 * 1000L;
    static final int MAX_SIDE = 512;
    static LongSupplier clock = System::currentTimeMillis;
    /**
     * Misses are remembered as null too, so a missing or oversized file is not reread until
     * forget.
     */
    private static final Map<String, Bitmap> LOADED = new HashMap<>();

    private HeatIcons() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("heat-icons", Context.MODE_PRIVATE);
    }

    static boolean named(String name) {
        // Only letters, digits, dots and underscores are allowed, so a name cannot carry a path
        // separator into file.
        return name != null && name.matches("[A-Za-z0-9._]{1,128}");
    }

    static File file(Context context, String name) {
        return new File(new File(context.getFilesDir(), "heat-icons"),
                name + ".png");
    }

    static synchronized Bitmap cached(Context context, String name) {
        if (!named(name)) return null;
        if (LOADED.containsKey(name)) return LOADED.get(name);
        File image = file(context, name);
        Bitmap bitmap = null;
        if (image.isFile() && image.length() <= MAX_BYTES) {
            bitmap = BitmapFactory.decodeFile(image.getPath());
        }
        LOADED.put(name, bitmap);
        return bitmap;
    }

    static synchronized void forget() {
        LOADED.clear();
    }

    static boolean valid(byte[] png) {
        // Checks the PNG signature bytes and size first, then decodes bounds only, so images over
        // 512 px a side are rejected before the full decode.
        if (png == null || png.length < 8 || png.length > MAX_BYTES
                || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N'
                || png[3] != 'G') return false;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        return bounds.outWidth > 0 && bounds.outHeight > 0
                && bounds.outWidth <= MAX_SIDE && bounds.outHeight <= MAX_SIDE
                && BitmapFactory.decodeByteArray(png, 0, png.length) != null;
    }

    static boolean refresh(Context context, Collection<String> packages) {
        String key = BoxLan.prefs(context).getString("lan-key", null);
        String host = BoxLan.prefs(context).getString("host", null);
        if (key == null || host == null) return false;
        long now = clock.getAsLong();
        SharedPreferences.Editor editor = prefs(context).edit();
        int requests = 0;
        boolean found = false;
        // LinkedHashSet drops duplicates while keeping the caller's order.
        for (String name : new LinkedHashSet<>(packages)) {
            // Requests are capped at 64 per call; names past the cap are left for a later refresh.
            if (!named(name) || requests >= MAX_APPS) continue;
            // Per-package last-try times in prefs space retries 24 hours (86,400,000 ms) apart.
            if (now - prefs(context).getLong(name, 0) < RETRY_MS) continue;
            requests++;
            try {
                JSONObject reply = new JSONObject(BoxLan.transport.get(host,
                        "/app-icon?package=" + name, key));
                // Any parsed reply counts as a try, even when the icon inside is invalid.
                editor.putLong(name, now);
                byte[] png = Base64.decode(reply.optString("png"), Base64.DEFAULT);
                if (valid(png) && keep(context, name, png)) found = true;
            } catch (IOException failure) {
                // A failure whose message mentions "answered" marks every valid package as tried,
                // backing them all off for a day.
                if (String.valueOf(failure.getMessage()).contains("answered")) {
                    for (String retry : packages) {
                        if (named(retry)) editor.putLong(retry, now);
                    }
                }
                // Any transport failure stops this round.
                break;
            } catch (Exception failure) {
                // Other failures, such as bad JSON or bad base64, mark just this package.
                editor.putLong(name, now);
            }
        }
        // Timestamps are saved asynchronously, once, after the loop.
        editor.apply();
        if (found) forget();
        return found;
    }

    static boolean keep(Context context, String name, byte[] png) {
        File target = file(context, name);
        // Writes a synced temp file and then renames it, so a reader never sees a half-written
        // icon.
        File temp = new File(target.getPath() + ".tmp");
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(png);
            out.getFD().sync();
        } catch (IOException failure) {
            temp.delete();
            return false;
        }
        return temp.renameTo(target);
    }
}
