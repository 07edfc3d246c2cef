/*
 * Runs as a short-lived activity started by widget taps. It validates the widget id, then
 * dispatches on the slot extra to a fixed web destination, the alarms screen, or the app saved for
 * that slot. It finishes itself unless a dialog is still waiting on the user. An empty selection
 * opens WorkPicker, and a failed launch offers the picker again or closes.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;

/** Opens the selected work-profile app, or repairs an absent/stale selection. */
public final class WorkOpenActivity extends Activity
{
    /**
     * Keeps the dispatch to one pass, because onPostResume runs again whenever the activity
     * resumes, for example when the user returns while a dialog is showing.
     */
    boolean attempted;

    @Override public void onCreate(Bundle saved) { ThemeSurface.prepare(this); super.onCreate(saved); }

    @Override public void onPostResume()
    {
        super.onPostResume();
        if (attempted) return;
        attempted = true;
        // A missing extra reads as -1.
        int widget = getIntent().getIntExtra("widget", -1);
        int slot = getIntent().getIntExtra("slot", -1);
        if (!WorkWidget.valid(this, widget)) { finish(); return; }
        if (slot == PrototypeDestination.SLOT)
        {
            try { startActivity(PrototypeDestination.intent()); finish(); }
            catch (ActivityNotFoundException missing)
            {
                new AlertDialog.Builder(this).setMessage("No browser is available to open BAS 3D.")
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish()).show();
            }
            return;
        }
        if (slot == ColonyDestination.SLOT)
        {
            try { startActivity(ColonyDestination.intent()); finish(); }
            catch (ActivityNotFoundException missing)
            {
                new AlertDialog.Builder(this).setMessage("No browser is available to open Colony.")
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish()).show();
            }
            return;
        }
        if (slot == 6)
        {
            // Slot 6 opens the system alarms screen.
            try { startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS)); finish(); }
            catch (ActivityNotFoundException missing)
            {
                new AlertDialog.Builder(this).setMessage("No clock app is available.")
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish()).show();
            }
            return;
        }
        // Slots 0 to 4 are the model's spheres and slot 5 is also let through; any other value
        // finishes silently. For example, slot 7 ends here, while slot 5 goes on to its saved
        // selection.
        if (!WorkModel.validSlot(slot) && slot != 5) { finish(); return; }
        String key = WorkApps.selected(this, widget, slot);
        // An empty key means nothing is saved for this slot. The picker then calls finish through
        // its done callback when the user saves, clears or cancels.
        if (key.isEmpty()) { WorkPicker.show(this, widget, slot, this::finish); return; }
        // finish runs only if launch returns normally. Any of the three caught exceptions keeps
        // the activity open behind the dialog, whose buttons and cancel path each end in finish or
        // the picker.
        try { WorkApps.launch(this, key); finish(); }
        catch (SecurityException | IllegalStateException | ActivityNotFoundException stale)
        {
            new AlertDialog.Builder(this).setMessage("This app or work profile is unavailable. "
                + "Resume the work profile, or choose an available app.").setPositiveButton("Choose app",
                (dialog, which) -> WorkPicker.show(this, widget, slot, this::finish))
                .setNegativeButton("Close", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish()).show();
        }
    }
}
