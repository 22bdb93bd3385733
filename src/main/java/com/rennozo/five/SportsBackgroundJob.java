/*
 * Schedules and runs background work that, when a session exists, sends a heartbeat, polls sports
 * alerts and syncs the profile. schedule registers a periodic job that survives reboots, and
 * immediate registers a one-shot job; both require a network. onStartJob moves the work to Ui.IO
 * and keeps the job open until jobFinished, while onStopJob sets a flag that the worker thread
 * reads.
 */
package com.rennozo.five;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class SportsBackgroundJob extends JobService {
    /**
     * Written by onStopJob and read on the IO thread, so it is volatile. Once it is set, the
     * worker skips the alert poll and does not call jobFinished.
     */
    private volatile boolean stopped;

    static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // 900_000 ms is 15 minutes. Scheduling again with id 1460 replaces the pending
            // periodic job rather than adding a second one.
            JobInfo job = new JobInfo.Builder(1460, new ComponentName(context, SportsBackgroundJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(900_000)
                    .build();
            scheduler.schedule(job);
        } catch (Exception ignored) {
        }
    }

    static void immediate(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A separate id lets this one-shot job run without replacing the periodic job. A zero
            // override deadline lets it start right away even if the network constraint is not yet
            // met.
            JobInfo job = new JobInfo.Builder(1462, new ComponentName(context, SportsBackgroundJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setOverrideDeadline(0)
                    .build();
            scheduler.schedule(job);
        } catch (Exception ignored) {
        }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        Ui.IO.execute(() -> {
            try {
                ApiClient api = new ApiClient(this);
                if (api.session != null) {
                    api.call("heartbeat", null, null);
                    if (!stopped) SportsAlerts.pollNow(this, api);
                    ProfileSync.run(this, api, null, null);
                }
            } catch (Exception ignored) {
            } finally {
                if (!stopped) jobFinished(parameters, false);
            }
        });
        // Returning true tells the system the work continues on another thread and ends with
        // jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        // Returning true asks the system to reschedule the interrupted job.
        return true;
    }
}
