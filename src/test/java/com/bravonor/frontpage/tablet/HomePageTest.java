/*
 * Exercises the Home page inside FullscreenDashboard and the ArtJob that publishes theme art. Each
 * test starts a fresh process through Host.start and ends it with Host.stop. The UI test opens the
 * launcher on page 1, then reaches WidgetConfigActivity from the settings drawer by following the
 * activities the app asked to start. The job test writes a custom theme into app storage with
 * theme() and selects it. It then runs the job through runArtJob and reads the outcome from shared
 * preferences, the published files and the placed widget's view.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bravonor.frontpage.tablet.pages.home.ArtJob;
import com.bravonor.frontpage.tablet.pages.home.FamilyWidget;
import com.bravonor.frontpage.tablet.pages.home.WidgetConfigActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The Home page as the launcher shows it, and the Home page's art job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HomePageTest {
    /**
     * Item ids for the 15 images theme() writes, one PNG each and in this order; an id's index i
     * also sets that image's fill colour.
     */
    static final String[] IDS = {"house", "calendar", "tasks", "chores", "meals", "lists", "photos", "finance",
            "notes", "timer", "settings", "header", "background", "folder", "wallpaper"};
    Application app;

    @Before public void start() throws Exception { app = Host.start(); }
    @After public void stop() { Host.stop(); }

    @Test public void homePageShowsInTheDashboardAndItsOptionsOpenTheConfigScreen() throws Exception {
        // The assertions that follow on pager page and pages[1] expect this launcher_page extra of
        // 1 to pick the page shown.
        FullscreenDashboard d = (FullscreenDashboard) Host.launch(new Intent(app, FullscreenDashboard.class).putExtra("launcher_page", 1));
        // Gives the page's background work 1.5 s of looper time to post its views back before they
        // are looked up.
        Host.run(1500);
        assertEquals(1, d.pager.page);
        assertNotNull(d.pager.pages[1].findViewById(R.id.home_house));
        assertNotNull(d.pager.pages[1].findViewById(R.id.home_front_weather_bubble));
        assertNotNull(d.options[1]);

        d.showApps();
        d.showDrawerTab(LauncherAppsPanel.SETTINGS);
        Host.find(d.drawer, "Page options / theme").performClick();
        // follow() looks for pending starts on the application and on each listed activity, so the
        // dashboard must be in the list for the click's start to be found.
        List<Activity> started = new ArrayList<>();
        started.add(d);
        List<Activity> next = Host.follow(started);
        // The last activity started in the chain is the one checked; if the click started nothing
        // inside the app the list is empty and get throws.
        Activity config = next.get(next.size() - 1);
        assertTrue(config instanceof WidgetConfigActivity);
        assertFalse(config.isFinishing());
        assertNotNull(Host.find(config.getWindow().getDecorView(), "Refresh artwork now"));
    }

    /** Writes a custom theme, as ThemeImportActivity installs one, with a 15-image home feed. */
    static File theme(Application app, String id, String name) throws Exception {
        // Files go under files/custom-themes/<id>, with the images in its assets folder.
        File dir = new File(app.getFilesDir(), "custom-themes/" + id);
        new File(dir, "assets").mkdirs();
        JSONArray items = new JSONArray();
        for (int i = 0; i < IDS.length; i++) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            // Every pixel gets 0x102030 times (i + 1): 0x102030 for house, 0x204060 for calendar,
            // up to 0xF1E2D0 for wallpaper, so all 15 colours differ and fit in 24 bits.
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x102030 * (i + 1));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            byte[] bytes = png.toByteArray();
            // Each file is named by the lowercase hex SHA-256 of its PNG bytes, and the item
            // records the same digest with its byte count and its 64 by 64 size.
            String sha = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
            Files.write(new File(dir, "assets/" + sha + ".png").toPath(), bytes);
            items.put(new JSONObject().put("id", IDS[i]).put("sha256", sha).put("bytes", bytes.length).put("width", 64).put("height", 64));
        }
        // The version is the SHA-256 of the name, so two themes written with the same name get the
        // same version.
        String version = hex(MessageDigest.getInstance("SHA-256").digest(name.getBytes()));
        Files.write(new File(dir, "home.json").toPath(), new JSONObject().put("schema", 1).put("version", version)
                .put("name", name).put("feed", "home").put("items", items).toString().getBytes());
        Files.write(new File(dir, "front.json").toPath(), new JSONObject().put("name", name).toString().getBytes());
        return dir;
    }

    /**
     * Two lowercase hex digits per byte; masking with 255 turns a signed byte such as -1 into 255,
     * printed as ff.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    void runArtJob(String expectStatus) throws Exception {
        // Clears home-art first so the status read at the end can only come from this run.
        app.getSharedPreferences("home-art", 0).edit().clear().commit();
        ArtJob job = Robolectric.buildService(ArtJob.class).create().get();
        // onStartJob must return true, meaning the job's work goes on after the call returns.
        assertTrue(job.onStartJob(Start.jobParameters(14202)));
        // Polls in 100 ms looper steps, at most 100 of them (10 s), until the job reports itself
        // finished; the status is asserted even if it never does.
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Host.run(100);
        assertEquals(expectStatus, app.getSharedPreferences("home-art", 0).getString("status", null));
    }

    @Test public void artJobCommitsTheSelectedThemeAndRedrawsTheWidget() throws Exception {
        File dir = theme(app, "custom-meadow", "Meadow Test");
        ThemeSelection.set(app, "custom-meadow");
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Places a FamilyWidget so the job has a widget face to redraw.
        int id = shadowOf(manager).createWidget(FamilyWidget.class, R.layout.home_family_widget);

        runArtJob("Meadow Test complete theme applied");
        SharedPreferences pointer = app.getSharedPreferences("home-complete-theme", 0);
        assertEquals("Meadow Test", pointer.getString("name", ""));
        // The published folder is files/home-complete-themes/ plus the directory value the pointer
        // stores.
        File published = new File(app.getFilesDir(), "home-complete-themes/" + pointer.getString("directory", "-"));
        assertTrue(new File(published, "header.png").isFile());
        View face = shadowOf(manager).getViewFor(id);
        // The notes image on the widget is 64 pixels wide, the size theme() gave every image,
        // which shows the widget now draws the theme's art.
        assertEquals(64, ((BitmapDrawable) ((ImageView) face.findViewById(R.id.home_notes)).getDrawable()).getBitmap().getWidth());

        // A theme source that fails leaves the saved art and says so.
        File[] assets = new File(dir, "assets").listFiles();
        // Which asset goes depends on listFiles order, but any one of the 15 missing leaves
        // home.json naming a file that is not there.
        assets[0].delete();
        runArtJob("Refresh unavailable; keeping saved artwork");
        // The pointer still names the same folder, and that folder keeps its header.
        assertEquals(published.getName(), pointer.getString("directory", ""));
        assertTrue(new File(published, "header.png").isFile());
    }
}
