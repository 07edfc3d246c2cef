package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

public class AndroidKeys implements Keys {

    public AndroidKeys() {
    }
}
