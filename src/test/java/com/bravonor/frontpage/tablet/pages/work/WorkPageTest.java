/*
 * Drives the Work page under Robolectric: the home-screen widget, the dashboard page, the app
 * picker and config screen, the main screen, the theme receiver, the page snapshot rules, the
 * stored app choices and the art job. start replaces the LauncherApps service with a proxy that
 * records launch requests, and installs two stub launcher apps, so tapping a saved choice can be
 * checked without starting anything. Helpers place widgets with a provider info, deliver
 * broadcasts straight to a receiver, and launch the next activity the app asked to start. Tests
 * then read the widget views, dialogs, saved keys and pending jobs that result.
 */
package com.bravonor.frontpage.tablet.pages.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.bravonor.frontpage.tablet.Host;
import com.bravonor.frontpage.tablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkPageTest {
    /**
     * The widget id the dashboard's own Work page uses. Tests expect it in the options intent and
     * in page replies, and WorkWidget.valid accepts it although no widget with this id is placed.
     */
    static final int DASHBOARD = 1879048191;
    Application app;
    AppWidgetManager widgets;
    JobScheduler jobs;
    /** The components LauncherApps was asked to start. */
    final List<ComponentName> launched = new ArrayList<>();

    @Before public void start() throws Exception {
        app = Host.start();
        widgets = AppWidgetManager.getInstance(app);
        jobs = app.getSystemService(JobScheduler.class);
        LauncherApps launcher = app.getSystemService(LauncherApps.class);
        // The real service is kept so the proxy can hand every other call on to it.
        Object service = ReflectionHelpers.getField(launcher, "mService");
        Class<?> type = Class.forName("android.content.pm.ILauncherApps");
        ReflectionHelpers.setField(launcher, "mService", java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(),
            new Class<?>[] {type}, (proxy, method, args) -> {
                // The launch call is swallowed and only its fourth argument, the component, is
                // recorded, so tests compare launched with the app they saved.
                if (method.getName().equals("startActivityAsUser")) { launched.add((ComponentName) args[3]); return null; }
                return method.invoke(service, args);
            }));
        // These two apps are the whole picker list: the picker test expects two entries, and a
        // search narrows them to one.
        installed("com.example.teams", "Teams App");
        installed("com.example.outlook", "Outlook App");
    }

    @After public void stop() { Host.stop(); }

    /**
     * Builds a launcher entry for pkg, with activity pkg + ".Main" and the given label, through
     * reflective constructors. It adds the entry to the shadow LauncherApps for the current user,
     * where the picker and launch code can find it.
     */
    void installed(String pkg, String label) throws Exception {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        Class<?> internal = Class.forName("android.content.pm.LauncherActivityInfoInternal");
        // The incremental-state argument is null; the entry needs only the activity info and the
        // user.
        Object inside = ReflectionHelpers.callConstructor(internal, ClassParameter.from(ActivityInfo.class, activity),
            ClassParameter.from(Class.forName("android.content.pm.IncrementalStatesInfo"), null),
            ClassParameter.from(UserHandle.class, Process.myUserHandle()));
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(),
            ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(android.content.Context.class, app), ClassParameter.from(internal, inside)));
    }

    /**
     * The saved-choice key in the shape WorkModel.key builds with 0. For example,
     * "com.example.teams" gives "0|com.example.teams/com.example.teams.Main".
     */
    String key(String pkg) { return "0|" + pkg + "/" + pkg + ".Main"; }

    /** A widget placed on the home screen, bound to its provider as the widget host binds it. */
    int placeWidget() { return place(WorkWidget.class, R.layout.work_work_widget); }

    /**
     * Creates a widget through the shadow manager and puts an AppWidgetProviderInfo naming
     * provider into the shadow's private widgetInfos record for that id. WorkWidget.valid can then
     * tell a Work widget from a front widget, as selectionKeysSlotsAndWidgetIds checks.
     */
    int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        ShadowAppWidgetManager host = shadowOf(widgets);
        int id = host.createWidget(provider, layout);
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        java.util.Map<Integer, Object> placed = ReflectionHelpers.getField(host, "widgetInfos");
        ReflectionHelpers.setField(placed.get(id), "info", info);
        return id;
    }

    /** An explicit broadcast reaches only the receiver it names. */
    void deliver(android.content.BroadcastReceiver receiver, Intent intent) throws Exception {
        // Calls onReceive directly with the component set, so no manifest filter is involved.
        // Host.run(200) follows before the caller checks any result.
        receiver.onReceive(app, intent.setComponent(new ComponentName(app, receiver.getClass())));
        Host.run(200);
    }

    /** The activity the app asked Android to start last, started and resumed as Android would. */
    Activity next() throws Exception {
        // Pops one intent from the shadow's started-activity queue, so each call consumes one
        // start. After a tap that starts a trampoline activity and then a target, the test calls
        // next and then nextIntent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        Activity activity = Host.launch(intent);
        Host.run(200);
        return activity;
    }

    /**
     * Unlike next, this does not launch anything, and it returns null when nothing was started.
     */
    Intent nextIntent() { return shadowOf(app).getNextStartedActivity(); }

    void tap(View root, int id) throws Exception {
        // performClick returns false when the view has no click listener, so this also checks that
        // the view is wired.
        assertTrue(root.findViewById(id).performClick());
        Host.run(100);
    }

    void tap(Activity activity, String text) throws Exception {
        View button = Host.find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        assertTrue(button.performClick());
        Host.run(200);
    }

    static List<String> texts(Activity activity) { return Host.texts(activity.getWindow().getDecorView()); }

    /**
     * Returns the stored key, or "" when that slot holds none.
     */
    String saved(int widget, int slot) { return WorkApps.selected(app, widget, slot); }

    @Test public void workPageRendersInTheLauncherAndItsOptionsOpenTheConfigScreen() throws Exception {
        // Opens the launcher on page 2, where the Work page is drawn inside the dashboard.
        Activity dashboard = Host.launch(new Intent().setClassName(app, "com.bravonor.frontpage.tablet.FullscreenDashboard")
            .putExtra("launcher_page", 2));
        Host.run(2000);
        View teams = dashboard.getWindow().getDecorView().findViewById(R.id.work_work_teams);
        assertNotNull("the Work page is drawn from work_work_widget", teams);
        assertEquals("Teams", teams.getContentDescription());
        // The apps and settings drawer, opened through the pager's accessibility action, then its Settings tab.
        java.util.ArrayList<View> pager = new java.util.ArrayList<>();
        dashboard.getWindow().getDecorView().findViewsWithText(pager, "swipe up to open apps", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // performAccessibilityAction returns true only if the pager handles this action; here that
        // action opens the drawer.
        assertTrue(pager.get(0).performAccessibilityAction(1879048190, null));
        assertTrue(dashboard.getWindow().getDecorView().findViewWithTag("drawer-tab-1").performClick());
        tap(dashboard, "Page options / theme");
        Intent options = nextIntent();
        assertEquals(WorkConfigActivity.class.getName(), options.getComponent().getClassName());
        // Both extras must carry the dashboard id, because the config screen is opened with the
        // same extras a home-screen widget would send.
        assertEquals(DASHBOARD, options.getIntExtra("widget", 0));
        assertEquals(DASHBOARD, options.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        Activity config = Host.launch(options);
        List<String> shown = texts(config);
        assertTrue(shown.toString(), shown.contains("Teams: choose app"));
        assertTrue(shown.contains("Weather app: choose app"));
        // With no art job run yet, the config screen reports that the theme has not been checked.
        assertTrue(shown.contains("Work has not checked the complete theme yet."));
        assertTrue(shown.contains("Refresh theme on all three widgets"));
    }

    @Test public void homeScreenWidgetUpdatesResizesEnablesDisablesAndForgetsDeletedIds() throws Exception {
        int id = placeWidget();
        assertEquals("Teams", ((ShadowAppWidgetManager) shadowOf(widgets)).getViewFor(id)
            .findViewById(R.id.work_work_teams).getContentDescription());
        // onUpdate must leave the periodic art job pending.
        assertNotNull("onUpdate keeps the periodic art job", jobs.getPendingJob(24201));
        WorkApps.save(app, id, 0, key("com.example.teams"));
        Bundle wide = new Bundle();
        // A 900 by 600 size selects the wide layout, whose labels include the saved app and its
        // profile.
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 900);
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 900);
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 600);
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 600);
        deliver(new WorkWidget(), new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, wide));
        View view = ((ShadowAppWidgetManager) shadowOf(widgets)).getViewFor(id);
        assertEquals(R.layout.work_work_widget_wide, view.getSourceLayoutResId());
        assertEquals("Teams App — This profile", view.findViewById(R.id.work_work_teams).getContentDescription());
        // Cancelling first shows that enabling itself schedules both jobs, rather than leaving the
        // ones from onUpdate.
        jobs.cancelAll();
        deliver(new WorkWidget(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertNotNull(jobs.getPendingJob(24201));
        assertNotNull("enabling asks for the art at once", jobs.getPendingJob(24202));
        // Disabling cancels both jobs.
        deliver(new WorkWidget(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(jobs.getPendingJob(24201));
        assertNull(jobs.getPendingJob(24202));
        // id * 10 + 2 is another widget id whose digits start with id's, so deletion must match
        // the whole id, not a prefix.
        WorkApps.save(app, id * 10 + 2, 0, key("com.example.outlook"));
        deliver(new WorkWidget(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals("", saved(id, 0));
        assertEquals("another widget's choice stays", key("com.example.outlook"), saved(id * 10 + 2, 0));
    }

    @Test public void spheresAndHeaderBubblesOpenTheirTargets() throws Exception {
        int id = placeWidget();
        View widget = ((ShadowAppWidgetManager) shadowOf(widgets)).getViewFor(id);
        // Each sphere tap starts a trampoline activity, which starts the target and finishes.
        tap(widget, R.id.work_bas3d);
        Activity open = next();
        Intent browser = nextIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://tablet-services.example/bas3d/", browser.getDataString());
        // The trampoline has finished once it handed off the browser intent.
        assertTrue(open.isFinishing());
        tap(widget, R.id.work_work_colony);
        next();
        assertEquals("https://tablet-services.example/colony/briefing", nextIntent().getDataString());
        tap(widget, R.id.work_front_clock_bubble);
        next();
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, nextIntent().getAction());
        // A saved app (here the weather app) starts in its profile through LauncherApps.
        WorkApps.save(app, id, 5, key("com.example.outlook"));
        tap(widget, R.id.work_front_weather_bubble);
        open = next();
        assertEquals(List.of(new ComponentName("com.example.outlook", "com.example.outlook.Main")), launched);
        assertTrue(open.isFinishing());
        // Nothing saved: the picker for that sphere.
        tap(widget, R.id.work_work_people);
        open = next();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Company Portal", shadowOf(picker).getTitle().toString());
        assertFalse(open.isFinishing());
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertTrue(open.isFinishing());
        // A saved app that is gone: the repair dialog, whose "Choose app" opens the picker.
        WorkApps.save(app, id, 1, key("com.example.gone"));
        tap(widget, R.id.work_work_mail);
        open = next();
        AlertDialog stale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(stale).getMessage().toString().startsWith("This app or work profile is unavailable."));
        stale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals("Outlook", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No browser: a dialog, then the activity ends.
        shadowOf(app).checkActivities(true);
        tap(widget, R.id.work_bas3d_label);
        open = next();
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No browser is available to open BAS 3D.", shadowOf(none).getMessage().toString());
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertTrue(open.isFinishing());
    }

    @Test public void pickerSearchesSavesClearsAndCancels() throws Exception {
        int id = placeWidget();
        // Sends slot 0's click PendingIntent; with false the opened screen is the picker, while
        // the config test passes true.
        WorkWidget.click(app, id, 0, false).send();
        Activity open = next();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The list is found by one row's text, label plus newline plus package, and taking that
        // row's parent.
        ListView list = (ListView) Host.find(picker.getWindow().getDecorView(), "Teams App — This profile\ncom.example.teams")
            .getParent();
        assertEquals(2, list.getCount());
        // The query "OUTL" is upper case yet narrows the list to the lowercase-labelled app, so
        // the filter ignores case.
        findSearch(picker.getWindow().getDecorView()).setQuery("OUTL", false);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(key("com.example.outlook"), saved(id, 0));
        // Saving also redraws the widget, whose description now names the chosen app.
        assertEquals("Outlook App — This profile", ((ShadowAppWidgetManager) shadowOf(widgets)).getViewFor(id)
            .findViewById(R.id.work_work_teams).getContentDescription());
        assertTrue(open.isFinishing());
        // Save with nothing picked and Cancel keep the choice; Clear removes it.
        Activity config = Host.launch(new Intent(app, WorkConfigActivity.class).putExtra("widget", id).putExtra("slot", 0));
        // Opening the config screen with a slot shows that slot's picker at once; the negative
        // button cancels and keeps the choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(key("com.example.outlook"), saved(id, 0));
        tap(config, "Teams: Outlook App — This profile");
        // The neutral button clears the slot to "".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.run(100);
        assertEquals("", saved(id, 0));
        assertTrue(texts(config).contains("Teams: choose app"));
        tap(config, "Teams: choose app");
        // Saving with nothing picked leaves the empty choice as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", saved(id, 0));
    }

    /**
     * Depth-first search for the first SearchView in the tree; returns null if there is none.
     */
    static SearchView findSearch(View v) {
        if (v instanceof SearchView) return (SearchView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                SearchView hit = findSearch(((android.view.ViewGroup) v).getChildAt(i));
                if (hit != null) return hit;
            }
        return null;
    }

    @Test public void configScreenOpensOnASphereAndShowsEachChoice() throws Exception {
        int id = placeWidget();
        // With true, the click opens the config screen, which shows that sphere's picker first.
        WorkWidget.click(app, id, 3, true).send();
        Activity config = next();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OneDrive", shadowOf(picker).getTitle().toString());
        ListView list = (ListView) Host.find(picker.getWindow().getDecorView(), "Teams App — This profile\ncom.example.teams")
            .getParent();
        // Item 0 holds the first app left in the list, which the assertions below name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        List<String> shown = texts(config);
        assertTrue(shown.toString(), shown.contains("Work Page widget " + id));
        assertTrue(shown.contains("OneDrive: Outlook App — This profile"));
        // Slot 4 is Contacts. A key for a missing package shows as "unavailable" in the list.
        WorkApps.save(app, id, 4, key("com.example.gone"));
        tap(config, "Weather app: choose app");
        assertEquals("Weather app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertTrue(texts(config).contains("Contacts: unavailable"));
        // An id that is no Work widget closes the screen.
        assertTrue(Host.launch(new Intent(app, WorkConfigActivity.class).putExtra("widget", 42)).isFinishing());
    }

    @Test public void mainScreenPinsConfiguresAndOffersThemes() throws Exception {
        int id = placeWidget();
        ((ShadowAppWidgetManager) shadowOf(widgets)).setRequestPinAppWidgetSupported(false);
        Activity main = Host.launch(new Intent(app, WorkMainActivity.class));
        tap(main, "Add Work Page widget");
        assertEquals("Long press the home screen and select Widgets → Work Page.",
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNotNull(Host.find(main.getWindow().getDecorView(), "Refresh theme on all three widgets"));
        tap(main, "Configure widget " + id);
        Activity config = next();
        assertTrue(config instanceof WorkConfigActivity);
        assertTrue(texts(config).contains("Work Page widget " + id));
    }

    @Test public void packageUpdateSchedulesTheArtJobs() throws Exception {
        // A package update alone schedules both the periodic job and the immediate job.
        deliver(new WorkUpgrade(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(jobs.getPendingJob(24201));
        assertNotNull(jobs.getPendingJob(24202));
    }

    @Test public void themeReceiverRefreshesAndAnswersPageRequests() throws Exception {
        deliver(new ThemeReceiver(), new Intent("com.example.widgets.REFRESH_THEME")
            .putExtra("tablet_preset", "fall"));
        // A known preset is stored as the selection and triggers an art refresh.
        assertEquals("fall", ThemeSelection.get(app));
        assertNotNull(jobs.getPendingJob(24202));
        jobs.cancelAll();
        // An unknown preset leaves the stored selection unchanged and schedules no refresh.
        deliver(new ThemeReceiver(), new Intent("com.example.widgets.REFRESH_THEME")
            .putExtra("tablet_preset", "no-such-theme"));
        assertEquals("fall", ThemeSelection.get(app));
        assertNull("an unknown preset drops the refresh too", jobs.getPendingJob(24202));
        // With no preset at all, the refresh still runs with the current selection.
        deliver(new ThemeReceiver(), new Intent("com.example.widgets.REFRESH_THEME"));
        assertNotNull(jobs.getPendingJob(24202));
        Bundle[] reply = new Bundle[1];
        int[] code = {-1};
        // With a null handler, onReceiveResult runs on the thread that sends the result.
        android.os.ResultReceiver receiver = new android.os.ResultReceiver(null) {
            @Override protected void onReceiveResult(int result, Bundle data) { code[0] = result; reply[0] = data; }
        };
        Intent request = new Intent(DashboardBridge.ACTION)
            .putExtra("host", "com.bravonor.frontpage.tablet").putExtra("width", 800).putExtra("height", 600)
            .putExtra("token", "t1").putExtra("reply", receiver);
        deliver(new ThemeReceiver(), request);
        // Polls up to 50 times and stops as soon as a reply arrives.
        for (int i = 0; i < 50 && reply[0] == null; i++) Host.run(100);
        assertEquals(0, code[0]);
        assertEquals("t1", reply[0].getString("token"));
        // A page request is answered for the dashboard's widget id, with views and options to draw
        // it.
        assertEquals(DASHBOARD, reply[0].getInt("widget"));
        assertNotNull(reply[0].getParcelable("views"));
        assertNotNull(reply[0].getParcelable("options"));
        // A malformed request gets no reply at all.
        reply[0] = null;
        // A width of 79 is below the bound that pageRulesSizeBoundsAndUnchangedRevision checks, so
        // the request is dropped without a reply.
        deliver(new ThemeReceiver(), new Intent(request).putExtra("width", 79));
        Host.run(500);
        assertNull(reply[0]);
    }

    @Test public void pageRulesSizeBoundsAndUnchangedRevision() {
        // Width and height must each lie in 80 to 2400; each pair breaks exactly one bound, and 80
        // by 2400 below is accepted.
        for (int[] size : new int[][] {{79, 600}, {800, 2401}, {2401, 80}, {80, 79}}) {
            try { LocalPage.snapshot(app, size[0], size[1], null); throw new AssertionError(size[0] + "x" + size[1]); }
            catch (IllegalArgumentException expected) { }
        }
        Bundle first = LocalPage.snapshot(app, 80, 2400, null);
        assertNotNull(first.getParcelable("views"));
        // Passing back the previous revision when nothing changed yields unchanged and no views.
        Bundle again = LocalPage.snapshot(app, 80, 2400, first.getString("revision"));
        assertTrue(again.getBoolean("unchanged"));
        assertNull(again.getParcelable("views"));
        // Saving a choice for the dashboard id changes the page, so the old revision no longer
        // matches.
        WorkApps.save(app, DASHBOARD, 2, key("com.example.teams"));
        Bundle changed = LocalPage.snapshot(app, 80, 2400, first.getString("revision"));
        assertFalse("a changed choice gives a new revision", changed.getBoolean("unchanged"));
        assertNotNull(changed.getParcelable("views"));
    }

    @Test public void selectionKeysSlotsAndWidgetIds() {
        assertEquals("3|a.b/a.b.C", WorkModel.key(3, "a.b/a.b.C"));
        // Rejected inputs are a negative number, a component with no slash, a null component,
        // widget id 0, slot 6 and slot -1. Slots 0 to 5 are the ones used elsewhere.
        for (Runnable bad : new Runnable[] {() -> WorkModel.key(-1, "a/b"), () -> WorkModel.key(0, "ab"),
                () -> WorkModel.key(0, null), () -> WorkApps.save(app, 0, 1, "x"), () -> WorkApps.save(app, 5, 6, "x"),
                () -> WorkApps.save(app, 5, -1, "x")}) {
            try { bad.run(); throw new AssertionError("accepted"); } catch (IllegalArgumentException expected) { }
        }
        WorkApps.save(app, 1, 5, "weather");
        WorkApps.save(app, 1, 4, "contacts");
        WorkApps.save(app, 12, 4, "other");
        // Removes every slot of widget 1 but leaves widget 12, whose id starts with the same
        // digit.
        WorkApps.delete(app, 1);
        assertEquals("", saved(1, 5));
        assertEquals("", saved(1, 4));
        assertEquals("widget 12 is not widget 1", "other", saved(12, 4));
        int work = placeWidget();
        int front = place(com.bravonor.frontpage.tablet.FrontWidget.class, R.layout.front_widget);
        assertTrue(WorkWidget.valid(app, work));
        // The dashboard id counts as valid without being placed; a front widget and an unplaced id
        // do not.
        assertTrue(WorkWidget.valid(app, DASHBOARD));
        assertFalse(WorkWidget.valid(app, front));
        assertFalse(WorkWidget.valid(app, 4711));
    }

    @Test public void artJobFetchesTheWorkThemeAndKeepsSavedArtWhenTheServerRefuses() throws Exception {
        ThemeSelection.set(app, "woodland-glass");
        // refresh returns true here before the job itself is run.
        assertTrue(WorkArtJob.refresh(app));
        runArtJob();
        assertEquals("Work complete theme is up to date.", ThemeStatus.message(app));
        android.content.SharedPreferences pointer = app.getSharedPreferences("work-complete-theme", 0);
        assertEquals("Woodland Glass", pointer.getString("name", ""));
        String directory = pointer.getString("directory", "");
        // The fetched art lands in the current theme directory, and the preferences point to it by
        // name and directory.
        assertTrue(new java.io.File(ThemeStore.currentDir(app), "colony.png").isFile());
        // A preset the server no longer holds (404) fails the run; the saved art stays.
        ThemeSelection.set(app, "approved-glass");
        java.util.Map<String, byte[]> held = stubs.ThemeArtStub.MANIFESTS.remove("approved-glass");
        // The stub's MANIFESTS map is static, so the entry is put back in finally to keep a
        // failure here from affecting later tests.
        try { runArtJob(); } finally { stubs.ThemeArtStub.MANIFESTS.put("approved-glass", held); }
        assertEquals("Refresh unavailable; keeping saved artwork", ThemeStatus.message(app));
        // A failed run keeps the directory pointer of the last good fetch.
        assertEquals(directory, pointer.getString("directory", ""));
    }

    void runArtJob() throws Exception {
        // The status is cleared first so the message checked afterwards comes from this run.
        app.getSharedPreferences("work-work-theme-status", 0).edit().clear().commit();
        WorkArtJob job = Robolectric.buildService(WorkArtJob.class).create().get();
        // JobParameters is built reflectively from its first public constructor. The first int
        // parameter gets job id 24202, other ints get 0, booleans get false and everything else
        // gets null.
        java.lang.reflect.Constructor<?> made = android.app.job.JobParameters.class.getConstructors()[0];
        Object[] args = new Object[made.getParameterCount()];
        Class<?>[] types = made.getParameterTypes();
        for (int i = 0, ints = 0; i < args.length; i++)
            args[i] = types[i] == int.class ? (Object) (ints++ == 0 ? 24202 : 0) : types[i] == boolean.class ? (Object) false : null;
        assertTrue(job.onStartJob((android.app.job.JobParameters) made.newInstance(args)));
        // Waits up to 100 rounds for the job to report itself finished.
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Host.run(100);
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
