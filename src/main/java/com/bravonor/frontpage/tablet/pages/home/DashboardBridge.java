/*
 * Serves the home page to another app through a broadcast. handle checks the request and then, on
 * a single background thread, schedules the art and weather jobs, renders the selected
 * FamilyWidget at the requested size and replies through the caller's ResultReceiver. Each reply
 * echoes the caller's token. A revision string fingerprints the inputs, so a caller that already
 * holds the current revision gets a short unchanged reply instead of new views.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.widget.RemoteViews;

import com.bravonor.frontpage.tablet.R;

final class DashboardBridge {
    static final String ACTION = "com.bravonor.widgets.HOME_DASHBOARD_PAGE";
    static final String PERMISSION = "com.bravonor.widgets.permission.THEME_REFRESH";
    static final String HOST = "com.bravonor.frontpage.tablet";
    static final int PROTOCOL = 1;
    /**
     * The pool has one thread and a queue of three. A fifth request that arrives while one runs
     * and three wait is rejected, and handle answers it as busy instead of blocking.
     */
    static final java.util.concurrent.ExecutorService WORKER =
            new java.util.concurrent.ThreadPoolExecutor(1, 1, 20, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<>(3), runnable -> {
                Thread thread = new Thread(runnable, "dashboard-snapshot");
                thread.setDaemon(true);
                return thread;
            }, new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
    static boolean jobsReady;

    /**
     * Runs on every request. The one-time initial refresh is marked done only after
     * ArtJob.refresh reports success, so a failed attempt is retried on the next call.
     */
    static synchronized void ensureJobs(Context applicationContext) {
        ArtJob.schedule(applicationContext);
        HomeWeatherJob.ensure(applicationContext);
        android.content.SharedPreferences marker = applicationContext.getSharedPreferences("launcher-initial-home", Context.MODE_PRIVATE);
        // The marker is kept in shared preferences, so the initial manual refresh is requested
        // once for the app's stored data, not once per process.
        if (!marker.getBoolean("requested", false) && ArtJob.refresh(applicationContext))
            marker.edit().putBoolean("requested", true).apply();
        jobsReady = true;
    }

    static ResultReceiver reply(Intent intent) {
        Object value = intent.getParcelableExtra("reply");
        // A missing extra, or one of another type, gives null, and valid then treats the request
        // as invalid.
        return value instanceof ResultReceiver ? (ResultReceiver) value : null;
    }

    static <T extends Parcelable> T parcel(Bundle bundle, String key, Class<T> type) {
        Parcelable value = bundle.getParcelable(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    static boolean valid(Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction()) || !HOST.equals(intent.getStringExtra("host"))) return false;
        // A missing width or height defaults to 0 and fails the 80 to 2400 range check. The
        // revision extra is optional.
        int width = intent.getIntExtra("width", 0), height = intent.getIntExtra("height", 0);
        String token = intent.getStringExtra("token");
        return width >= 80 && width <= 2400 && height >= 80 && height <= 2400 && token != null && token.length() <= 80
                && reply(intent) != null;
    }

    static boolean handle(android.content.BroadcastReceiver receiver, Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return false;
        // A request with this action but bad extras is consumed without any reply, because there
        // may be no receiver to answer.
        if (!valid(intent)) return true;
        Context applicationContext = context.getApplicationContext();
        ResultReceiver callback = reply(intent);
        String token = intent.getStringExtra("token");
        // goAsync keeps the broadcast open after this method returns. Every path below, including
        // rejection, calls finish.
        android.content.BroadcastReceiver.PendingResult result = receiver.goAsync();
        try {
            WORKER.execute(() -> {
                try {
                    ensureJobs(applicationContext);
                    Bundle response = snapshot(applicationContext, intent.getIntExtra("width", 0),
                            intent.getIntExtra("height", 0), intent.getStringExtra("revision"));
                    response.putString("token", token);
                    // Result code 0 carries the snapshot and code 1 carries an error text. If
                    // sending the failure reply also throws, it is dropped.
                    callback.send(0, response);
                } catch (Exception ignored) {
                    Bundle failure = new Bundle();
                    failure.putString("token", token);
                    failure.putString("error", "Page unavailable. Retry from Apps.");
                    try { callback.send(1, failure); } catch (RuntimeException ipcGone) { }
                } finally { if (result != null) result.finish(); }
            });
        } catch (java.util.concurrent.RejectedExecutionException busy) {
            Bundle failure = new Bundle();
            failure.putString("token", token);
            failure.putString("error", "Page is refreshing. Retry shortly.");
            try { callback.send(1, failure); } catch (RuntimeException ignored) {
            } finally { if (result != null) result.finish(); }
        }
        return true;
    }

    static int selection(Context context) {
        int[] active = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, FamilyWidget.class));
        int requested = context.getSharedPreferences("home-dashboard-state", Context.MODE_PRIVATE)
                .getInt("widget", FullscreenDashboard.DASHBOARD_ID);
        // The stored choice is used only while that widget still exists. Otherwise the first
        // active widget is used, or the dashboard id when there are none. With active ids 12 and
        // 40, a stored 40 gives 40 and a stored 7 gives 12.
        for (int id : active) if (id == requested) return requested;
        return active.length == 0 ? FullscreenDashboard.DASHBOARD_ID : active[0];
    }

    static String revision(Context context, int width, int height, int selected) {
        StringBuilder source = new StringBuilder(PROTOCOL + ":" + width + ":" + height + ":" + selected
                + ":" + (System.currentTimeMillis() / 60_000L));
        // Each preferences file in the app's data folder adds its name and a hash of its contents,
        // so a change to any saved setting alters the revision. Sorting the files by name keeps
        // the string stable between calls.
        java.io.File[] prefs = new java.io.File(context.getApplicationInfo().dataDir, "shared_prefs")
                .listFiles((dir, name) -> name.endsWith(".xml"));
        if (prefs != null) {
            java.util.Arrays.sort(prefs, java.util.Comparator.comparing(java.io.File::getName));
            for (java.io.File file : prefs) {
                String name = file.getName().replaceFirst("\\.xml$", "");
                source.append('|').append(name).append(':')
                        .append(context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().hashCode());
            }
        }
        return source.toString();
    }

    static Bundle snapshot(Context context, int width, int height, String acceptedRevision) {
        if (width < 80 || height < 80 || width > 2400 || height > 2400)
            throw new IllegalArgumentException("Unsupported viewport");
        int selected = selection(context);
        String current = revision(context, width, height, selected);
        Bundle response = new Bundle();
        response.putInt("protocol", PROTOCOL);
        response.putString("revision", current);
        response.putInt("widget", selected);
        // The caller already has these inputs rendered, so building the views and the intent is
        // skipped.
        if (current.equals(acceptedRevision)) {
            response.putBoolean("unchanged", true);
            return response;
        }
        Bundle options = new Bundle();
        // Setting equal minimum and maximum sizes makes FamilyWidget lay out for exactly the
        // caller's viewport.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        RemoteViews views = FamilyWidget.build(context, selected, options);
        views.setViewVisibility(R.id.home_open_fullscreen, android.view.View.GONE);
        response.putParcelable("views", views);
        // The request code and the per-widget data URI keep each widget's PendingIntent separate,
        // so FLAG_UPDATE_CURRENT updates only that widget's. On API 35 and later, the creator also
        // allows background activity starts, so the receiving app can launch it.
        response.putParcelable("options", PendingIntent.getActivity(context, selected,
                new Intent(context, WidgetConfigActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, selected)
                        .putExtra("widget", selected)
                        .setData(Uri.parse("launcher-options://" + context.getPackageName() + "/" + selected)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                Build.VERSION.SDK_INT >= 35
                        ? ActivityOptions.makeBasic()
                        .setPendingIntentCreatorBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        .toBundle() : null));
        return response;
    }
}
