/*
 * Resolves themed icons. A package name, or failing that a shortcut label, is mapped to a symbol.
 * The symbol is prefixed with the preset to form a drawable name, and that name is looked up among
 * this app's drawable resources. A result of 0 or null means the preset has no such icon. covers
 * and missing use the same lookup to report how complete a preset's icon set is.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Maps package names, or for shortcuts their labels, to icon names that are
 *  looked up as drawables of the selected preset. */
public final class ThemeIcons {
    /**
     * Maps an exact package name to a symbol; the symbol becomes the tail of the drawable name.
     */
    static final Map<String, String> SYMBOLS;
    /**
     * Maps a label prefix to a symbol; used only for packages absent from SYMBOLS.
     */
    static final Map<String, String> LABELS;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("com.anthropic.claude", "claude");
        map.put("com.openai.chatgpt", "chatgpt");
        map.put("com.google.android.apps.bard", "gemini");
        map.put("com.google.chromeremotedesktop", "chrome_remote_desktop");
        map.put("ai.x.grok", "grok");
        map.put("com.facebook.aura", "muse");
        map.put("com.coingecko.coingeckoapp", "coingecko");
        map.put("com.ninjatrader.voyager", "ninjatrader");
        map.put("com.xrpllabs.xumm", "xaman");
        map.put("com.tradingview.tradingviewapp", "tradingview");
        map.put("com.oanda.fxtrade", "oanda");
        map.put("com.kraken.trade", "kraken_pro");
        map.put("com.zypto", "zypto");
        map.put("io.safepal.wallet", "safepal");
        // Keys match whole package names, so a package and another whose name extends it, as in
        // these two lines, map independently.
        map.put("com.google.android.apps.docs.editors.docs", "google_docs");
        map.put("com.google.android.apps.docs", "google_drive");
        map.put("com.google.android.apps.nbu.files", "files_by_google");
        map.put("com.google.android.gm", "gmail");
        map.put("com.google.android.googlequicksearchbox", "google");
        map.put("com.android.vending", "play_store");
        map.put("com.google.android.apps.chromecast.app", "google_home");
        map.put("com.google.android.apps.maps", "google_maps");
        map.put("com.google.android.apps.photos", "google_photos");
        map.put("com.google.android.keep", "google_keep");
        map.put("com.google.android.apps.docs.editors.sheets", "google_sheets");
        map.put("com.google.android.calendar", "google_calendar");
        map.put("com.android.settings", "settings");
        map.put("mobiease.com.flashlight", "flashlight");
        map.put("com.sec.android.app.camera", "camera");
        map.put("com.sec.android.app.popupcalculator", "calculator");
        map.put("com.mcu.reolink", "reolink");
        map.put("com.google.android.deskclock", "clock");
        map.put("com.gamma.scan", "qr_scanner");
        map.put("com.squareup.cash", "cash_app");
        map.put("com.robinhood.android", "robinhood");
        map.put("com.robinhood.money", "robinhood_card");
        map.put("com.konylabs.capitalone", "capital_one");
        map.put("com.paypal.android.p2pmobile", "paypal");
        map.put("com.venmo", "venmo");
        map.put("com.ifs.banking.fiid8117", "westconsin");
        map.put("com.google.android.youtube", "youtube");
        map.put("com.spotify.music", "spotify");
        map.put("com.google.android.apps.youtube.kids", "youtube_kids");
        map.put("com.pandora.android", "pandora");
        map.put("com.zhiliaoapp.musically", "tiktok");
        map.put("com.facebook.katana", "facebook");
        map.put("com.samsung.android.dialer", "phone");
        map.put("com.samsung.android.app.contacts", "contacts");
        map.put("com.google.android.apps.messaging", "messages");
        map.put("com.facebook.orca", "messenger");
        map.put("com.yahoo.mobile.client.android.mail", "yahoo_mail");
        // Wrapped unmodifiable so the shared table cannot be altered after class initialization.
        SYMBOLS = Collections.unmodifiableMap(map);
        // A label such as "Phone Power Off" starts with this key and resolves to power.
        LABELS = Collections.singletonMap("Phone Power", "power");
    }

    private ThemeIcons() {}

    /**
     * The package table wins; a label is consulted only when the package is unmapped. If several
     * label keys matched, the last one iterated would win, but with a single key that cannot
     * happen.
     */
    static String symbol(String packageName, String label) {
        String symbol = SYMBOLS.get(packageName);
        if (symbol == null && label != null) {
            for (Map.Entry<String, String> entry : LABELS.entrySet()) {
                if (label.startsWith(entry.getKey())) symbol = entry.getValue();
            }
        }
        return symbol;
    }

    static String name(String preset, String packageName) {
        return name(preset, packageName, null);
    }

    static String name(String preset, String packageName,
            String label) {
        String symbol = symbol(packageName, label);
        // Resource names cannot contain hyphens, so preset clear-glass-black with symbol camera
        // gives clear_glass_black_icon_camera.
        return symbol == null ? null : preset.replace('-', '_') + "_icon_" + symbol;
    }

    static int resource(Context context, String preset,
            String packageName) {
        return resource(context, preset, packageName, null);
    }

    static int resource(Context context, String preset,
            String packageName, String label) {
        String name = name(preset, packageName, label);
        // Returns 0 both when no symbol exists and when getIdentifier finds no drawable of that
        // name in this package.
        return name == null ? 0
                : context.getResources().getIdentifier(name, "drawable",
                        context.getPackageName());
    }

    /** Null when the selected preset has no drawable for this package. */
    public static Drawable icon(Context context, String packageName) {
        return icon(context, packageName, null);
    }

    public static Drawable icon(Context context, String packageName,
            String label) {
        // Uses the preset from ThemeSelection.get, which returns the default when the stored
        // preset is no longer valid.
        int resource = resource(context, ThemeSelection.get(context),
                packageName, label);
        return resource == 0 ? null : context.getDrawable(resource);
    }

    /** True when every mapped package except com.facebook.aura has a drawable
     *  in the selected preset; unmapped packages are ignored. */
    public static boolean covers(Context context,
            Collection<String> packages) {
        String preset = ThemeSelection.get(context);
        for (String packageName : packages) {
            // Returns at the first mapped package that lacks a drawable; an empty collection
            // yields true.
            if (SYMBOLS.containsKey(packageName)
                    && !"com.facebook.aura".equals(packageName)
                    && resource(context, preset, packageName) == 0) return false;
        }
        return true;
    }

    /** Lists the mapped packages and labels that have no drawable in the preset. */
    public static List<String> missing(Context context, String preset) {
        List<String> out = new ArrayList<>();
        // Sorted, so the report lists packages in a stable alphabetical order, each as package
        // (symbol).
        for (String pkg : new TreeSet<>(SYMBOLS.keySet())) {
            if (resource(context, preset, pkg) == 0) out.add(pkg + " (" + SYMBOLS.get(pkg) + ")");
        }
        for (Map.Entry<String, String> entry : LABELS.entrySet()) {
            // An empty package name misses SYMBOLS, which forces the label path for each label
            // key.
            if (resource(context, preset, "", entry.getKey()) == 0) {
                out.add("label '" + entry.getKey() + "' (" + entry.getValue() + ")");
            }
        }
        return out;
    }
}
