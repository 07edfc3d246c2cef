package com.bravonor.frontpage.tablet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain language to remote commands: "volume up three times", "switch to the box", "open HeatVod",
 * "go home", "bedroom, mute", "type the news". Clauses split on commas and "and"/"then"; each
 * gives the room it names and at most one command. What isn't understood gives no step.
 */
final class VoiceAgent {

    private VoiceAgent() {
    }

    /** Command name to what it is called in replies. */
    static final Map<String, String> COMMANDS;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("tv_volume_up", "TV volume up");
        m.put("tv_volume_down", "TV volume down");
        m.put("tv_mute", "TV mute");
        m.put("tv_power", "TV power");
        m.put("tv_show_box", "Switch the TV to the box");
        m.put("box_up", "Box up");
        m.put("box_down", "Box down");
        m.put("box_left", "Box left");
        m.put("box_right", "Box right");
        m.put("box_ok", "Box OK");
        m.put("box_back", "Box back");
        m.put("box_home", "Box home");
        m.put("box_power", "Box power");
        m.put("box_open", "Open an app on the box");
        m.put("box_type", "Type on the box");
        m.put("room", "Choose the room");
        COMMANDS = Collections.unmodifiableMap(m);
    }

    /** First match wins, so volume comes before the bare arrows and the box before TV power. */
    static final String[][] SAYINGS = {
        {"\\b(volume up|louder|turn (it |the volume |the sound )?up|raise the volume)\\b", "tv_volume_up"},
        {"\\b(volume down|quieter|softer|turn (it |the volume |the sound )?down|lower the volume)\\b", "tv_volume_down"},
        {"\\b(un)?mute\\b", "tv_mute"},
        {"\\b(switch|change|go|flip) (the tv |it )?(over )?to (the )?box\\b|\\bshow (me )?the box\\b|\\bbox input\\b", "tv_show_box"},
        {"\\bbox\\b.*\\b(power|off|on)\\b|\\b(power|off|on)\\b.*\\bbox\\b", "box_power"},
        {"\\b(power|off|on)\\b", "tv_power"},
        {"\\bhome\\b", "box_home"},
        {"\\bback\\b", "box_back"},
        {"\\bup\\b", "box_up"},
        {"\\bdown\\b", "box_down"},
        {"\\bleft\\b", "box_left"},
        {"\\bright\\b", "box_right"},
        {"\\b(ok|okay|select|enter)\\b", "box_ok"},
    };
    static final List<String> NUMBERS = List.of("zero", "one", "two", "three", "four", "five",
        "six", "seven", "eight", "nine", "ten");
    static final Pattern TYPE = Pattern.compile("(?i)\\b(?:type|search for)\\s+(.+)$");
    static final Pattern OPEN = Pattern.compile("\\b(?:open|launch|start|play|watch|put on)\\b(.+)");
    static final Pattern TIMES = Pattern.compile("\\b(\\d{1,3}|one|two|once|twice|three|four|five|six|seven|eight|nine|ten)\\b");

    static class App {
        final String label;
        final String pkg;

        App(String label, String pkg) {
            this.label = label;
            this.pkg = pkg;
        }
    }

    static class Step {
        final String cmd;
        final String arg;
        final int times;

        Step(String cmd, String arg, int times) {
            this.cmd = cmd;
            this.arg = arg;
            this.times = times;
        }
    }

    static List<Step> plan(String said, List<App> apps) {
        List<Step> out = new ArrayList<>();
        if (said == null) return out;
        // Whatever follows "type" is the text, as said, so it is taken out before splitting.
        String text = said.trim(), typed = null;
        Matcher type = TYPE.matcher(text);
        if (type.find()) {
            typed = type.group(1).trim();
            text = text.substring(0, type.start());
        }
        for (String clause : text.toLowerCase(Locale.ROOT)
                .split("[,.;!?]|\\band then\\b|\\bthen\\b|\\band\\b")) {
            clause(" " + clause.replaceAll("[^a-z0-9+ ]", " ").replaceAll("\\s+", " ").trim() + " ", apps, out);
        }
        if (typed != null && !typed.isEmpty()) out.add(new Step("box_type", typed, 1));
        return out;
    }

    static void clause(String s, List<App> apps, List<Step> out) {
        // A room named anywhere in the clause is chosen first; the rest may still be a command.
        for (int i = 0; i < Ecp.TVS.length; i++) {
            String room = " " + Ecp.TVS[i][0].toLowerCase(Locale.ROOT) + " ";
            if (s.contains(room)) {
                out.add(new Step("room", String.valueOf(i), 1));
                s = s.replace(room, " ");
            }
        }
        Matcher open = OPEN.matcher(s);
        if (open.find()) {
            String pkg = app(open.group(1), apps);
            if (pkg != null) out.add(new Step("box_open", pkg, 1));
            return;
        }
        for (String[] saying : SAYINGS) {
            if (Pattern.compile(saying[0]).matcher(s).find()) {
                out.add(new Step(saying[1], null, times(s)));
                return;
            }
        }
    }

    /** "three times", "5", "twice"; 1 when no count is said. */
    static int times(String s) {
        Matcher m = TIMES.matcher(s);
        if (!m.find()) return 1;
        String n = m.group(1);
        int times = n.matches("\\d+") ? Integer.parseInt(n)
            : n.equals("once") ? 1 : n.equals("twice") ? 2 : NUMBERS.indexOf(n);
        return Math.max(1, times);
    }

    /**
     * The app whose label best fits what was said: the longest label inside it, else the
     * shortest label that contains it. Returns its package, or null.
     */
    static String app(String said, List<App> apps) {
        String want = squash(said.replaceAll("\\b(the|a|an|app|please|on|box|tv)\\b", " "));
        if (want.isEmpty()) return null;
        String best = null;
        int score = Integer.MIN_VALUE;
        for (App a : apps) {
            String name = squash(a.label);
            if (name.isEmpty() || a.pkg.isEmpty()) continue;
            int fit = want.contains(name) ? name.length()
                : name.contains(want) ? want.length() - name.length() : Integer.MIN_VALUE;
            if (fit > score) {
                score = fit;
                best = a.pkg;
            }
        }
        return best;
    }

    static String squash(String label) {
        return label.toLowerCase(Locale.ROOT).replace("+", "plus").replaceAll("[^a-z0-9]", "");
    }
}
