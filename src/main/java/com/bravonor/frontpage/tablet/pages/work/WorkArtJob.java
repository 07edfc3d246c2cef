/*
 * Runs the Work theme download as a scheduled job: a persisted six-hour periodic job and an
 * on-demand manual job both start a worker thread here. Each worker downloads under a static lock,
 * commits the theme it read at start, records a status and redraws the Work widgets. The workers
 * map, keyed by job id, lets onStopJob and the worker agree on which one calls jobFinished. If the
 * selection changes mid-run, another manual run is queued.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.bravonor.frontpage.tablet.BundledThemes;

import java.util.concurrent.ConcurrentHashMap;

/** Downloads the Work page's complete theme and redraws the Work widgets, as FrontArtJob does for Front. */
public final class WorkArtJob extends JobService {
    private static final int PERIODIC = 24201, MANUAL = 24202;
    private static final Object DOWNLOAD_LOCK = new Object();
    ThemeClient.Fetcher fetcher = (path, limit) -> ThemeClient.https(ThemeSelection.get(this), path, limit);
    private final ConcurrentHashMap<Integer, Thread> workers = new ConcurrentHashMap<>();
    static void schedule(Context c) {
        JobScheduler s = c.getSystemService(JobScheduler.class);
        // Scheduling only when none is pending keeps the existing period instead of restarting it.
        if(s.getPendingJob(PERIODIC) == null) s.schedule(new JobInfo.Builder(PERIODIC, new ComponentName(c, WorkArtJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6 * 3600000L).setPersisted(true).build());
    }
    /**
     * A bundled theme may run offline; failures back off exponentially from 30 minutes.
     */
    static boolean refresh(Context c) { return c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(MANUAL, new ComponentName(c, WorkArtJob.class))
            .setRequiredNetworkType(BundledThemes.local(ThemeSelection.get(c)) ? JobInfo.NETWORK_TYPE_NONE : JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(0).setBackoffCriteria(30 * 60000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build()) == JobScheduler.RESULT_SUCCESS; }
    static void cancel(Context c) {
        JobScheduler s = c.getSystemService(JobScheduler.class);
        s.cancel(PERIODIC);
        s.cancel(MANUAL);
    }
    @Override public boolean onStartJob(JobParameters p) {
        Thread t = new Thread(() -> {
            // Read once so the commit and the final comparison refer to the same selection.
            String requested = ThemeSelection.get(this);
            boolean reschedule = false;
            try {
                // The static lock serializes overlapping runs; a run stopped while waiting quits
                // before fetching.
                synchronized(DOWNLOAD_LOCK) { if(Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    ThemeClient.refresh(fetcher, s -> ThemeSelection.commit(this, requested, s)); }
                ThemeStatus.set(this, "done", "Work complete theme is up to date.");
                WorkWidget.updateAll(this);
            } catch(Exception e) { reschedule = true;
                // Any failure sets reschedule, so the scheduler retries with backoff.
                ThemeStatus.set(this, "failed", "Refresh unavailable; keeping saved artwork"); } finally { if(workers.remove(p.getJobId(), Thread.currentThread()))
                    jobFinished(p, reschedule);
                if(!requested.equals(ThemeSelection.get(this))) WorkArtJob.refresh(this); }
        }, "work-art-refresh");
        // Registered before start; onStopJob removes it first, so a stopped worker's conditional
        // remove fails and skips jobFinished.
        workers.put(p.getJobId(), t);
        t.start();
        return true;
    }
    /**
     * Returning true asks the scheduler to run the job again.
     */
    @Override public boolean onStopJob(JobParameters p) { Thread t = workers.remove(p.getJobId());
        if(t != null) t.interrupt();
        return true; }
}
