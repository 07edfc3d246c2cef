/*
 * Fills each preset slot of a widget once from FrontSeedModel.TARGETS and then runs the card
 * repair once, recording each step with a per-widget marker in a private preferences file. The
 * installed-app list is built only when some step still has to run and is then reused. Each slot's
 * unresolved targets are stored as a newline-joined report, which report reads back.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FrontSeed {
    /**
     * Class-level synchronization keeps two concurrent calls from both seeing a marker unset and
     * seeding the same slot twice.
     */
    static synchronized void ensure(Context context, int widgetId) {
        // Ids of zero or below are ignored.
        if (widgetId <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE);
        List<FrontSeedModel.App> apps = null;
        for (Map.Entry<Integer, List<FrontSeedModel.Target>> entry : FrontSeedModel.TARGETS.entrySet()) {
            int slot = entry.getKey();
            String marker = widgetId + ":preset-v1:" + slot;
            // A set marker means this slot was seeded before, so selections the user has edited
            // since are left alone.
            if (prefs.getBoolean(marker, false)) continue;
            if (apps == null) {
                apps = new ArrayList<>();
                for (FrontApps.Entry app : FrontApps.available(context)) {
                    apps.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
                }
            }
            // The stored selection is passed as current, so existing picks survive behind the
            // newly matched apps.
            FrontSeedModel.Result result = FrontSeedModel.resolve(FrontApps.selected(context, widgetId, slot), apps, entry.getValue());
            // Selection, marker and report go into one edit, so the marker is not recorded apart
            // from the data it guards.
            prefs.edit()
                    .putString(widgetId + ":" + slot, FrontModel.encode(result.chosen, slot))
                    .putBoolean(marker, true)
                    .putString(widgetId + ":preset-report:" + slot, String.join("\n", result.unresolved))
                    .apply();
        }

        // The repair has its own marker, so it still runs once for widgets whose slots were seeded
        // before the repair existed.
        String repairMarker = widgetId + ":preset-repair-v1.2";
        if (!prefs.getBoolean(repairMarker, false)) {
            if (apps == null) {
                apps = new ArrayList<>();
                for (FrontApps.Entry app : FrontApps.available(context)) {
                    apps.add(new FrontSeedModel.App(app.key(), app.component.getPackageName(), app.label));
                }
            }
            // Slot 4 is the bank folder and slot 6 the phone folder, following the order of
            // FrontModel.IDS.
            FrontPresetRepair.Result repair = FrontPresetRepair.repair(
                    false,
                    FrontApps.selected(context, widgetId, 4),
                    report(context, widgetId, 4),
                    report(context, widgetId, 6),
                    apps);
            prefs.edit()
                    .putString(widgetId + ":4", FrontModel.encode(repair.bank, 4))
                    .putString(widgetId + ":preset-report:4", repair.bankReport)
                    .putString(widgetId + ":preset-report:6", repair.phoneReport)
                    .putBoolean(repairMarker, true)
                    .apply();
        }
    }

    static String report(Context context, int widgetId, int slot) {
        return context.getSharedPreferences("front-folders-local", Context.MODE_PRIVATE)
                .getString(widgetId + ":preset-report:" + slot, "");
    }
}
