/*
 * Forwards outside callers to DashboardBridge for snapshots and to WorkArtJob for refreshes.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;
import android.os.Bundle;

/** Public entry points to the work dashboard page. */
public final class LocalPage {
    public static Bundle snapshot(Context context, int width, int height, String acceptedRevision) {
        // Schedules the jobs first, so a direct snapshot request gets the same setup as the
        // broadcast path.
        DashboardBridge.ensureJobs(context);
        return DashboardBridge.snapshot(context, width, height, acceptedRevision);
    }

    public static void refresh(Context context) {
        WorkArtJob.refresh(context);
    }
}
