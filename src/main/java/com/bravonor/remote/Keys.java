package com.bravonor.remote;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

/** This device's signing key: grants are bound to its public half, and box sessions are
 *  opened with its signature. */
public interface Keys {
    PublicKey publicKey();

    /** SHA256withECDSA over the data. */
    byte[] sign(byte[] data) throws GeneralSecurityException;
}
