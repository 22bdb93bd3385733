/*
 * Adds per-user Home customization on top of an existing activity. This covers followed series,
 * pinned shortcuts, notices, and the order and visibility of Home rows. The activity's API object
 * and related classes are reached by reflection. load fetches an "evolution" state on a single
 * background executor and caches it per owner key in STATES; dialogs and Home layout code read it
 * back through state(act). write keeps one write in flight per owner, then force-reloads the state
 * before running its callback. home and detail are the public hooks that change on-screen views,
 * and addSettings registers the menu entries. The static maps are updated from UI handlers and
 * from callbacks posted to the main looper, not from the IO thread.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Personalização da Home, séries acompanhadas, avisos e atalhos. */
public final class Evolution {
    /**
     * Receives a request's JSON result, always on the main thread via MAIN.
     */
    private interface Done { void run(JSONObject data); }
    /**
     * Receives the zero-based position of the item picked in a list dialog.
     */
    private interface Choice { void run(int index); }

    /**
     * Background results are posted here, so views and the static maps are only touched on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so requests run one at a time in submission order.
     */
    private static final ExecutorService IO = StartupReady.wrapData(Executors.newSingleThreadExecutor());
    /**
     * Last "evolution" response per owner key; load clears it wholesale once it holds more than 12
     * owners.
     */
    private static final Map<String, JSONObject> STATES = new HashMap<>();
    /**
     * When load last started a fetch for each owner; drives the 300000 ms (five minute) cache
     * window.
     */
    private static final Map<String, Long> TIMES = new HashMap<>();
    /**
     * Time of the last automatic refresh_series call per owner, used for the 60 second throttle in
     * autoCheck.
     */
    private static final Map<String, Long> AUTO = new HashMap<>();
    /**
     * Owner keys with a write in flight; while a key is present, write drops new writes for that
     * owner.
     */
    private static final Set<String> WRITING = new HashSet<>();
    /**
     * Row identifiers in their default Home order, index-aligned with LABELS (eleven entries
     * each); also the fallback order and the reset order.
     */
    private static final String[] KEYS = {"followed", "pins", "top_movies", "top_series",
            "continue", "recent_movies", "recent_series", "recommend_movies", "recommend_series",
            "my_games", "favorites"};
    /**
     * Display names parallel to KEYS; LABELS[0] is also the title given to the followed-series row
     * that arrange builds.
     */
    private static final String[] LABELS = {"Séries que acompanho", "Meus atalhos", "Top 10 filmes",
            "Top 10 séries", "Continue assistindo", "Filmes recentes", "Séries recentes",
            "Filmes para você", "Séries para você", "Meu time", "Minha lista"};

    private Evolution() {}

