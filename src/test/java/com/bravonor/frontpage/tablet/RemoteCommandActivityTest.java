/*
 * Starts RemoteCommandActivity with its ACTION as another app would, and reads the "result" text
 * and "ran" flag it finishes with. A request is either a "say" phrase or a "command" with optional
 * "arg" and "times". Callers other than this package are asked about once through Allow and Deny
 * buttons, and allowed packages are remembered. Both TVs' blocked flags are cleared before each
 * test because they are static.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.oldremote.OldRemoteStubs;

/** Another app asks for a remote command, started for a result as Android would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RemoteCommandActivityTest {
    Application app;

    @Before public void start() throws Exception {
        app = Host.start();
        OldRemoteStubs.living.blocked = false;
        OldRemoteStubs.bedroom.blocked = false;
    }

    @After public void stop() { Host.stop(); }

    /** Starts the activity as the calling package would with startActivityForResult. */
    RemoteCommandActivity ask(String caller, Intent extras) {
        // The package is set to this app so the action resolves to its own activity.
        Intent intent = new Intent(RemoteCommandActivity.ACTION).setPackage(app.getPackageName()).putExtras(extras);
        ActivityController<RemoteCommandActivity> c = Robolectric.buildActivity(RemoteCommandActivity.class, intent);
        // With no caller set, the activity has no calling package to check, and it refuses.
        if (caller != null) shadowOf(c.get()).setCallingPackage(caller);
        // setup runs the activity through create, start and resume.
        return c.setup().get();
    }

    /** Waits for the reply; returns it as {result, ran}. */
    String[] reply(Activity a) throws Exception {
        // The loop polls for up to 100 rounds of 50 ms until the activity finishes.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) Host.run(50);
        assertTrue(a.isFinishing());
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        // "ran" defaults to true when absent, so "false" here means the activity put it.
        return new String[] {data.getStringExtra("result"), String.valueOf(data.getBooleanExtra("ran", true))};
    }

    @Test public void sayFromThisAppRunsAtOnce() throws Exception {
        // The input starts on something else so the switch to hdmi4 is visible.
        OldRemoteStubs.living.input = "home";
        String[] out = reply(ask(app.getPackageName(), new Intent().putExtra("say", "switch to the box")));
        assertEquals("✓ Switched the Living room TV to the box", out[0]);
        assertEquals("true", out[1]);
        assertEquals("tvinput.hdmi4", OldRemoteStubs.living.input);
    }

    @Test public void commandWithArgAndTimes() throws Exception {
        String me = app.getPackageName();
        // The room set by one request persists, so the next request goes to the bedroom TV.
        assertEquals("Room: Bedroom", reply(ask(me, new Intent().putExtra("command", "room").putExtra("arg", "1")))[0]);
        int volume = OldRemoteStubs.bedroom.volume;
        // When both keys are sent, "command" is used and "say" is ignored: the volume goes down 3,
        // not up.
        String[] out = reply(ask(me, new Intent().putExtra("command", "tv_volume_down").putExtra("times", 3)
            .putExtra("say", "volume up")));
        assertEquals("✓ TV volume down ×3 (Bedroom TV)", out[0]);
        assertEquals("true", out[1]);
        assertEquals(volume - 3, OldRemoteStubs.bedroom.volume);
    }

    @Test public void anotherAppIsAskedOnce() throws Exception {
        // An unknown caller sees the question and the activity stays open until it is answered.
        RemoteCommandActivity screen = ask("com.example.helper", new Intent().putExtra("command", "tv_volume_up"));
        View root = screen.getWindow().getDecorView();
        assertNotNull(Host.find(root, "Allow com.example.helper to use the TV remote?"));
        assertFalse(screen.isFinishing());
        root.findViewWithTag("ai-allow").performClick();
        assertEquals("true", reply(screen)[1]);
        // Allowing stores the package, so its next request runs without asking.
        assertTrue(RemoteCommandActivity.allowed(app).contains("com.example.helper"));
        // Allowed now: no question the second time.
        assertEquals("true", reply(ask("com.example.helper", new Intent().putExtra("command", "tv_volume_down")))[1]);

        RemoteCommandActivity other = ask("com.example.other", new Intent().putExtra("command", "tv_volume_up"));
        other.getWindow().getDecorView().findViewWithTag("ai-deny").performClick();
        // Denying finishes with a refusal message and "ran" set to false.
        String[] out = reply(other);
        assertEquals("Alex didn't allow this app to use the remote.", out[0]);
        assertEquals("false", out[1]);
    }

    @Test public void refusalsSayWhyAndRanIsFalse() throws Exception {
        String me = app.getPackageName();
        // Each case gives the caller, the extra key, its value and the expected refusal. Every
        // case must also report ran as false.
        String[][] cases = {
            {null, "say", "volume up", "Use startActivityForResult so the remote knows which app is asking."},
            {me, "nothing", "x", "Send \"say\" or \"command\"."},
            {me, "say", "sing me a song", "That isn't a command the remote has."},
            {me, "command", "box_ok", "The box isn't paired yet - tap Pair the box on the page first."},
            {me, "command", "tv_power", "TV power isn't tested yet - tap it once on the page first."},
        };
        for (String[] c : cases) {
            String[] out = reply(ask(c[0], new Intent().putExtra(c[1], c[2])));
            assertEquals(c[3], out[0]);
            assertEquals("false", out[1]);
        }
    }
}
