package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.util.ArrayList;
import java.util.List;

public final class EpisodePicker {

    private EpisodePicker() {
    }

    public static boolean isMovie(RemoteController.Tile tile) {
        return false;
    }

    public static boolean wantsPicker(RemoteController.Tile tile) {
        return false;
    }

    public static List<Integer> seasons(RemoteController.Tile tile) {
        return new ArrayList<>();
    }

    public static List<String> episodes(RemoteController.Tile tile, int season) {
        return new ArrayList<>();
    }

    public static String validateError(RemoteController.Tile tile, int season, int episode) {
        return null;
    }
}
