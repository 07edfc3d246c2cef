package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable resource into a plain bitmap of the given size.
 */
final class PremiumArt {

    /**
     * The drawable is stretched to exactly these bounds. Width and height must be positive for
     * createBitmap. ARGB_8888 keeps transparency.
     */
    static Bitmap drawable(Context context, int resId, int widthPx, int heightPx) {
        Bitmap bm = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Drawable d = context.getDrawable(resId);
        d.setBounds(0, 0, widthPx, heightPx);
        d.draw(new Canvas(bm));
        return bm;
    }
}
