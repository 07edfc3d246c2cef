/*
 * Drives LauncherUpdates end to end against the update service in stubs.svc.Updates, which serves
 * the release that release() writes into a temporary folder named by the stubs.updates.dir
 * property. Tests go through the update panel and its dialogs, the once-a-day automatic check, the
 * notification with its resume prompt, and the installer session results delivered as activity
 * starts. They then check the text shown, the status, release, pending and dismissed preferences,
 * and the files left behind. Lower-level tests call the manifest parser, the APK checks and the
 * session ownership rule directly; settle() waits for background work, and tearDown resets static
 * state.
 */
package com.bravonor.frontpage.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/** Launcher updates against the update server stand-in: check, automatic check, download, notice, install session, results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LauncherUpdatesTest {
    /**
     * Path relative to the test's working directory; every served release and every downloaded()
     * file is a copy of this APK.
     */
    static final String APK = "stubs/svc/updates/release.apk";
    /**
     * Several different refusals, and the service being down, all end in this one message, which
     * is also stored as the status.
     */
    static final String UNAVAILABLE = "Update service unavailable or release rejected. Your installed pages keep working. Retry later.";
    Application app;
    File dir;

    /**
     * Each test begins with the default release: version code 2, named 1.1.
     */
    @Before public void setUp() throws Exception {
        app = Host.start();
        release("");
    }

    /**
     * LauncherUpdates.ACTIVE, LauncherUpdates.panel and the service's up flag are static and
     * outlive a test, so each is reset here; a test that switched the service off or left a panel
     * open would otherwise affect the next one.
     */
    @After public void tearDown() throws Exception {
        Host.stop();
        System.clearProperty("stubs.updates.dir");
        stubs.svc.Updates.up(true);
        LauncherUpdates.ACTIVE.set(false);
        LauncherUpdates.panel = null;
    }

    /** The release the stand-in holds: its release.apk as version 2 "1.1", with manifest fields overridden. */
    void release(String fields) throws Exception {
        // Each call serves from a new temporary folder; pointing the property at it replaces what
        // the service offers on its next request.
        dir = Files.createTempDirectory("updates").toFile();
        Files.copy(Path.of(APK), dir.toPath().resolve("release.apk"));
        // Override fields are written after the defaults, so a case such as versionCode=1 appears
        // after versionCode=2 in the file.
        Files.writeString(dir.toPath().resolve("release.properties"), "apk=release.apk\nversionCode=2\nversionName=1.1\n" + fields);
        System.setProperty("stubs.updates.dir", dir.getPath());
    }

    /**
     * Waits, up to 30 s, for an empty task to run on LauncherUpdates.WORKER, then runs everything
     * queued on the main looper, so text posted back by background work is in the dialogs before
     * assertions read it.
     */
    static void settle() throws Exception {
        LauncherUpdates.WORKER.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View root(AlertDialog d) { return d.getWindow().getDecorView(); }

    /**
     * All visible texts of the dialog, one per line, used both for contains checks and as the
     * failure message.
     */
    static String shown(AlertDialog d) { return String.join("\n", Host.texts(root(d))); }

    /**
     * Fails with the dialog's visible texts when no view has exactly this text.
     */
    static void tap(AlertDialog d, String text) {
        View v = Host.find(root(d), text);
        assertNotNull(text + " in " + shown(d), v);
        v.performClick();
    }

    /**
     * The dialog handles the press on the main looper, so the looper is drained before the caller
     * looks for the next dialog.
     */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A plain Activity, taken through its lifecycle, that hosts the dialogs.
     */
    Activity activity() { return Robolectric.buildActivity(Activity.class).setup().get(); }

    @Test public void checkForUpdateReportsNewerCurrentRefusedAndDown() throws Exception {
        // The panel stays open for the whole test; each case taps its check button again and reads
        // the same dialog.
        LauncherUpdates.show(activity());
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(panel).contains("No update check yet."));
        // Each row holds the release fields to serve, or "down" to switch the service off, and the
        // message that must be shown and stored as status; rows 2 to 4 serve version 1, another
        // package, and a versionName with a refused character.
        String[][] cases = {
            {"", "Update 1.1 is available. Android confirmation is required."},
            {"versionCode=1\n", "Installed release is current."},
            {"package=com.bravonor.other\n", UNAVAILABLE},
            {"versionName=1.1!\n", UNAVAILABLE},
            {"down", UNAVAILABLE},
        };
        for (String[] c : cases) {
            // "down" is the last row, so switching the service off touches no later case; tearDown
            // turns it back on.
            if (c[0].equals("down")) stubs.svc.Updates.up(false); else release(c[0]);
            tap(panel, "Check for update");
            settle();
            assertTrue(c[0] + " -> " + shown(panel), shown(panel).contains(c[1]));
            assertEquals(c[1], LauncherUpdates.prefs(app).getString("status", ""));
        }
        // Only the newer release was kept; "current" removed it and refusals left nothing behind.
        assertNull(LauncherUpdates.prefs(app).getString("release", null));
    }

    @Test public void automaticCheckRunsOnceADay() throws Exception {
        // First run: no checked time is stored yet, so it checks and keeps the version 2 release.
        LauncherUpdates.automatic(app);
        settle();
        long checked = LauncherUpdates.prefs(app).getLong("checked", 0);
        assertTrue(LauncherUpdates.prefs(app).getString("release", "").contains("\"versionCode\":2"));
        // Version 3 is now served, but the second run comes right after the first, so neither
        // checked nor the kept release changes.
        release("versionCode=3\n");
        LauncherUpdates.automatic(app);
        settle();
        assertEquals(checked, LauncherUpdates.prefs(app).getLong("checked", 0));
        assertTrue(LauncherUpdates.prefs(app).getString("release", "").contains("\"versionCode\":2"));
        // Backdating checked by INTERVAL makes a full interval look elapsed, so the third run
        // checks again and keeps version 3.
        LauncherUpdates.prefs(app).edit().putLong("checked", checked - LauncherUpdates.INTERVAL).commit();
        LauncherUpdates.automatic(app);
        settle();
        assertTrue(LauncherUpdates.prefs(app).getString("release", "").contains("\"versionCode\":3"));
    }

    @Test public void downloadIsRefusedByThePinnedSignerCheck() throws Exception {
        // A check first, so a release is saved and the panel offers to install it.
        LauncherUpdates.check(app);
        Activity a = activity();
        LauncherUpdates.show(a);
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        tap(panel, "Install available update");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(prompt).contains("Install launcher 1.1?"));
        // Without Android's install-source permission it sends the user to that setting first.
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(allow).contains("Allow this update source?"));
        press(allow, AlertDialog.BUTTON_POSITIVE);
        // The second dialog's positive button opens the unknown-app-sources settings screen,
        // started from the activity that showed it.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());

        // With install permission granted the same path reaches download and verification, where
        // the signer check refuses the served APK.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tap(panel, "Install available update");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        settle();
        assertTrue(shown(panel), shown(panel).contains("Update could not be verified or started. Installed pages and settings are unchanged. Retry later."));
        // The refusal leaves neither update.apk nor pending.apk, no pending version and no
        // installer session.
        File folder = new File(app.getFilesDir(), "launcher-release");
        assertFalse(new File(folder, "update.apk").exists());
        assertFalse(new File(folder, "pending.apk").exists());
        assertEquals(0, LauncherUpdates.prefs(app).getLong("pending", 0));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    /** update.apk as the download leaves it once every check has passed. */
    File downloaded() throws Exception {
        File apk = new File(new File(app.getFilesDir(), "launcher-release"), "update.apk");
        apk.getParentFile().mkdirs();
        Files.copy(Path.of(APK), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    /**
     * Runs a check so the prefs hold the release JSON, then parses it; the third argument is 1
     * here and in accepted(), where a manifest versionCode of 1 is refused and 2 accepted.
     */
    LauncherUpdates.Release saved() throws Exception {
        LauncherUpdates.check(app);
        return new LauncherUpdates.Release(LauncherUpdates.prefs(app).getString("release", ""), app.getPackageName(), 1);
    }

    @Test public void noticeReoffersOnResumeUntilNotNow() throws Exception {
        LauncherUpdates.Release r = saved();
        downloaded();
        // The notification permission is granted before pending() is expected to post the notice.
        shadowOf(app).grantPermissions(LauncherUpdates.NOTIFY);
        LauncherUpdates.pending(app, r);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(LauncherUpdates.NOTICE);
        assertEquals("Launcher update downloaded", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to install 1.1", notice.extras.getString(Notification.EXTRA_TEXT));
        // Tapping it opens the launcher, whose resume offers the update again.
        notice.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The launcher is built from the intent the notice started; its resume offers the
        // downloaded update.
        org.robolectric.android.controller.ActivityController<FullscreenDashboard> launcher =
                Robolectric.buildActivity(FullscreenDashboard.class, open).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(prompt), shown(prompt).contains("Install launcher 1.1?"));
        // The neutral button is Not now: it stores the offered version code, 2, as dismissed and
        // cancels the notice.
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, LauncherUpdates.prefs(app).getLong("dismissed", 0));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(LauncherUpdates.NOTICE));
        // Resuming again shows no new prompt while the dismissed version is the pending one.
        launcher.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == prompt);
        // A new download clears "Not now".
        LauncherUpdates.pending(app, r);
        launcher.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != prompt);
    }

    /**
     * Adds the session id and status extras that Android puts on a session's result intent.
     */
    static Intent result(Intent callback, int id, int status) {
        return new Intent(callback).putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test public void installSessionResultsAreTakenOnlyFromTheSessionItStarted() throws Exception {
        LauncherUpdates.Release r = saved();
        File apk = downloaded();
        LauncherUpdates.pending(app, r);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Starts an install session for the downloaded APK with the manifest's byte count; the
        // returned id ends the callback's action.
        int id = LauncherUpdates.session(app, apk, r.bytes);
        assertEquals(app.getPackageName(), installer.getSessionInfo(id).getAppPackageName());
        // Android reports through the PendingIntent the session was committed with.
        Intent callback = shadowOf(app).getNextStartedActivity();
        assertEquals("launcher.update.result." + id, callback.getAction());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // PENDING_USER_ACTION carries Android's confirm intent in EXTRA_INTENT: the result
        // activity starts it and finishes, and the session stays open for the user's answer.
        Activity parked = Host.launch(result(callback, id, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(parked).getNextStartedActivity().getAction());
        assertTrue(parked.isFinishing());
        assertNotNull(installer.getSessionInfo(id));
        assertEquals("Update waiting for your confirmation in Android's installer.", LauncherUpdates.prefs(app).getString("status", ""));

        // An aborted session is reported in a dialog and the session is gone; dismissed becomes 2
        // while pending stays 2, so the update can still be retried.
        Host.launch(result(callback, id, PackageInstaller.STATUS_FAILURE_ABORTED));
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update was cancelled or could not be installed. Your existing launcher is retained. You can retry from Apps > Launcher updates. "
                + MealsDoorActivity.MISSING, shadowOf(cancelled).getMessage().toString());
        assertNull(installer.getSessionInfo(id));
        assertEquals(2, LauncherUpdates.prefs(app).getLong("dismissed", 0));
        assertEquals(2, LauncherUpdates.prefs(app).getLong("pending", 0));

        // The same result again, or one for a session it did not start, is dropped.
        assertTrue(Host.launch(result(callback, id, PackageInstaller.STATUS_SUCCESS)).isFinishing());
        // A session made directly on the installer, never registered through LauncherUpdates.
        int foreign = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        Intent forged = new Intent(app, UpdateResultActivity.class).setAction("launcher.update.result." + foreign);
        assertTrue(Host.launch(result(forged, foreign, PackageInstaller.STATUS_SUCCESS)).isFinishing());
        // The foreign session is left untouched and no new dialog appears.
        assertNotNull(installer.getSessionInfo(foreign));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == cancelled);

        // The cancelled message above ended with MealsDoorActivity.MISSING; this package is
        // installed before the successful session, whose message below does not carry it.
        PackageInfo meals = new PackageInfo();
        meals.packageName = MealsDoorActivity.PKG;
        shadowOf(app.getPackageManager()).installPackage(meals);
        int next = LauncherUpdates.session(app, apk, r.bytes);
        // A success for a fresh, owned session shows the installed dialog and clears pending.
        Activity done = Host.launch(result(shadowOf(app).getNextStartedActivity(), next, PackageInstaller.STATUS_SUCCESS));
        AlertDialog installed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Launcher update installed.", shadowOf(installed).getMessage().toString());
        assertEquals(0, LauncherUpdates.prefs(app).getLong("pending", 0));
        press(installed, AlertDialog.BUTTON_POSITIVE);
        // Pressing OK starts FullscreenDashboard from the result activity.
        assertEquals(FullscreenDashboard.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A result is taken only when own() registered the id and the action is exactly
     * launcher.update.result.<id>, or launcher.update.<kind>.<id> for a kind given to own().
     */
    @Test public void boundTakesOnlyTheOwnedSessionOfItsKind() {
        assertFalse(LauncherUpdates.bound(app, "launcher.update.result.5", 5));
        LauncherUpdates.own(app, 5);
        assertTrue(LauncherUpdates.bound(app, "launcher.update.result.5", 5));
        assertFalse(LauncherUpdates.bound(app, "launcher.update.result.5", 6));
        assertFalse(LauncherUpdates.bound(app, "launcher.update.result.6", 5));
        // The suffix 56 does not match id 5, so the id must be the whole suffix, not a prefix of
        // it.
        assertFalse(LauncherUpdates.bound(app, "launcher.update.result.56", 5));
        assertFalse(LauncherUpdates.bound(app, "launcher.update.companion.5", 5));
        assertFalse(LauncherUpdates.bound(app, null, 5));
        assertFalse(LauncherUpdates.bound(app, 5, new String[] {"tile"}));
        LauncherUpdates.own(app, 7, "companion");
        assertTrue(LauncherUpdates.bound(app, "launcher.update.companion.7", 7));
        assertFalse(LauncherUpdates.bound(app, "launcher.update.result.7", 7));
        // An id of -1 is refused even after own(), through either bound overload.
        LauncherUpdates.own(app, -1);
        assertFalse(LauncherUpdates.bound(app, "launcher.update.result.-1", -1));
        assertFalse(LauncherUpdates.bound(app, -1, new String[] {""}));
    }

    static String manifest(String key, Object value) throws Exception {
        // A 64-digit lowercase hex digest; the same digest with uppercase digits is refused below.
        String sha = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        org.json.JSONObject j = new org.json.JSONObject().put("schema", 1).put("device", "tablet")
                .put("package", "com.bravonor.frontpage.tablet").put("versionCode", 2).put("versionName", "1.1")
                .put("bytes", 2048).put("sha256", sha).put("url", LauncherUpdates.ROOT + "tablet/releases/2-" + sha + ".apk");
        // A null key gives the valid base manifest; any other key is added or replaces the base
        // value.
        return (key == null ? j : j.put(key, value)).toString();
    }

    static boolean accepted(String text) {
        // Any exception from the constructor counts as a refusal.
        try { new LauncherUpdates.Release(text, "com.bravonor.frontpage.tablet", 1); return true; } catch (Exception e) { return false; }
    }

    @Test public void releaseManifestChecks() throws Exception {
        assertTrue(accepted(manifest(null, null)));
        // Sizes of 1024 and MAX_APK pass while 1023 and MAX_APK + 1 are refused below, so the
        // accepted range is 1024 to MAX_APK inclusive.
        assertTrue(accepted(manifest("bytes", 1024)));
        assertTrue(accepted(manifest("bytes", LauncherUpdates.MAX_APK)));
        // Two copies of the 17-character text plus six digits make 40 characters of letters,
        // digits, spaces, dots, underscores and hyphens; 41 characters, an empty name or a "!" are
        // refused.
        assertTrue(accepted(manifest("versionName", "Release 1.1_b-2 x".repeat(2) + "123456")));
        // Also refused: another schema, device or package, versionCode 1, versionCode 2147483648
        // (one past the int range), an uppercase or short digest, a URL outside
        // LauncherUpdates.ROOT, and a manifest padded with a 32768-character field.
        Object[][] refused = {
            {"schema", 2}, {"device", "phone"}, {"package", "com.bravonor.other"}, {"versionCode", 1},
            {"versionCode", 2147483648L}, {"bytes", 1023}, {"bytes", LauncherUpdates.MAX_APK + 1},
            {"sha256", "0123456789ABCDEF0123456789abcdef0123456789abcdef0123456789abcdef"}, {"sha256", "abc"},
            {"versionName", "1.1!"}, {"versionName", "x".repeat(41)}, {"versionName", ""},
            {"url", "https://elsewhere.example/tablet/releases/2.apk"}, {"padding", "x".repeat(32768)},
        };
        for (Object[] c : refused) assertFalse(c[0] + "=" + c[1], accepted(manifest((String) c[0], c[1])));
        // A manifest for the installed version or an older one is refused too, so the check reports it.
        release("versionCode=0\n");
        assertEquals(UNAVAILABLE, LauncherUpdates.check(app));
    }

    /**
     * Returns the refusal message, or null when the call completes without an exception.
     */
    static String refusal(ThrowingRunnable r) {
        try { r.run(); return null; } catch (Exception e) { return e.getMessage(); }
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void apkChecks() throws Exception {
        LauncherUpdates.Release r = saved();
        File apk = downloaded();
        // The file must have the manifest's size and digest before anything else is read.
        LauncherUpdates.Release other = new LauncherUpdates.Release(r.raw.replace(r.sha, "0".repeat(64)), app.getPackageName(), 1);
        assertEquals("APK integrity or version rejected", refusal(() -> LauncherUpdates.verify(app, apk, other)));
        // One appended byte makes the file one byte longer than the manifest's size, with the same
        // refusal.
        Files.write(apk.toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
        assertEquals("APK integrity or version rejected", refusal(() -> LauncherUpdates.verify(app, apk, r)));
        // The stand-in's release is intact, but no key signs it: the signed-identity check refuses it.
        downloaded();
        assertEquals("APK identity rejected", refusal(() -> LauncherUpdates.verify(app, apk, r)));
        // stageInstall fails the same way and opens no installer session.
        assertEquals("APK identity rejected", refusal(() -> LauncherUpdates.stageInstall(app, apk, r)));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(2);
        // The right package and version but no signingInfo gives the identity refusal.
        assertEquals("APK identity rejected", refusal(() -> LauncherUpdates.identity(info, r)));
        info.signingInfo = org.robolectric.util.ReflectionHelpers.callConstructor(android.content.pm.SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new android.content.pm.Signature[] {new android.content.pm.Signature("0102")});
        // A single signer, 0102, gives the signer refusal; adding a second signer gives the
        // identity refusal instead.
        assertEquals("APK signer rejected", refusal(() -> LauncherUpdates.identity(info, r)));
        shadowOf(info.signingInfo).setSignatures(new android.content.pm.Signature[] {new android.content.pm.Signature("0102"), new android.content.pm.Signature("0304")});
        assertEquals("APK identity rejected", refusal(() -> LauncherUpdates.identity(info, r)));
        // Version 3 differs from the release's 2, so even a single signer is refused as identity,
        // as is a null PackageInfo.
        info.setLongVersionCode(3);
        shadowOf(info.signingInfo).setSignatures(new android.content.pm.Signature[] {new android.content.pm.Signature("0102")});
        assertEquals("APK identity rejected", refusal(() -> LauncherUpdates.identity(info, r)));
        assertEquals("APK identity rejected", refusal(() -> LauncherUpdates.identity(null, r)));

        // Downloads come only from the update root, within the size the release declares.
        java.io.ByteArrayOutputStream sink = new java.io.ByteArrayOutputStream();
        // The third argument is the byte limit: a host outside ROOT, a limit one below the release
        // size and a missing path under ROOT each fail, and nothing reaches the sink.
        assertEquals("Source rejected", refusal(() -> LauncherUpdates.download("https://elsewhere.example/tablet/x.apk", sink, 4096)));
        assertEquals("Download too large", refusal(() -> LauncherUpdates.download(r.url, sink, r.bytes - 1)));
        assertEquals("Update endpoint unavailable", refusal(() -> LauncherUpdates.download(LauncherUpdates.ROOT + "tablet/releases/9.apk", sink, 4096)));
        assertEquals(0, sink.size());
    }
}
