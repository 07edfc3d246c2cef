package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.content.Intent;

// pending: Home page and its widget
final class FamilyDestinations {
    static Intent door(Context c, int index) { return null; }

    static String url(int index) { return ""; }
}
