package com.bravonor.frontpage.tablet.pages.home;

import android.app.Activity;

// pending: Home page and its widget
public final class FamilyLinkActivity extends Activity {
}
