/*
 * Provides a dp-to-pixel converter, a show step that installs a root view as an edge-to-edge
 * content view, and a pill style for buttons. show records the root's own padding once, then on
 * each inset pass sets that base padding plus the current system bar, cutout and keyboard insets.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;

final class WorkUi
{
    static int dp(Activity activity, float value)
    {
        // Multiplies dp by density and rounds: 24 dp at density 2.0 gives 48 px, and 1 dp at 1.5
        // rounds up to 2 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static void show(Activity activity, View root)
    {
        // The base padding is captured before the listener is set, so repeated inset passes
        // replace the added insets instead of stacking them.
        int left = root.getPaddingLeft(), top = root.getPaddingTop();
        int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        activity.getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((view, insets) ->
        {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(left + bars.left, top + bars.top, right + bars.right,
                bottom + bars.bottom);
            return insets;
        });
        ThemeSurface.apply(activity, root);
        activity.setContentView(root);
        // Requests an inset pass now that the root is the content view, so the padding applies on
        // first display.
        root.requestApplyInsets();
    }

    static void pill(Activity activity, Button button)
    {
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0x553F5268, 0x44101925});
        fill.setCornerRadius(dp(activity, 24));
        fill.setStroke(dp(activity, 1), 0x607B93AE);
        button.setBackground(fill);
        button.setTextColor(0xFFE5F2FF);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setMinHeight(dp(activity, 44));
        button.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
    }
}
