/*
 * Renders a drawable resource into a new ARGB bitmap of the requested size.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

final class PremiumArt {
    /**
     * The caller owns the returned bitmap. Width and height must be positive, or
     * Bitmap.createBitmap throws IllegalArgumentException.
     */
    static Bitmap drawable(Context context, int id, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable art = context.getDrawable(id);
        art.setBounds(0, 0, width, height);
        art.draw(new Canvas(bitmap));
        return bitmap;
    }
}
