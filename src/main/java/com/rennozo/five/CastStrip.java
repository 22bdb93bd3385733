/*
 * Builds a titled, horizontally scrolling row of cast cards for one title and keeps it current.
 * view() lays out the rows and fills them right away from names already in the detail JSON via
 * people() and render(), then fetch() sends a "cast" request on a small background pool and
 * re-renders on the main thread when the reply arrives. While the server sets "retry", fetch()
 * asks again every 4 seconds, up to four more times. Replies are dropped if the activity is
 * ending, the ApiClient scope has changed, or the strip has left the content tree. Clicking a card
 * records the title key plus the actor name in RETURN_FOCUS, so the next view() for that title
 * focuses the same card again.
 */
package com.rennozo.five;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Horizontal cast rail with stale-safe loading and focus return. */
final class CastStrip {
    /**
     * Holds the last clicked card's key for each activity, with weak keys. view() removes the
     * entry as it reads it, so one click restores focus at most once.
     */
    private static final Map<Activity, String> RETURN_FOCUS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Two fixed threads and a queue of 24. Once the queue is full, DiscardOldestPolicy drops the
     * oldest queued task, and that request's Ready callback never runs.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(24),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * All dimensions in this class go through here: Ui.dp on phones, Ui.px on other devices, so
     * both layouts keep the same proportions.
     */
    static int size(Activity activity, int dp) {
        return DeviceLayout.phone(activity)
                ? Ui.dp(activity, (float) dp) : Ui.px(activity, (float) dp);
    }

    static TextView text(Activity activity, String value, int sp, int color) {
        return DeviceLayout.phone(activity)
                ? Ui.text(activity, value, (float) sp, color)
                : Ui.tvText(activity, value, (float) sp, color);
    }

    /**
     * 210 units, a little more than the 29 + 156 + 22 = 207 that view() gives its title, scroll
     * and status rows.
     */
    static int height(Activity activity) {
        return size(activity, 210);
    }

    /**
     * The trailing colon lets view() cut this prefix off a stored value to get the name back. For
     * example, base "s:vod:42:" plus "Ana" is stored as "s:vod:42:Ana".
     */
    static String key(ApiClient api, JSONObject item, String kind) {
        return api.scope() + ":" + kind + ":" + Content.id(item, kind) + ":";
    }

