/*
 * Checks the rules under the Feed page: how state JSON becomes FeedData, which topics count as
 * open or shown given locally queued taps, and how FeedStore queues taps and ticks, keeps them on
 * disk and prunes them. It also checks how one FeedSync pass maps each HTTP answer to a status,
 * which URLs sign-in accepts, and how sources and task-ledger prefixes filter. The builders wrap
 * short JSON fragments, which org.json accepts with unquoted keys and single quotes, in the state
 * shape that FeedData reads. Each test starts Host and clears the shared store; pass() also
 * empties the feed files directory, so each sync pass starts from an empty store.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules the Feed page's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FeedRulesTest {
    Context app;

    @Before public void start() throws Exception {
        app = Host.start();
        FeedStore.shared = null;
    }

    @After public void stop() { Host.stop(); }

    static JSONObject state(String deliveries, String items) throws JSONException {
        // Wraps the fragments as briefings.deliveries, with a null error, and news.items.
        return new JSONObject("{briefings:{error:null, deliveries:" + deliveries + "}, news:{items:" + items + "}}");
    }

    static FeedData data(String deliveries) throws JSONException {
        // A state with no news, no separate kinni object and server time 0.
        return new FeedData(state(deliveries, "[]"), null, 0);
    }

    static List<String> ids(List<FeedData.Delivery> deliveries) {
        List<String> out = new ArrayList<>();
        for (FeedData.Delivery d : deliveries) out.add(d.id);
        return out;
    }

    @Test public void feedDataParsesStrictBriefingsAndLenientNews() throws Exception {
        FeedData data = new FeedData(state(
                "[{delivery_id:'a', priority:'high', topics:[{topic_id:'t', text:'x', tap:{choice:'red'}}, {topic_id:'u', text:'y', tap:null}]}]",
                "[{url:'ftp://n/0'}, 3, {url:'https://n/1', feed:'top', published_at:'2025-01-01T10:00Z', image:'http://i/1', filler:true},"
                        + "{url:'http://n/2', feed:'top', published_at:'2025-01-02T10:00Z', image:'https://i/2', optional:true, summary:null},"
                        + "{url:'https://n/3', feed:'world', published_at:'2025-01-03T10:00Z'}]"), null, 5);
        FeedData.Delivery d = data.deliveries.get(0);
        // A high priority is shown as the label HIGH with tone white.
        assertEquals("HIGH", d.label);
        assertEquals("white", d.tone);
        assertEquals("red", d.topics.get(0).tap);
        assertNull(d.topics.get(1).tap);
        assertNull(data.briefingError);
        assertEquals(5, data.serverTime);
        // Of five news entries, the ftp link and the bare number are skipped, which leaves three.
        assertEquals(3, data.news.size());
        List<FeedData.Story> top = data.stories(2);
        // The two top stories come newest first by published_at. Links may be http, but photos
        // must be https.
        assertEquals("http://n/2", top.get(0).url);
        assertEquals("https://i/2", top.get(0).image);
        assertTrue(top.get(0).optional && !top.get(0).filler);
        // A null summary becomes an empty string.
        assertEquals("", top.get(0).summary);
        assertNull("only https photos", top.get(1).image);
        assertTrue(top.get(1).filler && !top.get(1).optional);
        assertEquals(1, data.stories(5).size());
        // News parsing skips bad entries, but briefings are strict: a topic without topic_id fails
        // the whole parse.
        try {
            data("[{delivery_id:'a', topics:[{text:'no id'}]}]");
            fail("a topic without topic_id");
        } catch (JSONException expected) { }
        // The state's own kinni object wins; the constructor's second argument is used only when
        // the state has none.
        JSONObject inline = state("[]", "[]").put("kinni", new JSONObject("{a:1}"));
        assertEquals(1, new FeedData(inline, new JSONObject("{b:2}"), 0).kinni.optInt("a"));
        assertEquals(2, new FeedData(state("[]", "[]"), new JSONObject("{b:2}"), 0).kinni.optInt("b"));
    }

    @Test public void shownAndOpenFollowTheServerAndLocalTaps() throws Exception {
        FeedData data = data("[{delivery_id:'first', topics:[{topic_id:'t', text:'x', tap:{choice:'white'}}]},"
                + "{delivery_id:'second', topics:[{topic_id:'t', text:'x'}, {topic_id:'u', text:'y'}]},"
                + "{delivery_id:'third', topics:[{topic_id:'t', text:'x', tap:{choice:'red'}}]}]");
        Set<String> none = Collections.emptySet();
        // With no local taps, third is already left out while first stays.
        assertEquals(Arrays.asList("first", "second"), ids(data.shown(none)));
        FeedData.Delivery second = data.deliveries.get(1);
        assertTrue(FeedData.open(second, second.topics.get(0), none));
        assertFalse(FeedData.open(data.deliveries.get(0), data.deliveries.get(0).topics.get(0), none));
        // A locally queued tap closes a topic just as a server tap does; openCount counts what is
        // left, here 1 of 2.
        Set<String> queued = Set.of(FeedData.key("second", "t"));
        assertFalse(FeedData.open(second, second.topics.get(0), queued));
        assertEquals(1, FeedData.openCount(second, queued));
        Set<String> both = Set.of(FeedData.key("second", "t"), FeedData.key("second", "u"));
        // Once both of second's topics are queued, second is no longer shown.
        assertEquals(Arrays.asList("first"), ids(data.shown(both)));
        // tapped reads only the server state, and has is false for a topic id the deliveries lack.
        assertTrue(data.tapped("third", "t"));
        assertFalse(data.tapped("second", "t"));
        assertFalse(data.has("second", "v"));
    }

    @Test public void storeKeepsOneQueueAndPrunesOnlySentTapsTheStateSettled() throws Exception {
        FeedStore store = FeedStore.shared(app);
        // shared returns the same instance on every call until start() clears it.
        assertSame(store, FeedStore.shared(app));
        FeedStore.Tap a = store.record("d", "t", "white");
        FeedStore.Tap b = store.record("d", "u", "red");
        // A second tap on the same topic adds a third entry rather than replacing the first;
        // choices keeps the latest.
        store.record("d", "t", "yellow");
        assertEquals(3, store.queued());
        assertEquals("a later tap wins", "yellow", store.choices().get(FeedData.key("d", "t")));
        // sent marks tap a without removing it, so queued falls to 2 but keys still holds d/t.
        store.sent(a.id);
        assertEquals(2, store.queued());
        assertTrue(store.keys().contains(FeedData.key("d", "t")));
        // A fresh store read from disk sees all three taps, with a marked sent, so each change is
        // saved.
        FeedStore reread = new FeedStore(app);
        assertEquals(3, reread.taps.size());
        assertTrue(reread.taps.get(0).sent);
        FeedData data = data("[{delivery_id:'d', topics:[{topic_id:'t', text:'x', tap:{choice:'white'}}, {topic_id:'u', text:'y'}]}]");
        // Only a, which is sent and shown tapped on the server, is removed; 3 taps become 2.
        store.prune(data);
        assertEquals("sent and tapped on the server", 2, store.taps.size());
        store.sent(b.id);
        store.prune(data);
        assertEquals("sent but not yet shown tapped", 2, store.taps.size());
        // With the topic gone from the state, sent tap b goes; the unsent yellow tap always stays.
        store.prune(data("[]"));
        assertEquals("the unsent tap stays", 1, store.taps.size());
        assertEquals("yellow", store.taps.get(0).choice);
        store.check("x", true);
        store.check("y", false);
        store.check("x", false);
        // Checking x again moves it behind y, so the order follows the latest check.
        assertEquals(Arrays.asList("y", "x"), new ArrayList<>(store.pendingChecks().keySet()));
        // checked clears a pending tick only when its value matches; x is pending as false, so
        // true leaves it.
        store.checked("x", true);
        assertEquals(2, store.pendingChecks().size());
        store.checked("x", false);
        assertEquals(Arrays.asList("y"), new ArrayList<>(new FeedStore(app).pendingChecks().keySet()));
    }

    FeedStore last;

    /** One pass against answers by path (-1: offline); a tap is queued first when tapCode is not 0. */
    FeedSync.Result pass(int tapCode, String tapBody, int stateCode, String stateBody) throws Exception {
        File dir = new File(app.getFilesDir(), "feed");
        File[] files = dir.listFiles();
        // Deletes the saved files, so each pass starts with an empty store.
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        FeedStore store = last = new FeedStore(app);
        // When tapCode is not 0, one white tap on d/t is queued.
        if (tapCode != 0) store.record("d", "t", "white");
        FeedSync sync = new FeedSync(store, new FeedSync.Listener() {
            @Override public void syncing(int queued) { }
            @Override public void done(FeedSync.Result result) { }
        });
        // Answers by path, and a negative tapCode throws for every request; any other path gets
        // 404.
        sync.transport = (method, path, body) -> {
            if (tapCode < 0) throw new IOException("offline");
            if (path.equals("/feed/api/tap")) return new FeedSync.Reply(tapCode, tapBody);
            if (path.equals("/feed/api/state")) return new FeedSync.Reply(stateCode, stateBody);
            return new FeedSync.Reply(404, "");
        };
        // Runs one cycle directly on this thread, so there is no waiting on the looper.
        FeedSync.Result result = sync.cycle();
        sync.stop();
        return result;
    }

    @Test public void syncStatusCodes() throws Exception {
        String good = "{briefings:{deliveries:[]}, news:{items:[]}}";
        // For the tap, 200 ok, 404 and 400 all clear it; ok:false and 500 keep it and give status
        // 3; 401 and 302 give 4; a thrown error gives 2.
        FeedSync.Result fresh = pass(200, "{ok:true}", 200, good);
        assertEquals(1, fresh.status);
        assertEquals(0, last.queued());
        assertTrue(new FeedStore(app).load() != null);
        assertEquals(1, pass(404, "", 200, good).status);
        pass(400, "", 200, good);
        assertTrue("a refused tap is dropped", last.taps.isEmpty());
        FeedSync.Result notOk = pass(200, "{ok:false}", 200, good);
        assertEquals(3, notOk.status);
        assertEquals("kept for the next pass", 1, last.queued());
        assertEquals(4, pass(401, "", 200, good).status);
        assertEquals(4, pass(302, "", 200, good).status);
        assertEquals(3, pass(500, "", 200, good).status);
        assertEquals(2, pass(-1, "", 200, good).status);
        assertEquals(4, pass(0, "", 401, "").status);
        // A state without news counts as failed: status 3, no parsed state and nothing saved;
        // non-JSON is treated the same way.
        FeedSync.Result partial = pass(0, "", 200, "{briefings:{deliveries:[]}}");
        assertEquals(3, partial.status);
        assertNull(partial.state);
        assertNull("nothing saved", new FeedStore(app).load());
        assertEquals(3, pass(0, "", 200, "<html>").status);
    }

    @Test public void signInAcceptsOnlyTheFeedOrigin() {
        android.net.Uri feed = android.net.Uri.parse(FeedSync.ORIGIN);
        assertTrue(FeedSignInActivity.house(FeedSync.ORIGIN + "/login"));
        assertTrue(FeedSignInActivity.signedIn(FeedSync.ORIGIN + "/feed/"));
        assertFalse(FeedSignInActivity.signedIn(FeedSignInActivity.LOGIN));
        // house accepts only https on the origin's own host and port with no user part; a change
        // to any one of these fails.
        assertFalse(FeedSignInActivity.house("http://" + feed.getAuthority() + "/feed/"));
        assertFalse(FeedSignInActivity.house("https://" + feed.getHost() + ":1/feed/"));
        assertFalse(FeedSignInActivity.house("https://user@" + feed.getAuthority() + "/feed/"));
        assertFalse(FeedSignInActivity.house("https://feed-house.example/feed/"));
    }

    static FeedData.Story story(String source, boolean filler, boolean optional) {
        // A top-section story with an https link, no photo and the given source and flags.
        FeedData.Story s = new FeedData.Story("t", source, "https://n", "", "top", "", null);
        s.filler = filler;
        s.optional = optional;
        return s;
    }

    @Test public void newsSourcesFilter() {
        FeedData.Story plain = story("Wire", false, false), extra = story("Digest", false, true),
                filler = story("Roundup", true, false);
        List<FeedData.Story> all = Arrays.asList(plain, extra, filler);
        // By default the optional story is left out, while the plain and filler stories show.
        assertEquals(Arrays.asList(plain, filler), NewsSources.filter(app, all));
        NewsSources.set(app, "top", NewsSources.FILLER, false);
        NewsSources.set(app, "top", "Digest", true);
        // A world switch has no effect on top stories.
        NewsSources.set(app, "world", "Wire", false);
        assertEquals(Arrays.asList(plain, extra), NewsSources.filter(app, all));
        NewsSources.set(app, "top", "Roundup", false);
        NewsSources.set(app, "top", NewsSources.FILLER, true);
        assertEquals("filler goes by its own switch only", Arrays.asList(plain, extra, filler), NewsSources.filter(app, all));
    }

    @Test public void taskLedgerPrefixes() throws Exception {
        // Prefixes match in any case, with a colon, an en dash or an em dash, and with or without
        // spaces. body strips the prefix, returns unprefixed text whole, and returns an empty
        // string for null.
        assertTrue(TaskLedger.notDone("not done: milk"));
        assertEquals("milk", TaskLedger.body("not done: milk"));
        assertTrue(TaskLedger.done("DONE \u2013 Booked") && !TaskLedger.notDone("DONE \u2013 Booked"));
        assertEquals("Booked", TaskLedger.body("DONE \u2013 Booked"));
        assertEquals("x", TaskLedger.body("Done\u2014x"));
        assertFalse(TaskLedger.done("Task: x") || TaskLedger.notDone("Task: x"));
        assertEquals("Task: x", TaskLedger.body("Task: x"));
        assertEquals("", TaskLedger.body(null));
        FeedData data = data("[{delivery_id:'briefing', topics:[]},"
                + "{delivery_id:'task-ledger-2025-08-01', topics:[{topic_id:'a', text:'NOT DONE a'}, {topic_id:'b', text:'NOT DONE b', tap:{choice:'white'}},"
                + "{topic_id:'c', text:'DONE c'}, {topic_id:'d', text:'NOT DONE d'}]},"
                + "{delivery_id:'task-ledger-2025-07-31', topics:[]}]");
        // Of the two task-ledger deliveries, the later-dated one is picked, and the plain briefing
        // is ignored.
        FeedData.Delivery ledger = TaskLedger.current(data);
        assertEquals("task-ledger-2025-08-01", ledger.id);
        assertEquals("Fri, Aug 1", TaskLedger.edition(ledger));
        assertNull(TaskLedger.current(null));
        // Of the three NOT DONE topics, b is already tapped white on the server, which leaves a
        // and d, so the badge is 2.
        assertEquals(2, TaskLedger.badge(data, null));
        Map<String, String> choices = new HashMap<>();
        choices.put(FeedData.key(ledger.id, "a"), "white");
        choices.put(FeedData.key(ledger.id, "d"), "red");
        // A local white on a lowers the badge to 1, while red on d leaves d counted.
        assertEquals("only done clears the badge", 1, TaskLedger.badge(data, choices));
    }
}
