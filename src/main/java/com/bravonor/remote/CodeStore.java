package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import android.content.Context;

public final class CodeStore {

    private CodeStore() {
    }

    public static String get(Context context) {
        return null;
    }

    public static void save(Context context, String code) {
    }
}
