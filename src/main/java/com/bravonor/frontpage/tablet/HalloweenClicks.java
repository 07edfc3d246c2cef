/*
 * Sets a front-page click intent on a view and, for the eight front ids listed, also on the
 * matching Halloween label view, so the label fires the same intent as the front view. Any other
 * id gets only the first binding.
 */
package com.bravonor.frontpage.tablet;

import android.app.PendingIntent;
import android.widget.RemoteViews;

/** Mirrors front-page clicks onto the matching Halloween label views. */
final class HalloweenClicks {
    static void bind(RemoteViews views, int id, PendingIntent intent) {
        // Always bound first, so callers may pass any id.
        views.setOnClickPendingIntent(id, intent);
        if (id == R.id.front_ai) views.setOnClickPendingIntent(
                R.id.halloween_label_front_ai, intent);
        if (id == R.id.front_markets) views.setOnClickPendingIntent(
                R.id.halloween_label_front_markets, intent);
        if (id == R.id.front_docs) views.setOnClickPendingIntent(
                R.id.halloween_label_front_docs, intent);
        if (id == R.id.front_settings) views.setOnClickPendingIntent(
                R.id.halloween_label_front_settings, intent);
        if (id == R.id.front_bank) views.setOnClickPendingIntent(
                R.id.halloween_label_front_bank, intent);
        if (id == R.id.front_media) views.setOnClickPendingIntent(
                R.id.halloween_label_front_media, intent);
        if (id == R.id.front_phone) views.setOnClickPendingIntent(
                R.id.halloween_label_front_phone, intent);
        if (id == R.id.front_google) views.setOnClickPendingIntent(
                R.id.halloween_label_front_google, intent);
    }
}
