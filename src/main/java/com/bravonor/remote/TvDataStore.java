package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import android.content.Context;

public class TvDataStore {

    public interface Listener {
        void swapped(RemoteCatalog.Catalog fresh);
    }

    public TvDataStore(Context context) {
    }

    public void setListener(Listener listener) {
    }

    public RemoteCatalog.Catalog current() {
        return null;
    }

    public boolean offer(byte[] bytes) {
        return false;
    }

    public long seq() {
        return 0L;
    }
}
