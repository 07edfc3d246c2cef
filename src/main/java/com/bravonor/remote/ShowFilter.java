package com.bravonor.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The search on a wall: a show matches when its label holds every word of the query, in any
 *  case. A blank query keeps everything. */
public final class ShowFilter {

    private ShowFilter() {
    }

    public static List<RemoteController.Tile> filter(List<RemoteController.Tile> items, String query) {
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<RemoteController.Tile> out = new ArrayList<>();
        for (RemoteController.Tile tile : items) {
            String label = tile.label.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= label.contains(word);
            if (all) out.add(tile);
        }
        return out;
    }
}
