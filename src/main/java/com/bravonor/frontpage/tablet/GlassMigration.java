/*
 * Moves the tablet theme selection to the Glass preset once, keeping the move recoverable after a
 * crash. settle fixes an initial preset. prefetch and ready make sure Glass and the current theme
 * are cached or accounted for. flip then stages each page's pointer and commits them, together
 * with the done flag and the previous preset, as pending MOVE entries in one write. finish copies
 * those entries into each page's prefs and clears them, while pointer lets readers see a pending
 * value first.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Client-side one-shot move from unreachable complete themes to Glass. */
public final class GlassMigration {
    /**
     * Besides the preset and flags, this file stores pending pointer fields keyed as MOVE/<page
     * prefs name>/<field>.
     */
    public static final String PREFS = "tablet-theme-selection";
    public static final String FLAG = "glass-migrated";
    public static final String PREVIOUS = "pre-glass-preset";
    public static final String MOVE = "glass-move";
    public static final String GONE = "glass-current-gone";
    public static final String PRESET = "glass-look";
    /**
     * Serializes settle, flip and the slow path of finish.
     */
    public static final Object LOCK = new Object();
    static final String[] PAGES = {
        "complete-theme", "home-complete-theme", "work-complete-theme"};
    /**
     * flip bumps epoch on entry and again on exit, so a value read before a flip differs from any
     * value read during or after it.
     */
    static volatile int epoch;
    static volatile boolean flipping;

    interface Write { boolean run(String reason, SharedPreferences.Editor editor); }
    interface Fetch { void get(String theme) throws Exception; }

    /**
     * The default writer commits synchronously and ignores the reason label; finish and flip treat
     * false as a failed write.
     */
    static Write write = (reason, editor) -> editor.commit();
    static Fetch fetch = theme -> {
        ThemeFlip.prefetch(theme);
        com.bravonor.frontpage.tablet.pages.home.ThemeFlip.prefetch(theme);
        com.bravonor.frontpage.tablet.pages.work.ThemeFlip.prefetch(theme);
    };

    public static final class Pointer {
        final String prefs;
        final String version;
        final String directory;
        final String name;

        public Pointer(String prefs, String version, String directory, String name) {
            this.prefs = prefs;
            this.version = version;
            this.directory = directory;
            this.name = name;
        }

        boolean commit(Context context) {
            return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                    .putString("version", version)
                    .putString("directory", directory)
                    .putString("name", name)
                    .commit();
        }
    }

    private GlassMigration() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean done(Context context) {
        return prefs(context).getBoolean(FLAG, false);
    }

    public static String previous(Context context) {
        return prefs(context).getString(PREVIOUS, null);
    }

