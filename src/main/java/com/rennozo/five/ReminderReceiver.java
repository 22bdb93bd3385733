package com.rennozo.five;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

/** Programme reminders from the guide: an alarm before the start, then a notification. */
public final class ReminderReceiver extends BroadcastReceiver {
    static final String CHANNEL = "five_reminders";
    static final long LEAD = 5 * 60_000L;

    /** start and end are epoch seconds; the alarm rings LEAD before the start, never in the past. */
    static void add(Activity activity, String channel, String title, long start, long end) {
        int code = (channel + "|" + title + "|" + start).hashCode();
        long at = Math.max(start * 1000 - LEAD, System.currentTimeMillis() + 1000);
        Intent intent = new Intent(activity, ReminderReceiver.class).putExtra("channel", channel)
                .putExtra("title", title).putExtra("start", start).putExtra("end", end).putExtra("code", code);
        PendingIntent pending = PendingIntent.getBroadcast(activity, code, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= 31 && alarms.canScheduleExactAlarms())
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        activity.getSharedPreferences("five_reminders", Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(code), channel + "|" + title + "|" + start).apply();
        if (Build.VERSION.SDK_INT >= 33) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 148);
        Toast.makeText(activity, "Lembrete criado · " + PremiumDialogs.date(start, "HH:mm"), Toast.LENGTH_SHORT).show();
    }

    @Override public void onReceive(Context context, Intent intent) {
        int code = intent.getIntExtra("code", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Lembretes de programação", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(context, code, new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.app_icon).setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("channel") + " · " + PremiumDialogs.date(intent.getLongExtra("start", 0), "HH:mm"))
                .setAutoCancel(true).setContentIntent(open);
        manager.notify(code, builder.build());
        context.getSharedPreferences("five_reminders", Context.MODE_PRIVATE).edit().remove(String.valueOf(code)).apply();
    }
}
