/*
 * Holds the transport contract that GatewayEnrollTransport implements and its status-plus-body
 * reply.
 */
package com.bravonor.remote;

import java.io.IOException;

/** The house relay's transport and its replies. */
public final class RelayEnroll {

    private RelayEnroll() {
    }

    public interface Transport {
        Reply post(String path, byte[] body) throws IOException;
    }

    /**
     * Raw status and bytes of one post, left unparsed.
     */
    public static class Reply {
        public final int status;
        public final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }
}
