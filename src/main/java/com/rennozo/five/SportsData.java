/*
 * Helpers for sports events that format times in São Paulo time and turn channel names into
 * comparison keys. They use those keys to pick the live channels carrying an event and build the
 * score and status labels shown for it. key feeds matches, and candidates applies matches to each
 * live channel alongside a stream-id check.
 */
package com.rennozo.five;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class SportsData {
    /**
     * A fixed zone keeps day strings and countdown times the same whatever the device's time zone
     * is.
     */
    static final TimeZone ZONE = TimeZone.getTimeZone("America/Sao_Paulo");

    static String day(long millis) { return format("yyyy-MM-dd", millis); }

    static String format(String pattern, long millis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(ZONE);
        return f.format(new Date(millis));
    }

    static String key(String value) {
        String key = ChannelName.key(value).replaceAll("[^a-z0-9]", "");
        if (key.startsWith("canal")) key = key.substring(5);
        return key.equals("sportv") ? "sportv1" : key.equals("espn") ? "espn1" : key;
    }

    static boolean matches(String watched, String available) {
        String first = key(watched);
        String second = key(available);
        // An empty watched key never matches, not even an empty available key.
        if (first.isEmpty()) return false;
        if (first.equals(second)) return true;
        // These families match by prefix, so "globo" accepts "globonews". The three below need
        // only digits after the name, so "disney" accepts "disney2" but not "disneyplus".
        if (first.equals("globo") || first.equals("premiere")) return second.startsWith(first);
        if (first.equals("paramount") || first.equals("disney") || first.equals("hbomax")) {
            return second.matches(first + "[0-9]*");
        }
        return false;
    }

    static List<Content.Channel> candidates(JSONObject event, List<Content.Channel> live) {
        List<Content.Channel> out = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        String id = event.optString("stream_id"), primary = event.optString("channel_name");
        if (!primary.isEmpty()) names.add(primary);
        JSONArray additional = event.optJSONArray("channels");
        // Entries may be objects carrying a "name" field or plain strings. The LinkedHashSet drops
        // duplicate names and keeps their first order.
        if (additional != null) for (int i = 0; i < additional.length(); i++) {
            JSONObject item = additional.optJSONObject(i);
            String name = item == null ? additional.optString(i) : item.optString("name");
            if (!name.isEmpty()) names.add(name);
        }
        for (Content.Channel channel : live) {
            // A channel is kept if it carries the event's stream_id or any listed name matches it.
            // The output keeps the order of the live list.
            boolean match = !id.isEmpty() && channel.containsId(id);
            for (String name : names) match |= matches(name, channel.name);
            if (match) out.add(channel);
        }
        return out;
    }

    static String score(JSONObject event) {
        String home = event.optString("score_home"), away = event.optString("score_away");
        // "×" means neither score is known. If only one side is missing, that side shows a dash.
        if (home.isEmpty() && away.isEmpty()) return "×";
        return (home.isEmpty() ? "—" : home) + " : " + (away.isEmpty() ? "—" : away);
    }

    static String state(JSONObject event, long now) {
        String status = event.optString("status");
        if (event.optString("state").equals("live")) return status.isEmpty() ? "AO VIVO" : status;
        if (event.optString("state").equals("finished")) return status.isEmpty() ? "ENCERRADO" : status;
        // starts_at and now are in seconds. A missing starts_at gives a negative value, which
        // falls into the awaiting-update label.
        long starts = event.optLong("starts_at") - now;
        if (starts <= 0) return status.isEmpty() ? "AGUARDANDO ATUALIZAÇÃO" : status;
        // Only events less than a day away get a countdown. For example, 3_725 seconds gives "EM
        // 01:02:05".
        if (starts < 86_400) return String.format(Locale.US, "EM %02d:%02d:%02d",
                starts / 3_600, starts / 60 % 60, starts % 60);
        return status.isEmpty() ? "PROGRAMADO" : status;
    }

    private SportsData() {}
}
