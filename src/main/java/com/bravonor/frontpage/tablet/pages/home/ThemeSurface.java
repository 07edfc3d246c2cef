/*
 * Gives the app's own screens a woodland look when the stored theme is named "Woodland Glass" or
 * the Halloween selection is active. prepare sets a style overlay on the Context's theme, and
 * apply then lays the skin's background under a view tree and restyles its text and buttons.
 */
package com.bravonor.frontpage.tablet.pages.home;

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
    static final int INK = 0xffffedce;
    static final int RIM = 0xffb18a52;

    static boolean woodland(Context c) {
        return "Woodland Glass".equals(GlassMigration.pointer(c,
                "home-complete-theme", "name", ""));
    }

    static void prepare(Context c) {
        // The overlay is forced over the current theme's values and only affects views created
        // afterwards.
        if (woodland(c) || "halloween".equals(ThemeSelection.get(c))) {
            c.getTheme().applyStyle(R.style.home_WoodlandControls, true);
        }
    }

    /**
     * A new drawable is built on each call, so each button gets its own instance.
     */
    static GradientDrawable glass() {
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xee4c3923, 0xee20190f});
        fill.setCornerRadius(24f);
        fill.setStroke(1, RIM);
        return fill;
    }

    static void apply(Context c, View root) {
        if (!woodland(c) && !"halloween".equals(ThemeSelection.get(c))) return;
        Bitmap art = ThemeStore.load(c).image("background");
        if (art != null) {
            root.setBackground(new BitmapDrawable(c.getResources(), art));
        }
        decorate(root);
    }

    static void decorate(View view) {
        // Button extends TextView, so buttons also get the ink text color.
        if (view instanceof TextView) ((TextView) view).setTextColor(INK);
        if (view instanceof Button) {
            // Minimum size and padding are saved first and restored after the new background is
            // set.
            int width = view.getMinimumWidth();
            int height = view.getMinimumHeight();
            int left = view.getPaddingLeft();
            int top = view.getPaddingTop();
            int right = view.getPaddingRight();
            int bottom = view.getPaddingBottom();
            view.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x55dcb975), glass(), null));
            view.setMinimumWidth(width);
            view.setMinimumHeight(height);
            view.setPadding(left, top, right, bottom);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                decorate(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * A 4x5 color matrix in row order red, green, blue, alpha; the alpha row passes alpha through
     * unchanged.
     */
    static ColorMatrixColorFilter gold() {
        float[] gold = {0.19f,0.638f,0.064f,0,48,0.155f,0.522f,0.053f,0,32,
                0.101f,0.34f,0.034f,0,13,0,0,0,1,0};
        return new ColorMatrixColorFilter(gold);
    }
}
