/*
 * Keeps the chosen theme preset in private preferences, limited to the named presets and any theme
 * CustomThemes has. Writes to the preset and snapshot commits are guarded by GlassMigration.LOCK.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravonor.frontpage.tablet.CustomThemes;
import com.bravonor.frontpage.tablet.GlassMigration;

import java.io.IOException;

final class ThemeSelection {
  static final String DEFAULT = "glass-look";

  static boolean valid(String preset) {
    return DEFAULT.equals(preset) || "halloween".equals(preset) || "clear-glass-black".equals(preset) || "woodland-glass".equals(preset) || "approved-glass".equals(preset) || "christmas".equals(preset) || "fall".equals(preset) || "spring".equals(preset) || "tropical".equals(preset) || "easter".equals(preset) || "packers".equals(preset) || "brewers".equals(preset) || CustomThemes.has(preset);
  }

  static String get(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE);
    // The migration settle step runs on every read until the season flag is written, which set
    // also does.
    if (!prefs.getBoolean("season-2026", false)) GlassMigration.settle(context);
    // A stored preset that is no longer valid, such as a custom theme CustomThemes no longer has,
    // falls back to DEFAULT.
    String preset = context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE).getString("preset", DEFAULT); return valid(preset) ? preset : DEFAULT;
  }

  static void set(Context context, String preset) {
    if (!valid(preset)) throw new IllegalArgumentException("Unknown theme");
    // commit writes synchronously, so a later get sees the new preset and both flags at once.
    synchronized (GlassMigration.LOCK) { context.getSharedPreferences("tablet-theme-selection", Context.MODE_PRIVATE).edit().putString("preset", preset).putBoolean("season-2026", true).putBoolean("glass-migrated", true).commit(); }
  }

  static void commit(Context context, String preset, ThemeClient.Snapshot snapshot) throws Exception {
    // Both checks and the store happen under the lock, so a snapshot downloaded for a preset that
    // has since been replaced is refused, not stored.
    synchronized (GlassMigration.LOCK) { if (!GlassMigration.finish(context)) throw new IOException("The move to glass isn't finished"); if (!preset.equals(get(context))) throw new IOException("Theme selection changed during download"); ThemeStore.commit(context, snapshot); }
  }
}