    /** Settles the stored preset once, falling back to Glass when nothing was chosen. */
    public static void settle(Context context) {
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context);
            // Once the settled flag is stored, the preset is never recomputed here.
            if (prefs.getBoolean("season-2026", false)) return;
            String preset = prefs.getString("preset", null);
            String legacy = context.getSharedPreferences("complete-theme",
                    Context.MODE_PRIVATE).getString("name", "");
            // A valid stored preset wins; otherwise a non-empty legacy name is mapped through
            // initial, and only with neither does the selection fall back to PRESET.
            boolean current = ThemeSelection.valid(preset);
            if (current || !legacy.isEmpty()) {
                if (!current) preset = initial(legacy);
                prefs.edit().putString("preset", preset).putBoolean("season-2026", true).commit();
            } else {
                ThemeSelection.set(context, PRESET);
            }
        }
    }

    /**
     * For example "Woodland Glass" gives "woodland-glass", and any unlisted name gives
     * "halloween".
     */
    static String initial(String theme) {
        return switch (theme) {
            case "Christmas" -> "christmas";
            case "Clear Glass on Black" -> "clear-glass-black";
            case "Approved Glass" -> "approved-glass";
            case "Woodland Glass" -> "woodland-glass";
            default -> "halloween";
        };
    }

    /** Reads a pending moved pointer before the live one. */
    public static String pointer(Context context, String prefs, String key,
            String normal) {
        // Pending entries win until finish clears them, so readers already see the migrated
        // pointer before it is copied.
        String move = prefs(context).getString(MOVE + "/" + prefs + "/" + key, null);
        return move != null ? move
                : context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, normal);
    }

    /** Copy a committed move into the ordinary live pointers. */
    public static boolean finish(Context context) {
        SharedPreferences move = prefs(context);
        if (!move.getBoolean(MOVE, false)) return true;
        synchronized (LOCK) {
            // Rechecked under LOCK because another thread may have finished between the two reads.
            if (!move.getBoolean(MOVE, false)) return true;
            // Removals collect here but are committed only after every page copy succeeds, so a
            // failure keeps MOVE and all pending entries, and a retry rewrites the same values.
            SharedPreferences.Editor clear = move.edit().remove(MOVE);
            for (String name : PAGES) {
                String key = MOVE + "/" + name + "/";
                String directory = move.getString(key + "directory", null);
                if (directory == null) continue;
                SharedPreferences.Editor target = context.getSharedPreferences(name,
                        Context.MODE_PRIVATE).edit()
                        .putString("version", move.getString(key + "version", ""))
                        .putString("directory", directory)
                        .putString("name", move.getString(key + "name", ""));
                // Stops at the first failed page write; pages already copied keep their new values
                // until the retry.
                if (!write.run(name, target)) return false;
                clear.remove(key + "version").remove(key + "directory")
                        .remove(key + "name");
            }
            return write.run("clear", clear);
        }
    }

    static boolean ready(Context context) {
        String current = ThemeSelection.get(context);
        // Ready once Glass is fully cached and the current theme is cached, bundled, or was
        // recorded as gone by prefetch.
        return ThemeCache.complete(PRESET)
                && (ThemeCache.complete(current)
                || BundledThemes.local(current)
                || current.equals(prefs(context).getString(GONE, null)));
    }

    static void prefetch(Context context) throws Exception {
        fetch.get(PRESET);
        String current = ThemeSelection.get(context);
        if (BundledThemes.local(current)) return;
        try { fetch.get(current); }
        catch (ThemeCache.Gone gone) {
            prefs(context).edit().putString(GONE, current).commit();
        }
    }

    static boolean flip(Context context) throws Exception {
        synchronized (LOCK) {
            // Returns false without writing when already done or not yet ready, leaving the caller
            // to retry.
            if (done(context) || !ready(context)) return false;
            flipping = true;
            epoch++;
            try {
                List<Pointer> pointers = new ArrayList<>();
                ThemeFlip.stage(context, PRESET, pointers);
                com.bravonor.frontpage.tablet.pages.home.ThemeFlip.stage(context,
                        PRESET, pointers);
                com.bravonor.frontpage.tablet.pages.work.ThemeFlip.stage(context,
                        PRESET, pointers);
                String current = ThemeSelection.get(context);
                // One write sets the done flag, previous preset and pending pointers together, so
                // done never holds without the pointers to copy.
                SharedPreferences.Editor move = prefs(context).edit()
                        .putString(PREVIOUS, current)
                        .putString("preset", PRESET)
                        .putBoolean(FLAG, true)
                        .putBoolean("season-2026", true)
                        .putBoolean(MOVE, true);
                for (Pointer pointer : pointers) {
                    String key = MOVE + "/" + pointer.prefs + "/";
                    move.putString(key + "version", pointer.version)
                            .putString(key + "directory", pointer.directory)
                            .putString(key + "name", pointer.name);
                }
                // A failed write throws, and finally still resets flipping and bumps epoch.
                if (!write.run("move", move)) {
                    throw new IOException("Theme selection failed");
                }
                // If this copy fails, MOVE stays set for a later finish, such as the one in
                // GlassMigrationJob.ensure, and pointer keeps serving the pending values.
                finish(context);
            } finally {
                flipping = false;
                epoch++;
            }
            return true;
        }
    }
}
