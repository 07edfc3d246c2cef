/*
 * Shows a confirmation screen for a theme package that was opened or shared. On Install it reads
 * the package on a background thread, passes the stream to CustomThemes.install and reports the
 * outcome in the status line.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Installs a theme package that was opened with or shared to this activity. */
public class ThemeImportActivity extends Activity {
    /**
     * A single worker thread, so installs never overlap and stream reading stays off the UI
     * thread; onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Uri source = getIntent().getData();
        // A view intent carries the package as its data, while a SEND intent carries it in
        // EXTRA_STREAM instead.
        if (source == null && Intent.ACTION_SEND.equals(getIntent().getAction())) {
            source = stream(getIntent());
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 28 density-independent pixels to pixels, for example 56 at density 2.0.
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Install this theme on this tablet?");
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        status = new TextView(this);
        status.setTag("theme-import-status");
        status.setText("It is checked first and kept only on this tablet. Then pick it in Themes.");
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(status);

        Button install = new Button(this);
        install.setText("Install");
        install.setTag("theme-install");
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        // Lambdas need an effectively final variable, and source is reassigned above.
        Uri origin = source;
        install.setOnClickListener(v -> {
            if (origin == null) {
                status.setText("No theme package was shared.");
                return;
            }
            // Disabled before the work starts, so repeated taps cannot queue a second install.
            install.setEnabled(false);
            status.setText("Checking…");
            io.execute(() -> {
                String result;
                // Any failure, from opening the URI to install rejecting the package, becomes the
                // message shown. The stream is closed either way.
                try (InputStream input = getContentResolver().openInputStream(origin)) {
                    result = "✓ " + CustomThemes.install(input)[1]
                            + " is installed on this tablet. Pick it in Themes.";
                } catch (Exception error) {
                    result = "Not installed: " + error.getMessage();
                }
                String message = result;
                // Views may only be touched on the UI thread.
                runOnUiThread(() -> status.setText(message));
            });
        });
        root.addView(install);
        root.addView(cancel);
        setContentView(root);
    }

    static Uri stream(Intent intent) {
        Parcelable value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A missing or non-Uri extra gives null, which the Install handler reports.
        return value instanceof Uri ? (Uri) value : null;
    }

    @Override
    protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
