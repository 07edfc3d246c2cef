/*
 * Keeps cached weather in a private preferences file current through JobScheduler and formats it
 * for widgets. An hourly persisted job and a one-shot manual job both run onStartJob, which
 * fetches on a worker thread, stores temperature, code, day, observed and failed, then redraws the
 * three widget providers. The entry points throttle through the stored attempt and observed times,
 * and the launcher stamp keeps the jobs wanted for a day without any placed widget.
 */
package com.bravonor.frontpage.tablet;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.bravonor.frontpage.tablet.pages.home.FamilyWidget;
import com.bravonor.frontpage.tablet.pages.work.WorkWidget;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public final class FrontWeatherJob extends JobService {
	private static final int PERIODIC = 4301;
	private static final int MANUAL = 4302;
	private static final long HOUR = 60L * 60L * 1_000L;
	/**
	 * Static, so fetches from the periodic job, the manual job and any service instance run one at
	 * a time.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Maps a job id to its worker; once onStopJob has removed the entry, the worker's finally
	 * skips jobFinished.
	 */
	private final ConcurrentHashMap<Integer, Thread> workers = new ConcurrentHashMap<>();

	public static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("front-weather", MODE_PRIVATE);
	}

	static void schedule(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// A periodic job that is already pending is left alone, so repeated calls do not restart
		// its hourly timing.
		if (scheduler.getPendingJob(PERIODIC) == null) {
			JobInfo job = new JobInfo.Builder(PERIODIC, new ComponentName(context,
				FrontWeatherJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setPeriodic(HOUR).setPersisted(true).build();
			scheduler.schedule(job);
		}
	}

	public static boolean refresh(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		JobInfo job = new JobInfo.Builder(MANUAL, new ComponentName(context,
			FrontWeatherJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
		return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
	}

	public static void ensure(Context context) {
		schedule(context);
		long attempt = prefs(context).getLong("attempt", 0L);
		// A zero attempt means no try yet and always leads to a refresh; otherwise this path
		// requests a manual run at most once an hour.
		if (attempt != 0 && System.currentTimeMillis() - attempt < HOUR) return;
		refresh(context);
	}

	static boolean placed(Context context, Class<?> provider) {
		return context.getSystemService(AppWidgetManager.class).getAppWidgetIds(
			new ComponentName(context, provider)).length > 0;
	}

	static boolean active(Context context) {
		long launcher = prefs(context).getLong("launcher", 0L);
		long now = System.currentTimeMillis();
		return placed(context, FrontWidget.class) || placed(context, FamilyWidget.class)
			|| placed(context, WorkWidget.class)
			|| launcher > 0 && now >= launcher && now - launcher < 24L * HOUR;
	}

	public static void freshen(Context context) {
		SharedPreferences prefs = prefs(context);
		long now = System.currentTimeMillis();
		long launcher = prefs.getLong("launcher", 0L);
		long observed = prefs.getLong("observed", 0L);
		long attempt = prefs.getLong("attempt", 0L);
		// The stamp is rewritten only when it is missing, in the future or at least an hour old,
		// which avoids a preferences write on every call.
		if (launcher <= 0 || now < launcher || now - launcher >= HOUR)
			prefs.edit().putLong("launcher", now).apply();
		schedule(context);
		// Skips the fetch while the reading is under 45 minutes old (HOUR * 3 / 4 = 2_700_000 ms)
		// or an attempt began within the last 15 minutes.
		if (observed > 0 && observed <= now && now - observed < HOUR * 3L / 4)
			return;
		if (attempt > 0 && now >= attempt && now - attempt < 15L * 60 * 1_000)
			return;
		refresh(context);
	}

	public static void cancel(Context context) {
		// Jobs stay scheduled while any widget is placed or the launcher was seen within a day.
		if (active(context)) {
			return;
		}
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		scheduler.cancel(PERIODIC);
		scheduler.cancel(MANUAL);
	}

	public static String[] display(Context context) {
		SharedPreferences prefs = prefs(context);
		long observed = prefs.getLong("observed", 0L);
		long now = System.currentTimeMillis();
		if (FrontWeatherData.expired(observed, now))
			return new String[] {"--", "Unavailable"};
		String value = FrontWeatherData.symbol(prefs.getInt("code", -1), prefs.getBoolean("day", true))
			+ " " + Math.round(prefs.getFloat("temperature", 0f)) + "°F";
		// Stale takes priority over failed: a reading more than two hours old shows Stale even
		// after a failed fetch, while a newer one after a failure shows Saved.
		String label = (FrontWeatherData.stale(observed, now) ? "Stale "
			: prefs.getBoolean("failed", false) ? "Saved " : "As of ")
			+ DateFormat.getTimeFormat(context).format(new Date(observed));
		return new String[] {value, label};
	}

	@Override
	public boolean onStartJob(JobParameters parameters) {
		Thread thread = new Thread(() -> {
			try {
			synchronized (LOCK) {
			if (Thread.currentThread().isInterrupted()) return;
			if (!active(this)) {
				return;
			}
			SharedPreferences prefs = prefs(this);
			long now = System.currentTimeMillis();
			long attempt = prefs.getLong("attempt", 0L);
			// The attempt is recorded before fetching, so a failed or hanging fetch still blocks
			// another try for 15 minutes; an attempt of zero gives a large difference and passes.
			if (now >= attempt && now - attempt < 15L * 60 * 1_000) return;
			prefs.edit().putLong("attempt", now).apply();
			try {
				FrontWeatherData current = FrontWeatherData.fetch();
				if (Thread.currentThread().isInterrupted()) return;
				prefs.edit().putFloat("temperature", (float) current.temperature)
					.putInt("code", current.code).putBoolean("day", current.day)
					.putLong("observed", current.observed).putBoolean("failed", false)
					.apply();
			} catch (Exception error) {
				if (Thread.currentThread().isInterrupted()) return;
				// The previous reading is kept and only the failed flag changes, which display
				// shows as Saved.
				prefs.edit().putBoolean("failed", true).apply();
			}
			}
			// Widgets are redrawn outside the lock; an early return above skips the redraw but
			// still reaches finally.
			if (Thread.currentThread().isInterrupted()) return;
			FrontWidget.updateAll(this);
			FamilyWidget.updateAll(this);
			WorkWidget.updateAll(this);
			} finally {
				// The two-argument remove succeeds only while this thread is still registered;
				// false asks JobScheduler not to reschedule.
				if (workers.remove(parameters.getJobId(), Thread.currentThread()))
					jobFinished(parameters, false);
			}
		}, "front-weather");
		workers.put(parameters.getJobId(), thread);
		thread.start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters parameters) {
		Thread thread = workers.remove(parameters.getJobId());
		if (thread != null) thread.interrupt();
		return false;
	}
}
