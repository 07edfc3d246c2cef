package com.bravonor.frontpage.tablet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The EYES section of the Remote page: the family TV's screen as TV Eyes last saw it. It looks
 * again each time the page is both resumed and showing, one look at a time, off the UI thread.
 */
class EyesPanel {

    /** Where the panel gets its picture. */
    interface Source {
        TvEyesActivity.Look look() throws Exception;
    }

    final View panel;
    final RemotePage page;
    final Source source;
    final TextView status;
    final ImageView picture;
    boolean resumed, visible, looking, destroyed;

    EyesPanel(RemotePage page, Source source) {
        this.page = page;
        this.source = source;
        LinearLayout box = new LinearLayout(page.dashboard);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setTag("eyes");
        status = page.label("", 13);
        status.setTag("eyes-status");
        status.setGravity(Gravity.CENTER);
        box.addView(status, new LinearLayout.LayoutParams(-1, -2));
        picture = new ImageView(page.dashboard);
        picture.setAdjustViewBounds(true);
        picture.setContentDescription("The TV's screen");
        box.addView(picture, new LinearLayout.LayoutParams(-1, -2));
        panel = box;
    }

    /** A source for a remote without TV Eyes: every look says so. */
    static Source unavailable() {
        return () -> new TvEyesActivity.Look("TV Eyes isn't set up on this remote.", "", "", null);
    }

    void resumed(boolean resumed) {
        this.resumed = resumed;
        look();
    }

    void visible(boolean visible) {
        this.visible = visible;
        look();
    }

    void destroy() {
        destroyed = true;
    }

    void look() {
        if (!resumed || !visible || looking || destroyed) return;
        looking = true;
        status.setText("Asking the TV\u2026");
        new Thread(() -> {
            TvEyesActivity.Look look;
            try {
                look = source.look();
            } catch (Exception e) {
                look = new TvEyesActivity.Look("Couldn't reach the house.", "", "", null);
            }
            TvEyesActivity.Look seen = look;
            page.dashboard.watcher.post(() -> show(seen));
        }, "remote-eyes").start();
    }

    void show(TvEyesActivity.Look look) {
        looking = false;
        if (destroyed) return;
        status.setText(look.status);
        Bitmap frame = look.image == null ? null : BitmapFactory.decodeByteArray(look.image, 0, look.image.length);
        if (frame != null) picture.setImageBitmap(TvEyesActivity.withBox(frame, look.focusB));
    }
}
