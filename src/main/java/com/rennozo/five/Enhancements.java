/*
 * Runs per-activity background work while an activity is resumed. resume() attaches sports alerts,
 * starts a profile sync that repeats every 55 seconds on the main thread, and schedules the sports
 * background job. pause() stops that activity's sync and detaches alerts.
 */
package com.rennozo.five;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

final class Enhancements {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<Activity, Runnable> active = new WeakHashMap<>();

    private Enhancements() {}

    static void resume(Activity activity, ApiClient api) {
        // Cancels any earlier loop for this activity first, so repeated resumes keep a single sync
        // running.
        pause(activity);
        if (api == null || api.session == null || activity.isFinishing()) return;
        SportsAlerts.attach(activity, api);
        Runnable sync = new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || api.session == null) return;
                ProfileSync.run(activity, api, null, null);
                main.postDelayed(this, 55_000);
            }
        };
        active.put(activity, sync);
        main.post(sync);
        SportsBackgroundJob.schedule(activity);
    }

    static void pause(Activity activity) {
        Runnable sync = active.remove(activity);
        if (sync != null) main.removeCallbacks(sync);
        SportsAlerts.detach(activity);
    }
}
