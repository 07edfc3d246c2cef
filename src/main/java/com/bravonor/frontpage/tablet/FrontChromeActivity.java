/*
 * A trampoline activity opens the search page in Chrome and finishes at once. open is also
 * callable from other activities and shows a long toast when Chrome cannot be launched.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public final class FrontChromeActivity extends Activity {
	static final String CHROME="com.android.chrome", SEARCH="https://www.google.com/";
	@Override public void onCreate(Bundle b) { ThemeSurface.prepare(this); super.onCreate(b); open(this); finish(); }
	static void open(Activity a) { try {
		// setPackage limits the intent to Chrome, so a missing or disabled Chrome throws instead
		// of falling back to another browser.
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SEARCH)).setPackage(CHROME)); }
		catch(ActivityNotFoundException | SecurityException x) { Toast.makeText(a,
			"Chrome is not available in this phone profile. Install or enable it yourself to use this shortcut.",
			Toast.LENGTH_LONG).show(); } }
}
