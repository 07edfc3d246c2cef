package com.bravonor.frontpage.tablet;

// pending: Feed page

import android.content.Context;
import android.widget.FrameLayout;

class FeedPage {

    FeedPage(FullscreenDashboard dashboard, FrameLayout page) {
    }

    static String skinVersion(Context context) {
        return "";
    }

    void opened() {
    }

    void resume() {
    }

    void pause() {
    }

    boolean back() {
        return false;
    }

    void destroy() {
    }

    void resize() {
    }

    void refreshHome() {
    }
}
