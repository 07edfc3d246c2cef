package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.util.ArrayList;
import java.util.List;

public final class ShowFilter {

    private ShowFilter() {
    }

    public static List<RemoteController.Tile> filter(List<RemoteController.Tile> items, String query) {
        return new ArrayList<>();
    }
}
