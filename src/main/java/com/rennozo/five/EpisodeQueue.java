/*
 * Flattens a series' seasons into one ordered episode array, caches it on disk under a
 * scope-and-series key, reads it back, and finds the episode after a given one. save() returns the
 * key that read() later needs.
 */
package com.rennozo.five;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpisodeQueue {
    static JSONArray sorted(JSONObject info, JSONObject series) {
        JSONArray out = new JSONArray();
        Map<String, JSONArray> bySeason = MediaData.seasons(info);
        for (Map.Entry<String, JSONArray> season : bySeason.entrySet()) {
            List<JSONObject> episodes = Content.list(season.getValue());
            // A missing episode_num counts as 0. The sort is stable, so ties keep their listed
            // order, and seasons keep the order MediaData.seasons returns.
            Collections.sort(episodes, (a, b) -> Integer.compare(
                    a.optInt("episode_num", 0), b.optInt("episode_num", 0)));
            for (int index = 0; index < episodes.size(); index++) {
                out.put(MediaData.episode(episodes.get(index), series,
                        season.getKey(), index));
            }
        }
        return out;
    }

    static JSONObject next(JSONArray episodes, String currentId) {
        // Stopping one short of the end makes the last episode, like an unknown id, return null.
        for (int i = 0; i < episodes.length() - 1; i++) {
            JSONObject current = episodes.optJSONObject(i);
            if (current != null && Content.id(current, "episode").equals(currentId))
                return episodes.optJSONObject(i + 1);
        }
        return null;
    }

    static String save(Context context, ApiClient api,
                       JSONObject series, JSONObject info) {
        String key = api.scope() + ":"
                + Content.id(series, "series");
        DiskStore cache = new DiskStore(context, "episodes", 8388608);
        cache.put(key, sorted(info, series).toString()
                .getBytes(StandardCharsets.UTF_8));
        return key;
    }

    static JSONArray read(Context context, String key) {
        try {
            DiskStore cache = new DiskStore(context, "episodes", 8388608);
            // Entries older than seven days (604,800,000 ms) are treated as absent, and an absent
            // or unparsable body yields an empty array.
            byte[] body = cache.get(key, 7 * 86400000L);
            return body == null ? new JSONArray()
                    : new JSONArray(new String(body, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }
}
