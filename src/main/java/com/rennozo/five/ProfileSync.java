/*
 * Keeps per-profile favorites, recents and the avatar choice in step with the server through a
 * "personal_sync" call. Local edits become stamped operations in a per-scope "pending" map in
 * SharedPreferences. run() sends a bounded batch on the IO executor, removes the entries the
 * server accepted and merges the returned state into the "five_history" lists. The busy set allows
 * one run per scope at a time. queue() and the post-response bookkeeping both lock on the class,
 * so pending edits and stamps are never written by two threads at once.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileSync {

    /**
     * Scopes with a run in flight; guarded by locking on the set itself, not on the class.
     */
    private static final Set<String> busy = new HashSet<>();

    static SharedPreferences prefs(Context context, String scope) {
        // One file per scope holds pending, last_stamp, clock_offset, featured and bootstrapped.
        return context.getSharedPreferences("five_sync_" + scope, Context.MODE_PRIVATE);
    }

    /**
     * Malformed JSON yields an empty object, so callers can go on without a null check.
     */
    static JSONObject object(String value) {
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Pending is keyed by operation key, so a later change to the same key replaces the earlier
     * one. An empty scope queues nothing, a null value is stored as {}, and JSON errors are
     * swallowed.
     */
    static synchronized void queue(Context context, String scope, String key, JSONObject value, boolean deleted) {
        if (scope.isEmpty()) return;
        SharedPreferences prefs = prefs(context, scope);
        JSONObject pending = object(prefs.getString("pending", "{}"));
        try {
            // Stamps rise strictly within a scope: if server-adjusted now is 1000 and last_stamp
            // is 1500, the stamp is 1501.
            long stamp = Math.max(System.currentTimeMillis() + prefs.getLong("clock_offset", 0), prefs.getLong("last_stamp", 0) + 1);
            pending.put(key, new JSONObject().put("key", key).put("stamp", stamp).put("deleted", deleted).put("value", value == null ? new JSONObject() : value));
            prefs.edit().putString("pending", pending.toString()).putLong("last_stamp", stamp).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the trimmed row that is synced. Strings are capped at 200 characters, and cover and
     * stream_icon at 2048. Position and duration are clamped to zero or more. A row without an
     * item gives an empty object, and an exception leaves whatever was already filled in.
     */
    static JSONObject compact(JSONObject row) {
        JSONObject out = new JSONObject();
        try {
            String kind = row.optString("kind");
            JSONObject source = row.optJSONObject("item");
            if (source == null) return out;
            JSONObject item = Content.compact(source);
            Iterator<String> it = item.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = item.opt(key);
                if (value instanceof String) {
                    // For example, a 300-character name is cut to its first 200 characters.
                    int max = (key.equals("cover") || key.equals("stream_icon")) ? 2048 : 200;
                    String text = (String) value;
                    if (text.length() > max) item.put(key, text.substring(0, max));
                }
            }
            // These are copied from the untrimmed source, overriding what Content.compact
            // produced.
            for (String key : new String[]{"category_id", "season", "episode_num"}) {
                if (source.has(key)) item.put(key, source.get(key));
            }
            out.put("kind", kind).put("item", item).put("position", Math.max(0, row.optLong("position"))).put("duration", Math.max(0, row.optLong("duration"))).put("time", row.optLong("time"));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Diffs two snapshots by key. New or changed rows, compared as compacted JSON text, are queued
     * as upserts. Vanished rows are queued as deletions that carry their last value.
     */
    static void history(Context context, String scope, String list, JSONArray before, JSONArray after) {
        Map<String, JSONObject> old = rows(before, list);
        Map<String, JSONObject> now = rows(after, list);
        for (Map.Entry<String, JSONObject> entry : now.entrySet()) {
            JSONObject previous = old.get(entry.getKey());
            if (previous == null || !previous.toString().equals(entry.getValue().toString())) {
                queue(context, scope, entry.getKey(), entry.getValue(), false);
            }
        }
        for (String key : old.keySet()) {
            if (!now.containsKey(key)) queue(context, scope, key, old.get(key), true);
        }
    }

    /**
     * Keys take the form fav:kind:id or recent:kind:id, and any list name other than favorites
     * gets recent:. Rows whose id is not all digits are dropped. A duplicate key keeps its first
     * position but takes the later row.
     */
    private static Map<String, JSONObject> rows(JSONArray values, String list) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject row : Content.list(values)) {
            JSONObject compact = compact(row);
            JSONObject item = compact.optJSONObject("item");
            String kind = compact.optString("kind");
            if (item != null && Content.id(item, kind).matches("[0-9]+")) out.put((list.equals("favorites") ? "fav:" : "recent:") + kind + ":" + Content.id(item, kind), compact);
        }
        return out;
    }

    /**
     * The change is queued only for the signed-in profile, but it is always recorded as dirty so
     * later runs re-queue it until a sync confirms it.
     */
    static void avatar(Context context, ApiClient api, int profileId, String avatarId) {
        if (api.session != null && api.session.profileId == profileId) queue(context, api.scope(), "avatar", new JSONObject(Collections.singletonMap("id", avatarId)), false);
        context.getSharedPreferences("five_avatar_dirty", Context.MODE_PRIVATE).edit().putString(api.device() + ":" + profileId, avatarId).apply();
    }

    static void manual(Activity activity, ApiClient api) {
        run(activity, api,
            () -> Toast.makeText(activity, "Perfil sincronizado.", Toast.LENGTH_SHORT).show(),
            () -> Toast.makeText(activity, "Sem sincronização agora. As alterações locais serão reenviadas.", Toast.LENGTH_LONG).show());
    }

    /**
     * Allows up to three follow-up rounds while operations remain pending.
     */
    static void run(Context context, ApiClient api, Runnable success, Runnable failure) {
        run(context, api, success, failure, 3);
    }

    /**
     * Returns without any callback when there is no session or the scope is already syncing. The
     * snapshot makes the call, and the live api is checked afterwards to detect a session change.
     */
    private static void run(Context context, ApiClient api, Runnable success, Runnable failure, int attempts) {
        if (api == null || api.session == null) return;
        String scope = api.scope();
        synchronized (busy) { if (!busy.add(scope)) return; }
        ApiClient worker = api.snapshot();
        Ui.IO.execute(() -> {
            boolean ok = false;
            try {
                // A dirty avatar is queued again on every run, each time with a fresh stamp.
                String avatar = context.getSharedPreferences("five_avatar_dirty", Context.MODE_PRIVATE).getString(api.device() + ":" + worker.session.profileId, "");
                if (!avatar.isEmpty()) queue(context, scope, "avatar", new JSONObject().put("id", avatar), false);
                SharedPreferences prefs = prefs(context, scope);
                JSONObject pending = object(prefs.getString("pending", "{}"));
                JSONArray ops = new JSONArray();
                // The batch holds at most 20 operations and about 12,000 bytes, with 32 reserved.
                // An operation that does not fit is skipped, not treated as the end: at 11,500
                // used, a 600-byte one is passed over, but a later 300-byte one still fits.
                int used = 32;
                Iterator<String> keys = pending.keys();
                while (keys.hasNext() && ops.length() < 20) {
                    JSONObject operation = pending.optJSONObject(keys.next());
                    if (operation == null) continue;
                    int size = operation.toString().getBytes(StandardCharsets.UTF_8).length + used;
                    if (size > 12_000) continue;
                    ops.put(operation);
                    used = size;
                }
                JSONObject response;
                try {
                    response = worker.call("personal_sync", null, new JSONObject().put("ops", ops));
                } catch (ApiClient.Failure error) {
                    // Only a 400 takes this path; other failures reach the outer catch and the
                    // failure callback.
                    if (error.status != 400) throw error;
                    // Rejected batch: fetch server time and pull stamps that lie too far ahead back to it
                    response = worker.call("personal_sync", null, new JSONObject().put("ops", new JSONArray()));
                    long server = response.optLong("server_time", System.currentTimeMillis());
                    synchronized (ProfileSync.class) {
                        JSONObject current = object(prefs.getString("pending", "{}"));
                        for (Iterator<String> repair = current.keys(); repair.hasNext(); ) {
                            JSONObject operation = current.optJSONObject(repair.next());
                            // With server time 1,000,000, a stamp of 1,070,000 is over 1,060,000
                            // and is reset to 1,000,000.
                            if (operation != null && operation.optLong("stamp") > server + 60_000) operation.put("stamp", server);
                        }
                        prefs.edit().putString("pending", current.toString()).putLong("clock_offset", server - System.currentTimeMillis()).commit();
                    }
                    // Emptying ops means nothing is removed from pending, but the state from the
                    // empty call is still merged.
                    ops = new JSONArray();
                }
                // If the session ended, the scope changed or the token changed during the call,
                // results are dropped. ok stays false, so the failure callback runs.
                if (api.session == null || !scope.equals(api.scope()) || !api.session.token.equals(worker.session.token)) return;
                synchronized (ProfileSync.class) {
                    JSONObject current = object(prefs.getString("pending", "{}"));
                    for (JSONObject sent : Content.list(ops)) {
                        String key = sent.optString("key");
                        JSONObject saved = current.optJSONObject(key);
                        // Removed only if the stamp still matches. An entry that queue() replaced
                        // during the call keeps its newer stamp and stays pending.
                        if (saved != null && saved.optLong("stamp") == sent.optLong("stamp")) current.remove(key);
                    }
                    prefs.edit().putString("pending", current.toString()).putLong("clock_offset", response.optLong("server_time", System.currentTimeMillis()) - System.currentTimeMillis()).putString("featured", response.optJSONArray("featured") == null ? "[]" : response.optJSONArray("featured").toString()).commit();
                    // Keys still pending locally are skipped, so server state cannot overwrite
                    // unsent local edits.
                    merge(context, api, response.optJSONArray("state"), current);
                    // On a scope's first successful sync, local rows the server lacks that are not
                    // already pending get queued. queue() takes the class lock this thread already
                    // holds, which Java allows.
                    if (!prefs.getBoolean("bootstrapped", false)) {
                        Set<String> synced = new HashSet<>();
                        for (JSONObject row : Content.list(response.optJSONArray("state"))) synced.add(row.optString("key"));
                        Content.History local = new Content.History(context, api);
                        for (String list : new String[]{"favorites", "recent"}) {
                            for (Map.Entry<String, JSONObject> entry : rows(local.raw(list), list).entrySet()) {
                                if (!synced.contains(entry.getKey()) && !current.has(entry.getKey())) queue(context, scope, entry.getKey(), entry.getValue(), false);
                            }
                        }
                        prefs.edit().putBoolean("bootstrapped", true).commit();
                    }
                    // The dirty avatar is cleared only once no avatar operation remains pending.
                    if (!current.has("avatar")) context.getSharedPreferences("five_avatar_dirty", Context.MODE_PRIVATE).edit().remove(api.device() + ":" + worker.session.profileId).apply();
                }
                ok = true;
                SupportReports.flush(context, worker);
            } catch (Exception ignored) {
            } finally {
                synchronized (busy) { busy.remove(scope); }
                // After a successful round with work left, another run is posted 800 ms later with
                // the application context and no callbacks. attempts counts down, so the default
                // allows three more rounds.
                if (ok && attempts > 0 && object(prefs(context, scope).getString("pending", "{}")).length() > 0) new Handler(Looper.getMainLooper()).postDelayed(() -> run(context.getApplicationContext(), api, null, null, attempts - 1), 800);
                // Callbacks are delivered only to an Activity, and not once it is finishing.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    boolean finalOk = ok;
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing()) return;
                        if (finalOk && success != null) success.run();
                        else if (!finalOk && failure != null) failure.run();
                    });
                }
            }
        });
    }

    /**
     * Applies server rows to the stored lists. Keys pending locally and rows without a value are
     * skipped, and a non-deleted avatar is imported. fav: and recent: keys are upserted or
     * deleted, and upserts need an item. Other keys are ignored. Favorites keep map order, capped
     * at 500.
     */
    static void merge(Context context, ApiClient api, JSONArray state, JSONObject locallyHandled) {
        if (state == null) return;
        SharedPreferences prefs = context.getSharedPreferences("five_history", Context.MODE_PRIVATE);
        String scope = api.scope();
        Map<String, JSONObject> favorites = rows(parse(prefs.getString(scope + ":favorites", "[]")), "favorites");
        Map<String, JSONObject> recent = rows(parse(prefs.getString(scope + ":recent", "[]")), "recent");
        for (JSONObject item : Content.list(state)) {
            String key = item.optString("key");
            if (locallyHandled.has(key)) continue;
            JSONObject value = item.optJSONObject("value");
            if (value == null) continue;
            if (key.equals("avatar")) {
                if (!item.optBoolean("deleted")) ProfileAvatars.importActive(context, api, value.optString("id"));
                continue;
            }
            Map<String, JSONObject> list = key.startsWith("fav:") ? favorites : key.startsWith("recent:") ? recent : null;
            if (list == null) continue;
            if (item.optBoolean("deleted")) list.remove(key);
            else if (value.optJSONObject("item") != null) list.put(key, value);
        }
        JSONArray outFavorites = new JSONArray();
        for (JSONObject row : favorites.values()) if (outFavorites.length() < 500) outFavorites.put(row);
        List<JSONObject> recentRows = new ArrayList<>(recent.values());
        // Newest first: times 5, 9, 7 become 9, 7, 5, and the list is then capped at 80.
        Collections.sort(recentRows, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        JSONArray outRecent = new JSONArray();
        for (JSONObject row : recentRows) if (outRecent.length() < 80) outRecent.put(row);
        prefs.edit().putString(scope + ":favorites", outFavorites.toString()).putString(scope + ":recent", outRecent.toString()).apply();
    }

    /**
     * Unparseable stored lists count as empty.
     */
    private static JSONArray parse(String value) {
        try {
            return new JSONArray(value);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private ProfileSync() {
    }
}
