package com.bravonor.remote;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV catalog as the box and the catalog server send it:
 * {"seq": n, "services": [tile, …]}, where a tile is {"a", "q", "label", "items": [tile, …],
 * "poster", "seasons", "season_copies": {"1": copy}, "episodes": {"1": [name, …]},
 * "match_app", "match_copy"}. Every tile needs its a and q.
 */
public final class RemoteCatalog {

    private RemoteCatalog() {
    }

    public static class Catalog {
        final long seq;
        public final List<RemoteController.Tile> services;

        Catalog(long seq, List<RemoteController.Tile> services) {
            this.seq = seq;
            this.services = services;
        }

        /** The very service tile this catalog holds for the target, or null. */
        public RemoteController.Tile service(String q) {
            for (RemoteController.Tile tile : services) {
                if (tile.q.equals(q)) return tile;
            }
            return null;
        }
    }

    /** The catalog in the bytes, or null when they are not one. */
    static Catalog parse(byte[] bytes) {
        try {
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            return new Catalog(root.getLong("seq"), tiles(root.getJSONArray("services")));
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    static List<RemoteController.Tile> tiles(JSONArray array) throws JSONException {
        List<RemoteController.Tile> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(tile(array.getJSONObject(i)));
        return out;
    }

    static RemoteController.Tile tile(JSONObject o) throws JSONException {
        JSONArray items = o.optJSONArray("items");
        Map<Integer, String> copies = new HashMap<>();
        JSONObject c = o.optJSONObject("season_copies");
        for (Iterator<String> keys = c == null ? null : c.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            copies.put(Integer.parseInt(key), c.getString(key));
        }
        Map<Integer, List<String>> episodes = new HashMap<>();
        JSONObject e = o.optJSONObject("episodes");
        for (Iterator<String> keys = e == null ? null : e.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            JSONArray names = e.getJSONArray(key);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) list.add(names.optString(i, ""));
            episodes.put(Integer.parseInt(key), list);
        }
        return new RemoteController.Tile(o.getString("a"), o.getString("q"), o.optString("label", ""),
                items == null ? new ArrayList<>() : tiles(items), o.optString("poster", null),
                o.optInt("seasons", 0), copies, episodes, o.optString("match_app", null),
                o.optString("match_copy", null));
    }
}
