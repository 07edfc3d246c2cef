package com.bravonor.frontpage.tablet;

import android.webkit.CookieManager;

/** The house sign-in that TV Eyes carries to the relay: the WebView's cookie for its origin. */
final class EyesTransport {

    private EyesTransport() {
    }

    /** The Cookie header value, or null when this phone isn't signed in to the house. */
    static String houseCookie() {
        try {
            return CookieManager.getInstance().getCookie(TvEyesActivity.ORIGIN + TvEyesActivity.BASE);
        } catch (RuntimeException noWebView) {
            return null;
        }
    }
}
