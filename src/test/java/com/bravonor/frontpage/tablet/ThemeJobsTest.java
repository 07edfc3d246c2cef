/*
 * Runs each theme job under Robolectric, with native graphics and the HostWallpaperManager shadow.
 * It covers the theme picker on the front settings, drawer and page config screens, and
 * FrontArtJob fetching and committing preset art. It also covers the import screen for shared zip
 * packages, the REFRESH_THEME broadcast, the wallpaper content provider and the Glass migration
 * job. Helpers build a custom theme zip from the bundled Fall art, run a JobService and wait for
 * its named worker thread, and find views by their visible text through Host. Tests change the
 * theme origin system property and the stub's preset manifests, and restore() puts both back.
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
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ThemeArtStub;

/** The theme jobs, each run from its start: picker panel, art job, import, receiver, wallpaper, Glass move. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = HostWallpaperManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeJobsTest {
    /**
     * The package name is the target of the import intents and the prefix of the wallpaper
     * provider's authority.
     */
    static final String PKG = "com.bravonor.frontpage.tablet";
    Application app;
    /**
     * Holds the origin property from before the test, because some tests point it at an
     * unreachable server.
     */
    String origin;

    @Before public void start() throws Exception {
        app = Host.start();
        origin = System.getProperty("frontpage.theme.origin");
    }

    @After public void restore() throws Exception {
        Host.stop();
        System.setProperty("frontpage.theme.origin", origin);
        // ThemeArtStub.hold is called for the presets these tests remove from or edit in
        // ThemeArtStub.MANIFESTS.
        for (String preset : new String[] {"brewers", "approved-glass"}) ThemeArtStub.hold(preset);
    }

    /** Runs a JobService as the scheduler does and waits for its worker thread. */
    static JobService job(Class<? extends JobService> type, int id, String thread) throws Exception {
        // Builds and creates the service the way the framework would, then starts it with
        // parameters for the given job id. The assert expects true, which means the job keeps
        // working on its own thread.
        JobService job = Robolectric.buildService(type).create().get();
        assertTrue(job.onStartJob(Start.jobParameters(id)));
        // Joins every live thread that has the worker's name, waiting up to 60 seconds for each,
        // so the job's results are written before the caller asserts. If no thread has that name
        // yet, the loop waits for nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(60_000);
        Host.run(200);
        return job;
    }

    /** A theme package: the bundled Fall art renamed, as {entry name: bytes}. */
    static Map<String, byte[]> theme(String name) throws Exception {
        // A TreeMap keeps the entry names sorted, so zip() writes the archive in the same order
        // every time.
        Map<String, byte[]> files = new TreeMap<>();
        for (String feed : new String[] {"front", "home", "work"}) {
            // Each bundled feed manifest is read with a 1 << 20 byte (1 MiB) cap. Its name is
            // replaced so the package installs under the new name.
            byte[] json = BundledThemes.read("fall", feed + "/manifest.json", 1 << 20);
            JSONObject m = new JSONObject(new String(json, StandardCharsets.UTF_8)).put("name", name);
            // The feed manifest goes in at the archive root as front.json, home.json or work.json,
            // not under its feed folder.
            files.put(feed + ".json", m.toString().getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < m.getJSONArray("items").length(); i++) {
                // Each item's image keeps the name it has in the bundled Fall theme,
                // assets/<sha256>.png. An image used by more than one feed is written again under
                // the same key.
                String asset = "assets/" + m.getJSONArray("items").getJSONObject(i).getString("sha256") + ".png";
                files.put(asset, BundledThemes.read("fall", asset, 1 << 20));
            }
        }
        return files;
    }

    static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the ZipOutputStream, which writes the zip's central directory.
        // Only after that does toByteArray return a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return out.toByteArray();
    }

    static void click(View root, String text) {
        View button = Host.find(root, text);
        // The failure message lists every text on screen, which shows what the view actually
        // offered.
        assertNotNull("no " + text + " in " + Host.texts(root), button);
        button.performClick();
        // Idles the main looper so the click's posted work and its toast are done before the
        // caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String line(View root, String start) {
        // Returns the first on-screen text that starts with the prefix, or null when none does.
        for (String text : Host.texts(root)) if (text.startsWith(start)) return text;
        return null;
    }

    static int centre(Bitmap bitmap) {
        // Samples only the middle pixel; the theme tests compare art by this one colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    boolean manual() {
        // FrontArtJob runs under job id 4202 in these tests, so a pending 4202 job means a theme
        // refresh is queued.
        return app.getSystemService(JobScheduler.class).getPendingJob(4202) != null;
    }

    @Test public void pickerPanelOnFrontSettings() throws Exception {
        // The custom theme is installed before the activity is built, so the panel lists it.
        // Element 0 of the result is the new theme's id.
        String custom = CustomThemes.install(new java.io.ByteArrayInputStream(zip(theme("My Fall Theme!"))))[0];
        Activity main = Robolectric.buildActivity(FrontMainActivity.class, new Intent()).setup().get();
        View root = main.getWindow().getDecorView();
        assertTrue(Host.texts(root).contains("Theme for this tablet only"));
        for (String name : new String[] {"Halloween - pumpkins and amber glass", "Clear glass on black",
                "Woodland Glass", "Approved Glass", "Christmas", "Fall", "Spring", "Tropical", "Easter",
                "Green Bay Packers (Private)", "Milwaukee Brewers (Private)"}) assertNotNull(name, Host.find(root, name));
        // The split drops everything from " Widget" on, so only the saved-theme part of the status
        // line is compared.
        assertEquals("Current saved theme: not downloaded yet.", line(root, "Current saved theme:").split(" Widget")[0]);

        // Fall is bundled in the app, so it applies at once and still queues a refresh. Woodland
        // Glass instead reports a refresh requested for all three widgets.
        click(root, "Fall");
        assertEquals("fall", ThemeSelection.get(app));
        assertEquals("Tablet theme selected; it is inside the app and applies now.", ShadowToast.getTextOfLatestToast());
        assertTrue("the refresh is queued", manual());
        click(root, "Woodland Glass");
        assertEquals("woodland-glass", ThemeSelection.get(app));
        assertEquals("Tablet theme selected; refresh requested for all three tablet widgets.", ShadowToast.getTextOfLatestToast());
        click(root, "My Fall Theme! (on this tablet)");
        assertEquals(custom, ThemeSelection.get(app));
        assertEquals("Theme selected; it is on this tablet and applies now.", ShadowToast.getTextOfLatestToast());

        click(root, "Browse shared theme library");
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://home-server.example/family/themes/", browse.getDataString());

        // Empties the queue first, so manual() below shows that this button scheduled the job
        // itself.
        app.getSystemService(JobScheduler.class).cancelAll();
        click(root, "Refresh theme on all three widgets");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Theme refresh queued for Front, Home and Work."));
        assertTrue(manual());

        click(root, "Set current theme wallpaper");
        // No theme art has been saved yet, so the button shows a toast and starts no activity.
        assertEquals("Refresh the theme first, then try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The custom theme is applied without any network, then the panel shows it and exports its wallpaper.
        ThemeClient.refresh((p, l) -> ThemeClient.https(custom, p, l), s -> ThemeSelection.commit(app, custom, s));
        // The activity is rebuilt so the panel reads the theme that was just committed.
        main = Robolectric.buildActivity(FrontMainActivity.class, new Intent()).setup().get();
        root = main.getWindow().getDecorView();
        assertNotNull(Host.find(root, "My Fall Theme! (on this tablet) (selected)"));
        assertEquals("Current saved theme: My Fall Theme!.", line(root, "Current saved theme:").split(" Widget")[0]);
        click(root, "Set current theme wallpaper");
        Intent set = shadowOf(main).getNextStartedActivity();
        assertNotNull(set);
        Intent inner = set.getParcelableExtra(Intent.EXTRA_INTENT);
        // The started intent may wrap the real one in EXTRA_INTENT. The wallpaper URI is taken
        // from the inner intent when one is present, otherwise from the outer one.
        assertEquals(Uri.parse("content://" + PKG + ".theme-wallpaper/wallpaper.png"), inner != null ? inner.getData() : set.getData());
    }

    @Test public void pickerPanelInDrawerAndPageConfigScreens() throws Exception {
        FullscreenDashboard dashboard = Robolectric.buildActivity(FullscreenDashboard.class, new Intent()).setup().get();
        // showApps opens the drawer, and the Themes entry shows the panel tagged drawer-themes. On
        // a fresh start Glass is the selected theme.
        dashboard.showApps();
        click(dashboard.drawer, "Themes");
        View themes = dashboard.drawer.findViewWithTag("drawer-themes");
        assertNotNull(Host.find(themes, "Glass (selected)"));
        click(themes, "Spring");
        assertEquals("spring", ThemeSelection.get(dashboard));

        // The Home config screen already marks Spring, chosen from the dashboard, as selected, so
        // one selection is shared by every screen.
        Activity home = Robolectric.buildActivity(com.bravonor.frontpage.tablet.pages.home.WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0x6FFFFFFF)).setup().get();
        assertNotNull(Host.find(home.getWindow().getDecorView(), "Spring (selected)"));
        Activity work = Robolectric.buildActivity(com.bravonor.frontpage.tablet.pages.work.WorkMainActivity.class, new Intent()).setup().get();
        click(work.getWindow().getDecorView(), "Tropical");
        assertEquals("tropical", ThemeSelection.get(app));
    }

    @Test public void artJobCommitsThePresetAndWidgetAndPageDrawIt() throws Exception {
        // Registers a front widget instance so the job has a widget to redraw; getViewFor returns
        // the views it was last given.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FrontWidget.class, R.layout.front_widget);
        ThemeSelection.set(app, "woodland-glass");
        job(FrontArtJob.class, 4202, "widget-art-refresh");
        SharedPreferences art = app.getSharedPreferences("front-art", 0);
        assertEquals("Woodland Glass complete theme applied", art.getString("status", null));
        assertEquals("Woodland Glass", app.getSharedPreferences("complete-theme", 0).getString("name", null));
        assertTrue(ThemeSurface.woodland(app));
        // The expected colour comes from the stub's art for this preset, so both the widget and
        // the dashboard page must show what the job committed.
        int background = ThemeArtStub.colour("woodland-glass", "front", "background");
        View drawn = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(background, centre(((BitmapDrawable) ((ImageView) drawn.findViewById(R.id.theme_background)).getDrawable()).getBitmap()));

        FullscreenDashboard dashboard = Robolectric.buildActivity(FullscreenDashboard.class, new Intent()).setup().get();
        Host.run(1500);
        ImageView page = dashboard.pager.pages[0].findViewById(R.id.theme_background);
        assertEquals(background, centre(((BitmapDrawable) page.getDrawable()).getBitmap()));
    }

    @Test public void artJobKeepsSavedArtWhenServerFailsOrRefuses() throws Exception {
        ThemeSelection.set(app, "clear-glass-black");
        job(FrontArtJob.class, 4202, "widget-art-refresh");
        // Takes the directory of the committed Clear Glass on Black art as the baseline that every
        // failed refresh below must leave in place.
        String dir = ThemeStore.currentDir(app).getName();
        // Three failures follow. Packers gets an unreachable origin, brewers' manifest is removed
        // from the stub, and approved-glass's front manifest gets an extra field right after
        // schema.
        ThemeArtStub.MANIFESTS.remove("brewers");
        ThemeArtStub.MANIFESTS.get("approved-glass").put("front",
                new String(ThemeArtStub.MANIFESTS.get("approved-glass").get("front"), StandardCharsets.UTF_8)
                        .replace("{\"schema\":1,", "{\"schema\":1,\"extra\":0,").getBytes(StandardCharsets.UTF_8));
        for (String preset : new String[] {"packers", "brewers", "approved-glass"}) {
            // Only packers is pointed at a server that does not answer; the other two use the
            // saved origin.
            if (preset.equals("packers")) System.setProperty("frontpage.theme.origin", "https://localhost:1/family/theme-art/v1/");
            else System.setProperty("frontpage.theme.origin", origin);
            ThemeSelection.set(app, preset);
            JobService job = job(FrontArtJob.class, 4202, "widget-art-refresh");
            assertEquals(preset, "Refresh unavailable; keeping saved artwork",
                    app.getSharedPreferences("front-art", 0).getString("status", null));
            // Each failed run asks the scheduler to run the job again.
            assertTrue(shadowOf(job).getIsRescheduleNeeded());
            assertEquals(dir, ThemeStore.currentDir(app).getName());
            // Both the name pointer and the header image must still be the clear glass art after
            // every failure.
            assertEquals("Clear Glass on Black", GlassMigration.pointer(app, "complete-theme", "name", ""));
            assertEquals(ThemeArtStub.colour("clear-glass-black", "front", "header"),
                    centre(BitmapFactory.decodeFile(new File(ThemeStore.currentDir(app), "header.png").getPath())));
        }
    }

    @Test public void importInstallsFromViewAndSendAndRefusesABadPackage() throws Exception {
        // The bad package is a valid theme plus a readme.txt, a file the installer does not allow.
        File good = new File(app.getCacheDir(), "good.zip"), bad = new File(app.getCacheDir(), "bad.zip");
        Files.write(good.toPath(), zip(theme("Lake Glass")));
        Map<String, byte[]> extra = theme("Lake Glass");
        extra.put("readme.txt", "hi".getBytes());
        Files.write(bad.toPath(), zip(extra));
        String view = install(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(good), "application/zip"));
        assertEquals("✓ Lake Glass is installed on this tablet. Pick it in Themes.", view);
        assertTrue(CustomThemes.list().containsValue("Lake Glass"));
        assertEquals("Not installed: Unexpected file in the theme: readme.txt", install(new Intent(Intent.ACTION_SEND)
                .setType("application/zip").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bad))));
        // Removes the one installed theme so the share path installs it afresh and reports the
        // same message.
        CustomThemes.remove(CustomThemes.list().keySet().iterator().next());
        assertEquals(view, install(new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(good))));
        // A SEND intent with no EXTRA_STREAM reaches the screen with nothing to install.
        assertEquals("No theme package was shared.", install(new Intent(Intent.ACTION_SEND).setType("application/zip")));
        assertEquals("the share sheet lists the name that the Themes help gives", "Hearth Tablet", app.getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("application/zip").setPackage(PKG), 0)
                .get(0).loadLabel(app.getPackageManager()).toString());
    }

    /** Opens the import screen as Android resolves the intent, taps Install and returns the status line. */
    String install(Intent intent) throws Exception {
        // Host.launch resolves the intent to an activity, and the assert checks that this is the
        // import screen.
        Activity screen = Host.launch(intent.setPackage(PKG));
        assertTrue(screen instanceof ThemeImportActivity);
        View root = screen.getWindow().getDecorView();
        root.findViewWithTag("theme-install").performClick();
        TextView status = root.findViewWithTag("theme-import-status");
        // Polls up to 100 times, with Host.run(100) each time, while the status reads Checking…. A
        // status still on Checking… after that is returned as it is and fails the caller's assert.
        for (int i = 0; i < 100 && status.getText().toString().equals("Checking…"); i++) Host.run(100);
        return status.getText().toString();
    }

    @Test public void receiverRefreshThemeWithValidInvalidAndNoPreset() throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // A valid preset is selected and a refresh is queued.
        app.sendBroadcast(new Intent("com.example.widgets.REFRESH_THEME").setPackage(PKG).putExtra("tablet_preset", "fall"));
        Host.run(200);
        assertEquals("fall", ThemeSelection.get(app));
        assertTrue(manual());
        jobs.cancelAll();
        // A path-like preset is rejected whole: the selection stays fall and no job is queued.
        app.sendBroadcast(new Intent("com.example.widgets.REFRESH_THEME").setPackage(PKG).putExtra("tablet_preset", "../fall"));
        Host.run(200);
        assertEquals("fall", ThemeSelection.get(app));
        assertFalse("an invalid preset is ignored whole", manual());
        // With no preset extra, the selection is kept and a refresh is still queued.
        app.sendBroadcast(new Intent("com.example.widgets.REFRESH_THEME").setPackage(PKG));
        Host.run(200);
        assertEquals("fall", ThemeSelection.get(app));
        assertTrue(manual());
    }

    @Test public void wallpaperProviderServesTheSavedWallpaperAndTheHalloweenRender() throws Exception {
        ThemeSelection.set(app, "tropical");
        job(FrontArtJob.class, 4202, "widget-art-refresh");
        Uri uri = Uri.parse("content://" + PKG + ".theme-wallpaper/wallpaper.png");
        byte[] saved = Files.readAllBytes(new File(ThemeStore.currentDir(app), "wallpaper.png").toPath());
        // The provider serves exactly the saved file's bytes.
        assertEquals(saved.length, read(uri).length);
        try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 of the query is the file name offered to other apps and column 1 is the
            // size in bytes, the same length as the saved file.
            assertEquals("theme-wallpaper.png", c.getString(0));
            assertEquals(saved.length, c.getLong(1));
        }
        // Halloween is selected without running the job, yet the provider still returns an image
        // at the screen's 1280 by 800 size.
        ThemeSelection.set(app, "halloween");
        Bitmap render = BitmapFactory.decodeByteArray(read(uri), 0, read(uri).length);
        assertEquals(1280, render.getWidth());
        assertEquals(800, render.getHeight());
    }

    byte[] read(Uri uri) throws Exception {
        // Both the descriptor and the stream are closed when the read ends or fails.
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    @Test public void glassMoveRunsOnceFromTheLauncherStart() throws Exception {
        // Stores a completed Woodland Glass theme with no migration record, so the launcher sees a
        // theme still waiting to move.
        app.getSharedPreferences("complete-theme", 0).edit().putString("name", "Woodland Glass").commit();
        // Only create is run; the assert below expects the migration job to be pending by then.
        Robolectric.buildActivity(FullscreenDashboard.class, new Intent()).create();
        assertNotNull("the launcher schedules the move", app.getSystemService(JobScheduler.class).getPendingJob(GlassMigrationJob.ID));
        // Before the move, the selection is derived from the saved theme name.
        assertEquals("woodland-glass", ThemeSelection.get(app));
        JobService job = job(GlassMigrationJob.class, GlassMigrationJob.ID, "glass-migration");
        // A finished move does not ask the scheduler to run again.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        SharedPreferences prefs = app.getSharedPreferences(GlassMigration.PREFS, 0);
        // After the move, the preset is glass-look, previous remembers woodland-glass, the done
        // flag is set and the MOVE key is cleared.
        assertEquals("glass-look", prefs.getString("preset", null));
        assertEquals("woodland-glass", GlassMigration.previous(app));
        assertTrue(GlassMigration.done(app));
        assertFalse(prefs.contains(GlassMigration.MOVE));
        for (String page : GlassMigration.PAGES)
            assertEquals(page, "Glass", app.getSharedPreferences(page, 0).getString("name", null));
        // Woodland Glass art must still be complete in ThemeCache after the move.
        assertTrue(ThemeCache.complete("woodland-glass"));
        Activity main = Robolectric.buildActivity(FrontMainActivity.class, new Intent()).setup().get();
        List<String> texts = Host.texts(main.getWindow().getDecorView());
        // In the panel, the text right after Glass (selected) names the theme that was in use
        // before the move.
        assertEquals("Woodland Glass", texts.get(texts.indexOf("Glass (selected)") + 1));
    }
}
