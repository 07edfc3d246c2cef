package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.io.IOException;

public class GatewayEnrollTransport implements RelayEnroll.Transport {

    public GatewayEnrollTransport() {
    }

    @Override
    public RelayEnroll.Reply post(String path, byte[] body) throws IOException {
        return null;
    }
}
