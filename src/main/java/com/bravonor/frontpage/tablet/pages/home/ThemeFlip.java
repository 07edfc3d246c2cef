package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;

import com.bravonor.frontpage.tablet.GlassMigration;
import com.bravonor.frontpage.tablet.ThemeCache;

import java.io.IOException;
import java.util.List;

public final class ThemeFlip {
    private ThemeFlip() {
    }

    /** Downloads and verifies the preset without committing it. Throws on any failure. */
    public static void prefetch(String preset) throws Exception {
        // The Sink discards the snapshot, so everything is downloaded and verified, but nothing is
        // committed.
        ThemeClient.refresh((path, limit) -> ThemeClient.https(preset, path, limit), snapshot -> { });
    }

    /** Verifies the preset from the on-device cache only and commits it to the store. */
    public static void stage(Context context, String preset, List<GlassMigration.Pointer> retired) throws Exception {
        // HELD is cleared in finally, even when refresh throws.
        ThemeStore.HELD.set(retired); try {
        ThemeClient.refresh((path, limit) -> {
            // Reads the cache only; a path that is not cached fails the stage instead of going to
            // the network.
            byte[] value = path.startsWith("assets/") ? ThemeCache.asset(path, limit) : ThemeCache.manifest(preset, path, limit);
            if (value == null) throw new IOException("Not on this device: " + path);
            return new ThemeClient.Blob(path.startsWith("assets/") ? "image/png" : "application/json", value);
        }, snapshot -> ThemeStore.commit(context, snapshot)); } finally { ThemeStore.HELD.remove(); }
    }
}
