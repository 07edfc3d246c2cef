/*
 * Handles the refresh-theme broadcast: an optional valid preset is saved and the widgets redrawn,
 * then an art refresh is started.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ThemeReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (DashboardBridge.handle(this, context, intent)) return;
    if (!"com.example.widgets.REFRESH_THEME".equals(intent.getAction())) return;
    // An invalid preset ends handling, so no refresh is started for it.
    String preset = intent.getStringExtra("tablet_preset"); if (preset != null) { if (!ThemeSelection.valid(preset)) return; ThemeSelection.set(context, preset); WorkWidget.updateAll(context); }
    WorkArtJob.refresh(context);
  }
}
