package com.bravonor.frontpage.tablet;

import android.content.Context;

import java.io.IOException;
import java.util.List;

/** prefetch() runs a full validated fetch and discards the result, which fills
 *  the theme cache; stage() rebuilds the theme from that cache alone under
 *  ThemeStore.HELD and fails when anything is missing on the device. */
public final class ThemeFlip {
    private ThemeFlip() {}

    /**
     * The snapshot is dropped; the point is that https() stores what it fetched in ThemeCache.
     */
    public static void prefetch(String preset) throws Exception {
        ThemeClient.refresh((path, limit) -> ThemeClient.https(preset, path, limit),
                snapshot -> {});
    }

    public static void stage(final Context context, final String preset,
            final List<GlassMigration.Pointer> held) throws Exception {
        // Removed in finally, so it does not outlive this call even when the refresh throws.
        ThemeStore.HELD.set(held);
        try {
            // Reads only from the cache and never from the network; the content type is supplied
            // here because the cache returns only bytes.
            ThemeClient.refresh((path, limit) -> {
                        byte[] bytes = path.startsWith("assets/")
                                ? ThemeCache.asset(path, limit)
                                : ThemeCache.manifest(preset, path, limit);
                        if (bytes == null) throw new IOException("Not on this device: " + path);
                        return new ThemeClient.Blob(path.startsWith("assets/")
                                ? "image/png" : "application/json", bytes);
                    },
                    snapshot -> ThemeStore.commit(context, snapshot));
        } finally {
            ThemeStore.HELD.remove();
        }
    }
}
