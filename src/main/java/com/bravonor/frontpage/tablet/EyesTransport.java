package com.bravonor.frontpage.tablet;

// pending: Old school remote, remote commands and TV Eyes

final class EyesTransport {

    private EyesTransport() {
    }

    static String houseCookie() {
        return null;
    }
}
