/*
 * Delegates both calls unchanged to UnifiedPages, adding no logic of its own.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.bravonor.frontpage.tablet.UnifiedPages;

final class ThemeActions {
    static void add(Activity activity, LinearLayout panel) {
        UnifiedPages.themeOptions(activity, panel);
    }

    static void refreshAll(Context context) {
        UnifiedPages.refresh(context);
    }
}
