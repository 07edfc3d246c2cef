/*
 * Widget configuration screen, built in code and rebuilt by show on every resume and after each
 * pick. The widget id from the intent is preset to RESULT_CANCELED, so leaving without saving
 * reports a cancelled setup. Without a valid id, the screen lists existing FrontWidget instances
 * and offers a pin request. With a valid id, it shows one button per slot, each opening
 * FrontPicker. Save refreshes all widgets, schedules periodic artwork, queues a refresh, and
 * returns RESULT_OK.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class FrontConfigActivity extends Activity {
	/**
	 * Starts as the intent's id and is replaced when an existing widget is chosen from the list.
	 */
	private int widget;
	@Override public void onCreate(Bundle b) { ThemeSurface.prepare(this); super.onCreate(b);
		widget = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)); }
	@Override public void onResume() { super.onResume(); show(); }
	private void show() {
		// Runs FrontSeed.ensure only for a valid id, before the slot counts below are read.
		if(FrontWidget.valid(this, widget)) FrontSeed.ensure(this, widget);
		ScrollView scroll = new ScrollView(this); LinearLayout p = new LinearLayout(this);
		p.setOrientation(LinearLayout.VERTICAL); p.setPadding(24, 40, 24, 24); scroll.addView(p);
		TextView title = new TextView(this); title.setText("Front Page \u00b7 App Folders"); title.setTextSize(24);
		p.addView(title);
		TextView help = new TextView(this); help.setText("Seven folders, a direct Chrome search sphere, and four one-app shortcuts. Choose apps installed in this phone profile. Selections stay on this phone. Artwork and River Falls weather are downloaded. Existing SmartLauncher folders are unchanged.");
		p.addView(help);
		if(!FrontWidget.valid(this, widget)) {
			AppWidgetManager m = getSystemService(AppWidgetManager.class);
			int[] existing = m.getAppWidgetIds(new ComponentName(this, FrontWidget.class));
			for(int id : existing) {
				Button edit = new Button(this); edit.setText("Configure app folders widget " + id);
				// Switches this screen to the chosen widget and rebuilds it. The later OK result
				// then carries that id.
				edit.setOnClickListener(v -> { widget = id; show(); }); p.addView(edit); }
			Button add = new Button(this); add.setText("Add app folders widget");
			// The pin request passes no callback. When pinning is unsupported, a toast gives
			// manual steps instead.
			add.setOnClickListener(v -> { if(m.isRequestPinAppWidgetSupported())
				m.requestPinAppWidget(new ComponentName(this, FrontWidget.class), null, null);
				else Toast.makeText(this, "Long-press your home screen, open Widgets, and choose Front Page \u00b7 App Folders.", Toast.LENGTH_LONG).show(); });
			p.addView(add);
			TextView note = new TextView(this); note.setText("After placing it, return here or tap any sphere to choose its apps. Resize to fill the available home screen; clock and weather are included.");
			p.addView(note);
		} else {
			// Slot 7 is skipped here.
			for(int i = 0; i < 12; i++) if(i != 7) { final int slot = i;
				// Slots 0 to 7 are folders and 8 to 11 are single shortcuts. For example, slot 3
				// with 5 apps reads "5 apps", and an empty slot 9 reads "choose app". Any nonzero
				// count in slots 8 to 11 shows "1 app selected".
				int count = FrontApps.selected(this, widget, slot).size();
				Button row = new Button(this); row.setAllCaps(false);
				row.setText(FrontModel.LABELS[i] + " \u00b7 " + (i < 8 ? count + " apps" : count == 0 ? "choose app" : "1 app selected"));
				// After a pick, all widgets are redrawn and then this screen is rebuilt, so the
				// counts stay current.
				row.setOnClickListener(v -> FrontPicker.show(this, widget, slot, () -> { FrontWidget.updateAll(this); show(); }));
				p.addView(row);
			}
			Button done = new Button(this); done.setText("Save and finish");
			// Widgets are redrawn before artwork is scheduled and queued. The result is set just
			// before finishing.
			done.setOnClickListener(v -> { FrontWidget.updateAll(this); FrontArtJob.schedule(this); FrontArtJob.refresh(this);
				setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)); finish(); });
			p.addView(done); }
		Button weather = new Button(this); weather.setText("Choose weather app / refresh weather");
		weather.setOnClickListener(v -> startActivity(new Intent(this, FrontHeaderActivity.class).putExtra("choose", true)));
		p.addView(weather);
		Button refresh = new Button(this); refresh.setText("Refresh front-page artwork");
		// The toast reports only whether the job was accepted, not whether it ran.
		refresh.setOnClickListener(v -> { boolean ok = FrontArtJob.refresh(this);
			Toast.makeText(this, ok ? "Artwork refresh queued" : "Refresh could not be queued",
			Toast.LENGTH_SHORT).show(); });
		p.addView(refresh);
		// Shows the status written by FrontArtJob or FrontArtStore, or the default when none is
		// stored yet.
		TextView status = new TextView(this); status.setText(getSharedPreferences("front-art", MODE_PRIVATE).getString("status", "Bundled artwork ready"));
		p.addView(status);
		FrontUi.show(this, scroll);
	}
}
