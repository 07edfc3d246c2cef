/*
 * Restyles ordinary activity views for the Woodland Glass theme or the Halloween selection; for
 * any other theme both entry points return without change. prepare applies the WoodlandControls
 * style to the context's theme. apply puts the Skin background behind a root view and then walks
 * its tree, giving text the ink colour and buttons a rounded gradient with a ripple.
 */
package com.bravonor.frontpage.tablet;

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

final class ThemeSurface {
    static final int INK = 0xffffedce;
    static final int RIM = 0xffb18a52;

    static boolean woodland(Context context) {
        return "Woodland Glass".equals(GlassMigration.pointer(context, "complete-theme", "name", ""));
    }

    /**
     * Theme attributes are read when views inflate, so this needs to run before a layout is
     * inflated from this context.
     */
    static void prepare(Context context) {
        if (!woodland(context) && !"halloween".equals(ThemeSelection.get(context))) return;
        context.getTheme().applyStyle(R.style.WoodlandControls, true);
    }

    static GradientDrawable glass() {
        GradientDrawable drawable =
                new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {0xee4c3923, 0xee20190f});
        drawable.setCornerRadius(24);
        drawable.setStroke(1, RIM);
        return drawable;
    }

    static void apply(Context context, View root) {
        if (!woodland(context) && !"halloween".equals(ThemeSelection.get(context))) return;
        Bitmap background = ThemeStore.load(context).image("background");
        if (background != null) {
            root.setBackground(new BitmapDrawable(context.getResources(), background));
        }
        decorate(root);
    }

    /**
     * Recurses through every child. A Button is also a TextView, so it gets both the text colour
     * and the new background.
     */
    static void decorate(View view) {
        if (view instanceof TextView) ((TextView) view).setTextColor(INK);
        if (view instanceof Button) {
            // setBackground can replace padding and minimum size with the drawable's values, so
            // they are saved first and restored afterwards.
            int minimumWidth = view.getMinimumWidth();
            int minimumHeight = view.getMinimumHeight();
            int start = view.getPaddingLeft();
            int top = view.getPaddingTop();
            int end = view.getPaddingRight();
            int bottom = view.getPaddingBottom();
            view.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x55dcb975),
                    glass(), null));
            view.setMinimumWidth(minimumWidth);
            view.setMinimumHeight(minimumHeight);
            view.setPadding(start, top, end, bottom);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                decorate(group.getChildAt(index));
            }
        }
    }

    /**
     * The last row passes alpha through unchanged; each colour row mixes the input red, green and
     * blue and adds a fixed offset.
     */
    static ColorMatrixColorFilter gold() {
        return new ColorMatrixColorFilter(new float[] {
                .190f, .638f, .064f, 0, 48,
                .155f, .522f, .053f, 0, 32,
                .101f, .340f, .034f, 0, 13,
                0, 0, 0, 1, 0
        });
    }
}
