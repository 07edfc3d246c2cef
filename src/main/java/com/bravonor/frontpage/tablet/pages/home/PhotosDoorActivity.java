/*
 * Tries the album link in the Photos app first, then as any browsable view intent, and shows a
 * toast when both fail. It finishes in every case, so it never shows a screen of its own.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/** Opens the shared album in Google Photos, falling back to a browser. */
public final class PhotosDoorActivity extends Activity {
    static final String ALBUM =
            "https://photos.app.goo.gl/ALBUM_ID_PLACEHOLDER";
    static final String APP = "com.google.android.apps.photos";

    static Intent app() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ALBUM))
                .setPackage(APP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static Intent web() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ALBUM))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        try { startActivity(app()); }
        catch (ActivityNotFoundException | SecurityException ignored) {
            try { startActivity(web()); }
            catch (ActivityNotFoundException | SecurityException alsoIgnored) {
                Toast.makeText(this, "No app or browser is available for Google Photos.",
                        Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
