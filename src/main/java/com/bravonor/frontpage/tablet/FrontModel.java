/*
 * Validates and serializes per-slot app selections as JSON arrays of component keys, where a slot
 * is an index into the parallel IDS and LABELS tables. Slots below 8 hold up to 48 entries and
 * later slots hold one. On bad input, decode returns an empty list, while encode throws.
 */
package com.bravonor.frontpage.tablet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

final class FrontModel {
    static final String[] IDS = {"ai", "markets", "docs", "settings", "bank", "media", "phone", "google", "portrait1", "portrait2", "portrait3", "portrait4"};
    static final String[] LABELS = {"AI", "Markets", "Docs", "Settings", "Bank", "Media", "Phone", "Google", "Shortcut 1", "Shortcut 2", "Shortcut 3", "Shortcut 4"};

    /**
     * IDS has twelve entries, so valid slots are 0 to 11, and the same index also picks the label
     * in LABELS.
     */
    static boolean validSlot(int slot) { return slot >= 0 && slot < IDS.length; }
    /**
     * Needs a dotted package of at least two segments, one slash, then a class part. For example,
     * a.b/.Main passes, but ab/Main fails because the package part has no dot.
     */
    static boolean validComponent(String key) { return key != null && key.length() < 512 && key.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+") && key.indexOf('/') == key.lastIndexOf('/'); }

    static List<String> decode(String raw, int slot) {
        ArrayList<String> output = new ArrayList<>();
        if (!validSlot(slot) || raw == null || raw.length() > 32 * 1024) return output;
        try {
            JSONArray array = new JSONArray(raw);
            // An array longer than the slot's limit is rejected whole rather than truncated, so a
            // shortcut slot holding two keys decodes as empty.
            if (array.length() > (slot < 8 ? 48 : 1)) return output;
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                // A single non-string or malformed entry discards the entire list, not just that
                // entry.
                if (!(value instanceof String) || !validComponent((String) value)) return new ArrayList<>();
                // Duplicates are dropped and the first occurrence keeps its position.
                if (!output.contains(value)) output.add((String) value);
            }
        } catch (Exception e) { output.clear(); }
        return output;
    }

    static String encode(Collection<String> components, int slot) {
        if (!validSlot(slot)) throw new IllegalArgumentException("Invalid slot");
        // Duplicates collapse before the size check, so the same key passed 60 times counts as one
        // entry.
        LinkedHashSet<String> unique = new LinkedHashSet<>(components);
        if (unique.size() > (slot < 8 ? 48 : 1)) throw new IllegalArgumentException("Too many apps");
        JSONArray array = new JSONArray();
        for (String component : unique) {
            if (!validComponent(component)) throw new IllegalArgumentException("Invalid app");
            array.put(component);
        }
        return array.toString();
    }
}
