/*
 * Answers dashboard page broadcasts. It checks the request, hands the work to a single background
 * thread, and replies through the ResultReceiver the caller sent. The worker first runs
 * ensureJobs, then snapshot, which reads the widget choice from selection and a fingerprint from
 * revision. If the fingerprint equals the revision the caller already has, the reply only says
 * "unchanged"; otherwise it carries the widget's RemoteViews and a PendingIntent for its options
 * screen. Every path that calls goAsync also finishes the pending broadcast, including a full
 * queue and a failed build.
 */
package com.bravonor.frontpage.tablet;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DashboardBridge {
    static final int PROTOCOL = 1;
    static final String ACTION = "com.example.widgets.DASHBOARD_PAGE";
    static final String PERMISSION = "com.example.widgets.permission.THEME_REFRESH";
    static final String HOST = "com.example.frontpage.tablet";
    /**
     * One worker thread with room for three waiting tasks: a fifth request that arrives while one
     * runs and three wait is refused by AbortPolicy, and handle turns that into a "refreshing"
     * reply. The thread is a daemon, so it does not keep the process alive.
     */
    static final ExecutorService WORKER =
            new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(3), r -> {
                        Thread t = new Thread(r, "dashboard-snapshot");
                        t.setDaemon(true);
                        return t;
                    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Set to true each time ensureJobs completes, including on the first call.
     */
    static boolean jobsReady;

    static synchronized void ensureJobs(Context c) {
        FrontArtJob.schedule(c);
        FrontWeatherJob.ensure(c);
        // The first art fetch is requested once; the flag is only set when the request was accepted.
        SharedPreferences initial = c.getSharedPreferences("launcher-initial-front", Context.MODE_PRIVATE);
        // The flag stays unset when refresh returns false, so the request is tried again on the
        // next call.
        if (!initial.getBoolean("requested", false) && FrontArtJob.refresh(c))
            initial.edit().putBoolean("requested", true).apply();
        // Refreshes the unified pages once for every installed package version.
        long version = -1;
        // If the package lookup fails, version stays -1 and the refresh below is skipped.
        try {
            version = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) {}
        SharedPreferences theme = c.getSharedPreferences("launcher-theme-refresh", Context.MODE_PRIVATE);
        // The stored default is 0, so the first run with a real version code refreshes once. After
        // that it refreshes only when the code differs from the saved one.
        if (version > 0 && theme.getLong("version", 0) != version) {
            UnifiedPages.refresh(c);
            theme.edit().putLong("version", version).apply();
        }
        jobsReady = true;
    }

    static ResultReceiver reply(Intent i) {
        // Returns null when the extra is missing or is not a ResultReceiver. This lets valid
        // reject the request instead of failing later on send.
        Parcelable value = i.getParcelableExtra("reply");
        return value instanceof ResultReceiver ? (ResultReceiver) value : null;
    }

    static <T extends Parcelable> T parcel(Bundle b, String key, Class<T> type) {
        // Typed read from a Bundle that gives null, not a ClassCastException, when the value is
        // absent or of another class.
        Parcelable value = b.getParcelable(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    static boolean valid(Intent i) {
        if (i == null || !ACTION.equals(i.getAction())
                || !HOST.equals(i.getStringExtra("host"))) return false;
        // Missing extras default to 0, which fails the 80 to 2400 range. For example, 2400 passes
        // and 2401 does not. An empty token passes; a missing one or one longer than 80 characters
        // does not.
        int w = i.getIntExtra("width", 0), h = i.getIntExtra("height", 0);
        String token = i.getStringExtra("token");
        return w >= 80 && w <= 2400 && h >= 80 && h <= 2400
                && token != null && token.length() <= 80 && reply(i) != null;
    }

    // Builds the snapshot off the main thread and answers through the caller's ResultReceiver.
    // Malformed page requests are consumed without a reply.
    static boolean handle(BroadcastReceiver owner, Context context, Intent i) {
        // Returning false leaves other actions to the caller. From here on, the request is
        // consumed, even when it is malformed.
        if (i == null || !ACTION.equals(i.getAction())) return false;
        if (!valid(i)) return true;
        Context c = context.getApplicationContext();
        ResultReceiver reply = reply(i);
        String token = i.getStringExtra("token");
        // Keeps the broadcast alive past onReceive until finish is called in the worker's finally
        // block or in the rejection path.
        BroadcastReceiver.PendingResult pending = owner.goAsync();
        try {
            WORKER.execute(() -> {
                try {
                    ensureJobs(c);
                    Bundle result = snapshot(c,
                            i.getIntExtra("width", 0), i.getIntExtra("height", 0),
                            i.getStringExtra("revision"));
                    // The token is echoed so the caller can match this reply to its request.
                    result.putString("token", token);
                    // Result code 0 carries a snapshot; code 1 carries an "error" string instead.
                    reply.send(0, result);
                } catch (Exception failure) {
                    Bundle result = new Bundle();
                    result.putString("token", token);
                    result.putString("error", "Page unavailable. Retry from Apps.");
                    // A failed send is ignored, so the finally block still finishes the pending
                    // broadcast.
                    try { reply.send(1, result); } catch (RuntimeException ignored) {}
                } finally {
                    if (pending != null) pending.finish();
                }
            });
        } catch (RejectedExecutionException busy) {
            Bundle result = new Bundle();
            result.putString("token", token);
            result.putString("error", "Page is refreshing. Retry shortly.");
            try { reply.send(1, result); } catch (RuntimeException ignored) {}
            finally { if (pending != null) pending.finish(); }
        }
        return true;
    }

    static int selection(Context c) {
        // Uses the saved widget if it is still placed, otherwise the first placed one, otherwise
        // the dashboard id. For example, with ids [12, 7] and saved 5 it returns 12.
        int[] ids = AppWidgetManager.getInstance(c).getAppWidgetIds(
                new ComponentName(c, FrontWidget.class));
        int saved = c.getSharedPreferences("dashboard-state", Context.MODE_PRIVATE)
                .getInt("widget", FullscreenDashboard.DASHBOARD_ID);
        for (int id : ids) if (id == saved) return saved;
        return ids.length == 0 ? FullscreenDashboard.DASHBOARD_ID : ids[0];
    }

    // Fingerprint of the viewport, the selected widget, the current minute and every
    // preference file's contents.
    static String revision(Context c, int width, int height, int widget) {
        // The minute bucket makes the revision change at least once a minute, so clock text in the
        // views gets rebuilt.
        long minute = System.currentTimeMillis() / 60000L;
        StringBuilder out = new StringBuilder("1:")
                .append(width).append(':').append(height).append(':')
                .append(widget).append(':').append(minute);
        File[] files = new File(c.getApplicationInfo().dataDir, "shared_prefs")
                .listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            // Sorting by name keeps the order stable, so equal contents always give an equal
            // string.
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) {
                // The preferences name is the file name with ".xml" removed, which is what
                // getSharedPreferences expects.
                String name = f.getName().replaceFirst("\\.xml$", "");
                out.append('|').append(name).append(':')
                        .append(c.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().hashCode());
            }
        }
        return out.toString();
    }

    static Bundle snapshot(Context c, int width, int height, String previous) {
        // Repeats the range check from valid, because snapshot can be called without it.
        if (width < 80 || height < 80 || width > 2400 || height > 2400)
            throw new IllegalArgumentException("Unsupported viewport");
        int widget = selection(c);
        String revision = revision(c, width, height, widget);
        Bundle result = new Bundle();
        result.putInt("protocol", PROTOCOL);
        result.putString("revision", revision);
        result.putInt("widget", widget);
        // An unchanged reply has no views and no options; the caller keeps what it already has.
        if (revision.equals(previous)) { result.putBoolean("unchanged", true); return result; }

        // Equal min and max sizes make the widget build for exactly this viewport.
        Bundle size = new Bundle();
        size.putInt("appWidgetMinWidth", width);
        size.putInt("appWidgetMaxWidth", width);
        size.putInt("appWidgetMinHeight", height);
        size.putInt("appWidgetMaxHeight", height);
        RemoteViews views = FrontWidget.build(c, widget, size);
        // The open-fullscreen control is hidden, since the page is already shown full screen.
        views.setViewVisibility(R.id.open_fullscreen, View.GONE);
        result.putParcelable("views", views);
        // The per-widget data URI, together with the widget id used as request code, keeps
        // PendingIntents for different widgets from being merged. FLAG_UPDATE_CURRENT swaps in the
        // latest extras.
        Intent config = new Intent(c, FrontConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
                .putExtra("widget", widget)
                .setData(Uri.parse("launcher-options://" + c.getPackageName() + '/' + widget));
        Bundle activityOptions = null;
        // On SDK 35 and above, the options allow the creator's background-activity-start
        // permission when the PendingIntent is sent; below that, no options are passed.
        if (Build.VERSION.SDK_INT >= 35) {
            activityOptions = ActivityOptions.makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle();
        }
        result.putParcelable("options", PendingIntent.getActivity(c, widget, config,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, activityOptions));
        return result;
    }
}
