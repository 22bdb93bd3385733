/*
 * Replaces the host activity's home screen with a screen built in code when the stored theme is
 * "ninja", and hides or restyles the activity's own navigation views. The host's members are
 * reached by name through field() and invoke(); a missing member gives null and nothing happens.
 * Home builds its sections in a fixed order: header, featured title, shortcuts, games, top-10
 * rows, then catalog rows. Each click and each background callback first checks valid(), so a Home
 * that has been replaced ignores late events. Three static maps span Homes: HOMES points each
 * activity to its newest Home, HIDDEN keeps the visibility of views it hid, and SPORTS caches the
 * sports feed per login.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

// Tema Ninja: substitui a tela inicial e oculta a navegação padrão.
public final class Ninja {
    /**
     * Static helpers only; the private constructor stops instances from being created.
     */
    private Ninja() {}
    private static final int BG = 0xff050505, PANEL = 0xff202020, TEXT = 0xfff4f4f4, MUTED = 0xffaaaaaa;
    /**
     * Runs on the main looper. The 30-second clock tick and every result from a background task go
     * back to the UI thread through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keyed weakly by activity, so a finished activity does not stay in memory because of this
     * map. The value is the newest Home built for it. build() uses it to stop the previous Home's
     * tick, and the sports callback uses it to find the Home that is on screen now.
     */
    private static final Map<Activity, WeakReference<Home>> HOMES = new WeakHashMap<>();
    /**
     * Stores the visibility each view had before visibility() hid it. Restoring then brings back
     * that exact value, VISIBLE or INVISIBLE, instead of assuming VISIBLE.
     */
    private static final Map<View, Integer> HIDDEN = new WeakHashMap<>();
    /**
     * One cache per owner key (session token, base and viewer id). Insertion order lets
     * requestSports drop the earliest-created entry once eight are held.
     */
    private static final LinkedHashMap<String, SportsCache> SPORTS = new LinkedHashMap<>();

    /**
     * feed stays null until a fetch returns a JSONObject. fetched == 0 means no fetch has
     * finished, which requestSports shows as loading. busy is true while a request is running, so
     * a second Home with the same owner does not start another one.
     */
    private static final class SportsCache {
        JSONObject feed;
        String error = "";
        long fetched;
        boolean busy;
    }

    // Temas na mesma ordem das opções exibidas em choose().
    private static final String[] THEMES = {"cinema", "original", "dream", "ninja"};
    /**
     * Reads "theme" from the "five_options" preferences (mode 0, private) with "cinema" as the
     * default. Only the exact value "ninja" turns this theme on.
     */
    public static boolean enabled(Context c) {
        return "ninja".equals(c.getSharedPreferences("five_options", 0).getString("theme", "cinema"));
    }
    public static void choose(Activity a, Runnable changed) {
        String current = ThemeOptions.selected(a);
        int selected = 0;
        // Preselects the row of the stored theme. An unknown stored value leaves row 0 (cinema)
        // selected.
        for (int i = 0; i < THEMES.length; i++) if (THEMES[i].equals(current)) selected = i;
        new PremiumDialogs.Builder(a).setOnKeyListener(Ui.backKey(a))
                .setTitle("Tema do aplicativo")
                .setSingleChoiceItems(new String[]{"Moderno · Cinema (padrão)", "Original · roxo",
                        "Dream · menu circular", "Ninja · capas e esportes"}, selected, (dialog, which) -> {
                    // Ignores any index outside THEMES, so the four labels must stay in the same
                    // order as the array.
                    if (which < 0 || which >= THEMES.length) return;
                    boolean alterado = !current.equals(THEMES[which]);
                    // commit() writes synchronously, so enabled() already returns the new value
                    // when changed runs below.
                    a.getSharedPreferences("five_options", 0).edit().putString("theme", THEMES[which])
                            .putBoolean("theme_explicit", true).commit();
                    dialog.dismiss();
                    // changed runs only when a different theme was picked. Picking the current one
                    // just closes the dialog.
                    if (alterado && changed != null) changed.run();
                }).setNegativeButton("Fechar", null).show();
    }
    /**
     * Returns false and touches nothing when the theme is off. Otherwise it calls the activity's
     * open(String) with "home" by reflection and then restyles the shell. If open does not exist,
     * invoke quietly returns null.
     */
    public static boolean phoneTheme(Activity a) {
        if (!enabled(a)) return false;
        invoke(a, "open", new Class<?>[]{String.class}, "home");
        shell(a);
        return true;
    }
    /**
     * Builds a StateListDrawable in which focused, pressed and, if pressed is true, selected all
     * share one fill with a TEXT outline. The arguments matter only through bright(). With
     * selected 0xff343434 the focus fill is 0xff383838; with TEXT it is TEXT. An idle color that
     * passes bright() gives a TEXT fill; any other gives PANEL.
     */
    public static StateListDrawable focus(Context c, int idle, int selected, float radius, boolean pressed) {
        StateListDrawable d = new StateListDrawable();
        int foreground = bright(selected) ? TEXT : 0xff383838;
        int[] phases = {android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_selected};
        for (int phase : phases)
            if (phase != android.R.attr.state_selected || pressed)
                d.addState(new int[]{phase}, shape(c, foreground, radius, TEXT));
        // The empty state set matches every state, and StateListDrawable uses the first match, so
        // this default must be added after the specific states.
        d.addState(new int[0], shape(c, bright(idle) ? TEXT : PANEL, radius, 0xff444444));
        return d;
    }
    public static StateListDrawable navigation(Context c) {
        // Both colors fail bright() (0x14×3 = 60 and 0x34×3 = 156), so this gives a PANEL rest
        // state and a 0xff383838 focus state. Because pressed is true, the selected state used by
        // the game tabs is drawn too.
        return focus(c, 0xff141414, 0xff343434, 8, true);
    }
    private static boolean bright(int color) {
        // Alpha must be above 160 and the three channels must add up to more than 570, an average
        // above 190. TEXT 0xfff4f4f4 passes with 244×3 = 732.
        return Color.alpha(color) > 160
                && Color.red(color) + Color.green(color) + Color.blue(color) > 570;
    }
    private static GradientDrawable shape(Context c, int fill, float radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(Ui.dp(c, radius));
        // A stroke of 0 (transparent black) means no outline. Any other value draws a 1 dp border
        // in that color.
        if (stroke != 0) d.setStroke(Ui.dp(c, 1), stroke);
        return d;
    }
    /**
     * FrameLayout draws children in the order they are added, so the image at 48% opacity sits
     * under a dark left-to-right fade, and both sit under a fade that darkens toward the bottom.
     * The -1 sizes are MATCH_PARENT.
     */
    public static void background(FrameLayout scene, ImageView image) {
        image.setAlpha(0.48f);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        scene.addView(image, new FrameLayout.LayoutParams(-1, -1));
        View left = new View(scene.getContext());
        left.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff050505, 0xe8050505, 0x66050505, 0x33050505}));
        scene.addView(left, new FrameLayout.LayoutParams(-1, -1));
        View bottom = new View(scene.getContext());
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00050505, 0x66050505, 0xff050505}));
        scene.addView(bottom, new FrameLayout.LayoutParams(-1, -1));
    }
    private static void visibility(Object value, boolean hidden) {
        // Values that are not Views, including the null that field() returns for a missing field,
        // are ignored.
        if (!(value instanceof View)) return;
        View view = (View) value;
        if (hidden) {
            // The original value is stored only the first time, so hiding twice does not replace
            // it with GONE. Views this method never hid are left alone when restoring.
            if (!HIDDEN.containsKey(view)) HIDDEN.put(view, view.getVisibility());
            view.setVisibility(View.GONE);
        } else if (HIDDEN.containsKey(view)) view.setVisibility(HIDDEN.remove(view));
    }
    public static void shell(Activity a) {
        // navigation and nav are hidden whenever the theme is on. The header is hidden only while
        // the body holds the "ninja-home" root, because Home draws its own header. When the theme
        // is off, the calls still run and restore anything hidden earlier, then the method
        // returns.
        Object body = field(a, "body");
        boolean enabled = enabled(a), home = enabled && body instanceof ViewGroup
                && ((ViewGroup) body).findViewWithTag("ninja-home") != null;
        visibility(field(a, "navigation"), enabled);
        visibility(field(a, "nav"), enabled);
        visibility(field(a, "header"), home);
        if (!enabled) return;
        Object root = field(a, "root");
        if (root instanceof View) ((View) root).setBackgroundColor(BG);
        if (body instanceof View) ((View) body).setBackgroundColor(BG);
        // Restyles the buttons of these three containers whether or not they were hidden above.
        for (String name : new String[]{"navigation", "header", "nav"}) {
            Object value = field(a, name);
            if (value instanceof ViewGroup) skin((ViewGroup) value);
        }
    }
    private static StateListDrawable surface(Context c) {
        StateListDrawable d = new StateListDrawable();
        // Used for shortcut and game cards: focused, pressed and selected share a lighter, almost
        // opaque fill with a TEXT outline. The rest state is a faint translucent panel.
        for (int phase : new int[]{android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_selected})
            d.addState(new int[]{phase}, shape(c, 0xe8383838, 8, TEXT));
        d.addState(new int[0], shape(c, 0x70171717, 8, 0xff454545));
        return d;
    }
    private static void skin(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button || child instanceof ImageButton)
                child.setBackground(navigation(group.getContext()));
            // Recurses into nested groups, so every Button or ImageButton at any depth gets the
            // navigation background.
            if (child instanceof ViewGroup) skin((ViewGroup) child);
        }
    }

    public static boolean home(
            Object cinema, List<JSONObject> movies, List<JSONObject> series,
            List<JSONObject> continueItems, JSONObject highlights) {
        // All parts come from fields of the given object: activity, body, api, history and
        // actions.
        Object raw = field(cinema, "activity");
        // The object's field "activity" must hold an Activity with this theme enabled, or nothing is
        // built.
        if (!(raw instanceof Activity) || !enabled((Activity) raw)) return false;
        // A wrong field type throws ClassCastException, and Home throws IllegalArgumentException
        // when body, api or history is null. Both are RuntimeExceptions, so the caller gets false.
        try {
            Activity a = (Activity) raw;
            new Home(a, (FrameLayout) field(cinema, "body"), (ApiClient) field(cinema, "api"),
                    (Content.History) field(cinema, "history"),
                    (CinemaScreens.Actions) field(cinema, "actions"), false)
                    .build(movies, series, highlights);
            return true;
        } catch (RuntimeException ignored) { return false; }
    }
    // No celular, monta a mesma Home e carrega catálogo e destaques em seguida.
    public static boolean phoneHome(Activity a) {
        // Needs an ApiClient with a session. The screen is built at once with empty catalogs and
        // the cached highlights (phone = true, no actions), and loadPhone then fills it in from
        // the network.
        if (!enabled(a)) return false;
        try {
            ApiClient api = (ApiClient) field(a, "api");
            if (api == null || api.session == null) return false;
            Home home = new Home(a, (FrameLayout) field(a, "body"), api,
                    (Content.History) field(a, "history"), null, true);
            home.build(new ArrayList<>(), new ArrayList<>(), HomeHighlights.cached(a, api));
            home.loadPhone();
            return true;
        } catch (RuntimeException ignored) { return false; }
    }
    /**
     * getDeclaredField sees only fields declared by that exact class, so the lookup walks up from
     * the runtime class. The first class that declares the name wins. A null object or a name no
     * class declares gives null.
     */
    private static Object field(Object object, String name) {
        Class<?> type = object == null ? null : object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (ReflectiveOperationException ignored) { type = type.getSuperclass(); }
        }
        return null;
    }
    /**
     * Parameter types must match the declared signature exactly. NoSuchMethodException moves the
     * search to the superclass; any other reflective failure, including an exception thrown inside
     * the method, returns null. A void method also returns null, so null does not tell success
     * from failure.
     */
    private static Object invoke(Object object, String name, Class<?>[] types, Object... values) {
        Class<?> type = object == null ? null : object.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(object, values);
            } catch (NoSuchMethodException ignored) { type = type.getSuperclass(); }
            catch (ReflectiveOperationException ignored) { return null; }
        }
        return null;
    }
    /**
     * Joins token, base and viewer id as "token|base|viewer". Without a session the key is the
     * empty string. Homes for the same login share a SPORTS entry, and valid() uses a change in
     * this key to detect a login switch.
     */
    private static String owner(Activity activity, ApiClient api) {
        return api == null || api.session == null ? "" : api.session.token + "|"
                + api.session.base + "|" + Premium.viewerId(activity, api);
    }
    private static String stamp(JSONObject game) {
        // Live, finished and cancelled games show a fixed label. Otherwise starts_at is read as
        // epoch seconds, multiplied into the milliseconds Date expects, and shown as local HH:mm.
        // A missing or zero time gives "A confirmar".
        String state = game.optString("state");
        if (state.equals("live")) return "AO VIVO";
        if (state.equals("finished")) return "ENCERRADO";
        if (state.equals("cancelled")) return "ADIADO";
        long time = game.optLong("starts_at");
        return time > 0 ? new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(time * 1000L)) : "A confirmar";
    }
    private static String score(JSONObject game) {
        // isNull is also true for a missing key, and optString gives "" for one. A score therefore
        // appears only when both sides hold non-empty values: 2 and 1 give "2 × 1", and anything
        // else gives a bare "×".
        return game.isNull("score_home") || game.isNull("score_away")
                || game.optString("score_home").isEmpty() || game.optString("score_away").isEmpty()
                ? "×" : game.optString("score_home") + " × " + game.optString("score_away");
    }
    // No tema Ninja a margem lateral é fixa em 24.
    public static int inset(Context c, float tvDp) {
        // When the theme is off, the caller's TV value is used. Both cases go through Ui.px.
        return Ui.px(c, enabled(c) ? 24 : tvDp);
    }
    // Jogos da aba escolhida, conforme o horário atual.
    static List<JSONObject> selectedGames(JSONObject feed, String tab, long now) {
        // now is in epoch seconds; renderGames passes currentTimeMillis() / 1000.
        return FlixSchedule.home(feed, tab, now);
    }

    /**
     * Holds one built home screen. The view fields are set during build(), and every listener
     * checks valid() before acting.
     */
    static final class Home {
        final Activity activity;
        final FrameLayout body;
        final ApiClient api;
        final Content.History history;
        final CinemaScreens.Actions actions;
        final boolean phone;
        final String owner;
        /**
         * Snapshot of the activity's "generation" field at construction time. valid() fails once
         * the live value no longer equals it. Two nulls count as equal.
         */
        Object generation;
        FrameLayout root, hero;
        LinearLayout column, recentRows;
        ScrollView scroll;
        TextView clock, expiry, title, meta, plot, eyebrow;
        ImageView heroArt;
        Button watch, favorite, details;
        LinearLayout gamesCards;
        JSONObject feed;
        /**
         * gameTab starts on "today". chosen holds "kind:id" of the featured title, so ranked() can
         * reselect it after a rebuild.
         */
        String sportsError = "", gameTab = "today", chosen = "";
        /**
         * ticking is true only while a delayed tick is waiting in MAIN.
         */
        boolean ticking, sportsLoading;
        /**
         * Created once, so removeCallbacks(tick) cancels exactly the Runnable that was posted.
         */
        final Runnable tick = this::tick;
        /**
         * firstRank holds the cards of the first non-empty top-10 row, which get the upward focus
         * link. shortcuts holds the shortcut cards in on-screen order.
         */
        final List<View> firstRank = new ArrayList<>(), shortcuts = new ArrayList<>();
        List<HomeHighlights.Entry> entries = new ArrayList<>();
        JSONObject current, info = new JSONObject();
        String currentKind = "vod";

        Home(Activity a, FrameLayout b, ApiClient api, Content.History h,
                CinemaScreens.Actions actions, boolean phone) {
            // body, api and history are required. actions may be null; the phone path passes null
            // and then uses reflection instead.
            if (b == null || api == null || h == null) throw new IllegalArgumentException("Home incompleta");
            this.activity = a;
            this.body = b;
            this.api = api;
            this.history = h;
            this.actions = actions;
            this.phone = phone;
            // Computed once. valid() compares it with a fresh owner() so a Home built for another
            // login stops acting.
            this.owner = Ninja.owner(a, api);
            this.generation = field(a, "generation");
        }
        /**
         * Chooses Ui.dp on phone and Ui.px on TV. Text sizes also pass through here and are set in
         * raw pixels, so they scale together with the layout sizes.
         */
        int px(float dp) { return phone ? Ui.dp(activity, dp) : Ui.px(activity, dp); }
        int edge() { return px(phone ? 18 : 24); }
        TextView text(String value, float sp, int color) {
            TextView t = new TextView(activity); t.setText(value); t.setTextColor(color);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sp));
            t.setIncludeFontPadding(false); return t;
        }
        TextView bold(String value, float sp, int color) {
            TextView t = text(value, sp, color); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
        }
        LinearLayout col() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
        LinearLayout row() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
        /**
         * Zeroing both minimum sizes keeps Button's built-in minimums from overriding the compact
         * height and padding. The generated id lets other views point focus at it. The action runs
         * only while valid().
         */
        Button button(String value, Runnable action) {
            Button b = new Button(activity); b.setText(value); b.setAllCaps(false);
            b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
            b.setTextColor(TEXT); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(phone ? 11 : 12));
            b.setPadding(px(12), 0, px(12), 0); b.setBackground(navigation(activity));
            b.setId(View.generateViewId()); b.setOnClickListener(v -> { if (valid()) action.run(); }); return b;
        }
        /**
         * Places a child at an absolute position inside a FrameLayout through its left and top
         * margins.
         */
        void add(ViewGroup parent, View child, int width, int height, int left, int top) {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
            p.leftMargin = left; p.topMargin = top; parent.addView(child, p);
        }
        boolean valid() {
            // Every condition must hold: the activity is neither finishing nor destroyed, the
            // theme is still on, the login owner is the same, the generation is the same, and root
            // is still a child of body. A later build() empties body, so an older Home fails the
            // last test.
            Object current = field(activity, "generation");
            return !activity.isFinishing() && !activity.isDestroyed() && enabled(activity)
                    && owner.equals(Ninja.owner(activity, api))
                    && (generation == null ? current == null : generation.equals(current))
                    && root != null && root.getParent() == body;
        }
        /**
         * Adds window focus, so the clock and the sports fetch pause while another window, such as
         * a dialog, has focus.
         */
        boolean foreground() { return valid() && activity.hasWindowFocus(); }
        void tick() {
            // The flag is cleared first so an early return leaves it false. While in the
            // foreground, the tick runs again every 30 s. requestSports itself fetches at most
            // once per 60 s.
            ticking = false;
            if (!foreground()) return;
            updateClock();
            requestSports();
            ticking = true;
            MAIN.postDelayed(tick, 30_000L);
        }
        void start() {
            // Removes any pending tick before ticking, so repeated calls from attach, focus gain
            // and the post in build() never stack more than one 30-second loop.
            MAIN.removeCallbacks(tick);
            ticking = false;
            if (foreground()) tick();
        }
        void stop() { MAIN.removeCallbacks(tick); ticking = false; }

        void build(List<JSONObject> movies, List<JSONObject> series, JSONObject highlights) {
            // Records the focused view's String tag and the old scroll offset before the tree is
            // thrown away, so both can be restored on the new tree.
            View focused = body.findFocus();
            String previousFocus = focused != null && focused.getTag() instanceof String
                    ? (String) focused.getTag() : "";
            View oldScroll = body.findViewWithTag("home-scroll");
            int oldScrollY = oldScroll instanceof ScrollView ? oldScroll.getScrollY() : 0;
            // The weak reference may already be cleared, which gives a null previous Home.
            Home previous = HOMES.containsKey(activity) ? HOMES.get(activity).get() : null;
            if (previous != null) previous.stop();
            // Removing the old views detaches the previous root, so the previous Home's valid()
            // fails from here on.
            body.removeAllViews(); body.setBackgroundColor(BG);
            root = new FrameLayout(activity); root.setTag("ninja-home"); body.addView(root,
                    new FrameLayout.LayoutParams(-1, -1));
            // Registers this Home as the current one. The sports callback looks it up here.
            HOMES.put(activity, new WeakReference<>(this));

            heroArt = new ImageView(activity); background(root, heroArt);
            scroll = new ScrollView(activity); scroll.setTag("home-scroll"); scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false); column = col(); column.setPadding(0, 0, 0, px(26));
            scroll.addView(column, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll,
                    new FrameLayout.LayoutParams(-1, -1));

            // The order matters: quickLinks points shortcut focus at watch, which feature()
            // creates. ranked() reads the shortcuts and the "today" tab from games() to set its
            // upward focus.
            header(); feature(); quickLinks();
            games();
            // The tag lets loadPhone find this container and fill it again with fresh highlights.
            LinearLayout topTen = col(); topTen.setTag("ninja-ranked"); column.addView(topTen,
                    new LinearLayout.LayoutParams(-1, -2)); ranked(topTen, highlights);
            // catalogRows empties and refills this container each time it runs.
            recentRows = col(); column.addView(recentRows, new LinearLayout.LayoutParams(-1, -2));
            catalogRows(movies, series);

            TextView attribution = text("Imagens e destaques: TMDB · Produto não endossado "
                    + "ou certificado pelo TMDB.", phone ? 10 : 13, MUTED);
            attribution.setPadding(edge(), px(16), px(20), px(20)); column.addView(attribution);
            ViewTreeObserver.OnWindowFocusChangeListener focusListener = value -> {
                if (value) start(); else stop();
            };
            // The observer may change when root is attached again. The old listener is removed
            // before it is added, so it is never registered twice. Detaching stops the tick.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                    view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                    view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
                    start();
                }
                @Override public void onViewDetachedFromWindow(View view) {
                    view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                    stop();
                }
            });
            // root was added to body before the attach listener existed, so the attach event for
            // this attachment has passed. The focus listener is registered here as well.
            root.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            // The body now holds the "ninja-home" root, so shell() hides the activity's header
            // too.
            shell(activity);
            // Passes the activity on phone and the activity's "cinema" field on TV.
            Premium.home(phone ? activity : field(activity, "cinema"));
            // Effectively final copies that the posted lambda can capture.
            String restoreFocus = previousFocus; int restoreScroll = oldScrollY;
            // Runs after the new tree is queued for layout. Focus returns to the view with the
            // same tag; if there is none, TV focuses Watch and phone leaves focus alone. Then the
            // scroll offset is restored and ticking starts.
            root.post(() -> {
                if (!valid()) return;
                View target = restoreFocus.isEmpty() ? null : root.findViewWithTag(restoreFocus);
                if (target != null) target.requestFocus(); else if (!phone) watch.requestFocus();
                scroll.scrollTo(0, restoreScroll); start();
            });
            NavigationReady.ninja(this);
        }

        /**
         * The header is laid out by absolute positions. leftWidth is the screen width minus both
         * edges, the right block and an 18 gap, with 70 as the floor. If px(n) came out as n on a
         * 1920-pixel TV: 1920 − 48 − 235 − 18 = 1619.
         */
        void header() {
            FrameLayout header = new FrameLayout(activity); header.setTag("ninja-header");
            column.addView(header, new LinearLayout.LayoutParams(-1, px(phone ? 88 : 86)));
            int logoSize = px(phone ? 32 : 40);
            int rightWidth = px(phone ? 126 : 235);
            int leftWidth = Math.max(px(70), activity.getResources().getDisplayMetrics().widthPixels
                    - edge() * 2 - rightWidth - px(18));
            ImageView logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Sets the app icon on the logo view before BrandLogo.load is given the same view.
            logo.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
            BrandLogo.load(logo, Branding.logo(activity)); add(header, logo, logoSize, logoSize, edge(), px(14));
            TextView name = bold(Branding.name(activity), phone ? 20 : 22, TEXT); name.setTag("ninja-brand-name");
            name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END);
            // The name starts 10 right of the logo and takes the rest of the left width, with 20
            // as the floor.
            add(header, name, Math.max(px(20), leftWidth - logoSize - px(10)), px(36),
                    edge() + logoSize + px(10), px(14));
            TextView tagline = text(Branding.tagline(activity), phone ? 10 : 12, MUTED); tagline.setTag("ninja-tagline");
            tagline.setMaxLines(2); tagline.setEllipsize(TextUtils.TruncateAt.END);
            add(header, tagline, leftWidth, px(27), edge(), px(phone ? 54 : 61));

            LinearLayout meta = col(); meta.setTag("ninja-header-meta"); meta.setGravity(Gravity.RIGHT);
            // Both stay blank until updateClock() below. The column reads expiry, then clock, then
            // the date.
            clock = bold("", phone ? 20 : 23, TEXT); expiry = text("", phone ? 8 : 10, MUTED);
            meta.addView(expiry); meta.addView(clock);
            // The date is formatted once at build time; updateClock refreshes only the clock and
            // the expiry.
            meta.addView(text(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()),
                    phone ? 9 : 10, MUTED));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rightWidth,
                    -2, Gravity.TOP | Gravity.RIGHT);
            lp.rightMargin = edge(); lp.topMargin = px(12); header.addView(meta, lp); updateClock();
            LocalWeather.attach(this);
        }
        void updateClock() {
            clock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            // session.expires is in epoch seconds. Zero, or no session, hides the expiry line.
            long expires = api.session == null ? 0 : api.session.expires;
            expiry.setText(expires > 0 ? "Validade · "
                    + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    .format(new Date(expires * 1000L)) : "");
        }

        void feature() {
            hero = new FrameLayout(activity); hero.setTag("home-feature");
            hero.setMinimumHeight(px(phone ? 247 : 215)); column.addView(hero,
                    new LinearLayout.LayoutParams(-1, -2));
            // On phone the text block spans the screen minus both edges, with at least 220. On TV
            // it is a fixed 900.
            int width = phone ? Math.max(px(220), activity.getResources().getDisplayMetrics().widthPixels - edge() * 2) : px(900);
            LinearLayout copy = col(); add(hero, copy, width, -2, edge(), px(6)); eyebrow = bold("EM DESTAQUE", 10, 0xffcccccc);
            eyebrow.setLetterSpacing(.18f); copy.addView(eyebrow, new LinearLayout.LayoutParams(-1, px(15)));
            title = bold(Branding.name(activity), phone ? 24 : 29, TEXT); title.setTag("ninja-feature-title");
            title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = px(10); tp.bottomMargin = px(10);
            copy.addView(title, tp);
            meta = text("", 12, MUTED); meta.setSingleLine(); meta.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(meta, new LinearLayout.LayoutParams(-1, px(18)));
            plot = text("Carregando os títulos do seu acesso…", phone ? 12 : 13, 0xffbcbcbc); plot.setMaxLines(2);
            plot.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.topMargin = px(10); bp.bottomMargin = px(12); copy.addView(plot, bp);
            LinearLayout controls = row(); controls.setTag("ninja-hero-controls");
            // Watch passes resume = true and position 0; details passes resume = false. open()
            // returns early while nothing is selected.
            watch = button("▷ Assistir", () -> open(current, currentKind, true, 0));
            watch.setTag("home-watch"); watch.setBackground(focus(activity, TEXT, TEXT, 6, true));
            watch.setTextColor(0xff111111);
            // The label comes from the boolean that history.toggle returns.
            favorite = button("♡ Minha lista", () -> { if (current != null) favorite.setText(history.toggle(currentKind, current) ? "♥ Na minha lista" : "♡ Minha lista"); });
            favorite.setTag("home-favorite");
            details = button("ⓘ", () -> open(current, currentKind, false, 0)); details.setTag("home-details");
            details.setContentDescription("Informações do título em destaque");
            for (Button b : new Button[]{watch, favorite, details}) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, px(36));
                p.rightMargin = px(8); controls.addView(b, p);
            }
            // The three buttons sit in a horizontal scroller, so they can overflow a narrow screen
            // instead of being squeezed.
            HorizontalScrollView heroControlsScroll = new HorizontalScrollView(activity);
            heroControlsScroll.setHorizontalScrollBarEnabled(false);
            heroControlsScroll.addView(controls, new FrameLayout.LayoutParams(-2, -1));
            copy.addView(heroControlsScroll, new LinearLayout.LayoutParams(-1, px(40)));
            // Stays disabled until select() shows a title.
            watch.setEnabled(false); favorite.setEnabled(false); details.setEnabled(false);
        }

        void quickLinks() {
            // O HorizontalScrollView não divide a largura sozinho: na TV cada atalho recebe
            // um quinto da largura útil da tela.
            HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setTag("ninja-shortcuts");
            scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
            scroll.setPadding(edge(), px(8), edge(), px(12)); LinearLayout copy = row();
            // Each key is used both for the icon kind in Glyph and as the route in navigate(), so
            // the three arrays must stay in the same order.
            scroll.addView(copy, new FrameLayout.LayoutParams(-2, -1)); String[] keys = {"live", "sports", "vod", "series", "settings"};
            String[] names = {"Canais", "Esportes", "Filmes", "Séries", "Configurações"};
            String[] detail = {"Sua programação ao vivo", "Jogos e transmissões",
                    "Escolha o próximo filme", "Continue sua história", "Do seu jeito"};
            // Five cards with four 14 gaps fill the usable width. If px(n) came out as n on a
            // 1920-pixel TV: (1920 − 48 − 56) / 5 = 363 after integer division.
            int shortcutWidth = phone ? px(182)
                    : (activity.getResources().getDisplayMetrics().widthPixels - edge() * 2 - px(14) * 4) / 5;
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i]; LinearLayout card = row(); card.setId(View.generateViewId());
                card.setTag("ninja-shortcut:" + key); card.setFocusable(true); card.setClickable(true);
                card.setPadding(px(10), 0, px(10), 0); card.setBackground(surface(activity));
                card.setContentDescription(names[i] + ". " + detail[i]);
                card.setOnClickListener(v -> { if (valid()) navigate(key); });
                FrameLayout glyph = new FrameLayout(activity);
                glyph.setBackground(shape(activity, 0x33242424, 5, 0xff555555));
                glyph.addView(new Glyph(activity, key), new FrameLayout.LayoutParams(
                        px(phone ? 22 : 24), px(phone ? 22 : 24), Gravity.CENTER));
                LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(px(34), px(34));
                gp.rightMargin = px(phone ? 10 : 11); card.addView(glyph, gp);
                LinearLayout copyText = col();
                TextView label = bold(names[i], phone ? 14 : 16, TEXT); label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END); copyText.addView(label);
                TextView routeDetail = text(detail[i], phone ? 9 : 10, MUTED); routeDetail.setSingleLine();
                routeDetail.setEllipsize(TextUtils.TruncateAt.END); copyText.addView(routeDetail);
                card.addView(copyText, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(shortcutWidth, px(66));
                // Only the last card has no right margin, which keeps the five widths plus four
                // gaps equal to the usable width.
                if (i < keys.length - 1) p.rightMargin = px(14); copy.addView(card, p); shortcuts.add(card);
                // Pressing up from any shortcut goes to Watch.
                card.setNextFocusUpId(watch.getId());
            }
            // Links each card to its neighbors. The first card has no left target and the last has
            // no right target, so default focus search applies at the ends.
            for (int i = 0; i < shortcuts.size(); i++) {
                View card = shortcuts.get(i);
                if (i > 0) card.setNextFocusLeftId(shortcuts.get(i - 1).getId());
                if (i + 1 < shortcuts.size()) card.setNextFocusRightId(shortcuts.get(i + 1).getId());
            }
            // Pressing down from any hero button goes to the first shortcut.
            for (Button b : new Button[]{watch, favorite, details}) b.setNextFocusDownId(shortcuts.get(0).getId());
            column.addView(scroll, new LinearLayout.LayoutParams(-1, px(86)));
        }

        void games() {
            LinearLayout head = row(); head.setPadding(edge(), px(8), px(20), px(7));
            head.addView(bold("Jogos de hoje", phone ? 16 : 18, TEXT),
                    new LinearLayout.LayoutParams(0, -2, 1));
            String[] keys = {"live", "today", "upcoming"};
            String[] names = {"Ao vivo", "Hoje", "A seguir"};
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                // A tab only changes the filter and redraws from the feed already held; nothing is
                // fetched.
                Button tab = button(names[i], () -> { gameTab = key; renderGames(); });
                tab.setTag("ninja-game-tab:" + key); tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(phone ? 10 : 11));
                tab.setPadding(px(phone ? 6 : 10), 0, px(phone ? 6 : 10), 0);
                head.addView(tab, new LinearLayout.LayoutParams(-2, px(31)));
            }
            column.addView(head, new LinearLayout.LayoutParams(-1, px(48)));

            HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setTag("ninja-games");
            scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
            scroll.setPadding(edge(), 0, px(20), px(10)); gamesCards = row();
            scroll.addView(gamesCards, new FrameLayout.LayoutParams(-2, -1));
            column.addView(scroll, new LinearLayout.LayoutParams(-1, px(116)));
            // The first render has a null feed. requestSports fills it in once ticking starts.
            renderGames();
        }

        void renderGames() {
            if (gamesCards == null) return;
            // Keeps the focused card's tag so the same game gets focus back after the cards are
            // rebuilt.
            View focus = gamesCards.findFocus(); String restore = focus != null
                    && focus.getTag() instanceof String ? (String) focus.getTag() : "";
            gamesCards.removeAllViews();
            List<JSONObject> events = Ninja.selectedGames(feed, gameTab, System.currentTimeMillis() / 1000L);
            if (events.isEmpty()) {
                // The message follows a priority: loading first, then a fetch error, then an empty
                // selection.
                TextView message = text(sportsLoading ? "Carregando a programação…"
                        : !sportsError.isEmpty() ? "Não foi possível carregar os jogos. Abra Esportes para tentar novamente."
                        : "Nenhum evento nesta seleção.", phone ? 12 : 16, MUTED);
                message.setMaxLines(3); gamesCards.addView(message,
                        new LinearLayout.LayoutParams(px(phone ? 270 : 1050), -2));
            }
            for (JSONObject event : events) {
                // The tag carries the event id for focus restore. Two events with the same id
                // would both restore to the first one.
                LinearLayout card = col(); card.setTag("ninja-game:" + event.optString("id")); card.setId(View.generateViewId());
                card.setFocusable(true); card.setClickable(true); card.setPadding(px(14), px(10), px(14), px(8));
                card.setBackground(surface(activity));
                LinearLayout head = row(); TextView competition = text(event.optString("competition", "Esportes"), 10, MUTED);
                competition.setSingleLine(); competition.setEllipsize(TextUtils.TruncateAt.END);
                head.addView(competition, new LinearLayout.LayoutParams(0, -2, 1));
                // Live games show their label in green; all other states use light gray.
                TextView time = bold(stamp(event), 9, event.optString("state").equals("live") ? 0xff55d6a4 : 0xffdddddd);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.leftMargin = px(6);
                head.addView(time, tp); card.addView(head); LinearLayout game = row(); game.setGravity(Gravity.CENTER_VERTICAL);
                // The 2:1:2 weights split the row into home team, score and away team.
                game.addView(team(event, "home"), new LinearLayout.LayoutParams(0, -1, 2)); TextView center = bold(score(event), 14, 0xffcccccc);
                center.setGravity(Gravity.CENTER);
                game.addView(center, new LinearLayout.LayoutParams(0, -1, 1)); game.addView(team(event, "away"), new LinearLayout.LayoutParams(0, -1, 2));
                card.addView(game, new LinearLayout.LayoutParams(-1, 0, 1));
                // The click switches to the sports route, then calls reminder(JSONObject) on the
                // activity's sportsScreen field. If that field is missing, invoke does nothing.
                card.setOnClickListener(v -> {
                    if (!valid()) return; navigate("sports");
                    Ninja.invoke(field(activity, "sportsScreen"), "reminder", new Class<?>[]{JSONObject.class}, event);
                });
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(px(phone ? 255 : 280), px(104));
                cp.rightMargin = px(14); gamesCards.addView(card, cp);
            }
            if (!restore.isEmpty()) { View target = gamesCards.findViewWithTag(restore); if (target != null) target.requestFocus(); }
            // setSelected draws the chosen tab, because the tabs use navigation(), whose drawable
            // includes state_selected.
            for (String key : new String[]{"live", "today", "upcoming"}) {
                View tab = root.findViewWithTag("ninja-game-tab:" + key); if (tab != null) tab.setSelected(gameTab.equals(key));
            }
        }

        LinearLayout team(JSONObject game, String side) {
            // The faint sports glyph sits under the ImageView, so a loaded logo covers it. The
            // name comes from the "home" or "away" field; home falls back to "title" and away to
            // an empty string.
            LinearLayout box = col(); box.setGravity(Gravity.CENTER);
            FrameLayout badge = new FrameLayout(activity);
            badge.setTag("ninja-team-badge:" + game.optString("id") + ":" + side);
            Glyph fallback = new Glyph(activity, "sports");
            fallback.setAlpha(.20f); badge.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            badge.addView(image, new FrameLayout.LayoutParams(-1, -1));
            Ui.image(image, game.optString(side + "_logo")); box.addView(badge, new LinearLayout.LayoutParams(px(32), px(32)));
            TextView name = bold(game.optString(side, side.equals("home") ? game.optString("title") : ""), 11, TEXT);
            name.setGravity(Gravity.CENTER); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, px(23)); p.topMargin = px(5); box.addView(name, p);
            return box;
        }

        void requestSports() {
            if (!foreground()) return;
            SportsCache cache = SPORTS.get(owner);
            if (cache == null) {
                // LinkedHashMap iterates in insertion order, so the ninth owner pushes out the
                // earliest-created entry.
                if (SPORTS.size() >= 8) SPORTS.remove(SPORTS.keySet().iterator().next());
                cache = new SportsCache(); SPORTS.put(owner, cache);
            }
            // Copies the shared cache into this Home and redraws. fetched == 0 counts as loading
            // even before any request starts.
            feed = cache.feed; sportsError = cache.error; sportsLoading = cache.busy || cache.fetched == 0;
            renderGames();
            // Busca no máximo uma vez por minuto por sessão; o resultado fica no cache compartilhado.
            if (cache.busy || System.currentTimeMillis() - cache.fetched < 60_000L) return;
            // From here a request is started for this owner.
            cache.busy = true; sportsLoading = true;
            renderGames();
            // The background task uses the snapshot taken here and the cache object it just marked
            // busy.
            ApiClient captured = api.snapshot(); SportsCache owned = cache;
            Ui.IO.execute(() -> {
                // The error stays "network" unless the call returns a JSONObject. A result of any
                // other type is thrown and caught like a network failure.
                JSONObject data = null; String error = "network";
                try { Object result = captured.data("sports", "type", "today");
                    if (result instanceof JSONObject) { data = (JSONObject) result; error = ""; }
                    else throw new IllegalStateException();
                } catch (Exception ignored) {}
                JSONObject loaded = data; String message = error;
                MAIN.post(() -> {
                    // A failure also sets fetched, so a failed fetch is not retried for another 60
                    // s.
                    owned.busy = false; owned.fetched = System.currentTimeMillis();
                    owned.feed = loaded; owned.error = message;
                    // The Home registered now may be a newer one than the Home that made the
                    // request. Only one with the same owner that is still valid takes the result.
                    WeakReference<Home> ref = HOMES.get(activity); Home h = ref == null ? null : ref.get();
                    if (h == null || !h.owner.equals(owner) || !h.valid()) return;
                    h.feed = loaded; h.sportsError = message; h.sportsLoading = false;
                    if (h.foreground()) h.renderGames();
                });
            });
        }

        /**
         * Builds two ranked rows, films and then series. Each card shows a large rank number, a
         * poster, an optional rating and the title. Focusing a card shows it in the hero area.
         */
        void ranked(LinearLayout parent, JSONObject highlights) {
            parent.removeAllViews(); entries.clear(); firstRank.clear();
            TextView helper = text("Lançamentos dos últimos 180 dias, em alta no TMDB "
                    + "e disponíveis no seu acesso.", phone ? 9 : 10, MUTED);
            helper.setMaxLines(2); helper.setPadding(edge(), px(5), edge(), px(6));
            parent.addView(helper); List<View> above = new ArrayList<>();
            for (String kind : new String[]{"vod", "series"}) {
                List<HomeHighlights.Entry> source = HomeHighlights.entries(activity, api, highlights, kind);
                entries.addAll(source);
                heading(parent, kind.equals("vod") ? "Top 10 filmes recém-lançados"
                        : "Top 10 séries recém-lançadas").setTag("top10-heading:" + kind);
                HorizontalScrollView scroll = strip(parent, px(phone ? 222 : 257));
                LinearLayout copy = (LinearLayout) scroll.getChildAt(0); List<View> current = new ArrayList<>();
                // At most ten cards, fewer when the source is shorter.
                for (int rank = 0; rank < Math.min(10, source.size()); rank++) {
                    HomeHighlights.Entry entry = source.get(rank); FrameLayout card = new FrameLayout(activity);
                    card.setId(View.generateViewId());
                    card.setTag("top10:" + kind + ":" + Content.id(entry.item, kind)); card.setFocusable(true); card.setClickable(true);
                    StateListDrawable cardBackground = new StateListDrawable();
                    for (int phase : new int[]{android.R.attr.state_focused, android.R.attr.state_pressed})
                        cardBackground.addState(new int[]{phase}, shape(activity, 0x40383838, 6, TEXT));
                    cardBackground.addState(new int[0], new ColorDrawable(0));
                    card.setBackground(cardBackground);
                    // The two-digit "10" gets a smaller size than 1 to 9 (72 against 135 on TV) in
                    // the same slot.
                    int width = px(phone ? 176 : 228); TextView number = bold(String.valueOf(rank + 1), rank == 9 ? phone ? 54 : 72 : phone ? 100 : 135, 0xff626262);
                    number.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD)); number.setShadowLayer(px(2), 0, px(1), 0x88000000);
                    number.setTag("ninja-rank-number:" + kind + ":" + Content.id(entry.item, kind)); number.setGravity(Gravity.BOTTOM | Gravity.RIGHT); number.setSingleLine();
                    // The number sits at the left. On TV the poster starts at 228 − 143 = 85,
                    // which overlaps the 86-wide number slot by one, and the name sits under the
                    // poster.
                    add(card, number, px(phone ? 64 : 86), px(phone ? 159 : 191), 0, px(5));
                    FrameLayout poster = poster(entry.item, phone ? 107 : 137, phone ? 158 : 198); poster.setTag("ninja-rank-poster:" + kind + ":" + Content.id(entry.item, kind));
                    add(card, poster, px(phone ? 107 : 137), px(phone ? 158 : 198), width - px(phone ? 113 : 143), px(7));
                    // The badge appears only when the rating is above zero. Locale.US keeps the
                    // decimal point a dot: 7.46 shows as "★ 7.5".
                    double rating = HomeHighlights.metadata(entry.item).optDouble("rating", 0);
                    if (rating > 0) {
                        TextView badge = bold("★ " + String.format(Locale.US, "%.1f", rating), 10, TEXT);
                        badge.setBackgroundColor(0xcc000000); badge.setPadding(px(3), px(1), px(3), px(1));
                        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
                        bp.rightMargin = px(5); bp.bottomMargin = px(5); poster.addView(badge, bp);
                    }
                    TextView name = text(HomeHighlights.label(entry.item), 12, TEXT); name.setGravity(Gravity.CENTER);
                    name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END); add(card, name, px(phone ? 107 : 137), px(26), px(phone ? 63 : 85), px(phone ? 175 : 217));
                    card.setContentDescription((rank + 1) + ". " + HomeHighlights.label(entry.item));
                    card.setOnClickListener(v -> { if (valid()) open(entry.item, entry.kind, false, 0); });
                    // On TV, moving focus across the cards updates the featured title with no
                    // click.
                    card.setOnFocusChangeListener((v, has) -> { if (has && valid()) select(entry); });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, -1); lp.rightMargin = px(20); copy.addView(card, lp); current.add(card);
                }
                // An empty row shows the highlights message and shrinks the strip to one text
                // line.
                if (current.isEmpty()) {
                    TextView empty = text(HomeHighlights.message(highlights), phone ? 12 : 16, MUTED);
                    empty.setMaxLines(3); copy.addView(empty, new LinearLayout.LayoutParams(px(phone ? 280 : 900), -2));
                    scroll.getLayoutParams().height = px(phone ? 64 : 72);
                }
                // Only the first row that has cards becomes firstRank. If the films row is empty,
                // the series row takes its place.
                if (firstRank.isEmpty()) firstRank.addAll(current);
                // Passes the previous row and this one to Top10Row.link. The first call gets an
                // empty list as the row above.
                Top10Row.link(above, current); above = current;
            }
            // Up from the top row goes to the "today" tab, or to the first shortcut when that tab
            // is not found. quickLinks always adds five shortcuts, so get(0) exists.
            View gameToday = root.findViewWithTag("ninja-game-tab:today");
            for (View top : firstRank)
                top.setNextFocusUpId(gameToday == null ? shortcuts.get(0).getId() : gameToday.getId());
            if (!entries.isEmpty()) {
                HomeHighlights.Entry first = entries.get(0);
                // Keeps the title chosen before the rebuild when its "kind:id" is still present,
                // otherwise the first entry. The last match wins.
                for (HomeHighlights.Entry entry : entries) if ((entry.kind + ":" + Content.id(entry.item, entry.kind)).equals(chosen)) first = entry;
                select(first);
            }
        }

        TextView heading(LinearLayout parent, String value) {
            TextView section = bold(value, phone ? 16 : 18, TEXT); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, px(36));
            lp.leftMargin = edge(); lp.rightMargin = px(16); lp.topMargin = px(9); parent.addView(section, lp); return section;
        }
        /**
         * The strip's only child is a horizontal row; callers reach it with getChildAt(0).
         */
        HorizontalScrollView strip(LinearLayout parent, int height) {
            HorizontalScrollView s = new HorizontalScrollView(activity); s.setHorizontalScrollBarEnabled(false);
            s.setClipToPadding(false); s.setPadding(edge(), px(4), px(20), px(10)); s.addView(row(), new FrameLayout.LayoutParams(-2, -1));
            parent.addView(s, new LinearLayout.LayoutParams(-1, height)); return s;
        }
        FrameLayout poster(JSONObject item, int width, int height) {
            FrameLayout p = new FrameLayout(activity); p.setBackground(shape(activity, PANEL, 6, 0xff444444));
            // The name shows underneath until the cover image loads on top. Clipping to the
            // outline keeps the image inside the rounded background.
            p.setClipToOutline(true); TextView fallback = bold(item.optString("name", "▶"), phone ? 17 : 22, MUTED);
            fallback.setGravity(Gravity.CENTER); fallback.setMaxLines(3); fallback.setPadding(px(8), 0, px(8), 0); p.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); p.addView(image, new FrameLayout.LayoutParams(-1, -1));
            Ui.portraitImage(image, Content.cover(item)); return p;
        }

        void select(HomeHighlights.Entry entry) {
            // chosen records "kind:id" so later rebuilds and the enrich callback can tell whether
            // this title is still the one shown.
            current = entry.item; currentKind = entry.kind; chosen = entry.kind + ":" + Content.id(entry.item, entry.kind);
            info = HomeHighlights.metadata(entry.item); eyebrow.setText(entry.kind.equals("series") ? "EM DESTAQUE · SÉRIE" : "EM DESTAQUE · FILME");
            title.setText(HomeHighlights.label(entry.item));
            double rating = info.optDouble("rating", 0);
            String marks = rating > 0 ? "★ " + String.format(Locale.US, "%.1f", rating) + "    " : "";
            // The regex keeps the leading four-digit year: "2023-05-01" becomes "2023". A string
            // that does not start with four digits is left as it is.
            String stamp = info.optString("release_date", entry.item.optString("year")).replaceAll("^([0-9]{4}).*", "$1");
            String genres = info.optString("genres", info.optString("genre", ""));
            SpannableString line = new SpannableString(marks + stamp + (genres.isEmpty() ? "" : "    " + genres));
            // Only the rating part turns gold; with rating 7.46 the line reads "★ 7.5    2023
            // Drama".
            if (!marks.isEmpty()) line.setSpan(new ForegroundColorSpan(0xfff7cb38), 0, marks.length(), 0); meta.setText(line);
            plot.setText(info.optString("overview", entry.item.optString("plot", "Escolha um título disponível no seu acesso e aproveite.")));
            Ui.heroImage(heroArt, HomeHighlights.landscape(entry.item));
            favorite.setText(history.favorite(currentKind, Content.id(current, currentKind)) ? "♥ Na minha lista" : "♡ Minha lista");
            watch.setEnabled(true); favorite.setEnabled(true); details.setEnabled(true);
            // Only the TV path has actions. The token check drops an enrich result that arrives
            // after another title was selected or after this Home stopped being valid.
            if (actions == null) return; String token = chosen;
            actions.enrich(entry.item, entry.kind, enriched -> {
                if (!valid() || !token.equals(chosen)) return; info = enriched == null ? new JSONObject() : enriched;
                JSONObject more = info.optJSONObject("info"); if (more != null && !more.optString("plot").isEmpty()) plot.setText(more.optString("plot"));
            });
        }

        void catalogRows(List<JSONObject> movies, List<JSONObject> series) {
            NavigationReady.rows(this, movies, series);
            recentRows.removeAllViews(); List<JSONObject> continueItems = new ArrayList<>();
            // Keeps records that are not live, whose position is above 30 000, and whose duration
            // is unknown or leaves more than 90 000. Position 45 000 with duration 120 000 leaves
            // 75 000 and is skipped.
            for (JSONObject record : Content.list(history.read("recent"))) if (!record.optString("kind").equals("live")
                    && record.optLong("position") > 30_000 && (record.optLong("duration") <= 0
                    || record.optLong("duration") - record.optLong("position") > 90_000)) continueItems.add(record);
            rowItems(recentRows, "Continue assistindo", continueItems, "mixed", true);
            rowItems(recentRows, "Filmes adicionados recentemente", filtered(movies, "vod"), "vod", false);
            rowItems(recentRows, "Séries adicionadas recentemente", filtered(series, "series"), "series", false);
            rowItems(recentRows, "Minha lista", Content.list(history.read("favorites")), "mixed", true);
            // Without highlight entries, the first filtered film, or failing that the first
            // series, becomes the featured title.
            if (entries.isEmpty()) {
                List<JSONObject> data = filtered(movies, "vod"); String kind = "vod";
                if (data.isEmpty()) { data = filtered(series, "series"); kind = "series"; }
                if (!data.isEmpty()) select(new HomeHighlights.Entry(data.get(0), kind));
            }
            // Called again after the rows are rebuilt, with the same argument build() uses.
            Premium.home(phone ? activity : field(activity, "cinema"));
        }
        List<JSONObject> filtered(List<JSONObject> source, String kind) {
            // A null source counts as empty. Items go through KidsMode first, then
            // HomePreferences.
            return HomePreferences.filter(activity, api, KidsMode.filter(activity, api,
                    source == null ? new ArrayList<>() : source, kind), kind);
        }

        /**
         * History rows hold records with "item" and "kind"; catalog rows hold bare items that all
         * use fallbackKind. The history parameter shadows the field of the same name, so the
         * long-press handler reaches the field as Home.this.history.
         */
        void rowItems(LinearLayout parent, String name, List<JSONObject> source, String fallbackKind, boolean history) {
            List<Object> allowed = new ArrayList<>();
            for (Object entry : source) {
                JSONObject item = history ? ((JSONObject) entry).optJSONObject("item") : (JSONObject) entry;
                String kind = history ? ((JSONObject) entry).optString("kind") : fallbackKind;
                if (item != null && KidsMode.allowed(activity, api, item, kind)
                        && !HomePreferences.filter(activity, api,
                        Collections.singletonList(item), kind).isEmpty()) allowed.add(entry);
            }
            // A row with no allowed items adds no heading and no strip at all.
            if (allowed.isEmpty()) return; heading(parent, name);
            HorizontalScrollView scroll = strip(parent, px(phone ? 231 : 261));
            LinearLayout copy = (LinearLayout) scroll.getChildAt(0);
            // At most twenty cards per row.
            for (int i = 0; i < Math.min(20, allowed.size()); i++) {
                Object raw = allowed.get(i); JSONObject item = history ? ((JSONObject) raw).optJSONObject("item") : (JSONObject) raw;
                String kind = history ? ((JSONObject) raw).optString("kind") : fallbackKind;
                LinearLayout card = col(); card.setId(View.generateViewId());
                card.setTag("home-card:" + kind + ":" + Content.id(item, kind));
                card.setFocusable(true); card.setClickable(true); card.setBackground(navigation(activity));
                card.setPadding(px(3), px(3), px(3), px(3)); FrameLayout p = poster(item, phone ? 122 : 142, phone ? 180 : 213);
                card.addView(p, new LinearLayout.LayoutParams(-1, 0, 1)); TextView caption = text(item.optString("name"), phone ? 12 : 15, TEXT);
                caption.setSingleLine(); caption.setEllipsize(TextUtils.TruncateAt.END); card.addView(caption, new LinearLayout.LayoutParams(-1, px(28)));
                // Only "Continue assistindo" passes the saved position, so those cards resume;
                // favorites open with 0.
                long position = history && name.equals("Continue assistindo") ? ((JSONObject) raw).optLong("position") : 0;
                card.setOnClickListener(v -> { if (valid()) open(item, kind, position > 0, position); });
                card.setOnLongClickListener(v -> {
                    // A long press toggles the item in the list and shows a toast that matches the
                    // result.
                    if (!valid()) return false; Toast.makeText(activity, Home.this.history.toggle(kind, item) ? "Adicionado à sua lista" : "Removido da sua lista", Toast.LENGTH_SHORT).show(); return true;
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(phone ? 130 : 150), -1); lp.rightMargin = px(16); copy.addView(card, lp);
            }
        }
        void open(JSONObject item, String kind, boolean resume, long position) {
            if (item == null) return;
            if (phone) {
                // On phone the resume flag is not read. Live items, episodes and any saved
                // position go to play, and everything else goes to detail.
                if (kind.equals("live") || kind.equals("episode") || position > 0)
                    Ninja.invoke(activity, "play", new Class<?>[]{JSONObject.class, String.class,
                            Content.Channel.class}, item, kind, null);
                else Ninja.invoke(activity, "detail", new Class<?>[]{JSONObject.class, String.class}, item, kind);
            } else if (actions != null) {
                // A missing position becomes -1 for play. A title with resume set goes to watch
                // with the enriched info, and everything else goes to detail.
                if (position > 0 || kind.equals("episode") || kind.equals("live")) actions.play(item, kind, position <= 0 ? -1 : position);
                else if (resume) actions.watch(item, kind, info, false);
                else actions.detail(item, kind);
            }
        }
        void navigate(String key) {
            if (phone) {
                // The settings route calls a method that takes no arguments; every other key goes
                // through open(String).
                if (key.equals("settings")) Ninja.invoke(activity, "settings", new Class<?>[0]);
                else Ninja.invoke(activity, "open", new Class<?>[]{String.class}, key);
                // The activity may show its navigation again after switching, so shell() runs to
                // hide it again.
                Ninja.shell(activity);
            } else if (actions != null) actions.tab(key.equals("live") ? "Canais"
                    : key.equals("sports") ? "Esportes" : key.equals("vod") ? "Filmes"
                    : key.equals("settings") ? "Ajustes" : "Séries");
        }

        // Carrega destaques e catálogo em segundo plano e atualiza a Home na thread principal,
        // somente se ela ainda for válida.
        void loadPhone() {
            // Starts three background tasks: highlights, the film page and the series page. Each
            // posts its result to the main thread and checks valid() there.
            ApiClient captured = api.snapshot();
            Ui.IO.execute(() -> {
                try {
                    JSONObject fresh = HomeHighlights.fetch(activity, captured);
                    MAIN.post(() -> {
                        if (!valid()) return;
                        View oldRanked = column.findViewWithTag("ninja-ranked");
                        // Only the contents of the ranked container are replaced; the rest of the
                        // screen stays.
                        if (oldRanked instanceof LinearLayout) ranked((LinearLayout) oldRanked, fresh);
                    });
                } catch (Exception ignored) { loadFailed(); }
            });
            // Shared by both catalog callbacks and changed only inside main-thread posts, so the
            // callback that finishes second rebuilds the rows with both lists.
            List<JSONObject> movies = new ArrayList<>(), series = new ArrayList<>();
            for (String kind : new String[]{"vod", "series"}) Ui.IO.execute(() -> {
                try {
                    // Asks for the first 36 items of each type.
                    Object result = captured.data("catalog_page", "type", kind, "limit", "36", "offset", "0");
                    JSONObject page = result instanceof JSONObject ? (JSONObject) result : null;
                    List<JSONObject> rows = Content.list(page == null ? null : page.optJSONArray("items"));
                    MAIN.post(() -> {
                        if (!valid()) return;
                        (kind.equals("vod") ? movies : series).clear();
                        (kind.equals("vod") ? movies : series).addAll(rows);
                        // Rebuilds every catalog row each time a page arrives.
                        catalogRows(movies, series);
                    });
                } catch (Exception ignored) { loadFailed(); }
            });
        }
        private void loadFailed() {
            MAIN.post(() -> {
                // The failure text shows only when no title is featured yet, so it never replaces
                // a plot already on screen.
                if (valid() && current == null)
                    plot.setText("Não foi possível carregar os títulos. Tente novamente mais tarde.");
            });
        }
    }

    private static final class Glyph extends View {
        /**
         * The paint is shared across draws; onDraw sets all of its properties each time.
         */
        final String kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Glyph(Context c, String kind) { super(c); this.kind = kind; setFocusable(false); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * The icon is drawn in a 24×24 space scaled to the view, so the 1.6 stroke scales with the
         * view too. The sports icon is a circle with a pentagon and five spokes; any other kind,
         * including "live", gets a dot, a stem and two pairs of arcs.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); int n = canvas.save(); canvas.scale(getWidth() / 24f, getHeight() / 24f);
            paint.setColor(TEXT); paint.setStrokeWidth(1.6f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            // Series is a screen on a stand. Film is a box under a band crossed by slanted lines
            // at x = 5, 11 and 17.
            if (kind.equals("series")) { canvas.drawRoundRect(3, 4, 21, 17, 1, 1, paint); canvas.drawLine(8, 21, 16, 21, paint); canvas.drawLine(12, 17, 12, 21, paint); }
            else if (kind.equals("vod")) { canvas.drawRoundRect(3, 8, 21, 21, 1, 1, paint); canvas.drawRect(3, 3, 21, 8, paint); for (int x = 5; x < 22; x += 6) canvas.drawLine(x, 3, x - 3, 8, paint); }
            else if (kind.equals("settings")) { // Ícone de engrenagem (configurações).
                canvas.drawCircle(12, 12, 2.5f, paint); canvas.drawCircle(12, 12, 6.6f, paint);
                // Eight spokes 45° apart run from the outer ring at radius 6.6 out to radius 9.
                for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; canvas.drawLine(12 + (float) Math.cos(a) * 6.6f, 12 + (float) Math.sin(a) * 6.6f, 12 + (float) Math.cos(a) * 9f, 12 + (float) Math.sin(a) * 9f, paint); }
            }
            else if (kind.equals("sports")) { canvas.drawCircle(12, 12, 9, paint); Path star = new Path(); for (int i = 0; i < 5; i++) { double a = -Math.PI / 2 + i * 2 * Math.PI / 5; float x = 12 + (float) Math.cos(a) * 4, y = 12 + (float) Math.sin(a) * 4; if (i == 0) star.moveTo(x, y); else star.lineTo(x, y); canvas.drawLine(x, y, 12 + (float) Math.cos(a) * 8.5f, 12 + (float) Math.sin(a) * 8.5f, paint); } star.close(); canvas.drawPath(star, paint); }
            else { canvas.drawCircle(12, 12, 2, paint); canvas.drawLine(12, 15, 12, 21, paint); canvas.drawArc(7, 6, 17, 18, 120, 120, false, paint); canvas.drawArc(7, 6, 17, 18, -60, 120, false, paint); canvas.drawArc(3, 2, 21, 22, 120, 120, false, paint); canvas.drawArc(3, 2, 21, 22, -60, 120, false, paint); }
            // Restoring to the saved count undoes the scale, so nothing drawn afterwards on this
            // canvas inherits it.
            canvas.restoreToCount(n); }
    }
}
