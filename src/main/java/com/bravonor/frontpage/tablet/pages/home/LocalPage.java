/*
 * Thin entry points for the home page: snapshot makes sure the dashboard jobs are scheduled before
 * building the bundle, and refresh delegates to ArtJob.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.os.Bundle;

public final class LocalPage {
    public static Bundle snapshot(Context context, int width, int height, String acceptedRevision) {
        DashboardBridge.ensureJobs(context);
        return DashboardBridge.snapshot(context, width, height, acceptedRevision);
    }

    public static void refresh(Context context) {
        ArtJob.refresh(context);
    }
}
