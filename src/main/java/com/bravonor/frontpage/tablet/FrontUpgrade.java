/*
 * Refreshes all widgets and the art job after this app is replaced by an update, and ignores any
 * other broadcast.
 */
package com.bravonor.frontpage.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class FrontUpgrade extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        FrontWidget.updateAll(context);
        FrontArtJob.refresh(context);
    }
}
