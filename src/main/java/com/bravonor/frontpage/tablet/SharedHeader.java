/*
 * Fills the widget header's RemoteViews: sizes and colors of the clock, date and weather labels by
 * width and theme, the header art, and click targets for the clock and weather bubbles. It also
 * writes the weather text from FrontWeatherJob.display. When GlassLook is on, each plain label is
 * hidden and its ink twin is shown with the same size and text.
 */
package com.bravonor.frontpage.tablet;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** Renders the widget header: clock, weather and theme art. */
final class SharedHeader {
    static void render(Context context, RemoteViews views, int appWidgetId, int widthPx, int minHeightPx) {
        // The theme choice sets the halloween banner and the label color palette below.
        boolean halloween = "halloween".equals(ThemeSelection.get(context));
        views.setViewVisibility(R.id.open_fullscreen, View.GONE);
        views.setViewLayoutHeight(R.id.tablet_header_container, SharedGeometry.header(widthPx, minHeightPx), TypedValue.COMPLEX_UNIT_DIP);
        // Digit sizes scale with the widget width.
        views.setTextViewTextSize(R.id.front_clock, TypedValue.COMPLEX_UNIT_DIP,
                widthPx >= 640 ? 48f : widthPx >= 400 ? 40f : 34f);
        views.setTextViewTextSize(R.id.front_weather_temp, TypedValue.COMPLEX_UNIT_DIP,
                widthPx >= 640 ? 36f : 28f);
        views.setViewLayoutHeight(R.id.front_header_oval, SharedGeometry.header(widthPx, minHeightPx), TypedValue.COMPLEX_UNIT_DIP);
        if (halloween) {
            float d = context.getResources().getDisplayMetrics().density;
            // The header height is in dp, so both sides are multiplied by density to size the
            // banner bitmap in pixels.
            views.setImageViewBitmap(R.id.theme_header,
                    ThemeStore.load(context).banner(Math.round(widthPx * d), Math.round(SharedGeometry.header(widthPx, minHeightPx) * d)));
        }
        // This runs after the halloween banner, so the glass art replaces it when both apply.
        if (GlassLook.on(context)) {
            views.setImageViewBitmap(R.id.theme_header,
                    GlassLook.headerArt(context, widthPx, Math.round(SharedGeometry.header(widthPx, minHeightPx))));
        }
        for (int labelId : new int[] { R.id.front_ampm, R.id.front_date, R.id.front_weather_place }) {
            views.setTextViewTextSize(labelId, TypedValue.COMPLEX_UNIT_DIP, widthPx >= 640 ? 18f : 14f);
        }
        views.setTextViewTextSize(R.id.front_weather_age, TypedValue.COMPLEX_UNIT_DIP, widthPx >= 640 ? 16f : 12f);
        views.setTextColor(R.id.front_clock, halloween ? 0xffffc266 : 0xffffffff);
        views.setTextColor(R.id.front_ampm, halloween ? 0xfff3d3a0 : 0xffe5edf7);
        views.setTextColor(R.id.front_date, halloween ? 0xfff3d3a0 : 0xffffffff);
        views.setTextColor(R.id.front_weather_temp, halloween ? 0xfff1ecff : 0xffffffff);
        for (int labelId : new int[] { R.id.front_weather_place, R.id.front_weather_age }) {
            views.setTextColor(labelId, halloween ? 0xffd6cbf5 : 0xffd5e4f3);
        }
        // Each kind gets a data URI holding the widget id and kind. This keeps the request-code-0
        // PendingIntents distinct, so FLAG_UPDATE_CURRENT does not merge them across kinds or
        // widgets.
        for (String kind : new String[] { "clock", "weather" }) {
            Intent intent = new Intent(context, FrontHeaderActivity.class).putExtra("kind", kind);
            intent.setData(Uri.parse("sharedheader://" + context.getPackageName() + "/" + appWidgetId + "/" + kind));
            // On API 35 and later, the creator opts in to background activity starts, and older
            // versions pass no options.
            Bundle options = Build.VERSION.SDK_INT >= 35
                    ? ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle()
                    : null;
            views.setOnClickPendingIntent(kind.equals("clock") ? R.id.front_clock_bubble : R.id.front_weather_bubble,
                    PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, options));
        }
        // Index 0 is the temperature text and index 1 is the age text. Both are reused for the ink
        // twins below.
        String[] weather = FrontWeatherJob.display(context);
        views.setTextViewText(R.id.front_weather_temp, weather[0]);
        views.setTextViewText(R.id.front_weather_age, weather[1]);
        views.setContentDescription(R.id.front_weather_bubble,
                "River Falls weather " + weather[0] + ". " + weather[1] + ". Open weather app.");
        if (GlassLook.on(context)) {
            // Swap each label for its ink twin: {plain view, ink view, text size in dp}.
            int[][] ink = {
                    { R.id.front_clock, R.id.front_clock_ink,
                            widthPx >= 640 && SharedGeometry.header(widthPx, minHeightPx) >= 150f ? 48 : widthPx >= 400 ? 40 : 34 },
                    { R.id.front_ampm, R.id.front_ampm_ink, widthPx >= 640 ? 18 : 14 },
                    { R.id.front_date, R.id.front_date_ink, widthPx >= 640 ? 18 : 14 },
                    { R.id.front_weather_temp, R.id.front_weather_temp_ink, widthPx >= 640 ? 36 : 28 },
                    { R.id.front_weather_place, R.id.front_weather_place_ink, widthPx >= 640 ? 18 : 14 },
                    { R.id.front_weather_age, R.id.front_weather_age_ink, widthPx >= 640 ? 16 : 12 },
            };
            for (int[] pair : ink) {
                views.setViewVisibility(pair[0], View.GONE);
                views.setViewVisibility(pair[1], View.VISIBLE);
                views.setTextViewTextSize(pair[1], TypedValue.COMPLEX_UNIT_DIP, pair[2]);
            }
            // Only the weather texts are copied here.
            views.setTextViewText(R.id.front_weather_temp_ink, weather[0]);
            views.setTextViewText(R.id.front_weather_age_ink, weather[1]);
        }
    }
}
