package com.bravonor.frontpage.tablet;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cached Feed state plus the taps and ticks not yet confirmed by the
 server. Every tap is recorded here before it makes a network attempt,
 so a lost request is not a lost vote. */
final class FeedStore {
    /** One recorded interaction, identified by a client-generated id. */
    static final class Tap {
        final String id;
        final String delivery;
        final String topic;
        final String choice;
        final String at;
        boolean sent;

        Tap(String id, String delivery, String topic,
            String choice, String at, boolean sent) {
            this.id = id;
            this.delivery = delivery;
            this.topic = topic;
            this.choice = choice;
            this.at = at;
            this.sent = sent;
        }

        JSONObject json() throws JSONException {
            return new JSONObject()
                .put("tap_id", id)
                .put("delivery_id", delivery)
                .put("topic_id", topic)
                .put("choice", choice)
                .put("at", at)
                .put("sent", sent);
        }
    }

    static FeedStore shared;

    /**
     * The one store of the process (of its files directory), so every screen keeps one tap queue:
     * two stores would each rewrite taps.json without the other's taps.
     */
    static synchronized FeedStore shared(Context context) {
        if (shared == null || !shared.dir.equals(new File(context.getFilesDir(), "feed")))
            shared = new FeedStore(context.getApplicationContext());
        return shared;
    }

    /** Each recorded pair's choice, sent or not; a later tap overrides an earlier one. */
    synchronized Map<String, String> choices() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Tap tap : taps) out.put(FeedData.key(tap.delivery, tap.topic), tap.choice);
        return out;
    }

    final File dir;
    final List<Tap> taps = new ArrayList<>();
    final Map<String, Boolean> checks = new LinkedHashMap<>();

    /**
     * Any missing or malformed file leaves the queue as far as it parsed. A bad entry midway keeps
     * the taps read before it, and ticks likewise.
     */
    FeedStore(Context context) {
        dir = new File(context.getFilesDir(), "feed");
        try {
            JSONArray saved = new JSONArray(read("taps.json"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject tap = saved.getJSONObject(i);
                taps.add(new Tap(tap.getString("tap_id"),
                    tap.getString("delivery_id"),
                    tap.getString("topic_id"),
                    tap.getString("choice"),
                    tap.optString("at"),
                    tap.optBoolean("sent")));
            }
        } catch (IOException | JSONException ignored) {
        }
        try {
            JSONObject saved = new JSONObject(read("checks.json"));
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                checks.put(key, saved.getBoolean(key));
            }
        } catch (IOException | JSONException ignored) { 
        }
    }


    /** Persist the exact controls body, keeping its fetch time next to it.
 The caller must only pass a valid object. */
synchronized void saveControls(String payload, long now)
throws IOException, JSONException {
    write("controls.json", new JSONObject()
        .put("fetched_at", now)
        .put("controls", new JSONObject(payload)).toString());
}

/** Last saved controls envelope, or null if none can be read. */
synchronized JSONObject controls() {
    try { return new JSONObject(read("controls.json")); }
    catch (IOException | JSONException ignored) { return null; }
}


    /** Record a tick locally until the server confirms it. */
synchronized void check(String item, boolean done) {
    // Removing first moves a changed item to the end of the insertion order, so ticks are sent in
    // order of their latest change. A plain put would keep the old position.
    checks.remove(item);
    checks.put(item, done);
    // The map is already changed in memory when this write fails.
    try { write("checks.json", new JSONObject(checks).toString()); }
    catch (IOException ex) { 
        throw new IllegalStateException("Tick could not be recorded", ex); 
    }
}

/** Store one truck photo and the SHA that names it. */
synchronized void saveTruck(byte[] jpeg, String sha) throws IOException {
    // Photo before SHA: if the SHA write fails, the old SHA stays, it no longer matches the
    // controls, and the next sync fetches the photo again.
    write("truck.jpg", jpeg);
    write("truck.sha", sha);
}

/** Last saved truck SHA. Empty means no photo yet. */
synchronized String truckSha() {
    try { return read("truck.sha"); }
    catch (IOException ex) { return ""; }
}

/** Local truck photo, or null if none has been saved. */
synchronized File truck() {
    File photo = new File(dir, "truck.jpg");
    return photo.isFile() ? photo : null;
}



    /** The ticks not yet confirmed by the server. A copy, so the caller
 can iterate while this changes. */
synchronized Map<String, Boolean> pendingChecks() {
    return new LinkedHashMap<>(checks);
}

/** Forget a tick Feed has confirmed (the state is what we asked for). */
synchronized void checked(String item, boolean done) {
    // Forget the tick only if the stored value still matches the confirmed one. A tick changed
    // again while the request was in flight stays queued. An absent item never matches.
    if (Boolean.valueOf(done).equals(checks.get(item))) {
        checks.remove(item);
        try { write("checks.json", new JSONObject(checks).toString()); }
        catch (IOException ignored) { }
    }
}

