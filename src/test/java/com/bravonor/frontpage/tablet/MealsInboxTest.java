/*
 * Exercises the launcher's meals inbox carry under Robolectric: InboxCarry fetches an envelope and
 * its photos from an origin, keeps each photo under the app's files as its SHA-256 name plus .jpg,
 * and MealsThemeProvider serves the kept envelope and photos to Meals. Tests script replies by
 * swapping the static InboxCarry.net fetcher, toggle the Inbox stub's reachability, its directory
 * property and the sign-in cookie, and check that every failed outcome leaves the earlier copy
 * untouched. setUp signs in through the cookie before each test, and tearDown puts back the real
 * fetcher, property, inbox state and cookies, because all of them are process-wide and would leak
 * into later tests. The same class also checks that MealsDoorActivity opens Meals or toasts, and
 * that an install result abandons only a session recorded for a tile.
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.webkit.CookieManager;

import com.bravonor.frontpage.tablet.pages.home.MealsThemeProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import stubs.svc.Inbox;

/** The meals inbox carry against the inbox stand-in, its outcomes and checks, and the Meals door. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MealsInboxTest {
    Application app;
    /**
     * Directory the carry writes photos into; stored() lists it.
     */
    File photos;

    @Before public void setUp() throws Exception {
        app = Host.start();
        // Derived from InboxCarry.dir(app), so it follows wherever the carry writes rather than a
        // path fixed in the test.
        photos = new File(InboxCarry.dir(app), "photos");
        // The carry checks sign-in through this cookie on the meals-inbox path; with cookies
        // cleared it reports SIGNED_OUT, as the second test shows.
        CookieManager.getInstance().setCookie(InboxCarry.ORIGIN + "/meals-inbox/", Inbox.COOKIE + "=signed-in");
    }

    @After public void tearDown() throws Exception {
        Host.stop();
        // origin() replaces this static hook, so it is restored here to keep one test's scripted
        // replies out of the next.
        InboxCarry.net = InboxCarry::https;
        System.clearProperty("stubs.inbox.dir");
        // Undoes Inbox.up(false) from the offline case.
        Inbox.up(true);
        ShadowCookieManager.resetCookies();
    }

    /**
     * Hex SHA-256 of a file's bytes, the same digest the carry uses to name photos.
     */
    static String sha(Path file) throws Exception { return InboxCarry.hex(InboxCarry.sha256(Files.readAllBytes(file))); }

    /**
     * File.list returns null when the directory does not exist yet, which this turns into an empty
     * set.
     */
    TreeSet<String> stored() {
        String[] names = photos.list();
        return new TreeSet<>(java.util.Arrays.asList(names == null ? new String[0] : names));
    }

    @Test public void resumeCarriesTheInboxAndNewPhotosAndPrunesOrphans() throws Exception {
        // Expected stored names of the two inbox photos, hashed from the files the stub serves.
        String soup = sha(Path.of("stubs/svc/inbox/photos/soup.jpg")), salad = sha(Path.of("stubs/svc/inbox/photos/salad.jpg"));
        photos.mkdirs();
        // A stored photo that the inbox does not list, so the carry must delete it.
        Files.write(new File(photos, "0".repeat(64) + ".jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 0});
        // A leftover temporary file, which must also be gone afterwards.
        Files.write(new File(photos, "left.jpg.tmp").toPath(), new byte[] {1});
        // With last at 0 the previous carry looks long past, so soon() starts a new one.
        InboxCarry.last = 0;
        InboxCarry.soon(app);
        // Waits up to 30 seconds on an empty task handed to WORKER after soon() queued the carry,
        // so the files are checked after the carry has finished.
        InboxCarry.WORKER.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // Only the two listed photos remain; both files written above were pruned.
        assertEquals(new TreeSet<>(java.util.List.of(soup + ".jpg", salad + ".jpg")), stored());

        // Meals reads the copies through the launcher's provider.
        Robolectric.setupContentProvider(MealsThemeProvider.class, "com.bravonor.frontpage.tablet.mealstheme");
        // Base of the provider's inbox paths: envelope for the envelope and photo/<hash> for each
        // photo.
        String base = "content://com.bravonor.frontpage.tablet.mealstheme/inbox/";
        org.json.JSONObject envelope;
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(base + "envelope"))) {
            envelope = new org.json.JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("meals-inbox", envelope.getString("kind"));
        // The payload is Base64 text naming both photo hashes, so the envelope as served still
        // points at the kept photos.
        String payload = new String(Base64.getDecoder().decode(envelope.getString("payload")), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains(soup) && payload.contains(salad));
        // A photo read through the provider by its hash must match the source bytes exactly.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(base + "photo/" + soup))) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/svc/inbox/photos/soup.jpg")), in.readAllBytes());
        }
        // Within 30 minutes another resume does not carry again.
        long last = InboxCarry.last;
        // An unchanged last shows soon() skipped the carry because the previous one is recent.
        InboxCarry.soon(app);
        assertEquals(last, InboxCarry.last);
    }

    @Test public void signedOutOfflineAndNotAnInboxKeepTheLastCopy() throws Exception {
        // A first good carry sets up the copy that every later failure must leave alone.
        assertEquals(InboxCarry.CARRIED, InboxCarry.carry(app));
        byte[] kept = Files.readAllBytes(InboxCarry.envelopeFile(app).toPath());
        TreeSet<String> keptPhotos = stored();

        // Cleared cookies make the carry see a signed-out user; the cookie is put back at once so
        // the later cases get past sign-in.
        ShadowCookieManager.resetCookies();
        assertEquals(InboxCarry.SIGNED_OUT, InboxCarry.carry(app));
        CookieManager.getInstance().setCookie(InboxCarry.ORIGIN + "/meals-inbox/", Inbox.COOKIE + "=signed-in");

        Path other = Files.createTempDirectory("inbox");
        // Here items is a string instead of an array; pointing the stub inbox at this directory
        // through the property makes the carry answer NOT_AN_INBOX.
        Files.writeString(other.resolve("items.json"), "{\"items\": \"none\"}");
        System.setProperty("stubs.inbox.dir", other.toString());
        assertEquals(InboxCarry.NOT_AN_INBOX, InboxCarry.carry(app));
        System.clearProperty("stubs.inbox.dir");

        // With the stub down the carry reports OFFLINE.
        Inbox.up(false);
        assertEquals(InboxCarry.OFFLINE, InboxCarry.carry(app));
        // After all three failures the envelope file and the photo set are the same as after the
        // first carry.
        assertArrayEquals(kept, Files.readAllBytes(InboxCarry.envelopeFile(app).toPath()));
        assertEquals(keptPhotos, stored());
    }

    /**
     * Joins the JSON by plain concatenation with no escaping, so callers pass only simple values;
     * envelope(1, "meals-inbox", "abc") gives {"v":1,"kind":"meals-inbox","payload":"abc"}.
     */
    static byte[] envelope(int v, String kind, String payload) {
        return ("{\"v\":" + v + ",\"kind\":\"" + kind + "\",\"payload\":\"" + payload + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Base64 of an items object with one record per name; items("a", "b") encodes
     * {"items":[{"record":{"photo":"a"}},{"record":{"photo":"b"}}]}, and items(new String[51])
     * gives 51 records whose photo text is "null", since StringBuilder appends a null String that
     * way.
     */
    static String items(String... photos) {
        StringBuilder s = new StringBuilder("{\"items\":[");
        for (int i = 0; i < photos.length; i++) s.append(i == 0 ? "" : ",").append("{\"record\":{\"photo\":\"").append(photos[i]).append("\"}}");
        return Base64.getEncoder().encodeToString(s.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An origin answering the envelope with this reply and every photo with the given one. */
    static void origin(InboxCarry.Reply envelope, InboxCarry.Reply photo) {
        // The accept type and byte cap are ignored; any path other than ENVELOPE counts as a photo
        // request.
        InboxCarry.net = (path, accept, max) -> path.equals(InboxCarry.ENVELOPE) ? envelope : photo;
    }

    @Test public void envelopeReplyAndPhotoChecks() throws Exception {
        // A valid version 1 envelope with no items, used where only the reply's status or content
        // type is under test.
        byte[] ok = envelope(1, "meals-inbox", items());
        // Redirects and 401 map to SIGNED_OUT; 500, 413, a non-JSON or missing type map to
        // OFFLINE; wrong version, wrong kind, a payload that is not Base64 or 51 items map to
        // NOT_AN_INBOX; 50 items with a mixed-case JSON type and a charset parameter are CARRIED.
        Object[][] cases = {
            {new InboxCarry.Reply(302, "text/html", null), InboxCarry.SIGNED_OUT},
            {new InboxCarry.Reply(401, "application/json", null), InboxCarry.SIGNED_OUT},
            {new InboxCarry.Reply(500, "application/json", null), InboxCarry.OFFLINE},
            {new InboxCarry.Reply(200, "text/html", ok), InboxCarry.OFFLINE},
            {new InboxCarry.Reply(200, null, ok), InboxCarry.OFFLINE},
            {new InboxCarry.Reply(413, "application/json", null), InboxCarry.OFFLINE},
            {new InboxCarry.Reply(200, "application/json", envelope(2, "meals-inbox", items())), InboxCarry.NOT_AN_INBOX},
            {new InboxCarry.Reply(200, "application/json", envelope(1, "meals-outbox", items())), InboxCarry.NOT_AN_INBOX},
            {new InboxCarry.Reply(200, "application/json", envelope(1, "meals-inbox", "%%%")), InboxCarry.NOT_AN_INBOX},
            {new InboxCarry.Reply(200, "application/json", envelope(1, "meals-inbox", items(new String[51]))), InboxCarry.NOT_AN_INBOX},
            {new InboxCarry.Reply(200, "Application/JSON; charset=utf-8", envelope(1, "meals-inbox", items(new String[50]))), InboxCarry.CARRIED},
        };
        for (Object[] c : cases) {
            // Photo replies are null in this loop, and the 50-item row still ends CARRIED, so a
            // missing photo reply does not fail the carry.
            origin((InboxCarry.Reply) c[0], null);
            // The message names each row's status and type so a failing row can be told apart.
            assertEquals(((InboxCarry.Reply) c[0]).code + " " + ((InboxCarry.Reply) c[0]).type, c[1], InboxCarry.carry(app));
        }

        // A photo is kept only as a JPEG whose SHA-256 is its name; a bad one is skipped, not fatal.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 7};
        // The only name that may be stored: the hex SHA-256 of these exact bytes.
        String name = InboxCarry.hex(InboxCarry.sha256(jpeg));
        // Besides the valid name, the list holds a name that climbs out of the directory and a
        // name that is not 64 hex digits; neither may produce a file.
        byte[] env = envelope(1, "meals-inbox", items(name, "../../evil", "ABC"));
        byte[] notJpeg = {1, 2, 3};
        // Wrong type, a 404 status, JPEG bytes whose hash differs from the name, non-JPEG bytes,
        // and no body; each is skipped while the carry still reports CARRIED.
        Object[] bad = {
            new InboxCarry.Reply(200, "image/png", jpeg), new InboxCarry.Reply(404, "image/jpeg", jpeg),
            new InboxCarry.Reply(200, "image/jpeg", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 8}),
            new InboxCarry.Reply(200, "image/jpeg", notJpeg), new InboxCarry.Reply(200, "image/jpeg", null),
        };
        for (Object photo : bad) {
            origin(new InboxCarry.Reply(200, "application/json", env), (InboxCarry.Reply) photo);
            assertEquals(InboxCarry.CARRIED, InboxCarry.carry(app));
            // An empty set also shows the other two listed names wrote nothing.
            assertEquals(new TreeSet<>(), stored());
        }
        origin(new InboxCarry.Reply(200, "application/json", env), new InboxCarry.Reply(200, "image/jpeg", jpeg));
        assertEquals(InboxCarry.CARRIED, InboxCarry.carry(app));
        // With a good reply only the hash-named file appears.
        assertEquals(new TreeSet<>(java.util.List.of(name + ".jpg")), stored());
        // "../" plus the hash minus its first three characters is still 64 characters long, so
        // photoFile rejects it for its content, not its length.
        assertNull(InboxCarry.photoFile(app, "../" + name.substring(3)));

        // The real origin's reads stop at the byte cap.
        InboxCarry.net = InboxCarry::https;
        // A 16-byte cap on the real envelope read yields 413 with no body, a code the table above
        // maps to OFFLINE.
        InboxCarry.Reply capped = InboxCarry.https(InboxCarry.ENVELOPE, "application/json", 16);
        assertEquals(413, capped.code);
        assertNull(capped.body);
        // ENVELOPE_MAX is large enough for the real envelope to come back with 200.
        assertEquals(200, InboxCarry.https(InboxCarry.ENVELOPE, "application/json", InboxCarry.ENVELOPE_MAX).code);
    }

    @Test public void mealsDoorOpensMealsOrSaysHowToGetIt() throws Exception {
        // With no Meals package resolvable, the door shows its MISSING toast and closes.
        Activity door = Host.launch(MealsDoorActivity.open(app));
        assertEquals(MealsDoorActivity.MISSING, ShadowToast.getTextOfLatestToast());
        assertTrue(door.isFinishing());

        // Registers PKG's Main activity with a launcher filter so the package manager can resolve
        // Meals.
        ComponentName main = new ComponentName(MealsDoorActivity.PKG, MealsDoorActivity.PKG + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        door = Host.launch(MealsDoorActivity.open(app));
        Intent opened = shadowOf(door).getNextStartedActivity();
        assertEquals(main, opened.getComponent());
        // The door starts Meals with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(door.isFinishing());
    }

    @Test public void installResultAbandonsOnlyTheTileSessionItOwns() throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Two sessions; only the first is recorded below as belonging to the tile.
        int tile = installer.createSession(params), other = installer.createSession(params);
        LauncherUpdates.own(app, tile, "tile");
        Intent result = new Intent(app, MealsDoorActivity.class).setAction(MealsDoorActivity.RESULT);
        // A result for a session the tile does not own only closes the door; the session and the
        // tile's record stay.
        assertTrue(Host.launch(new Intent(result).putExtra(PackageInstaller.EXTRA_SESSION_ID, other)).isFinishing());
        assertNotNull(installer.getSessionInfo(other));
        assertTrue(LauncherUpdates.bound(app, tile, new String[] {"tile"}));
        // A result for the tile's own session abandons it and clears the record.
        Host.launch(new Intent(result).putExtra(PackageInstaller.EXTRA_SESSION_ID, tile));
        assertNull(installer.getSessionInfo(tile));
        assertFalse(LauncherUpdates.bound(app, tile, new String[] {"tile"}));
        // A launcher self-update session is not taken as a tile result.
        LauncherUpdates.own(app, other);
        Host.launch(new Intent(result).putExtra(PackageInstaller.EXTRA_SESSION_ID, other));
        assertNotNull(installer.getSessionInfo(other));
    }
}
