/*
 * Configuration screen for the home widget, also opened for the full-screen dashboard id. It
 * rejects ids that are not this app's widget, shows a status drawn from the preferences
 * ThemeStore.commit writes, and offers theme actions, an artwork refresh, a status check and Done.
 * Every visit schedules the artwork job, asks for an immediate refresh and redraws all widgets.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravonor.frontpage.tablet.GlassSurface;

import java.text.DateFormat;
import java.util.Date;

public final class WidgetConfigActivity extends Activity {
    private TextView status;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Reads the status and success time that ThemeStore.commit stores in "home-art", plus the last
     * recorded tap; a success time of 0 means no check has completed yet.
     */
    private void showStatus() {
        status.setText("Version 0.24\n"
                + getSharedPreferences("home-art", MODE_PRIVATE)
                        .getString("status", "Using bundled artwork"));
        String last = getSharedPreferences("home-widget-taps", MODE_PRIVATE)
                .getString("last", "");
        if (!last.isEmpty()) status.append("\nLast tap: " + last);
        long success = getSharedPreferences("home-art", MODE_PRIVATE)
                .getLong("success", 0);
        if (success > 0) {
            status.append("\nLast artwork check: "
                    + DateFormat.getDateTimeInstance().format(new Date(success)));
        }
    }

    @Override public void onCreate(Bundle state) {
        // The style overlay must be on the theme before any view is created.
        ThemeSurface.prepare(this);
        super.onCreate(state);
        // Starts as cancelled so that leaving without Done cancels the widget placement; the
        // second call adds the id to that result.
        setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        setResult(RESULT_CANCELED, new Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        AppWidgetProviderInfo info = getSystemService(AppWidgetManager.class)
                .getAppWidgetInfo(widgetId);
        // The dashboard id is accepted as is; any other id must be valid and belong to
        // FamilyWidget, or the screen closes with the cancelled result.
        if (widgetId != FullscreenDashboard.DASHBOARD_ID
                && (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || info == null
                        || !new ComponentName(this, FamilyWidget.class).equals(
                                info.provider))) {
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 64, 32, 48);
        scroll.addView(layout);

        TextView help = new TextView(this);
        help.setTextSize(20);
        String instruction = "Home widget\n\n"
                + "Tap a sphere to open its page. To return here, long-press the "
                + "widget and choose its settings or edit option.\n";
        help.setText(instruction);
        layout.addView(help);

        status = new TextView(this);
        status.setTextSize(16);
        layout.addView(status);

        ThemeActions.add(this, layout);

        Button refresh = new Button(this);
        refresh.setText("Refresh artwork now");
        layout.addView(refresh);
        refresh.setOnClickListener(v -> {
            // refresh reports whether the job was queued; the result arrives later, so the status
            // is only re-read here.
            boolean queued = ArtJob.refresh(this);
            showStatus();
            status.append(queued ? "\nRefresh queued; tap Check status for the result."
                    : "\nRefresh could not be queued. Try again when connected.");
        });

        Button refreshWidget = new Button(this);
        refreshWidget.setText("Check status");
        layout.addView(refreshWidget);
        refreshWidget.setOnClickListener(v -> {
            // Redraws all widgets before re-reading the stored status.
            FamilyWidget.updateAll(this);
            showStatus();
        });

        Button done = new Button(this);
        done.setText("Done");
        layout.addView(done);
        done.setOnClickListener(v -> {
            FamilyWidget.updateAll(this);
            // Only Done returns OK with the widget id.
            setResult(RESULT_OK, new Intent().putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            finish();
        });
        ArtJob.schedule(this);
        ArtJob.refresh(this);
        FamilyWidget.updateAll(this);
        showStatus();
        // Theming runs on the finished tree before it is shown, so decorate reaches every view
        // added above.
        ThemeSurface.apply(this, scroll);
        GlassSurface.apply(this, scroll);
        setContentView(scroll);
    }

    @Override public void onResume() {
        super.onResume();
        // status is null when onCreate closed the screen early, so there is nothing to refresh.
        if (status != null) {
            FamilyWidget.updateAll(this);
            showStatus();
        }
    }
}
