package com.bravonor.frontpage.tablet.pages.home;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import com.bravonor.frontpage.tablet.R;

final class HalloweenClicks {
    /**
     * The viewId parameter is a view id. Each of the eight artwork tiles also has a separate label
     * view that gets the same tap target; footer tiles bind only the tile itself.
     */
    static void bind(RemoteViews v, int viewId, PendingIntent pending) {
        v.setOnClickPendingIntent(viewId, pending);
        if (viewId == R.id.home_house) v.setOnClickPendingIntent(R.id.home_halloween_label_house, pending);
        if (viewId == R.id.home_calendar) v.setOnClickPendingIntent(R.id.home_halloween_label_calendar, pending);
        if (viewId == R.id.home_tasks) v.setOnClickPendingIntent(R.id.home_halloween_label_tasks, pending);
        if (viewId == R.id.home_chores) v.setOnClickPendingIntent(R.id.home_halloween_label_chores, pending);
        if (viewId == R.id.home_meals) v.setOnClickPendingIntent(R.id.home_halloween_label_meals, pending);
        if (viewId == R.id.home_lists) v.setOnClickPendingIntent(R.id.home_halloween_label_lists, pending);
        if (viewId == R.id.home_photos) v.setOnClickPendingIntent(R.id.home_halloween_label_photos, pending);
        if (viewId == R.id.home_finance) v.setOnClickPendingIntent(R.id.home_halloween_label_finance, pending);
    }
}
