/*
 * Loads a channel's EPG off the UI thread while a progress dialog shows, then opens the guide
 * list. Tapping a list entry opens GuideActions.show for that programme. The request runs on a
 * client snapshot, and the result is applied only if the live session still has the same token.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class GuideScreen {
    static void show(Activity activity, ApiClient client, JSONObject channel) {
        ProgressDialog progress = new PremiumDialogs.Progress(activity);
        progress.setMessage("Consultando programação…");
        progress.show();
        // The snapshot is used on the IO thread, so a logout or profile switch during the request
        // cannot change the client the worker reads.
        ApiClient snapshot = client.snapshot();
        Ui.IO.execute(() -> {
            try {
                JSONObject epg = (JSONObject) snapshot.data("epg", "id", Content.id(channel, "live"));
                List<JSONObject> programmes = Content.list(epg.optJSONArray("epg_listings"));
                // Programmes are sorted by ascending start epoch, so the list order does not
                // depend on the server's order.
                Collections.sort(programmes, (a, b) -> Long.compare(MediaData.epoch(a, "start_timestamp", "start"), MediaData.epoch(b, "start_timestamp", "start")));
                String[] labels = new String[programmes.size()];
                for (int index = 0; index < labels.length; index++) {
                    JSONObject item = programmes.get(index);
                    long programmeStart = MediaData.epoch(item, "start_timestamp", "start"), current = System.currentTimeMillis() / 1000;
                    long stop = MediaData.epoch(item, "stop_timestamp", "end_timestamp", "end");
                    // Live progress is elapsed over total, clamped to 0–100: start 1000, stop 4600
                    // and now 2800 give 1800*100/3600 = 50, so the prefix is "AO VIVO · 50% · ".
                    // Math.max(1, …) prevents division by zero when stop ≤ start. Programmes that
                    // have ended get no prefix.
                    String state = programmeStart <= current && stop > current ? "AO VIVO · " + Math.min(100, Math.max(0, (current - programmeStart) * 100 / Math.max(1, stop - programmeStart))) + "% · " : programmeStart > current ? "DEPOIS · " : "";
                    labels[index] = state + (programmeStart > 0 ? new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(programmeStart * 1000L)) : "—") + " · " + GuideActions.decode(item.optString("title"));
                }
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    // The progress dialog is always dismissed, but a finishing activity or a
                    // changed or cleared session drops the loaded guide without showing it.
                    if (activity.isFinishing() || client.session == null || !client.session.token.equals(snapshot.session.token)) return;
                    PremiumDialogs.showGuide(activity, programmes, channel, (dialog, index) -> {
                        JSONObject programme = programmes.get(index);
                        GuideActions.show(activity, client, channel, programme, MediaData.epoch(programme, "start_timestamp", "start"), MediaData.epoch(programme, "stop_timestamp", "end_timestamp", "end"));
                    });
                });
            } catch (Exception e) {
                // Errors only dismiss the progress dialog and show a short toast, and the toast is
                // skipped if the activity is finishing.
                activity.runOnUiThread(() -> { progress.dismiss(); if (!activity.isFinishing()) Toast.makeText(activity, Ui.failure(e), Toast.LENGTH_SHORT).show(); });
            }
        });
    }
}
