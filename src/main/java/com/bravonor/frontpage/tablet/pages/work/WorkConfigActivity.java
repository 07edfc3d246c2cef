package com.bravonor.frontpage.tablet.pages.work;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Options of a Work Page widget, or of the launcher's Work page: its apps and profiles, and the theme. */
public final class WorkConfigActivity extends Activity
{
    private int widget;

    @Override public void onCreate(Bundle state)
    {
        ThemeSurface.prepare(this);
        super.onCreate(state);
        // Every caller sends "widget": the launcher's options intent, WorkMainActivity and the widget.
        widget = getIntent().getIntExtra("widget", AppWidgetManager.INVALID_APPWIDGET_ID);
        if (!WorkWidget.valid(this, widget)) { finish(); return; }
        show();
        // Opened for one sphere: its picker comes up at once.
        int slot = getIntent().getIntExtra("slot", -1);
        if (state == null && (WorkModel.validSlot(slot) || slot == 5)) WorkPicker.show(this, widget, slot, this::show);
    }

    /** Rebuilt after every pick so each row shows the current choice. */
    private void show()
    {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(24, 32, 24, 24);
        TextView title = new TextView(this);
        title.setText(widget == FullscreenDashboard.DASHBOARD_ID ? "Work Page" : "Work Page widget " + widget);
        title.setTextSize(28);
        panel.addView(title);
        TextView help = new TextView(this);
        help.setText("Select the five apps and their work profiles, and the app the weather opens. "
            + "The Colony sphere opens the protected Colony web app.");
        panel.addView(help);
        List<WorkApps.Entry> apps = WorkApps.available(this);
        for (int i = 0; i <= 5; i++)
        {
            int slot = i;
            String key = WorkApps.selected(this, widget, slot);
            String chosen = key.isEmpty() ? "choose app" : "unavailable";
            for (WorkApps.Entry entry : apps) if (entry.key().equals(key)) chosen = entry.name();
            Button row = new Button(this);
            row.setText((slot == 5 ? "Weather app" : WorkModel.LABELS[slot]) + ": " + chosen);
            WorkUi.pill(this, row);
            row.setOnClickListener(v -> WorkPicker.show(this, widget, slot, this::show));
            panel.addView(row);
        }
        TextView status = new TextView(this);
        status.setText(ThemeStatus.message(this));
        panel.addView(status);
        ThemeActions.add(this, panel);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        WorkUi.show(this, scroll);
    }
}
