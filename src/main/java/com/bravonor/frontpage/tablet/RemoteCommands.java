/*
 * Checks and carries out planned remote steps against stored state. execute walks the steps in
 * order: refusal decides whether each may run, run performs it, and each outcome becomes one line.
 * Pairing and proof records gate the box and TV commands. The room stored in the "remote"
 * preferences picks the row of Ecp.TVS that supplies the TV's name, address and launch target.
 * apps merges the cached box listing into labelled apps, used both for planning and for naming an
 * opened app.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The executor behind remote commands, whoever is asking. One set of gates:
 * a command may only run once it has been tested on the Remote page.
 */
final class RemoteCommands {

    /** Command name to the tag the Remote page uses for the same button. */
    static final String[][] TAGS = {
        {"tv_volume_up", "tv-volup"}, {"tv_volume_down", "tv-voldown"},
        {"tv_mute", "tv-mute"}, {"tv_power", "tv-power"}, {"tv_show_box", "box-input"},
        {"box_up", "box-up"}, {"box_down", "box-down"}, {"box_left", "box-left"},
        {"box_right", "box-right"}, {"box_ok", "box-ok"}, {"box_back", "box-back"},
        {"box_home", "box-home"}, {"box_power", "box-power"},
    };

    /** Tags that count as proven without a test on the page. */
    static final Set<String> MATRIX = new HashSet<>(Arrays.asList(
        "tv-volup", "tv-voldown", "box-input"));

    private RemoteCommands() { }

    /**
     * This is a linear search of TAGS. It returns null for commands without a page button, such as
     * room, box_open or box_type, which refusal gates separately.
     */
    static String tagOf(String cmd) {
        for (String[] pair : TAGS) {
            if (pair[0].equals(cmd)) {
                return pair[1];
            }
        }
        return null;
    }

    static SharedPreferences proofs(Context c) {
        return AtvRemote.prefs(c);
    }

    /** Has this tag been tested on the Remote page? */
    static boolean proven(Context c, String tag) {
        // A tag counts as proven when it is listed in MATRIX or when any string is stored under
        // "proven:" plus the tag; the stored value itself is never read.
        return MATRIX.contains(tag) || proofs(c).getString("proven:" + tag, null) != null;
    }

    static int room(Context c) {
        // The room defaults to 0 when none has been chosen. run uses this value as the row index
        // into Ecp.TVS.
        return c.getSharedPreferences("remote", Context.MODE_PRIVATE).getInt("room", 0);
    }

