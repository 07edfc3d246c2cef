/*
 * Exercises FrontWeatherJob and FrontWeatherData. Each test writes the conditions the stubs.svc
 * weather service reads into a temp properties file named by a system property. It then runs the
 * job as JobScheduler would, waits for jobFinished, and reads what display and the widget header
 * show. The job fetches nothing until the launcher has been used or a widget is placed. It saves
 * readings and failures in its preferences, and display labels the reading by its age. parse is
 * checked directly for unit, range and time bounds.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Weather: the periodic and manual job against the Open-Meteo stand-in, its headers and its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WeatherJobTest {
    Application app;
    /**
     * Temp file whose path goes into stubs.weather.file. given rewrites it to change what the next
     * fetch returns.
     */
    File conditions;

    @Before public void setUp() throws Exception {
        app = Host.start();
        conditions = File.createTempFile("weather", ".properties");
        given("38.5", "3");
        // Cleared in tearDown so the property does not reach other test classes.
        System.setProperty("stubs.weather.file", conditions.getPath());
    }

    @After public void tearDown() throws Exception {
        Host.stop();
        System.clearProperty("stubs.weather.file");
        // Puts the service back up, since a test may have switched it off with the same static
        // call.
        stubs.svc.Weather.up(true);
        conditions.delete();
    }

    void given(String temperature, String code) throws Exception {
        // Writes the three keys in properties format, with is_day fixed at 1.
        Files.writeString(conditions.toPath(), "temperature_2m=" + temperature + "\nweather_code=" + code + "\nis_day=1\n");
    }

    /** Runs the job as JobScheduler would and waits for its jobFinished. */
    boolean run(int id) throws Exception {
        // A new service instance is built for every run.
        FrontWeatherJob job = Robolectric.buildService(FrontWeatherJob.class).create().get();
        // The flag is what onStartJob returns. The first test expects true even when nothing is
        // fetched.
        boolean more = job.onStartJob(Start.jobParameters(id));
        // Polls up to 200 times at 25 ms, about 5 seconds, for the background work to call
        // jobFinished. The assert after it fails the test if that never happens.
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(25);
        assertTrue(shadowOf(job).getIsJobFinished());
        return more;
    }

    @Test public void launcherUseSchedulesTheJobAndTheHeadersShowItsReading() throws Exception {
        // Nothing placed, launcher never used: the job does not fetch.
        assertTrue(run(4302));
        // attempt is still 0, so no fetch was even tried.
        assertEquals(0L, FrontWeatherJob.prefs(app).getLong("attempt", 0));
        // With no saved reading, display returns the placeholder pair.
        assertArrayEquals(new String[] {"--", "Unavailable"}, FrontWeatherJob.display(app));

        // The launcher's onResume: stamps its use and queues the periodic and the manual job.
        FrontWeatherJob.freshen(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // freshen leaves 4301 pending as a periodic job and 4302 pending as well. Running 4302
        // then does the fetch.
        assertTrue(jobs.getPendingJob(4301).isPeriodic());
        assertNotNull(jobs.getPendingJob(4302));
        run(4302);
        String[] shown = FrontWeatherJob.display(app);
        // given set 38.5 and the header shows 39, so the value is rounded rather than truncated.
        assertEquals("\u2601 39\u00b0F", shown[0]);
        assertTrue(shown[1], shown[1].startsWith("As of "));

        // Within 15 minutes a second run fetches nothing, so the new conditions wait.
        given("70", "0");
        // The periodic id is held to the same 15-minute limit as the manual one.
        run(4301);
        assertEquals("\u2601 39\u00b0F", FrontWeatherJob.display(app)[0]);

        // A Front Page header drawn now shows the saved reading.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FrontWidget.class, R.layout.front_widget);
        View header = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        // The list of the header's texts is the failure message, so a miss shows what was drawn
        // instead.
        assertNotNull(Host.texts(header).toString(), Host.find(header, "\u2601 39\u00b0F"));
    }

    @Test public void aPlacedWidgetKeepsItActiveAndAFailureIsLabelled() throws Exception {
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(FrontWidget.class, R.layout.front_widget);
        SharedPreferences prefs = FrontWeatherJob.prefs(app);
        long hourAgo = System.currentTimeMillis() - 60 * 60 * 1000;
        // Seeds a reading observed an hour ago, which display still shows after the failed fetch.
        prefs.edit().putLong("observed", hourAgo).putFloat("temperature", 20f).putInt("code", 71).apply();
        // Service down: the run records failed and a new attempt time but keeps the saved reading.
        stubs.svc.Weather.up(false);
        run(4301);
        assertTrue(prefs.getBoolean("failed", false));
        // attempt is stamped even though the fetch failed.
        assertTrue(prefs.getLong("attempt", 0) > hourAgo);
        String[] shown = FrontWeatherJob.display(app);
        assertEquals("\u2744 20\u00b0F", shown[0]);
        // After a failure, a reading an hour old is labelled Saved rather than As of.
        assertTrue(shown[1], shown[1].startsWith("Saved "));
        // Three hours old reads as stale; a day old is not shown at all.
        prefs.edit().putLong("observed", hourAgo - 2 * 60 * 60 * 1000).apply();
        assertTrue(FrontWeatherJob.display(app)[1].startsWith("Stale "));
        prefs.edit().putLong("observed", hourAgo - 24 * 60 * 60 * 1000).apply();
        assertArrayEquals(new String[] {"--", "Unavailable"}, FrontWeatherJob.display(app));
    }

    @Test public void refreshWeatherQueuesTheManualJob() throws Exception {
        Activity page = Host.launch(new Intent(app, FrontHeaderActivity.class).putExtra("choose", true));
        // The manual job is not pending until the button is tapped.
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(4302));
        Host.find(page.getWindow().getDecorView(), "Refresh weather").performClick();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(4302));
        assertEquals("Refresh queued; requests are limited to every 15 minutes.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a reply in the shape parse reads: the unit under current_units, and the fields under
     * current with time in epoch seconds.
     */
    static String reply(String unit, String temperature, int code, int day, long time) {
        return "{\"current_units\":{\"temperature_2m\":\"" + unit + "\"},\"current\":{\"time\":" + time
                + ",\"temperature_2m\":" + temperature + ",\"weather_code\":" + code + ",\"is_day\":" + day + "}}";
    }

    /**
     * Any exception from parse counts as a refusal, so the test does not depend on which exception
     * type is thrown.
     */
    static boolean refused(String text, long now) {
        try { FrontWeatherData.parse(text, now); return false; } catch (Exception e) { return true; }
    }

    @Test public void parseChecksUnitRangeAndAge() throws Exception {
        // now is a fixed instant in milliseconds and s is the same instant in seconds, matching
        // the reply's time field.
        long now = 1_000_000_000_000L, s = now / 1000;
        // The lowest accepted values: -150 degrees, code 99, night, observed exactly 24 h before
        // now.
        FrontWeatherData ok = FrontWeatherData.parse(reply("\u00b0F", "-150", 99, 0, s - 24 * 3600), now);
        assertEquals(-150, ok.temperature, 0);
        assertFalse(ok.day);
        // observed turns the reply's seconds back into milliseconds.
        assertEquals((s - 24 * 3600) * 1000, ok.observed);
        // 160 degrees and 900 s in the future are still accepted. 160.1 and 901 s are refused
        // below.
        assertFalse(refused(reply("\u00b0F", "160", 0, 1, s + 900), now));
        // Celsius is refused, not converted.
        assertTrue(refused(reply("\u00b0C", "10", 0, 1, s), now));
        assertTrue(refused(reply("\u00b0F", "160.1", 0, 1, s), now));
        assertTrue(refused(reply("\u00b0F", "-151", 0, 1, s), now));
        assertTrue(refused(reply("\u00b0F", "50", 100, 1, s), now));
        assertTrue(refused(reply("\u00b0F", "50", -1, 1, s), now));
        // is_day 2 is refused, while 0 and 1 pass above.
        assertTrue(refused(reply("\u00b0F", "50", 0, 2, s), now));
        assertTrue(refused(reply("\u00b0F", "50", 0, 1, s + 901), now));
        assertTrue(refused(reply("\u00b0F", "50", 0, 1, s - 24 * 3600 - 1), now));
        // A reply with nothing under current is refused.
        assertTrue(refused("{\"current\":{}}", now));
        // The same bounds decide what display shows: 2 h makes it stale, 24 h hides it.
        assertFalse(FrontWeatherData.stale(now - 2 * FrontWeatherData.HOUR, now));
        assertTrue(FrontWeatherData.stale(now - 2 * FrontWeatherData.HOUR - 1, now));
        assertTrue(FrontWeatherData.expired(now - 24 * FrontWeatherData.HOUR - 1, now));
        // expired also covers times more than 15 minutes ahead, the same allowance parse gives.
        assertTrue(FrontWeatherData.expired(now + 15 * 60 * 1000 + 1, now));
        assertFalse(FrontWeatherData.expired(now + 15 * 60 * 1000, now));
        // symbol depends on both the code and the day flag. Code 0 at night gets its own symbol.
        assertEquals("\u2744", FrontWeatherData.symbol(73, true));
        assertEquals("\u2602", FrontWeatherData.symbol(61, true));
        assertEquals("\u263d", FrontWeatherData.symbol(0, false));
    }
}
