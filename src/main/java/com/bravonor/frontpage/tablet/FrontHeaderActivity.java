/*
 * Handles taps on the header's clock and weather bubble. The clock kind opens the system alarms
 * screen and closes at once. Otherwise a saved weather app key is launched directly, unless the
 * intent asks to choose. When no app is saved, the launch fails, or choose is set, it shows a
 * short page with a picker and a weather refresh button. The picker stores the chosen key in the
 * front-weather-app preferences, which later onCreate calls read.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FrontHeaderActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        ThemeSurface.prepare(this);
        super.onCreate(savedInstanceState);
        if ("clock".equals(getIntent().getStringExtra("kind"))) {
            // Finishes after the attempt whether or not it worked, so this activity never stays on
            // screen for the clock.
            try { startActivity(new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)); }
            catch (ActivityNotFoundException exception) { Toast.makeText(this, "No clock app handles alarms on this phone.", Toast.LENGTH_LONG).show(); }
            finish(); return;
        }
        // The empty default means no app has been chosen, which skips the direct launch.
        SharedPreferences preferences = getSharedPreferences("front-weather-app", MODE_PRIVATE);
        String component = preferences.getString("component", "");
        // The choose extra forces the page even when an app is saved, so a stored choice can be
        // changed.
        if (!getIntent().getBooleanExtra("choose", false) && !component.isEmpty()) {
            try { FrontApps.launch(this, component); finish(); return; }
            catch (Exception ignored) { Toast.makeText(this, "Weather app unavailable. Choose a replacement.", Toast.LENGTH_LONG).show(); }
        }
        // These paddings are raw pixels, not dp.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24,40,24,24);
        TextView title = new TextView(this); title.setText("Weather bubble"); title.setTextSize(26); root.addView(title);
        TextView detail = new TextView(this); detail.setText("River Falls, WI \u00b7 \u00b0F\nWeather data by Open-Meteo (open-meteo.com). Uses the same fixed city as Family HQ, not this phone's location. Refreshes about hourly when Android allows. An observation time is always shown; saved or stale readings are labeled.\n\nChoose an installed weather app to open when you tap the bubble."); root.addView(detail);
        Button choose = new Button(this); choose.setText("Choose weather app"); choose.setOnClickListener(view -> pick()); root.addView(choose);
        // FrontWeatherJob.refresh returns whether a refresh was queued, and the toast reports that
        // result.
        Button refresh = new Button(this); refresh.setText("Refresh weather"); refresh.setOnClickListener(view -> Toast.makeText(this,
                FrontWeatherJob.refresh(this) ? "Refresh queued; requests are limited to every 15 minutes." : "Refresh could not be queued.",
                Toast.LENGTH_LONG).show()); root.addView(refresh);
        TextView selected = new TextView(this); String label = "Not selected";
        // Finds the label for the saved key; it stays Not selected when no installed app matches,
        // for example after the app is uninstalled.
        for (FrontApps.Entry entry : FrontApps.available(this)) if (entry.key().equals(component)) label = entry.label;
        selected.setText("Weather app: " + label); root.addView(selected); FrontUi.show(this, root);
    }
    /**
     * shown mirrors the adapter row for row, so a clicked position picks the right entry. Both are
     * refilled together on every query change.
     */
    private void pick() {
        List<FrontApps.Entry> all = FrontApps.available(this); List<FrontApps.Entry> shown = new ArrayList<>(all);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (FrontApps.Entry item : shown) adapter.add(item.label + "\n" + item.component.getPackageName());
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        SearchView search = new SearchView(this); search.setIconified(false); search.setQueryHint("Find your weather app"); body.addView(search);
        ListView list = new ListView(this); list.setAdapter(adapter); body.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Open weather with").setView(body).setNegativeButton("Cancel", null).create();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submitting does nothing extra, since filtering already happens as the text changes.
            @Override public boolean onQueryTextSubmit(String query) { return true; }
            @Override public boolean onQueryTextChange(String query) {
                shown.clear(); adapter.clear();
                // A case-insensitive substring match on label plus package using Locale.ROOT, so
                // the device language does not change the result; an empty query matches every
                // app.
                for (FrontApps.Entry item : all)
                    if ((item.label + " " + item.component.getPackageName()).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) { shown.add(item); adapter.add(item.label + "\n" + item.component.getPackageName()); }
                return true;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Saves the key and finishes, so the page closes once a choice is made.
            getSharedPreferences("front-weather-app", MODE_PRIVATE).edit().putString("component", shown.get(position).key()).apply();
            dialog.dismiss(); Toast.makeText(this, "Weather app selected", Toast.LENGTH_SHORT).show(); finish();
        });
        // Resized after show to full width and 80% of the screen height; a 1920 px tall screen
        // gives 1536 px.
        dialog.show(); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int)(getResources().getDisplayMetrics().heightPixels * 0.8));
    }
}
