package com.bravonor.frontpage.tablet.pages.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

// pending: Home page and its widget
final class DashboardBridge {
    static void ensureJobs(Context applicationContext) { }

    static Bundle snapshot(Context context, int width, int height, String acceptedRevision) { return null; }

    static boolean handle(BroadcastReceiver receiver, Context context, Intent intent) { return false; }
}
