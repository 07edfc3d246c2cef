/*
 * Reads the widget's reported size from its options Bundle and derives header height, tile
 * diameter and footer size. wide decides between the two-row and four-row layouts that header and
 * diameter both depend on.
 */
package com.bravonor.frontpage.tablet;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

/** Widget size and layout geometry. */
final class SharedGeometry {
    /**
     * Landscape reads the max width, falling back to the min width and then 400. Portrait reads
     * only the min width, and height mirrors this.
     */
    static int width(Context context, Bundle options) {
        if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400));
        }
        return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
    }

    static int height(Context context, Bundle options) {
        if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600);
        }
        return options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600));
    }

    /** Header band height in dp: taller on wide layouts. */
    static float header(int widthPx, int minHeightPx) {
        return wide(widthPx, minHeightPx) ? 150f : 128f;
    }

    /**
     * For example, width 1000, height 800 and span 4 is wide, so byWidth is 976/4-16=228 and
     * byHeight is (800-24-150-88)/2-16=253. The result is 228, clamped to 48..240.
     */
    static float diameter(int widthPx, int minHeightPx, int span, int gap) {
        int columns = wide(widthPx, minHeightPx) ? (span == 3 ? 3 : 4) : 2;
        int rows = wide(widthPx, minHeightPx) ? 2 : 4;
        float byWidth = (widthPx - 24f) / columns - 16f;
        float byHeight = (minHeightPx - 24 - header(widthPx, minHeightPx) - 88f) / rows - 16f;
        return Math.max(48f, Math.min(240f, Math.min(byWidth, byHeight)));
    }

    static float footer(int widthPx, int columns) {
        // For example, width 424 with 4 columns gives 92, clamped to 72.
        return Math.max(48f, Math.min(72f, (widthPx - 24f) / columns - 8f));
    }

    static boolean wide(int widthPx, int minHeightPx) {
        // wide needs at least 640 and a width at least 1.1 times the height, so 640 by 600 is not
        // wide.
        return widthPx >= 640 && widthPx >= minHeightPx * 1.10f;
    }
}
