/*
 * Keeps the chosen preset in shared preferences and guards theme commits against a change of
 * selection. valid accepts a fixed list of names plus custom themes. get settles the glass
 * migration while it is unmarked, then returns the saved preset or DEFAULT. set and commit both
 * run under GlassMigration.LOCK.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;

import com.bravonor.frontpage.tablet.CustomThemes;
import com.bravonor.frontpage.tablet.GlassMigration;

import java.io.IOException;

final class ThemeSelection {
    static final String DEFAULT = "glass-look";

    static boolean valid(String preset) {
        return DEFAULT.equals(preset) || "halloween".equals(preset) || "clear-glass-black".equals(preset)
                || "woodland-glass".equals(preset) || "approved-glass".equals(preset)
                || "christmas".equals(preset) || "fall".equals(preset) || "spring".equals(preset)
                || "tropical".equals(preset) || "easter".equals(preset) || "packers".equals(preset)
                || "brewers".equals(preset) || CustomThemes.has(preset);
    }

    static String get(Context context) {
        // GlassMigration.settle runs on each read until set stores the season flag.
        if (!context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE).getBoolean("season-2026", false)) GlassMigration.settle(context);
        String saved = context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE).getString("preset", DEFAULT);
        return valid(saved) ? saved : DEFAULT; }
    static void set(Context context, String preset) {
        if (!valid(preset)) throw new IllegalArgumentException("Unknown theme");
        synchronized (GlassMigration.LOCK) {
            // commit() writes synchronously and sets both migration flags, so later reads skip
            // settle.
            context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE).edit().putString("preset", preset)
                    .putBoolean("season-2026", true).putBoolean("glass-migrated", true).commit(); }
    }

    /** Commits the snapshot only if the glass migration is finished and the selection is still the given preset. */
    static void commit(Context context, String preset, ThemeClient.Snapshot snapshot) throws Exception {
        // Holding the lock across the checks and ThemeStore.commit keeps set from changing the
        // selection between them.
        synchronized (GlassMigration.LOCK) { if (!GlassMigration.finish(context))
                throw new IOException("The move to glass isn't finished"); if (!preset.equals(get(context)))
                    throw new IOException("Theme selection changed during download"); ThemeStore.commit(context, snapshot); }
    }
}
