package com.bravonor.remote;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/** An EC P-256 key pair made once per app process and held only in memory, so a grant bound to
 *  it ends with the process and the saved code signs in again. */
public class AndroidKeys implements Keys {

    private static KeyPair processPair;
    private final KeyPair pair;

    public AndroidKeys() throws GeneralSecurityException {
        pair = processPair();
    }

    private static synchronized KeyPair processPair() throws GeneralSecurityException {
        if (processPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            processPair = generator.generateKeyPair();
        }
        return processPair;
    }

    @Override
    public PublicKey publicKey() {
        return pair.getPublic();
    }

    @Override
    public byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(pair.getPrivate());
        signature.update(data);
        return signature.sign();
    }
}
