package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;

/** Theme setup hook; currently does nothing. */
final class ThemeBootstrap {

    /**
     * Empty body: calling it has no effect, so call count and order do not matter.
     */
    static void ensure(Context context) {
    }
}
