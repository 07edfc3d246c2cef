package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.io.IOException;

public final class RelayEnroll {

    private RelayEnroll() {
    }

    public interface Transport {
        Reply post(String path, byte[] body) throws IOException;
    }

    public static class Reply {
        public final int status;
        public final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }
}
