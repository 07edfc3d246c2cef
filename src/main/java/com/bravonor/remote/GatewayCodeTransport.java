package com.bravonor.remote;

import java.io.IOException;

/** The code sign-in's posts, to the same house gateway. */
public class GatewayCodeTransport implements CodeEnroll.CodeTransport {

    public GatewayCodeTransport() {
    }

    @Override
    public byte[] post(String path, byte[] body) throws IOException {
        return new GatewayEnrollTransport().post(path, body).body;
    }
}
