/*
 * Checks the rules the theme code enforces, mostly one broken input per assert. It covers
 * ThemeClient's manifest and PNG checks, which presets and paths it will fetch, the zip rules of
 * CustomThemes.install, which ids ThemeSelection accepts, what the wallpaper provider serves, and
 * when the Glass migration runs. refresh() parses the bundled Fall front manifest, lets a case
 * edit it, and serves it with its images through a fake fetcher, returning the error message so
 * each case is a single assert. restore() resets the theme origin property, the
 * GlassMigration.write hook and the stub presets a test changed.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubs.ThemeArtStub;

/** The rules the theme jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ThemeRulesTest {
    Application app;
    String origin;

    @Before public void start() throws Exception {
        app = Host.start();
        origin = System.getProperty("frontpage.theme.origin");
    }

    @After public void restore() throws Exception {
        Host.stop();
        System.setProperty("frontpage.theme.origin", origin);
        // Puts the write hook back to committing every editor, because one test swaps it to fail a
        // chosen write.
        GlassMigration.write = (reason, editor) -> editor.commit();
        for (String preset : new String[] {"brewers", "approved-glass", "packers"}) ThemeArtStub.hold(preset);
    }

    /** Runs ThemeClient.refresh over the bundled Fall front feed after the change; returns its error or null. */
    static String refresh(Consumer<JSONObject> change, String manifestType, Map<String, byte[]> images) throws Exception {
        // Parses a fresh copy on every call, so one case's edits never carry into the next.
        JSONObject m = new JSONObject(new String(BundledThemes.read("fall", "front/manifest.json", 1 << 20), StandardCharsets.UTF_8));
        change.accept(m);
        List<ThemeClient.Snapshot> sunk = new ArrayList<>();
        try {
            // The fake fetcher answers any .json path with the edited manifest and the given
            // content type. Any other path gets the override image when the map has one, otherwise
            // the bundled Fall file read up to the requested limit.
            ThemeClient.refresh((path, limit) -> path.endsWith(".json")
                    ? new ThemeClient.Blob(manifestType, m.toString().getBytes(StandardCharsets.UTF_8))
                    : new ThemeClient.Blob("image/png", images.containsKey(path) ? images.get(path) : BundledThemes.read("fall", path, limit)),
                    sunk::add);
        } catch (Exception e) {
            // A failed refresh must not have passed a partial snapshot to the sink.
            assertTrue("nothing reaches the sink", sunk.isEmpty());
            return e.getMessage();
        }
        // On success, the first snapshot holds one image for each entry in ThemeClient.IDS.
        assertEquals(ThemeClient.IDS.length, sunk.get(0).images.size());
        return null;
    }

    static JSONObject item(JSONObject m, int i) throws Exception { return m.getJSONArray("items").getJSONObject(i); }

    static Consumer<JSONObject> edit(Edit e) {
        // Wraps checked exceptions so an Edit fits Consumer. Since change.accept runs before the
        // try, an edit that throws escapes refresh and fails the test instead of being reported as
        // a rule message.
        return m -> { try { e.run(m); } catch (Exception x) { throw new RuntimeException(x); } };
    }

    interface Edit { void run(JSONObject m) throws Exception; }

    @Test public void themeClientChecksManifestAndPngs() throws Exception {
        Map<String, byte[]> none = new HashMap<>();
        assertNull(refresh(m -> { }, "application/json", none));
        // The content type is matched regardless of case, and a charset parameter is accepted.
        assertNull(refresh(m -> { }, "Application/JSON; charset=utf-8", none));
        assertEquals("Invalid content", refresh(m -> { }, "text/plain", none));
        // An extra top-level field and a missing item field give the same message, so the manifest
        // must have exactly the expected fields.
        assertEquals("Unexpected fields", refresh(edit(m -> m.put("extra", 1)), "application/json", none));
        assertEquals("Unexpected fields", refresh(edit(m -> item(m, 3).remove("height")), "application/json", none));
        // A schema given as the string "1" is rejected even though its value is right.
        assertEquals("Invalid integer", refresh(edit(m -> m.put("schema", "1")), "application/json", none));
        assertEquals("Invalid theme", refresh(edit(m -> m.put("feed", "home")), "application/json", none));
        assertEquals("Invalid theme", refresh(edit(m -> m.put("version", m.getString("version").toUpperCase())), "application/json", none));
        assertEquals("Invalid theme", refresh(edit(m -> m.put("name", "x".repeat(81))), "application/json", none));
        // Removing item 15 leaves the theme incomplete.
        assertEquals("Incomplete theme", refresh(edit(m -> m.getJSONArray("items").remove(15)), "application/json", none));
        // Swapping the first two items gives Invalid asset, so item order is checked.
        assertEquals("Invalid asset", refresh(edit(m -> { JSONArray a = m.getJSONArray("items"); Object first = a.get(0); a.put(0, a.get(1)); a.put(1, first); }), "application/json", none));
        assertEquals("Invalid asset", refresh(edit(m -> item(m, 15).put("width", 2048).put("height", 2048)), "application/json", none));
        assertEquals("Invalid asset", refresh(edit(m -> item(m, 0).put("bytes", 32)), "application/json", none));
        // A width of 49 passes the manifest check but fails against the PNG header.
        assertEquals("Invalid image hash/header", refresh(edit(m -> item(m, 0).put("width", 49)), "application/json", none));
        String ai = "assets/" + item(new JSONObject(new String(BundledThemes.read("fall", "front/manifest.json", 1 << 20))), 0).getString("sha256") + ".png";
        byte[] changed = BundledThemes.read("fall", ai, 1 << 20);
        // Flipping one bit near the end of the file changes its bytes, and the client reports this
        // with the same hash/header message.
        changed[changed.length - 5] ^= 1;
        assertEquals("Invalid image hash/header", refresh(m -> { }, "application/json", Map.of(ai, changed)));

        // Paths and presets the client may ask for, the 404 that marks a preset gone, the cached fallback.
        assertEquals("Unknown theme", error(() -> ThemeClient.https("nope", "front/manifest.json", 1 << 15)));
        assertEquals("Unapproved path", error(() -> ThemeClient.https("packers", "home/manifest.json", 1 << 15)));
        ThemeArtStub.MANIFESTS.remove("brewers");
        // A manifest the server no longer has throws ThemeCache.Gone rather than returning an
        // error message.
        try { ThemeClient.https("brewers", "front/manifest.json", 1 << 15); fail(); } catch (ThemeCache.Gone gone) { }
        // Once packers is prefetched, an unreachable origin still serves its cached manifest bytes
        // unchanged.
        ThemeFlip.prefetch("packers");
        byte[] fetched = ThemeCache.manifest("packers", "front/manifest.json", 1 << 15);
        System.setProperty("frontpage.theme.origin", "https://localhost:1/family/theme-art/v1/");
        assertArrayEquals(fetched, ThemeClient.https("packers", "front/manifest.json", 1 << 15).bytes);
        // approved-glass was not prefetched here, so the unreachable server gives an error whose
        // message mentions refused.
        assertTrue(error(() -> ThemeClient.https("approved-glass", "front/manifest.json", 1 << 15)).contains("refused"));
        // A preset removed from the server is reported gone even with its manifest cached.
        System.setProperty("frontpage.theme.origin", origin);
        ThemeArtStub.MANIFESTS.remove("packers");
        try { ThemeClient.https("packers", "front/manifest.json", 1 << 15); fail(); } catch (ThemeCache.Gone gone) { }
    }

    interface Call { Object run() throws Exception; }

    /**
     * Returns the thrown message, or null when the call succeeds, so a call that passes fails any
     * assert that expects a message.
     */
    static String error(Call call) {
        try { call.run(); } catch (Exception e) { return e.getMessage(); }
        return null;
    }

    static String install(Map<String, byte[]> files) {
        // Element 0 is the installed id; only the failure message matters here.
        return error(() -> CustomThemes.install(new ByteArrayInputStream(ThemeJobsTest.zip(files)))[0]);
    }

    @Test public void customThemeZipRules() throws Exception {
        Map<String, byte[]> good = ThemeJobsTest.theme("My Fall Theme!");
        String version = new JSONObject(new String(good.get("front.json"), StandardCharsets.UTF_8)).getString("version");
        String[] done = CustomThemes.install(new ByteArrayInputStream(ThemeJobsTest.zip(good)));
        // For example, "My Fall Theme!" gives custom-my-fall-theme- followed by the first 8
        // characters of the manifest version.
        assertEquals("custom-my-fall-theme-" + version.substring(0, 8), done[0]);
        assertEquals("My Fall Theme!", done[1]);
        assertTrue(CustomThemes.has(done[0]));

        Map<String, byte[]> z = new HashMap<>(good);
        // An asset whose name is not a 64-digit hex hash counts as an unexpected file.
        z.put("assets/readme.png", new byte[1]);
        assertEquals("Unexpected file in the theme: assets/readme.png", install(z));
        z = new HashMap<>(good);
        // Adds one-byte assets with distinct 64-digit hex names until the map holds MAX_FILES + 1
        // entries, one more than allowed.
        for (int i = 0; z.size() <= CustomThemes.MAX_FILES; i++) z.put(String.format("assets/%064x.png", i), new byte[1]);
        assertEquals("Too many files", install(z));
        z = new HashMap<>(good);
        // One byte over MAX_FILE is enough to be refused.
        z.put(String.format("assets/%064x.png", 0), new byte[CustomThemes.MAX_FILE + 1]);
        assertEquals("A file is too large", install(z));
        z = new HashMap<>(good);
        // The name is well formed, but the one-byte content does not hash to it.
        z.put(String.format("assets/%064x.png", 0), new byte[1]);
        assertEquals("A file doesn't match its name", install(z));
        z = new HashMap<>(good);
        z.remove("home.json");
        assertEquals("Missing home.json", install(z));
        z = new HashMap<>(good);
        // work.json whose feed field says home is refused as a bad work.json.
        z.put("work.json", new String(good.get("work.json"), StandardCharsets.UTF_8).replace("\"feed\":\"work\"", "\"feed\":\"home\"").getBytes(StandardCharsets.UTF_8));
        assertEquals("Bad work.json", install(z));
        z = new HashMap<>(good);
        z.keySet().removeIf(k -> k.startsWith("assets/"));
        // With no assets at all, the first missing image the message names is ai.
        assertEquals("Image ai is missing or doesn't match its hash", install(z));
        // A whitespace-only name and a 61-character name are both refused with the same message.
        for (String name : new String[] {"   ", "x".repeat(61)}) {
            z = new HashMap<>(good);
            z.put("front.json", new JSONObject(new String(good.get("front.json"), StandardCharsets.UTF_8)).put("name", name).toString().getBytes(StandardCharsets.UTF_8));
            assertEquals("The theme needs a name", install(z));
        }
        File dir = CustomThemes.dir;
        // A null dir makes install report storage not ready; finally restores it so the count
        // below still works.
        CustomThemes.dir = null;
        try { assertEquals("Storage not ready", install(good)); } finally { CustomThemes.dir = dir; }
        // Only the first good install remains, so none of the refused packages left a theme
        // behind.
        assertEquals(1, CustomThemes.list().size());
    }

    @Test public void selectionValidOnlyForPresetsAndInstalledCustomThemes() throws Exception {
        for (String preset : new String[] {"glass-look", "halloween", "clear-glass-black", "woodland-glass", "approved-glass",
                "christmas", "fall", "spring", "tropical", "easter", "packers", "brewers"}) assertTrue(preset, ThemeSelection.valid(preset));
        // Display names, a case variant, a folder name, a bare prefix, a custom id that is not
        // installed and a path-like id are all invalid.
        for (String preset : new String[] {null, "", "Glass", "glass", "assets", "custom-", "custom-lake-glass-12345678", "custom-../x"})
            assertFalse(preset, ThemeSelection.valid(preset));
        String id = CustomThemes.install(new ByteArrayInputStream(ThemeJobsTest.zip(ThemeJobsTest.theme("Lake Glass"))))[0];
        assertTrue(ThemeSelection.valid(id));
        ThemeSelection.set(app, id);
        assertEquals(id, ThemeSelection.get(app));
        CustomThemes.remove(id);
        assertFalse(ThemeSelection.valid(id));
        // Once its custom theme is removed, the saved selection reads back as glass-look.
        assertEquals("a removed custom theme falls back to Glass", "glass-look", ThemeSelection.get(app));
        assertEquals("Unknown theme", error(() -> { ThemeSelection.set(app, id); return null; }));
    }

    @Test public void wallpaperProviderPathAndModeChecks() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.bravonor.frontpage.tablet.theme-wallpaper/wallpaper.png");
        // Before any theme is committed, the provider serves nothing.
        assertNotFound(() -> resolver.openFileDescriptor(uri, "r"));
        ThemeSelection.set(app, "spring");
        ThemeClient.refresh((p, l) -> ThemeClient.https("spring", p, l), s -> ThemeSelection.commit(app, "spring", s));
        resolver.openFileDescriptor(uri, "r").close();
        assertEquals("image/png", resolver.getType(uri));
        // Every mode that allows writing is refused as not found.
        for (String mode : new String[] {"w", "rw", "rwt"}) assertNotFound(() -> resolver.openFileDescriptor(uri, mode));
        // Only the exact /wallpaper.png path, with no query and no extra folder, is served or
        // queried.
        for (String other : new String[] {"/other.png", "/wallpaper.png?size=1", "/x/wallpaper.png"}) {
            Uri wrong = Uri.parse("content://com.bravonor.frontpage.tablet.theme-wallpaper" + other);
            assertNotFound(() -> resolver.openFileDescriptor(wrong, "r"));
            assertNull(resolver.query(wrong, null, null, null, null));
        }
        String dir = ThemeStore.currentDir(app).getName();
        // With the complete-theme version overwritten by the current directory's name, the
        // wallpaper is no longer served.
        app.getSharedPreferences("complete-theme", 0).edit().putString("version", dir).commit();
        assertNotFound(() -> resolver.openFileDescriptor(uri, "r"));
        for (Call write : new Call[] {() -> resolver.insert(uri, new ContentValues()), () -> resolver.delete(uri, null, null),
                () -> resolver.update(uri, new ContentValues(), null, null)}) {
            // Insert, delete and update each throw UnsupportedOperationException.
            try { write.run(); fail(); } catch (UnsupportedOperationException refused) { }
        }
    }

    static void assertNotFound(Call call) throws Exception {
        try { call.run(); fail("served"); } catch (FileNotFoundException expected) { }
    }

    @Test public void glassMoveHappensOnceAndOnlyWhenReady() throws Exception {
        // initial maps a saved complete-theme name to a preset id; for example, the name Glass
        // maps to halloween.
        assertEquals("christmas", GlassMigration.initial("Christmas"));
        assertEquals("clear-glass-black", GlassMigration.initial("Clear Glass on Black"));
        assertEquals("halloween", GlassMigration.initial("Glass"));
        // A new install settles on Glass and counts as moved; nothing is scheduled.
        assertEquals("glass-look", ThemeSelection.get(app));
        assertTrue(GlassMigration.done(app));
        GlassMigrationJob.ensure(app);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(GlassMigrationJob.ID));

        // Clears the migration record and saves Approved Glass as the complete theme, so the
        // install now has a move pending.
        app.getSharedPreferences(GlassMigration.PREFS, 0).edit().clear().commit();
        app.getSharedPreferences("complete-theme", 0).edit().putString("name", "Approved Glass").commit();
        assertEquals("approved-glass", ThemeSelection.get(app));
        assertFalse(GlassMigration.done(app));
        GlassMigrationJob.ensure(app);
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(GlassMigrationJob.ID) != null);
        // Server down: not ready, nothing moves and the job asks to run again.
        System.setProperty("frontpage.theme.origin", "https://localhost:1/family/theme-art/v1/");
        // With the server unreachable, the job asks to run again and the selection and done flag
        // stay as they were.
        assertTrue(shadowOf(ThemeJobsTest.job(GlassMigrationJob.class, GlassMigrationJob.ID, "glass-migration")).getIsRescheduleNeeded());
        assertEquals("approved-glass", ThemeSelection.get(app));
        assertFalse(GlassMigration.done(app));
        // The current preset is gone from the server: it is recorded and the move goes ahead.
        System.setProperty("frontpage.theme.origin", origin);
        ThemeArtStub.MANIFESTS.remove("approved-glass");
        // This hook fails only the work-complete-theme write, so that one page pointer is left
        // uncommitted.
        GlassMigration.write = (reason, editor) -> !reason.equals("work-complete-theme") && editor.commit();
        assertFalse(shadowOf(ThemeJobsTest.job(GlassMigrationJob.class, GlassMigrationJob.ID, "glass-migration")).getIsRescheduleNeeded());
        // GONE records which preset the server dropped.
        assertEquals("approved-glass", app.getSharedPreferences(GlassMigration.PREFS, 0).getString(GlassMigration.GONE, null));
        assertEquals("glass-look", ThemeSelection.get(app));
        assertEquals("approved-glass", GlassMigration.previous(app));
        // A page write failed: the staged pointer is read until finish copies it.
        assertFalse(GlassMigration.finish(app));
        assertNull(app.getSharedPreferences("work-complete-theme", 0).getString("name", null));
        assertEquals("Glass", GlassMigration.pointer(app, "work-complete-theme", "name", ""));
        GlassMigration.write = (reason, editor) -> editor.commit();
        // With writes working again, ensure copies the staged pointer to the page and clears MOVE.
        GlassMigrationJob.ensure(app);
        assertEquals("Glass", app.getSharedPreferences("work-complete-theme", 0).getString("name", null));
        assertFalse(app.getSharedPreferences(GlassMigration.PREFS, 0).contains(GlassMigration.MOVE));
        // Once done, a later choice stays and the move never runs again.
        ThemeSelection.set(app, "fall");
        // flip returns false once the move is done, and the later choice of fall stays.
        assertFalse(GlassMigration.flip(app));
        app.getSystemService(JobScheduler.class).cancelAll();
        GlassMigrationJob.ensure(app);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(GlassMigrationJob.ID));
        // Even when run directly, the job leaves the fall selection alone.
        ThemeJobsTest.job(GlassMigrationJob.class, GlassMigrationJob.ID, "glass-migration");
        assertEquals("fall", ThemeSelection.get(app));
    }
}
