/*
 * Renders a drawable resource once into a 1280×800 PNG in the app cache and returns that file on
 * later calls. The method is synchronized, so two callers cannot render and write the same file at
 * the same time.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bravonor.frontpage.tablet.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class HalloweenWallpaper {
    synchronized static File file(Context context) throws FileNotFoundException {
        File file = new File(context.getCacheDir(), "halloween-observatory-v2.png");
        // An existing file is returned unchanged, so new artwork only appears under a different
        // file name or after the cache is cleared.
        if (file.isFile()) return file;
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        Drawable drawable = context.getDrawable(R.drawable.halloween_observatory);
        drawable.setBounds(0, 0, 1280, 800);
        drawable.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IOException("PNG failed");
            }
        } catch (IOException e) {
            // Removes any partial file so the next call renders again instead of returning a
            // broken PNG.
            file.delete();
            throw new FileNotFoundException(e.getMessage());
        } finally {
            bitmap.recycle();
        }
        return file;
    }
}