    /** Apps by label - the box's watch list and its menus together. */
    static List<VoiceAgent.App> apps(Context c) {
        // Watch-list entries come first, then each menu's apps in order. Duplicates are kept, and
        // optString turns a missing label or package into an empty string. Nothing cached gives an
        // empty list.
        List<VoiceAgent.App> out = new ArrayList<>();
        JSONObject box = BoxLan.cached(c);
        if (box != null) {
            JSONArray a = box.optJSONArray("watch");
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    JSONObject app = a.optJSONObject(i);
                    if (app != null) {
                        out.add(new VoiceAgent.App(app.optString("label"), app.optString("package")));
                    }
                }
            }
            JSONArray menus = box.optJSONArray("menus");
            if (menus != null) {
                for (int i = 0; i < menus.length(); i++) {
                    JSONArray apps = menus.optJSONObject(i) == null ? null
                        : menus.optJSONObject(i).optJSONArray("apps");
                    if (apps != null) {
                        for (int j = 0; j < apps.length(); j++) {
                            JSONObject app = apps.optJSONObject(j);
                            if (app != null) {
                                out.add(new VoiceAgent.App(
                                    app.optString("label"), app.optString("package")));
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Returns a spoken refusal, or null when the command may run. */
    static String refusal(Context c, VoiceAgent.Step s) {
        // The checks run in a fixed order. A box_ command on an unpaired box is refused for
        // pairing before its own test is checked, and room skips every later check.
        if (!VoiceAgent.COMMANDS.containsKey(s.cmd)) {
            return "That isn't a command the remote has.";
        }
        if (s.cmd.equals("room")) {
            return null;    // switching rooms needs no pairing or test
        }
        if (s.cmd.startsWith("box_") && !AtvRemote.box.paired(c)) {
            return "The box isn't paired yet - tap Pair the box on the page first.";
        }
        // Opening apps is proven by a separate "menu-proof" entry rather than by a button tag.
        if (s.cmd.equals("box_open")) {
            return proofs(c).getString("menu-proof", null) != null ? null
                : "Opening apps isn't tested yet - tap an app in the VSeeBox menu once first.";
        }
        if (s.cmd.equals("box_type")) {
            return proven(c, "box-ok") ? null
                : "Typing isn't tested yet - tap OK once on the page first.";
        }
        String tag = tagOf(s.cmd);
        // A command known to VoiceAgent.COMMANDS with no tag and no case above passes without a
        // gate.
        if (tag != null && !proven(c, tag)) {
            return RemotePage.name(tag) + " isn't tested yet - tap it once on the page first.";
        }
        return null;
    }

    /** Executes through the gates; one line per step, stopping at the first refusal or failure. */
    static List<String> execute(Context c, List<VoiceAgent.Step> steps) {
        List<String> out = new ArrayList<>();
        for (VoiceAgent.Step s : steps) {
            String no = refusal(c, s);
            // The refusal becomes the last output line so the caller sees why the run stopped, and
            // later steps are not tried.
            if (no != null) {
                out.add(no);
                break;
            }
            try {
                String line = run(c, s);
                out.add(line);
                // A TV's refusal or a room that doesn't exist ends the run too.
                if (!line.startsWith("✓") && !line.startsWith("Room:")) break;
            } catch (Exception e) {
                // TV commands report through Ecp.silent with the room's TV name and whether the
                // step was the power key. Other commands report their name from
                // VoiceAgent.COMMANDS plus the exception message.
                out.add(s.cmd.startsWith("tv_")
                    ? Ecp.silent(Ecp.TVS[room(c)][0] + " TV", s.cmd.equals("tv_power"))
                    : VoiceAgent.COMMANDS.get(s.cmd) + " didn't go through: " + e.getMessage());
                break;
            }
        }
        return out;
    }

    static String run(Context c, VoiceAgent.Step s) throws Exception {
        int room = room(c);
        // The row fields used here are [0] the TV name, [2] the address, and [3] what Ecp.launch
        // opens for the box input.
        String ip = Ecp.TVS[room][2];
        String tv = Ecp.TVS[room][0] + " TV";
        // Only repeats are marked: times 3 gives " ×3", while times 1 adds nothing.
        String times = s.times > 1 ? " ×" + s.times : "";
        switch (s.cmd) {
            case "tv_volume_up":
            case "tv_volume_down":
            case "tv_mute":
            case "tv_power": {
                String key = s.cmd.equals("tv_volume_up") ? "VolumeUp"
                    : s.cmd.equals("tv_volume_down") ? "VolumeDown"
                    : s.cmd.equals("tv_mute") ? "VolumeMute" : "Power";
                // The key is sent times times, and the loop stops at the first non-200 reply, so a
                // partial run is reported as refused.
                for (int i = 0; i < s.times; i++) {
                    Ecp.Reply r = Ecp.key(ip, key);
                    if (r.code != 200) {
                        return Ecp.refused(tv, VoiceAgent.COMMANDS.get(s.cmd), r.code);
                    }
                }
                return "✓ " + VoiceAgent.COMMANDS.get(s.cmd) + times + " (" + tv + ")";
            }
            case "tv_show_box": {
                Ecp.Reply r = Ecp.launch(ip, Ecp.TVS[room][3]);
                return r.code == 200 ? "✓ Switched the " + tv + " to the box"
                    : Ecp.refused(tv, "the switch to the box", r.code);
            }
            case "box_type":
                AtvRemote.box.type(c, s.arg);
                return "✓ Typed “" + s.arg + "” on the box (open the app's search first)"
                    + ". Finding which Heat app carries a title isn't built yet.";
            case "box_open": {
                String pkg = s.arg, label = s.arg;
                for (VoiceAgent.App a : apps(c)) {
                    // The last app whose package matches supplies the label. With no match, the
                    // package name itself is shown.
                    if (a.pkg.equals(s.arg)) {
                        label = a.label;
                    }
                }
                AtvRemote.box.launch(c, BoxLan.link(BoxLan.cached(c), pkg));
                return "✓ Opening " + label + " on the box";
            }
            case "room": {
                // A non-numeric arg throws here, and execute reports it as a step that didn't go
                // through.
                int id = Integer.parseInt(s.arg);
                // An out-of-range room returns a line without the success mark, which ends the run
                // in execute.
                if (id < 0 || id >= Ecp.TVS.length) {
                    return "No such room";
                }
                c.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putInt("room", id).apply();
                return "Room: " + Ecp.TVS[id][0];
            }
            default: {
                String tag = tagOf(s.cmd);
                // Box buttons take their key code from the third entry that RemotePage.key gives
                // for the same tag.
                int key = Integer.parseInt(RemotePage.key(tag)[2]);
                for (int i = 0; i < s.times; i++) {
                    AtvRemote.box.key(c, key);
                }
                return "✓ " + RemotePage.name(tag) + times + " on the box";
            }
        }
    }
}
