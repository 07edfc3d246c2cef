package com.bravonor.remote;

import android.content.Context;

/** The remote code the person typed once, kept so later sign-ins need no typing. */
public final class CodeStore {

    private CodeStore() {
    }

    /** The saved code, or null. */
    public static String get(Context context) {
        return context.getSharedPreferences("remote-code", Context.MODE_PRIVATE).getString("code", null);
    }

    public static void save(Context context, String code) {
        context.getSharedPreferences("remote-code", Context.MODE_PRIVATE).edit().putString("code", code).apply();
    }
}
