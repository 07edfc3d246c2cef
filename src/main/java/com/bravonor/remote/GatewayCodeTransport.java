package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.io.IOException;

public class GatewayCodeTransport implements CodeEnroll.CodeTransport {

    public GatewayCodeTransport() {
    }

    @Override
    public byte[] post(String path, byte[] body) throws IOException {
        return null;
    }
}
