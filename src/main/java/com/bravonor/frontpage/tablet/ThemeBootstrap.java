package com.bravonor.frontpage.tablet;

import android.content.Context;

/**
 * Startup hook for themes; there is nothing to prepare.
 */
final class ThemeBootstrap {
    /**
     * Does nothing; calling it at any point has no effect.
     */
    static void ensure(Context context) {}
}
