/*
 * Adds mini-player, multi-screen and Android picture-in-picture tools to a player activity, plus
 * an in-app update prompt, reading and writing that activity's private fields and methods by
 * reflection through field, invoke and set. options supplies menu labels and selected maps each
 * label back to mini, restore, multi or pip. Mini mode hides the root's other children, shrinks
 * the video to the top-right corner and puts a panel behind it. The panel stays registered in
 * MINIS until restore removes it. For live content the panel loads channels on a single background
 * thread and posts them to the main thread, where valid() discards results for a panel that has
 * since closed. multi launches MultiViewActivity with request code 5224, and result copies the
 * returned position back only when it belongs to the same item.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackTools {
    /**
     * Background results are posted through this handler so views are touched only on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so channel loads from several mini panels run one after another in
     * submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * One Mini per activity, keyed by identity; an entry exists exactly while that activity is in
     * mini mode, and restore is what removes it.
     */
    private static final Map<Activity, Mini> MINIS = new IdentityHashMap<>();
    private static final Map<Activity, Map<View, Integer>> PIP = new IdentityHashMap<>();
    /**
     * Highest update version_code already offered to each activity; the keys are weak, so entries
     * for discarded activities can be dropped.
     */
    private static final Map<Activity, Integer> ANNOUNCED = new WeakHashMap<>();
    private PlaybackTools() {}

    // Reads a field by reflection, searching the class and its superclasses.
    static Object field(Object target, String name) {
        if (target == null) return null;
        // Takes the first field with this name walking up from the runtime class; any exception
        // moves on to the superclass, so a null result means either no such field or a field
        // holding null.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (Exception ignored) {}
        }
        return null;
    }

    // Calls a method by reflection, searching the class and its superclasses; null on failure.
    static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        if (target == null) return null;
        // A missing method moves on to the superclass, but any other exception, including one
        // thrown by the called method itself, ends the search with null; void methods also return
        // null.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (NoSuchMethodException ignored) {
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike field and invoke, this looks only at the runtime class's own declared fields and
     * throws IllegalStateException carrying the field name on any failure.
     */
    private static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static void switchMiniChannel(Activity activity, Content.Channel c) {
        // Does nothing unless the activity is active, not finished and has no pending
        // requiredConfig. release runs before the fields are rewritten and prepare runs last, so
        // playback restarts from the new channel's state.
        if (!Boolean.TRUE.equals(field(activity, "active")) || Boolean.TRUE.equals(field(activity, "finished"))
                || field(activity, "requiredConfig") != null) return;
        invoke(activity, "release", new Class<?>[0]);
        set(activity, "variants", new ArrayList<>(c.variants));
        set(activity, "item", c.selected());
        set(activity, "title", c.name);
        Object name = field(activity, "name");
        if (name instanceof TextView) ((TextView) name).setText(c.name);
        set(activity, "cinemaProgramme", null);
        set(activity, "cinemaEpgRefresh", 0L);
        set(activity, "cinemaOptionsSignature", "");
        // The description view gets the loading text while the next-programme and time views are
        // cleared.
        for (String id : new String[]{"cinemaDescription", "cinemaNext", "cinemaEpgTime"}) {
            Object v = field(activity, id);
            if (v instanceof TextView) ((TextView) v).setText(id.equals("cinemaDescription") ? "Consultando programação…" : "");
        }
        Object bar = field(activity, "cinemaEpgProgress");
        if (bar instanceof ProgressBar) ((ProgressBar) bar).setProgress(0);
        // Falls back to "AUTO" when there is no preferences object or quality() does not return a
        // String.
        Object pref = invoke(field(activity, "preferences"), "quality", new Class<?>[0]);
        set(activity, "liveQuality", pref instanceof String ? pref : "AUTO");
        set(activity, "liveStartId", "");
        set(activity, "liveStartFormat", "");
        set(activity, "auto", true);
        invoke(activity, "prepare", new Class<?>[0]);
    }

    static int dp(Context c, float v) {
        // For example, density 2.0 turns 42 into 84 pixels.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static void toast(Context c, String m) {
        Toast.makeText(c, m, Toast.LENGTH_LONG).show();
    }

    static boolean live(Activity activity) {
        return Boolean.TRUE.equals(field(activity, "live"));
    }

    private static boolean multiAvailable(Activity activity) {
        Object kind = field(activity, "kind");
        // Multi-screen is offered for live playback and for the kinds "vod" and "episode".
        return live(activity) || "vod".equals(kind) || "episode".equals(kind);
    }

    public static void options(Activity activity, List<String> options) {
        // The first label toggles with the mode, and every label added here must match a string
        // tested in selected.
        options.add(MINIS.containsKey(activity) ? "Tela inteira" : "Mini player");
        if (multiAvailable(activity)) options.add("Multitelas");
        if (pipAvailable(activity)) options.add("Janela flutuante do Android");
    }

    public static boolean selected(Activity activity, String option) {
        // Returns false for labels it does not recognise, so the caller can handle its own
        // options.
        if ("Mini player".equals(option)) mini(activity);
        else if ("Tela inteira".equals(option)) restore(activity);
        else if ("Multitelas".equals(option)) multi(activity);
        else if ("Janela flutuante do Android".equals(option)) pip(activity);
        else return false;
        return true;
    }

    private static boolean pipAvailable(Activity activity) {
        // Requires API 26 or later, a UI mode that is not television, and the picture-in-picture
        // system feature.
        return Build.VERSION.SDK_INT >= 26
                && (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION
                && activity.getPackageManager().hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    static Button button(Activity c, String text, Runnable action) {
        Button b = Ui.button(c, text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setMinHeight(0);
        b.setMinimumHeight(dp(c, 42));
        // The action runs again on every click.
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Only direct children of root are touched. Each one's previous visibility is recorded before
     * it is set to GONE, so unhide brings back the exact earlier state rather than forcing
     * VISIBLE. A root that is not a ViewGroup yields an empty map.
     */
    private static Map<View, Integer> hideOtherViews(Activity activity) {
        Object root = field(activity, "root");
        Object video = field(activity, "video");
        Map<View, Integer> hidden = new IdentityHashMap<>();
        if (!(root instanceof ViewGroup)) return hidden;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == video) continue;
            hidden.put(child, child.getVisibility());
            child.setVisibility(View.GONE);
        }
        return hidden;
    }

    private static void unhide(Map<View, Integer> hidden) {
        if (hidden == null) return;
        for (Map.Entry<View, Integer> e : hidden.entrySet()) e.getKey().setVisibility(e.getValue());
    }

    public static boolean key(Activity activity, KeyEvent event) {
        if (!MINIS.containsKey(activity)) return false;
        // While in mini mode, both the down and the up event of back or escape are consumed so the
        // activity never sees them, but restore runs only on ACTION_UP; one press therefore leaves
        // mini mode exactly once. Any other key returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_UP) restore(activity);
            return true;
        }
        return false;
    }

    public static boolean isMini(Activity activity) {
        return MINIS.containsKey(activity);
    }

    public static boolean restore(Activity activity) {
        // Removing the entry and setting closed first makes valid() fail for any pending channel
        // load or parental-gate callback. The remaining steps undo mini: the panel is removed, the
        // saved layout params are put back and hidden views get their old visibility.
        Mini mini = MINIS.remove(activity);
        if (mini == null) return false;
        mini.closed = true;
        mini.root.removeView(mini.panel);
        mini.video.setLayoutParams(mini.saved);
        unhide(mini.hidden);
        invoke(activity, "showControls", new Class<?>[0]);
        return true;
    }

    private static TextView label(Activity c, String text) {
        TextView v = new TextView(c);
        v.setText(text);
        v.setTextColor(0xFFD4E4F4);
        v.setTextSize(15);
        v.setPadding(0, dp(c, 12), 0, dp(c, 12));
        return v;
    }

    public static void mini(Activity activity) {
        // Calling this again while already in mini mode acts as a toggle back to full screen.
        if (MINIS.containsKey(activity)) {
            restore(activity);
            return;
        }
        if (field(activity, "player") == null) {
            toast(activity, "Aguarde o vídeo começar.");
            return;
        }
        Object root = field(activity, "root");
        Object video = field(activity, "video");
        // Returns silently unless root is a FrameLayout and video is a View.
        if (!(root instanceof FrameLayout) || !(video instanceof View)) return;
        invoke(activity, "discardPanel", new Class<?>[0]);
        Mini mini = new Mini(activity, (FrameLayout) root, (View) video, hideOtherViews(activity));
        MINIS.put(activity, mini);
        // Index 0 puts the panel beneath the video and every other child, so the shrunken video
        // draws over it.
        mini.root.addView(mini.panel, 0, new FrameLayout.LayoutParams(-1, -1));
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.4f);
        // The video takes 40% of the screen width at 16:9; on a 1920-pixel-wide screen that is 768
        // by 432, pinned top-right.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width * 9 / 16, Gravity.RIGHT | Gravity.TOP);
        int margin = dp(activity, 12);
        params.setMargins(margin, margin, margin, margin);
        mini.video.setLayoutParams(params);
        // Focus moves into the panel so D-pad navigation starts there.
        mini.panel.requestFocus();
    }

    /**
     * Holds everything restore needs to undo mini mode, together with the side panel and the
     * channel list it draws.
     */
    static final class Mini {
        final Activity activity;
        final FrameLayout root;
        final View video;
        final ViewGroup.LayoutParams saved;
        final Map<View, Integer> hidden;
        final FrameLayout panel;
        final LinearLayout list;
        final List<Content.Channel> channels = new ArrayList<>();
        boolean closed;

        Mini(Activity activity, FrameLayout root, View video, Map<View, Integer> hidden) {
            this.activity = activity;
            this.root = root;
            this.video = video;
            // Captured here, before mini replaces the video's layout params, so restore can put
            // the originals back.
            saved = video.getLayoutParams();
            this.hidden = hidden;
            panel = new FrameLayout(activity);
            panel.setBackgroundColor(0xFF08121E);
            // A clickable panel takes touches itself instead of letting them reach views beneath
            // it.
            panel.setClickable(true);
            LinearLayout side = new LinearLayout(activity);
            side.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(activity, 12);
            side.setPadding(pad, pad, pad, pad);
            // The side column spans 55% of the width on the left, which keeps it clear of the 40%
            // video on the right.
            FrameLayout.LayoutParams sideParams = new FrameLayout.LayoutParams(
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.55f), -1, Gravity.LEFT | Gravity.TOP);
            panel.addView(side, sideParams);
            TextView title = new TextView(activity);
            title.setText(live(activity) ? "Canais · mini player" : "Mini player");
            title.setTextColor(Color.WHITE);
            title.setTextSize(20);
            side.addView(title);
            LinearLayout actions = new LinearLayout(activity);
            side.addView(actions);
            actions.addView(button(activity, "Tela inteira", () -> restore(activity)));
            if (multiAvailable(activity)) actions.addView(button(activity, "Multitelas", () -> PlaybackTools.multi(activity)));
            actions.addView(button(activity, "Fechar", () -> { PlaybackTools.restore(activity); activity.finish(); }));
            if (live(activity)) {
                EditText search = new EditText(activity);
                search.setSingleLine(true);
                search.setTextColor(Color.WHITE);
                search.setHintTextColor(0xFFB4C5D7);
                search.setHint("Buscar canal");
                side.addView(search);
                ScrollView scroll = new ScrollView(activity);
                list = new LinearLayout(activity);
                list.setOrientation(LinearLayout.VERTICAL);
                scroll.addView(list);
                side.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
                // Every edit to the search text redraws the filtered list at once.
                search.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        draw(s.toString());
                    }
                    public void afterTextChanged(Editable s) {}
                });
                list.addView(label(activity, "Carregando canais…"));
                ApiClient apiSnapshot = ((ApiClient) field(activity, "api")).snapshot();
                // The API snapshot is taken on the main thread before the load is handed to the IO
                // thread. Both outcomes are posted back to the main thread and dropped if valid()
                // is false by then.
                IO.execute(() -> {
                    try {
                        List<Content.Channel> found = Content.channels(new CatalogStore(activity, apiSnapshot).list("live", false));
                        MAIN.post(() -> {
                            if (!valid()) return;
                            channels.addAll(found);
                            draw(search.getText().toString());
                        });
                    } catch (Exception e) {
                        MAIN.post(() -> {
                            if (!valid()) return;
                            list.removeAllViews();
                            list.addView(label(activity, "Não foi possível carregar. Volte à tela inteira e tente novamente."));
                        });
                    }
                });
            } else {
                // Without live content there is no search box, so list points at the side column
                // itself and the field is assigned in both branches.
                list = side;
                side.addView(label(activity, "O vídeo continua no canto da tela. Use Tela inteira para ampliar ou a janela flutuante do Android para navegar em outros aplicativos."));
            }
            // Placed bottom-right, beneath the corner video.
            TextView state = label(activity, "Vídeo em reprodução\nTela inteira para ampliar");
            FrameLayout.LayoutParams stateParams = new FrameLayout.LayoutParams(
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.4f),
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
            stateParams.setMargins(pad, pad, pad, pad);
            panel.addView(state, stateParams);
        }

        boolean valid() {
            // True only while this panel has not been closed, the activity is not finishing, and
            // this is still the Mini registered for the activity.
            return !closed && !activity.isFinishing() && MINIS.get(activity) == this;
        }

        void draw(String query) {
            list.removeAllViews();
            // Matching is a case-insensitive substring test under Locale.ROOT, so an empty query
            // matches every channel.
            String text = query.toLowerCase(Locale.ROOT);
            int shown = 0;
            for (Content.Channel channel : channels) {
                if (!channel.name.toLowerCase(Locale.ROOT).contains(text)) continue;
                // At most 150 buttons are drawn: the 151st match finds shown already at 150, so
                // the hint label is added and the loop stops.
                if (shown++ >= 150) {
                    list.addView(label(activity, "Digite parte do nome para encontrar outros canais."));
                    break;
                }
                Button b = button(activity, channel.name, () -> {
                    // The switch waits for ParentGate to approve the channel's selected item.
                    // valid() is checked again because the gate can finish after the panel has
                    // closed. The recorded views are then hidden again in case the switch made any
                    // of them visible.
                    ParentGate.require(activity, (ApiClient) field(activity, "api"), channel.selected(), () -> {
                        if (!valid()) return;
                        switchMiniChannel(activity, channel);
                        for (View view : hidden.keySet()) view.setVisibility(View.GONE);
                    });
                });
                list.addView(b, new LinearLayout.LayoutParams(-1, -2));
            }
            // An empty result set, for example from a query that matches no names, gets an
            // explicit message instead of a blank list.
            if (shown == 0) list.addView(label(activity, "Nenhum canal encontrado."));
        }
    }

    /**
     * Returns silently unless multi-screen is available, the api has a session and
     * Premium.blockChild does not block it. Mini mode is left before launching. Item and variants
     * travel as JSON strings. Live content always starts at position 0, and other content passes
     * the player position clamped at zero. When there is no ExoPlayer, a Long in the position
     * field is passed instead.
     */
    private static void multi(Activity activity) {
        if (!multiAvailable(activity)) return;
        ApiClient api = (ApiClient) field(activity, "api");
        if (api == null || api.session == null || Premium.blockChild(activity, api)) return;
        restore(activity);
        Intent intent = new Intent(activity, MultiViewActivity.class);
        Object item = field(activity, "item");
        Object variants = field(activity, "variants");
        if (item instanceof JSONObject) intent.putExtra("item", item.toString());
        if (variants instanceof List) intent.putExtra("variants", new JSONArray((List<?>) variants).toString());
        intent.putExtra("title", String.valueOf(field(activity, "title")));
        intent.putExtra("kind", live(activity) ? "live" : String.valueOf(field(activity, "kind")));
        Object player = field(activity, "player");
        if (player instanceof ExoPlayer) {
            ExoPlayer p = (ExoPlayer) player;
            intent.putExtra("position", live(activity) ? 0L : Math.max(0L, p.getCurrentPosition()));
            intent.putExtra("paused", !p.getPlayWhenReady());
        } else {
            Object position = field(activity, "position");
            if (position instanceof Long) intent.putExtra("position", (Long) position);
        }
        Object quality = field(activity, "liveQuality");
        if (quality instanceof String) intent.putExtra("quality", (String) quality);
        Object queue = field(activity, "queueKey");
        if (queue instanceof String) intent.putExtra("episode_queue", (String) queue);
        // 5224 is the request code that result checks for.
        activity.startActivityForResult(intent, 5224);
    }

    public static void result(Activity activity, int request, Intent data) {
        // Ignores other request codes, missing data and live playback.
        if (request != 5224 || data == null || live(activity)) return;
        Object item = field(activity, "item");
        Object kind = field(activity, "kind");
        // The position is applied only when origin_kind and origin_id match the current item, so a
        // result for another title cannot move this one. A missing position becomes 0, and
        // negative values are clamped to 0.
        if (item instanceof JSONObject && kind instanceof String
                && kind.equals(data.getStringExtra("origin_kind"))
                && Content.id((JSONObject) item, (String) kind).equals(data.getStringExtra("origin_id")))
            set(activity, "position", Math.max(0L, data.getLongExtra("position", 0L)));
    }

    public static void offerUpdate(Activity activity) {
        // Shows nothing unless the activity is focused and alive, no update is running, and it is
        // an active shell screen with no forced update and no open detail view.
        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()
                || ApkUpdater.isBusy() || !Boolean.TRUE.equals(field(activity, "inShell"))
                || !Boolean.TRUE.equals(field(activity, "active"))
                || Boolean.TRUE.equals(field(activity, "forceUpdate"))
                || Boolean.TRUE.equals(field(activity, "forced"))
                || field(activity, "detailItem") != null
                || Boolean.TRUE.equals(field(activity, "detailVisible"))) return;
        // A missing atHome or current field counts as no information and does not block the
        // prompt; a present value must mean the home screen.
        Object atHome = field(activity, "atHome");
        if (atHome != null && !Boolean.TRUE.equals(atHome)) return;
        Object current = field(activity, "current");
        if (current != null && !"Início".equals(current)) return;
        Object configObject = field(activity, "config");
        if (!(configObject instanceof JSONObject)) return;
        JSONObject config = (JSONObject) configObject;
        int code = config.optInt("version_code");
        Integer announced = ANNOUNCED.get(activity);
        if (code <= BuildInfo.code(activity) || (announced != null && announced >= code)
                || !config.optString("apk_url").startsWith("https://")) return;
        new PremiumDialogs.Builder(activity)
                .setOnKeyListener(Ui.backKey(activity))
                .setTitle("Nova atualização disponível")
                .setMessage("A versão " + config.optString("version_name") + " está disponível.")
                .setPositiveButton("Atualizar", (d, x) -> ApkUpdater.start(activity, config, false))
                .setNegativeButton("Depois", null).show();
        // This is recorded even if the user picks "Depois", so the same version is not offered to
        // this activity again.
        ANNOUNCED.put(activity, code);
    }

    public static void cleanup(Activity activity) {
        // Mini mode is undone before picture-in-picture state is cleaned up.
        restore(activity);
        PipPlayback.cleanup(activity);
    }

    public static boolean keepPip(Activity activity) {
        // All picture-in-picture state is handled by PipPlayback, and these methods only forward
        // to it.
        return PipPlayback.keep(activity);
    }

    private static void pip(Activity activity) {
        PipPlayback.enter(activity);
    }

    public static boolean resumePip(Activity activity) {
        return PipPlayback.resume(activity);
    }

    public static void stopPip(Activity activity) {
        PipPlayback.stop(activity);
    }
}
