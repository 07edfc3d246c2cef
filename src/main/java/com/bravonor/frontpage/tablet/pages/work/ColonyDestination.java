/*
 * Decides how to open the colony briefing. If the briefing app is installed, has a launcher entry
 * and its one signing certificate hashes to the pinned SHA-256 value, open() returns that app's
 * launch intent. Otherwise it returns a browsable VIEW intent for the fixed web address. The
 * signature check lives in signed() and the web intent in intent().
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ColonyDestination {
    static final String URL =
            "https://tablet-services.example/colony/briefing";
    static final int SLOT = 7;
    static final String APP = "com.bravonor.briefing";
    // SHA-256 fingerprint of the briefing app's signing certificate.
    static final String SIGNER =
            "b65214bc0ba0027d4585a1208eee5d8dcf8bf1b736c635309ccd558fcb944786";

    /**
     * Any NameNotFoundException or RuntimeException during the lookup falls through to the web
     * intent. NEW_TASK lets the app intent start from a context that is not an activity.
     */
    public static Intent open(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent app = pm.getLaunchIntentForPackage(APP);
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity, so the signature check runs only for a launchable app.
            if (app != null && signed(pm.getPackageInfo(APP, PackageManager.GET_SIGNING_CERTIFICATES)))
                return app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) { }
        return intent();
    }

    static boolean signed(PackageInfo info) {
        try {
            // Missing signing info and multi-signer packages are rejected before any hashing.
            if (info == null || info.signingInfo == null || info.signingInfo.hasMultipleSigners()) return false;
            Signature[] signatures = info.signingInfo.getApkContentsSigners();
            if (signatures == null || signatures.length != 1) return false;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder actual = new StringBuilder();
            // Masking with 0xff yields the unsigned value, so byte -1 becomes "ff". This gives 64
            // lowercase hex characters that must equal SIGNER exactly.
            for (byte value : digest) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return SIGNER.equals(actual.toString());
        } catch (NoSuchAlgorithmException ignored) {
            return false;
        }
    }

    static Intent intent() {
        // Sits outside open()'s try block, so this exception reaches open()'s caller.
        if (URL.isEmpty()) throw new IllegalStateException("Colony route not confirmed");
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URL))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
