/*
 * Passes sphere drawing for the folder icons straight to ColorSpheres.around.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.drawable.Drawable;

final class FrontGlass {
    /** Sphere drawn around the symbol; the skin is not used. */
    static Drawable around(Context context, Drawable symbol, ThemeStore.Skin skin) {
        return ColorSpheres.around(context, symbol);
    }
}
