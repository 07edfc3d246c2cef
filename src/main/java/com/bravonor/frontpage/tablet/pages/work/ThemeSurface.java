/*
 * Restyles ordinary app screens to match the work theme when the stored theme name is Woodland
 * Glass or the halloween selection is active. prepare adds a control style to the context's theme.
 * apply then sets the cached skin background on the root view and walks the view tree, giving text
 * the INK colour and buttons a rippled glass panel.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravonor.frontpage.tablet.GlassMigration;
import com.bravonor.frontpage.tablet.R;

final class ThemeSurface {
    static final int INK = 0xffffedce, RIM = 0xffb18a52;
    static boolean woodland(Context c) { return "Woodland Glass".equals(GlassMigration.pointer(c, "work-complete-theme", "name", "")); }
    static void prepare(Context c) { if (!woodland(c) && !"halloween".equals(ThemeSelection.get(c))) return; c.getTheme().applyStyle(R.style.work_WoodlandControls, true); }
    /**
     * Top-to-bottom brown gradient at alpha 0xee, with 24-pixel corners and a one-pixel RIM
     * stroke; each call makes a new instance, so no two buttons share one drawable.
     */
    static GradientDrawable glass() { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xee4c3923, 0xee20190f});
        d.setCornerRadius(24); d.setStroke(1, RIM); return d; }
    static void apply(Context c, View root) { if (!woodland(c) && !"halloween".equals(ThemeSelection.get(c))) return;
        Bitmap b = ThemeStore.load(c).image("background");
        if (b != null) root.setBackground(new BitmapDrawable(c.getResources(), b));
        decorate(root); }
    /**
     * Recurses into every child. A Button is also a TextView, so it gets both the ink colour and
     * the glass background.
     */
    static void decorate(View v) {
        if (v instanceof TextView) ((TextView) v).setTextColor(INK);
        // Replacing the background resets size and padding, so they are restored afterwards.
        if (v instanceof Button) { int w = v.getMinimumWidth(), h = v.getMinimumHeight(), l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
            v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55dcb975), glass(), null)); v.setMinimumWidth(w); v.setMinimumHeight(h); v.setPadding(l, t, r, b); }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) decorate(((ViewGroup) v).getChildAt(i));
    }
    /**
     * Each RGB output is a weighted sum of the input channels plus a fixed offset; the last row
     * passes alpha through unchanged.
     */
    static ColorMatrixColorFilter gold() { return new ColorMatrixColorFilter(new float[]{.19f,.638f,.064f,0,48,.155f,.522f,.053f,0,32,.101f,.34f,.034f,0,13,0,0,0,1,0}); }
}
