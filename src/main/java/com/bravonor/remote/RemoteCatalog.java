package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.util.ArrayList;
import java.util.List;

public final class RemoteCatalog {

    private RemoteCatalog() {
    }

    public static class Catalog {
        public final long seq;
        public final List<RemoteController.Tile> services;

        public Catalog(long seq, List<RemoteController.Tile> services) {
            this.seq = seq;
            this.services = services != null ? services : new ArrayList<>();
        }

        public RemoteController.Tile service(String q) {
            return null;
        }
    }

    public static Catalog parse(byte[] bytes) {
        return null;
    }
}
