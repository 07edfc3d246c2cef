package com.bravonor.frontpage.tablet;

// pending: Old school remote, remote commands and TV Eyes

import android.content.Context;
import android.content.SharedPreferences;

final class AtvRemote {

    private AtvRemote() {
    }

    static final Box box = new Box();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("atv-remote", 0);
    }

    static class Box {

        boolean paired(Context c) {
            return false;
        }

        String find(Context c) throws Exception {
            return null;
        }

        void pairStart(Context c, String address) throws Exception {
        }

        void pairFinish(Context c, String code) throws Exception {
        }

        void key(Context c, int keyCode) throws Exception {
        }

        void launch(Context c, String uri) throws Exception {
        }

        void type(Context c, String text) throws Exception {
        }
    }
}
