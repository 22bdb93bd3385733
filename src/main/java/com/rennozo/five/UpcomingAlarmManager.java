/*
 * Keeps one wake-up alarm per fixture in the private "five_sports_alarms" preferences, keyed by a
 * hash of the API scope, fixture id and start time. Each alarm is registered with AlarmManager to
 * wake SportsAlarmReceiver with that key as the "alarm" extra. add records the time and then
 * schedules it, cancel drops the entry and the matching alarm, and restore re-registers stored
 * alarms. schedule and cancel must build the same intent and request code so that AlarmManager
 * treats them as one alarm.
 */
package com.rennozo.five;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

import org.json.JSONObject;

final class UpcomingAlarmManager {
    private UpcomingAlarmManager() {}

    /**
     * The same scope, fixture id and starts_at always give the same key, so a fixture whose start
     * time changes gets a new key and a separate alarm.
     */
    static String id(ApiClient api, JSONObject fixture) {
        return DiskStore.hash(SportsAlerts.scope(api) + ":" + fixture.optString("id") + ":" + fixture.optLong("starts_at"));
    }

    static void add(Context context, ApiClient api, JSONObject fixture, long when) {
        String id = id(api, fixture);
        SharedPreferences prefs = context.getSharedPreferences("five_sports_alarms", Context.MODE_PRIVATE);
        try {
            JSONObject current = ProfileSync.object(prefs.getString(id, "{}"));
            // Skips rewriting when the stored time is within 3 seconds of the requested one, e.g.
            // stored 1000000 and requested 1002500 differ by 2500. A missing entry reads "at" as
            // 0, so any real epoch time goes through.
            if (Math.abs(current.optLong("at") - when) < 3_000L) return;
            JSONObject value = new JSONObject().put("at", when)
                    .put("scope", SportsAlerts.scope(api))
                    .put("start", fixture.optLong("starts_at"));
            // The entry is written before scheduling so that restore can re-register the alarm
            // later.
            prefs.edit().putString(id, value.toString()).apply();
            schedule(context, id, when);
        } catch (Exception ignored) {}
    }

    static void schedule(Context context, String id, long when) {
        try {
            Intent intent = new Intent(context, SportsAlarmReceiver.class).putExtra("alarm", id);
            // The key's hashCode is the request code, and FLAG_UPDATE_CURRENT replaces an earlier
            // alarm for the same key instead of adding a second one.
            PendingIntent pending = PendingIntent.getBroadcast(context, id.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // On API 23 and above the alarm may fire while the device is idle in Doze.
            if (Build.VERSION.SDK_INT >= 23) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            else alarms.set(AlarmManager.RTC_WAKEUP, when, pending);
        } catch (Exception ignored) {}
    }

    static void cancel(Context context, ApiClient api, JSONObject fixture) {
        String id = id(api, fixture);
        context.getSharedPreferences("five_sports_alarms", Context.MODE_PRIVATE).edit()
                .remove(id).apply();
        PendingIntent pending = PendingIntent.getBroadcast(context, id.hashCode(), new Intent(context,
                SportsAlarmReceiver.class).putExtra("alarm", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
    }

    /**
     * Re-registers every stored alarm whose "at" is still in the future. An entry without a future
     * time is deleted, including one whose value has no "at" and so reads as 0.
     */
    static void restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("five_sports_alarms", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            JSONObject alarm = ProfileSync.object(String.valueOf(entry.getValue()));
            if (alarm.optLong("at") > System.currentTimeMillis()) {
                schedule(context, entry.getKey(), alarm.optLong("at"));
            } else prefs.edit().remove(entry.getKey()).apply();
        }
    }
}
