/*
 * Runs the Glass migration as a persisted background job until it completes. ensure finishes any
 * pending move and schedules the job if migration is not done. Each run then prefetches, tries
 * flip and refreshes the pages on success.
 */
package com.bravonor.frontpage.tablet;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Retries the Glass migration in the background until it is done. */
public final class GlassMigrationJob extends JobService {
    static final int ID = 4299;
    private volatile Thread worker;

    static void ensure(Context context) {
        GlassMigration.finish(context);
        if (GlassMigration.done(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An already pending job is left in place, so repeated calls do not stack schedules.
        if (scheduler.getPendingJob(ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(ID,
                new ComponentName(context, GlassMigrationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30 * 60 * 1000L, JobInfo.BACKOFF_POLICY_LINEAR)
                .build());
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        worker = new Thread(() -> {
            // Starts true, so any exception, including a failed prefetch, ends the run with a
            // retry.
            boolean reschedule = true;
            try {
                if (!GlassMigration.done(this)) {
                    GlassMigration.prefetch(this);
                    if (GlassMigration.flip(this)) {
                        UnifiedPages.refresh(this);
                        reschedule = false;
                    } else {
                        // A false flip means not ready or already done, and only the first case
                        // asks for a retry.
                        reschedule = !GlassMigration.done(this);
                    }
                } else {
                    reschedule = false;
                }
            } catch (Exception ignored) {
            }
            jobFinished(parameters, reschedule);
        }, "glass-migration");
        worker.start();
        // True tells the scheduler that work continues on the thread until jobFinished is called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        Thread active = worker;
        if (active != null) active.interrupt();
        return true;
    }
}
