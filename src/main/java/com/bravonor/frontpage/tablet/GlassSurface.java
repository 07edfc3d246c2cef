/*
 * Restyles inflated views and dialogs for the Glass look, only when GlassLook.on is true. A
 * recursive walk gives the root a black background, text the ink color and buttons a blue key
 * background. Dialogs also get a steel panel window background and padding before the same walk.
 */
package com.bravonor.frontpage.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/** Applies the Glass look to inflated views and dialogs. */
public final class GlassSurface {
    private GlassSurface() {}

    public static void apply(Context context, View root) {
        if (!GlassLook.on(context)) return;
        root.setBackgroundColor(android.graphics.Color.BLACK);
        decorate(root);
    }

    static void decorate(View view) {
        // Buttons are TextViews too, so they get both the ink color and the key background.
        if (view instanceof TextView text) {
            text.setTextColor(GlassLook.INK);
        }
        if (view instanceof Button button) {
            // Size and padding are saved before setBackground, which can replace padding with the
            // drawable's own, and are restored afterwards.
            int width = button.getMinimumWidth();
            int height = button.getMinimumHeight();
            int start = button.getPaddingLeft();
            int top = button.getPaddingTop();
            int end = button.getPaddingRight();
            int bottom = button.getPaddingBottom();
            button.setBackground(GlassLook.key(
                    button.getContext(), Glass.BLUE, 14f));
            // Clearing the state list animator drops the button's press elevation changes.
            button.setStateListAnimator(null);
            button.setMinimumWidth(width);
            button.setMinimumHeight(height);
            button.setPadding(start, top, end, bottom);
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                decorate(group.getChildAt(index));
            }
        }
    }

    public static AlertDialog dialog(AlertDialog dialog) {
        if (dialog != null && dialog.getWindow() != null
                && GlassLook.on(dialog.getContext())) {
            dialog.getWindow().setBackgroundDrawable(
                    GlassLook.panel(dialog.getContext(), Glass.STEEL, 20f));
            // This is 12 dp in pixels, e.g. 24 px at density 2.0.
            int pad = Math.round(dialog.getContext().getResources()
                    .getDisplayMetrics().density * 12);
            dialog.getWindow().getDecorView().setPadding(pad, pad, pad, pad);
            decorate(dialog.getWindow().getDecorView());
        }
        return dialog;
    }
}
