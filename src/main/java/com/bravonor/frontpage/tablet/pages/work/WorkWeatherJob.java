/*
 * Delegates weather scheduling to FrontWeatherJob. When it ensures, cancels or runs, it also
 * cancels this class's own two job ids, leaving only the shared job scheduled.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import com.bravonor.frontpage.tablet.FrontWeatherJob;

/** Thin Work-Page identity for the shared weather freshness job. */
public final class WorkWeatherJob extends JobService
{
    /**
     * Job ids this service is scheduled under. Cancelling an id with no pending job does nothing.
     */
    private static final int PERIODIC = 24301, MANUAL = 24302;

    static void ensure(Context context)
    {
        retire(context);
        FrontWeatherJob.ensure(context);
    }

    static boolean refresh(Context context)
    {
        return FrontWeatherJob.refresh(context);
    }

    public static void freshen(Context context)
    {
        FrontWeatherJob.freshen(context);
    }

    static void cancel(Context context) { retire(context);
        FrontWeatherJob.cancel(context); }

    static void retire(Context context)
    {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(MANUAL);
    }
    @Override public boolean onStartJob(JobParameters params)
    {
        retire(this);
        FrontWeatherJob.ensure(this);
        // Returning false tells the system the work is already finished.
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
