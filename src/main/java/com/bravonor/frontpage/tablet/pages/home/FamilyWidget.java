/*
 * Renders a home-screen app widget of eleven tiles: eight sized sphere tiles followed by three
 * square footer tiles. Lifecycle callbacks schedule or cancel ArtJob and HomeWeatherJob. Updates,
 * option changes and package replacement all go through render, which pushes a fresh build result
 * to the manager. build picks the wide or normal layout from the widget size, styles the header
 * and surfaces from the loaded skin, then gives each tile a click PendingIntent and optional
 * artwork.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.bravonor.frontpage.tablet.AgentDock;
import com.bravonor.frontpage.tablet.ColorSpheres;
import com.bravonor.frontpage.tablet.R;
import com.bravonor.frontpage.tablet.ThemeSpheres;

public final class FamilyWidget extends AppWidgetProvider {
    /**
     * Order is load-bearing. Index i picks the destination and the request code 5100 + i, and it
     * also indexes ThemeClient.IDS. Indexes 0 to 7 are sphere tiles and 8 to 10 are footer tiles.
     */
    private static final int[] IDS = { R.id.home_house, R.id.home_calendar, R.id.home_tasks, R.id.home_chores,
            R.id.home_meals, R.id.home_lists, R.id.home_photos, R.id.home_finance,
            R.id.home_notes, R.id.home_timer, R.id.home_settings };

    public static void updateAll(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        ComponentName n = new ComponentName(c, FamilyWidget.class);
        for (int id : m.getAppWidgetIds(n)) render(c, m, id, m.getAppWidgetOptions(id));
    }

    /**
     * super dispatches the standard widget broadcasts to the callbacks below. After an app update,
     * jobs are rescheduled and every instance is rebuilt.
     */
    @Override public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) {
            ArtJob.schedule(c);
            ArtJob.refresh(c);
            updateAll(c);
        }
    }

    /**
     * Runs when the first instance is placed. onDisabled runs when the last instance is removed.
     */
    @Override public void onEnabled(Context c) {
        ArtJob.schedule(c);
        ArtJob.refresh(c);
        HomeWeatherJob.ensure(c);
    }
    @Override public void onDisabled(Context c) {
        ArtJob.cancel(c);
        HomeWeatherJob.cancel(c);
    }
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        // Jobs are scheduled only when there is at least one instance to update.
        if (ids.length > 0) ArtJob.schedule(c);
        for (int id : ids) render(c, m, id, m.getAppWidgetOptions(id));
    }
    /**
     * A resize delivers a new options bundle, so the layout and sizes are recomputed from it.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) {
        render(c, m, id, o);
    }

    static void render(Context c, AppWidgetManager m, int id, Bundle o) {
        m.updateAppWidget(id, build(c, id, o));
    }

    static RemoteViews build(Context c, int id, Bundle o) {
        int w = SharedGeometry.width(c, o);
        int h = SharedGeometry.height(c, o);
        RemoteViews v = new RemoteViews(c.getPackageName(), SharedGeometry.wide(w, h)
                ? R.layout.home_family_widget_wide : R.layout.home_family_widget);
        HomeWeatherJob.ensure(c);
        float size = SharedGeometry.diameter(w, h, 4, 56);
        ThemeSpheres.cell(w, h, 4);
        SharedHeader.render(c, v, id, w, h);
        ThemeStore.Skin skin = ThemeStore.load(c);
        skin.surfaces(v, w, h);

        for (int i = 0; i < IDS.length; i++) {
            // With no direct intent for a tile, it opens FamilyLinkActivity with a VIEW intent
            // carrying that tile's URL.
            Intent door = FamilyDestinations.door(c, i);
            if (door == null) {
                door = new Intent(c, FamilyLinkActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(FamilyDestinations.url(i)));
            }
            door.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            // On API 35 and above, the creator explicitly allows the PendingIntent to start an
            // activity from the background.
            if (Build.VERSION.SDK_INT >= 35)
                activityOptions.setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            // A separate request code per tile (5100 to 5110) keeps the eleven PendingIntents
            // distinct. FLAG_UPDATE_CURRENT refreshes an existing one with the new intent.
            PendingIntent pending = PendingIntent.getActivity(c, 5100 + i, door,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT,
                    activityOptions.toBundle());
            HalloweenClicks.bind(v, IDS[i], pending);
            // Only sphere tiles get colour, theme and the square diameter computed from the widget
            // size.
            if (i < 8) {
                ColorSpheres.bind(v, IDS[i], i); ThemeSpheres.apply(c, v, IDS[i]);
                v.setViewLayoutWidth(IDS[i], size, TypedValue.COMPLEX_UNIT_DIP);
                ThemeSpheres.backingWidth(c, v, IDS[i], size);
                v.setViewLayoutHeight(IDS[i], size, TypedValue.COMPLEX_UNIT_DIP);
            }

            // Sphere tiles show artwork only under a seasonal skin. Footer tiles always try the
            // skin image but have no ArtStore fallback.
            if (i < 8 && !skin.seasonal) continue;
            Bitmap art = skin.image(ThemeClient.IDS[i]) != null
                    ? skin.image(ThemeClient.IDS[i]) : i < 8 ? ArtStore.image(c, i)
                    : null;
            if (art == null) continue;
            // Bitmaps wider than 318 px are scaled to 318 by 318, which bounds the bitmap data
            // carried in the RemoteViews.
            if (art.getWidth() > 318) art = Bitmap.createScaledBitmap(art, 318, 318, true);
            v.setImageViewBitmap(IDS[i], art);
        }
        // Footer tiles get equal width and height from SharedGeometry.footer, so they stay square.
        for (int i = 8; i < IDS.length; i++) {
            v.setViewLayoutWidth(IDS[i], SharedGeometry.footer(w, 3), TypedValue.COMPLEX_UNIT_DIP);
            v.setViewLayoutHeight(IDS[i], SharedGeometry.footer(w, 3), TypedValue.COMPLEX_UNIT_DIP);
        }
        AgentDock.bind(c, v, w);
        return v;
    }
}
