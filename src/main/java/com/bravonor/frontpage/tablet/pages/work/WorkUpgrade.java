/*
 * After an app update, reschedules and refreshes the art job and redraws every work widget; other
 * broadcasts are ignored.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WorkUpgrade extends BroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    { if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) { WorkArtJob.schedule(context); WorkArtJob.refresh(context); WorkWidget.updateAll(context); } }
}