/**
 * Not synchronized; callers hold the store lock.
 */
String read(String name) throws IOException {
    return new String(Files.readAllBytes(new File(dir, name).toPath()),
        StandardCharsets.UTF_8);
}

void write(String name, String value) throws IOException {
    write(name, value.getBytes(StandardCharsets.UTF_8));
}

/** Writes to a temporary file first, then moves it into place atomically. */
void write(String name, byte[] value) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs())
        throw new IOException("Feed cache unavailable");
    // Readers see either the old file or the new one, never a partial write. The sync puts the
    // bytes on disk before the rename.
    File temp = new File(dir, name + ".tmp");
    try (FileOutputStream out = new FileOutputStream(temp)) {
        out.write(value);
        out.getFD().sync();
    }
    Files.move(temp.toPath(), new File(dir, name).toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
}


    /** Last valid state + kinni, or null before the first success. */
synchronized FeedData load() {
    try {
        JSONObject state = new JSONObject(read("state.json"));
        JSONObject kinni = null;
        try {
            // A missing or broken kinni file still loads the state, with a null kinni.
            kinni = new JSONObject(read("kinni.json")).optJSONObject("kinni"); 
            } catch (IOException | JSONException ignored) { }
        // A state file without fetched_at or state fails here, and the method reports null as if
        // nothing had been saved.
        return new FeedData(state.getJSONObject("state"), kinni, state.getLong("fetched_at"));
    } catch (IOException | JSONException | RuntimeException bad) { 
        return null; 
    }

}

/** Save the state body together with its fetch time. */
synchronized void saveState(String payload, long now)
throws IOException, JSONException {
    write("state.json", new JSONObject().put("fetched_at", now)
        .put("state", new JSONObject(payload)).toString());
}

/** Persist the kinni body with its fetch time, apart from the state. */
synchronized void saveKinni(String payload, long now)
throws IOException, JSONException {
    write("kinni.json", new JSONObject().put("fetched_at", now)
        .put("kinni", new JSONObject(payload)).toString());
}


    /**
     * Callers must hold the lock; this rewrites the whole tap list each time.
     */
    void persist() {
        try {
            JSONArray saved = new JSONArray();
            for (Tap tap : taps) {
                saved.put(tap.json());
            }
            write("taps.json", saved.toString());
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException("Tap could not be recorded", ex);
        }
    }

    /** Save one interaction; it is dropped again if it cannot be persisted. */
    synchronized Tap record(String delivery,
                            String topic,
                            String choice) {
        // The id is stored with the tap, so every retry sends the same tap_id. Nanos are dropped
        // so the timestamp has whole seconds only.
        Tap tap = new Tap(UUID.randomUUID().toString(),
            delivery,
            topic,
            choice,
            OffsetDateTime.now().withNano(0).toString(),
            false);
        // Added before persisting so the write includes it; removed on failure so memory matches
        // the file.
        taps.add(tap);
        try {
            persist();
            return tap;
        } catch (IllegalStateException ex) {
            taps.remove(tap);
            throw ex;
        }
    }

    /**
     * A new list, so the caller can loop while sent and drop change taps. The Tap objects are
     * shared.
     */
    synchronized List<Tap> unsent() {
        List<Tap> pending = new ArrayList<>();
        for (Tap tap : taps) {
            if (!tap.sent) {
                pending.add(tap);
            }
        }
        return pending;
    }

    /** Taps recorded locally but not yet confirmed by the server. */
    synchronized int queued() {
        return unsent().size();
    }

    /**
     * Only marks the tap; it stays until prune sees it in a state, so keys still include it
     * meanwhile.
     */
    synchronized void sent(String id) {
        for (Tap tap : taps) {
            if (tap.id.equals(id)) {
                tap.sent = true;
            }
        }
        persist();
    }

    synchronized void drop(String id) {
        taps.removeIf(tap -> tap.id.equals(id));
        persist();
    }

    /**
     * Includes both sent and unsent taps.
     */
    synchronized Set<String> keys() {
        Set<String> out = new HashSet<>();
        for (Tap tap : taps) {
            out.add(FeedData.key(tap.delivery, tap.topic));
        }
        return out;
    }

    /** Forget sent taps that the state shows as recorded or no longer lists. */
    synchronized void prune(FeedData data) {
        // Unsent taps are never pruned; a sent one goes once the state shows it tapped or no
        // longer lists the pair.
        if (taps.removeIf(tap -> tap.sent && (data.tapped(tap.delivery, tap.topic) || !data.has(tap.delivery, tap.topic)))) {
           persist();
        }
    }
}
