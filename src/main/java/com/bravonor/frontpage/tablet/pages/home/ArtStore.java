package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.graphics.Bitmap;

// pending: Home page and its widget
final class ArtStore {
    static Bitmap image(Context c, int slot) { return null; }
}
