/*
 * Turns the widget's option bundle into dp sizes: in landscape, width takes the max width and
 * height the min height, and in portrait the reverse, falling back to the min sizes and then to
 * 400 and 600. header, diameter and footer derive the header panel height and icon sizes from
 * these, and wide chooses between the broad and narrow layouts.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/** Width-aware sizing for the drawn header and launcher face. */
final class SharedGeometry {

    static int width(Context context, Bundle options) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        return landscape
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400))
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
    }

    static int height(Context context, Bundle options) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        return landscape
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600)
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600));
    }

    static float header(int widthDp, int heightDp) {
        return wide(widthDp, heightDp) ? 150 : 128;
    }

    static float diameter(int widthDp, int heightDp, int visibleIcons, int gap) {
        // For example, 800×600 with 4 visible icons is wide, with header 150 and a 4×2 grid; the
        // width budget is 776/4−16 = 178 and the height budget is (600−24−150−88)/2−16 = 153, so
        // the result is 153, kept within 48..240.
        int across = wide(widthDp, heightDp) ? (visibleIcons == 3 ? 3 : 4) : 2;
        int down = wide(widthDp, heightDp) ? 2 : 4;
        float widthBudget = (widthDp - 24f) / across - 16f;
        float heightBudget = (heightDp - 24 - header(widthDp, heightDp) - 88f) / down - 16f;
        return Math.max(48f, Math.min(240f, Math.min(widthBudget, heightBudget)));
    }

    static float footer(int widthDp, int icons) {
        return Math.max(48f, Math.min(72f, (widthDp - 24f) / icons - 8f));
    }

    static boolean wide(int widthDp, int heightDp) {
        // 700×640 is not wide, because 700 is under 640×1.1 = 704.
        return widthDp >= 640 && widthDp >= heightDp * 1.1f;
    }
}
