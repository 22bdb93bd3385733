/*
 * Builds the home "top 10" highlights from a server payload of movies and series. fetch loads the
 * payload and caches it on disk only when it came from TMDB. cached reads that copy back for five
 * minutes, keyed per scope and profile. entries picks up to ten numeric, unique ids per kind and
 * can apply kids and home filters. mix interleaves ranked movie and series lists when no payload
 * is used. enrich and landscape merge highlight metadata into detail info.
 */
package com.rennozo.five;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeHighlights {
    interface Choose { void accept(Entry entry); }
    static final class Entry { final JSONObject item; final String kind; Entry(JSONObject item, String kind) { this.item = item; this.kind = kind; } }

    /**
     * The key includes profile id and revision, so switching profile or bumping its revision
     * misses the old cache. With no session the key is just the scope plus ":".
     */
    private static String key(ApiClient client) { return client.scope() + ":" + (client.session == null ? "" : client.session.profileId + "/" + client.session.profileRevision); }
    static JSONObject cached(Context context, ApiClient client) {
        // The store is capped at 4L << 20 = 4,194,304 bytes and read with a 5 × 60000 = 300000 ms
        // age. A miss, an expired entry or a parse error all yield an empty object, which
        // message() reports as still searching.
        try { byte[] bytes = new DiskStore(context, "home-top10-v1", 4L << 20).get(key(client), 5L * 60_000L); return bytes == null ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8)); }
        catch (Exception ignored) { return new JSONObject(); }
    }
    static JSONObject fetch(Context context, ApiClient client) throws Exception {
        Object data = client.data("home_highlights");
        if (!(data instanceof JSONObject)) throw new IllegalStateException("Destaques inválidos");
        JSONObject result = (JSONObject) data;
        // Payloads from other sources are returned to the caller but never written, so cached only
        // ever replays TMDB results.
        if (result.optString("source").equals("tmdb"))
            new DiskStore(context, "home-top10-v1", 4L << 20).put(key(client), result.toString().getBytes(StandardCharsets.UTF_8));
        return result;
    }

    static List<Entry> entries(JSONObject payload, String kind) {
        List<Entry> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        JSONArray values = payload == null ? null : payload.optJSONArray(kind.equals("vod") ? "movies" : "series");
        // "vod" reads the "movies" array and any other kind reads "series". Scanning stops once
        // ten entries are collected, and null items, non-numeric ids and repeated ids are skipped.
        if (values != null) for (int i = 0; i < values.length() && result.size() < 10; i++) {
            JSONObject item = values.optJSONObject(i);
            if (item == null) continue;
            String id = Content.id(item, kind);
            if (id.matches("[0-9]+") && seen.add(id)) result.add(new Entry(item, kind));
        }
        return result;
    }
    static List<Entry> entries(Context context, ApiClient client, JSONObject payload, String kind) {
        List<JSONObject> raw = new ArrayList<>(); for (Entry item : entries(payload, kind)) raw.add(item.item);
        // Kids-mode filtering runs first and home preferences second. Both work on plain JSON
        // lists and are then rewrapped with the same kind, so the result can hold fewer than ten
        // entries.
        List<JSONObject> safe = HomePreferences.filter(context, client, KidsMode.filter(context, client, raw, kind), kind);
        List<Entry> result = new ArrayList<>(); for (JSONObject item : safe) result.add(new Entry(item, kind)); return result;
    }
    static JSONObject metadata(JSONObject payload) { JSONObject value = payload.optJSONObject("_highlight"); return value == null ? new JSONObject() : value; }
    /**
     * The _highlight backdrop wins when MediaData.url accepts it. Otherwise the first of the
     * item's own backdrop fields is used, and an empty string is returned if none qualify.
     */
    static String landscape(JSONObject payload) { String value = metadata(payload).optString("backdrop"); if (MediaData.url(value)) return value; value = MediaData.first(payload, "backdrop_path", "backdrop", "background", "fanart"); return MediaData.url(value) ? value : ""; }
    static String label(JSONObject payload) { return metadata(payload).optString("title", payload.optString("name", "Sem título")); }
    /**
     * Starts from a copy of detail.info, or an empty object if detail or info is missing. It fills
     * only blank name, plot, year, rating and backdrop from the highlight metadata, so server
     * detail values are never overwritten. A missing rating becomes 0.
     */
    static JSONObject enrich(JSONObject payload, JSONObject detail) {
        JSONObject source = detail == null ? null : detail.optJSONObject("info");
        JSONObject result; try { result = source == null ? new JSONObject() : new JSONObject(source.toString()); } catch (Exception ignored) { result = new JSONObject(); }
        JSONObject meta = metadata(payload); try {
            if (MediaData.first(result, "name").isEmpty()) result.put("name", label(payload));
            if (MediaData.plot(result).isEmpty()) result.put("plot", meta.optString("overview"));
            if (MediaData.year(result).isEmpty()) result.put("release_date", meta.optString("release_date"));
            if (MediaData.first(result, "rating").isEmpty()) result.put("rating", meta.optDouble("rating", 0));
            if (MediaData.first(result, "backdrop_path", "backdrop", "background", "fanart").isEmpty() && !landscape(payload).isEmpty()) result.put("backdrop_path", landscape(payload));
        } catch (Exception ignored) {} return result;
    }
    /**
     * A null or empty payload means nothing has loaded yet. Otherwise the server's message is
     * shown, with a no-match text as fallback.
     */
    static String message(JSONObject payload) { return payload == null || payload.length() == 0 ? "Buscando lançamentos em alta no TMDB disponíveis no seu acesso…" : payload.optString("message", "Nenhum lançamento correspondente encontrado no seu acesso."); }

    static List<Entry> mix(List<JSONObject> movies, List<JSONObject> series) {
        List<JSONObject> m = ranked(movies, "vod"), s = ranked(series, "series");
        List<Entry> selected = new ArrayList<>(); int a = 0, b = 0;
        // Alternates one movie then one series until ten are chosen or both lists run out: three
        // movies and one series give vod, series, vod, vod.
        while (selected.size() < 10 && (a < m.size() || b < s.size())) { if (a < m.size() && selected.size() < 10) selected.add(new Entry(m.get(a++), "vod")); if (b < s.size() && selected.size() < 10) selected.add(new Entry(s.get(b++), "series")); }
        return selected;
    }
    private static List<JSONObject> ranked(List<JSONObject> values, String kind) {
        List<JSONObject> result = new ArrayList<>(); HashSet<String> seen = new HashSet<>(); if (values != null) for (JSONObject item : values) { if (item == null) continue; String id = Content.id(item, kind); if (!id.matches("[0-9]+") || !seen.add(id)) continue; result.add(item); }
        // Highest score comes first, and equal scores put the item with the larger Content.added
        // value first.
        Collections.sort(result, (a, b) -> { int comparison = Double.compare(score(b), score(a)); return comparison == 0 ? Long.compare(Content.added(b), Content.added(a)) : comparison; });
        return result;
    }
    /**
     * A comma decimal is accepted ("7,5" → 7.5). Unparseable, NaN, infinite, zero or negative
     * values all count as 0.
     */
    private static double value(JSONObject item, String key) { try { double value = Double.parseDouble(item.optString(key, "0").replace(',', '.')); return Double.isNaN(value) || Double.isInfinite(value) || value <= 0 ? 0 : value; } catch (Exception ignored) { return 0; } }
    /**
     * Popularity wins when positive, then rating, then rating_5based doubled to a ten-point scale
     * (4.2 → 8.4).
     */
    private static double score(JSONObject item) { double popularity = value(item, "popularity"); if (popularity > 0) return popularity; double rating = value(item, "rating"); return rating > 0 ? rating : value(item, "rating_5based") * 2; }
    private HomeHighlights() {}
}
