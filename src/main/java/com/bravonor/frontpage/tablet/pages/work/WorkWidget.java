/*
 * App widget provider for the work page. It renders five app spheres plus two fixed destination
 * spheres into RemoteViews, all sized from the current widget options, and attaches PendingIntents
 * that open WorkOpenActivity with a widget and slot. updateAll, onUpdate and option changes all go
 * through render, which calls build. Enabling the widget schedules the art and weather jobs,
 * disabling cancels them, and deleting instances deletes each one's saved choices.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.bravonor.frontpage.tablet.AgentDock;
import com.bravonor.frontpage.tablet.ColorSpheres;
import com.bravonor.frontpage.tablet.R;
import com.bravonor.frontpage.tablet.ThemeSpheres;

public final class WorkWidget extends AppWidgetProvider
{
    /**
     * Sphere view ids in slot order: index i here is slot i in WorkModel and is the slot passed to
     * the click intent.
     */
    static final int[] VIEWS = {R.id.work_work_teams, R.id.work_work_mail,
        R.id.work_work_people, R.id.work_work_cloud, R.id.work_work_contacts};
    static boolean valid(Context context, int widget)
    {
        // Reserved id that is always accepted without a bound widget.
        if (widget == FullscreenDashboard.DASHBOARD_ID) return true;
        AppWidgetProviderInfo info = context.getSystemService(AppWidgetManager.class).getAppWidgetInfo(widget);
        // Accepts an id only if it is bound to this provider class. An unknown id gives null info
        // and returns false.
        return info != null && new ComponentName(context, WorkWidget.class).equals(info.provider);
    }

    public static void updateAll(Context context)
    {
        AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
        // Calls onUpdate on a fresh provider instance directly, without a broadcast. With no
        // placed widgets the id array is empty, so nothing renders and no jobs are scheduled.
        new WorkWidget().onUpdate(context, manager, manager.getAppWidgetIds(
            new ComponentName(context, WorkWidget.class)));
    }

    @Override public void onEnabled(Context context) { WorkArtJob.schedule(context);
        WorkArtJob.refresh(context); WorkWeatherJob.ensure(context); }

    @Override public void onDisabled(Context context) { WorkArtJob.cancel(context); WorkWeatherJob.cancel(context); }

    @Override public void onDeleted(Context context, int[] ids)
    { for (int id : ids) WorkApps.delete(context, id); }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids)
    {
        // Jobs are ensured only when at least one id is being updated.
        if (ids.length > 0) { WorkArtJob.schedule(context); WorkWeatherJob.ensure(context); }
        for (int id : ids) render(context, manager, id, manager.getAppWidgetOptions(id));
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
        int id, Bundle options)
    { render(context, manager, id, options); }

    static PendingIntent click(Context context, int widget, int slot, boolean settings)
    {
        Intent intent = new Intent(context, settings ? WorkConfigActivity.class : WorkOpenActivity.class)
            .setData(Uri.parse("workpage://widget/" + widget + "/" + slot))
            .putExtra("widget", widget).putExtra("slot", slot);
        Bundle options = null;
        // On API 35 and up, background activity start is granted through the options bundle; on
        // older versions the bundle stays null.
        if (Build.VERSION.SDK_INT >= 35)
            options = ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle();
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE keeps the receiver from altering it.
        return PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, options);
    }

    static void render(Context context, AppWidgetManager manager, int id, Bundle options)
    {
        manager.updateAppWidget(id, build(context, id, options));
    }

    static RemoteViews build(Context context, int id, Bundle options)
    {
        // Called before the selected lookups in the loop below.
        WorkApps.seed(context, id);
        int width = SharedGeometry.width(context, options);
        int height = SharedGeometry.height(context, options);
        RemoteViews views = new RemoteViews(context.getPackageName(),
            SharedGeometry.wide(width, height) ? R.layout.work_work_widget_wide
                : R.layout.work_work_widget);
        SharedHeader.render(context, views, id, width, height);
        ThemeStore.Skin skin = ThemeStore.load(context);
        skin.surfaces(views, width, height);
        // One diameter in dp is applied to all seven spheres so they stay the same size.
        float geometryDiameter = SharedGeometry.diameter(width, height, 3, 0);
        ThemeSpheres.cell(width, height, 4);
        for (int i = 0; i < VIEWS.length; i++)
        {
            ColorSpheres.bind(views, VIEWS[i], i);
            // Seasonal art replaces a sphere's image only when the skin has a bitmap for that
            // slot's theme id; otherwise nothing is replaced here.
            if (skin.seasonal && skin.image(ThemeClient.IDS[i]) != null)
                views.setImageViewBitmap(VIEWS[i], skin.image(ThemeClient.IDS[i]));
            ThemeSpheres.apply(context, views, VIEWS[i]);
            views.setViewLayoutWidth(VIEWS[i], geometryDiameter, TypedValue.COMPLEX_UNIT_DIP);
            ThemeSpheres.backingWidth(context, views, VIEWS[i], geometryDiameter);
            views.setViewLayoutHeight(VIEWS[i], geometryDiameter, TypedValue.COMPLEX_UNIT_DIP);
            HalloweenClicks.bind(views, VIEWS[i], click(context, id, i, false));
            // The description starts as the model label and switches to the name of the available
            // entry whose key equals the saved key. If no entry matches, the model label stays.
            String label = WorkModel.LABELS[i];
            String selected = WorkApps.selected(context, id, i);
            for (WorkApps.Entry entry : WorkApps.available(context))
                if (entry.key().equals(selected)) label = entry.name();
            views.setContentDescription(VIEWS[i], label);
        }
        // The colony sphere gets the shared diameter, its own click slot, and color index 1.
        views.setViewLayoutWidth(R.id.work_work_colony, geometryDiameter,
            TypedValue.COMPLEX_UNIT_DIP);
        ThemeSpheres.backingWidth(context, views, R.id.work_work_colony, geometryDiameter);
        views.setViewLayoutHeight(R.id.work_work_colony, geometryDiameter,
            TypedValue.COMPLEX_UNIT_DIP);
        HalloweenClicks.bind(views, R.id.work_work_colony, click(context, id, ColonyDestination.SLOT, false));
        views.setContentDescription(R.id.work_work_colony, "Colony");
        ColorSpheres.bind(views, R.id.work_work_colony, 1);
        if (skin.seasonal && skin.image("colony") != null)
            views.setImageViewBitmap(R.id.work_work_colony, skin.image("colony"));
        ThemeSpheres.apply(context, views, R.id.work_work_colony);
        views.setViewLayoutWidth(R.id.work_bas3d, geometryDiameter, TypedValue.COMPLEX_UNIT_DIP);
        ThemeSpheres.backingWidth(context, views, R.id.work_bas3d, geometryDiameter);
        views.setViewLayoutHeight(R.id.work_bas3d, geometryDiameter, TypedValue.COMPLEX_UNIT_DIP);
        // Both the bas3d sphere and its label open the prototype slot.
        views.setOnClickPendingIntent(R.id.work_bas3d,
            click(context, id, PrototypeDestination.SLOT, false));
        views.setOnClickPendingIntent(R.id.work_bas3d_label, click(context, id, PrototypeDestination.SLOT, false));
        // The image resource comes from ThemeSpheres.art, which is given the bas3d_sphere
        // drawable.
        views.setImageViewResource(R.id.work_bas3d,
            ThemeSpheres.art(context, R.id.work_bas3d, R.drawable.bas3d_sphere));
        ThemeSpheres.apply(context, views, R.id.work_bas3d);
        AgentDock.bind(context, views, width);
        return views;
    }
}
