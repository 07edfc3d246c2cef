/*
 * Builds a browsable VIEW intent for a fixed web address, with no app lookup or empty-address
 * check.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Intent;
import android.net.Uri;

final class PrototypeDestination {
    static final String URL =
            "https://tablet-services.example/bas3d/";
    static final int SLOT = 8;

    static Intent intent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URL))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
