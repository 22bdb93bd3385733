/*
 * Shows the detail dialog for one guide programme. Title and description pass through decode, and
 * the start time (epoch seconds) is formatted with the device locale. The buttons depend on
 * timing: a reminder button is added only for programmes that have not started, and a replay
 * button only for programmes that have finished inside the channel's archive window. Replay goes
 * through the parental gate before playback opens.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class GuideActions {
    /**
     * The replay window is counted in days: with tv_archive_duration 3, start must be at least now
     * − 259200 s, end must be at or before now, and end must be after start. A start of 0 or less
     * shows "Horário não informado" and offers no replay.
     */
    static void show(Activity activity, ApiClient client, JSONObject channel, JSONObject programme, long start, long end) { String title = decode(programme.optString("title")); long now = System.currentTimeMillis() / 1000; AlertDialog.Builder b = new PremiumDialogs.Builder(activity).setTitle(title).setMessage(Content.name(channel) + "\n" + (start > 0 ? new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(start * 1000L)) : "Horário não informado") + "\n\n" + (decode(programme.optString("description")).isEmpty() ? "O servidor não informou a descrição." : decode(programme.optString("description")))).setNegativeButton("Fechar", null); if (start > now) b.setPositiveButton("Lembrar", (d, w) -> ReminderReceiver.add(activity, Content.name(channel), title, start, end)); if (channel.optInt("tv_archive", 0) == 1 && channel.optInt("tv_archive_duration", 0) > 0 && start > 0 && end > start && end <= now && start >= now - channel.optLong("tv_archive_duration") * 86400) b.setNeutralButton("Assistir replay", (d, w) -> ParentGate.require(activity, client, channel, () -> {
        // Replay launches on a copy of the channel JSON rebuilt from its string, with name and
        // replay bounds added, so the shared channel object stays unchanged. Any failure is
        // swallowed and nothing starts.
        try { JSONObject replay = new JSONObject(channel.toString()).put("name", title).put("replay_start", start).put("replay_end", end); activity.startActivity(new Intent(activity, PlaybackActivity.class).putExtra("item", replay.toString()).putExtra("kind", "catchup")); } catch (Exception ignored) {}
    })); b.show(); }
    // Text that looks like Base64 is decoded only when the result is valid UTF-8.
    static String decode(String text) { try { if (text.length() % 4 == 0 && text.matches("[A-Za-z0-9+/]+=*")) { String value = new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8); return value.contains("\uFFFD") ? text : value; } } catch (Exception ignored) {} return text; }
}
