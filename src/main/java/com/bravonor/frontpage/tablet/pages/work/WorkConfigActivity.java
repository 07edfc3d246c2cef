package com.bravonor.frontpage.tablet.pages.work;

import android.app.Activity;

// pending: Work page and its widget
public final class WorkConfigActivity extends Activity {
}
