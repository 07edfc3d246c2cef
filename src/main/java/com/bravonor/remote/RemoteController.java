package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RemoteController {

    public interface Box {
        JSONObject send(JSONObject action) throws Exception;
    }

    public static class Tile {
        public final String a;
        public final String q;
        public final String action;
        public final String target;
        public final String label;
        public final List<Tile> items;
        public final String poster;
        public final int seasons;
        public final Map<Integer, String> seasonCopies;
        public final Map<Integer, List<String>> episodes;
        public final String matchApp;
        public final String matchCopy;

        public Tile(String a, String q, String label) {
            this(a, q, label, new ArrayList<>(), null, 0, new HashMap<>(), new HashMap<>(), null, null);
        }

        public Tile(String a, String q, String label, List<Tile> items, String poster, int seasons,
                Map<Integer, String> seasonCopies, Map<Integer, List<String>> episodes,
                String matchApp, String matchCopy) {
            this.a = a;
            this.q = q;
            this.action = a;
            this.target = q;
            this.label = label;
            this.items = items;
            this.poster = poster;
            this.seasons = seasons;
            this.seasonCopies = seasonCopies;
            this.episodes = episodes;
            this.matchApp = matchApp;
            this.matchCopy = matchCopy;
        }
    }

    public static class Outcome {
        public final String line;
        public final boolean refreshMenu;

        public Outcome(String line, boolean refreshMenu) {
            this.line = line;
            this.refreshMenu = refreshMenu;
        }
    }

    public RemoteController(Box box) {
    }

    public Outcome tap(Tile tile) throws Exception {
        return null;
    }

    public Outcome tapShow(Tile tile, int season, int episode) throws Exception {
        return new Outcome("", false);
    }

    public Outcome key(String name) throws Exception {
        return null;
    }

    public Outcome homeOrBack(String name) throws Exception {
        return null;
    }

    public static boolean trustEndingLine(String line) {
        return false;
    }
}
