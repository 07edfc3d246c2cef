/*
 * add passes the host and list to UnifiedPages.themeOptions, and refreshAll passes the context to
 * UnifiedPages.refresh, both unchanged.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.bravonor.frontpage.tablet.UnifiedPages;

/** Theme actions delegated to UnifiedPages. */
final class ThemeActions {

    static void add(Activity host, LinearLayout list) {
        UnifiedPages.themeOptions(host, list);
    }

    static void refreshAll(Context context) {
        UnifiedPages.refresh(context);
    }
}
