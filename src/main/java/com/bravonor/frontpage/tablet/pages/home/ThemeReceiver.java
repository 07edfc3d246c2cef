/*
 * Handles broadcasts that DashboardBridge declines. REFRESH_THEME may switch to a valid
 * tablet_preset and redraw widgets, then starts an art refresh. An invalid preset returns without
 * refreshing.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ThemeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { if (DashboardBridge.handle(this, context, intent)) return;
        if (!"com.example.widgets.REFRESH_THEME".equals(intent.getAction())) return;
        String preset = intent.getStringExtra("tablet_preset");
        if (preset != null) {
            if (!ThemeSelection.valid(preset)) return;
            ThemeSelection.set(context, preset); FamilyWidget.updateAll(context); }
        ArtJob.refresh(context); }
}
