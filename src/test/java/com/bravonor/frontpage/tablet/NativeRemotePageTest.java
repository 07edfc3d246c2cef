/*
 * Drives NativeRemotePage inside FullscreenDashboard through its tagged views, with the TvBox stub
 * answering catalog, box and relay requests and recording each action it receives. System
 * properties point the catalog, relay gateway and box port at reachable or unreachable origins;
 * start() saves them and reset() restores them, together with TvBox.catalogStatus, because both
 * are process-wide. Every interaction is followed by settle(), which alternates the page's worker
 * pool and the main looper so that results handed back are on screen before any assertion. Tests
 * cover code setup, presses waiting on sign-in, grant expiry, switching boxes, the catalog grid
 * and walls, channel folders, the episode picker, relay fallback, nav keys, catalog refresh and
 * the old remote.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravonor.remote.CodeStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stubs.remote.TvBox;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NativeRemotePageTest {
    /**
     * The properties the tests change; reset() restores each to the value it had before the test.
     */
    static final String[] SETTINGS = {"frontpage.remote.catalog.origin", "frontpage.remote.gateway.origin",
            "frontpage.remote.box.port", "stubs.remote.grantDays"};
    /**
     * A tile tag is remote-tile:<action>:<query>; pressing COMET sends
     * {"a":"show_go","q":"movie:paper-comet|2021"}.
     */
    static final String NETFLIX = "remote-tile:open_wall:platform:netflix";
    static final String COMET = "remote-tile:show_go:movie:paper-comet|2021";
    static final String HARBOR = "remote-tile:show_go:tv:harbor-lights|2019";
    /**
     * Property values from before each test, null where a property was unset.
     */
    final Map<String, String> saved = new HashMap<>();
    Application app;
    FullscreenDashboard dash;
    NativeRemotePage page;

    @Before public void start() throws Exception {
        app = Host.start();
        for (String key : SETTINGS) saved.put(key, System.getProperty(key));
        TvBox.actions.clear();
        // Stores page 3 as the last page so the dashboard opens on the remote; oldSchoolRemote
        // finds the page's root as the first child of pages[3].
        app.getSharedPreferences("launcher-home", 0).edit().putInt("page", 3).commit();
    }

    @After public void reset() {
        Host.stop();
        for (String key : SETTINGS) {
            // Unset properties are cleared, since System.setProperty throws on a null value.
            if (saved.get(key) == null) System.clearProperty(key);
            else System.setProperty(key, saved.get(key));
        }
        TvBox.catalogStatus = 200;
    }

    void open(boolean signedIn) throws Exception {
        // Saving the code before launch makes the page start signed in; without it the code row
        // shows.
        if (signedIn) CodeStore.save(app, "2468");
        dash = (FullscreenDashboard) Host.launch(new Intent(app, FullscreenDashboard.class));
        page = dash.remote;
        settle();
    }

    /** Lets the page's worker and the main thread finish what each handed the other. */
    void settle() throws Exception {
        // Ten rounds, because a hand-off can chain: the worker posts to the main thread, which may
        // hand the worker more. Each get() blocks until the empty task has run, then the main
        // looper runs what is posted to it.
        for (int i = 0; i < 10; i++) {
            page.workerPool.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    View view(String tag) {
        // Searches the whole page tree; null when no view has the tag, which tests use to show a
        // view is gone.
        return page.root.findViewWithTag(tag);
    }

    void click(String tag) throws Exception {
        View v = view(tag);
        // Fails with the tag as message instead of a NullPointerException when the view is absent.
        assertNotNull(tag, v);
        v.performClick();
        settle();
    }

    void type(String tag, String text) throws Exception {
        ((EditText) view(tag)).setText(text);
        settle();
    }

    String text(String tag) {
        return ((TextView) view(tag)).getText().toString();
    }

    List<String> childTags(String tag) {
        ViewGroup group = (ViewGroup) view(tag);
        List<String> out = new ArrayList<>();
        // Untagged children appear as "null" through String.valueOf.
        for (int i = 0; i < group.getChildCount(); i++) out.add(String.valueOf(group.getChildAt(i).getTag()));
        return out;
    }

    JSONObject lastAction() {
        // The action the stub received most recently, directly or through the relay; throws when
        // none has arrived.
        return TvBox.actions.get(TvBox.actions.size() - 1);
    }

    @Test public void setUpTheRemoteWithTheCode() throws Exception {
        // With the catalog origin unreachable the setup tile shows, unlike
        // servicesGridFromTheCatalog, where it is absent.
        System.setProperty("frontpage.remote.catalog.origin", "https://localhost:1");
        open(false);
        assertTrue(page.codeRowVisible());
        assertNotNull(Host.find(page.root, "Set up the TV remote"));
        click("remote-tile:setup");
        // An empty submit is refused on the page and stores no code.
        click("remote-code-submit");
        assertEquals("Type the code first.", text("remote-code-error"));
        assertNull(CodeStore.get(app));
        type("remote-code-field", "1111");
        click("remote-code-submit");
        // A refused code leaves no grant and no stored code.
        assertEquals("That code was refused. Enter the current code.", text("remote-code-error"));
        assertNull(page.trust.grantInUse());
        type("remote-code-field", "2468");
        click("remote-code-submit");
        // The accepted code hides the row, gets a grant and is stored.
        assertFalse(page.codeRowVisible());
        assertNotNull(page.trust.grantInUse());
        assertEquals("2468", CodeStore.get(app));
    }

    @Test public void aPressWaitingOnSignInIsSentOnceSignedIn() throws Exception {
        // The code is saved but the gateway is unreachable, so sign-in cannot finish.
        System.setProperty("frontpage.remote.gateway.origin", "https://localhost:1");
        open(true);
        assertNull(page.trust.grantInUse());
        assertFalse(page.codeRowVisible());
        click(NETFLIX);
        click(COMET);
        // The failed sign-in is reported where the press's result goes, and nothing reached the
        // TV.
        assertEquals("Didn't reach the TV \u2014 the remote sign-in didn't finish. Try the tap again.",
                text("remote-picker-result"));
        assertTrue(TvBox.actions.isEmpty());
        // With the gateway back, the next press completes sign-in and is sent.
        System.setProperty("frontpage.remote.gateway.origin", saved.get("frontpage.remote.gateway.origin"));
        click(COMET);
        assertNotNull(page.trust.grantInUse());
        assertEquals("{\"a\":\"show_go\",\"q\":\"movie:paper-comet|2021\"}", lastAction().toString());
        assertEquals("Opening Paper Comet on the TV.", text("remote-line"));
        assertFalse(page.loadingShown());
    }

    @Test public void grantExpiryLine() throws Exception {
        System.setProperty("stubs.remote.grantDays", "2");
        open(true);
        // Right after opening no expiry line exists; leaving page 3 and selecting it again
        // produces one from the stub's two-day grant.
        assertNull(page.grantExpiryLine());
        dash.pager.select(2, false);
        dash.pager.select(3, false);
        assertEquals("The TV remote's sign-in ends in 2 days.", page.grantExpiryLine());
    }

    @Test public void homeCabinSwitch() throws Exception {
        open(true);
        TextView home = (TextView) Host.find(page.root, "Home"), cabin = (TextView) Host.find(page.root, "Cabin");
        assertTrue(home.isSelected());
        click("remote-tile:open_menu:live_tv");
        assertEquals("live_tv", lastAction().getString("q"));
        // The Home box is reached directly and its address is kept as the last good one.
        assertEquals("127.0.0.1", page.trust.lastGoodAddress());
        cabin.performClick();
        settle();
        assertEquals("v6-cabin", page.trust.selectedBox());
        assertTrue(cabin.isSelected());
        assertFalse(home.isSelected());
        // Picking Cabin drops the open controller, so the next press goes through the relay, whose
        // actions carry kind box_action.
        assertNull(page.ctl);
        click("remote-tile:open_menu:live_tv");
        assertEquals("box_action", lastAction().getString("kind"));
        assertEquals("Sent through the house relay \u2014 the TV should be going there now.", page.lastOutcome);
        home.performClick();
        settle();
        assertEquals("v6-home", page.trust.selectedBox());
        assertTrue(home.isSelected());
        // A box picked while the worker is still opening a session to the last one gets its own.
        CountDownLatch opening = new CountDownLatch(1), release = new CountDownLatch(1);
        List<String> opened = new ArrayList<>();
        // Records which box is selected when a session opens, signals that opening began, then
        // blocks until released and returns a controller that answers every action with Done.
        page.boxFactory = () -> {
            opened.add(page.trust.selectedBox());
            opening.countDown();
            try { release.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            return action -> new JSONObject("{\"line\":\"Done.\"}");
        };
        // Without a controller the next press must open a session through the factory.
        page.ctl = null;
        // No settle here, so the worker is still inside the factory when Cabin is picked.
        view("remote-tile:open_menu:live_tv").performClick();
        opening.await();
        cabin.performClick();
        release.countDown();
        settle();
        click("remote-tile:open_menu:live_tv");
        // Two sessions opened, Home then Cabin, so the session begun for Home was not reused after
        // the switch.
        assertEquals(Arrays.asList("v6-home", "v6-cabin"), opened);
    }

    @Test public void servicesGridFromTheCatalog() throws Exception {
        open(false);
        // One fetch from the catalog origin on open.
        assertEquals(1, page.dellFetches);
        List<String> tags = new ArrayList<>();
        // The grid is the first child of remote-tiles; each of its rows holds cells, and untagged
        // cells are skipped.
        ViewGroup grid = (ViewGroup) ((ViewGroup) view("remote-tiles")).getChildAt(0);
        for (int row = 0; row < grid.getChildCount(); row++) {
            ViewGroup cells = (ViewGroup) grid.getChildAt(row);
            for (int i = 0; i < cells.getChildCount(); i++) if (cells.getChildAt(i).getTag() != null) tags.add((String) cells.getChildAt(i).getTag());
        }
        assertEquals(Arrays.asList("remote-tile:open_wall:family:alex", "remote-tile:open_wall:family:jordan",
                "remote-tile:open_wall:family:casey", NETFLIX, "remote-tile:open_wall:platform:hulu",
                "remote-tile:channel_folder:folder:news", "remote-tile:open_wall:library:tv",
                "remote-tile:open_menu:live_tv", "remote-tile:open_wall:collection:holiday"), tags);
        assertNull(Host.find(page.root, "Set up the TV remote"));
    }

    @Test public void wallWithPostersSearchAndFilters() throws Exception {
        open(false);
        click(NETFLIX);
        // Posters appear in catalog order, five for this service.
        assertEquals(Arrays.asList("remote-tile:show_go:tv:quiet-orchard|2022", COMET, HARBOR,
                "remote-tile:show_go:tv:night-market|2017", "remote-tile:show_go:movie:long-winter|2015"),
                childTags("remote-poster-grid"));
        // With no poster image the fallback shows the title's first letter: Paper Comet gives P.
        assertEquals("P", ((TextView) view(COMET).findViewWithTag("remote-poster-fallback")).getText().toString());
        assertEquals(View.GONE, view("remote-search-bar").getVisibility());
        click("remote-search-open");
        assertEquals(View.VISIBLE, view("remote-search-bar").getVisibility());
        // Matching ignores case: "HARBOR lights" finds Harbor Lights alone.
        type("remote-show-search", "HARBOR lights");
        assertEquals(Arrays.asList(HARBOR), childTags("remote-poster-grid"));
        type("remote-show-search", "zebra");
        assertEquals("Nothing here matches \"zebra\".", text("remote-show-nomatch"));
        // The search is cleared first so only the filter applies; Series keeps 3 of the 5 posters.
        type("remote-show-search", "");
        click("remote-filter-series");
        assertEquals(3, childTags("remote-poster-grid").size());
        click("remote-filter-movies");
        assertEquals(Arrays.asList(COMET, "remote-tile:show_go:movie:long-winter|2015"), childTags("remote-poster-grid"));
        click("remote-all-tiles");
        click("remote-tile:open_wall:platform:hulu");
        click("remote-filter-series");
        // Hulu has no series, so the message names the filter.
        assertEquals("Nothing in this service under the TV Series filter.", text("remote-show-nomatch"));
    }

    @Test public void channelFolder() throws Exception {
        open(true);
        click("remote-tile:channel_folder:folder:news");
        // A channel folder shows neither a poster grid nor a search button.
        assertNull(view("remote-poster-grid"));
        assertNull(view("remote-search-open"));
        click("remote-tile:published_channel:12.1");
        // A published channel only toasts that tuning is unavailable.
        assertEquals("Heat Live channel 12.1 \u00b7 tuning unavailable", ShadowToast.getTextOfLatestToast());
        click("remote-tile:channel_folder:folder:weather");
        assertNotNull(Host.find(page.root, "Weather Now"));
        // Nothing in the folders sent an action to the TV.
        assertTrue(TvBox.actions.isEmpty());
    }

    @Test public void episodePicker() throws Exception {
        open(true);
        click(NETFLIX);
        click(HARBOR);
        assertNotNull(view("remote-picker"));
        // Season buttons name the service as well as the number.
        assertEquals("Season 2 - Netflix", text("remote-picker-season-2"));
        click("remote-picker-season-1");
        assertEquals("Episode 2 - The Lantern", text("remote-picker-episode-2"));
        // Episodes show their title when known and only the number otherwise.
        assertEquals("Episode 3", text("remote-picker-episode-3"));
        click("remote-picker-episode-2");
        // Season and episode go out as numbers alongside the show.
        assertEquals(1, lastAction().getInt("season"));
        assertEquals(2, lastAction().getInt("episode"));
        assertEquals("Opening Harbor Lights, season 1 episode 2 on the TV.", text("remote-picker-result"));
        click(HARBOR);
        type("remote-picker-season-field", "5");
        type("remote-picker-episode-field", "1");
        click("remote-picker-go");
        // Season 5 is outside 1 to 2, so the note says so and nothing is sent.
        assertEquals("Type a season from 1 to 2. Nothing was sent.", text("remote-picker-note"));
        type("remote-picker-season-field", "1");
        type("remote-picker-episode-field", "9");
        click("remote-picker-go");
        assertEquals("Season 1 has 3 episodes. Nothing was sent.", text("remote-picker-note"));
        // Both typed mistakes sent nothing; the one action is the episode picked earlier.
        assertEquals(1, TvBox.actions.size());
        type("remote-picker-season-field", "2");
        type("remote-picker-episode-field", "3");
        click("remote-picker-go");
        assertEquals("Opening Harbor Lights, season 2 episode 3 on the TV.", text("remote-picker-result"));
        click(HARBOR);
        click("remote-picker-showpage");
        // The show page sends the show without a season.
        assertFalse(lastAction().has("season"));
        assertEquals("Opening Harbor Lights on the TV.", text("remote-picker-result"));
        click(HARBOR);
        click("remote-picker-back");
        assertNotNull(view("remote-poster-grid"));
    }

    @Test public void pressesThroughTheBoxOrTheRelay() throws Exception {
        // Port 1 leaves the box unreachable, so presses fall back to the house relay.
        System.setProperty("frontpage.remote.box.port", "1");
        open(true);
        click(NETFLIX);
        click(COMET);
        assertEquals("Sent through the house relay \u2014 the TV should be going there now.", text("remote-picker-result"));
        assertEquals("box_action", lastAction().getString("kind"));
        // One relay send so far.
        assertEquals(1, page.relayActions);
        // The gateway now points at the catalog origin, which refuses the relay request with 404.
        System.setProperty("frontpage.remote.gateway.origin", saved.get("frontpage.remote.catalog.origin"));
        click(COMET);
        assertEquals("Didn't reach the TV \u2014 the house relay refused it (status 404). The TV box may need its sign-in refreshed.",
                text("remote-picker-result"));
        System.setProperty("frontpage.remote.gateway.origin", "https://localhost:1");
        click(COMET);
        assertEquals("Didn't reach the TV \u2014 the house relay couldn't be reached.", text("remote-picker-result"));
        // With the box port restored, the press goes straight to the box and the action carries no
        // kind.
        System.setProperty("frontpage.remote.box.port", saved.get("frontpage.remote.box.port"));
        int before = TvBox.actions.size();
        click(COMET);
        assertEquals(before + 1, TvBox.actions.size());
        assertFalse(lastAction().has("kind"));
        assertEquals("Opening Paper Comet on the TV.", text("remote-line"));
        // boxActions counts direct box sends only, so the relay sends are not included.
        assertEquals(1, page.boxActions);
        // Replies are taken in order, one per action: null gives "no answer"; the sign-in-ended
        // reply is followed by a second send that takes "Back on.", so that click shows it; the
        // third click takes the still-finding reply.
        List<String> replies = new ArrayList<>(Arrays.asList(null,
                "{\"line\":\"The TV box says the remote's sign-in has ended.\"}", "{\"line\":\"Back on.\"}",
                "{\"line\":\"The box is still finding a show.\"}"));
        page.ctl = null;
        page.boxFactory = () -> action -> { String r = replies.remove(0); return r == null ? null : new JSONObject(r); };
        click(COMET);
        assertEquals("Didn't reach the TV \u2014 the box sent no answer.", text("remote-picker-result"));
        click(COMET);
        assertEquals("Back on.", text("remote-line"));
        click(COMET);
        assertEquals("The TV is still opening the last show. Try again in a moment.", text("remote-line"));
    }

    @Test public void navTrayKeysWaitForASession() throws Exception {
        // With the box unreachable, nav keys wait for a session.
        System.setProperty("frontpage.remote.box.port", "1");
        open(true);
        click("remote-nav-dot");
        assertTrue(page.menu.navIsExpanded());
        click("remote-key-up");
        click("remote-key-down");
        click("remote-key-up");
        // Only the third key gets the toast; the first up and the down are sent later, once a
        // session opens.
        assertEquals("Didn't reach the TV \u2014 the TV session couldn't open, so the key wasn't sent.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(TvBox.actions.isEmpty());
        // A waiting back key closes the wall opened since, once the session is open.
        click("remote-back");
        click(NETFLIX);
        System.setProperty("frontpage.remote.box.port", saved.get("frontpage.remote.box.port"));
        click("remote-key-center");
        // Netflix's tile shows again, so the waiting back closed the wall opened after it.
        assertNotNull(view(NETFLIX));
        click("remote-home");
        click("remote-back");
        List<String> sent = new ArrayList<>();
        for (JSONObject action : TvBox.actions) sent.add(action.getString("a") + " " + action.optString("q"));
        // The first up and the down arrive once the session opens; the third up is not sent.
        assertEquals(Arrays.asList("key up", "key down", "key center", "home ", "back "), sent);
        // After three idle seconds the expanded tray collapses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(page.menu.navIsExpanded());
    }

    @Test public void catalogRefreshFromTheBoxThenTheServer() throws Exception {
        // Seeds a stored catalog with seq 1 and one Netflix item, so the page opens from it and
        // has no Hulu tile.
        Files.write(new File(app.getFilesDir(), "tv-catalog.json").toPath(), ("{\"seq\": 1, \"services\": [{\"a\": \"open_wall\","
                + " \"q\": \"platform:netflix\", \"label\": \"Netflix\", \"items\": [{\"a\": \"show_go\", \"q\": \"movie:gone|1999\","
                + " \"label\": \"Gone\"}]}]}").getBytes());
        open(true);
        assertNull(view("remote-tile:open_wall:platform:hulu"));
        click(NETFLIX);
        click("remote-key-up");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        settle();
        assertEquals(1, page.boxFetches);
        assertEquals(0, page.dellFetches);
        // After five minutes of main-looper time and a settle, one box fetch brought seq 7 with 5
        // Netflix items (5 + 2 = 7) and no server fetch.
        assertEquals(7, page.store.seq());
        assertEquals(7, page.catalog.services.get(0).items.size() + 2);
        // With the box catalog failing, pressing the stale Gone tile makes a second box fetch,
        // then a server fetch, and the page says the menu changed.
        TvBox.catalogStatus = 503;
        click("remote-tile:show_go:movie:gone|1999");
        assertEquals(2, page.boxFetches);
        assertEquals(1, page.dellFetches);
        assertEquals("The TV's menu has changed.", text("remote-line"));
        click("remote-all-tiles");
        // The server catalog brings the Hulu tile back.
        assertNotNull(view("remote-tile:open_wall:platform:hulu"));
    }

    @Test public void oldSchoolRemote() throws Exception {
        open(false);
        click("old-school-remote");
        assertNotNull(dash.oldRemote);
        View back = dash.pager.pages[3].findViewWithTag("back-to-new-remote");
        // Going back drops the old remote and puts the page's root back as page 3's first child.
        back.performClick();
        assertNull(dash.oldRemote);
        assertEquals(page.root, dash.pager.pages[3].getChildAt(0));
    }
}
