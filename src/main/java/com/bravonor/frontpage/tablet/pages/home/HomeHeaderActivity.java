/*
 * Acts as the tap target for a home header bubble. With kind "clock" it opens the alarms screen
 * and closes. Otherwise it launches the saved weather app, unless the "choose" extra asks for
 * settings or the launch fails, and in those cases it shows a small settings screen. The picker
 * dialog stores the chosen entry's key in the same preferences the launch path reads, then
 * finishes the activity.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravonor.frontpage.tablet.FrontApps;
import com.bravonor.frontpage.tablet.GlassSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HomeHeaderActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        ThemeSurface.prepare(this);
        super.onCreate(saved);
        if ("clock".equals(getIntent().getStringExtra("kind"))) {
            try { startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS)); }
            catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, "No clock app handles alarms on this phone.", Toast.LENGTH_LONG).show();
            }
            // Finishes whether or not a clock app was found, so the clock case never shows this
            // activity's own screen.
            finish();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("home-home-weather-app", MODE_PRIVATE);
        // An empty string means no app has been chosen yet. The same preference file name and key
        // are written in pick(), so both must stay identical.
        String selected = prefs.getString("component", "");
        if (!getIntent().getBooleanExtra("choose", false) && !selected.isEmpty()) {
            // Any failure from launching falls through to the settings screen below, so the user
            // can pick a replacement.
            try { FrontApps.launch(this, selected); finish(); return; }
            catch (Exception ignored) { Toast.makeText(this, "Weather app unavailable. Choose a replacement.", Toast.LENGTH_LONG).show(); }
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 40, 24, 24);
        TextView title = new TextView(this);
        title.setText("Weather bubble");
        title.setTextSize(26);
        root.addView(title);
        TextView info = new TextView(this);
        info.setText("River Falls, WI · °F\nWeather data by Open-Meteo (open-meteo.com). Uses the same fixed city as Family HQ, not this phone's location. Refreshes about hourly when Android allows. An observation time is always shown; saved or stale readings are labeled.\n\nChoose an installed weather app to open when you tap the bubble.");
        root.addView(info);
        Button choose = new Button(this);
        choose.setText("Choose weather app");
        choose.setOnClickListener(v -> pick());
        root.addView(choose);
        Button refresh = new Button(this);
        refresh.setText("Refresh weather");
        refresh.setOnClickListener(v -> Toast.makeText(this, HomeWeatherJob.refresh(this)
                ? "Refresh queued; requests are limited to every 15 minutes."
                : "Refresh could not be queued.", Toast.LENGTH_LONG).show());
        root.addView(refresh);
        TextView current = new TextView(this);
        String name = "Not selected";
        // Keeps the label of the last entry whose key equals the saved one. If the saved app is no
        // longer listed, the label stays "Not selected".
        for (FrontApps.Entry entry : FrontApps.available(this))
            if (entry.key().equals(selected)) name = entry.label;
        current.setText("Weather app: " + name);
        root.addView(current);
        HomeUi.show(this, root);
    }

    private void pick() {
        List<FrontApps.Entry> source = FrontApps.available(this);
        // shown mirrors the adapter row for row, so a clicked position indexes the matching entry.
        // source keeps the full list for refiltering.
        List<FrontApps.Entry> shown = new ArrayList<>(source);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (FrontApps.Entry entry : shown) adapter.add(entry.label + "\n" + entry.component.getPackageName());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        SearchView search = new SearchView(this);
        search.setIconified(false);
        search.setQueryHint("Find your weather app");
        layout.addView(search);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        // Width -1 is MATCH_PARENT, and a zero height with weight 1 lets the list take the space
        // left under the search field.
        layout.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Open weather with")
                .setView(layout).setNegativeButton("Cancel", null).create();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String query) {
                shown.clear(); adapter.clear();
                for (FrontApps.Entry entry : source) {
                    String text = entry.label + " " + entry.component.getPackageName();
                    // Matches case-insensitively against the label plus the package name, so
                    // "weath" matches a label "Weather Pro". An empty query matches every entry
                    // and restores the full list.
                    if (text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                        shown.add(entry); adapter.add(entry.label + "\n" + entry.component.getPackageName());
                    }
                }
                return true;
            }
            // Submitting does nothing extra because the list already filters as each character is
            // typed.
            @Override public boolean onQueryTextSubmit(String query) { return true; }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            getSharedPreferences("home-home-weather-app", MODE_PRIVATE).edit()
                    .putString("component", shown.get(position).key()).apply();
            dialog.dismiss(); Toast.makeText(this, "Weather app selected", Toast.LENGTH_SHORT).show(); finish();
        });
        // Styling and sizing come after show(), once the dialog's window has been set up.
        dialog.show();
        GlassSurface.dialog(dialog);
        // Uses full width and 80% of the screen height, for example 1600 px on a display 2000 px
        // tall.
        dialog.getWindow().setLayout(-1, (int) (getResources().getDisplayMetrics().heightPixels * 0.8));
    }
}
