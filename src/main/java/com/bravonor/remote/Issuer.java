package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.security.PublicKey;

public final class Issuer {

    private Issuer() {
    }

    public static PublicKey key() {
        return null;
    }
}
