/*
 * Lists launchable apps across the user's profiles, stores which app each widget slot shows in the
 * work-work-selections preferences under widgetId:slot keys, and starts the chosen app. available
 * builds Entry objects whose key combines the profile serial number and the component name. save
 * and selected store and read that key, and launch looks it up again in a fresh list, so an app
 * removed since it was saved fails with ActivityNotFoundException.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class WorkApps {
    static final class Entry {
        final LauncherActivityInfo info; final UserHandle user; final long serial; final String label;
        Entry(LauncherActivityInfo info, long serial) { this.info = info; user = info.getUser(); this.serial = serial;
            label = info.getLabel().toString(); }
        String key() { return WorkModel.key(serial, info.getComponentName().flattenToString()); }
        /**
         * Apps from the calling process's own profile get a suffix so they can be told apart from
         * copies in other profiles.
         */
        String name() { return user.equals(android.os.Process.myUserHandle()) ? label + " — This profile" : label; }
        String display(Context c) { return name() + "\n" + info.getComponentName().getPackageName(); }
    }

    static List<Entry> available(Context context) {
        LauncherApps launcher = context.getSystemService(LauncherApps.class);
        UserManager users = context.getSystemService(UserManager.class);
        List<Entry> entries = new ArrayList<>();
        for (UserHandle user : launcher.getProfiles()) {
            // A negative serial skips the profile. The catch is per profile, so one profile that
            // throws does not drop the others. The app's own package is left out of every profile.
            try { long serial = users.getSerialNumberForUser(user); if (serial < 0) continue;
                for (LauncherActivityInfo info : launcher.getActivityList(null, user)) {
                    if (info.getComponentName().getPackageName().equals(context.getPackageName())) continue;
                    entries.add(new Entry(info, serial)); }
            } catch (SecurityException | IllegalStateException ignored) {}
        }
        // Ties on label, for example the same app in two profiles, are ordered by key, so the list
        // order stays stable.
        entries.sort(Comparator.comparing((Entry e) -> e.label, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::key));
        return entries;
    }

    static String selected(Context context, int appWidgetId, int slot) {
        return context.getSharedPreferences("work-work-selections", Context.MODE_PRIVATE).getString(appWidgetId + ":" + slot, "");
    }

    static void save(Context context, int appWidgetId, int slot, String key) {
        // Slot 5 is accepted in addition to the slots WorkModel.validSlot allows, and a widget id
        // of zero or below is rejected.
        if (appWidgetId <= 0 || !(WorkModel.validSlot(slot) || slot == 5))
            throw new IllegalArgumentException();
        SharedPreferences prefs = context.getSharedPreferences("work-work-selections", Context.MODE_PRIVATE);
        prefs.edit().putString(appWidgetId + ":" + slot, key).apply();
    }

    static void delete(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("work-work-selections", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The prefix includes the colon, so deleting widget 1 removes 1:0 but not 12:0.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(appWidgetId + ":")) editor.remove(key);
        editor.apply();
    }

    static void launch(Context context, String selected) {
        Entry match = available(context).stream().filter(e -> e.key().equals(selected)).findFirst().orElse(null);
        if (match == null) throw new ActivityNotFoundException();
        // Null source bounds and options start the activity with default launch settings in the
        // entry's own profile.
        context.getSystemService(LauncherApps.class).startMainActivity(match.info.getComponentName(), match.user,
                null, null);
    }

    static void seed(Context context, int appWidgetId) {}
}
