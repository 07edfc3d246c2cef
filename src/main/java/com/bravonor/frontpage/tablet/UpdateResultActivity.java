/*
 * Receives the installer's status for a launcher or companion update session. It turns that status
 * into a stored status line and, unless the update ran automatically, a dialog or toast. Recreated
 * or unbound intents are dropped first. It then either forwards a confirmation request to the
 * user, or abandons the session and calls release. For a chained companion install it hands off to
 * the next step on the worker thread.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Toast;

public final class UpdateResultActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // A recreated instance finishes without acting, so each result is processed once.
        if (state != null) {
            finish();
            return;
        }
        // Intents that LauncherUpdates.bound rejects for their action and session id are dropped;
        // a missing session id is passed as -1.
        if (!LauncherUpdates.bound(this, getIntent().getAction(), getIntent().getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, -1))) {
            finish();
            return;
        }
        // A missing status is read as STATUS_FAILURE.
        int result = getIntent().getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String launcher = getIntent().getAction();
        if (launcher != null && launcher.startsWith("launcher.update.result.")) {
            LauncherUpdates.selfResult(this, result);
        }
        String action = getIntent().getAction();
        boolean companion = action != null && action.startsWith("launcher.update.companion.");
        boolean automatic = companion && LauncherUpdates.prefs(this).getBoolean("chain-auto", false);
        if (companion) LauncherUpdates.companionResult(this, result, automatic);
        // When the installer needs confirmation and this isn't an automatic chain, the session is
        // parked and its confirmation intent started. That path skips both abandon and release.
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION && !automatic) {
            Intent confirm = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    LauncherUpdates.parked(this, getIntent().getIntExtra(
                            PackageInstaller.EXTRA_SESSION_ID, -1), confirm);
                    startActivity(confirm);
                    finish();
                    return;
                } catch (RuntimeException ignored) {
                    // Falls through to abandon the session below.
                }
            }
        }
        LauncherUpdates.abandon(this, getIntent().getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
        // release is skipped only while a companion install is part of a chain.
        if (!companion || !LauncherUpdates.prefs(this).getBoolean("chain", false)) {
            LauncherUpdates.release(this);
        }
        action = getIntent().getAction();
        if (action != null && action.startsWith("launcher.update.companion.")) {
            boolean updated = result == PackageInstaller.STATUS_SUCCESS;
            String name = LauncherUpdates.prefs(this)
                    .getString("chain-label", "");
            // For example, with an empty chain-label, an empty chain-next and a successful result,
            // the chained status reads "Briefing updated. The launcher update follows."
            if (name.isEmpty()) name = "Briefing";
            String next = LauncherUpdates.prefs(this)
                    .getString("chain-next", "").isEmpty() ? "The launcher update follows" : "Briefing follows";
            // In a chain, the flag is removed and the status is written with commit, which blocks
            // until it is stored. NEXT then runs on WORKER with the application context, because
            // this activity finishes straight away.
            if (LauncherUpdates.prefs(this).getBoolean("chain", false)) {
                LauncherUpdates.prefs(this).edit().remove("chain")
                        .putString("status", updated
                                ? name + " updated. " + next + "."
                                : name + " didn't update this time. " + next + "; then tap Install available update to finish " + name + ".")
                        .commit();
                Context application = getApplicationContext();
                if (!automatic) Toast.makeText(this, updated
                        ? name + " updated. Next…"
                        : name + " didn't update this time. Next…",
                        Toast.LENGTH_LONG).show();
                LauncherUpdates.own(this, -1);
                LauncherUpdates.WORKER.execute(() -> LauncherUpdates.NEXT.accept(application));
                finish();
                return;
            }
            // Outside a chain, an automatic result only stores its message and finishes. Otherwise
            // the message is also shown in a dialog whose button opens the dashboard.
            String message = updated
                    ? name + (automatic ? " updated by itself." : " updated.")
                    : automatic
                            ? name + " didn't update by itself this time. Tap Install available update to finish " + name + "."
                            : name + " couldn't be updated this time. Tap Install available update to try again.";
            LauncherUpdates.prefs(this).edit().putString("status", message).apply();
            if (automatic) {
                finish();
                return;
            }
            GlassSurface.dialog(new AlertDialog.Builder(this)
                    .setTitle(name + " update")
                    .setMessage(message)
                    .setPositiveButton("Return to pages", (dialog, which) -> {
                        startActivity(new Intent(this, FullscreenDashboard.class));
                        finish();
                    })
                    .setOnCancelListener(dialog -> finish())
                    .show());
            return;
        }

        // For the launcher itself, the text from mealsState is appended, and pending state is
        // cleared only on success.
        String message = result == PackageInstaller.STATUS_SUCCESS
                ? "Launcher update installed."
                : "Update was cancelled or could not be installed. Your existing launcher is retained. You can retry from Apps > Launcher updates.";
        message += LauncherUpdates.mealsState(this);

        if (result == PackageInstaller.STATUS_SUCCESS) LauncherUpdates.clearPending(this);
        LauncherUpdates.prefs(this).edit().putString("status", message).apply();
        GlassSurface.dialog(new AlertDialog.Builder(this)
                .setTitle("Launcher update")
                .setMessage(message)
                .setPositiveButton("Return to pages", (dialog, which) -> {
                    startActivity(new Intent(this, FullscreenDashboard.class));
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .show());
    }
}
