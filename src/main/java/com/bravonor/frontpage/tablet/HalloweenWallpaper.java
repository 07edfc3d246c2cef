/*
 * Renders the Halloween observatory drawable once at 1280x800 into a PNG in the cache directory
 * and returns that file; later calls reuse any existing file.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Renders the Halloween wallpaper drawable to a cached PNG. */
final class HalloweenWallpaper {
    /**
     * Static synchronized, so concurrent callers never render and write the same file at once.
     */
    static synchronized File file(Context context) throws FileNotFoundException {
        int width = 1280;
        int height = 800;
        File out = new File(context.getCacheDir(), "halloween-observatory-v2.png");
        if (out.isFile()) return out;

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Drawable drawable =
                context.getDrawable(R.drawable.halloween_observatory);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                throw new IOException("PNG failed");
        } catch (IOException failure) {
            out.delete();
            throw new FileNotFoundException(failure.getMessage());
        } finally {
            bitmap.recycle();
        }
        return out;
    }
}
