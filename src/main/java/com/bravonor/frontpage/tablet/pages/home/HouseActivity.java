package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

// pending: Home page and its widget
final class HouseActivity {
    static Bitmap header(Context c) { return null; }

    static File themeDir(Context c) { return null; }

    static Bitmap backdrop(Context c) { return null; }

    static Bitmap decode(File f) { return null; }
}
