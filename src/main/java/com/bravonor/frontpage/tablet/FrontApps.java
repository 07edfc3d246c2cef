/*
 * Finds launchable activities, keeps per-widget and per-slot app selections in a private
 * preferences file, and starts a chosen app. available asks the package manager for launcher
 * activities, keeps only enabled and exported ones keyed by flattened component name, and sorts
 * them by label. selected, save and delete share the key form widget:slot and leave encoding and
 * validation to FrontModel. launch looks a key up in a fresh available list, so only apps that are
 * still listed can be started.
 */
package com.bravonor.frontpage.tablet;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FrontApps {
    public static final class Entry {
        public final ComponentName component; public final String label;
        Entry(ComponentName n, String l) { component = n; label = l; }
        public String key() { return component.flattenToString(); }
    }

    public static List<Entry> available(Context c) {
        Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Keyed by flattened name, so a component reported twice keeps one entry: the last one
        // seen.
        Map<String, Entry> s = new LinkedHashMap<>();
        for (ResolveInfo r : c.getPackageManager().queryIntentActivities(q, 0)) {
            ActivityInfo a = r.activityInfo;
            if (a == null || !a.exported || !a.enabled || !a.applicationInfo.enabled) continue;
            ComponentName n = new ComponentName(a.packageName, a.name);
            s.put(n.flattenToString(), new Entry(n, r.loadLabel(c.getPackageManager()).toString()));
        }
        List<Entry> out = new ArrayList<>(s.values());
        // Labels compare case-insensitively, so "mail" and "Mail" tie and the component key
        // decides, which keeps the order fixed.
        out.sort(Comparator.comparing((Entry e) -> e.label, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Entry::key));
        return out;
    }

    /**
     * A missing key reads as "[]" and decodes to an empty list; a bad slot or malformed stored
     * text also gives an empty list.
     */
    static List<String> selected(Context c, int widget, int slot) {
        String raw = c.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE)
                .getString(widget + ":" + slot, "[]");
        return FrontModel.decode(raw, slot);
    }

    /**
     * Widget ids of zero or below are rejected. encode throws on a bad slot, too many values or an
     * invalid key before anything is written.
     */
    static void save(Context c, int widget, int slot, Collection<String> values) {
        if (widget <= 0)
            throw new IllegalArgumentException();
        c.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE).edit()
                .putString(widget + ":" + slot, FrontModel.encode(values, slot)).apply();
    }

    /**
     * Removes every slot of one widget by prefix. The colon keeps widget 1 from matching keys of
     * widget 12, such as "12:3".
     */
    static void delete(Context c, int widget) {
        SharedPreferences preferences = c.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet())
            if (key.startsWith(widget + ":")) editor.remove(key);
        editor.apply();
    }

    /**
     * Throws ActivityNotFoundException when the key is not in the current list. NEW_TASK is added
     * because the context may not be an activity.
     */
    public static void launch(Context c, String key) throws Exception {
        Entry target = null;
        for (Entry a : available(c)) if (a.key().equals(key)) { target = a; break; }
        if (target == null) throw new ActivityNotFoundException();
        c.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(target.component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }
}
