/*
 * The drawable is drawn onto a fixed 1280 by 800 ARGB bitmap, which is compressed as a PNG into
 * the cache directory.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bravonor.frontpage.tablet.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Renders the Halloween artwork once into a cached PNG file. */
final class HalloweenWallpaper {
    /**
     * Synchronized so two callers never write the same file at once. Write errors surface as
     * FileNotFoundException.
     */
    static synchronized File file(Context context) throws FileNotFoundException {
        File file = new File(context.getCacheDir(), "halloween-observatory-v2.png");
        // An existing file is returned without checking its contents. Clearing the cache forces a
        // new render.
        if (file.isFile()) return file;
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        Drawable art = context.getDrawable(R.drawable.halloween_observatory);
        art.setBounds(0, 0, 1280, 800);
        art.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("PNG failed");
        } catch (IOException failure) {
            // The partial file is deleted so the isFile check cannot later return a broken PNG.
            file.delete();
            throw new FileNotFoundException(failure.getMessage());
        } finally {
            // Runs on success and on failure, so the bitmap's memory is released either way.
            bitmap.recycle();
        }
        return file;
    }
}
