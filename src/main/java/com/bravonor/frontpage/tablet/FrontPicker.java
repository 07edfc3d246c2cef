/*
 * Shows a dialog for choosing which installed apps fill one widget slot, with a search box that
 * filters the list. The working selection is a set seeded from the stored choice and changed by
 * list clicks. Each query change runs refresh, which rebuilds the visible entries and re-derives
 * their check marks from that set. Save passes the set to FrontApps.save and Clear saves an empty
 * list, each then running the done callback. Cancel leaves storage untouched.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FrontPicker {
    static void show(Activity activity, int widgetId, int slot, Runnable done) {
        List<FrontApps.Entry> all = FrontApps.available(activity);
        List<FrontApps.Entry> visible = new ArrayList<>();
        // Insertion order is kept, so newly ticked apps are saved after the ones already stored.
        LinkedHashSet<String> selected = new LinkedHashSet<>(FrontApps.selected(activity, widgetId, slot));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(16, 8, 16, 8);

        SearchView search = new SearchView(activity);
        search.setIconifiedByDefault(false);
        search.setQueryHint("Find an installed app");
        content.addView(search);

        ListView list = new ListView(activity);
        // Folder slots 0 to 7 allow many ticks, while the shortcut slots from 8 up allow exactly
        // one.
        list.setChoiceMode(slot < 8 ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        // Full width, 340 dp tall, converted to pixels with the screen density.
        content.addView(list, new LinearLayout.LayoutParams(-1, Math.round(340 * activity.getResources().getDisplayMetrics().density)));

        Runnable refresh = () -> {
            visible.clear();
            String query = search.getQuery().toString().toLowerCase(Locale.ROOT);
            ArrayList<String> labels = new ArrayList<>();

            // Labels shared by several apps get the package name appended, so two apps both
            // labelled Mail show as Mail (a.one) and Mail (a.two). Counts cover all apps, not just
            // matches, so the suffix stays even when the query leaves only one of them visible.
            Map<String, Integer> labelCounts = new HashMap<>();
            for (FrontApps.Entry candidate : all) {
                labelCounts.put(candidate.label, labelCounts.getOrDefault(candidate.label, 0) + 1);
            }

            for (FrontApps.Entry entry : all) {
                String packageName = entry.component.getPackageName();
                // An empty query matches every app, because every string contains the empty
                // string.
                if (!entry.label.toLowerCase(Locale.ROOT).contains(query) && !packageName.toLowerCase(Locale.ROOT).contains(query)) continue;
                visible.add(entry);
                String suffix = labelCounts.get(entry.label) > 1 ? " (" + packageName + ")" : "";
                labels.add(entry.label + suffix);
            }

            list.setAdapter(new ArrayAdapter<>(activity,
                    slot < 8 ? android.R.layout.simple_list_item_multiple_choice
                            : android.R.layout.simple_list_item_single_choice, labels));

            // A new adapter has just replaced the rows, and positions shift with every query, so
            // check marks are rebuilt from the selected set rather than kept from the old list.
            list.clearChoices();
            for (int i = 0; i < visible.size(); i++) {
                list.setItemChecked(i, selected.contains(visible.get(i).key()));
            }
        };

        // ListView updates the row's checked state before calling this listener, so isItemChecked
        // already reports the state after the click.
        list.setOnItemClickListener((parent, view, position, id) -> {
            String key = visible.get(position).key();
            // In single-choice slots a click replaces whatever was chosen before.
            if (slot >= 8) {
                selected.clear();
            } else if (!list.isItemChecked(position)) {
                selected.remove(key);
                return;
            } else if (selected.size() >= 48) {
                list.setItemChecked(position, false);
                Toast.makeText(activity, "Up to 48 apps per folder", Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(key);
        });
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) { return false; }
            public boolean onQueryTextChange(String query) { refresh.run(); return true; }
        });

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(FrontModel.LABELS[slot] + (slot < 8 ? " \u00b7 choose apps" : " \u00b7 choose one app"))
                .setView(content)
                .setPositiveButton("Save", (d, w) -> { FrontApps.save(activity, widgetId, slot, selected); done.run(); })
                .setNeutralButton("Clear", (d, w) -> { FrontApps.save(activity, widgetId, slot, Collections.emptyList()); done.run(); })
                .setNegativeButton("Cancel", null)
                .create();
        // Fills the list once before showing, since the query listener fires only on later
        // changes.
        refresh.run();
        dialog.show();
    }
}
