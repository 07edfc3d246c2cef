/*
 * Exercises FrontWidget both on a Robolectric home screen and as a page sent to a dashboard. It
 * checks which activity and extras each tapped view sends, how the layout follows the widget size,
 * and which jobs exist across enable, disable and delete. It also checks what FrontUpgrade redraws
 * and how ThemeReceiver answers a page request through a ResultReceiver. placed reads a widget's
 * rendered view from the shadow manager, and tap clicks a view and returns the next activity the
 * application started.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The Front Page widget on a home screen and inside the dashboard, its upgrade and its page broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FrontWidgetTest {
    Application app;
    AppWidgetManager manager;
    JobScheduler jobs;

    @Before public void start() throws Exception {
        app = Host.start();
        manager = AppWidgetManager.getInstance(app);
        jobs = app.getSystemService(JobScheduler.class);
    }

    @After public void stop() { Host.stop(); }

    View placed(int id) { return shadowOf(manager).getViewFor(id); }

    Intent tap(View root, int view) {
        root.findViewById(view).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The greedy pattern removes everything up to the last dot. For example,
     * com.bravonor.frontpage.tablet.FrontFolderActivity becomes FrontFolderActivity.
     */
    static String target(Intent i) { return i.getComponent().getClassName().replaceFirst(".*\\.", ""); }

    @Test public void theWidgetOpensItsFoldersHeaderAndAgents() throws Exception {
        // The fourth portrait launches the app under AgentDock.GEMINI_PACKAGE directly, so that
        // app is installed first.
        ComponentName gemini = Installed.app(AgentDock.GEMINI_PACKAGE, "Gemini");
        int id = Installed.widget();
        View w = placed(id);
        // FrontWidget.VIEWS maps slots 0 to 7 to the eight spheres. Every one opens a folder
        // except slot 7, which opens the browser page.
        for (int slot = 0; slot < 8; slot++) {
            Intent open = tap(w, FrontWidget.VIEWS[slot]);
            assertEquals(slot == 7 ? "FrontChromeActivity" : "FrontFolderActivity", target(open));
            // Each slot gets its own data URI made of widget id and slot. Intents that differ only
            // in extras count as equal for PendingIntent, so without the URI the spheres would
            // share one PendingIntent.
            assertEquals("frontpage://widget/" + id + "/" + slot, open.getDataString());
            assertEquals(id, open.getIntExtra("widget", 0));
            assertEquals(slot, open.getIntExtra("slot", -1));
        }
        Intent clock = tap(w, R.id.front_clock_bubble);
        assertEquals("FrontHeaderActivity", target(clock));
        assertEquals("clock", clock.getStringExtra("kind"));
        assertEquals("weather", tap(w, R.id.front_weather_bubble).getStringExtra("kind"));
        // The first two portraits open the single-app slots 9 and 8 through the folder activity,
        // in reverse order of the views.
        Intent kit = tap(w, R.id.front_portrait1), jarvis = tap(w, R.id.front_portrait2);
        assertEquals("FrontFolderActivity", target(kit));
        assertEquals(9, kit.getIntExtra("slot", -1));
        assertEquals(8, jarvis.getIntExtra("slot", -1));
        Intent duet = tap(w, R.id.front_portrait3);
        assertEquals("AgentChatActivity", target(duet));
        assertEquals(AgentDock.DUET, duet.getIntExtra("agent", -1));
        assertEquals(gemini, tap(w, R.id.front_portrait4).getComponent());
    }

    /**
     * True when the AI and bank spheres share a grandparent, that is, when they sit in the same
     * row container.
     */
    static boolean oneRow(View w) {
        return w.findViewById(R.id.front_ai).getParent().getParent() == w.findViewById(R.id.front_bank).getParent().getParent();
    }

    @Test public void theWidgetFollowsItsLifecycle() throws Exception {
        int id = Installed.widget();
        // Placing the first widget schedules the art job 4201, an art refresh 4202 and the weather
        // job 4301.
        assertNotNull("art job", jobs.getPendingJob(4201));
        assertNotNull("an art refresh on enable", jobs.getPendingJob(4202));
        assertNotNull("weather job", jobs.getPendingJob(4301));
        assertFalse("400 dp wide: two rows of spheres", oneRow(placed(id)));
        // The options broadcast is fed straight to onReceive, as a host does on resize. At 1000 by
        // 600 dp the wide layout puts all spheres in one row.
        Bundle wide = new Bundle();
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 1000);
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 1000);
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600);
        new FrontWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, wide));
        assertTrue("1000 x 600 dp: the wide layout", oneRow(placed(id)));

        // Disabling cancels both art jobs, and enabling schedules them again.
        new FrontWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(jobs.getPendingJob(4201));
        assertNull(jobs.getPendingJob(4202));
        new FrontWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertNotNull(jobs.getPendingJob(4201));
        assertNotNull(jobs.getPendingJob(4202));

        // Folder keys are the widget id, a colon and the slot. The second key belongs to an id
        // with a 1 appended: for id 7 the keys are 7:0 and 71:0. A delete must match the id
        // together with its colon, or it would remove the other widget's key too.
        app.getSharedPreferences("front-folders-local", 0).edit().putString(id + ":0", "[]")
                .putString(id + "1:0", "[]").commit();
        new FrontWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // After widget id is deleted, only the other id's keys remain.
        for (String key : app.getSharedPreferences("front-folders-local", 0).getAll().keySet())
            assertTrue(key, key.startsWith(id + "1:"));
    }

    @Test public void anAppUpdateRedrawsTheWidgetsAndRefreshesTheArt() throws Exception {
        int id = Installed.widget();
        // With no stored weather, the temperature shows two dashes.
        assertEquals("--", ((TextView) placed(id).findViewById(R.id.front_weather_temp)).getText().toString());
        app.getSharedPreferences("front-weather", 0).edit().putLong("observed", System.currentTimeMillis())
                .putFloat("temperature", 71.4f).putInt("code", 0).putBoolean("day", true).commit();
        // Cancelling 4202 first lets the test see whether each broadcast schedules it again.
        jobs.cancel(4202);
        // Boot completion does not queue an art refresh.
        new FrontUpgrade().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(jobs.getPendingJob(4202));
        // A package replace redraws every placed widget, so the stored 71.4 reading now appears as
        // 71°F, and it queues the art refresh again.
        new FrontUpgrade().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(((TextView) placed(id).findViewById(R.id.front_weather_temp)).getText().toString().endsWith("71°F"));
        assertNotNull(jobs.getPendingJob(4202));
    }

    @Test public void aDashboardPageRequestIsAnsweredThroughItsReceiver() throws Exception {
        List<Bundle> replies = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        // Replies are posted to the main looper, so the test waits with Installed.until until one
        // lands.
        ResultReceiver reply = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int code, Bundle data) { codes.add(code); replies.add(data); }
        };
        Intent request = new Intent("com.example.widgets.DASHBOARD_PAGE").putExtra("host", "com.example.frontpage.tablet")
                .putExtra("width", 900).putExtra("height", 600).putExtra("token", "t-1").putExtra("reply", reply);
        // A request from a different host gets no reply, so the single reply counted below comes
        // from the valid request.
        new ThemeReceiver().onReceive(app, new Intent(request).putExtra("host", "com.example.other"));
        new ThemeReceiver().onReceive(app, request);
        Installed.until(() -> !replies.isEmpty());
        assertEquals("only the well-formed request is answered", 1, replies.size());
        Bundle page = replies.get(0);
        // Result code 0 and the caller's own token come back with the page, so the caller can
        // match the reply to its request; protocol is 1.
        assertEquals(0, (int) codes.get(0));
        assertEquals("t-1", page.getString("token"));
        assertEquals(1, page.getInt("protocol"));
        RemoteViews views = page.getParcelable("views", RemoteViews.class);
        View shown = views.apply(app, new FrameLayout(app));
        assertNotNull(shown.findViewById(R.id.front_ai));
        // In the dashboard page the open-fullscreen button is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.open_fullscreen).getVisibility());
        // options carries a PendingIntent that opens the configure screen when the dashboard sends
        // it.
        page.getParcelable("options", PendingIntent.class).send();
        Intent options = shadowOf(app).getNextStartedActivity();
        assertEquals("FrontConfigActivity", target(options));
    }
}
