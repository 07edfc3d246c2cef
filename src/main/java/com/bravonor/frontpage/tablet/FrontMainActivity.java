/*
 * Settings home for the widget. An intent with the MAIN action forwards straight to
 * FullscreenDashboard, so the page is built only for other launches. The page offers a pin
 * request, theme actions, configure buttons for each placed widget, an artwork refresh and the
 * weather chooser. widgets and status are created in onCreate and filled by showWidgets and pin.
 * onResume checks widgets for null, so the forwarding path, which never creates them, skips that
 * work.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class FrontMainActivity extends Activity {
    private LinearLayout widgets;
    private TextView status;

    @Override public void onCreate(Bundle state) {
        ThemeSurface.prepare(this);
        super.onCreate(state);
        // Finishing right after the forward keeps this activity out of the back stack.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            startActivity(new Intent(this, FullscreenDashboard.class)); finish(); return; }
        ScrollView scroll = new ScrollView(this); LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24, 48, 24, 24); scroll.addView(root);
        TextView title = new TextView(this); title.setText("Front Page");
        title.setTextSize(28); root.addView(title);
        TextView intro = new TextView(this); intro.setText("Live clock, River Falls weather, seven app folders, direct Chrome search and four app shortcuts. Add this widget, then choose the apps for each sphere. Your selections stay on this phone.");
        root.addView(intro);
        Button add = new Button(this); add.setText("Add Front Page widget"); add.setOnClickListener(view -> pin()); root.addView(add);
        status = new TextView(this); root.addView(status);
        // ThemeActions adds its own controls to root at this point, between the status line and
        // the widget list.
        ThemeActions.add(this, root);
        widgets = new LinearLayout(this); widgets.setOrientation(LinearLayout.VERTICAL); root.addView(widgets);
        Button refresh = new Button(this); refresh.setText("Check placed widgets"); refresh.setOnClickListener(view -> showWidgets()); root.addView(refresh);
        Button artwork = new Button(this); artwork.setText("Refresh artwork");
        artwork.setOnClickListener(view -> { ThemeActions.refreshAll(this); boolean queued = true;
            status.setText(queued ? "Artwork refresh queued. Android runs it when a network is available." : "Artwork refresh could not be queued."); });
        root.addView(artwork);
        Button weatherApp = new Button(this); weatherApp.setText("Choose weather app / refresh weather");
        // Sets choose so that FrontHeaderActivity shows its page instead of launching the saved
        // weather app.
        weatherApp.setOnClickListener(view -> startActivity(new Intent(this, FrontHeaderActivity.class).putExtra("choose", true))); root.addView(weatherApp);
        TextView help = new TextView(this); help.setText("Clock and weather are included. Resize to fill the available home screen. You can also long-press the home screen, open Widgets, and choose Front Page - App Folders.\n\nUpdating Front Page keeps your folder choices. Screenshot presets add installed matches once. Use Edit apps to review or change them. The Google sphere opens Google Search directly in Chrome.\n\nVersion 1.12");
        root.addView(help); FrontUi.show(this, scroll);
    }
    /**
     * Redraws the widgets and rebuilds the list on each return, so widgets placed or removed in
     * the meantime show up.
     */
    @Override public void onResume() { super.onResume(); if (widgets != null) { FrontWidget.updateAll(this); showWidgets(); } }
    private void showWidgets() {
        AppWidgetManager manager = getSystemService(AppWidgetManager.class);
        int[] ids = manager.getAppWidgetIds(new ComponentName(this, FrontWidget.class));
        // Cleared first so repeated checks do not pile up duplicate buttons.
        widgets.removeAllViews(); status.setText(ids.length == 0 ? "No Front Page widget placed yet." : ids.length + " Front Page widget(s) available.");
        for (int id : ids) { Button button = new Button(this); button.setText("Configure Front Page " + id);
            // Each button captures its own id, which FrontConfigActivity receives as the standard
            // widget id extra.
            button.setOnClickListener(view -> startActivity(new Intent(this, FrontConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))); widgets.addView(button); }
    }
    private void pin() {
        AppWidgetManager manager = getSystemService(AppWidgetManager.class); ComponentName provider = new ComponentName(this, FrontWidget.class);
        // When the launcher does not support pin requests, the user is pointed to the widgets
        // picker instead.
        if (!manager.isRequestPinAppWidgetSupported()) { status.setText("Use your launcher's Widgets picker and choose Front Page - App Folders."); return; }
        try {
            // Passes no configuration and no callback; the result only says whether the launcher
            // accepted the request, not that a widget was placed.
            boolean requested = manager.requestPinAppWidget(provider, null, null);
            status.setText(requested ? "Confirm Add in your launcher. Then return here to configure the new Front Page widget." : "The launcher did not accept the request. Use its Widgets picker and choose Front Page.");
        } catch (RuntimeException exception) { status.setText("Placement could not start. Use your launcher's Widgets picker and choose Front Page."); }
    }
}
