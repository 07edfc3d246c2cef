/*
 * Keeps the two job IDs below off the scheduler and passes every public call through to
 * FrontWeatherJob. ensure and cancel clear both IDs first, while refresh and freshen delegate
 * directly. If one of those jobs still starts, it clears them, schedules the shared job and
 * reports itself done.
 */
package com.bravonor.frontpage.tablet.pages.home;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import com.bravonor.frontpage.tablet.FrontWeatherJob;

/** Cancels the old home weather jobs and hands weather work to the shared job. */
public final class HomeWeatherJob extends JobService {
    private static final int PERIODIC = 14301;
    private static final int MANUAL = 14302;

    static void ensure(Context context) {
        retire(context);
        FrontWeatherJob.ensure(context);
    }

    static boolean refresh(Context context) {
        return FrontWeatherJob.refresh(context);
    }

    public static void freshen(Context context) {
        FrontWeatherJob.freshen(context);
    }

    static void cancel(Context context) {
        retire(context);
        FrontWeatherJob.cancel(context);
    }

    static void retire(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(MANUAL);
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        retire(this);
        FrontWeatherJob.ensure(this);
        // Returning false tells the system no work continues in the background, so the job ends
        // here.
        return false;
    }

    @Override public boolean onStopJob(JobParameters parameters) { return false; }
}
