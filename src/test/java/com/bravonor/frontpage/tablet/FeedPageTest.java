/*
 * Drives the tablet's Feed page end to end under Robolectric, one job per test. Each test signs in
 * over HTTPS when it needs to, saves page 5 as the launcher's page, builds the dashboard, and
 * waits for the first sync before it checks views found by tag. The helpers share the controller
 * and dashboard fields that open() sets, so open() must run before tag, text, click, shot or drag.
 * Network work runs on real threads, so every step that can start a sync is followed by synced().
 * synced() pumps the main looper until the sync's running flag drops.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** The Feed page's jobs, each from its start: the dashboard opened on page 5 against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedPageTest {
    /**
     * Kept so tests can pause and resume the dashboard around another activity, or to make it sync
     * again.
     */
    ActivityController<FullscreenDashboard> controller;
    FullscreenDashboard dashboard;

    /**
     * Resets state that lives beyond one test: the shared store's queued taps, the FeedStub
     * answers, and both photo caches. Without this, a photo or tap check could pass on what an
     * earlier test left behind.
     */
    @Before public void start() throws Exception {
        Host.start();
        stubs.FeedStub.reset();
        FeedStore.shared = null;
        FeedPhotos.FAILED.clear();
        FeedPhotos.MEMORY.evictAll();
    }

    @After public void stop() { Host.stop(); }

    /** What the browser does on the sign-in page: posts the form and keeps the cookie it is given. */
    static void signIn() throws IOException {
        // Redirects are off so that the 303 and its Set-Cookie header are read from the login
        // answer itself, not from the page it points to.
        HttpsURLConnection form = (HttpsURLConnection) new URL(FeedSync.ORIGIN + "/login").openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // A URL-encoded form post; %2F is an encoded slash, so the next field is /feed/.
        try (OutputStream out = form.getOutputStream()) { out.write("name=kim&password=pw&next=%2Ffeed%2F".getBytes()); }
        assertEquals(303, form.getResponseCode());
        // Stores the cookie where the sign-in WebView would keep it, under the LOGIN URL. The
        // later steps expect the Feed to answer as signed in after this.
        CookieManager.getInstance().setCookie(FeedSignInActivity.LOGIN, form.getHeaderField("Set-Cookie"));
    }

    /** The launcher started with page 5 saved, as after a person left it on the Feed. */
    FeedPage open() throws Exception {
        // commit() writes the page at once rather than in the background, so the launcher reads
        // page 5 when setup() builds it.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher-home", 0).edit().putInt("page", 5).commit();
        controller = Robolectric.buildActivity(FullscreenDashboard.class).setup();
        dashboard = controller.get();
        // setup() starts the page's first sync; returning only after it ends lets every test check
        // the synced view.
        synced(dashboard.feed.sync);
        return dashboard.feed;
    }

    /** Lets the main looper run until the condition holds (network work runs on real threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // A 20-second deadline; when it runs out the wait returns quietly, and the test's next
        // check fails instead.
        long end = System.currentTimeMillis() + 20000;
        // The do-while pumps the looper at least once, even when the condition already holds.
        do Host.run(200); while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    static void synced(FeedSync sync) throws InterruptedException {
        // Runs the looper first so that a sync started a moment ago can set running before the
        // wait checks it; otherwise await could return at once.
        Host.run(200);
        await(() -> !sync.running);
    }

    /**
     * Searches only the Feed page, pages[5], and returns null when no view has the tag; tests use
     * that null to check that a view has gone.
     */
    View tag(String tag) { return dashboard.pager.pages[5].findViewWithTag(tag); }

    String text(String tag) { return ((TextView) tag(tag)).getText().toString(); }

    void click(String tag) throws InterruptedException {
        // performClick returns true only when a click listener handled the click. The tag is the
        // failure message, so a failure names the view.
        assertTrue(tag, tag(tag).performClick());
        synced(dashboard.feed.sync);
    }

    void shot(String name) throws Exception {
        // Screenshots go to the directory given by the screens system property, target/screens by
        // default, as feed-<name>.png.
        Host.png(dashboard.getWindow().getDecorView(), new File(System.getProperty("screens", "target/screens"), "feed-" + name + ".png"));
    }

    List<String> texts() { return Host.texts(dashboard.pager.pages[5]); }

    @Test public void homeShowsTheSixSectionsAndTheStatusLine() throws Exception {
        signIn();
        open();
        shot("home");
        List<String> texts = texts();
        for (String title : FeedData.TITLES) assertTrue(title, texts.contains(title));
        assertEquals("Updated just now", text("feed-status"));
        assertEquals("News updated moments ago · not reporting: riverfalls", text("feed-news-line"));
        assertTrue(texts.toString(), texts.contains("7 open"));
        assertTrue(texts.contains("3 stories"));
        assertEquals("AI Tasks · 2", text("feed-tasks"));
        // The sign-in button appears only when the page has no session, so it must be absent after
        // signIn().
        assertNull(tag("feed-sign-in"));
    }

    /** A finger drag on the view, through the window; release false leaves the finger down. */
    void drag(View view, float dy, boolean release) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        if (release) dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        Host.run(800);
    }

    static FeedData.Topic topic(FeedData data, String id) {
        // Searches every delivery in order and returns the first topic with that id, or null when
        // none has it.
        for (FeedData.Delivery d : data.deliveries) for (FeedData.Topic t : d.topics) if (t.id.equals(id)) return t;
        return null;
    }

    @Test public void newsSectionTurnsOpensAStoryAndShowsTheEnds() throws Exception {
        signIn();
        open();
        click("feed-tile-top");
        View reader = tag("feed-reader");
        assertEquals("Story 1 of 3", text("feed-position"));
        assertTrue(texts().contains("Lawmakers agree on a summer budget"));
        // The photo loads on a network thread, so the test waits for a drawable before asserting
        // it.
        await(() -> ((ImageView) reader.findViewWithTag("feed-photo")).getDrawable() != null);
        assertNotNull("the story photo", ((ImageView) reader.findViewWithTag("feed-photo")).getDrawable());
        shot("story");
        // Pulling down 150 px on the first story, with the finger held, shows the First story
        // hint; lifting the finger returns to story 1.
        drag(reader, 150, false);
        assertEquals("First story", text("feed-position"));
        // Lifts the finger that the previous drag left down.
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Host.run(500);
        assertEquals("Story 1 of 3", text("feed-position"));
        // An upward drag of 400 px turns to the next story.
        drag(reader, -400, true);
        assertEquals("Story 2 of 3", text("feed-position"));
        assertTrue(texts().contains("New rail line clears its last vote"));
        drag(reader, -400, true);
        // Past the last story, a held upward pull shows End of section; on release the reader
        // stays on story 3.
        drag(reader, -150, false);
        assertEquals("End of section", text("feed-position"));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Host.run(500);
        assertEquals("Story 3 of 3", text("feed-position"));
        // A drag with no distance acts as a tap: it opens the current story in a browsable VIEW
        // intent.
        drag(reader, 0, true);
        Intent browse = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(FeedSync.ORIGIN + "/news/2", browse.getDataString());
    }

    @Test public void perSourceSwitchesFilterTheirSection() throws Exception {
        signIn();
        open();
        click("feed-tile-world");
        assertEquals("Story 1 of 1", text("feed-position"));
        click("feed-sources");
        shot("sources");
        // Source switch tags take the form feed-source-<section>-<source name>.
        Switch digest = (Switch) tag("feed-source-world-Overseas Digest");
        assertFalse("an optional source starts off", digest.isChecked());
        assertTrue(((Switch) tag("feed-source-world-World Service")).isChecked());
        // Turning on the optional source adds its story, so the world section goes from one story
        // to two.
        digest.performClick();
        click("feed-sources");
        assertEquals("Story 1 of 2", text("feed-position"));
        click("feed-back");
        click("feed-tile-top");
        click("feed-sources");
        Switch filler = (Switch) tag("feed-source-top-Google News");
        assertTrue(filler.isChecked());
        // Turning off the filler switch drops the filler story from top, three stories to two, and
        // the home tile then reads 2 stories.
        filler.performClick();
        click("feed-back");
        assertEquals("Story 1 of 2", text("feed-position"));
        click("feed-back");
        assertTrue(texts().contains("2 stories"));
    }

    @Test public void briefingTapsQueueOfflineAndGoOnTheNextSync() throws Exception {
        signIn();
        FeedPage feed = open();
        click("feed-tile-briefing");
        shot("briefing");
        assertTrue(texts().contains("School pickup moves to 3:15 today for the early release."));
        // A transport that always throws stands in for a lost connection, so the tap below must
        // queue.
        feed.sync.transport = (method, path, body) -> { throw new IOException("no route to the Feed"); };
        // The topic disappears at once, before any sync, and its tap waits in the store.
        tag("feed-topic-pickup").findViewWithTag("feed-box-white").performClick();
        synced(feed.sync);
        assertNull(tag("feed-topic-pickup"));
        assertTrue(text("feed-status"), text("feed-status").endsWith("Dell offline · 1 tap queued"));
        assertEquals(1, feed.store.queued());
        // The real HTTPS transport comes back; pause and resume start a sync that sends the queued
        // tap. The next state then shows the topic tapped white, and the sent tap is pruned from
        // the store.
        feed.sync.transport = FeedSync::https;
        controller.pause().resume();
        synced(feed.sync);
        assertEquals("Updated just now", text("feed-status"));
        assertEquals("white", topic(feed.data, "pickup").tap);
        assertTrue("sent and pruned", feed.store.taps.isEmpty());
        assertNull(tag("feed-topic-pickup"));
    }

    @Test public void kinniShowsItsTicksAndTruckPhoto() throws Exception {
        signIn();
        FeedPage feed = open();
        click("feed-tile-kinni");
        shot("kinni");
        assertTrue(texts().contains("Trip: Kinni River, Saturday"));
        assertTrue(((CheckBox) tag("feed-tick-Waders packed")).isChecked());
        assertNotNull(((ImageView) tag("feed-truck")).getDrawable());
        CheckBox rods = (CheckBox) tag("feed-tick-Rods loaded");
        assertFalse(rods.isChecked());
        rods.performClick();
        synced(feed.sync);
        // An empty pendingChecks means the Feed confirmed the tick, so the store dropped it.
        assertTrue("the Feed confirmed the tick", feed.store.pendingChecks().isEmpty());
        // The tick is read back from controls(): the second entry of its items array must now be
        // done.
        assertTrue(feed.controls().getJSONArray("items").getJSONObject(1).getBoolean("done"));
        assertTrue(((CheckBox) tag("feed-tick-Rods loaded")).isChecked());
    }

    @Test public void signedOutLeadsToTheSignInAndTheSyncAfterIt() throws Exception {
        open();
        assertEquals("Not downloaded yet — sign in to refresh", text("feed-status"));
        shot("signed-out");
        click("feed-sign-in");
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FeedSignInActivity.class.getName(), next.getComponent().getClassName());
        // Paused as a real activity start would pause it; the resume below then starts the sync.
        controller.pause();
        FeedSignInActivity page = Robolectric.buildActivity(FeedSignInActivity.class, next).setup().get();
        assertEquals(FeedSignInActivity.LOGIN, shadowOf(page.web).getLastLoadedUrl());
        signIn();
        // Fires the page-start callback the WebView would send when login redirects to /feed/.
        // That callback finishes the sign-in activity with RESULT_OK.
        shadowOf(page.web).getWebViewClient().onPageStarted(page.web, FeedSync.ORIGIN + "/feed/", null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        controller.resume();
        synced(dashboard.feed.sync);
        assertEquals("Updated just now", text("feed-status"));
        assertNull(tag("feed-sign-in"));
    }

    @Test public void ledgerDoneRemindAndDontShowAgain() throws Exception {
        signIn();
        open();
        click("feed-tasks");
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        controller.pause();
        TaskLedgerActivity ledger = Robolectric.buildActivity(TaskLedgerActivity.class, next).setup().get();
        synced(ledger.sync);
        View root = ledger.getWindow().getDecorView();
        Host.png(root, new File(System.getProperty("screens", "target/screens"), "feed-ledger.png"));
        assertEquals("Fri, Aug 1 · 2 not done · 1 done", ((TextView) root.findViewWithTag("ledger-status")).getText().toString());
        // Pairs of task topic id and the colour box tapped on it.
        String[][] picks = {{"plates", "white"}, {"dentist", "yellow"}, {"gutters", "red"}};
        for (String[] pick : picks) {
            // Each tap hides its task at once.
            root.findViewWithTag("ledger-task-" + pick[0]).findViewWithTag("ledger-box-" + pick[1]).performClick();
            assertNull(root.findViewWithTag("ledger-task-" + pick[0]));
        }
        // Once all three tasks are hidden, the cleared view shows.
        assertNotNull(root.findViewWithTag("ledger-cleared"));
        synced(ledger.sync);
        FeedData sent = ledger.store.load();
        // After the sync, each saved topic carries the colour that was picked for it.
        for (String[] pick : picks) assertEquals(pick[1], topic(sent, pick[0]).tap);
        ledger.finish();
        controller.resume();
        synced(dashboard.feed.sync);
        assertEquals("a task not shown again still counts as not done", "AI Tasks · 1", text("feed-tasks"));
    }

    /**
     * Each back press undoes one level: sources, then the section, then the Feed itself, which
     * returns the pager to page 0.
     */
    @Test public void backClosesSourcesThenTheSectionThenLeavesTheFeed() throws Exception {
        signIn();
        open();
        click("feed-tile-sports");
        click("feed-sources");
        assertNotNull(tag("feed-source-packers-Green Bay Daily"));
        dashboard.onBackPressed();
        assertEquals("Story 1 of 2", text("feed-position"));
        dashboard.onBackPressed();
        assertNotNull(tag("feed-tile-sports"));
        assertEquals(5, dashboard.pager.page);
        dashboard.onBackPressed();
        assertEquals(0, dashboard.pager.page);
    }
}
