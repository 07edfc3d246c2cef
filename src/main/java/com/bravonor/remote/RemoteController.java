package com.bravonor.remote;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Sends the remote's presses to a TV box session and reads the box's answer. */
public class RemoteController {

    /** One request to the box and its JSON answer; null when the box sent none. */
    public interface Box {
        JSONObject send(JSONObject action) throws Exception;
    }

    /** A catalog entry: a service, wall, folder, show or channel. a/q and action/target are the
     *  same values under both names. */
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
        final Map<Integer, List<String>> episodes;
        public final String matchApp;
        public final String matchCopy;

        Tile(String a, String q, String label, List<Tile> items, String poster, int seasons,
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

    /** The box's line for a press, and whether it asked for a fresh catalog first. */
    public static class Outcome {
        public final String line;
        public final boolean refreshMenu;

        Outcome(String line, boolean refreshMenu) {
            this.line = line;
            this.refreshMenu = refreshMenu;
        }
    }

    final Box box;

    public RemoteController(Box box) {
        this.box = box;
    }

    public Outcome tap(Tile tile) throws Exception {
        return outcome(box.send(new JSONObject().put("a", tile.a).put("q", tile.q)));
    }

    /** Season and episode 0 mean none: 0/0 is the show's own page. */
    public Outcome tapShow(Tile tile, int season, int episode) throws Exception {
        JSONObject action = new JSONObject().put("a", tile.a).put("q", tile.q);
        if (season > 0) action.put("season", season);
        if (episode > 0) action.put("episode", episode);
        return outcome(box.send(action));
    }

    /** A d-pad key: up, down, left, right or center. */
    public Outcome key(String name) throws Exception {
        return outcome(box.send(new JSONObject().put("a", "key").put("q", name)));
    }

    /** Home and back are the box's own actions, not keys. */
    public Outcome homeOrBack(String name) throws Exception {
        if (!"home".equals(name) && !"back".equals(name)) throw new IllegalArgumentException(name);
        return outcome(box.send(new JSONObject().put("a", name)));
    }

    /** The box's line when it no longer honours the remote's sign-in. */
    public static boolean trustEndingLine(String line) {
        return line != null && line.contains("sign-in has ended");
    }

    static Outcome outcome(JSONObject reply) {
        if (reply == null) return null;
        return new Outcome(reply.optString("line"), reply.optBoolean("refresh_menu"));
    }
}
