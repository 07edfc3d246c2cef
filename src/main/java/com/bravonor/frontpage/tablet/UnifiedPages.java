/*
 * Routes page requests by tab index to the dashboard bridge and to the home and work local pages,
 * and refreshes all of them together.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.bravonor.frontpage.tablet.pages.home.LocalPage;

public final class UnifiedPages {
    public static Bundle snapshot(Context context, int tab, int width, int height,
            String revision) {
        // Tab 0 is the dashboard, whose jobs are ensured before the snapshot is taken; 1 is home
        // and 2 is work, and any other index throws.
        switch (tab) {
            case 0:
                DashboardBridge.ensureJobs(context);
                return DashboardBridge.snapshot(context, width, height, revision);
            case 1:
                return LocalPage.snapshot(context, width, height, revision);
            case 2:
                return com.bravonor.frontpage.tablet.pages.work.LocalPage.snapshot(
                        context, width, height, revision);
            default:
                throw new IllegalArgumentException("Unknown page");
        }
    }

    /**
     * Starts the front-art refresh before refreshing both local pages.
     */
    public static void refresh(Context context) {
        FrontArtJob.refresh(context);
        LocalPage.refresh(context);
        com.bravonor.frontpage.tablet.pages.work.LocalPage.refresh(context);
    }

    public static void themeOptions(Activity activity, LinearLayout target) {
        ThemeActions.add(activity, target);
    }
}
