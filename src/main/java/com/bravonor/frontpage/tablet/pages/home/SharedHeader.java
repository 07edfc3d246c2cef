/*
 * Fills the home widget's clock and weather header in a RemoteViews. render sizes the header and
 * its text from the dp width and height through SharedGeometry, and uses Halloween colours and
 * banner art when ThemeSelection reports that theme. It wires taps on the clock and weather
 * bubbles to HomeHeaderActivity and writes the weather strings from FrontWeatherJob.display. When
 * GlassLook is on, each plain text view is swapped for its ink twin at the same size.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.bravonor.frontpage.tablet.FrontWeatherJob;
import com.bravonor.frontpage.tablet.GlassLook;
import com.bravonor.frontpage.tablet.R;

/** Clock and weather top panel drawn into the home widget. */
final class SharedHeader {

    static void render(Context context, RemoteViews views, int id,
            int width, int height) {
        boolean halloween = "halloween".equals(ThemeSelection.get(context));
        views.setViewVisibility(R.id.home_open_fullscreen, android.view.View.GONE);
        views.setViewLayoutHeight(R.id.home_tablet_header_container, SharedGeometry.header(width, height), TypedValue.COMPLEX_UNIT_DIP);

        // Text size steps with width: 700 dp gives a 48 dp clock, 500 gives 40 and 360 gives 34.
        views.setTextViewTextSize(R.id.home_front_clock, TypedValue.COMPLEX_UNIT_DIP,
                width >= 640 ? 48 : width >= 400 ? 40 : 34);
        views.setTextViewTextSize(R.id.home_front_weather_temp, TypedValue.COMPLEX_UNIT_DIP,
                width >= 640 ? 36 : 28);
        views.setViewLayoutHeight(R.id.home_front_header_oval, SharedGeometry.header(width, height),
                TypedValue.COMPLEX_UNIT_DIP);
        if (halloween) {
            float density = context.getResources().getDisplayMetrics().density;
            // The banner is sized in pixels from dp, so 800 dp wide with a 150 dp header at
            // density 2 asks for 1600×300.
            views.setImageViewBitmap(R.id.home_theme_header,
                    ThemeStore.load(context).banner(
                            Math.round(width * density), Math.round(SharedGeometry.header(width, height) * density)));
        }
        // This is set after the Halloween banner on the same view, so when both are active the
        // glass art is what shows.
        if (GlassLook.on(context)) {
            views.setImageViewBitmap(R.id.home_theme_header, GlassLook.headerArt(
                    context, width, Math.round(SharedGeometry.header(width, height))));
        }
        int[] labelIds = {R.id.home_front_ampm, R.id.home_front_date,
                R.id.home_front_weather_place};
        for (int labelId : labelIds) {
            views.setTextViewTextSize(labelId, TypedValue.COMPLEX_UNIT_DIP, width >= 640 ? 18 : 14);
        }
        views.setTextViewTextSize(R.id.home_front_weather_age, TypedValue.COMPLEX_UNIT_DIP,
                width >= 640 ? 16 : 12);
        views.setTextColor(R.id.home_front_clock, halloween ? 0xFFFFC266 : 0xffffffff);
        views.setTextColor(R.id.home_front_ampm, halloween ? 0xFFF3D3A0 : 0xffe5edf7);
        views.setTextColor(R.id.home_front_date, halloween ? 0xFFF3D3A0 : 0xffffffff);
        views.setTextColor(R.id.home_front_weather_temp, halloween ? 0xFFF1ECFF : 0xffffffff);
        int[] weatherIds = {R.id.home_front_weather_place,
                R.id.home_front_weather_age};
        for (int weatherId : weatherIds) {
            views.setTextColor(weatherId, halloween ? 0xFFD6CBF5 : 0xffd5e4f3);
        }

        String[] kinds = {"clock", "weather"};
        for (String kind : kinds) {
            Intent intent = new Intent(context, HomeHeaderActivity.class)
                    .putExtra("kind", kind);
            // The data URI makes each widget id and kind a distinct intent, so the two
            // PendingIntents that share request code 0 stay separate, and FLAG_UPDATE_CURRENT
            // refreshes only the extras of its own match.
            intent.setData(Uri.parse("sharedheader://" + context.getPackageName()
                    + "/" + id + "/" + kind));
            Bundle clickOptions = null;
            // From API 35 the options let this PendingIntent's creator start the activity from the
            // background; older releases pass null options.
            if (Build.VERSION.SDK_INT >= 35) {
                clickOptions = ActivityOptions.makeBasic()
                        .setPendingIntentCreatorBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        .toBundle();
            }
            views.setOnClickPendingIntent(kind.equals("clock")
                            ? R.id.home_front_clock_bubble : R.id.home_front_weather_bubble,
                    PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                            clickOptions));
        }
        // weather[0] goes to the temperature view and weather[1] to the age view, and both also
        // feed the bubble's spoken description.
        String[] weather = FrontWeatherJob.display(context);
        views.setTextViewText(R.id.home_front_weather_temp, weather[0]);
        views.setTextViewText(R.id.home_front_weather_age, weather[1]);
        views.setContentDescription(R.id.home_front_weather_bubble,
                "River Falls weather " + weather[0] + ". "
                        + weather[1] + ". Open weather app.");
        if (GlassLook.on(context)) {
            // The glass clock size repeats the plain steps except at width 640 and above, where 48
            // needs the 150 dp wide header, so 700×700 gets header 128 and a size of 40.
            int[][] glassRows = {
                    {R.id.home_front_clock, R.id.home_front_clock_ink,
                            width >= 640 ? (SharedGeometry.header(width, height) >= 150 ? 48 : width >= 400 ? 40 : 34) : (width >= 400 ? 40 : 34)},
                    {R.id.home_front_ampm, R.id.home_front_ampm_ink, width >= 640 ? 18 : 14},
                    {R.id.home_front_date, R.id.home_front_date_ink, width >= 640 ? 18 : 14},
                    {R.id.home_front_weather_temp, R.id.home_front_weather_temp_ink,
                            width >= 640 ? 36 : 28},
                    {R.id.home_front_weather_place, R.id.home_front_weather_place_ink,
                            width >= 640 ? 18 : 14},
                    {R.id.home_front_weather_age, R.id.home_front_weather_age_ink,
                            width >= 640 ? 16 : 12}};
            // Each row holds the plain id, the ink id and a text size; the plain view is hidden
            // and its twin is shown at that size.
            for (int[] row : glassRows) {
                views.setViewVisibility(row[0], android.view.View.GONE);
                views.setViewVisibility(row[1], android.view.View.VISIBLE);
                views.setTextViewTextSize(row[1], TypedValue.COMPLEX_UNIT_DIP, row[2]);
            }
            // The ink twins are separate views, so they need their own copies of the weather
            // strings set above.
            views.setTextViewText(R.id.home_front_weather_temp_ink, weather[0]);
            views.setTextViewText(R.id.home_front_weather_age_ink, weather[1]);
        }
    }
}
