/*
 * Drives the old remote page inside FullscreenDashboard by clicking tagged views, then checks the
 * TVs and box in OldRemoteStubs and the proof prefs. Setup opens the dashboard on page 3 and taps
 * "old-school-remote" to reach dashboard.oldRemote. Each tap goes through settle, which drains the
 * page's io worker and the main looper so results and questions are on screen before asserting.
 * Static state, meaning the box, the blocked flag, CONFIRM_WAITS and the HeatIcons cache, is reset
 * around every test.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.oldremote.OldRemoteStubs;

/** The old remote, opened from the new one's "Old school remote ›", against the TV and box stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OldRemoteTest {
    Application app;
    FullscreenDashboard dashboard;
    RemotePage page;

    @Before public void open() throws Exception {
        app = Host.start();
        // The box keeps keys, code and app state across tests, so it is reset here.
        OldRemoteStubs.box.reset();
        OldRemoteStubs.living.blocked = false;
        // CONFIRM_WAITS is static, so these shorter waits are set here and the longer defaults are
        // put back in restore.
        RemotePage.CONFIRM_WAITS = new int[] {100, 200, 400};
        // The page is stored before launch so the dashboard reads it as it starts.
        app.getSharedPreferences("launcher-home", 0).edit().putInt("page", 3).commit();
        dashboard = (FullscreenDashboard) Host.launch(new Intent(app, FullscreenDashboard.class));
        // This lets the dashboard finish starting before the remote's views are looked up.
        Host.run(300);
        dashboard.remote.root.findViewWithTag("old-school-remote").performClick();
        page = dashboard.oldRemote;
        settle();
    }

    @After public void restore() {
        Host.stop();
        RemotePage.CONFIRM_WAITS = new int[] {1200, 2500, 4000};
        OldRemoteStubs.living.blocked = false;
        // The icon cache is static; clearing it keeps icons fetched here out of later tests.
        HeatIcons.forget();
    }

    /** Lets the page's worker finish what it was given and the main looper show it. */
    void settle() throws Exception {
        // Each round waits until an empty task has run on io, then runs whatever was posted to the
        // main looper. Three rounds cover work that passes back and forth between the two a few
        // times.
        for (int i = 0; i < 3; i++) {
            page.io.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void tap(String tag) throws Exception {
        View v = page.page.findViewWithTag(tag);
        assertNotNull(tag, v);
        // performClick returns true only when a click listener handled the tap, so a view with no
        // listener fails here.
        assertTrue(tag, v.performClick());
        settle();
    }

    String text(String tag) {
        return ((TextView) page.page.findViewWithTag(tag)).getText().toString();
    }

    boolean shown(String tag) {
        // isShown is false when the view or any parent isn't visible, so it tracks sheets and
        // panels being closed.
        return page.page.findViewWithTag(tag).isShown();
    }

    SharedPreferences proofs() {
        // Proofs share these prefs with the pairing values "token", "host" and "lan-key".
        return AtvRemote.prefs(app);
    }

    /** Pairs through the settings sheet, reading the code off the box's TV. */
    void pair() throws Exception {
        // The pairing code field appears only after box-pair, and it is filled with the code the
        // box made.
        tap("remote-settings");
        tap("box-pair");
        assertTrue(shown("box-code"));
        ((EditText) page.page.findViewWithTag("box-code")).setText(OldRemoteStubs.box.code);
        tap("box-code-ok");
        tap("settings-close");
    }

    @Test public void roomPillsCheckEachTv() throws Exception {
        // The status names the living room TV at first and checks it answers.
        assertEquals("Living room TV · 75\" TCL Roku TV · connected", text("remote-status"));
        tap("room-1");
        assertEquals("Bedroom TV · 50\" Hisense Roku TV · connected", text("remote-status"));
        // The room choice is saved under "room" in the "remote" prefs.
        assertEquals(1, app.getSharedPreferences("remote", 0).getInt("room", 0));
    }

    @Test public void tvPowerVolumeAndMuteAskForProof() throws Exception {
        // The starting values are recorded because power and mute toggle, so expectations are
        // relative.
        int volume = OldRemoteStubs.living.volume;
        boolean on = OldRemoteStubs.living.on;
        tap("tv-power");
        assertEquals(!on, OldRemoteStubs.living.on);
        assertEquals("✓ Power (Living room TV)", text("remote-result"));
        // The first use of an unproven TV command asks for confirmation. "Yes" stores
        // "proven:tv-power" and hides the question.
        assertEquals("Did the TV respond to TV power?", text("box-question"));
        tap("box-yes");
        assertNotNull(proofs().getString("proven:tv-power", null));
        assertFalse(shown("box-question"));

        tap("tv-volup");
        tap("tv-volup");
        tap("tv-voldown");
        // Two ups and one down give a net of +1. Volume never asks, matching the gate that lets
        // volume through without proof.
        assertEquals(volume + 1, OldRemoteStubs.living.volume);
        assertFalse(shown("box-question"));
        tap("tv-mute");
        assertTrue(OldRemoteStubs.living.muted);
        assertEquals("Did the TV respond to TV mute?", text("box-question"));
        // "No" records "failed:tv-mute" instead of a proof.
        tap("box-no");
        assertNotNull(proofs().getString("failed:tv-mute", null));

        // With control by mobile apps off, the TV says no and the page points at the setting.
        OldRemoteStubs.living.blocked = true;
        // On a blocked TV, the power refusal includes the "Fast TV start" hint, as Ecp.refused
        // does for a 403 on power.
        tap("tv-power");
        assertTrue(text("remote-result"), text("remote-result").startsWith("Living room TV refused Power."));
        assertTrue(text("remote-result").contains("Fast TV start"));
    }

    @Test public void showTheBoxSwitchesTheTvInput() throws Exception {
        tap("room-1");
        tap("remote-settings");
        assertTrue(shown("remote-settings-sheet"));
        tap("box-input");
        // Show-the-box sets each TV to its own input: the bedroom TV goes to hdmi2 here, and the
        // living room TV goes to hdmi4 in RemoteCommandActivityTest.
        assertEquals("tvinput.hdmi2", OldRemoteStubs.bedroom.input);
        assertEquals("✓ Switched this TV to the box (Bedroom TV)", text("remote-result"));
    }

    @Test public void pairTheBoxWithTheCodeOnTheTv() throws Exception {
        tap("remote-settings");
        tap("box-pair");
        // Starting the pairing makes the box produce a code and brings the page to its last step.
        assertTrue(text("box-pair-result"), text("box-pair-result").contains("Step 3 of 3"));
        assertNotNull(OldRemoteStubs.box.code);
        ((EditText) page.page.findViewWithTag("box-code")).setText("000000");
        tap("box-code-ok");
        assertTrue(text("box-pair-result"), text("box-pair-result").contains("Not paired: That isn't the code on the TV"));
        assertFalse(AtvRemote.box.paired(app));

        ((EditText) page.page.findViewWithTag("box-code")).setText(OldRemoteStubs.box.code);
        // The right code stores the box's address and LAN key, updates the status and steps, hides
        // the code field and leaves a BoxLan connection cached.
        tap("box-code-ok");
        assertTrue(text("box-pair-result"), text("box-pair-result").contains("✓ Paired with the box."));
        assertFalse(text("box-pair-result").contains("menu isn't reachable"));
        assertEquals(OldRemoteStubs.box.address, proofs().getString("host", null));
        assertEquals(OldRemoteStubs.box.lanKey, proofs().getString("lan-key", null));
        assertEquals("V6 box · paired with this phone", text("box-status"));
        assertTrue(text("box-steps").contains("✓ 1. Box paired"));
        assertFalse(shown("box-code"));
        assertNotNull(BoxLan.cached(app));
    }

    @Test public void dpadAndSystemKeysGoToTheBox() throws Exception {
        // Before pairing, the OK tap reaches the box with no key at all.
        tap("box-ok");
        assertTrue(OldRemoteStubs.box.keys.isEmpty());
        pair();
        tap("box-ok");
        assertEquals(Arrays.asList(23), new ArrayList<>(OldRemoteStubs.box.keys));
        assertEquals("Did the box respond to OK?", text("box-question"));
        tap("box-yes");
        assertNotNull(proofs().getString("proven:box-ok", null));
        assertTrue(text("box-proof").startsWith("Box test: proven OK"));
        // Once proven, OK sends without asking again.
        tap("box-ok");
        assertEquals("✓ OK sent to the box", text("remote-result"));
        for (String key : new String[] {"box-up", "box-down", "box-left", "box-right", "box-back", "box-home", "box-power"})
            tap(key);
        // Keys are recorded in tap order: two OK presses, then one for each key in the loop. The
        // last key, power, turns the box off.
        assertEquals(Arrays.asList(23, 23, 19, 20, 21, 22, 4, 3, 26), new ArrayList<>(OldRemoteStubs.box.keys));
        assertFalse(OldRemoteStubs.box.on);
    }

    @Test public void heatAppsShowTheBoxMenuAndOpenOnTheBox() throws Exception {
        pair();
        // Tiles are tagged "app:<menu>:<package>". A package appears only under its own menu, and
        // a menu with no apps shows "heat-menu-empty".
        tap("heat-apps");
        assertTrue(shown("heat-apps-view"));
        assertNotNull(page.page.findViewWithTag("app:Heat:com.google.heatvod"));
        assertNotNull(page.page.findViewWithTag("app:Watch:tv.plutobox.android"));
        assertNull(page.page.findViewWithTag("app:Watch:com.google.heatvod"));
        tap("heat-menu:news");
        assertNotNull(page.page.findViewWithTag("app:Heat-news:com.example.dailynews"));
        tap("heat-menu:kids");
        assertTrue(shown("heat-menu-empty"));

        tap("app:Heat:com.google.heatvod");
        // Opening waits for the box to confirm, so the main looper is run before settling.
        Host.run(300);
        settle();
        assertEquals("com.google.heatvod", OldRemoteStubs.box.front);
        assertTrue(text("remote-result"), text("remote-result").startsWith("✓ HeatVod opened on the box (the box confirmed it, "));
        assertTrue(text("heat-result").startsWith("✓ HeatVod opened on the box"));
        // A confirmed open stores "menu-proof", which unlocks opening apps and typing by voice.
        assertNotNull(proofs().getString("menu-proof", null));

        tap("app:Heat:com.clap.netflix");
        Host.run(300);
        settle();
        // The box refuses a package it can't open, and the page says so.
        assertEquals("The box refused to open Heat Netflix (not installed there?)", text("remote-result"));
        tap("heat-back");
        assertFalse(shown("heat-apps-view"));
    }

    String face(String tile) {
        // Each tile has a "heat-face" text, which shows letters when no icon is cached.
        return ((TextView) page.page.findViewWithTag(tile).findViewWithTag("heat-face")).getText().toString();
    }

    @Test public void heatIconsComeFromTheBox() throws Exception {
        pair();
        HeatIcons.forget();
        assertEquals("HV", face("app:Heat:com.google.heatvod"));
        // Opening the sheet in the Glass look fetches the icons and redraws with them.
        tap("heat-apps");
        // Once the icon is fetched, the face text is cleared. An app the box has no icon for keeps
        // its letter and caches nothing.
        assertEquals("", face("app:Heat:com.google.heatvod"));
        assertEquals(96, HeatIcons.cached(app, "com.google.heatvod").getWidth());
        assertEquals("N", face("app:Heat:com.clap.netflix"));
        assertNull(HeatIcons.cached(app, "com.clap.netflix"));
        // Every app was asked today, so nothing is asked again.
        assertTrue(HeatIcons.prefs(app).getLong("com.clap.netflix", 0) > 0);
        assertFalse(HeatIcons.refresh(app, Arrays.asList("com.google.heatvod", "com.clap.netflix")));
    }

    /** TALK starts the recognizer; its answer comes back to the dashboard as Android delivers it. */
    void talk(String said) throws Exception {
        tap("voice");
        // The voice tap starts the speech recognizer for a result. The result is handed back to
        // the dashboard with the recognized phrase in the RESULTS list.
        Intent asked = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", asked.getAction());
        shadowOf(dashboard).receiveResult(asked, Activity.RESULT_OK,
            new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList(said))));
        settle();
    }

    @Test public void talkRunsTheSpokenCommand() throws Exception {
        // "bedroom, mute" switches to room 1, but mute is refused as unproven. Both lines are
        // spoken, joined by a newline, and the bedroom TV's mute state stays unchanged.
        boolean muted = OldRemoteStubs.bedroom.muted;
        talk("bedroom, mute");
        assertEquals("Kit heard: “bedroom, mute”", text("voice-heard"));
        // The speech engine comes up and Kit says the reply.
        shadowOf(page.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Room: Bedroom\nTV mute isn't tested yet - tap it once on the page first.",
            shadowOf(page.tts).getLastSpokenText());
        assertEquals(muted, OldRemoteStubs.bedroom.muted);
        assertEquals(1, page.room);
        assertEquals("Bedroom TV · 50\" Hisense Roku TV · connected", text("remote-status"));

        // Picking the built-in voice changes the heard label from "Kit heard" to "Heard".
        tap("ai-pick");
        assertEquals("Voice: Built-in (no AI) ▾", text("ai-pick"));
        int volume = OldRemoteStubs.bedroom.volume;
        talk("volume up twice");
        assertEquals("Heard: “volume up twice”", text("voice-heard"));
        // "twice" runs volume up two times, so the result shows ×2 and the volume rises by 2.
        assertEquals("✓ TV volume up ×2 (Bedroom TV)", text("remote-result"));
        assertEquals(volume + 2, OldRemoteStubs.bedroom.volume);
        talk("make me a sandwich");
        // The built-in voice words its refusal differently from RemoteCommands.refusal.
        assertTrue(text("remote-result").startsWith("That isn't a command I have."));
    }
}
