/*
 * Rasterizes a drawable resource into a new ARGB_8888 bitmap of exactly width by height,
 * stretching the drawable to those bounds, and returns the bitmap to the caller.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

final class PremiumArt {
    static Bitmap drawable(Context context, int id, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = context.getDrawable(id);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
