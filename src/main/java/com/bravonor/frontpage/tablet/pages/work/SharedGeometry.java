/*
 * Computes the dashboard's dp sizes from widget options and orientation: the header height, the
 * tile diameter and the footer size.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

final class SharedGeometry {
    /**
     * Landscape prefers the maximum width, and portrait the minimum width. A missing value
     * defaults to 400.
     */
    static int width(Context context, Bundle options) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400))
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
    }

    /**
     * Mirrors width(): landscape takes the minimum height, portrait the maximum. A missing value
     * defaults to 600.
     */
    static int height(Context context, Bundle options) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600)
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600));
    }

    static float header(int width, int height) {
        return wide(width, height) ? 150f
                : 128f;
    }

    /**
     * Example for 800 by 600, which is wide: 4 columns, 2 rows and a 150 header give
     * min(776/4-16=178, (600-24-150-88)/2-16=153) = 153. The result is then clamped to the range
     * 48 to 240.
     */
    static float diameter(int width, int height, int maximum, int launcherSize) {
        int columns = wide(width, height)
                ? 4 : 2;
        int rows = wide(width, height)
                ? 2 : 4;
        float size = Math.min(
                (width - 24f) / columns - 16f,
                (height - 24 - header(width, height) - 88f) / rows - 16f);
        return Math.max(48f, Math.min(240f, size));
    }

    /**
     * For example, width 800 with maximum 6 gives 776/6-8 ≈ 121, which is clamped to 72.
     */
    static float footer(int width, int maximum) {
        return Math.max(48f, Math.min(72f, (width - 24f) / maximum - 8f));
    }

    /**
     * Both conditions must hold. For example, 700 by 640 is not wide, because 700 is less than 640
     * × 1.1 = 704.
     */
    static boolean wide(int width, int height) {
        return width >= 640 && width >= height * 1.1f;
    }
}
