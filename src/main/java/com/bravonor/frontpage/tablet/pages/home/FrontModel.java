/*
 * Validates and converts per-slot lists of component keys to and from JSON arrays. There are
 * twelve slots; IDS and LABELS are parallel by index. Slots 0 to 7 hold up to 48 keys, and slots 8
 * to 11 hold at most one. decode is lenient and returns an empty list on any bad input, while
 * encode throws instead.
 */
package com.bravonor.frontpage.tablet.pages.home;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

final class FrontModel {
    static final String[] IDS = "ai markets docs settings bank media phone google portrait1 portrait2 portrait3 portrait4".split(" ");
    static final String[] LABELS = {"AI", "Markets", "Docs", "Settings", "Bank", "Media", "Phone", "Google", "Shortcut 1", "Shortcut 2", "Shortcut 3", "Shortcut 4"};

    static boolean validSlot(int slot) { return slot >= 0 && slot < IDS.length; }

    /**
     * Needs a dotted package, one slash and a class part, for example "com.example.app/.Main".
     * Keys of 512 characters or more fail.
     */
    static boolean validComponent(String key) {
        return key != null && key.length() < 512
                && key.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+")
                && key.indexOf('/') == key.lastIndexOf('/');
    }

    /**
     * One invalid element empties the whole result rather than being skipped. Duplicates are
     * dropped, keeping the first occurrence.
     */
    static List<String> decode(String raw, int slot) {
        List<String> out = new ArrayList<>();
        if (!validSlot(slot) || raw == null || raw.length() > 32_768) return out;
        try {
            JSONArray array = new JSONArray(raw);
            if (array.length() > (slot < 8 ? 48 : 1)) return out;
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (!(value instanceof String) || !validComponent((String) value))
                    return new ArrayList<>();
                if (!out.contains(value)) out.add((String) value);
            }
        } catch (Exception ignored) { out.clear(); }
        return out;
    }

    /**
     * Duplicates are removed before counting, so ["a", "a"] counts as one and fits a footer slot.
     */
    static String encode(Collection<String> values, int slot) {
        if (!validSlot(slot)) throw new IllegalArgumentException("Invalid slot");
        LinkedHashSet<String> unique = new LinkedHashSet<>(values);
        if (unique.size() > (slot < 8 ? 48 : 1)) throw new IllegalArgumentException("Too many apps");
        JSONArray array = new JSONArray();
        for (String value : unique) {
            if (!validComponent(value)) throw new IllegalArgumentException("Invalid app");
            array.put(value);
        }
        return array.toString();
    }
}
