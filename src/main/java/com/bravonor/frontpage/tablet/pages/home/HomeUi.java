/*
 * Helpers for full-screen home pages: a density-based pixel conversion, a content installer that
 * pads a view by system insets while the window draws edge to edge, and a rounded translucent
 * button style.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;

import com.bravonor.frontpage.tablet.GlassSurface;

final class HomeUi {
    static int dp(Activity activity, float value) {
        // Rounds to whole pixels, so 24 dp at density 2.0 gives 48 and 1 dp at 1.5 gives 2.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static void show(Activity activity, View view) {
        // The original padding is captured once, so each insets pass adds the bars to it instead
        // of stacking on padding set by an earlier pass.
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        activity.getWindow().setDecorFitsSystemWindows(false);
        view.setOnApplyWindowInsetsListener((content, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            content.setPadding(left + bars.left, top + bars.top, right + bars.right,
                    bottom + bars.bottom);
            return insets;
        });
        ThemeSurface.apply(activity, view);
        GlassSurface.apply(activity, view);
        activity.setContentView(view);
        // Asks for a fresh insets pass now that the view is attached, so the listener runs with
        // the current bars.
        view.requestApplyInsets();
    }

    static void pill(Activity activity, Button button) {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x553F5268, 0x44101925});
        shape.setCornerRadius(dp(activity, 24));
        shape.setStroke(dp(activity, 1), 0x607B93AE);
        button.setBackground(shape);
        button.setTextColor(0xFFE5F2FF);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setMinHeight(dp(activity, 44));
        button.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
    }
}
