package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.io.IOException;

public final class DellCatalogTransport {

    private DellCatalogTransport() {
    }

    public static class Reply {
        public final int status;
        public final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    public static Reply getCatalog() throws IOException {
        return null;
    }
}
