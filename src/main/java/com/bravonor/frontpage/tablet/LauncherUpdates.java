/*
 * Checks a remote JSON manifest for a newer build of this launcher, downloads and verifies the
 * APK, and hands it to Android's PackageInstaller, which asks the user to confirm. Background
 * checks from automatic() and manual checks from the show() dialog all run on the single WORKER
 * thread, and the ACTIVE flag keeps only one check or install job going at a time. State shared
 * between calls lives in the "launcher-updates" preferences: last check time, status text, the
 * saved manifest, the pending, notified and dismissed versions, and the owned install session. An
 * install runs offer() → candidate() → pending() → stageInstall() → session(). The session's
 * result goes to UpdateResultActivity under an action that carries the session id, and bound()
 * checks that id against the recorded owner.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class LauncherUpdates {
    /**
     * A system property can override ROOT. download() requires every URL to start with ROOT +
     * DEVICE + "/", and Release rebuilds the release URL exactly from it.
     */
    static final String ROOT = System.getProperty("frontpage.updates.root", "https://updates.example/family/launcher-updates/v1/");
    static final String DEVICE = "tablet";
    /**
     * Lowercase hex SHA-256 of the one allowed signing certificate, compared with hex() output for
     * both the downloaded APK and the installed app.
     */
    static final String SIGNER = "b65214bc0ba0027d4585a1208eee5d8dcf8bf1b736c635309ccd558fcb944786";
    static final String CHANNEL = "launcher-updates", REOFFER = "launcher.update.reoffer";
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    /**
     * INTERVAL is 86,400,000 ms between automatic checks; MAX_APK is 33,554,432 bytes, the largest
     * size a manifest may declare.
     */
    static final long INTERVAL = 24L * 60 * 60 * 1000, MAX_APK = 32L * 1024 * 1024;
    /**
     * Serves as the notification id, the permission request code and the notification
     * PendingIntent request code.
     */
    static final int NOTICE = 423;
    /**
     * One daemon thread runs the queued checks and installs in order and does not keep the process
     * alive.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "launcher-updates"); t.setDaemon(true); return t;});
    /**
     * Claimed with compareAndSet before a check or install starts and cleared in finally;
     * release() and NEXT also clear it.
     */
    static final AtomicBoolean ACTIVE = new AtomicBoolean();
    /**
     * The update dialog currently shown, or null; foreground() reads it so it does not open a
     * second one.
     */
    static AlertDialog panel;

    static long installed(Context c) throws Exception {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("launcher-updates", Activity.MODE_PRIVATE);
    }

    /**
     * Because of operator precedence, compareAndSet runs only once the interval has passed, so an
     * early return never leaves ACTIVE set. The now >= last guard makes a stored time in the
     * future count as expired: with last = 1,000 and now = 500 the check proceeds.
     */
    static void automatic(Context c) {
        // The worker holds the application context rather than the activity.
        Context app = c.getApplicationContext();
        long now = System.currentTimeMillis(), last = prefs(app).getLong("checked", 0);
        if (now >= last && now - last < INTERVAL || !ACTIVE.compareAndSet(false, true)) return;
        WORKER.execute(() -> { try { check(app); } finally { ACTIVE.set(false); }});
    }

    static String check(Context c) {
        // The time is stored before any network call, so a failed check still waits a full
        // INTERVAL before the next automatic one.
        prefs(c).edit().putLong("checked", System.currentTimeMillis()).apply();
        String status;
        try {
            String raw = new String(fetch(ROOT + DEVICE + "/manifest.json", 32768), StandardCharsets.UTF_8);
            JSONObject j = new JSONObject(raw);
            // A manifest that differs in any field, including a versionCode below the installed
            // one, goes to Release, which throws unless the release is valid and newer. Example:
            // manifest 40 and installed 41 gives version <= installed, so the catch sets the
            // generic message. Only an exact match counts as current.
            if (j.getInt("schema") != 1 || !DEVICE.equals(j.getString("device"))
                    || !c.getPackageName().equals(j.getString("package"))
                    || j.getLong("versionCode") != installed(c)) {
                Release r = new Release(raw, c.getPackageName(), installed(c));
                // The raw text is kept so offer(), awaiting() and NEXT can parse and check it
                // again later against the version installed then.
                prefs(c).edit().putString("release", r.raw).apply();
                status = "Update " + r.name + " is available. Android confirmation is required.";
            } else { status = "Installed release is current."; prefs(c).edit().remove("release").apply(); }
        } catch (Exception e) { status = "Update service unavailable or release rejected. Your installed pages keep working. Retry later."; }
        prefs(c).edit().putString("status", status).apply();
        return status;
    }

    static byte[] fetch(String url, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        download(url, out, max); return out.toByteArray();
    }

    /**
     * Redirects are off, so the response always comes from the prefix-checked URL. Identity
     * encoding makes the counted bytes the real bytes. Each read has a 10 s timeout, and a 90 s
     * overall deadline is checked after each chunk.
     */
    static void download(String url, OutputStream out, long max) throws Exception {
        if (!url.startsWith(ROOT + DEVICE + "/")) throw new IOException("Source rejected");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(10000);
        c.setRequestProperty("Accept-Encoding", "identity"); c.setUseCaches(false);
        long deadline = SystemClock.elapsedRealtime() + 90000;
        try {
            if (c.getResponseCode() != 200) throw new IOException("Update endpoint unavailable");
            // An unknown length is -1 and passes this check; the running total below still
            // enforces max.
            long declared = c.getContentLengthLong(); if (declared > max) throw new IOException("Download too large");
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[32768]; long total = 0; int n;
                while ((n = in.read(b)) != -1) {
                    // The check comes before the write, so out never receives more than max bytes.
                    total += n; if (total > max || SystemClock.elapsedRealtime() > deadline) throw new IOException("Download bounds exceeded");
                    out.write(b, 0, n);
                }
            }
        } finally { c.disconnect(); }
    }

    /**
     * Writes two lowercase digits per byte; x & 255 turns byte -1 into 255, written as "ff".
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }
    static String digest(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[32768]; int n; while ((n = in.read(b)) != -1) d.update(b, 0, n); }
        return hex(d.digest());
    }

    /**
     * The archive must name the expected package and exact version and have one signer whose
     * certificate hash equals SIGNER. An unparseable APK yields null PackageInfo and is rejected.
     */
    static void identity(PackageInfo i, Release r) throws Exception {
        if (i == null || !r.pkg.equals(i.packageName) || i.getLongVersionCode() != r.version
                || i.signingInfo == null || i.signingInfo.hasMultipleSigners()) throw new IOException("APK identity rejected");
        Signature[] s = i.signingInfo.getApkContentsSigners();
        if (s == null || s.length != 1 || !SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(s[0].toByteArray()))))
            throw new IOException("APK signer rejected");
    }

    /**
     * Checks run cheapest first: still newer than installed, exact size, file hash. Then come the
     * APK's identity and finally the installed app's own signer, so an update proceeds only when
     * both carry the pinned certificate.
     */
    static void verify(Context c, File f, Release r) throws Exception {
        if (r.version <= installed(c) || f.length() != r.bytes || !digest(f).equals(r.sha)) throw new IOException("APK integrity or version rejected");
        identity(c.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES), r);
        PackageInfo cur = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (cur.signingInfo == null || cur.signingInfo.hasMultipleSigners() || !SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(cur.signingInfo.getApkContentsSigners()[0].toByteArray()))))
            throw new IOException("Installed signer rejected");
    }

    /**
     * update.apk is reused if it still verifies. Otherwise a fresh download goes to pending.apk,
     * is synced, verified and then moved over update.apk, so update.apk is only ever replaced by a
     * verified file. After a successful move the finally delete finds no partial file.
     */
    static File candidate(Context c, Release r) throws Exception {
        File parent = new File(c.getFilesDir(), "launcher-release");
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Storage unavailable");
        File f = new File(parent, "update.apk"), partial = new File(parent, "pending.apk");
        if (f.isFile()) try { verify(c, f, r); return f; } catch (Exception ignored) {}
        try {
            // The manifest's byte count is the download limit, so the file cannot grow past the
            // declared size.
            try (FileOutputStream out = new FileOutputStream(partial)) { download(r.url, out, r.bytes); out.getFD().sync(); }
            verify(c, partial, r); Files.move(partial.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally { partial.delete(); }
        return f;
    }

    /**
     * Abandons every session this app owns and counts the ones that succeed; a failure on one
     * session does not stop the rest.
     */
    static int sweep(PackageInstaller installer) {
        int n = 0;
        for (PackageInstaller.SessionInfo s : installer.getMySessions())
            try { installer.abandonSession(s.getSessionId()); n++; } catch (RuntimeException ignored) {}
        return n;
    }

    static void abandon(Context c, int sessionId) {
        if (sessionId < 0) return;
        try { c.getPackageManager().getPackageInstaller().abandonSession(sessionId); }
        catch (RuntimeException ignored) {}
    }

    /**
     * The file is verified again just before it is written into the session, because it may have
     * changed on disk since candidate().
     */
    static int stageInstall(Context c, File apk, Release release) throws Exception {
        verify(c, apk, release);
        return session(c, apk, release.bytes);
    }

    /**
     * Creates a full-install session for this package with user action required and records it as
     * owned with kind "self". It streams the APK as base.apk, then commits with a callback to
     * UpdateResultActivity. If anything fails before commit, finally abandons the session.
     */
    static int session(Context c, File apk, long bytes) throws Exception {
        PackageInstaller i = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(c.getPackageName()); p.setSize(bytes);
        p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        // Reclaim all app-owned leftover sessions before consuming space.
        sweep(i); int id = i.createSession(p); boolean committed = false; own(c, id, "self");
        try { try (PackageInstaller.Session s = i.openSession(id); InputStream in = new FileInputStream(apk)) {
                try (OutputStream out = s.openWrite("base.apk", 0, bytes)) { byte[] b = new byte[32768]; int n; while ((n = in.read(b)) != -1) out.write(b, 0, n); s.fsync(out); }
                // The session id in the action lets bound() match the result; as the request code
                // it keeps each session's PendingIntent separate.
                Intent result = new Intent(c, UpdateResultActivity.class).setAction("launcher.update.result." + id);
                PendingIntent callback = PendingIntent.getActivity(c, id, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                s.commit(callback.getIntentSender()); committed = true; return id; }
        } finally { if (!committed) i.abandonSession(id); }
    }

    static void show(Activity a) { show(a, false); }
    /**
     * With offer true the install prompt opens at once, as foreground() requests. Otherwise, on
     * API 33+, notification permission is requested only once, because "notify-asked" is saved
     * before the request.
     */
    static void show(Activity a, boolean offer) {
        LinearLayout p = new LinearLayout(a); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(28, 20, 28, 16);
        TextView info = new TextView(a);
        info.setText("One launcher contains Front, Home and Work. Theme checks run about every six hours when Android permits; code checks run at most once daily while the launcher is used.\n\nInstalling code needs your approval in Android. If Android requests permission to install from this launcher, you decide whether to allow it. No permission is requested on launch.\n\n" + prefs(a).getString("status", "No update check yet."));
        p.addView(info); Button check = new Button(a); check.setText("Check for update"); p.addView(check);
        Button install = new Button(a); install.setText("Install available update"); p.addView(install);
        check.setOnClickListener(v -> {
            if (!ACTIVE.compareAndSet(false, true)) return; // Avoid overlapping network checks.
            info.setText("Checking release service…"); Context app = a.getApplicationContext();
            // The result is posted to the UI thread and dropped if the activity has been destroyed
            // by then.
            WORKER.execute(() -> { try { String result = check(app); a.runOnUiThread(() -> { if (!a.isDestroyed()) info.setText(result); });
            } finally { ACTIVE.set(false); }});
        });
        install.setOnClickListener(v -> offer(a, info, false));
        panel = new AlertDialog.Builder(a).setTitle("Launcher updates").setView(p).setPositiveButton("Close", null).show();
        // Clears panel only if it still points at this dialog, so closing an older dialog does not
        // clear a newer one.
        panel.setOnDismissListener(d -> { if (panel == d) panel = null; });
        if (offer) offer(a, info, true);
        else if (Build.VERSION.SDK_INT >= 33 && a.checkSelfPermission(NOTIFY) != PackageManager.PERMISSION_GRANTED
                && !prefs(a).getBoolean("notify-asked", false)) {
            prefs(a).edit().putBoolean("notify-asked", true).apply();
            a.requestPermissions(new String[]{NOTIFY}, NOTICE);
        }
    }

    static void offer(Activity a, TextView info, boolean dismissible) {
        // The saved manifest is checked against the version installed now; if it is missing,
        // invalid or no longer newer, the constructor throws and the user is told to check first.
        Release r; try { r = new Release(prefs(a).getString("release", ""), a.getPackageName(), installed(a)); } catch (Exception e) { info.setText("No valid newer release is saved. Check for updates first."); return; }
        AlertDialog.Builder prompt = new AlertDialog.Builder(a).setTitle("Install launcher " + r.name + "?").setMessage("This updates all three pages together. Android will ask you to confirm the installation. Your current app and saved choices remain if you cancel. The release service must be activated before new downloads are available.")
                .setNegativeButton("Cancel", null).setPositiveButton("Continue", (d, w) -> {
            // Without install-source permission the user is sent to Android's per-app setting and
            // must tap Install again after returning.
            if (!a.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(a).setTitle("Allow this update source?")
                        .setMessage("Android requires your explicit permission for this launcher to request app updates. Open its setting, choose whether to allow it, then return and tap Install available update. You can leave it disabled.")
                        .setNegativeButton("Cancel", null).setPositiveButton("Open Android setting", (x, y) -> {
                            try { a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName()))); } catch (ActivityNotFoundException missing) { info.setText("Android install-source settings are unavailable on this device."); }
                        }).show();
                return;
            }
            if (!ACTIVE.compareAndSet(false, true)) return; // Prevent duplicate downloads/installers.
            info.setText("Downloading and verifying signed update…");
            Context app = a.getApplicationContext();
            WORKER.execute(() -> {
                try {
                    // pending() stores the version and posts the notification before staging, so
                    // foreground() can offer again if the installer is left unfinished.
                    File f = candidate(app, r); pending(app, r);
                    stageInstall(app, f, r);
                    a.runOnUiThread(() -> { if (!a.isDestroyed()) info.setText("Update handed to Android. Confirm or cancel in its installer; installation is not yet confirmed."); });
                } catch (Exception e) {
                    a.runOnUiThread(() -> { if (!a.isDestroyed()) info.setText("Update could not be verified or started. Installed pages and settings are unchanged. Retry later."); });
                } finally { ACTIVE.set(false); }
            });
        });
        // Stores the dismissed version so awaiting() stops offering it, then closes the panel.
        if (dismissible) prompt.setNeutralButton("Not now", (d, w) -> { dismiss(a, r.version); if (panel != null) panel.dismiss(); });
        prompt.show();
    }

    static void pending(Context c, Release r) {
        // commit() writes synchronously. Clearing "dismissed" lets a newly pending version be
        // offered even if an earlier one was declined.
        prefs(c).edit().putLong("pending", r.version).remove("dismissed").commit();
        notice(c, r);
    }

    static Release awaiting(Context c) {
        // Returns a release to offer again only when all of these hold: the pending version is
        // still newer than installed, the saved manifest has that version, it was not dismissed,
        // and update.apk has the expected size. Example: pending 42 with installed 42 clears the
        // pending state and returns null.
        SharedPreferences p = prefs(c); long v = p.getLong("pending", 0); if (v == 0) return null;
        try {
            long current = installed(c); if (current >= v) { clearPending(c); return null; }
            Release r = new Release(p.getString("release", ""), c.getPackageName(), current);
            if (r.version != v || p.getLong("dismissed", 0) == v || new File(new File(c.getFilesDir(), "launcher-release"), "update.apk").length() != r.bytes) return null;
            return r;
        } catch (Exception e) { return null; }
    }

    static void clearPending(Context c) { prefs(c).edit().remove("pending").remove("notified").remove("dismissed").commit(); c.getSystemService(NotificationManager.class).cancel(NOTICE); }
    static void dismiss(Context c, long version) { prefs(c).edit().putLong("dismissed", version).commit(); c.getSystemService(NotificationManager.class).cancel(NOTICE); }
    /**
     * Posts the notice again and opens the dialog with the offer, unless a job is running or a
     * panel is already showing.
     */
    static void foreground(Activity a) { Release r = awaiting(a); if (r == null) return; notice(a, r); if (!ACTIVE.get() && (panel == null || !panel.isShowing())) show(a, true); }

    static void notice(Context c, Release r) {
        // Skipped when this version was already notified, or on API 33+ without notification
        // permission.
        if (prefs(c).getLong("notified", 0) == r.version || Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(NOTIFY) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager m = c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(CHANNEL, "Launcher updates", NotificationManager.IMPORTANCE_DEFAULT));
        // Immutable intent that opens FullscreenDashboard with the REOFFER action.
        PendingIntent open = PendingIntent.getActivity(c, NOTICE, new Intent(c, FullscreenDashboard.class).setAction(REOFFER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        m.notify(NOTICE, new Notification.Builder(c, CHANNEL).setSmallIcon(c.getApplicationInfo().icon)
                .setContentTitle("Launcher update downloaded").setContentText("Tap to install " + r.name)
                .setContentIntent(open).setAutoCancel(true).build());
        // The version is recorded only after the notification is posted, so a failed post is tried
        // again later.
        prefs(c).edit().putLong("notified", r.version).commit();
    }

    static final class Release {
        final String pkg, sha, name, url, raw; final long version, bytes;
        Release(String text, String expectedPackage, long installedVersion) throws Exception {
            // The size is measured in UTF-8 bytes against the same 32768 limit that fetch uses for
            // the manifest.
            if (text.getBytes(StandardCharsets.UTF_8).length > 32768) throw new IOException("Manifest too large");
            JSONObject j = new JSONObject(text);
            if (j.getInt("schema") != 1 || !DEVICE.equals(j.getString("device"))) throw new IOException("Wrong release channel");
            pkg = j.getString("package"); version = j.getLong("versionCode"); bytes = j.getLong("bytes");
            sha = j.getString("sha256"); name = j.getString("versionName"); url = j.getString("url"); raw = text;
            // Example: bytes 512 fails the 1024 minimum. The name "v1.2 beta" passes, but "v1/2"
            // fails because "/" is not in the allowed set. The version must also fit in an int.
            if (!expectedPackage.equals(pkg) || version <= installedVersion || version > Integer.MAX_VALUE || bytes < 1024 || bytes > MAX_APK
                    || !sha.matches("[0-9a-f]{64}") || !name.matches("[A-Za-z0-9 ._-]{1,40}")) throw new IOException("No valid newer release");
            // For version 42 the URL must equal ROOT + "tablet/releases/42-" + sha + ".apk", so
            // the file path is tied to both the version and the hash.
            if (!url.equals(ROOT + DEVICE + "/releases/" + version + "-" + sha + ".apk")) throw new IOException("Release source rejected");
        }
    }

    /**
     * The step after a companion install in a chain: the launcher's own saved release, fetched,
     * verified and staged as offer() does. It ends the hold that the chain kept.
     */
    static final java.util.function.Consumer<Context> NEXT = c -> {
        try {
            Release r = new Release(prefs(c).getString("release", ""), c.getPackageName(), installed(c));
            File f = candidate(c, r); pending(c, r); stageInstall(c, f, r);
        } catch (Exception e) {
            // No activity is attached here, so a failure is only recorded as status text for
            // show().
            prefs(c).edit().putString("status", "Update could not be verified or started. Installed pages and settings are unchanged. Retry later.").apply();
        } finally { ACTIVE.set(false); }
    };

    /**
     * A result is accepted only when its action names the session it reports and that session is
     * the one this app started and still owns: result.<id> for the launcher, companion.<id> for
     * a companion.
     */
    static boolean bound(Context c, String action, int sessionId) {
        // A null action or a negative id never matches.
        if (action == null || sessionId < 0) return false;
        if (action.equals("launcher.update.result." + sessionId)) return bound(c, sessionId, new String[]{"self"});
        return action.equals("launcher.update.companion." + sessionId) && bound(c, sessionId, new String[]{"companion"});
    }

    /** The owned session must be this one and of one of the kinds. It need not exist any more. */
    static boolean bound(Context c, int sessionId, String[] kinds) {
        SharedPreferences p = prefs(c);
        // With no session stored the default -1 never equals a valid id, and an empty kind matches
        // none of the kinds passed in.
        return sessionId >= 0 && p.getInt("session", -1) == sessionId
                && java.util.Arrays.asList(kinds).contains(p.getString("session-kind", ""));
    }

    /**
     * A self-update that was cancelled or refused is not offered again on resume; the message
     * sends the user to Apps > Launcher updates to retry.
     */
    static void selfResult(Context c, int result) {
        long version = prefs(c).getLong("pending", 0);
        // STATUS_PENDING_USER_ACTION keeps the offer, because a final result is still to come.
        if (version != 0 && result != PackageInstaller.STATUS_SUCCESS && result != PackageInstaller.STATUS_PENDING_USER_ACTION)
            dismiss(c, version);
    }

    /**
     * An automatic step that did not install leaves the rest of the chain to the user, so its later
     * results are shown rather than only recorded.
     */
    static void companionResult(Context c, int result, boolean automatic) {
        // Removing "chain-auto" marks the chain as no longer automatic.
        if (automatic && result != PackageInstaller.STATUS_SUCCESS) prefs(c).edit().remove("chain-auto").commit();
    }

    /** The session stays owned while Android's confirmation is open; its final result follows. */
    static void parked(Context c, int sessionId, Intent confirm) {
        // Only the status text changes; session ownership stays as recorded.
        prefs(c).edit().putString("status", "Update waiting for your confirmation in Android's installer.").apply();
    }

    /** Ends the install hold: no session is owned any more and other update work may run. */
    static void release(Context c) { own(c, -1); ACTIVE.set(false); }

    /** Records the install session this app started; -1 records that none is owned. */
    static void own(Context c, int sessionId) { own(c, sessionId, "self"); }
    static void own(Context c, int sessionId, String kind) {
        // commit() writes the owner synchronously before session() writes the APK. A negative id
        // stores an empty kind, so bound() matches nothing.
        prefs(c).edit().putInt("session", sessionId).putString("session-kind", sessionId < 0 ? "" : kind).commit();
    }

    /** Appended to the self-update message: nothing once Meals is installed, else how to get it. */
    static String mealsState(Context c) {
        // Appends a space and MISSING when MealsDoorActivity.installed returns a negative value.
        return MealsDoorActivity.installed(c) < 0 ? " " + MealsDoorActivity.MISSING : "";
    }
}
