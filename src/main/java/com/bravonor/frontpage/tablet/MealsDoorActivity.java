/*
 * Works as a pass-through screen: on a fresh start it either hands off to the Meals launch intent
 * or shows a toast, and in both cases it finishes, so it never stays visible. An intent with the
 * RESULT action instead carries an install session ID to stale(), which abandons and releases that
 * session when LauncherUpdates.bound accepts it with the "tile" tag. A recreated instance
 * (non-null saved state) finishes at once rather than repeating the launch or the toast.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Toast;

/** Opens Meals when it is installed, otherwise says how to install it; also receives
 *  install results for the Meals tile session. */
public class MealsDoorActivity extends Activity {
    public static final String PKG = "com.bravonor.meals";
    public static final String RESULT = PKG + ".INSTALL_RESULT"; // install result action
    static final String MISSING = "Meals isn't installed on this tablet yet. Open the Meals link to install it.";

    public static Intent open(Context context) {
        return new Intent(context, MealsDoorActivity.class);
    }

    /** Installed version code of Meals, or -1 when it isn't installed. */
    public static long installed(Context context) {
        // Any exception from the lookup, not only a missing package, yields -1.
        try {
            return context.getPackageManager().getPackageInfo(PKG, 0).getLongVersionCode();
        } catch (Exception uninstalled) {
            return -1;
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            finish();
            return;
        }
        if (RESULT.equals(getIntent().getAction())) {
            stale(getIntent());
        } else if (installed(this) >= 0) launch();
        else {
            Toast.makeText(this, MISSING, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (RESULT.equals(intent.getAction())) stale(intent);
    }

    void launch() {
        // When Meals has no launcher entry, the activity still finishes without opening anything.
        Intent launch = getPackageManager().getLaunchIntentForPackage(PKG);
        if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    void stale(Intent intent) {
        // A missing session extra gives -1, which is passed on to LauncherUpdates.bound unchanged.
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (LauncherUpdates.bound(this, session, new String[] { "tile" })) {
            LauncherUpdates.abandon(this, session);
            LauncherUpdates.release(this);
        }
        finish();
    }
}
