/*
 * A foreground service that polls sports alerts every 30 seconds while a session exists and alerts
 * stay enabled. start launches it from an Activity. onStartCommand posts an ongoing notification
 * with open and stop actions, enters the foreground and begins the poll loop on a main-thread
 * Handler. api, scope and started are set there and read by poll, while the stop action, onTimeout
 * and onDestroy end the loop.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

public final class SportsTrackingService extends Service {
    /**
     * The poll loop runs on the main looper. onDestroy clears every callback on this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    /**
     * A later start with the same scope returns early, leaving the running loop and its start time
     * untouched.
     */
    private String scope;
    private long started;
    // Polls every 30 seconds and gives up after five hours or once alerts are turned off.
    private final Runnable poll = new Runnable() { @Override public void run() {
        // elapsedRealtime counts through sleep and ignores clock changes. The limit is 18,000,000
        // ms.
        if (api == null || api.session == null || SystemClock.elapsedRealtime() - started > 5 * 60 * 60_000L
                || !SportsAlerts.enabled(SportsTrackingService.this, api)) {
            stopSelf();
            return;
        }
        SportsAlerts.poll(SportsTrackingService.this, api);
        // The runnable reposts itself. onStartCommand removes it before posting again, so only one
        // loop runs at a time.
        main.postDelayed(this, 30_000);
    }};

    static void start(Activity activity, ApiClient api) {
        if (api.session == null || !SportsAlerts.enabled(activity, api)) return;
        try {
            Intent service = new Intent(activity, SportsTrackingService.class);
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(service);
            else activity.startService(service);
        } catch (Exception ignored) {
            // If the system refuses the start, the tracking flag is cleared and the user is told.
            SportsAlerts.prefs(activity, api).edit().putBoolean("tracking", false).apply();
            Toast.makeText(activity, "O Android não permitiu acompanhar em segundo plano agora.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "stop".equals(intent.getAction())) {
            // api is null when this instance was created only to handle the stop action. In that
            // case the flag is left unchanged.
            if (api != null) SportsAlerts.prefs(this, api).edit().putBoolean("tracking", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A fresh client picks up the current session on every start.
        ApiClient next = new ApiClient(this);
        // The channel must exist before either startForeground call below. Creating an existing
        // channel again has no effect.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("five_sports_tracking", "Acompanhamento esportivo",
                            NotificationManager.IMPORTANCE_LOW));
        }
        if (next.session == null) {
            // A start made with startForegroundService must still enter the foreground before stopping.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    startForeground(146, new Notification.Builder(this, "five_sports_tracking")
                            .setSmallIcon(R.drawable.app_icon).build());
                } catch (Exception ignored) {
                }
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        String nextScope = SportsAlerts.scope(next);
        if (scope != null && scope.equals(nextScope)) return START_NOT_STICKY;
        api = next;
        scope = nextScope;
        // The five-hour limit counts from the most recent scope change.
        started = SystemClock.elapsedRealtime();
        SportsAlerts.channel(this);
        Intent open = new Intent(this, MainActivity.class);
        // Request codes 146 and 147 keep the two PendingIntents from overwriting each other.
        PendingIntent content = PendingIntent.getActivity(this, 146, new Intent(open),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 147,
                new Intent(this, SportsTrackingService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "five_sports_tracking") : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.app_icon).setContentTitle("rennoZo Five · Esportes")
                .setContentText("Acompanhando as partidas selecionadas").setOngoing(true)
                .setContentIntent(content).addAction(R.drawable.app_icon, "Parar", stop);
        try {
            // Uses the same notification id as the session-less path, so at most one tracking
            // notification is shown.
            startForeground(146, builder.build());
        } catch (Exception ignored) {
            stopSelf();
            return START_NOT_STICKY;
        }
        main.removeCallbacks(poll);
        // Polls at once rather than waiting 30 seconds for the first check.
        main.post(poll);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Called when the system's foreground time limit for this service runs out. Stopping leads to
     * onDestroy, which ends the loop.
     */
    @Override public void onTimeout(int id, int type) { stopSelf(); }

    @Override public void onDestroy() {
        // A null token removes every pending poll.
        main.removeCallbacksAndMessages(null);
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }
}
