package com.bravonor.frontpage.tablet;

import android.content.Context;

import java.io.IOException;

/** The selected theme preset, stored in shared preferences. */
final class ThemeSelection {
    static final String DEFAULT = "glass-look";

    static boolean valid(String preset) {
        // Custom themes count as valid only while CustomThemes still has them.
        return DEFAULT.equals(preset) || "halloween".equals(preset)
                || "clear-glass-black".equals(preset)
                || "woodland-glass".equals(preset)
                || "approved-glass".equals(preset)
                || "christmas".equals(preset) || "fall".equals(preset)
                || "spring".equals(preset) || "tropical".equals(preset)
                || "easter".equals(preset) || "packers".equals(preset)
                || "brewers".equals(preset)
                || CustomThemes.has(preset);
    }

    /** Returns the stored preset, or the default when it is no longer valid. */
    static String get(Context context) {
        // Settle the migration until the season flag has been written
        if (!context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE)
                .getBoolean("season-2026", false)) GlassMigration.settle(context);
        String preset = context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE)
                .getString("preset", DEFAULT);
        // A stored custom theme that has since been removed falls back to the default.
        return valid(preset) ? preset : DEFAULT;
    }

    /** Writes the preset and the migration flags in a single commit. */
    static void set(Context context, String preset) {
        if (!valid(preset)) throw new IllegalArgumentException("Unknown theme");
        // Held under the migration lock so the migration cannot interleave with this write;
        // commit() writes synchronously.
        synchronized (GlassMigration.LOCK) {
            context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE)
                    .edit().putString("preset", preset).putBoolean("season-2026", true)
                    .putBoolean("glass-migrated", true).commit();
        }
    }

    /** Commits the snapshot only when the migration is finished and the
     *  selection still equals the preset that was downloaded. */
    static void commit(Context context, String preset,
            ThemeClient.Snapshot snapshot) throws Exception {
        // The checks and the store share one lock, so the selection cannot change between the
        // check and the commit.
        synchronized (GlassMigration.LOCK) {
            if (!GlassMigration.finish(context)) {
                throw new IOException("The move to glass isn't finished");
            }
            if (!preset.equals(get(context))) {
                throw new IOException("Theme selection changed during download");
            }
            ThemeStore.commit(context, snapshot);
        }
    }

}
