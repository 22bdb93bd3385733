/*
 * Serves API calls through a disk cache whose keys include the API scope and the profile id and
 * revision. For "catalog", "categories" and "*_info", data() returns an entry under 5 minutes old.
 * Failing that, it returns one under 24 hours old and starts a background refresh; otherwise it
 * calls the network. Every other action always goes to the network. list() combines categories
 * with catalogue entries, adding parental marks and kids filtering. clear() increments a static
 * epoch so fetches started before it do not write their results.
 */
package com.rennozo.five;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Persistent catalogue store with viewer/profile cache namespacing. */
final class CatalogStore {
    /**
     * Static, so clear() on any instance blocks pending writes from every instance.
     */
    private static volatile int epoch;
    private final ApiClient api;
    private final DiskStore disk;
    private final Context context;
    /**
     * Keys with a refresh in progress, plus per-key failure backoff times. Both are guarded by the
     * refreshing lock.
     */
    private static final Set<String> refreshing = new HashSet<>();
    private static final Map<String, Long> retryAfter = new HashMap<>();
    CatalogStore(Context c, ApiClient api) {
        context = c.getApplicationContext();
        this.api = api;
        // 32L << 20 is 33,554,432 bytes, 32 MiB, passed as the store's size argument.
        disk = new DiskStore(c, "catalogue-v2", 32L << 20);
    }
    private String key(String name, String... args) {
        // Example: profile 3, revision 5, "catalog" with "type", "vod" gives
        // "scope:3/5:catalog[type, vod]". With no session the profile part is "0".
        return api.scope() + ":" + (api.session == null ? 0
                : api.session.profileId + "/" + api.session.profileRevision)
                + ":" + name + Arrays.toString(args);
    }
    Object data(String action, String... args) throws Exception {
        String key = key(action, args);
        boolean cacheable = action.equals("catalog")
                || action.equals("categories") || action.endsWith("_info");
        // Fresh window: 5 * 60,000 = 300,000 ms. An entry that cannot be parsed falls through to
        // the stale check.
        byte[] fresh = cacheable ? disk.get(key, 5 * 60_000) : null;
        if (fresh != null) try {
            return new JSONTokener(new String(fresh, StandardCharsets.UTF_8))
                    .nextValue();
        } catch (Exception ignored) {}
        // Stale window: 86,400,000 ms (24 hours). The stale value is returned immediately while
        // refresh() rewrites the entry in the background.
        byte[] stale = cacheable ? disk.get(key, 24 * 60 * 60_000) : null;
        if (stale != null) try {
            Object value = new JSONTokener(new String(stale,
                    StandardCharsets.UTF_8)).nextValue();
            refresh(key, action, args);
            return value;
        } catch (Exception ignored) {}
        // The epoch is captured before the network call, so a clear() during the call stops old
        // data from being written afterwards.
        int c = epoch;
        Object fetched = api.data(action, args);
        if (cacheable && fetched != null && c == epoch) {
            disk.put(key, fetched.toString().getBytes(StandardCharsets.UTF_8));
        }
        return fetched;
    }
    private void refresh(String key, String action, String[] args) {
        synchronized (refreshing) {
            // Skips the refresh if one is already running for this key, or if a failure set a
            // backoff time that has not yet passed.
            if (refreshing.contains(key) || retryAfter.containsKey(key)
                    && System.currentTimeMillis() < retryAfter.get(key)) return;
            refreshing.add(key);
        }
        ApiClient source = api.snapshot();
        int c = epoch;
        Ui.IO.execute(() -> {
            try {
                Object fetched = source.data(action, args);
                if (fetched != null && c == epoch) {
                    disk.put(key, fetched.toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                synchronized (refreshing) {
                    retryAfter.put(key, System.currentTimeMillis() + 60_000L);
                    // After a failure the key waits 60 seconds before another refresh. The whole
                    // backoff table is emptied once it passes 100 keys.
                    if (retryAfter.size() > 100) retryAfter.clear();
                }
            } finally { synchronized (refreshing) { refreshing.remove(key); } }
        });
    }
    /**
     * When kids is true, this returns categories rather than entries. With kids mode off, it
     * returns them all. With kids mode on, it keeps only non-adult categories stored as "type:id"
     * in kids_categories.
     */
    List<JSONObject> list(String type, boolean kids) throws Exception {
        List<JSONObject> categories = Content.list(data("categories", "type", type));
        if (kids) {
            if (!KidsMode.enabled(context, api)) return categories;
            List<JSONObject> safeCategories = new ArrayList<>();
            Set<String> selected = new ProfilePrefs(context, api)
                    .prefs.getStringSet("kids_categories",
                    Collections.emptySet());
            for (JSONObject category : categories) {
                if (!ParentGate.adult(category.optString("category_name"))
                        && selected.contains(type + ":"
                        + category.optString("category_id"))) {
                    safeCategories.add(category);
                }
            }
            return safeCategories;
        }
        Set<String> adult = new HashSet<>();
        for (JSONObject category : categories) {
            if (ParentGate.adult(category.optString("category_name"))) {
                adult.add(category.optString("category_id"));
            }
        }
        List<JSONObject> entries = Content.list(data("catalog", "type", type));
        // Each entry gets its kind, plus parental_adult set from its category, its is_adult flag
        // or its name. A failure on one entry leaves it unmarked and moves on.
        for (JSONObject entry : entries) try {
            entry.put("_five_kind", type);
            boolean content = adult.contains(entry.optString("category_id"))
                    || entry.optInt("is_adult", 0) == 1
                    || ParentGate.adult(entry.optString("name"));
            entry.put("parental_adult", content);
        } catch (Exception ignored) {}
        return KidsMode.filter(context, api, entries, type);
    }
    void clear() {
        SectionReady.clear();
        // The epoch is increased before the disk is emptied, so a fetch finishing between the two
        // steps cannot write an entry back.
        epoch++;
        disk.clear();
        synchronized (refreshing) { retryAfter.clear(); }
    }
}
