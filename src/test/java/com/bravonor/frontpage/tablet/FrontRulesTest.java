/*
 * Checks the rules that other screens depend on. DashboardBridge accepts only well-formed page
 * requests, and a snapshot reports when it is unchanged. FrontModel checks slots, components and
 * encoded app lists, and FrontSeed fills preset slots once per widget and slot. FrontArtStore
 * keeps its previous images when a new set is refused, and LauncherPager wraps around at both
 * ends. Each test gets its application from Host.start and releases it with Host.stop.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the shell and the Front page rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FrontRulesTest {
    Application app;

    @Before public void start() throws Exception { app = Host.start(); }
    @After public void stop() { Host.stop(); }

    @Test public void theBridgeAcceptsOnlyWellFormedRequests() {
        // The reference request sits exactly on the accepted edges: width 80, height 2400 and an
        // 80-character token. Each variant below moves one field one step past its bound or swaps
        // it out, so a failing line points at a single rule.
        Intent ok = new Intent(DashboardBridge.ACTION).putExtra("host", "com.example.frontpage.tablet")
                .putExtra("width", 80).putExtra("height", 2400).putExtra("token", "x".repeat(80))
                .putExtra("reply", new ResultReceiver(new Handler()));
        assertTrue(DashboardBridge.valid(ok));
        assertFalse(DashboardBridge.valid(new Intent(ok).setAction("com.example.widgets.REFRESH_THEME")));
        // Only the host value differs from the accepted request, so the bridge compares the host
        // string itself, not merely its presence.
        assertFalse(DashboardBridge.valid(new Intent(ok).putExtra("host", "com.bravonor.frontpage.tablet")));
        assertFalse(DashboardBridge.valid(new Intent(ok).putExtra("width", 79)));
        assertFalse(DashboardBridge.valid(new Intent(ok).putExtra("height", 2401)));
        assertFalse(DashboardBridge.valid(new Intent(ok).putExtra("token", "x".repeat(81))));
        // A Bundle where a ResultReceiver belongs is refused, so the reply extra is checked by
        // type.
        assertFalse(DashboardBridge.valid(new Intent(ok).putExtra("reply", new Bundle())));
        // new Intent(ok) copies the extras, so removing height here leaves ok intact for the other
        // checks.
        Intent noHeight = new Intent(ok);
        noHeight.removeExtra("height");
        assertFalse(DashboardBridge.valid(noHeight));
        // snapshot enforces the same 80 dp lower width bound on its own and throws
        // IllegalArgumentException instead of returning a page.
        try {
            DashboardBridge.snapshot(app, 79, 600, null);
            fail("a viewport under 80 dp is refused");
        } catch (IllegalArgumentException expected) { }
    }

    @Test public void anUnchangedRevisionSendsNoViews() throws Exception {
        // The revision counts minutes; start clear of a minute's end.
        while (System.currentTimeMillis() % 60_000 > 50_000) Thread.sleep(200);
        DashboardBridge.snapshot(app, 900, 600, null);   // the first build seeds the folders once
        // This snapshot is taken after the seeding call, so its revision already covers the seeded
        // folders and can match the next call.
        Bundle first = DashboardBridge.snapshot(app, 900, 600, null);
        assertTrue(first.containsKey("views"));
        // Passing the last revision back is how a caller asks whether anything changed. A match
        // yields only the unchanged flag and the widget id, with no views and no options.
        Bundle same = DashboardBridge.snapshot(app, 900, 600, first.getString("revision"));
        assertTrue(same.getBoolean("unchanged"));
        assertNull(same.get("views"));
        assertNull(same.get("options"));
        assertEquals(FullscreenDashboard.DASHBOARD_ID, same.getInt("widget"));
        // The viewport enters the revision: one more dp of width gives a different value.
        assertNotEquals(first.getString("revision"), DashboardBridge.snapshot(app, 901, 600, null).getString("revision"));
        // commit writes synchronously, so the very next snapshot sees the saved weather component.
        app.getSharedPreferences("front-weather-app", 0).edit().putString("component", "a.b/C").commit();
        assertFalse("any saved setting changes the page", DashboardBridge.snapshot(app, 900, 600, first.getString("revision")).getBoolean("unchanged"));
    }

    @Test public void frontModelChecksSlotsAndComponents() {
        // Slots run from 0 to 11; both ends are accepted and the neighbour just outside each end
        // is refused.
        assertTrue(FrontModel.validSlot(0) && FrontModel.validSlot(11));
        assertFalse(FrontModel.validSlot(-1) || FrontModel.validSlot(12));
        assertTrue(FrontModel.validComponent("com.example.app/com.example.app.Main"));
        assertTrue(FrontModel.validComponent("a.b/C$Inner"));
        // Refused: a package with no dot, a second slash, a space, null, and a 512-character
        // string (4 + 508) that is otherwise well formed.
        for (String bad : new String[] {"ab/C", "a.b/C/D", "a.b/C D", null, "a.b/" + "C".repeat(508)})
            assertFalse(bad, FrontModel.validComponent(bad));
        // decode drops the repeated entry and keeps first-seen order.
        assertEquals(Arrays.asList("a.b/C", "a.b/D"), FrontModel.decode("[\"a.b/C\",\"a.b/D\",\"a.b/C\"]", 0));
        // One malformed entry empties the whole list instead of only dropping that entry.
        assertEquals(Collections.emptyList(), FrontModel.decode("[\"a.b/C\",\"ab/D\"]", 0));
        // Two apps in slot 8 decode to an empty list, so slot 8 holds at most one app.
        assertEquals(Collections.emptyList(), FrontModel.decode("[\"a.b/C\",\"a.b/D\"]", 8));
        assertEquals(Collections.emptyList(), FrontModel.decode("not json", 0));
        // Slot 12 is out of range, so even a valid list decodes to empty.
        assertEquals(Collections.emptyList(), FrontModel.decode("[\"a.b/C\"]", 12));
        // encode accepts the duplicated pair for slot 9, and the round trip returns a single
        // entry.
        assertEquals(Arrays.asList("a.b/C"), FrontModel.decode(FrontModel.encode(Arrays.asList("a.b/C", "a.b/C"), 9), 9));
        // Where decode quietly returns empty, encode throws instead: too many apps for slot 8, a
        // malformed component in slot 0, and the out-of-range slot 12.
        for (Runnable refused : new Runnable[] {
                () -> FrontModel.encode(Arrays.asList("a.b/C", "a.b/D"), 8),
                () -> FrontModel.encode(Collections.singletonList("ab/C"), 0),
                () -> FrontModel.encode(Collections.emptyList(), 12)}) {
            try { refused.run(); fail(); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void presetsAreSeededOncePerWidgetAndSlot() {
        // The returned ComponentName is compared later, in its flattened package/class form, with
        // what FrontApps.selected returns.
        ComponentName claude = Installed.app("com.anthropic.claude", "Claude");
        ComponentName cash = Installed.app("com.squareup.cash", "Cash App");
        // Two installed apps whose labels differ only in case and surrounding spaces make one
        // preset ambiguous. The slot 6 report names the ambiguity instead of picking one.
        Installed.app("com.one.mail", "Gmail");
        Installed.app("com.two.mail", " gmail ");
        FrontSeed.ensure(app, 42);
        assertEquals(Arrays.asList(claude.flattenToString()), FrontApps.selected(app, 42, 0));
        assertEquals(Arrays.asList(cash.flattenToString()), FrontApps.selected(app, 42, 4));
        // report lists, per slot, the preset names that found no installed app.
        assertTrue(FrontSeed.report(app, 42, 0).contains("ChatGPT: not matched"));
        assertTrue(FrontSeed.report(app, 42, 6).contains("Gmail: multiple matches - choose one"));
        // Emptying slot 0 stands for a user edit; the second ensure below must not refill it.
        FrontApps.save(app, 42, 0, Collections.emptyList());
        // The repair package is installed only after widget 42 was seeded. The next ensure
        // therefore shows whether the repair is applied a second time to the same widget.
        ComponentName card = Installed.app(FrontPresetRepair.CARD_PACKAGE, "Card");
        FrontSeed.ensure(app, 42);
        assertTrue("a user's edit stays", FrontApps.selected(app, 42, 0).isEmpty());
        assertFalse("the repair ran once", FrontApps.selected(app, 42, 4).contains(card.flattenToString()));
        // A new widget id is seeded on its own and now finds both bank apps for slot 4, in this
        // order.
        FrontSeed.ensure(app, 43);
        List<String> bank = FrontApps.selected(app, 43, 4);
        assertEquals(Arrays.asList(cash.flattenToString(), card.flattenToString()), bank);
        // Once the repair has matched the card app, the slot 4 report no longer lists it as
        // unmatched.
        assertFalse(FrontSeed.report(app, 43, 4).contains("Robinhood Credit Card"));
    }

    /**
     * Builds a blank ARGB image of the given size as PNG bytes, so the art tests can tell slots
     * apart by decoded width.
     */
    static byte[] png(int width, int height) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Native graphics mode makes Bitmap encode and decode real pixels, so the widths read back
     * from the store are those of the PNGs written.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void savedArtIsReadBackPerSlot() throws Exception {
        FrontArtClient.Snapshot art = new FrontArtClient.Snapshot();
        art.version = "a".repeat(64);
        art.images = new byte[12][];
        // Slot i gets a square of side 64 + i, so slot 9 reads back 73 wide and slot 3 reads back
        // 67.
        for (int i = 0; i < 12; i++) art.images[i] = png(64 + i, 64 + i);
        FrontArtStore.commit(app, art);
        assertEquals("Kit's portrait, slot 9", 73, FrontArtStore.image(app, 9).getWidth());
        art.version = "b".repeat(64);
        art.images[3] = png(64, 32);
        // One non-square image makes commit throw IOException for the whole set.
        try { FrontArtStore.commit(app, art); fail("a set with a non-square image is refused"); } catch (java.io.IOException expected) { }
        // Slot 3 still reads 67 wide from the first set, so the refused commit wrote none of its
        // images.
        assertEquals(67, FrontArtStore.image(app, 3).getWidth());
    }

    /**
     * select wraps in a ring of six pages numbered 0 to 5: -1 lands on 5 and 6 lands on 0.
     */
    @Test public void thePagerIsARing() {
        LauncherPager pager = new LauncherPager(app);
        int[] changes = {0};
        pager.changed = () -> changes[0]++;
        pager.select(-1, false);
        assertEquals(5, pager.page);
        // relative gives the shortest signed distance from the current page. From page 5, page 4
        // is -1, page 0 is +1 and page 2 is +3.
        assertEquals(-1, pager.relative(4));
        assertEquals(1, pager.relative(0));
        assertEquals(3, pager.relative(2));
        pager.select(6, false);
        assertEquals(0, pager.page);
        pager.select(0, false);
        // changed fires for the moves to 5 and to 0, but not for the repeated select of page 0.
        assertEquals("staying put is no change", 2, changes[0]);
    }
}
