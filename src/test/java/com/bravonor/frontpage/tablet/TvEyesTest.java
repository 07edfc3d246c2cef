/*
 * Drives TvEyesActivity end to end under Robolectric. Host starts and stops the app around each
 * test, and the shared HouseRelay is reset before each one. Every action taps a button found by
 * its visible text, then pumps the main looper until the activity's busy flag clears. The tests
 * check the sign-in and enrolment messages, the TV picture and highlight lines, and pinch zoom on
 * the picture. They also check how remote keys and typed text change the relay's focus, title,
 * front app and search.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.oldremote.HouseRelay;
import stubs.oldremote.OldRemoteStubs;

/** TV Eyes against the house relay stand-in and the family TV behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TvEyesTest {
    /**
     * Shared relay from OldRemoteStubs. Tests drive it (closeWindow, openWindow, front) and read
     * back what the activity made it do (focus, title, search).
     */
    HouseRelay relay;
    TvEyesActivity eyes;

    /**
     * Host.start runs before the relay is fetched. Reset then puts the static relay back in its
     * starting state, whatever an earlier test left in it.
     */
    @Before public void start() throws Exception {
        Host.start();
        relay = OldRemoteStubs.relay;
        relay.reset();
    }

    @After public void stop() { Host.stop(); }

    /**
     * Launches through Host and waits out the first load, so the status that load sets is readable
     * as soon as open returns.
     */
    void open() throws Exception {
        eyes = (TvEyesActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), TvEyesActivity.class));
        settle();
    }

    /** Runs the main looper until the action in flight has landed. */
    void settle() throws Exception {
        // The 30-second cap stops a test from hanging if busy never clears. The do-while gives the
        // looper at least one 100 ms turn even when busy is already false.
        long end = System.currentTimeMillis() + 30_000;
        do Host.run(100); while (eyes.busy && System.currentTimeMillis() < end);
    }

    /**
     * Looks up the view by its text under the decor view and fails with that text as the message
     * if it is absent. It then clicks and waits for the action to land.
     */
    void tap(String text) throws Exception {
        View b = Host.find(eyes.getWindow().getDecorView(), text);
        assertNotNull(text, b);
        b.performClick();
        settle();
    }

    /**
     * Without this cookie for ORIGIN, opening or refreshing shows the sign-in message seen at the
     * start of addThisPhone.
     */
    void signIn() {
        CookieManager.getInstance().setCookie(TvEyesActivity.ORIGIN, "house=kitchen-phone");
    }

    @Test public void addThisPhone() throws Exception {
        open();
        assertEquals("Sign in to the house on this phone first.", eyes.status.getText().toString());
        signIn();
        // With the window closed, the refresh reports that admin rights are needed and shows the
        // add button.
        relay.closeWindow();
        tap("Refresh");
        assertEquals("TV view needs this phone added as an admin.", eyes.status.getText().toString());
        assertTrue(eyes.add.isShown());
        // Order matters: with the window still closed the add attempt is refused, and only the
        // retry after openWindow succeeds.
        tap("Add this phone");
        assertEquals("Not open: the crew has to open the 5-minute window on the Dell first.", eyes.status.getText().toString());
        relay.openWindow();
        tap("Add this phone");
        assertEquals("This phone is now allowed. Tap Refresh.", eyes.status.getText().toString());
    }

    /** Signed in and enrolled, then opened: the first look is the TV's picture. */
    void enrolled() throws Exception {
        signIn();
        // The cookie must be set first. Enrolment then goes through the static enroll call over an
        // HttpsWire rather than the button, so open lands straight on the picture.
        assertEquals("This phone is now allowed. Tap Refresh.", TvEyesActivity.enroll(new TvEyesActivity.HttpsWire()));
        open();
    }

    @Test public void pictureOfTheTv() throws Exception {
        enrolled();
        assertEquals("", eyes.status.getText().toString());
        // Only the fixed start of the timestamp line is checked.
        assertTrue(eyes.when.getText().toString().startsWith("Picture taken 20"));
        assertEquals("Highlighted: Search", eyes.focusLine.getText().toString());
        // The highlighted item carries the marker in the text dump, matching focusLine.
        assertTrue(eyes.text.getText().toString().startsWith("Family Home TV\n\n▶ Search\n• Movies"));
        assertNotNull(((ImageView) eyes.picture).getDrawable());
        assertEquals(View.GONE, eyes.add.getVisibility());
        // A pinch on the unzoomed picture scales it from its width-fitted size.
        touch(MotionEvent.ACTION_DOWN, 300);
        // Second finger: ACTION_POINTER_DOWN with pointer index 1 packed into the action's index
        // bits. The fingers start 400 px apart, at x 300 and 700.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 700);
        // Each step widens the gap by 200 px, to 600, 800 and then 1000. The fingers end 2.5 times
        // as far apart as they began.
        for (int spread = 1; spread <= 3; spread++) touch(MotionEvent.ACTION_MOVE, 300 - 100 * spread, 700 + 100 * spread);
        float[] m = new float[9];
        eyes.zoom.matrix.getValues(m);
        // fit is the scale that fits the drawable's width to the view. The x scale of the matrix
        // must equal fit times zoom.scale, so zoom.scale is measured from the fitted size, not the
        // raw image.
        float fit = eyes.picture.getWidth() / (float) eyes.picture.getDrawable().getIntrinsicWidth();
        assertTrue(eyes.zoom.scale > 1.01f);
        assertEquals(fit * eyes.zoom.scale, m[Matrix.MSCALE_X], 0.001f);
    }

    /** Sends the picture one touch event with a finger at each x. */
    void touch(int action, float... xs) {
        // Each pointer id equals its index, so finger 0 keeps the same id across the down,
        // pointer-down and move events.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            // Every finger shares y 100, so only the horizontal spread changes.
            at[i].y = 100;
        }
        // The event time is 10 ms per finger, so the one-finger down is stamped earlier than the
        // two-finger events. Down time, meta state, device, edge flags, source and flags are all
        // 0.
        eyes.picture.dispatchTouchEvent(MotionEvent.obtain(0, 10 * xs.length, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test public void keysMoveTheTvAndHomeComesToTheFront() throws Exception {
        enrolled();
        // Moves the TV highlight down one item: the relay focus becomes index 1 and the activity
        // reports Movies.
        tap("\u25bc");
        assertEquals(1, relay.focus);
        assertEquals("Highlighted: Movies", eyes.focusLine.getText().toString());
        tap("OK");
        assertEquals("Movies", relay.title);
        tap("Back");
        assertEquals("Family Home TV", relay.title);
        // Another app is put in front so Home has to bring the home app back. Home also resets the
        // highlight to Search.
        relay.front = "com.example.other";
        tap("Home");
        assertEquals("com.example.hometv", relay.front);
        assertEquals("Highlighted: Search", eyes.focusLine.getText().toString());
        // After the whole sequence every control is enabled again, so no button stays disabled
        // once its action lands.
        for (Button b : eyes.controls) assertTrue(b.isEnabled());
    }

    @Test public void textGoesIntoTheSelectedField() throws Exception {
        enrolled();
        // Movies is highlighted here and is not a text field, so the Send below is refused. The
        // later up key returns to Search, which takes text.
        tap("\u25bc");
        ((EditText) eyes.typed).setText("cartoons");
        tap("Send");
        assertEquals("There's no text field selected on the TV.", eyes.status.getText().toString());
        tap("\u25b2");
        ((EditText) eyes.typed).setText("cartoons");
        // Sends the text and submits it. The relay records the query and shows its results title,
        // the highlight line includes the text, and the input box is cleared.
        tap("Send + Enter");
        assertEquals("cartoons", relay.search);
        assertEquals("Results for cartoons", relay.title);
        assertEquals("Highlighted: Search: cartoons", eyes.focusLine.getText().toString());
        assertEquals("", ((TextView) eyes.typed).getText().toString());
    }
}
