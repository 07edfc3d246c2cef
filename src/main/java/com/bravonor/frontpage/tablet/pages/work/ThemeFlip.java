/*
 * Two entry points run ThemeClient.refresh with different sources. prefetch goes through the https
 * path and discards the snapshot, so its only lasting effect is the caching https does along the
 * way. stage reads only from the device cache and commits the result to ThemeStore.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;

import com.bravonor.frontpage.tablet.GlassMigration;
import com.bravonor.frontpage.tablet.ThemeCache;

import java.io.IOException;
import java.util.List;

public final class ThemeFlip {
  private ThemeFlip() {}

  public static void prefetch(String theme) throws Exception {
    ThemeClient.refresh((relative, limit) -> ThemeClient.https(theme, relative, limit), snapshot -> {});
  }

  public static void stage(Context context, String theme, List<GlassMigration.Pointer> held) throws Exception {
    ThemeStore.HELD.set(held);
    try {
      ThemeClient.refresh((relative, limit) -> {
        byte[] bytes = relative.startsWith("assets/") ? ThemeCache.asset(relative, limit) : ThemeCache.manifest(theme, relative, limit);
        if (bytes == null) throw new IOException("Not on this device: " + relative);
        return new ThemeClient.Blob(relative.startsWith("assets/") ? "image/png" : "application/json", bytes);
      }, snapshot -> ThemeStore.commit(context, snapshot));
    } finally {
      // Removed in finally, so the held list does not outlive this call even when refresh throws.
      ThemeStore.HELD.remove();
    }
  }
}
