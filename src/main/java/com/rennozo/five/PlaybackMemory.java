/*
 * Keys one stored playback memory entry by account scope and set of live streams, in the private
 * five_playback_memory preferences; forget deletes that entry.
 */
package com.rennozo.five;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

// Reading and writing the stored value is delegated to LivePolicy.
final class PlaybackMemory {
    private final SharedPreferences prefs; private final String key;
    PlaybackMemory(Context context, ApiClient api, List<JSONObject> streams) {
        prefs = context.getApplicationContext().getSharedPreferences("five_playback_memory", Context.MODE_PRIVATE);
        List<String> ids = new ArrayList<>();
        for (JSONObject stream : streams) ids.add(Content.id(stream, "live"));
        Collections.sort(ids);
        // Ids are sorted before hashing, so the same streams in any order share one key. For
        // example, ids b and a both give the hashed text scope:[a, b].
        key = ApiClient.sha(api.scope() + ":" + ids.toString());
    }

    void forget() { prefs.edit().remove(key).apply(); }

    JSONObject read() { return LivePolicy.readMemory(this); }

    void remember(String eventKey, String streamId, String url) {
        LivePolicy.remember(this, eventKey, streamId, url);
    }
}
