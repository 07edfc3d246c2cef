/*
 * Lets DashboardBridge claim a broadcast first. Otherwise only the refresh-theme action is
 * handled: a valid requested preset is stored and the widgets are updated, and then the pages
 * refresh.
 */
package com.bravonor.frontpage.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Applies a requested preset, if valid, and refreshes the pages. */
public final class ThemeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DashboardBridge.handle(this, context, intent)) return;
        String action = intent.getAction();
        if (!"com.example.widgets.REFRESH_THEME".equals(action)) return;

        String requested = intent.getStringExtra("tablet_preset");
        if (requested != null) {
            // An unknown preset ends handling without refreshing the pages.
            if (!ThemeSelection.valid(requested)) return;
            ThemeSelection.set(context, requested);
            FrontWidget.updateAll(context);
        }
        UnifiedPages.refresh(context);
    }
}
