/*
 * Stretches a wide banner image to any size without distorting its ends. Both side caps are scaled
 * to the target height and pinned to the edges, and the span between is filled with copies of the
 * source's middle band, alternately mirrored. source uses a pack bitmap when usable, else a
 * bundled resource.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Builds a wide header banner by tiling the mirrored middle of the source image. */
public final class HalloweenBanner {
    static final float LEFT = 0.28070176F;
    static final float RIGHT = 0.7017544F;
    static final int MAX_WIDTH = 2400;

    public static boolean usable(Bitmap bitmap) {
        // A usable bitmap is at least 1024 px wide with a width-to-height ratio from 2.5 to 3.5;
        // e.g. 1200x400 (ratio 3.0) passes.
        if (bitmap == null || bitmap.getWidth() < 1024) return false;
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        return ratio >= 2.5f && ratio <= 3.5f;
    }

    public static Bitmap source(Context context, Bitmap pack) {
        return usable(pack) ? pack : BitmapFactory.decodeResource(
                context.getResources(), R.drawable.halloween_header_banner);
    }

    public static Bitmap compose(Bitmap source, int width, int height) {
        if (width > MAX_WIDTH) {
            // Caps the width while keeping the aspect ratio, e.g. 4800x600 becomes 2400x300.
            height = Math.round((float) (height * MAX_WIDTH) / width);
            width = MAX_WIDTH;
        }
        width = Math.max(1, width);
        height = Math.max(1, height);
        int safeWidth = source.getWidth();
        int safeHeight = source.getHeight();
        int safeStart = Math.round(safeWidth * LEFT);
        int safeEnd = Math.round(safeWidth * RIGHT);
        // Everything scales by height, e.g. a 400 px tall source drawn 200 px tall halves every
        // source width.
        float scale = (float) height / safeHeight;
        int start = Math.round(safeStart * scale);
        int end = Math.round((safeWidth - safeEnd) * scale);
        int tile = Math.max(1, Math.round((safeEnd - safeStart) * scale));

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect interior = new Rect(safeStart, 0, safeEnd, safeHeight);
        int parity = 0;
        // Tiles stop at the right cap and each is clipped there, so a partial last tile is cut
        // off; parity flips each pass so neighbours mirror each other around their centres.
        for (int x = start; x < width - end; x += tile, parity ^= 1) {
            canvas.save();
            canvas.clipRect(x, 0, width - end, height);
            if (parity != 0) {
                canvas.scale(-1f, 1f, x + tile / 2f, 0f);
            }
            canvas.drawBitmap(source, interior, new Rect(x, 0, x + tile, height),
                    paint);
            canvas.restore();
        }
        // The caps are drawn last, over any tile edge.
        canvas.drawBitmap(source, new Rect(0, 0, safeStart, safeHeight),
                new Rect(0, 0, start, height), paint);
        canvas.drawBitmap(source, new Rect(safeEnd, 0, safeWidth, safeHeight),
                new Rect(width - end, 0, width, height), paint);
        return out;
    }
}
