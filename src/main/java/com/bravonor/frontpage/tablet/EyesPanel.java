package com.bravonor.frontpage.tablet;

// pending: Old school remote, remote commands and TV Eyes

import android.view.View;

class EyesPanel {

    /** Where the panel gets its picture and sends its presses. */
    interface Source {
    }

    final View panel;

    EyesPanel(RemotePage page, Source source) {
        this.panel = null;
    }

    static Source unavailable() {
        return null;
    }

    void resumed(boolean resumed) {
    }

    void visible(boolean visible) {
    }

    void destroy() {
    }
}
