package com.bravonor.remote;

import java.util.ArrayList;
import java.util.List;

/** Which shows get the season/episode picker, what it offers, and which typed choices it
 *  accepts. */
public final class EpisodePicker {

    private EpisodePicker() {
    }

    public static boolean isMovie(RemoteController.Tile tile) {
        return tile.q.startsWith("movie:");
    }

    /** A series with known seasons. */
    public static boolean wantsPicker(RemoteController.Tile tile) {
        return tile.q.startsWith("tv:") && tile.seasons > 0;
    }

    public static List<Integer> seasons(RemoteController.Tile tile) {
        List<Integer> out = new ArrayList<>();
        for (int season = 1; season <= tile.seasons; season++) out.add(season);
        return out;
    }

    /** Names of the season's episodes, episode 1 first; a missing name is "Episode N". */
    public static List<String> episodes(RemoteController.Tile tile, int season) {
        List<String> out = new ArrayList<>();
        List<String> names = tile.episodes.get(season);
        if (names == null) return out;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            out.add(name == null || name.trim().isEmpty() ? "Episode " + (i + 1) : name);
        }
        return out;
    }

    /** Null when the season (1 or more; -1 is unreadable) and episode (0 for none) are the
     *  show's; otherwise the reason. */
    public static String validateError(RemoteController.Tile tile, int season, int episode) {
        if (season < 1 || season > tile.seasons) {
            return tile.seasons == 1 ? tile.label + " has only season 1."
                    : "Type a season from 1 to " + tile.seasons + ".";
        }
        int known = episodes(tile, season).size();
        if (known > 0 && episode > known) {
            return "Season " + season + " has " + known + (known == 1 ? " episode." : " episodes.");
        }
        return null;
    }
}
