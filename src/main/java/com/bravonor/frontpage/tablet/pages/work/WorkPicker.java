/*
 * Shows a dialog for choosing which available app-and-profile entry a widget slot launches, with a
 * search box that filters the list as the user types. Two lists are kept: all holds every entry,
 * and shown holds the filtered subset whose positions match the adapter rows. The one-element
 * chosen array carries the current key between the listeners. Save writes only a non-empty key,
 * Clear writes an empty key, and both redraw the widgets; every button and a cancel call done.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Work-page app and profile picker with filtered selection. */
final class WorkPicker
{
    static void show(Activity activity, int widget, int slot, Runnable done)
    {
        List<WorkApps.Entry> all = WorkApps.available(activity);
        List<WorkApps.Entry> shown = new ArrayList<>(all);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
            android.R.layout.simple_list_item_single_choice);
        for (WorkApps.Entry entry : shown) adapter.add(entry.display(activity));
        // A single-element array lets the lambdas below reassign the key. It starts as the saved
        // key, which is empty when nothing is saved.
        String[] chosen = {WorkApps.selected(activity, widget, slot)};
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView migration = new TextView(activity);
        migration.setText("Choose this app and profile once for the combined launcher. "
            + "Choices saved in the old Work app stay there; they were not imported.");
        body.addView(migration);
        SearchView search = new SearchView(activity);
        search.setIconified(false);
        search.setQueryHint("Find app and profile");
        body.addView(search);
        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        // Height 0 with weight 1 makes the list fill the space left under the text and search box.
        body.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // Checks the row of the saved entry; if no entry's key matches, no row is checked.
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).key().equals(chosen[0]))
            list.setItemChecked(i, true);
        // slot must be 5 or a valid model slot, because 5 has its own title and any other value
        // indexes LABELS.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(slot == 5 ? "Weather app" : WorkModel.LABELS[slot])
            .setView(body)
            .setPositiveButton("Save", (ui, which) ->
            {
                // Pressing Save with no row tapped and nothing saved writes nothing; it does not
                // clear the slot.
                if (!chosen[0].isEmpty()) { WorkApps.save(activity, widget, slot, chosen[0]);
                    WorkWidget.updateAll(activity); }
                done.run();
            })
            .setNeutralButton("Clear", (ui, which) -> { WorkApps.save(activity, widget, slot, "");
                WorkWidget.updateAll(activity); done.run(); })
            .setNegativeButton("Cancel", (ui, which) -> done.run()).create();
        dialog.setOnCancelListener(ui -> done.run());
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override public boolean onQueryTextSubmit(String query) { return true; }
            @Override public boolean onQueryTextChange(String query)
            {
                // Each query rebuilds shown and the adapter together so row positions keep
                // matching shown indexes. Typing "mail" keeps only entries whose display text
                // contains it, ignoring case. chosen keeps its value even when its row is filtered
                // out and is rechecked when it reappears.
                shown.clear(); adapter.clear(); list.clearChoices();
                for (WorkApps.Entry entry : all) if (entry.display(activity).toLowerCase(Locale.ROOT)
                    .contains(query.toLowerCase(Locale.ROOT))) { shown.add(entry); adapter.add(entry.display(activity));
                        if (entry.key().equals(chosen[0])) list.setItemChecked(shown.size() - 1, true); }
                return true;
            }
        });
        // Maps the tapped position through shown, not all, so the key stays right while a filter
        // is active.
        list.setOnItemClickListener((parent, view, position, id) -> chosen[0] = shown.get(position).key());
        dialog.show();
        // Makes the dialog full width and 80 percent of the screen height; a 2000-pixel-high
        // display gives a 1600-pixel dialog.
        dialog.getWindow().setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.8));
    }
}
