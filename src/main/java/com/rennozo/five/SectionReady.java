/*
 * Caches and de-duplicates a fixed set of bodyless read requests, and serves catalog pages locally
 * by filtering whole catalog arrays remembered per owner and type. call() is the entry point. It
 * passes ineligible requests to original(), answers catalog_page from catalogs when it can, and
 * returns fresh or stale-but-usable entries from cache, starting a background refresh for stale
 * ones. Otherwise one leader thread runs the request while concurrent callers with the same key
 * wait on its FutureTask. clear() bumps epoch so results of earlier requests are not stored.
 * warm() preloads data on the IO executor, phone() and sports() draw activities from warmed or
 * cached data, and loading() builds a placeholder screen.
 */
package com.rennozo.five;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SectionReady {
    /**
     * Stores a response as JSON text plus its creation time; copy() parses a new JSONObject on
     * every read, so callers can change the returned object without touching the cache.
     */
    static final class Entry {
        final String json;
        final long at;

        Entry(Object source) {
            json = source.toString();
            at = System.currentTimeMillis();
        }
    }

    /**
     * Data preloaded by warm() for one activity: category lists per kind and the raw live list,
     * tagged with the identity it was built for so phone() can reject it once the identity
     * changes. Read and written under the phones lock.
     */
    static final class Warm {
        final String owner;
        final Map<String, List<?>> categories = new HashMap<>();
        List<?> live;

        Warm(String value) {
            owner = value;
        }
    }

    // Access-ordered so the first key is always the least recently used entry.
    static final LinkedHashMap<String, Entry> cache = new LinkedHashMap<String, Entry>(24, 0.75F, true);
    /**
     * In-flight request tasks by cache key, guarded by the cache lock, so concurrent call()
     * invocations for one key share a single request.
     */
    static final Map<String, FutureTask<Object>> pending = new HashMap<String, FutureTask<Object>>();
    /**
     * Keys with a background refresh in progress, guarded by the cache lock, so refresh() runs at
     * most one per key.
     */
    static final Set<String> refreshing = new HashSet<String>();
    /**
     * Weak keys let an entry disappear once its activity is garbage collected.
     */
    static final Map<Activity, Warm> phones = new WeakHashMap<Activity, Warm>();
    /**
     * Full catalog arrays keyed by owner plus '|' plus type, in insertion order; rememberCatalog()
     * trims this map to six entries by dropping the oldest.
     */
    static final LinkedHashMap<String, JSONArray> catalogs = new LinkedHashMap<String, JSONArray>();
    // Bumped by clear() so results of requests started earlier are discarded.
    static int epoch;
    /**
     * Total character length of all cached JSON strings, kept under the cache lock for the
     * 6,000,000 limit in save().
     */
    static int bytes;
    /**
     * Age after which a non-sports entry is still returned but refreshed in the background (5
     * minutes).
     */
    static long catalogTtl = 5L * 60L * 1000L;
    /**
     * Hard expiry for sports entries (10 seconds); older ones are refetched.
     */
    static long sportsTtl = 10L * 1000L;

    static Object field(Object source, String name) {
        return StartupReady.field(source, name);
    }

    /**
     * Walks the class and then its superclasses and returns the first declared method whose name
     * and parameter count match. Parameter types are not compared, so among same-arity overloads
     * the first one that getDeclaredMethods returns wins.
     */
    static Method method(Class<?> type, String name, int count) throws Exception {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method item : current.getDeclaredMethods()) {
                if (item.getName().equals(name) && item.getParameterTypes().length == count) {
                    item.setAccessible(true);
                    return item;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object invoke(Object source, String name, Object... values) throws Exception {
        return method(source.getClass(), name, values.length).invoke(source, values);
    }

    /**
     * Builds "scope:profileId:profileRevision:viewer". An empty result, when there is no session,
     * makes key() return "", which turns caching off. Scope comes from api.scope(), or from the
     * session token if that call throws. Viewer stays empty if Premium.viewerId cannot be called.
     */
    static String owner(Object api) {
        Object session = field(api, "session");
        if (session == null) {
            return "";
        }
        String scope;
        try {
            scope = String.valueOf(invoke(api, "scope"));
        } catch (Exception error) {
            scope = String.valueOf(field(session, "token"));
        }
        String viewer = "";
        try {
            Method method = method(Class.forName("com.rennozo.five.Premium"), "viewerId", 2);
            viewer = String.valueOf(method.invoke(null, field(api, "context"), api));
        } catch (Exception ignored) {
        }
        return scope + ':' + field(session, "profileId") + ':' + field(session, "profileRevision") + ':' + viewer;
    }

    /**
     * Keeps only values whose string form is non-empty, sorted by key, so map order does not
     * matter. For example, action catalog with {limit=60, q=""} gives "owner|catalog|{limit=60}".
     * A null value becomes "null" and is kept.
     */
    static String key(Object api, String action, Map values) {
        String owner = owner(api);
        if (owner.length() == 0) {
            return "";
        }
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        if (values != null) {
            for (Object item : values.keySet()) {
                String value = String.valueOf(values.get(item));
                if (value.length() > 0) {
                    sorted.put(String.valueOf(item), value);
                }
            }
        }
        return owner + '|' + action + '|' + sorted.toString();
    }

    /**
     * Only requests without a body and with one of these read-only actions go through the cache.
     */
    static boolean eligible(String action, Object body) {
        return body == null && ("catalog_page".equals(action) || "catalog".equals(action)
                || "categories".equals(action) || "home_highlights".equals(action)
                || "recommendations".equals(action) || "sports".equals(action));
    }

    // Performs the uncached request through the API object's original call path.
    static Object original(Object api, String action, Map values, Object body) throws Exception {
        Method method = method(api.getClass(), "startupOriginalCall", 3);
        return method.invoke(api, action, values, body);
    }

    static JSONObject copy(Entry entry) throws Exception {
        return new JSONObject(entry.json);
    }

    /**
     * Stores only JSONObjects whose "ok" is true or absent and whose text is at most 1,500,000
     * characters. The generation check under the lock drops responses to requests started before
     * the last clear().
     */
    static void save(String key, Object value, int generation) {
        if (!(value instanceof JSONObject) || !((JSONObject) value).optBoolean("ok", true)) {
            return;
        }
        Entry entry = new Entry(value);
        if (entry.json.length() > 1_500_000) {
            return;
        }
        synchronized (cache) {
            if (generation != epoch) {
                return;
            }
            // When a key is replaced, the old entry's length is subtracted so bytes stays exact.
            Entry previous = cache.put(key, entry);
            if (previous != null) {
                bytes -= previous.json.length();
            }
            bytes += entry.json.length();
            // The first key of the access-ordered map is the least recently used, so eviction
            // removes from the front until there are at most 30 entries and at most 6,000,000
            // characters.
            while (cache.size() > 30 || bytes > 6_000_000) {
                String eldest = cache.keySet().iterator().next();
                Entry removed = cache.remove(eldest);
                bytes -= removed.json.length();
            }
        }
    }

    /**
     * Resets every store, each one under its own lock. A task that is already running still
     * returns its response to its waiters, but save() and rememberCatalog() discard the result
     * because epoch has changed.
     */
    public static void clear() {
        synchronized (cache) {
            epoch++;
            cache.clear();
            bytes = 0;
            pending.clear();
            refreshing.clear();
        }
        synchronized (phones) {
            phones.clear();
        }
        synchronized (catalogs) {
            catalogs.clear();
        }
    }

    /**
     * get() on the access-ordered map also marks the entry as most recently used. An entry is
     * returned only while its age is strictly below ttl.
     */
    static Entry cached(String key, long ttl) {
        synchronized (cache) {
            Entry entry = cache.get(key);
            if (entry != null && System.currentTimeMillis() - entry.at < ttl) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Reads the static IO executor from Ui by reflection. Null means the caller skips its
     * background work.
     */
    static ExecutorService io() {
        try {
            Class<?> layout = Class.forName("com.rennozo.five.Ui");
            Field field = layout.getDeclaredField("IO");
            field.setAccessible(true);
            return (ExecutorService) field.get(null);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * The refreshing marker is removed on every path: when there is no executor, when snapshot or
     * submission throws, and in the task's finally. The request runs on the object returned by
     * api.snapshot(), and the generation captured here stops a result from being saved after a
     * clear().
     */
    static void refresh(final Object api, final String action, final Map values, final String key) {
        final int generation;
        synchronized (cache) {
            if (refreshing.contains(key)) {
                return;
            }
            refreshing.add(key);
            generation = epoch;
        }
        ExecutorService worker = io();
        if (worker == null) {
            synchronized (cache) {
                refreshing.remove(key);
            }
            return;
        }
        try {
            final Object snapshot = invoke(api, "snapshot");
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Object response = original(snapshot, action, values, null);
                        save(key, response, generation);
                    } catch (Exception ignored) {
                    } finally {
                        synchronized (cache) {
                            refreshing.remove(key);
                        }
                    }
                }
            });
        } catch (Exception error) {
            synchronized (cache) {
                refreshing.remove(key);
            }
        }
    }

    /**
     * Only successful catalog responses that have a data array are kept, so page() can later
     * answer catalog_page for the same owner and type without a request.
     */
    static void rememberCatalog(Object api, String action, Map values, Object response, int generation) {
        if (!"catalog".equals(action) || !(response instanceof JSONObject)) {
            return;
        }
        JSONObject json = (JSONObject) response;
        if (!json.optBoolean("ok", true)) {
            return;
        }
        JSONArray data = json.optJSONArray("data");
        if (data == null) {
            return;
        }
        synchronized (catalogs) {
            if (generation != epoch) {
                return;
            }
            catalogs.put(owner(api) + '|' + values.get("type"), data);
            while (catalogs.size() > 6) {
                catalogs.remove(catalogs.keySet().iterator().next());
            }
        }
    }

    /**
     * Removes accent marks after NFD decomposition, lowercases, turns every other non-alphanumeric
     * character into a space and collapses runs of spaces. For example, "Ação & Cia" becomes "acao
     * cia".
     */
    static String normalized(String source) {
        String value = Normalizer.normalize(source, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Returns null when no catalog is remembered, and call() then makes a real request. Limit is
     * clamped to 1..120 (default 60), a negative offset becomes 0, and a non-numeric value throws.
     * total counts every match. With 200 matches, offset 0 and limit 60, the result holds items
     * 0–59 with next 60; with offset 180 it holds 20 items and next is null.
     */
    static JSONObject page(Object api, Map values) throws Exception {
        JSONArray catalog;
        synchronized (catalogs) {
            catalog = catalogs.get(owner(api) + '|' + values.get("type"));
        }
        if (catalog == null) {
            return null;
        }
        String category = values.get("category_id") == null ? "" : String.valueOf(values.get("category_id"));
        String query = values.get("q") == null ? "" : normalized(String.valueOf(values.get("q")));
        int offset = Math.max(0, Integer.parseInt(String.valueOf(values.get("offset") == null ? "0" : values.get("offset"))));
        int limit = Math.min(120, Math.max(1, Integer.parseInt(String.valueOf(values.get("limit") == null ? "60" : values.get("limit")))));
        JSONArray selected = new JSONArray();
        int total = 0;
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject item = catalog.optJSONObject(index);
            // An empty category matches every item; the query is a substring match on the
            // normalized name.
            if (item == null || !(category.isEmpty() || category.equals(item.optString("category_id")))) {
                continue;
            }
            if (!query.isEmpty() && !normalized(item.optString("name")).contains(query)) {
                continue;
            }
            if (total >= offset && selected.length() < limit) {
                selected.put(item);
            }
            total++;
        }
        JSONObject data = new JSONObject().put("items", selected).put("total", total).put("offset", offset)
                .put("next", selected.length() + offset < total ? offset + selected.length() : JSONObject.NULL);
        return new JSONObject().put("ok", true).put("data", data);
    }

    public static Object call(Object api, String action, Map values, Object body) throws Exception {
        if (!eligible(action, body)) {
            return original(api, action, values, body);
        }
        // A local page from the remembered catalog avoids a network request; if none exists, the
        // normal cached path continues.
        if ("catalog_page".equals(action)) {
            JSONObject filtered = page(api, values);
            if (filtered != null) {
                return filtered;
            }
        }
        final String key = key(api, action, values);
        // Without a session identity, results are not cached or shared.
        if (key.length() == 0) {
            return original(api, action, values, body);
        }
        boolean fixture = "sports".equals(action);
        long maximum = fixture ? sportsTtl : catalogTtl;
        // Sports entries expire after sportsTtl. Every other eligible action accepts cached data
        // up to 24 hours old, and refreshes it in the background once it is older than catalogTtl.
        Entry entry = cached(key, fixture ? maximum : 24L * 60L * 60L * 1000L);
        if (entry != null) {
            // Stale-while-revalidate: a non-sports entry between catalogTtl and 24 hours old is
            // returned at once while refresh() fetches a new one.
            if (!fixture && System.currentTimeMillis() - entry.at >= maximum) {
                refresh(api, action, values, key);
            }
            return copy(entry);
        }
        final int generation;
        boolean leader;
        FutureTask<Object> task;
        // epoch is captured and pending is checked under the same lock, so only the first caller
        // for a key creates and registers a task.
        synchronized (cache) {
            generation = epoch;
            task = pending.get(key);
            leader = task == null;
            if (leader) {
                task = new FutureTask<Object>(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        Object response = original(api, action, values, body);
                        rememberCatalog(api, action, values, response, generation);
                        save(key, response, generation);
                        return response;
                    }
                });
                pending.put(key, task);
            }
        }
        try {
            if (leader) {
                // The leader runs the request on its own thread; other callers block in get()
                // until it finishes and receive the same response or exception.
                task.run();
            }
            return task.get();
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } finally {
            // The task is removed only if it is still the registered one, because after clear() a
            // newer task may sit under the same key.
            synchronized (cache) {
                if (pending.get(key) == task) {
                    pending.remove(key);
                }
            }
        }
    }

    /**
     * Joins the activity's startup owner with the API owner; warm() compares against it between
     * steps and stops once the account or profile changes.
     */
    static String identity(Activity activity) {
        return StartupReady.owner(activity) + '|' + owner(field(activity, "api"));
    }

    static Map<String, String> pageParams(String kind, String category, String query) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("type", kind);
        values.put("offset", "0");
        values.put("limit", "60");
        values.put("category_id", category);
        values.put("q", query);
        return values;
    }

    /**
     * For MainActivity, calls its load(kind, true) and load(kind, false) for live, vod and series.
     * For other activities, reads the same lists from the store, keeps categories and the live
     * list in a Warm, and stores the vod and series lists in catalogs before requesting their
     * first page. In both cases it finishes by requesting today's sports. Failures go to
     * StartupReady.failed.
     */
    public static void warm(final Activity activity) {
        ExecutorService worker = io();
        if (worker == null || field(activity, "api") == null) {
            return;
        }
        final String owner = identity(activity);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!owner.equals(identity(activity))) {
                        return;
                    }
                    if (activity.getClass().getSimpleName().equals("MainActivity")) {
                        for (String kind : new String[]{"live", "vod", "series"}) {
                            if (!owner.equals(identity(activity))) {
                                return;
                            }
                            invoke(activity, "load", kind, true);
                            invoke(activity, "load", kind, false);
                        }
                    } else {
                        Object core = field(activity, "store");
                        Object api = field(activity, "api");
                        if (core == null) {
                            return;
                        }
                        // The Warm is registered before it is filled, so phone() can see it
                        // part-way and returns false for a kind that is not loaded yet.
                        Warm warm = new Warm(owner);
                        synchronized (phones) {
                            phones.put(activity, warm);
                        }
                        for (String kind : new String[]{"live", "vod", "series"}) {
                            if (!owner.equals(identity(activity))) {
                                return;
                            }
                            List<?> categories = (List<?>) invoke(core, "list", kind, true);
                            synchronized (phones) {
                                warm.categories.put(kind, categories);
                            }
                            List<?> catalog = (List<?>) invoke(core, "list", kind, false);
                            if (kind.equals("live")) {
                                synchronized (phones) {
                                    warm.live = catalog;
                                }
                            } else {
                                JSONArray certified = new JSONArray();
                                for (Object item : catalog) {
                                    certified.put(item);
                                }
                                synchronized (catalogs) {
                                    catalogs.put(owner(api) + '|' + kind, certified);
                                }
                                invoke(api, "data", "catalog_page", new String[]{"type", kind, "offset", "0", "limit", "60", "category_id", "", "q", ""});
                            }
                        }
                    }
                    if (!owner.equals(identity(activity))) {
                        return;
                    }
                    Object api = field(activity, "api");
                    invoke(api, "data", "sports", new String[]{"type", "today", "day", sportsDay("today")});
                } catch (Exception error) {
                    StartupReady.failed(error);
                }
            }
        });
    }

    /**
     * Searches the class and its superclasses for the named field, so private fields declared on a
     * superclass can be set.
     */
    static void set(Object activity, String name, Object value) throws Exception {
        Field field = null;
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            try {
                field = type.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException ignored) {
            }
        }
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        field.set(activity, value);
    }

    /**
     * Returns true only after drawing the activity's current kind from warmed or cached data;
     * false, including on any exception, tells the caller to load normally. Live uses the raw live
     * list converted by Content.channels. Vod and series prefer a local page and otherwise use a
     * cached catalog_page entry up to 24 hours old. Both then pass through KidsMode.filter. offset
     * is set to the number of items before filtering.
     */
    public static boolean phone(Activity activity) {
        try {
            Warm warm;
            synchronized (phones) {
                warm = phones.get(activity);
            }
            if (warm == null || !warm.owner.equals(identity(activity))) {
                return false;
            }
            String kind = String.valueOf(field(activity, "kind"));
            List<?> categories;
            synchronized (phones) {
                categories = warm.categories.get(kind);
            }
            if (categories == null) {
                return false;
            }
            if (kind.equals("live")) {
                List<?> live;
                synchronized (phones) {
                    live = warm.live;
                }
                if (live == null) {
                    return false;
                }
                Method build = method(Class.forName("com.rennozo.five.Content"), "channels", 1);
                List<?> channels = (List<?>) build.invoke(null, live);
                set(activity, "liveFamilies", channels);
                invoke(activity, "drawCatalogue", categories);
                return true;
            }
            if (!kind.equals("vod") && !kind.equals("series")) {
                return false;
            }
            Object api = field(activity, "api");
            Map<String, String> values = pageParams(kind, String.valueOf(field(activity, "category")), String.valueOf(field(activity, "term")));
            Entry entry = cached(key(api, "catalog_page", values), 24L * 60L * 60L * 1000L);
            JSONObject page = page(api, values);
            if (entry == null && page == null) {
                return false;
            }
            JSONObject source = page == null ? copy(entry) : page;
            JSONObject data = source.optJSONObject("data");
            if (data == null || data.optJSONArray("items") == null) {
                return false;
            }
            List<JSONObject> raw = new ArrayList<JSONObject>();
            JSONArray items = data.optJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item != null) {
                    raw.add(item);
                }
            }
            Method filter = method(Class.forName("com.rennozo.five.KidsMode"), "filter", 4);
            @SuppressWarnings("unchecked")
            List<JSONObject> visible = (List<JSONObject>) filter.invoke(null, activity, api, raw, kind);
            @SuppressWarnings("unchecked")
            List<JSONObject> shown = (List<JSONObject>) field(activity, "items");
            shown.clear();
            shown.addAll(visible);
            set(activity, "total", data.optInt("total"));
            set(activity, "offset", items.length());
            invoke(activity, "drawCatalogue", categories);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * "tomorrow" adds 86,400,000 ms (24 hours) to the current time before SportsData.day formats
     * the day; any other type uses now.
     */
    static String sportsDay(String type) throws Exception {
        Method makeDay = method(Class.forName("com.rennozo.five.SportsData"), "day", 1);
        return String.valueOf(makeDay.invoke(null, System.currentTimeMillis() + ("tomorrow".equals(type) ? 86400000L : 0L)));
    }

    /**
     * Does nothing unless cacheOnly. It returns false after applying a cached sports entry up to 2
     * minutes old, and returns cacheOnly (true) when the activity is not valid, nothing usable is
     * cached, or an error occurs. The key uses only type and day, matching the request made by
     * warm() for today.
     */
    public static boolean sports(Object activity, boolean cacheOnly) {
        if (!cacheOnly) {
            return false;
        }
        try {
            if (!Boolean.TRUE.equals(invoke(activity, "valid"))) {
                return cacheOnly;
            }
            Object api = field(activity, "api");
            String type = String.valueOf(field(activity, "type"));
            Map<String, String> values = new LinkedHashMap<String, String>();
            values.put("type", type);
            values.put("day", sportsDay(type));
            Entry entry = cached(key(api, "sports", values), 2L * 60L * 1000L);
            if (entry == null) {
                return cacheOnly;
            }
            JSONObject json = copy(entry);
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return cacheOnly;
            }
            invoke(activity, "apply", data);
            return false;
        } catch (Exception ignored) {
            return cacheOnly;
        }
    }

    /**
     * Acts only for messages starting with one of the four listed prefixes. It draws a placeholder
     * into the activity's body: a heading built from the message by replacing "Carregando " with
     * "Seus " and removing the ellipsis, a row of empty cards (six on wide layouts, three
     * otherwise) and an indeterminate progress bar. Returns true when the placeholder is shown.
     */
    public static boolean loading(Activity activity, String message) {
        if (message == null || !(message.startsWith("Carregando filmes") || message.startsWith("Carregando canais")
                || message.startsWith("Carregando s\u00e9ries") || message.startsWith("Carregando novelas"))) {
            return false;
        }
        FrameLayout body = (FrameLayout) field(activity, "body");
        if (body == null) {
            return false;
        }
        AccessPremium.Layout layout = new AccessPremium.Layout(activity, body, "section-first-load");
        layout.content.setGravity(Gravity.TOP);
        layout.label(layout.content, "SEU ENTRETENIMENTO", 10, -6429229, true, 8);
        layout.label(layout.content, message.replace("Carregando ", "Seus ").replace("\u2026", ""), 29, -1182215, true, 14);
        layout.label(layout.content, "Organizando os conte\u00fados do seu acesso\u2026", 14, -6309945, false, 10);
        LinearLayout row = layout.row();
        layout.add(layout.content, row, -1, -2, 28);
        for (int index = 0; index < (layout.wide ? 6 : 3); index++) {
            View card = new View(activity);
            card.setBackground(AccessPremium.bg(-14600118, -15390920, layout.dp(12), -13613223));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, layout.dp(layout.wide ? 230 : 150), 1);
            params.rightMargin = layout.dp(12);
            row.addView(card, params);
        }
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        layout.add(layout.content, bar, -1, layout.dp(6), 24);
        return true;
    }

    public static boolean catalog(Activity activity, String kind, boolean automatic) {
        return CatalogReady.open(activity, kind, automatic);
    }

    /**
     * Opens the live catalog through CatalogReady with automatic set to false.
     */
    public static boolean live(Activity activity) {
        return CatalogReady.open(activity, "live", false);
    }
}
