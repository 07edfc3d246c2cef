package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.io.IOException;

public final class CodeEnroll {

    private CodeEnroll() {
    }

    public interface CodeTransport {
        byte[] post(String path, byte[] body) throws IOException;
    }

    public enum Result {
        ENROLLED,
        CODE_REFUSED,
        MAY_HAVE_COMPLETED,
        FAILED
    }

    public static Result enroll(CodeTransport transport, String code, Keys keys, Trust trust, long nowMs)
            throws Exception {
        return null;
    }
}
