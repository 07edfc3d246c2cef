/*
 * Drives the app's own activities through Robolectric and checks what each screen shows, saves or
 * starts. It covers the configure screen that picks apps per slot, the folder and its settings
 * menu, the clock and weather header, the settings page that pins widgets and queues jobs, the
 * browser launcher and the agent chat page. Activities are built with launch, screen texts are
 * found with Host.find and tapped with Installed.tap. The results are read back through
 * FrontApps.selected, started intents, toasts, result codes and pending jobs with fixed ids.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Front Page's own screens: configure, picker, folder, header, settings page, Chrome and agent chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FrontScreensTest {
    Application app;

    @Before public void start() throws Exception { app = Host.start(); }
    @After public void stop() { Host.stop(); }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setClass points the caller's intent at the activity, so tests only add extras. setup
        // runs create, start, post-create, resume and visible before the activity is returned.
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
    }

    static View screen(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Returns the alert dialog shown most recently, so a call right after a tap sees the dialog
     * that tap opened.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    @Test public void configuringAPlacedWidgetPicksAppsPerSlot() throws Exception {
        // The calendar app is installed but never picked. It only fills the picker, so the search
        // and list positions below have entries to pass over.
        Installed.app("com.example.calendar", "Calendar");
        ComponentName camera = Installed.app("com.example.camera", "Camera");
        ComponentName notes = Installed.app("com.example.notes", "Notes");
        int id = Installed.widget();
        FrontConfigActivity c = launch(FrontConfigActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertNotNull(Host.find(screen(c), "Front Page \u00b7 App Folders"));
        assertNotNull("seeded from the presets", Host.find(screen(c), "Docs \u00b7 1 apps"));

        // The AI folder is slot 0 and starts empty here. Its row label carries the current app
        // count and changes after each save.
        Installed.tap(screen(c), "AI \u00b7 0 apps");
        AlertDialog picker = dialog();
        assertEquals("AI \u00b7 choose apps", shadowOf(picker).getTitle().toString());
        ListView list = Installed.in(picker, ListView.class);
        SearchView search = Installed.in(picker, SearchView.class);
        // Searching "CA" leaves two entries. The check made at filtered position 1 must stay with
        // its app once the query is cleared, which isItemChecked(1) on the full list confirms.
        search.setQuery("CA", false);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        search.setQuery("", false);
        assertTrue("a pick survives the search", list.isItemChecked(1));
        list.performItemClick(null, 3, 3);
        // Only the positive button saves, and slot 0 then holds camera and then notes.
        Installed.press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(camera.flattenToString(), notes.flattenToString()), FrontApps.selected(app, id, 0));
        Installed.tap(screen(c), "AI \u00b7 2 apps");
        // A pick made before pressing the negative button is thrown away, so both saved apps
        // remain.
        Installed.in(dialog(), ListView.class).performItemClick(null, 0, 0);
        Installed.press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, FrontApps.selected(app, id, 0).size());
        Installed.tap(screen(c), "AI \u00b7 2 apps");
        // The neutral button clears the slot, which the row label then shows as 0 apps.
        Installed.press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertNotNull(Host.find(screen(c), "AI \u00b7 0 apps"));

        // Slot 8 is a single-app shortcut. Clicking two entries keeps only the later one, so the
        // saved list is just notes.
        Installed.tap(screen(c), "Shortcut 1 \u00b7 choose app");
        assertEquals("Shortcut 1 \u00b7 choose one app", shadowOf(dialog()).getTitle().toString());
        list = Installed.in(dialog(), ListView.class);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 3, 3);
        Installed.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(notes.flattenToString()), FrontApps.selected(app, id, 8));
        assertNotNull(Host.find(screen(c), "Shortcut 1 \u00b7 1 app selected"));

        // Until Save and finish the activity reports RESULT_CANCELED, which under the app widget
        // configure contract tells the host the setup was abandoned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        Installed.tap(screen(c), "Save and finish");
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The result intent must echo the widget id for the host to accept the configuration.
        assertEquals(id, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(c.isFinishing());

        // Without a widget id: the placed widgets and a pin.
        c = launch(FrontConfigActivity.class, new Intent());
        // Opened without an id, the screen lists placed widgets and offers pinning. Pin support is
        // not switched on in this test, so tapping Add only shows a toast with the manual steps.
        Installed.tap(screen(c), "Add app folders widget");
        assertEquals("Long-press your home screen, open Widgets, and choose Front Page \u00b7 App Folders.",
                ShadowToast.getTextOfLatestToast());
        // No widget is chosen yet, so there is nothing to save and the finish button is absent.
        assertNull(Host.find(screen(c), "Save and finish"));
        // Choosing the placed widget loads its saved slots, including the shortcut set above.
        Installed.tap(screen(c), "Configure app folders widget " + id);
        assertNotNull(Host.find(screen(c), "Shortcut 1 \u00b7 1 app selected"));
    }

    /** Opens the folder's settings popup and picks the item. */
    static void choose(View settings, String title) {
        // Clicking the settings button builds and shows the PopupMenu, and the shadow then hands
        // back the latest one.
        settings.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Calls the menu's own click listener with the matching item, the path a real
                // selection takes.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        // A title that is not in the menu fails the test and names the title, instead of passing
        // silently.
        throw new AssertionError("no menu item " + title);
    }

    @Test public void aFolderLaunchesItsAppsAndOffersItsSettings() throws Exception {
        ComponentName calendar = Installed.app("com.example.calendar", "Calendar");
        ComponentName camera = Installed.app("com.example.camera", "Camera");
        int id = Installed.widget();
        FrontApps.save(app, id, 0, Arrays.asList(calendar.flattenToString(), camera.flattenToString()));
        // The folder is addressed by its widget and slot extras; slot 0 here holds two apps.
        Intent ai = new Intent().putExtra("widget", id).putExtra("slot", 0);
        FrontFolderActivity folder = launch(FrontFolderActivity.class, new Intent(ai));
        // The tagged grid has one child per saved app, in saved order, so child 1 is the camera
        // app.
        ViewGroup grid = screen(folder).findViewWithTag("folder-grid");
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        assertEquals(camera, shadowOf(folder).getNextStartedActivity().getComponent());
        // Launching an app from the folder also closes the folder.
        assertTrue(folder.isFinishing());

        folder = launch(FrontFolderActivity.class, new Intent(ai));
        // The first ImageButton on the folder screen is the settings button that opens the popup.
        View settings = Installed.first(screen(folder), ImageButton.class);
        choose(settings, "Edit apps");
        assertEquals("AI \u00b7 choose apps", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        // The review item shows the first-setup seed results, including presets that matched no
        // installed app.
        choose(settings, "Review unmatched screenshot apps");
        assertEquals("First setup results", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Claude: not matched"));
        choose(settings, "Configure all folders");
        // Configure all folders starts the configure screen with this widget's id.
        assertEquals(id, shadowOf(folder).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        choose(settings, "Share folder app list");
        // The share goes out wrapped in a chooser, so the text/plain intent sits in its
        // EXTRA_INTENT.
        Intent share = shadowOf(folder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", share.getType());
        // Each shared line holds package, label and folder number, separated by " | ".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.example.camera | Camera | folder 0"));
        choose(settings, "Close folder");
        assertTrue(folder.isFinishing());

        // A slot holding one app launches that app at once and finishes, with no folder shown.
        FrontApps.save(app, id, 8, Arrays.asList(camera.flattenToString()));
        FrontFolderActivity shortcut = launch(FrontFolderActivity.class, new Intent().putExtra("widget", id).putExtra("slot", 8));
        assertEquals(camera, shadowOf(shortcut).getNextStartedActivity().getComponent());
        assertTrue(shortcut.isFinishing());
        // A widget id with no saved apps makes the folder finish straight away.
        assertTrue(launch(FrontFolderActivity.class, new Intent().putExtra("widget", id + 1).putExtra("slot", 0)).isFinishing());
    }

    @Test public void theClockAndWeatherBubblesOpenTheirApps() throws Exception {
        // The clock kind hands off to the system alarms screen and closes.
        FrontHeaderActivity clock = launch(FrontHeaderActivity.class, new Intent().putExtra("kind", "clock"));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(clock).getNextStartedActivity().getAction());
        assertTrue(clock.isFinishing());

        ComponentName weather = Installed.app("com.example.weather", "Weather Now");
        Installed.app("com.example.notes", "Notes");
        FrontHeaderActivity page = launch(FrontHeaderActivity.class, new Intent().putExtra("kind", "weather"));
        // With no weather app saved, the weather kind shows a choice page instead of launching
        // anything.
        assertNotNull(Host.find(screen(page), "Weather app: Not selected"));
        Installed.tap(screen(page), "Choose weather app");
        assertEquals("Open weather with", shadowOf(dialog()).getTitle().toString());
        ListView list = Installed.in(dialog(), ListView.class);
        // The search matches label text, leaving one of the two installed apps.
        Installed.in(dialog(), SearchView.class).setQuery("weather", false);
        assertEquals(1, list.getAdapter().getCount());
        // Picking an entry saves it and closes the page; the next weather tap then launches it
        // directly.
        list.performItemClick(null, 0, 0);
        assertTrue(page.isFinishing());

        FrontHeaderActivity open = launch(FrontHeaderActivity.class, new Intent().putExtra("kind", "weather"));
        assertEquals(weather, shadowOf(open).getNextStartedActivity().getComponent());
        assertTrue(open.isFinishing());
        // The choose extra forces the page to open even though a weather app is now saved.
        FrontHeaderActivity choose = launch(FrontHeaderActivity.class, new Intent().putExtra("choose", true));
        assertNotNull(Host.find(screen(choose), "Weather app: Weather Now"));
        Installed.tap(screen(choose), "Refresh weather");
        // The refresh is queued as job 4302, separate from the weather job 4301 that
        // FrontWidgetTest checks.
        assertEquals("Refresh queued; requests are limited to every 15 minutes.", ShadowToast.getTextOfLatestToast());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(4302));
    }

    @Test public void theSettingsPagePinsAndConfiguresWidgets() throws Exception {
        // A fresh install has no widget placed, and the page says so.
        FrontMainActivity main = launch(FrontMainActivity.class, new Intent());
        View s = screen(main);
        assertNotNull(Host.find(s, "No Front Page widget placed yet."));
        Installed.tap(s, "Add Front Page widget");
        assertNotNull(Host.find(s, "Use your launcher's Widgets picker and choose Front Page - App Folders."));
        // Once pin requests are supported, the same button asks the launcher to pin instead of
        // explaining the manual path.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        Installed.tap(s, "Add Front Page widget");
        assertNotNull(Host.find(s, "Confirm Add in your launcher. Then return here to configure the new Front Page widget."));
        // Checking again re-reads the placed ids. The single id is then taken from the manager to
        // build the matching configure button label.
        Installed.tap(s, "Check placed widgets");
        assertNotNull("the host placed it", Host.find(s, "1 Front Page widget(s) available."));
        int id = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, FrontWidget.class))[0];
        Installed.tap(s, "Configure Front Page " + id);
        Intent configure = shadowOf(main).getNextStartedActivity();
        assertEquals(FrontConfigActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Refresh artwork queues job 4202, the same id the widget schedules when it is enabled.
        Installed.tap(s, "Refresh artwork");
        assertNotNull(Host.find(s, "Artwork refresh queued. Android runs it when a network is available."));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(4202));
        // This button handles no weather itself; it opens the header page with choose set to true.
        Installed.tap(s, "Choose weather app / refresh weather");
        Intent weather = shadowOf(main).getNextStartedActivity();
        assertEquals(FrontHeaderActivity.class.getName(), weather.getComponent().getClassName());
        assertTrue(weather.getBooleanExtra("choose", false));
    }

    @Test public void theGoogleSphereOpensChromeOrExplains() throws Exception {
        // The page sends a view intent for the search home page, pinned to one browser package,
        // and then finishes.
        FrontChromeActivity chrome = launch(FrontChromeActivity.class, new Intent());
        Intent search = shadowOf(chrome).getNextStartedActivity();
        assertEquals("https://www.google.com/", search.getDataString());
        assertEquals("com.android.chrome", search.getPackage());
        assertTrue(chrome.isFinishing());
        // checkActivities(true) makes startActivity fail for intents that no activity resolves.
        // The pinned browser intent now fails, and a toast explains why.
        shadowOf(app).checkActivities(true);
        launch(FrontChromeActivity.class, new Intent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chrome is not available"));
    }

    @Test public void theDuetPortraitOpensItsChat() throws Exception {
        // Chat pages load in the activity's WebView field web; the agent extra picks both the page
        // URL and the title.
        AgentChatActivity chat = launch(AgentChatActivity.class, new Intent().putExtra("agent", AgentDock.DUET));
        assertEquals("https://hub.example/family/agents/duet/", shadowOf(chat.web).getLastLoadedUrl());
        assertEquals("Claude Duet", chat.getTitle().toString());
        assertTrue("Kit has no chat page", launch(AgentChatActivity.class, new Intent().putExtra("agent", AgentDock.KIT)).isFinishing());
    }
}
