/*
 * Tests the Home page's FamilyWidget and the activities, receivers and snapshot bridge around it,
 * under Robolectric. The shadow AppWidgetManager places widgets and reads back their drawn views.
 * Helpers place a widget with or without provider info on record, list pending job ids and take
 * the next started activity. A tap on a widget view is followed by launching the resulting intent
 * through Host. The test then checks what that door activity starts, which toast it shows and
 * whether it finishes. Other tests cover the config screen's status and actions and the widget ids
 * it accepts. They also cover the theme refresh broadcast, and LocalPage.snapshot's size bounds,
 * revision check and reply through a ResultReceiver.
 */
package com.bravonor.frontpage.tablet.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bravonor.frontpage.tablet.Host;
import com.bravonor.frontpage.tablet.MealsDoorActivity;
import com.bravonor.frontpage.tablet.R;
import com.bravonor.frontpage.tablet.pages.work.WorkWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FamilyWidgetTest {
    /**
     * Tile ids in the same order as NAMES. Indexes 4 and 6 are special-cased in
     * eachTileReachesItsDestination, so the two arrays must stay aligned.
     */
    static final int[] TILES = { R.id.home_house, R.id.home_calendar, R.id.home_tasks, R.id.home_chores,
            R.id.home_meals, R.id.home_lists, R.id.home_photos, R.id.home_finance,
            R.id.home_notes, R.id.home_timer, R.id.home_settings };
    /**
     * For the ordinary tiles, each name is the path segment of the family URL the test expects.
     */
    static final String[] NAMES = { "house", "calendar", "tasks", "chores", "meals", "lists", "photos",
            "finance", "notes", "timer", "settings" };
    Application app;
    AppWidgetManager manager;

    @Before public void start() throws Exception {
        app = Host.start();
        manager = AppWidgetManager.getInstance(app);
    }

    @After public void stop() { Host.stop(); }

    /** The home screen's view of a newly placed FamilyWidget, after enable and update. */
    View face() {
        // The widget id is dropped; tests that need it call createWidget themselves.
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(FamilyWidget.class, R.layout.home_family_widget));
    }

    /** A placed widget with its provider on record, as the home screen keeps it. */
    int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // Unlike face, this also records AppWidgetProviderInfo for the id, so a lookup of the
        // widget's info finds its provider. The config tests place widgets this way.
        int id = shadowOf(manager).createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowOf(manager).putWidgetInfo(id, info);
        return id;
    }

    /**
     * A set of pending job ids, so the tests check membership without caring about order.
     */
    Set<Integer> jobs() {
        Set<Integer> out = new HashSet<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) out.add(job.getId());
        return out;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next start or
     * null.
     */
    Intent started() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * Min and max are equal, so the widget sees one fixed size.
     */
    static Bundle size(int w, int h) {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, w);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
        return o;
    }

    @Test public void widgetIsDrawnAndKeepsItsJobsThroughEnableResizeUpgradeAndDisable() throws Exception {
        int id = shadowOf(manager).createWidget(FamilyWidget.class, R.layout.home_family_widget);
        // Placing the widget is enough for both 14201 and 14202 to be pending.
        assertTrue(jobs().containsAll(java.util.Arrays.asList(14201, 14202)));
        View face = shadowOf(manager).getViewFor(id);
        assertNotNull(((android.widget.ImageView) face.findViewById(R.id.home_house)).getDrawable());
        // 74 is the house tile's width at the default size. The 1280x800 options below make it
        // 240.
        assertEquals(74, face.findViewById(R.id.home_house).getLayoutParams().width);

        Bundle wide = size(1280, 800);
        manager.updateAppWidgetOptions(id, wide);
        // The options-changed broadcast is sent straight to a new provider instance with the same
        // options bundle, and the redraw uses the wide size.
        new FamilyWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, wide));
        assertEquals(240, shadowOf(manager).getViewFor(id).findViewById(R.id.home_house).getLayoutParams().width);

        // An app update sets the schedules again and redraws with the current theme.
        app.getSystemService(JobScheduler.class).cancelAll();
        // The theme is set before the broadcast, so the redraw must pick it up: the halloween
        // house label becomes visible.
        ThemeSelection.set(app, "halloween");
        new FamilyWidget().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(jobs().containsAll(java.util.Arrays.asList(14201, 14202)));
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.home_halloween_label_house).getVisibility());

        // ACTION_APPWIDGET_DISABLED cancels both jobs.
        new FamilyWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(jobs().contains(14201));
        assertFalse(jobs().contains(14202));
    }

    @Test public void eachTileReachesItsDestination() throws Exception {
        View face = face();
        for (int i = 0; i < TILES.length; i++) {
            // Each tap's start is taken and launched through Host. Every door activity is
            // finishing once it has acted.
            face.findViewById(TILES[i]).performClick();
            Intent tap = started();
            Activity door = Host.launch(tap);
            assertTrue(NAMES[i], door.isFinishing());
            if (i == 4) {
                // The meals tile goes to MealsDoorActivity, which toasts that Meals is missing.
                assertEquals(MealsDoorActivity.class.getName(), tap.getComponent().getClassName());
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Meals isn't installed on this tablet yet."));
            } else if (i == 6) {
                assertEquals(PhotosDoorActivity.class.getName(), tap.getComponent().getClassName());
                // The photos door hands off to the package the test names, with
                // PhotosDoorActivity.ALBUM as data.
                Intent photos = shadowOf(door).getNextStartedActivity();
                assertEquals("com.google.android.apps.photos", photos.getPackage());
                assertEquals(PhotosDoorActivity.ALBUM, photos.getDataString());
            } else {
                // The other nine tiles open their family URL in a browsable VIEW intent. The door
                // saves that URL as last in home-widget-taps.
                String url = "https://home-server.example/family/" + NAMES[i] + "/";
                assertEquals(FamilyLinkActivity.class.getName(), tap.getComponent().getClassName());
                Intent browser = shadowOf(door).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
                assertEquals(url, browser.getDataString());
                assertEquals(url, app.getSharedPreferences("home-widget-taps", 0).getString("last", ""));
            }
        }
    }

    @Test public void doorsWithNoHandlerSayWhy() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves fails. Each door
        // therefore takes its no-handler branch and toasts.
        shadowOf(app).checkActivities(true);
        Host.launch(new Intent(app, PhotosDoorActivity.class));
        assertEquals("No app or browser is available for Google Photos.", ShadowToast.getTextOfLatestToast());
        Host.launch(new Intent(app, FamilyLinkActivity.class).setData(Uri.parse("https://home-server.example/family/notes/")));
        assertEquals("No browser is available to open this page.", ShadowToast.getTextOfLatestToast());
        // kind=clock makes HomeHeaderActivity try the alarms app.
        Host.launch(new Intent(app, HomeHeaderActivity.class).putExtra("kind", "clock"));
        assertEquals("No clock app handles alarms on this phone.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void clockAndWeatherBubbles() throws Exception {
        // Registers one launchable activity labelled Sky Weather, so the weather-app chooser has a
        // single entry to find.
        ComponentName sky = new ComponentName("com.example.sky", "com.example.sky.Main");
        ActivityInfo a = new ActivityInfo();
        a.packageName = sky.getPackageName(); a.name = sky.getClassName(); a.exported = true; a.enabled = true;
        a.nonLocalizedLabel = "Sky Weather";
        a.applicationInfo = new ApplicationInfo(); a.applicationInfo.packageName = a.packageName; a.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(a);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sky, launcher);

        View face = face();
        face.findViewById(R.id.home_front_clock_bubble).performClick();
        Activity clock = Host.launch(started());
        // The clock bubble's door starts the show-alarms action and finishes.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(clock).getNextStartedActivity().getAction());
        assertTrue(clock.isFinishing());

        face.findViewById(R.id.home_front_weather_bubble).performClick();
        // weatherTap is kept and launched three times. The same intent shows settings, then the
        // chosen app, then the fallback.
        Intent weatherTap = started();
        Activity settings = Host.launch(weatherTap);
        View screen = settings.getWindow().getDecorView();
        assertNotNull(Host.find(screen, "Weather bubble"));
        assertNotNull(Host.find(screen, "Weather app: Not selected"));
        Host.find(screen, "Refresh weather").performClick();
        assertEquals("Refresh queued; requests are limited to every 15 minutes.", ShadowToast.getTextOfLatestToast());
        Host.find(screen, "Choose weather app").performClick();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The query is upper case and the label is not, so the filter must ignore case. Idling the
        // looper lets the filter publish before the count is read.
        find(dialog, SearchView.class).setQuery("SKY", false);
        ListView list = find(dialog, ListView.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("Weather app selected", ShadowToast.getTextOfLatestToast());
        // Picking the app saves it and closes the settings screen.
        assertTrue(settings.isFinishing());

        // With an app saved, the same bubble opens it.
        Activity open = Host.launch(weatherTap);
        assertEquals(sky, shadowOf(open).getNextStartedActivity().getComponent());
        assertTrue(open.isFinishing());

        // A saved app that is gone falls back to the settings screen.
        app.getSharedPreferences("home-home-weather-app", 0).edit().putString("component", "gone/.App").commit();
        Activity stale = Host.launch(weatherTap);
        assertEquals("Weather app unavailable. Choose a replacement.", ShadowToast.getTextOfLatestToast());
        assertFalse(stale.isFinishing());
    }

    /**
     * Depth-first search, root included. It returns the first view that is an instance of type, or
     * null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T hit = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }

    @Test public void configScreenShowsStatusAndActs() throws Exception {
        int id = place(FamilyWidget.class, R.layout.home_family_widget);
        // Opening a family link stores lists as the last tap, which the status text shows.
        Host.launch(new Intent(app, FamilyLinkActivity.class).setData(Uri.parse("https://home-server.example/family/lists/")));
        // Jobs are cleared so the assert below shows that opening the config screen schedules both
        // again.
        app.getSystemService(JobScheduler.class).cancelAll();
        Activity config = Host.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, WidgetConfigActivity.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue("opening asks for art", jobs().containsAll(java.util.Arrays.asList(14201, 14202)));
        View screen = config.getWindow().getDecorView();
        // The whole status block is matched as one string: version, artwork source and last tap,
        // each on its own line.
        TextView status = (TextView) Host.find(screen, "Version 0.24\nUsing bundled artwork\nLast tap: https://home-server.example/family/lists/");
        assertNotNull(status);

        Host.find(screen, "Refresh artwork now").performClick();
        // Refresh appends a queued line instead of replacing the status.
        assertTrue(status.getText().toString().endsWith("\nRefresh queued; tap Check status for the result."));

        // Seeds success and a status in home-art. Check status then shows that status in place of
        // the bundled-artwork line and adds a last-check line.
        app.getSharedPreferences("home-art", 0).edit().putLong("success", 1).putString("status", "Fall complete theme applied").commit();
        Host.find(screen, "Check status").performClick();
        assertTrue(status.getText().toString().startsWith("Version 0.24\nFall complete theme applied\nLast tap: "));
        assertTrue(status.getText().toString().contains("\nLast artwork check: "));

        Host.find(screen, "Fall").performClick();
        assertEquals("fall", ThemeSelection.get(app));

        Host.find(screen, "Done").performClick();
        // Done returns RESULT_OK carrying the widget id, as the widget configure contract expects.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
    }

    @Test public void configScreenAcceptsOnlyAFamilyWidgetOrTheDashboard() throws Exception {
        int work = place(WorkWidget.class, R.layout.work_work_widget);
        // 0, an id never placed (999) and a WorkWidget id are each refused: the screen finishes
        // with RESULT_CANCELED.
        for (int id : new int[] { 0, 999, work }) {
            Activity config = Host.launch(new Intent(app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            assertTrue("id " + id, config.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        }
        // DASHBOARD_ID is accepted without any placed widget, and the screen stays open.
        Activity dashboard = Host.launch(new Intent(app, WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, FullscreenDashboard.DASHBOARD_ID));
        assertFalse(dashboard.isFinishing());
    }

    @Test public void refreshThemeBroadcast() throws Exception {
        // Delivered to this receiver alone, as an explicit broadcast is.
        new ThemeReceiver().onReceive(app, new Intent("com.example.widgets.REFRESH_THEME").putExtra("tablet_preset", "spring"));
        assertEquals("spring", ThemeSelection.get(app));
        assertTrue(jobs().contains(14202));

        app.getSystemService(JobScheduler.class).cancelAll();
        // An unknown preset leaves the theme at spring. It also queues nothing, which shows
        // because jobs were cleared just before.
        new ThemeReceiver().onReceive(app, new Intent("com.example.widgets.REFRESH_THEME").putExtra("tablet_preset", "no-such-theme"));
        assertEquals("spring", ThemeSelection.get(app));
        assertFalse("an invalid preset drops the refresh too", jobs().contains(14202));

        // With no preset the theme is kept and the refresh job is still queued.
        new ThemeReceiver().onReceive(app, new Intent("com.example.widgets.REFRESH_THEME"));
        assertTrue(jobs().contains(14202));
    }

    @Test public void bridgeKeepsSizeBoundsAndSendsNoViewsForAKnownRevision() throws Exception {
        // 79 and 2401 are just outside the range and are refused for either width or height. 80
        // and 2400 below are the accepted ends.
        for (int[] s : new int[][] { { 79, 800 }, { 800, 79 }, { 2401, 800 }, { 800, 2401 } }) {
            try { LocalPage.snapshot(app, s[0], s[1], ""); throw new AssertionError(s[0] + "x" + s[1]); }
            catch (IllegalArgumentException expected) { }
        }
        // With a null revision the snapshot is full: protocol 1, the dashboard id, views and
        // options.
        Bundle first = LocalPage.snapshot(app, 80, 2400, null);
        assertEquals(1, first.getInt("protocol"));
        assertEquals(FullscreenDashboard.DASHBOARD_ID, first.getInt("widget"));
        assertNotNull(first.getParcelable("views"));
        assertNotNull(first.getParcelable("options"));
        // Sending back the same revision with nothing changed gives unchanged and no views. A
        // theme change alters the revision, so the next call sends views again.
        Bundle again = LocalPage.snapshot(app, 80, 2400, first.getString("revision"));
        assertTrue(again.getBoolean("unchanged"));
        assertNull(again.getParcelable("views"));
        ThemeSelection.set(app, "fall");
        assertFalse(LocalPage.snapshot(app, 80, 2400, first.getString("revision")).getBoolean("unchanged"));

        // The same snapshot answers the bridge broadcast sent to the app, from the Home page alone;
        // a request for another host gets no reply.
        AtomicReference<Bundle> reply = new AtomicReference<>();
        AtomicInteger replies = new AtomicInteger();
        // A null handler makes the receiver run onReceiveResult on the sending thread. It stores
        // the code into the bundle and counts the replies.
        ResultReceiver back = new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle data) { data.putInt("code", code); reply.set(data); replies.incrementAndGet(); }
        };
        Intent ask = new Intent(DashboardBridge.ACTION)
                .putExtra("host", "elsewhere").putExtra("width", 800).putExtra("height", 600).putExtra("token", "t1").putExtra("reply", back);
        // Delivered straight to the receiver with host set to elsewhere, so it must not reply.
        new ThemeReceiver().onReceive(app, ask);
        // The same request with host set to DashboardBridge.HOST, broadcast to this package, must
        // produce exactly one reply.
        app.sendBroadcast(new Intent(ask).putExtra("host", DashboardBridge.HOST).setPackage(app.getPackageName()));
        // Pumps the looper up to 100 times until a reply lands, then 1.5 s more so a late
        // duplicate would also be counted.
        for (int i = 0; i < 100 && reply.get() == null; i++) Host.run(100);
        Host.run(1500);
        assertEquals(1, replies.get());
        // options is a PendingIntent aimed at WidgetConfigActivity.
        assertEquals(WidgetConfigActivity.class.getName(), shadowOf((PendingIntent)
                reply.get().getParcelable("options")).getSavedIntent().getComponent().getClassName());
        assertEquals(0, reply.get().getInt("code"));
        // The request's token comes back unchanged in the reply.
        assertEquals("t1", reply.get().getString("token"));
        assertNotNull(reply.get().getParcelable("views"));
    }
}
