/*
 * Fills the shared clock and weather header of a widget's RemoteViews. It sizes the header and
 * text by width tier, colours the text for the Halloween or the default palette and sets the
 * header art. It also binds the clock and weather bubbles to WorkOpenActivity and writes the
 * current weather text. When GlassLook is on, each plain text view is hidden and swapped for an
 * ink twin of the same size, and the glass header art replaces any Halloween banner. The theme is
 * read once per render, so every colour choice matches.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.bravonor.frontpage.tablet.FrontWeatherJob;
import com.bravonor.frontpage.tablet.GlassLook;
import com.bravonor.frontpage.tablet.R;

final class SharedHeader {
    static void render(Context context, RemoteViews views, int widgetId,
                       int width, int height) {
        boolean halloween = "halloween".equals(ThemeSelection.get(context));
        views.setViewVisibility(R.id.work_open_fullscreen, View.GONE);
        // Header is 150 dp in wide layouts and 128 dp otherwise.
        views.setViewLayoutHeight(R.id.work_tablet_header_container,
                SharedGeometry.header(width, height), TypedValue.COMPLEX_UNIT_DIP);
        // Width tiers: 640 dp and above gives 48, 400 to 639 gives 40, and narrower gives 34.
        views.setTextViewTextSize(R.id.work_front_clock, TypedValue.COMPLEX_UNIT_DIP,
                width >= 640 ? 48 : width >= 400 ? 40 : 34);
        views.setTextViewTextSize(R.id.work_front_weather_temp,
                TypedValue.COMPLEX_UNIT_DIP, width >= 640 ? 36 : 28);
        views.setViewLayoutHeight(R.id.work_front_header_oval,
                SharedGeometry.header(width, height), TypedValue.COMPLEX_UNIT_DIP);
        // The banner is requested in pixels. For example, width 600 at density 2 gives 1200, and
        // the 128 dp header gives 256.
        if (halloween) {
            float density = context.getResources().getDisplayMetrics().density;
            views.setImageViewBitmap(R.id.work_theme_header, ThemeStore.load(context).banner(
                    Math.round(width * density),
                    Math.round(SharedGeometry.header(width, height) * density)));
        }
        // Runs after the Halloween block, so with both options on, this image overwrites the
        // banner.
        if (GlassLook.on(context)) views.setImageViewBitmap(R.id.work_theme_header,
                GlassLook.headerArt(context, width, Math.round(SharedGeometry.header(width, height))));
        for (int id : new int[]{R.id.work_front_ampm, R.id.work_front_date,
                R.id.work_front_weather_place}) views.setTextViewTextSize(id,
                TypedValue.COMPLEX_UNIT_DIP, width >= 640 ? 18 : 14);
        views.setTextViewTextSize(R.id.work_front_weather_age,
                TypedValue.COMPLEX_UNIT_DIP, width >= 640 ? 16 : 12);
        views.setTextColor(R.id.work_front_clock,
                halloween ? 0xFFFFC266 : Color.WHITE);
        views.setTextColor(R.id.work_front_ampm,
                halloween ? 0xFFF3D3A0 : 0xFFE5EDF7);
        views.setTextColor(R.id.work_front_date,
                halloween ? 0xFFF3D3A0 : Color.WHITE);
        views.setTextColor(R.id.work_front_weather_temp,
                halloween ? 0xFFF1ECFF : Color.WHITE);
        for (int id : new int[]{R.id.work_front_weather_place,
                R.id.work_front_weather_age})
            views.setTextColor(id, halloween ? 0xFFD6CBF5 : 0xFFD5E4F3);
        // Both actions use request code 0, so the distinct data URI per widget and target is what
        // keeps the clock and weather PendingIntents separate. Without it, FLAG_UPDATE_CURRENT
        // would replace one action's extras with the other's. The clock uses slot 6 and weather
        // uses slot 5.
        for (String target : new String[]{"clock", "weather"}) {
            PendingIntent action = PendingIntent.getActivity(
                    context, 0, new Intent(context, WorkOpenActivity.class)
                            .putExtra("widget", widgetId)
                            .putExtra("slot",
                                    target.equals("clock") ? 6 : 5)
                            .setData(Uri.parse("sharedheader://" + context.getPackageName()
                                    + "/" + widgetId + "/" + target)),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                    Build.VERSION.SDK_INT >= 35
                            ? ActivityOptions.makeBasic()
                            .setPendingIntentCreatorBackgroundActivityStartMode(
                                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                            .toBundle() : null);
            views.setOnClickPendingIntent(target.equals("clock")
                    ? R.id.work_front_clock_bubble : R.id.work_front_weather_bubble, action);
        }
        // Index 0 holds the temperature text and index 1 the age text.
        String[] weather = FrontWeatherJob.display(context);
        views.setTextViewText(R.id.work_front_weather_temp, weather[0]);
        views.setTextViewText(R.id.work_front_weather_age, weather[1]);
        // The spoken description combines both weather strings with a hint that tapping opens the
        // weather app.
        views.setContentDescription(R.id.work_front_weather_bubble,
                "River Falls weather " + weather[0] + ". " + weather[1] + ". Open weather app.");
        // The clock's ink size also depends on the header height. For example, a 700 by 700 widget
        // is not wide, so its header is 128 and the clock drops to 40 even though the width is at
        // least 640.
        if (GlassLook.on(context)) {
            for (int[] field : new int[][]{
                    {R.id.work_front_clock, R.id.work_front_clock_ink,
                            width >= 640 && SharedGeometry.header(width, height) >= 150 ? 48 : width >= 400 ? 40 : 34},
                    {R.id.work_front_ampm, R.id.work_front_ampm_ink, width >= 640 ? 18 : 14},
                    {R.id.work_front_date, R.id.work_front_date_ink, width >= 640 ? 18 : 14},
                    {R.id.work_front_weather_temp, R.id.work_front_weather_temp_ink, width >= 640 ? 36 : 28},
                    {R.id.work_front_weather_place, R.id.work_front_weather_place_ink, width >= 640 ? 18 : 14},
                    {R.id.work_front_weather_age, R.id.work_front_weather_age_ink, width >= 640 ? 16 : 12},
            }) {
                views.setViewVisibility(field[0], View.GONE);
                views.setViewVisibility(field[1], View.VISIBLE);
                views.setTextViewTextSize(field[1], TypedValue.COMPLEX_UNIT_DIP, field[2]);
            }
            // The weather values are copied into their ink twins so the visible copies show the
            // current reading.
            views.setTextViewText(R.id.work_front_weather_temp_ink, weather[0]);
            views.setTextViewText(R.id.work_front_weather_age_ink, weather[1]);
        }
    }
}