    /**
     * Walks from the runtime class up through every superclass so private and inherited fields are
     * found. It yields null for a null target, an undeclared name, or a field whose value is null,
     * and these cases can't be told apart.
     */
    private static Object get(Object target, String name) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(target);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Looks only at methods declared by the runtime class itself, not inherited ones; lookup and
     * invocation exceptions propagate to the caller.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true); return m.invoke(target, args);
    }

    /**
     * Accepts either the Activity itself or an object holding it in a field named "activity"; otherwise
     * null.
     */
    private static Activity activity(Object target) {
        if (target instanceof Activity) return (Activity) target;
        Object value = get(target, "activity");
        return value instanceof Activity ? (Activity) value : null;
    }

    /**
     * Reads the "kids" flag from Premium.viewer(Context, api). Any failure, including a null api
     * failing on getClass, returns true, so kids filtering is applied when the answer is unknown.
     */
    private static boolean kids(Activity act) {
        try {
            Object api = api(act);
            Method viewer = Class.forName("com.rennozo.five.Premium")
                    .getDeclaredMethod("viewer", Context.class, api.getClass());
            viewer.setAccessible(true);
            return ((JSONObject) viewer.invoke(null, act, api)).optBoolean("kids");
        } catch (Exception e) { return true; }
    }

    /**
     * An item counts as adult if is_adult is "1" or "true", parental_adult is true, or its
     * lowercased name matches the keyword pattern; for example "XXX Night" becomes "xxx night" and
     * matches.
     */
    private static boolean adult(JSONObject item) {
        String raw = item.optString("is_adult");
        return raw.equals("1") || raw.equals("true") || item.optBoolean("parental_adult")
                || item.optString("name").toLowerCase(Locale.ROOT).matches(".*(adult|xxx|18\\+|porn|erotic).*");
    }

    private static Object api(Activity act) { return get(act, "api"); }

    /**
     * Builds the key that scopes caches, locks and callbacks as "token|viewer", e.g. "abc|main".
     * It returns "" without a session, which request and alive treat as signed out.
     */
    private static String owner(Activity act) {
        Object api = api(act);
        Object session = get(api, "session");
        if (session == null) return "";
    // Kept when Premium.viewerId can't be called; note getMethod here finds only public methods,
    // unlike the getDeclaredMethod lookup in kids.
    String viewer = "main";
    try {
            viewer = String.valueOf(Class.forName("com.rennozo.five.Premium")
                    .getMethod("viewerId", Context.class, api.getClass()).invoke(null, act, api));
        } catch (Exception ignored) {}
        return String.valueOf(get(session, "token")) + "|" + viewer;
    }

    /**
     * Builds an object from alternating key/value arguments; a trailing unpaired value is ignored,
     * so obj("id", 5, "follow") gives {"id":5}. If a put throws, the pairs already added are kept
     * and the rest are skipped.
     */
    private static JSONObject obj(Object... values) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i + 1 < values.length; i += 2) out.put(String.valueOf(values[i]), values[i + 1]); }
        catch (Exception ignored) {}
        return out;
    }

    /**
     * Never returns null. A missing array gives a fresh empty one that is not attached to data, so
     * adding to it does not change the source.
     */
    private static JSONArray arr(JSONObject data, String key) {
        JSONArray value = data == null ? null : data.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Same null-free contract as arr, for nested objects.
     */
    private static JSONObject object(JSONObject data, String key) {
        JSONObject value = data == null ? null : data.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * Cached state for the current owner, or a new empty object that is not stored, so every read
     * before the first successful load sees no data.
     */
    private static JSONObject state(Activity act) {
        JSONObject state = STATES.get(owner(act));
        return state == null ? new JSONObject() : state;
    }

    /**
     * Guards late callbacks: the activity must still be usable and the owner must match the key
     * captured at request time, so a logout or viewer switch discards results.
     */
    private static boolean alive(Activity act, String key) {
        return !act.isFinishing() && !act.isDestroyed()
                && !key.isEmpty() && key.equals(owner(act));
    }

    private static void toast(Activity act, String message) {
        Toast.makeText(act, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The snapshot is taken here on the calling thread, so the call uses the API state from when
     * the request was made. On failure the owner's write lock is released even if the activity is
     * gone. On success it is released here if the activity is gone, else the done callback must
     * release it.
     */
    private static void request(Activity act, String type, JSONObject body, Done done, boolean silent) {
        String key = owner(act);
        Object api = api(act);
        // Signed out or no API: nothing is sent and done never runs.
        if (key.isEmpty() || api == null) return;
        Object snapshot;
        try { snapshot = invoke(api, "snapshot", new Class[0]); } catch (Exception e) { return; }
        IO.execute(() -> {
            try {
                // Calls the snapshot's call(type, query, body) with no query map.
                JSONObject result = (JSONObject) invoke(snapshot, "call", new Class[]{String.class, Map.class, JSONObject.class}, type, null, body);
                // An owner change or finished activity drops the result but still frees the write
                // lock.
                MAIN.post(() -> { if (alive(act, key)) done.run(result); else WRITING.remove(key); });
            } catch (Exception e) {
                MAIN.post(() -> {
                    WRITING.remove(key);
                    if (!silent && alive(act, key)) toast(act, "Não foi possível sincronizar. Confira a conexão e tente novamente.");
                });
            }
        });
    }

    /**
     * Unless force is set, a fetch started less than five minutes ago answers from the cache.
     * Example: a fetch stamped at t=0 means a call at t=200000 ms reuses state(act), and a call at
     * t=300000 refetches.
     */
    private static void load(Activity act, boolean force, Done done) {
        String key = owner(act);
        Long time = TIMES.get(key);
        if (!force && time != null && System.currentTimeMillis() - time < 300000) {
            done.run(state(act)); return;
        }
        // Stamped before the response arrives, so overlapping non-forced calls in the window get
        // whatever is cached, possibly an empty object, rather than a second fetch.
        TIMES.put(key, System.currentTimeMillis());
        request(act, "evolution", null, data -> {
            // Once more than 12 owners are cached, both maps are dropped, so every owner refetches
            // on its next load.
            if (STATES.size() > 12) { STATES.clear(); TIMES.clear(); }
            STATES.put(key, data); done.run(data);
        }, false);
    }

    /**
     * Allows one write per owner at a time; a call made while another is pending returns silently
     * and its done never runs. On success the lock is released, then the state is force-reloaded,
     * so done (often reopening a dialog) reads the server's updated state.
     */
    private static void write(Activity act, String type, JSONObject body, Runnable done) {
        String key = owner(act);
        if (WRITING.contains(key)) return;
        WRITING.add(key);
        request(act, type, body, data -> { WRITING.remove(key); load(act, true, ignored -> { if (done != null) done.run(); }); }, false);
    }

    /**
     * Converts dp to pixels; at density 2.0, 14 becomes 28.
     */
    private static int dp(Activity act, int value) {
        return Math.round(value * act.getResources().getDisplayMetrics().density);
    }

    private static LinearLayout column(Activity act) {
        LinearLayout out = new LinearLayout(act);
        out.setOrientation(LinearLayout.VERTICAL);
        out.setPadding(dp(act, 14), dp(act, 10), dp(act, 14), dp(act, 10));
        return out;
    }

    private static TextView text(Activity act, String message) {
        TextView view = new TextView(act);
        view.setText(message); view.setTextColor(Color.WHITE); view.setTextSize(18);
        view.setPadding(dp(act, 8), dp(act, 10), dp(act, 8), dp(act, 10));
        return view;
    }

    private static Button button(Activity act, String label, Runnable click) {
        Button button = new Button(act);
        button.setText(label); button.setTextColor(Color.WHITE); button.setTextSize(16);
        button.setAllCaps(false); button.setMinHeight(dp(act, 48));
        button.setPadding(dp(act, 14), dp(act, 5), dp(act, 14), dp(act, 5));
        // Focused state is added first because a StateListDrawable uses the first matching entry
        // and the empty state set matches everything. Focus gets a thick cyan stroke; the default
        // gets a thin dark one.
        StateListDrawable drawable = new StateListDrawable();
        for (boolean focused : new boolean[]{true, false}) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.rgb(17, 35, 67)); shape.setCornerRadius(dp(act, 8));
            int stroke = focused ? Color.rgb(98, 220, 255) : Color.rgb(47, 65, 95);
            shape.setStroke(dp(act, focused ? 3 : 1), stroke);
            drawable.addState(focused ? new int[]{android.R.attr.state_focused} : new int[0], shape);
        }
        button.setBackground(drawable); button.setOnClickListener(view -> click.run()); return button;
    }

    /**
     * Wraps body in a ScrollView and sizes the window when shown. Example: 1080 px wide at density
     * 2 gives min(1080 - 48, 1560) = 1032 px. Height is capped at 620 dp and width at 780 dp.
     */
    private static AlertDialog dialog(Activity act, String title, LinearLayout body) {
        ScrollView scroll = new ScrollView(act); scroll.setFillViewport(false); scroll.addView(body);
        AlertDialog dialog = new PremiumDialogs.Builder(act).setTitle(title).setView(scroll)
                .setNegativeButton("Voltar", null).create();
        dialog.setOnShowListener(di -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.black);
                int width = Math.min(act.getResources().getDisplayMetrics().widthPixels - dp(act, 24), dp(act, 780));
                int height = Math.min(act.getResources().getDisplayMetrics().heightPixels - dp(act, 80), dp(act, 620));
                window.setLayout(width, height);
            }
        });
        dialog.show(); FocusIndicator.dialog(dialog); return dialog;
    }

    private static void choose(Activity act, String title, String[] items, Choice choice) {
        new PremiumDialogs.Builder(act).setTitle(title).setItems(items, (ignored, which) -> choice.run(which))
                .setNegativeButton("Voltar", null).show();
    }

    /**
     * Each entry force-reloads the state before opening its dialog, so the dialog reflects the
     * server. An existing entry with the same label would be replaced; new ones go after current
     * entries.
     */
    public static void addSettings(Activity act, LinkedHashMap<String, Runnable> actions) {
        actions.put("Organizar minha Home", () -> load(act, true, ignored -> editor(act)));
        actions.put("Séries que acompanho", () -> load(act, true, ignored -> following(act)));
        actions.put("Central de avisos", () -> load(act, true, ignored -> notices(act)));
        actions.put("Meus atalhos", () -> load(act, true, ignored -> pins(act)));
    }

    /**
     * Unknown keys are shown as the raw key.
     */
    private static String label(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return LABELS[i];
        return key;
    }

    /**
     * The saved order, or the default KEYS order when none is saved or it is empty.
     */
    private static JSONArray order(JSONObject home) {
        JSONArray current = arr(home, "order");
        if (current.length() == 0) for (String key : KEYS) current.put(key);
        return current;
    }

    private static boolean contains(JSONArray values, String key) {
        for (int i = 0; i < values.length(); i++) if (key.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * Returns a new array without any occurrence of key, keeping the others in order.
     */
    private static JSONArray remove(JSONArray source, String key) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < source.length(); i++) if (!key.equals(source.optString(i))) out.put(source.opt(i));
        return out;
    }

    /**
     * Lists rows in the current order, marking hidden ones, plus a final "Restaurar faixas" entry.
     * Each change is saved with home_save, then the Home is re-laid out and the editor reopens
     * with reloaded state.
     */
    private static void editor(Activity act) {
        JSONObject home = object(state(act), "home");
        JSONArray order = order(home);
        JSONArray hidden = arr(home, "hidden");
        String[] items = new String[order.length() + 1];
        for (int i = 0; i < order.length(); i++) {
            items[i] = label(order.optString(i)) + (contains(hidden, order.optString(i)) ? " · Oculta" : "");
        }
        items[items.length - 1] = "Restaurar faixas";
        choose(act, "Organizar minha Home", items, index -> {
            // The extra last item sits at index order.length(), just past the rows.
            if (index == order.length()) {
                JSONArray defaults = new JSONArray(); for (String key : KEYS) defaults.put(key);
                write(act, "home_save", obj("order", defaults, "hidden", new JSONArray()),
                        () -> { refreshHome(act); editor(act); });
                return;
            }
            String key = order.optString(index);
            choose(act, label(key), new String[]{"Subir", "Descer",
                    contains(hidden, key) ? "Mostrar faixa" : "Ocultar faixa"}, action -> {
                JSONObject body; Runnable done;
                if (action == 2) {
                    // Toggles: any occurrence is removed, and the key is appended only if it
                    // wasn't hidden before.
                    JSONArray updated = remove(hidden, key); if (!contains(hidden, key)) updated.put(key);
                    body = obj("hidden", updated); done = () -> { refreshHome(act); editor(act); };
                } else {
                    List<String> values = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) values.add(order.optString(i));
                    // Moves by swapping with the neighbour. Example: order [a,b,c] at index 0 with
                    // "Descer" gives [b,a,c]. "Subir" gives target -1, so nothing is swapped but
                    // the unchanged order is still saved.
                    int target = index + (action == 0 ? -1 : 1);
                    if (target >= 0 && target < values.size()) Collections.swap(values, index, target);
                    JSONArray updated = new JSONArray(); for (String value : values) updated.put(value);
                    // The body carries only the order field.
                    body = obj("order", updated); done = () -> { refreshHome(act); editor(act); };
                }
                write(act, "home_save", body, done);
            });
        });
    }

    /**
     * Finds the followed entry whose id matches; null means the series is not followed, and detail
     * uses that to pick the menu label and the follow flag.
     */
    private static JSONObject followed(Activity act, String seriesId) {
        JSONArray values = arr(state(act), "followed");
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item != null && seriesId.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Shows followed series with unread counts. The one-element holder lets buttons made before
     * the dialog dismiss it later. Actions by index: 0 marks read then opens, 1 only marks read, 2
     * unfollows then reopens the list.
     */
    private static void following(Activity act) {
        JSONArray values = arr(state(act), "followed");
        LinearLayout body = column(act);
        body.addView(text(act, "Novidades são verificadas enquanto você navega. Abrir uma série confirma a leitura do aviso."));
        if (values.length() == 0) body.addView(text(act, "Abra os detalhes de uma série e toque em Minha Home > Acompanhar série."));
        AlertDialog[] holder = new AlertDialog[1];
        for (int i = 0; i < values.length(); i++) {
            JSONObject info = values.optJSONObject(i); if (info == null) continue;
            String id = info.optString("id"); String name = object(info, "item").optString("name");
            int unread = info.optInt("new_count");
            body.addView(button(act, name + (unread > 0 ? " · " + unread + " novo(s)" : ""), () ->
                    choose(act, name, new String[]{"Abrir série", "Confirmar leitura das novidades", "Deixar de acompanhar"}, action -> {
                        if (action == 2) write(act, "follow_series", obj("id", id, "follow", false),
                                () -> { holder[0].dismiss(); following(act); });
                        else { write(act, "read_series", obj("id", id), () -> {}); if (action == 0) {
                            holder[0].dismiss(); open(act, object(info, "item"), "series"); } }
                    })));
        }
        // Refreshes only the first entry flagged refresh_due, then reopens the list; if none is
        // due, only a toast is shown.
        body.addView(button(act, "Verificar novidades", () -> {
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                if (item != null && item.optBoolean("refresh_due")) {
                    write(act, "refresh_series", obj("id", item.optString("id")), () -> { holder[0].dismiss(); following(act); }); return;
                }
            }
            toast(act, "Novidades verificadas recentemente. Tente novamente mais tarde.");
        }));
        holder[0] = dialog(act, "Séries que acompanho", body);
    }

    /**
     * Unread notices get a "● " prefix. Opening one shows its body and, if unread, sends
     * notice_read. On success it sets read on the note object captured when this list was built;
     * the list's button text is not rebuilt.
     */
    private static void notices(Activity act) {
        JSONArray values = arr(state(act), "notices");
        LinearLayout body = column(act);
        if (values.length() == 0) body.addView(text(act, "Nenhum comunicado disponível para este acesso."));
        for (int i = 0; i < values.length(); i++) {
            JSONObject note = values.optJSONObject(i); if (note == null) continue;
            body.addView(button(act, (note.optBoolean("read") ? "" : "● ") + note.optString("title"), () -> {
                LinearLayout content = column(act);
                content.addView(text(act, note.optString("body")));
                dialog(act, note.optString("title"), content);
                if (!note.optBoolean("read")) write(act, "notice_read", obj("id", note.optInt("id")),
                        () -> { try { note.put("read", true); } catch (Exception ignored) {} });
            }));
        }
        dialog(act, "Central de avisos", body);
    }

    /**
     * Reduces each pin to type, kind and id, dropping any nested item details before saving.
     */
    private static JSONArray refs(JSONArray value) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < value.length(); i++) {
            JSONObject item = value.optJSONObject(i); if (item == null) continue;
            out.put(obj("type", item.optString("type"), "kind", item.optString("kind"), "id", item.optString("id")));
        }
        return out;
    }

    /**
     * Two refs are equal when type, kind and id match as strings.
     */
    private static boolean same(JSONObject a, JSONObject b) {
        return a.optString("type").equals(b.optString("type"))
                && a.optString("kind").equals(b.optString("kind"))
                && a.optString("id").equals(b.optString("id"));
    }

    /**
     * Removes every pin equal to ref, or appends ref if none matched. Example: with pins
     * [{content,vod,7}], toggling {content,vod,7} gives [], and toggling {category,live,3} keeps
     * both.
     */
    private static void togglePin(Activity act, JSONObject ref, Runnable done) {
        JSONArray current = refs(arr(object(state(act), "home"), "pins"));
        JSONArray updated = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (same(item, ref)) removed = true; else updated.put(item);
        }
        if (!removed) updated.put(ref);
        write(act, "home_save", obj("pins", updated), () -> {
            toast(act, "Atalhos atualizados."); if (done != null) done.run(); refreshHome(act);
        });
    }

    /**
     * Lists current pins as removal buttons. The category flow goes: choose a type, fetch that
     * type's categories, filter adult-looking names in kids mode, then pin the chosen category
     * with type "category".
     */
    private static void pins(Activity act) {
        JSONArray values = arr(object(state(act), "home"), "pins");
        LinearLayout body = column(act);
        body.addView(text(act, "Fixe filmes e séries em Minha Home nos detalhes. Adicione categorias abaixo."));
        for (int i = 0; i < values.length(); i++) {
            JSONObject pin = values.optJSONObject(i); if (pin == null) continue;
            body.addView(button(act, object(pin, "item").optString("name") + " · Remover", () -> togglePin(act, pin, null)));
        }
        body.addView(button(act, "Adicionar categoria", () -> choose(act, "Tipo de categoria",
                new String[]{"Canais", "Filmes", "Séries"}, type -> {
            // Index-aligned with the three type labels offered just above.
            String[] kinds = {"live", "vod", "series"}; String kind = kinds[type];
            request(act, "categories", null, data -> {
                JSONArray categories = arr(data, "data"); List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject item = categories.optJSONObject(i);
                    // kids(act) is evaluated for each category, so each item triggers a reflective
                    // lookup.
                    if (item != null && (!kids(act) || !item.optString("category_name").toLowerCase(Locale.ROOT)
                            .matches(".*(adult|xxx|18\\+|porn|erotic).*"))) items.add(item);
                }
                String[] names = new String[items.size()];
                for (int i = 0; i < names.length; i++) names[i] = items.get(i).optString("category_name");
                choose(act, "Fixar categoria", names, choice -> togglePin(act,
                        obj("type", "category", "kind", kind, "id", items.get(choice).optString("category_id")), null));
            }, false, kind);
        })));
        dialog(act, "Meus atalhos", body);
    }

    /**
     * Variant that sends query type=contentType and takes the snapshot on the IO thread. It does
     * not touch WRITING, and its failure toast is specific to categories.
     */
    private static void request(Activity act, String type, JSONObject body, Done done, boolean silent, String contentType) {
        String key = owner(act); Object api = api(act); if (key.isEmpty() || api == null) return;
        IO.execute(() -> {
            try {
                Object snapshot = invoke(api, "snapshot", new Class[0]);
                Map<String, String> query = new HashMap<>(); query.put("type", contentType);
                JSONObject result = (JSONObject) invoke(snapshot, "call", new Class[]{String.class, Map.class, JSONObject.class},
                        type, query, body);
                MAIN.post(() -> { if (alive(act, key)) done.run(result); });
            } catch (Exception e) { MAIN.post(() -> { if (alive(act, key) && !silent)
                    toast(act, "Não foi possível carregar as categorias."); }); }
        });
    }

    /**
     * Live items go through ParentGate.require, which receives a callback that plays the channel:
     * on PhoneActivity it calls the three-argument play with a null channel, elsewhere the
     * two-argument one. Other kinds call the activity's detail. Any reflective failure becomes a
     * toast.
     */
    private static void open(Activity act, JSONObject item, String kind) {
        try {
            if (kind.equals("live")) {
                Object api = api(act);
                Method require = Class.forName("com.rennozo.five.ParentGate")
                        .getDeclaredMethod("require", Activity.class, api.getClass(), JSONObject.class, String.class, Runnable.class);
                require.setAccessible(true);
                require.invoke(null, act, api, item, kind, (Runnable) () -> {
                            try { if (act instanceof PhoneActivity) invoke(act, "play", new Class[]{JSONObject.class, String.class, Content.Channel.class}, item, kind, null); else invoke(act, "play", new Class[]{JSONObject.class, String.class}, item, kind); }
                            catch (Exception e) { toast(act, "Abra este canal pela lista de canais."); }
                        });
            }
            else invoke(act, "detail", new Class[]{JSONObject.class, String.class}, item, kind);
        } catch (Exception e) { toast(act, "Abra este título pelo catálogo."); }
    }

    /**
     * Shows one page of up to 36 items of a pinned category via catalog_page at the given offset,
     * hiding adult items in kids mode. Unlike request, it only checks for an API, not for an empty
     * owner key.
     */
    private static void category(Activity act, JSONObject ref, int offset) {
        String key = owner(act); Object api = api(act); if (api == null) return;
        IO.execute(() -> {
            try {
                Object snapshot = invoke(api, "snapshot", new Class[0]);
                Map<String, String> query = new HashMap<>();
                query.put("type", ref.optString("kind")); query.put("category_id", ref.optString("id"));
                query.put("offset", String.valueOf(offset)); query.put("limit", "36");
                JSONObject data = (JSONObject) invoke(snapshot, "call", new Class[]{String.class, Map.class, JSONObject.class},
                        "catalog_page", query, null);
                MAIN.post(() -> {
                    if (!alive(act, key)) return;
                    LinearLayout body = column(act); JSONObject payload = object(data, "data");
                    JSONArray items = arr(payload, "items"); AlertDialog[] holder = new AlertDialog[1];
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i); if (item == null || (kids(act) && adult(item))) continue;
                        body.addView(button(act, item.optString("name"), () -> {
                            holder[0].dismiss(); open(act, item, ref.optString("kind"));
                        }));
                    }
                    if (items.length() == 0) body.addView(text(act, "Nenhum conteúdo disponível nesta categoria."));
                    // JSON null and a missing value both become -1. Example: next=36 adds a button
                    // that reopens this view at offset 36.
                    int next = payload.isNull("next") ? -1 : payload.optInt("next", -1);
                    if (next >= 0) body.addView(button(act, "Próxima página", () -> {
                        holder[0].dismiss(); category(act, ref, next);
                    }));
                    holder[0] = dialog(act, object(ref, "item").optString("name", "Categoria"), body);
                });
            } catch (Exception e) { MAIN.post(() -> { if (alive(act, key)) toast(act, "Não foi possível abrir esta categoria."); }); }
        });
    }

    /**
     * Depth-first search for the first Button whose lowercased text contains one of the
     * detail-action words; detail uses it as the anchor.
     */
    private static View firstButton(View root) {
        if (root instanceof Button) {
            String text = ((Button) root).getText().toString().toLowerCase(Locale.ROOT);
            if (text.contains("assistir") || text.contains("episódio") || text.contains("favorit")
                    || text.contains("continuar") || text.contains("do início")) return root;
        }
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = firstButton(group.getChildAt(i)); if (found != null) return found;
        }
        return null;
    }

    /**
     * Adds a "Minha Home" button beside a vod or series detail screen's action buttons; the tag
     * stops repeated calls from adding it twice. Menu indices depend on kind: for series 0 follow,
     * 1 pin, 2 list; for vod 0 pin, 1 list.
     */
    public static void detail(Object target, JSONObject item, String kind) {
        Activity act = activity(target); if (act == null || (!kind.equals("series") && !kind.equals("vod"))) return;
        View decor = act.findViewById(android.R.id.content); if (decor == null) return;
        if (decor.findViewWithTag("evolution-detail") != null) return;
        View anchor = firstButton(decor); if (anchor == null || !(anchor.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) anchor.getParent();
        Button mine = button(act, "Minha Home", () -> load(act, true, ignored -> {
            // Uses series_id or stream_id by kind, falling back to id.
            String id = item.optString(kind.equals("series") ? "series_id" : "stream_id", item.optString("id"));
            List<String> choices = new ArrayList<>();
            if (kind.equals("series")) choices.add(followed(act, id) == null ? "Acompanhar série" : "Deixar de acompanhar");
            choices.add("Fixar / desafixar da Home"); choices.add("Séries que acompanho");
            choose(act, item.optString("name", "Minha Home"), choices.toArray(new String[0]), choice -> {
                // The follow flag is recomputed from the freshly loaded state: an unfollowed
                // series sends true.
                if (kind.equals("series") && choice == 0) write(act, "follow_series",
                        obj("id", id, "follow", followed(act, id) == null), () -> toast(act, "Séries acompanhadas atualizadas."));
                else if (choice == (kind.equals("series") ? 1 : 0)) togglePin(act, obj("type", "content", "kind", kind, "id", id), null);
                else following(act);
            });
        }));
        mine.setTag("evolution-detail"); mine.setMinHeight(0); mine.setMinimumHeight(0);
        // Matches the anchor's text size in raw pixels, and its padding, so the added button lines
        // up with its neighbours.
        mine.setTextSize(0, ((TextView) anchor).getTextSize());
        mine.setPadding(anchor.getPaddingLeft(), anchor.getPaddingTop(), anchor.getPaddingRight(), anchor.getPaddingBottom());
        // -2 is wrap_content and -1 is match_parent; in a horizontal row the button fills the
        // row's height.
        parent.addView(mine, new LinearLayout.LayoutParams(-2, parent.getOrientation() == LinearLayout.HORIZONTAL ? -1 : -2));
        // A horizontal row sitting directly in a FrameLayout is moved into a new
        // HorizontalScrollView at the same index, so the extra button can be scrolled to. The
        // original params are reused with width forced to match_parent and a right margin of at
        // least 20 dp.
        if (!(parent.getParent() instanceof HorizontalScrollView) && parent.getOrientation() == LinearLayout.HORIZONTAL && parent.getParent() instanceof FrameLayout) {
            ViewGroup grandParent = (ViewGroup) parent.getParent();
            int parentIndex = grandParent.indexOfChild(parent);
            ViewGroup.LayoutParams originalParams = parent.getLayoutParams();
            grandParent.removeView(parent);
            HorizontalScrollView scroll = new HorizontalScrollView(act); scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(parent, new FrameLayout.LayoutParams(-2, -2));
            if (originalParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) originalParams;
                params.width = -1; params.rightMargin = Math.max(params.rightMargin, dp(act, 20));
            }
            grandParent.addView(scroll, parentIndex, originalParams);
        }
    }

    /**
     * Depth-first search for the first ScrollView; home uses it when no view is tagged
     * home-scroll.
     */
    private static ScrollView scroll(View root) {
        if (root instanceof ScrollView) return (ScrollView) root;
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            ScrollView found = scroll(group.getChildAt(i)); if (found != null) return found;
        }
        return null;
    }

    /**
     * Acts only when the Home scroll is on screen, passing the activity's cinema object if it has
     * one so arrange can build rows on it.
     */
    private static void refreshHome(Activity act) {
        View decor = act.findViewById(android.R.id.content);
        if (decor != null && decor.findViewWithTag("home-scroll") != null) {
            Object navigation = get(act, "cinema"); home(navigation == null ? act : navigation);
        }
    }

    /**
     * Finds the Home's inner LinearLayout through the tagged scroll or the first ScrollView. It
     * loads state, using the cache within five minutes, then lays out rows and may auto-refresh,
     * but only if the owner is unchanged and body is still attached.
     */
    public static void home(Object target) {
        Activity act = activity(target); if (act == null) return;
        View decor = act.findViewById(android.R.id.content); if (decor == null) return;
        View tagged = decor.findViewWithTag("home-scroll"); ScrollView view = tagged instanceof ScrollView
                ? (ScrollView) tagged : scroll(decor); if (view == null || !(view.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout body = (LinearLayout) view.getChildAt(0); String key = owner(act);
        load(act, false, data -> { if (alive(act, key) && body.isAttachedToWindow()) { arrange(act, body, target); autoCheck(act, body, target); } });
    }

    /**
     * Runs only with window focus, at most once per 60 seconds per owner. The timestamp is set
     * only when a due series exists. It refreshes the first due series silently, and if the reply
     * says checked, force-reloads and re-lays out the Home.
     */
    private static void autoCheck(Activity act, LinearLayout body, Object target) {
        if (!act.hasWindowFocus()) return;
        String key = owner(act); Long last = AUTO.get(key); if (last != null && System.currentTimeMillis() - last < 60000L) return;
        JSONArray values = arr(state(act), "followed");
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item != null && item.optBoolean("refresh_due")) {
                AUTO.put(key, System.currentTimeMillis());
                request(act, "refresh_series", obj("id", item.optString("id")), data -> {
                    if (data.optBoolean("checked")) load(act, true, ignored -> {
                        if (body.isAttachedToWindow() && act.hasWindowFocus()) arrange(act, body, target);
                    });
                }, true);
                return;
            }
        }
    }

    /**
     * Maps a row title to a KEYS id by lowercase prefix, or "" for other views. Example: "Top 10
     * filmes da semana" gives top_movies. "filmes adicionados" is tested before the broader
     * "filmes" plus "você"/"catálogo" case.
     */
    private static String rowKey(View view) {
        if (!(view instanceof TextView)) return "";
        String value = ((TextView) view).getText().toString().toLowerCase(Locale.ROOT);
        if (value.startsWith("top 10 filmes")) return "top_movies";
        if (value.startsWith("top 10 séries")) return "top_series";
        if (value.startsWith("continue assistindo")) return "continue";
        if (value.startsWith("filmes adicionados")) return "recent_movies";
        if (value.startsWith("séries adicionadas")) return "recent_series";
        if (value.startsWith("filmes") && (value.contains("você") || value.contains("catálogo"))) return "recommend_movies";
        if (value.startsWith("séries") && (value.contains("você") || value.contains("catálogo"))) return "recommend_series";
        if (value.startsWith("seu time")) return "my_games";
        if (value.equals("minha lista") || value.equals("favoritos")) return "favorites";
        if (value.startsWith("séries que acompanho")) return "followed";
        if (value.equals("meus atalhos")) return "pins";
        return "";
    }

    /**
     * Updates the badge buttons and removes the previous pins box and followed rows. It rebuilds
     * the followed row and collects each recognised title and its scroller by key. Then it
     * reinserts them in the saved order where the first recognised row was. A collected row whose
     * key is not in the saved order is removed and not put back.
     */
    private static void arrange(Activity act, LinearLayout body, Object target) {
        JSONArray followedList = arr(state(act), "followed"); JSONArray notices = arr(state(act), "notices");
        int newSeries = 0, unread = 0;
        for (int i = 0; i < followedList.length(); i++) { JSONObject item = followedList.optJSONObject(i); if (item != null) newSeries += item.optInt("new_count"); }
        for (int i = 0; i < notices.length(); i++) { JSONObject item = notices.optJSONObject(i); if (item != null && !item.optBoolean("read")) unread++; }
        View followAction = body.findViewWithTag("evolution-follow-count"); View noticeAction = body.findViewWithTag("evolution-notice-count");
        if (followAction instanceof Button) ((Button) followAction).setText("Séries acompanhadas" + (newSeries > 0 ? " · " + newSeries + " novo(s)" : ""));
        if (noticeAction instanceof Button) ((Button) noticeAction).setText("Avisos" + (unread > 0 ? " · " + unread : ""));
        // When called with the activity, row building goes through its cinema field; otherwise
        // target itself is that object.
        Object cinema = target instanceof Activity ? get(act, "cinema") : target;
        View rowTag = body.findViewWithTag("evolution-rows"); if (rowTag != null) body.removeView(rowTag);
        // Iterates backwards from the second-to-last child, so removing a pair does not shift
        // unvisited indexes and i + 1 stays in range.
        for (int i = body.getChildCount() - 2; i >= 0; i--) {
            String key = rowKey(body.getChildAt(i));
            if (key.equals("followed") && body.getChildAt(i + 1) instanceof HorizontalScrollView) { body.removeViewAt(i + 1); body.removeViewAt(i); }
        }
        JSONArray followed = arr(state(act), "followed");
        if (followed.length() > 0) {
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < followed.length(); i++) { JSONObject info = followed.optJSONObject(i); if (info != null) items.add(object(info, "item")); }
            // Builds the followed row on cinema with LABELS[0] as title, which rowKey maps back to
            // "followed"; failures are ignored.
            try { invoke(cinema, "row", new Class[]{LinearLayout.class, String.class, List.class, String.class, boolean.class},
                    body, LABELS[0], items, "series", false); } catch (Exception ignored) {}
        }
        // start begins at the child count, so with no recognised rows the reinsertion point is the
        // end.
        Map<String, List<View>> added = new HashMap<>(); int start = body.getChildCount();
        for (int i = 0; i < body.getChildCount(); i++) {
            String key = rowKey(body.getChildAt(i));
            if (!key.isEmpty() && i + 1 < body.getChildCount() && body.getChildAt(i + 1) instanceof HorizontalScrollView) {
                start = Math.min(start, i);
                List<View> views = new ArrayList<>(); views.add(body.getChildAt(i)); views.add(body.getChildAt(i + 1));
                // For a repeated key the earlier pair is hidden and the latest kept.
                if (added.containsKey(key)) for (View old : added.get(key)) old.setVisibility(View.GONE);
                added.put(key, views);
            }
        }
        JSONObject home = object(state(act), "home"); JSONArray pins = arr(home, "pins");
        if (pins.length() > 0) {
            LinearLayout box = column(act); box.setTag("evolution-rows"); box.addView(text(act, "Meus atalhos"));
            LinearLayout row = new LinearLayout(act);
            for (int i = 0; i < pins.length(); i++) {
                JSONObject pin = pins.optJSONObject(i); if (pin == null) continue;
                row.addView(button(act, object(pin, "item").optString("name"), () -> {
                    if (pin.optString("type").equals("category")) category(act, pin, 0);
                    else open(act, object(pin, "item"), pin.optString("kind"));
                }));
            }
            HorizontalScrollView scroll = new HorizontalScrollView(act); scroll.addView(row); box.addView(scroll);
            added.put("pins", Arrays.asList(box));
        }
        // Detaches every collected view before reinsertion; the new pins box has no parent and is
        // skipped.
        for (List<View> views : added.values()) for (View view : views) if (view.getParent() == body) body.removeView(view);
        // Removals shrink the list. Example: 10 children with the first row at 4, minus 6 removed,
        // leaves 4, so start stays 4.
        start = Math.min(start, body.getChildCount());
        JSONArray order = order(home); JSONArray hidden = arr(home, "hidden");
        for (int i = 0; i < order.length(); i++) {
            String key = order.optString(i); List<View> views = added.get(key); if (views == null) continue;
            // Hidden rows are still reinserted but set to GONE.
            for (View view : views) { view.setVisibility(contains(hidden, key) ? View.GONE : View.VISIBLE);
                body.addView(view, start); start++; }
        }
    }
}