    /**
     * Uses MediaData.cast when it returns anything. Otherwise it rebuilds a comma-joined "cast"
     * string from an array, splits it on commas, semicolons or newlines, and drops empty,
     * over-120-character, duplicate and placeholder names. The result is capped at 40, the same
     * limit render() uses.
     */
    static List<JSONObject> people(JSONObject detail) {
        List<JSONObject> result = new ArrayList<>(MediaData.cast(detail));
        if (!result.isEmpty()) return result;
        Object json = detail.opt("cast");
        // "actors" is read only when "cast" is missing entirely, not when it is present but empty.
        if (json == null) json = detail.opt("actors");
        try {
            // A string is parsed only when it looks like a JSON array. Plain text such as "Ana,
            // Bruno" is left for the castNames split below.
            JSONArray array = json instanceof JSONArray ? (JSONArray) json
                    : json instanceof String
                    && ((String) json).trim().startsWith("[")
                    ? new JSONArray((String) json) : null;
            if (array != null) {
                JSONArray names = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    Object value = array.opt(i);
                    // Strings pass through as they are. Objects contribute their "name" (empty if
                    // absent). Any other value, such as a number, is skipped.
                    if (!(value instanceof String)) {
                        if (!(value instanceof JSONObject)) continue;
                        value = ((JSONObject) value).optString("name");
                    }
                    names.put(value);
                }
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < names.length(); i++) {
                    if (i > 0) joined.append(',');
                    joined.append(names.optString(i));
                }
                // Parsing detail's text produces a new object, so the caller's JSON is not changed
                // when "cast" is replaced by the joined names.
                detail = new JSONObject(detail.toString())
                        .put("cast", joined.toString());
            }
        } catch (Exception ignored) {}
        String cast = MediaData.castNames(detail);
        if (cast.isEmpty()) cast = MediaData.first(detail, "actors");
        Set<String> seen = new HashSet<>();
        // Example: "Ana, Bruno,, Ana" gives Ana and Bruno. The empty piece and the repeated
        // normalized "Ana" are both skipped.
        for (String part : cast.split("[,;\\n]")) {
            String name = part.trim();
            String normalized = MediaData.normalized(name);
            // The placeholder words are compared with the normalized name, so entries in this list
            // must already be written in normalized form.
            if (name.isEmpty() || name.length() > 120 || seen.contains(normalized)
                    || Arrays.asList("n/a", "null", "none", "na",
                    "nao informado", "não informado").contains(normalized))
                continue;
            seen.add(normalized);
            try {
                result.add(new JSONObject().put("name", name));
            } catch (Exception ignored) {}
            if (result.size() >= 40) break;
        }
        return result;
    }

    static String photo(JSONObject person) {
        String value = MediaData.first(person, "photo", "profile_path",
                "image", "picture");
        // A bare path with an image extension, such as "/abc.jpg", gets a fixed image-service
        // prefix. Anything that then fails MediaData.url becomes "", and render() treats that as
        // "no photo".
        if (value.matches("/[A-Za-z0-9_.-]+\\.(?i:jpg|jpeg|png|webp)")) {
            value = "https://image.tmdb.org/t/p/w185" + value;
        }
        return MediaData.url(value) ? value : "";
    }

    /**
     * Walks up the parents from view, looking for the activity's content root. A view that has
     * been detached or replaced returns false, so late async callbacks leave it alone.
     */
    static boolean alive(Activity activity, View view) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        View root = activity.findViewById(android.R.id.content);
        for (View current = view; current != null;
             current = current.getParent() instanceof View
                     ? (View) current.getParent() : null) {
            if (current == root) return true;
        }
        return false;
    }

    /**
     * Called on the main thread with the server reply, or with null when the request threw.
     */
    interface Ready {
        void accept(JSONObject response);
    }

    static void request(Activity activity, ApiClient api, String action,
                        String[] params, Ready ready) {
        ApiClient source = api.snapshot();
        IO.execute(() -> {
            try {
                // If the reply is not a JSONObject, the cast throws. The catch below reports that
                // as a null reply, the same as a network failure.
                JSONObject response = (JSONObject) source.data(action, params);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (activity.isFinishing()
                            || activity.isDestroyed()
                            || api.session == null
                            || !api.scope().equals(source.scope())) return;
                    ready.accept(response);
                });
            } catch (Exception e) {
                // A failure is still delivered as null when the scope has changed; only a
                // finishing or destroyed activity suppresses it.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!activity.isFinishing()
                            && !activity.isDestroyed()) ready.accept(null);
                });
            }
        });
    }

    /**
     * Cards from the local detail data are drawn first, so the strip is filled before the network
     * reply arrives. fetch() then replaces them.
     */
    static LinearLayout view(Activity activity, ApiClient api, JSONObject item,
                             String kind, JSONObject detail) {
        LinearLayout column = Ui.column(activity);
        TextView title = text(activity, "Elenco", 18, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        column.addView(title, new LinearLayout.LayoutParams(
                -1, size(activity, 29)));
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(size(activity, 2), size(activity, 8),
                size(activity, 20), size(activity, 5));
        LinearLayout strip = Ui.row(activity);
        // Width -2 (wrap content) lets the row grow wider than the screen so it can scroll. Height
        // -1 fills the scroll view.
        scroll.addView(strip, new FrameLayout.LayoutParams(-2, -1));
        column.addView(scroll, new LinearLayout.LayoutParams(
                -1, size(activity, 156)));
        PresentationFix.castStrip(scroll, strip);
        TextView status = text(activity, "Consultando fotos do elenco…",
                11, 0xFFA9ADBA);
        status.setMaxLines(1);
        status.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(status, new LinearLayout.LayoutParams(
                -1, size(activity, 22)));
        // The entry is removed even when it belongs to another title, so a stale key cannot
        // restore focus later.
        String restored = RETURN_FOCUS.remove(activity);
        String base = key(api, item, kind);
        // Example: base "s:vod:7:" with stored "s:vod:7:Ana" gives "Ana". A key from a different
        // title leaves this empty.
        String focusedName = restored != null && restored.startsWith(base)
                ? restored.substring(base.length()) : "";
        render(activity, api, item, kind, strip, people(detail), focusedName);
        fetch(activity, api, item, kind, column, strip, status, 0);
        return column;
    }

    /**
     * attempt starts at 0. A retry is scheduled only while attempt is below 4, so one view sends
     * at most five requests.
     */
    private static void fetch(Activity activity, ApiClient api, JSONObject item,
                              String kind, LinearLayout root, LinearLayout strip,
                              TextView status, int attempt) {
        request(activity, api, "cast", new String[]{
                "type", kind, "id", Content.id(item, kind)}, response -> {
            if (!alive(activity, root)) return;
            if (response == null) {
                status.setText("Fotos indisponíveis agora. "
                        + "Selecione um nome para consultar os títulos.");
                return;
            }
            List<JSONObject> actors = Content.list(
                    response.optJSONArray("cast"));
            if (actors.isEmpty()) {
                status.setText("O servidor não informou o elenco deste título.");
                return;
            }
            // The focused card's tag is read before render() clears the strip, so a D-pad user
            // keeps focus on the same actor after the rebuild.
            String focused = "";
            for (int i = 0; i < strip.getChildCount(); i++) {
                if (strip.getChildAt(i).hasFocus()) {
                    focused = String.valueOf(strip.getChildAt(i).getTag());
                }
            }
            render(activity, api, item, kind, strip, actors, focused);
            // Example: a retry reply on attempt 3 schedules attempt 4. Whatever attempt 4 returns,
            // its status text is final.
            boolean retry = response.optBoolean("retry") && attempt < 4;
            status.setText(retry
                    ? "Consultando fotos do elenco…"
                    : response.optString("source", "Servidor")
                    + " · Selecione um ator para ver seus títulos.");
            // The delayed call is posted on root and checks alive() again, so a screen that has
            // closed in the meantime stops the retry chain.
            if (retry) root.postDelayed(() -> {
                if (alive(activity, root)) fetch(activity, api, item, kind,
                        root, strip, status, attempt + 1);
            }, 4000);
        });
    }

    /**
     * Clears the strip and builds one card per entry among the first 40. Entries with a blank name
     * are skipped, so there can be fewer cards than entries.
     */
    private static void render(Activity activity, ApiClient api, JSONObject item,
                               String kind, LinearLayout strip,
                               List<JSONObject> actors, String focusedName) {
        strip.removeAllViews();
        for (int i = 0; i < Math.min(40, actors.size()); i++) {
            JSONObject person = actors.get(i);
            String name = person.optString("name").trim();
            if (name.isEmpty()) continue;
            LinearLayout card = Ui.column(activity);
            card.setFocusable(true);
            card.setClickable(true);
            // The tag holds the name; fetch() reads it back to restore focus after a rebuild.
            card.setTag(name);
            card.setContentDescription("Ver filmes e séries de " + name);
            card.setBackground(ThemeOptions.focus(activity, 0x11202535,
                    0xFF343849, 8f, true));
            int pad = size(activity, 4);
            card.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    size(activity, 94), size(activity, 141));
            params.rightMargin = size(activity, 12);
            strip.addView(card, params);
            FrameLayout image = new FrameLayout(activity);
            image.setBackground(ThemeOptions.shape(
                    activity, 0xFF0D1423, 7f, 0));
            image.setClipToOutline(true);
            card.addView(image, new LinearLayout.LayoutParams(
                    -1, size(activity, 105)));
            // The name's first letter sits under the photo view and stays visible when there is no
            // photo URL. name is non-empty here, so substring(0, 1) is safe.
            TextView fallback = text(activity, name.substring(0, 1)
                    .toUpperCase(Locale.getDefault()), 35, 0xFFA9ADBA);
            fallback.setGravity(Gravity.CENTER);
            image.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            String photo = photo(person);
            if (!photo.isEmpty()) {
                ImageView picture = new ImageView(activity);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                picture.setContentDescription(name);
                image.addView(picture, new FrameLayout.LayoutParams(-1, -1));
                Ui.portraitImage(picture, photo);
            }
            TextView label = text(activity, name, 12, 0xFFFFFFFF);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(label, new LinearLayout.LayoutParams(
                    -1, size(activity, 31)));
            PresentationFix.castName(card, label);
            card.setOnClickListener(v -> {
                // The return-focus key is stored before ActorActivity starts, so coming back to
                // this title focuses this card.
                RETURN_FOCUS.put(activity, key(api, item, kind) + name);
                activity.startActivity(ActorActivity.intent(
                        activity, api, item, kind, person));
            });
            // Focus is requested in a posted task after this pass adds the card, and alive() is
            // checked again in case the strip was replaced before it runs.
            if (name.equals(focusedName)) card.post(() -> {
                if (alive(activity, card)) card.requestFocus();
            });
        }
    }

    private CastStrip() {}
}
