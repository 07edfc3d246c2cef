package com.bravonor.frontpage.tablet.pages.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/** Opens a tile's page in the browser and records the tap that WidgetConfigActivity shows. */
public final class FamilyLinkActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (getIntent().getData() != null) {
            getSharedPreferences("home-widget-taps", MODE_PRIVATE).edit()
                    .putString("last", getIntent().getData().toString()).apply();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData())
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException missing) {
                Toast.makeText(this, "No browser is available to open this page.", Toast.LENGTH_LONG).show();
            }
        }
        // No screen of its own, so it always closes.
        finish();
    }
}
