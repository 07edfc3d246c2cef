package com.bravonor.remote;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** The public key of the house gateway that issues remote grants (EC P-256, X.509). Only
 *  grants it signed are taken. */
public final class Issuer {

    private static final String KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEW2OD4H8BduchtRMMAzIPuq8PuqqDJ1Q1Zr75oZrc5uMx"
            + "emBvfQOCGvnjr1mQVkMjI1SoQWbRPhOzEQkXg6ueHA==";

    private Issuer() {
    }

    public static PublicKey key() throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(KEY)));
    }
}
