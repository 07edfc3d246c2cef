package com.bravonor.frontpage.tablet.pages.home;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

// pending: Home page and its widget
public final class ArtJob extends JobService {
    static void schedule(Context c) { }

    static boolean refresh(Context c) { return false; }

    static void cancel(Context c) { }

    @Override public boolean onStartJob(JobParameters params) { return false; }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
