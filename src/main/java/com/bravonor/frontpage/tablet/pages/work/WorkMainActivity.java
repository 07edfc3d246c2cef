/*
 * Builds the setup screen for the work page widget entirely in code: a title, help text, an
 * add-widget button, and one configure button per placed widget instance. It then hands the panel
 * to WorkUi.show, which handles insets, theming and the content view. ThemeSurface.prepare runs
 * before super.onCreate. WorkWidget.updateAll redraws every placed instance each time this screen
 * is created.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class WorkMainActivity extends Activity
{
    @Override public void onCreate(Bundle state)
    {
        ThemeSurface.prepare(this);
        super.onCreate(state);
        WorkWidget.updateAll(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(24, 32, 24, 24);
        TextView title = new TextView(this);
        title.setText("Work Page Tablet 1.0");
        title.setTextSize(28);
        panel.addView(title);
        TextView help = new TextView(this);
        help.setText("Add Work Page from Smart Launcher's widgets, then open this app and choose Configure widget to select the five apps and their work profiles. The Colony sphere opens the protected Colony web app. This is separate from Home and Front Page.");
        panel.addView(help);
        AppWidgetManager m = getSystemService(AppWidgetManager.class);
        ComponentName provider = new ComponentName(this, WorkWidget.class);
        Button add = new Button(this);
        add.setText("Add Work Page widget");
        // Pinning depends on launcher support. When requestPinAppWidget is unsupported, a toast
        // gives manual steps instead. The two nulls mean no preset extras and no success callback.
        add.setOnClickListener(v -> { if (m.isRequestPinAppWidgetSupported()) m.requestPinAppWidget(provider, null, null); else
            Toast.makeText(this, "Long press the home screen and select Widgets → Work Page.", Toast.LENGTH_LONG).show(); });
        panel.addView(add);
        // Adds one button per bound instance of this provider, and each button passes its id as
        // the widget extra to WorkConfigActivity. With no widget placed, only the add button
        // remains.
        for (int id : m.getAppWidgetIds(provider))
        {
            Button settings = new Button(this);
            settings.setText("Configure widget " + id);
            settings.setOnClickListener(v -> startActivity(new Intent(this, WorkConfigActivity.class).putExtra("widget", id)));
            panel.addView(settings);
        }
        // Theme actions are appended after the configure buttons, so they appear below them.
        ThemeActions.add(this, panel);
        WorkUi.show(this, panel);
    }
}
