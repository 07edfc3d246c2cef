/*
 * Shared screen helpers. dp converts density-independent units to pixels. show installs a content
 * view drawn edge to edge that pads itself by the system bar, display cutout and keyboard insets.
 * pill styles a button as a rounded translucent capsule at least 44 dp tall.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;

final class FrontUi {
    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The starting padding is captured once, so each inset pass adds to it instead of stacking
     * onto the previous result.
     */
    static void show(Activity activity, View content) {
        int left = content.getPaddingLeft();
        int top = content.getPaddingTop();
        int right = content.getPaddingRight();
        int bottom = content.getPaddingBottom();
        // Turning off decor fitting leaves all inset handling to the listener below.
        activity.getWindow().setDecorFitsSystemWindows(false);
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(left + safe.left, top + safe.top, right + safe.right, bottom + safe.bottom);
            return insets;
        });
        ThemeSurface.apply(activity, content);
        activity.setContentView(content);
        // Requests a fresh inset dispatch so the listener, attached before the view was shown,
        // applies padding straight away.
        content.requestApplyInsets();
    }

    static void pill(Activity activity, Button button) {
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x553F5268, 0x44101925});
        // On a screen with density 2.0, dp(24) gives a 48-pixel corner radius.
        fill.setCornerRadius(dp(activity, 24));
        fill.setStroke(dp(activity, 1), 0x607B93AE);
        button.setBackground(fill);
        button.setTextColor(0xffe5f2ff);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setMinHeight(dp(activity, 44));
        button.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
    }
}
