/*
 * Binds one click action to a view, and for six work tiles also binds it to the tile's Halloween
 * label.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import com.bravonor.frontpage.tablet.R;

final class HalloweenClicks {
    static void bind(RemoteViews views, int viewId, PendingIntent action) {
        views.setOnClickPendingIntent(viewId, action);
        // Each check is independent, so a viewId outside these six gets only the base binding, and
        // a tile plus its label fire the same PendingIntent.
        if (viewId == R.id.work_work_teams) views.setOnClickPendingIntent(R.id.work_halloween_label_work_teams, action);
        if (viewId == R.id.work_work_mail) views.setOnClickPendingIntent(R.id.work_halloween_label_work_mail, action);
        if (viewId == R.id.work_work_people) views.setOnClickPendingIntent(R.id.work_halloween_label_work_people, action);
        if (viewId == R.id.work_work_cloud) views.setOnClickPendingIntent(R.id.work_halloween_label_work_cloud, action);
        if (viewId == R.id.work_work_contacts) views.setOnClickPendingIntent(R.id.work_halloween_label_work_contacts, action);
        if (viewId == R.id.work_work_colony) views.setOnClickPendingIntent(R.id.work_halloween_label_work_colony, action);
    }
}
