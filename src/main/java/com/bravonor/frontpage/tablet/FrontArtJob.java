/*
 * Runs artwork refreshes as JobScheduler jobs: a persisted periodic job every six hours and a
 * one-off manual job, both handled by onStartJob on a named worker thread. The worker holds a
 * process-wide lock while ThemeClient.refresh fetches through the fetcher and commits the result
 * for the theme read when the run began, then redraws every FrontWidget instance. Workers are
 * tracked by job id so onStopJob can interrupt them. Only the thread still registered calls
 * jobFinished, and a failure records a status and asks for a reschedule.
 */
package com.bravonor.frontpage.tablet;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public final class FrontArtJob extends JobService {
	private static final int PERIODIC = 4201, MANUAL = 4202;
	private static final Object DOWNLOAD_LOCK = new Object();
	/**
	 * Resolves the selected theme at each call, not when the service is created.
	 */
	ThemeClient.Fetcher fetcher = (path, limit) -> ThemeClient.https(ThemeSelection.get(this), path, limit);
	private final ConcurrentHashMap<Integer, Thread> workers = new ConcurrentHashMap<>();
	static void schedule(Context c) {
		JobScheduler s = c.getSystemService(JobScheduler.class);
		// Schedules only when none is pending, so repeated calls do not restart the six-hour
		// period.
		if(s.getPendingJob(PERIODIC) == null) s.schedule(new JobInfo.Builder(PERIODIC, new ComponentName(c, FrontArtJob.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6 * 3600000L).setPersisted(true).build());
	}
	/**
	 * A bundled local theme needs no network. Reusing the MANUAL id replaces any pending manual
	 * job. Returns true only when the job was accepted, not when it ran.
	 */
	static boolean refresh(Context c) { return c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(MANUAL, new ComponentName(c, FrontArtJob.class))
			.setRequiredNetworkType(BundledThemes.local(ThemeSelection.get(c)) ? JobInfo.NETWORK_TYPE_NONE : JobInfo.NETWORK_TYPE_ANY)
			.setMinimumLatency(0).setBackoffCriteria(30 * 60000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build()) == JobScheduler.RESULT_SUCCESS; }
	static void cancel(Context c) {
		JobScheduler s = c.getSystemService(JobScheduler.class);
		s.cancel(PERIODIC);
		s.cancel(MANUAL);
	}
	@Override public boolean onStartJob(JobParameters p) {
		Thread t = new Thread(() -> {
			String requested = ThemeSelection.get(this);
			boolean reschedule = false;
			try {
				// Checked after acquiring the lock, because onStopJob may interrupt this thread
				// while another worker holds the lock.
				synchronized(DOWNLOAD_LOCK) { if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
					ThemeClient.refresh(fetcher, s -> ThemeSelection.commit(this, requested, s)); }
				AppWidgetManager m = AppWidgetManager.getInstance(this);
				new FrontWidget().onUpdate(this, m, m.getAppWidgetIds(new ComponentName(this, FrontWidget.class)));
			} catch(Exception e) { reschedule = true; getSharedPreferences("front-art", MODE_PRIVATE).edit()
					.putString("status", "Refresh unavailable; keeping saved artwork").apply(); } finally { if(workers.remove(p.getJobId(), Thread.currentThread()))
					jobFinished(p, reschedule);
				// The theme changed while this run was in progress; queue another run for the new one.
				if(!requested.equals(ThemeSelection.get(this))) FrontArtJob.refresh(this); }
		}, "widget-art-refresh");
		// Registered before start, so the worker's remove(id, thread) in finally can match it.
		workers.put(p.getJobId(), t);
		t.start();
		return true;
	}
	/**
	 * Returning true asks the system to reschedule the stopped job.
	 */
	@Override public boolean onStopJob(JobParameters p) { Thread t = workers.remove(p.getJobId());
		if(t != null) t.interrupt();
		return true; }
}
