/*
 * Loads one saved square sphere image for a widget slot, from the folder named by the stored art
 * version. It returns null instead of throwing for any unusable version, slot or file.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** The home widget's own saved sphere art, files/home-widget-art/<version>/<id>.png. */
final class ArtStore {
    private static File root(Context c) { return new File(c.getFilesDir(), "home-widget-art"); }

    static synchronized Bitmap image(Context c, int slot) {
        String v = c.getSharedPreferences("home-art", Context.MODE_PRIVATE).getString("version", "");
        if (!v.matches("[0-9a-f]{64}")) return null;
        try {
            File f = new File(new File(root(c), v), ThemeClient.IDS[slot] + ".png");
            // 262144 bytes is 256 KiB.
            if (!f.isFile() || f.length() > 262144L) return null;
            BitmapFactory.Options b = new BitmapFactory.Options();
            // Only the dimensions are read first, so an image of the wrong size is refused before
            // its pixels are allocated. For example, 128×128 passes, while 600×600 or 256×200
            // gives null.
            b.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.toString(), b);
            if (b.outWidth < 64 || b.outWidth > 512 || b.outWidth != b.outHeight) return null;
            return BitmapFactory.decodeFile(f.toString());
        } catch (Exception e) { return null; }
    }
}
