/*
 * Handles two kinds of broadcast. After boot it restores alarms and schedules the sports
 * background job. For any other intent it removes the fired alarm's key from the
 * five_sports_alarms preferences and starts the sports job immediately.
 */
package com.rennozo.five;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SportsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            UpcomingAlarmManager.restore(context);
            SportsBackgroundJob.schedule(context);
            return;
        }
        String identity = intent.getStringExtra("alarm");
        if (identity != null) {
            context.getSharedPreferences("five_sports_alarms", Context.MODE_PRIVATE).edit().remove(identity).apply();
        }
        SportsBackgroundJob.immediate(context);
    }
}
