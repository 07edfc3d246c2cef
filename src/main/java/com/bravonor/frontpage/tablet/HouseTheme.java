package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Bitmap;

/** Inflated tablet pages use the same color model as each theme's widgets. */
public final class HouseTheme {
    private HouseTheme() {}

    public static int[] palette(Context context, Bitmap wallpaper) {
        return RemotePage.palette(ThemeSelection.get(context), wallpaper);
    }

    /** Whether the selected theme is one of the backed sphere themes. */
    public static boolean team(Context context) {
        // Membership test of the current selection against ThemeSpheres.BACKED.
        return ThemeSpheres.BACKED.contains(ThemeSelection.get(context));
    }

    public static int shade(int color, float amount) {
        return RemotePage.shade(color, amount);
    }

    public static int figure(Context context, int slot) {
        return ThemeSpheres.art(context, slot, ColorSpheres.resource(slot));
    }
}
