package com.bravonor.frontpage.tablet.pages.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravonor.frontpage.tablet.GlassLook;

import java.io.File;

/** The Home page's header, backdrop and theme folder, as the page draws them, for other apps. */
final class HouseActivity {
    /**
     * The glass header art at the launcher's 1280 x 800 dp page size under the glass look,
     * otherwise the skin's header (the Halloween banner source, or the committed theme's header).
     */
    static Bitmap header(Context c) {
        if (GlassLook.on(c)) return GlassLook.headerArt(c, 1280, Math.round(SharedGeometry.header(1280, 800)));
        return ThemeStore.load(c).image("header");
    }

    /** The committed home theme folder, or null while no theme has been committed. */
    static File themeDir(Context c) {
        File dir = ThemeStore.currentDir(c);
        return dir.isDirectory() ? dir : null;
    }

    /** The skin's background, or null when the skin has none. */
    static Bitmap backdrop(Context c) {
        return ThemeStore.load(c).image("background");
    }

    /** Null for a missing file, one over ThemeStore's 4 MiB cap, or one that does not decode. */
    static Bitmap decode(File f) {
        if (!f.isFile() || f.length() > ThemeClient.IMAGE_LIMIT) return null;
        return BitmapFactory.decodeFile(f.toString());
    }
}
