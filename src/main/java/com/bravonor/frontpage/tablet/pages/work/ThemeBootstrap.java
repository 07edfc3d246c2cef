/*
 * Offers an ensure hook whose body performs no work.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;

final class ThemeBootstrap {
    static void ensure(Context context) {
        // Nothing to prepare.
    }
}
