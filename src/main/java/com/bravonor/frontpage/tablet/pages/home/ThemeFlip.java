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
        ThemeClient.refresh((page, max) -> ThemeClient.https(preset, page, max), snapshot -> { });
    }

    /** Verifies the preset from the on-device cache only and commits it to the store. */
    public static void stage(Context context, String preset, List<GlassMigration.Pointer> retired) throws Exception {
        // HELD is cleared in finally, even when refresh throws.
        ThemeStore.HELD.set(retired); try {
        ThemeClient.refresh((page, max) -> {
            // Reads the cache only; a page that is not cached fails the stage instead of going to
            // the network.
            byte[] value = page.startsWith("assets/") ? ThemeCache.asset(page, max) : ThemeCache.manifest(preset, page, max);
            if (value == null) throw new IOException("Not on this device: " + page);
            return new ThemeClient.Blob(page.startsWith("assets/") ? "image/png" : "application/json", value);
        }, snapshot -> ThemeStore.commit(context, snapshot)); } finally { ThemeStore.HELD.remove(); }
    }
}
