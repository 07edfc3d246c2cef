/*
 * Matches installed apps against per-slot lists of wanted targets. A target with a package matches
 * by exact package name. A target with an empty package matches when one of its labels equals the
 * trimmed app label, ignoring case. resolve puts the matched components ahead of the slot's
 * existing selection within the 48-entry limit, and writes one report line for each target it
 * could not place.
 */
package com.bravonor.frontpage.tablet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class FrontSeedModel {
    /**
     * One installed app as the matcher sees it. component is the key stored in preferences, and
     * packageName and label are what targets are compared against.
     */
    static final class App {
        final String component;
        final String packageName;
        final String label;
        App(String component, String packageName, String label) {
            this.component = component; this.packageName = packageName; this.label = label;
        }
    }

    /**
     * A non-empty pkg takes precedence and the labels are then ignored, while an empty pkg means
     * match by label.
     */
    static final class Target {
        final String name;
        final String pkg;
        final String[] labels;
        Target(String name, String pkg, String... labels) {
            this.name = name; this.pkg = pkg; this.labels = labels;
        }
    }

    /**
     * chosen is the final ordered selection, and unresolved holds one readable line per target
     * that was not placed.
     */
    static final class Result {
        final List<String> chosen;
        final List<String> unresolved;
        Result(List<String> chosen, List<String> unresolved) {
            this.chosen = chosen; this.unresolved = unresolved;
        }
    }

    /**
     * Keyed by slot index. Insertion order is kept, so seeding visits slot 1, then slot 0, then
     * slots 2 to 6.
     */
    static final Map<Integer, List<Target>> TARGETS = new LinkedHashMap<>();
    static {
        // Slot 1 Markets
        TARGETS.put(1, Arrays.asList(
                named("CoinGecko"), named("NinjaTrader"), named("Xaman"), named("TradingView"),
                named("OANDA"), named("Kraken Pro"), named("Zypto"), named("SafePal")));
        // Slot 0 AI
        TARGETS.put(0, Arrays.asList(
                named("Claude"), named("ChatGPT"), named("Gemini"),
                known("Chrome Remote Desktop", "com.google.chromeremotedesktop"),
                named("Grok"), named("Muse")));
        // Slot 2 Docs
        TARGETS.put(2, Arrays.asList(
                named("Docs", "Docs", "Google Docs"), named("Drive", "Drive", "Google Drive"),
                known("Files by Google", "com.google.android.apps.nbu.files"),
                named("Gmail"), named("Google"), named("Google Play Store", "Google Play Store", "Play Store"),
                named("Google Wallet", "Google Wallet", "Wallet"), named("Home", "Home", "Google Home"),
                named("Maps", "Maps", "Google Maps"), named("Photos", "Photos", "Google Photos"),
                named("Keep Notes", "Keep Notes", "Keep notes", "Google Keep"),
                named("Sheets", "Sheets", "Google Sheets"), named("Calendar", "Calendar", "Google Calendar")));
        // Slot 3 Settings; Phone Power is intentionally manual.
        TARGETS.put(3, Arrays.asList(
                named("Settings"), named("Flashlight"), named("Camera"), named("Calculator"), named("Clock"),
                new Target("Phone Power (choose its shortcut manually)", "unresolved"),
                named("V380 Pro")));
        // Slot 4 Bank.
        TARGETS.put(4, Arrays.asList(
                known("Cash App", "com.squareup.cash"),
                known("Robinhood", "com.robinhood.android"),
                known("Robinhood Credit Card", "com.robinhood.money"),
                known("Capital One", "com.konylabs.capitalone"),
                known("PayPal", "com.paypal.android.p2pmobile"),
                known("Venmo", "com.venmo"),
                known("WESTconsin Credit Union", "com.ifs.banking.fiid8117")));
        // Slot 5 Media
        TARGETS.put(5, Arrays.asList(
                named("YouTube"), named("Spotify"), named("YouTube Kids", "YouTube Kids", "YT Kids"),
                named("Pandora"), named("TikTok"), named("Facebook")));
        // Slot 6 Phone
        TARGETS.put(6, Arrays.asList(
                named("Phone"), named("Contacts"), named("Messages"),
                named("Messenger"), named("Gmail"), named("Yahoo Mail", "Yahoo Mail", "Yahoo mail")));
    }
    /**
     * With no labels given, the name itself is the only label, so named("Camera") matches an app
     * labelled " camera ".
     */
    static Target named(String name, String... labels) { return new Target(name, "", labels.length == 0 ? new String[]{name} : labels); }
    /**
     * Labels stay empty, so only the package decides a match.
     */
    static Target known(String name, String pkg) { return new Target(name, pkg); }

    static Result resolve(Collection<String> current, List<App> installed, List<Target> targets) {
        // out starts as the current selection, so the 48 limit counts what is already stored.
        LinkedHashSet<String> out = new LinkedHashSet<>(current);
        LinkedHashSet<String> chosen = new LinkedHashSet<>();
        List<String> unresolved = new ArrayList<>();
        for (Target target : targets) {
            LinkedHashSet<String> matches = new LinkedHashSet<>();
            for (App app : installed) {
                boolean matched = !target.pkg.isEmpty() ? target.pkg.equals(app.packageName)
                        : Arrays.stream(target.labels).anyMatch(label -> label.equalsIgnoreCase(app.label.trim()));
                // Apps with a malformed component key never count as matches.
                if (matched && FrontModel.validComponent(app.component)) matches.add(app.component);
            }
            // Exactly one match is required, so two installed apps sharing a label leave the
            // target unresolved instead of picking one.
            if (matches.size() == 1) {
                String component = matches.iterator().next();
                // A component already present is accepted even at the limit, because adding it
                // does not grow the set.
                if (out.size() >= 48 && !out.contains(component)) {
                    unresolved.add(target.name + ": folder full");
                } else {
                    out.add(component); chosen.add(component);
                }
            }
            else unresolved.add(target.name + (matches.isEmpty() ? ": not matched" : ": multiple matches - choose one"));
        }
        chosen.addAll(out); // Matched targets first, then the remaining existing selections, without duplicates.
        // Example: with current [x, y] and targets matching y then z, chosen becomes [y, z], and
        // adding out [x, y, z] yields [y, z, x].
        return new Result(new ArrayList<>(chosen), unresolved);
    }
}
