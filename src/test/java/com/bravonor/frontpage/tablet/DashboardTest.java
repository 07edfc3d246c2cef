/*
 * Robolectric tests that drive FullscreenDashboard on a 1280 by 800 landscape screen through the
 * Host and Installed helpers. They cover page swiping and where the page is kept, the order in
 * which Back peels off layers, and the default-home offer with its fallbacks. They also cover
 * retrying a page that failed to build, the front page's intents, the apps drawer, and the tile
 * grid of ArtCraftPage. Each test starts from Host.start and ends with Host.stop.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ILauncherApps;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The launcher shell: the page ring, Back, the default-home offer, failed pages, the apps drawer and ArtCraft. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DashboardTest {
    /**
     * The application from Host.start; tests use it for preferences, the package manager and the
     * role manager.
     */
    Application app;

    @Before public void start() throws Exception { app = Host.start(); }
    /**
     * JUnit runs this after every test, including failing ones.
     */
    @After public void stop() { Host.stop(); }

    /**
     * Builds and sets up the activity with an empty intent, then calls Host.run(300) before the
     * test inspects its views.
     */
    FullscreenDashboard open() throws Exception {
        FullscreenDashboard d = Robolectric.buildActivity(FullscreenDashboard.class, new Intent()).setup().get();
        Host.run(300);
        return d;
    }

    /**
     * The role manager's shadow lets tests add and remove available and held roles.
     */
    ShadowRoleManager roles() { return Shadow.extract(app.getSystemService(RoleManager.class)); }

    @Test public void pagesTurnInARingAndThePageIsKept() throws Exception {
        ActivityController<FullscreenDashboard> first = Robolectric.buildActivity(FullscreenDashboard.class).setup();
        FullscreenDashboard d = first.get();
        Host.run(300);
        // A leftward drag of 400 from x 900 to 500 turns from page 0 to page 1.
        Installed.swipe(d.pager, 900, 400, 500, 400);
        assertEquals(1, d.pager.page);
        Installed.swipe(d.pager, 900, 400, 860, 400);   // too short: springs back
        Installed.swipe(d.pager, 10, 400, 600, 400);    // starts at the edge: never claimed
        Installed.swipe(d.pager, 500, 400, 800, 650);   // diagonal: blocked
        assertEquals(1, d.pager.page);
        // Each rightward drag steps back one page: from 1 to 0, then around to 5, which shows the
        // pages form a ring.
        Installed.swipe(d.pager, 500, 400, 900, 400);
        Installed.swipe(d.pager, 500, 400, 900, 400);
        assertEquals(5, d.pager.page);
        first.pause().stop().destroy();
        // A fresh activity opens on page 5, so the page outlives the destroyed one.
        ActivityController<FullscreenDashboard> again = Robolectric.buildActivity(FullscreenDashboard.class).setup();
        assertEquals(5, again.get().pager.page);
        again.newIntent(new Intent().putExtra("launcher_page", 2));
        assertEquals(2, again.get().pager.page);
        // The test expects launcher_page 4 to leave the page at 2.
        again.newIntent(new Intent().putExtra("launcher_page", 4));
        assertEquals(2, again.get().pager.page);
    }

    @Test public void backClosesTheTopLayerFirst() throws Exception {
        FullscreenDashboard d = open();
        d.pager.select(4, false);
        // An upward drag from y 600 to 300 opens the apps drawer.
        Installed.swipe(d.pager, 640, 600, 640, 300);
        assertNotNull(d.drawer);
        d.drawer.findViewWithTag("drawer-tab-1").performClick();
        // With a non-default drawer tab shown, the first Back only returns to tab 0; the second
        // closes the drawer, and the third returns from page 4 to page 0.
        d.onBackPressed();
        assertNotNull(d.drawer);
        assertEquals(0, d.drawerTab);
        d.onBackPressed();
        assertNull(d.drawer);
        assertEquals(4, d.pager.page);
        d.onBackPressed();
        assertEquals(0, d.pager.page);
        // While this app holds the home role, Back on page 0 must not finish the activity; once
        // the role is gone it does.
        roles().addHeldRole(RoleManager.ROLE_HOME);
        d.onBackPressed();
        assertFalse(d.isFinishing());
        roles().removeHeldRole(RoleManager.ROLE_HOME);
        d.onBackPressed();
        assertTrue(d.isFinishing());
    }

    @Test public void theDefaultHomeOfferIsMadeOnce() throws Exception {
        // Another activity resolving the home intent, plus an available home role, makes the first
        // open show the offer.
        ResolveInfo other = new ResolveInfo();   // another launcher holds Home
        other.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.other.home", "com.other.home.Home"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), other);
        roles().addAvailableRole(RoleManager.ROLE_HOME);
        FullscreenDashboard d = open();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Make Harbor Home your tablet home?", shadowOf(offer).getTitle().toString());
        Installed.press(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(d).getNextStartedActivity().getAction());
        // Accepting requests the home role with request code 41; answering it with RESULT_CANCELED
        // brings up a follow-up dialog whose positive button opens Home settings.
        ShadowActivity.IntentForResult request = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(41, request.requestCode);
        shadowOf(d).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AlertDialog followUp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Default Home is not selected", shadowOf(followUp).getTitle().toString());
        Installed.press(followUp, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
        assertNull("offered once", open().homeSetup);
        // Clearing the launcher-home preferences makes the offer appear again, so its once-only
        // mark is kept there.
        app.getSharedPreferences("launcher-home", 0).edit().clear().commit();
        FullscreenDashboard later = open();
        Installed.press(later.homeSetup, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(later).getNextStartedActivity());
        assertNull("Not now also ends the offer", open().homeSetup);

        // Without the role: Home settings, then Android settings, then a hint.
        roles().removeAvailableRole(RoleManager.ROLE_HOME);
        // With this on, Robolectric fails any started intent that no activity resolves. Home
        // settings then fails, and the dashboard falls back to Android settings, which resolves
        // only through the added info.
        shadowOf(app).checkActivities(true);
        Intent settings = new Intent(Settings.ACTION_SETTINGS);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, other);
        d.showApps();
        d.drawer.findViewWithTag("drawer-tab-1").performClick();
        Installed.tap(d.drawer, "Use Meadow Launcher as default");
        Installed.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
        // Once Android settings no longer resolves either, chooseHome ends in a toast telling the
        // user where to change the home app.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(settings, "com.other.home");
        d.chooseHome();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Open Android Settings > Apps > Default apps"));
    }

    @Test public void aFailedPageOffersRetry() throws Exception {
        // A stored reading of the wrong type makes the Front page's header fail to build.
        app.getSharedPreferences("front-weather", 0).edit()
                .putLong("observed", System.currentTimeMillis()).putString("code", "sunny").commit();
        FullscreenDashboard d = open();
        assertNotNull(Host.find(d.pager.pages[0], "Front page unavailable. Apps and Settings remain available."));
        // Storing an int under the same key replaces the string, so the retry can build the
        // header.
        app.getSharedPreferences("front-weather", 0).edit().putInt("code", 0).commit();
        Installed.tap(d.pager.pages[0], "Retry page");
        // The rebuild is waited for until front_ai appears, and the Retry button must be gone
        // afterwards.
        Installed.until(() -> d.pager.pages[0].findViewById(R.id.front_ai) != null);
        assertNull(Host.find(d.pager.pages[0], "Retry page"));
    }

    @Test public void theFrontPageOpensFoldersAndItsOptions() throws Exception {
        FullscreenDashboard d = open();
        d.pager.pages[0].findViewById(R.id.front_docs).performClick();
        Intent docs = shadowOf(app).getNextStartedActivity();
        assertEquals(FrontFolderActivity.class.getName(), docs.getComponent().getClassName());
        // The folder activity receives the dashboard's widget id and slot 2 for the docs folder.
        assertEquals(FullscreenDashboard.DASHBOARD_ID, docs.getIntExtra("widget", 0));
        assertEquals(2, docs.getIntExtra("slot", -1));
        // The test relies on this accessibility action leaving d.drawer open.
        d.pager.performAccessibilityAction(1879048190, null);
        d.drawer.findViewWithTag("drawer-tab-1").performClick();
        Installed.tap(d.drawer, "Page options / theme");
        Intent options = shadowOf(app).getNextStartedActivity();
        assertEquals(FrontConfigActivity.class.getName(), options.getComponent().getClassName());
        assertEquals(FullscreenDashboard.DASHBOARD_ID, options.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Pages 3 to 5 have no theme options, so the same button only shows a toast there.
        for (int page : new int[] {3, 4, 5}) {
            d.pager.select(page, false);
            Installed.tap(d.drawer, "Page options / theme");
            assertEquals("Theme options are on the Front, Home and Work pages.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void theAppsDrawerListsSearchesAndLaunches() throws Exception {
        Installed.app("com.example.calendar", "Calendar");
        Installed.app("com.example.camera", "Camera");
        Installed.app("com.example.notes", "Notes");
        Installed.app(LauncherAppsPanel.PLAY_STORE, "Play Store");
        FullscreenDashboard d = open();
        Installed.swipe(d.pager, 640, 600, 640, 300);
        View drawer = d.drawer;
        // The drawer fills its groups asynchronously, so the test waits for group-0 before
        // clicking it.
        Installed.until(() -> drawer.findViewWithTag("group-0") != null);
        assertNotNull(Host.find(drawer, "A\u2013Z"));
        drawer.findViewWithTag("group-0").performClick();
        // All four installed apps appear in the first group's grid.
        assertEquals(4, ((ViewGroup) drawer.findViewWithTag("group-grid")).getChildCount());
        EditText search = drawer.findViewWithTag("app-search");
        // Search ignores case: "CA" matches two of the four labels.
        search.setText("CA");
        ListView list = drawer.findViewWithTag("app-list");
        assertEquals(2, list.getAdapter().getCount());
        drawer.findViewWithTag("app-search-clear").performClick();
        assertEquals("", search.getText().toString());
        // Clearing the search hides the result list entirely rather than leaving it empty.
        assertEquals(View.GONE, list.getVisibility());
        search.setText("notes");
        LauncherApps launcher = d.getSystemService(LauncherApps.class);
        Object service = ReflectionHelpers.getField(launcher, "mService");
        // Every call on the replaced LauncherApps service throws SecurityException, so launching
        // fails; the dashboard must show a toast and keep the drawer open.
        ReflectionHelpers.setField(launcher, "mService", Proxy.newProxyInstance(ILauncherApps.class.getClassLoader(),
                new Class<?>[] {ILauncherApps.class}, (proxy, method, args) -> { throw new SecurityException("profile paused"); }));
        list.performItemClick(null, 0, 0);
        assertEquals("App unavailable or profile paused. Retry after enabling it.", ShadowToast.getTextOfLatestToast());
        assertNotNull(d.drawer);
        // With the real service restored, the same item launches and the drawer closes.
        ReflectionHelpers.setField(launcher, "mService", service);
        list.performItemClick(null, 0, 0);
        assertNull("a launched app closes the drawer", d.drawer);

        d.showApps();
        ((EditText) d.drawer.findViewWithTag("app-search")).setText("news");
        d.drawer.findViewWithTag("drawer-tab-1").performClick();
        String[][] buttons = {{"System settings", Settings.ACTION_SETTINGS}, {"Change home app", Settings.ACTION_HOME_SETTINGS},
                {"Play Store", Intent.ACTION_MAIN}, {"Phone", Intent.ACTION_DIAL}, {"Messages", Intent.ACTION_MAIN},
                {"Web search", Intent.ACTION_WEB_SEARCH}};
        Intent next = null;
        for (String[] button : buttons) {
            Installed.tap(d.drawer, button[0]);
            next = shadowOf(d).getNextStartedActivity();
            // Each button's label doubles as the assertion's failure message.
            assertEquals(button[0], button[1], next.getAction());
        }
        assertEquals("news", next.getStringExtra("query"));
        Installed.tap(d.drawer, "Launcher updates");
        assertEquals("Launcher updates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        d.drawer.findViewWithTag("drawer-tab-2").performClick();
        assertNotNull(Host.find(d.drawer.findViewWithTag("drawer-themes"), "Theme for this tablet only"));
        d.drawer.findViewWithTag("drawer-tab-1").performClick();
        Installed.tap(d.drawer, "Back to pages");
        assertNull(d.drawer);
    }

    @Test public void artCraftTilesFitThePageAndOpenTheirTools() throws Exception {
        FullscreenDashboard d = open();
        ViewGroup grid = d.artcraft.grid;
        // 16 tiles on a 1280 x 800 page: 6 columns in 3 rows wastes the least.
        assertEquals(3, grid.getChildCount());
        assertEquals(6, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(3, ArtCraftPage.columnsFor(600, 1100));
        List<String> opened = new ArrayList<>();
        for (String name : ArtCraftPage.NAMES) {
            ((View) Host.find(grid, name).getParent()).performClick();
            Intent view = shadowOf(d).getNextStartedActivity();
            // Every tile opens a browsable VIEW intent.
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
            opened.add(view.getDataString());
        }
        assertEquals("https://hub.example:10000/photocraft/", opened.get(0));
        assertEquals("https://hub.example:10000/craft-anything/", opened.get(14));
        // Sixteen distinct URLs mean no two tiles open the same address.
        assertEquals(16, new HashSet<>(opened).size());
    }
}
