package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Collections;

public class Trust {

    public Trust(File file, PublicKey issuer, Keys keys) {
    }

    public Object grantInUse() {
        return null;
    }

    public String expiryNotice(long nowMs) {
        return null;
    }

    public String selectedBox() {
        return null;
    }

    public Collection<String> authorizedBoxes() {
        return Collections.emptyList();
    }

    public boolean select(String boxId) throws IOException {
        return false;
    }

    public String lastGoodAddress() {
        return null;
    }

    public static String id16() {
        return null;
    }
}
