/*
 * Applies the "flix26" top-menu theme to activities whose fields and methods are reached only by
 * reflection, through name lookups such as "root", "body" and "openTab". enabled() reads the
 * "theme" preference and choose() writes it. shell() builds a fixed header over the root layout,
 * hides the side navigation and pushes the body down 72 dp. The screen entry points (home,
 * catalogue, live, sports, detail) hand off to the Flix* builders and then call shell() again so
 * the header's selected tab stays current. Per-activity kids-mode and profile data live in a weak
 * map that route(), go() and kids() update around each tab change.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Flix26 {
    /**
     * Tag used to find an existing header inside the root, so shell() can replace or remove it
     * rather than stack copies.
     */
    static final String TAG = "flix26-header";
    static final int TEAL = 0xff00e3c2, BG = 0xff080e11, PANEL = 0xff172127;
    static final int MUTED = 0xffa3b3b8, TEXT = 0xfff3f5f5;
    /**
     * KEYS and NAMES are parallel arrays: the dialog shows NAMES and stores KEYS at the same
     * index, so both must keep the same order and length.
     */
    static final String[] KEYS = {"cinema", "original", "dream", "ninja", "flix26"};
    static final String[] NAMES = {"Moderno · Cinema", "Original · roxo", "Dream · menu circular",
            "Ninja · capas e esportes", "Flix 26 · menu superior"};
    /**
     * Keyed weakly by activity, so an entry can be collected with its activity; destroy() and a
     * theme change also remove it explicitly.
     */
    static final WeakHashMap<Activity, State> states = new WeakHashMap<Activity, State>();

    static class State {
        /**
         * pendingKids is set by kids() before a tab opens; the next route() call turns it into
         * kids, which then survives only while a detail is shown under "Filmes".
         */
        boolean kids, pendingKids;
        View profile;
        String kidsQuery = "", kidsTerm = "";
        JSONObject onAir;
        String onAirScope = "", onAirIds = "";
        volatile boolean pendingLive;
        long onAirUntil;
        boolean onAirPending;
    }

    /**
     * Creates the state lazily on first access, so callers never get null.
     */
    static State state(Activity a) {
        State s = states.get(a);
        if (s == null) states.put(a, s = new State());
        return s;
    }

    public static boolean enabled(Context c) {
        // A missing preference reads as "cinema", so the theme is off until "flix26" is stored
        // explicitly.
        return c != null && "flix26".equals(c.getSharedPreferences("five_options", Context.MODE_PRIVATE)
                .getString("theme", "cinema"));
    }

    public static void choose(final Activity a, final Runnable restart) {
        SharedPreferences p = a.getSharedPreferences("five_options", Context.MODE_PRIVATE);
        String current = p.getString("theme", "cinema");
        // indexOf gives -1 when the stored key is not in KEYS, and Math.max below clamps that to
        // the first item.
        int selected = java.util.Arrays.asList(KEYS).indexOf(current);
        final AlertDialog d = new PremiumDialogs.Builder(a).setTitle("Tema do aplicativo")
                .setSingleChoiceItems(NAMES, Math.max(0, selected),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The old value is read before the write so that restart runs only
                                // when the choice actually changed.
                                String before = a.getSharedPreferences("five_options", Context.MODE_PRIVATE).getString("theme", "cinema");
                                // commit() writes synchronously and returns success; if it fails,
                                // the dialog stays open and nothing is reset or restarted.
                                if (a.getSharedPreferences("five_options", Context.MODE_PRIVATE).edit().putString("theme", KEYS[which])
                                        .putBoolean("theme_explicit", true).commit()) {
                                    // Dropping the state means kids mode and the cached profile
                                    // view start fresh under the new theme.
                                    states.remove(a);
                                    dialog.dismiss();
                                    if (!before.equals(KEYS[which])) restart.run();
                                }
                            }
                        })
                .setNegativeButton("Fechar", null).create();
        d.show();
        FocusIndicator.dialog(d);
    }

    public static void route(Activity a, String tab) {
        State s = state(a);
        // Returns early only when the theme is off and no kids mode is pending or active; kids
        // mode can therefore run without the theme.
        if (!enabled(a) && !s.pendingKids && !s.kids) return;
        // A pending request is consumed here, so kids mode is entered exactly once per kids()
        // call.
        if (s.pendingKids) { s.pendingKids = false; s.kids = true; }
        else if (!"Filmes".equals(tab) || !s.kids || field(a, "detailItem") == null) {
            // Any other tab, or "Filmes" with no detailItem open, leaves kids mode and clears its
            // query.
            s.kids = false; s.kidsQuery = "";
        }
    }

    static void go(final Activity a, String tab) {
        State s = state(a);
        // Resets every kids flag before opening the tab, so the following route() sees a plain tab
        // change.
        s.kids = false; s.pendingKids = false; s.kidsQuery = "";
        invoke(a, "openTab", tab);
    }

    static void kids(Activity a) {
        state(a).pendingKids = true;
        // Phone activities open the "vod" screen through open(); all others open the "Filmes" tab
        // through openTab().
        if (a instanceof PhoneActivity) invoke(a, "open", "vod"); else invoke(a, "openTab", "Filmes");
    }

    static void drop(View v) {
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * Walks from the runtime class up through its superclasses, so private fields declared in a
     * parent are found. It returns null when the object is null, when no class declares the name,
     * or when access fails.
     */
    static Object field(Object o, String n) {
        if (o == null) return null;
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o);
            } catch (NoSuchFieldException missing) { c = c.getSuperclass(); }
            catch (Exception ignored) { return null; }
        }
        return null;
    }

    /**
     * Same class walk as field(), but writes the value; any failure other than a missing field
     * stops silently.
     */
    static void set(Object o, String n, Object v) {
        if (o == null) return;
        Class<?> c = o.getClass();
        while (c != null) {
            try { Field f = c.getDeclaredField(n); f.setAccessible(true); f.set(o, v); return; }
            catch (NoSuchFieldException missing) { c = c.getSuperclass(); }
            catch (Exception ignored) { return; }
        }
    }

    /**
     * Matches by name and argument count only. An IllegalArgumentException (for example, wrong
     * argument types for one overload) moves on to the next candidate. Any other failure is logged
     * and returns null, as does a void method or no match at all.
     */
    static Object invoke(Object o, String n, Object... args) {
        if (o == null) return null;
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(n) && m.getParameterTypes().length == args.length)
                    try { m.setAccessible(true); return m.invoke(o, args); }
                    catch (IllegalArgumentException ignored) {}
                    catch (Exception e) { Log.w("Flix26", "Action " + n + " failed", e); return null; }
        return null;
    }

    static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * NFD splits accented letters into a base letter plus combining marks, which MARKS removes;
     * for example, "Séries" becomes "series". Null is treated as "".
     */
    static String norm(String v) { return MARKS.matcher(Normalizer.normalize(v == null ? "" : v, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT); }
    static int px(Context c, float dp) { return Ui.px(c, dp); }
    /**
     * Screen width in pixels divided by Ui.scale, with the divisor held at 0.1 or above so a zero
     * scale cannot divide by zero.
     */
    static float width(Context c) { return c.getResources().getDisplayMetrics().widthPixels / Math.max(0.1f, Ui.scale(c)); }
    static TextView text(Context c, String value, float sp, int color) {
        // The sp argument goes through the same px() conversion as dp values, then is applied as
        // raw pixels.
        TextView t = new TextView(c); t.setText(value); t.setTextColor(color); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(c, sp));
        t.setIncludeFontPadding(false); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return t;
    }
    static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    static GradientDrawable shape(Context c, int color, float radius, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(px(c, radius));
        // A stroke colour of 0 means no border; the border is at least 2 px wide even on
        // low-density screens.
        if (stroke != 0) d.setStroke(Math.max(2, px(c, 2.4f)), stroke); return d;
    }
    public static StateListDrawable focus(Context c) { return focus(c, PANEL, 12); }
    /**
     * A StateListDrawable uses the first matching entry, so focused wins over pressed and
     * selected, and the empty state set must come last as the fallback. A header button that is
     * both focused and selected shows the teal focused border.
     */
    static StateListDrawable focus(Context c, int rest, float radius) {
        StateListDrawable s = new StateListDrawable(); s.addState(new int[]{android.R.attr.state_focused}, shape(c, 0xff294047, radius, TEAL));
        s.addState(new int[]{android.R.attr.state_pressed}, shape(c, 0xff24504e, radius, TEAL));
        s.addState(new int[]{android.R.attr.state_selected}, shape(c, 0xff2b383f, radius, 0)); s.addState(new int[]{}, shape(c, rest, radius, 0)); return s;
    }
    /**
     * List selector with a transparent fill: only the teal border appears, on focus or press, and
     * nothing is drawn at rest.
     */
    static StateListDrawable outline(Context c) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, shape(c, 0, 12, TEAL));
        s.addState(new int[]{android.R.attr.state_pressed}, shape(c, 0, 12, TEAL));
        s.addState(new int[]{}, new ColorDrawable(0));
        return s;
    }
    /**
     * A generated id is needed because linkHorizontal() wires focus by id.
     */
    static void selectable(View v) { v.setId(View.generateViewId()); v.setFocusable(true); v.setClickable(true); FocusIndicator.backgroundFocus(v); }
    static Button button(Context c, String label, float sp, final Runnable on) {
        Button b = new Button(c); b.setText(label); b.setAllCaps(false); b.setTextColor(TEXT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(c, sp)); b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // Clearing every minimum size lets the layout params (42 dp in the header) decide the
        // height instead of platform defaults.
        b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0); b.setSingleLine();
        b.setEllipsize(android.text.TextUtils.TruncateAt.END); b.setHorizontallyScrolling(false);
        b.setPadding(px(c, 14), 0, px(c, 14), 0); b.setBackground(focus(c, 0x00000000, 25));
        selectable(b); b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { on.run(); } }); return b;
    }
    /** Width that fits the label at the user's letter size, never below the given minimum. */
    static int buttonWidth(Button b, float minimumDp) {
        int mode = b.getContext().getSharedPreferences("five-reading", Context.MODE_PRIVATE).getInt("letters", 0);
        // Letter mode 0, 1 or 2 gives scale 1, 1.14 or 1.28. For example, a 100 px label in mode 1
        // gives ceil(114) = 114 plus both paddings plus 12 dp, and the result is then compared
        // with the minimum.
        float textScale = mode == 2 ? 1.28f : mode == 1 ? 1.14f : 1f;
        return Math.max(px(b.getContext(), minimumDp), (int) Math.ceil(b.getPaint().measureText(b.getText().toString()) * textScale)
                + b.getPaddingLeft() + b.getPaddingRight() + px(b.getContext(), 12));
    }
    /**
     * Position and size go through Ui.place, which builds the frame layout params for the given
     * values.
     */
    static void add(FrameLayout s, View v, float x, float y, float w, float h) { s.addView(v, Ui.place(s.getContext(), x, y, w, h)); }
    /**
     * The first view's left target and the last view's right target point to themselves, so D-pad
     * focus stops at the row ends. With three views, v0 goes left to v0, and v2 goes right to v2.
     * Every view needs an id first.
     */
    static void linkHorizontal(List<? extends View> views) {
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i); v.setNextFocusLeftId(views.get(Math.max(0, i - 1)).getId());
            v.setNextFocusRightId(views.get(Math.min(views.size() - 1, i + 1)).getId());
        }
    }
    static void styleList(AbsListView list) {
        // The list needs an id of its own so focus links can point at it.
        if (list.getId() == View.NO_ID) list.setId(View.generateViewId());
        list.setSelector(outline(list.getContext())); list.setDrawSelectorOnTop(true); list.setCacheColorHint(0x00000000);
        if (list instanceof ListView) ((ListView) list).setDivider(new ColorDrawable(0));
    }
    static List<JSONObject> visible(Activity a, ApiClient api, List<JSONObject> raw, String section) {
        // Kids filtering runs first, then the home preferences filter on what remains.
        return HomePreferences.filter(a, api, KidsMode.filter(a, api, raw, section), section);
    }
    /**
     * Reads a map field by name and locks on the map itself while reading; the list is copied so
     * callers can iterate after the lock is released. A missing map or a non-list value gives an
     * empty list.
     */
    @SuppressWarnings("unchecked")
    static List<JSONObject> cached(Activity a, String mapName, String key) {
        Object map = field(a, mapName); if (!(map instanceof Map)) return Collections.emptyList();
        synchronized (map) { Object v = ((Map<?, ?>) map).get(key); return v instanceof List ? new ArrayList<JSONObject>((List<JSONObject>) v) : Collections.<JSONObject>emptyList(); }
    }
    static String year(JSONObject m) {
        JSONObject meta = HomeHighlights.metadata(m);
        // Metadata release_date wins, then the item's year, releaseDate and release_date fields,
        // in that order.
        String raw = meta.optString("release_date", m.optString("year", m.optString("releaseDate", m.optString("release_date", ""))));
        Matcher y = Pattern.compile("(?:19|20)\\d{2}").matcher(raw);
        // With no year in the date fields, the item name is searched; for example, "Filme (2019)"
        // yields "2019".
        if (!y.find()) y = Pattern.compile("(?:19|20)\\d{2}").matcher(m.optString("name"));
        // find(0) restarts from the beginning, so the match from either matcher is reported; ""
        // means neither text held a 19xx or 20xx year.
        return y.find(0) ? y.group() : "";
    }
    static View headerTarget(Activity a, String tab) {
        // Header buttons are tagged "flix26-nav-" plus the tab value, and this looks one up from
        // the root.
        View header = (View) field(a, "root"); return header == null ? null : header.findViewWithTag("flix26-nav-" + tab);
    }

    /**
     * Puts the top header over the root layout, hides the side navigation and
     * moves the body below the header; removes the header when the theme is off.
     */
    public static void shell(final Activity a) {
        Object rootObject = field(a, "root"), bodyObject = field(a, "body");
        // Both layouts must be FrameLayouts, because the body's layout params are cast to
        // FrameLayout.LayoutParams below.
        if (!(rootObject instanceof FrameLayout) || !(bodyObject instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) rootObject, body = (FrameLayout) bodyObject;
        View existing = root.findViewWithTag(TAG);
        if (!enabled(a)) {
            // With the theme off, only an existing header is removed and the body's top margin is
            // reset to 0.
            if (existing != null) {
                root.removeView(existing);
                FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) body.getLayoutParams();
                bp.topMargin = 0; body.setLayoutParams(bp);
            }
            return;
        }
        // Only an explicit false stops the header; a missing "inShell" field reads as null and
        // proceeds.
        if (Boolean.FALSE.equals(field(a, "inShell"))) return;

        final State s = state(a);
        Object navigationObject = field(a, "navigation");
        if (navigationObject instanceof View) {
            View navigation = (View) navigationObject;
            // The profile entry is looked up once, before the side navigation is hidden, and kept
            // in the state for the fourth tool button.
            if (s.profile == null && navigation instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) navigation).getChildCount(); i++) {
                View child = ((ViewGroup) navigation).getChildAt(i);
                if ("Perfis de acesso".contentEquals(child.getContentDescription() == null ? "" : child.getContentDescription()))
                    s.profile = child;
            }
            navigation.setVisibility(View.GONE);
        }
        Object nav = field(a, "nav"); if (nav instanceof View) ((View) nav).setVisibility(View.GONE);

        FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) body.getLayoutParams();
        // Layout params are reapplied only when the margin differs, so repeated shell() calls
        // avoid extra relayouts; 72 dp matches the header height.
        if (bp.topMargin != px(a, 72)) {
            bp.topMargin = px(a, 72); bp.leftMargin = 0; body.setLayoutParams(bp);
        }
        root.setBackgroundColor(BG);

        // Kids mode forces "Infantil" so that button shows as selected; a missing "current" field
        // becomes "null", which selects nothing.
        final String tab = s.kids ? "Infantil" : String.valueOf(field(a, "current"));
        // The header's content description holds the tab it was built for, so an unchanged tab
        // keeps the existing header.
        if (existing != null && tab.equals(existing.getContentDescription())) return;
        if (existing != null) root.removeView(existing);

        LinearLayout h = row(a); h.setTag(TAG); h.setContentDescription(tab);
        h.setPadding(px(a, 25), px(a, 8), px(a, 20), px(a, 8));
        h.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff061013, 0xf2071113}));

        // The default brand text is replaced by config.branding.name only when that name is
        // non-empty.
        TextView brand = text(a, "rennoZo Five", 27, TEAL); brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); brand.setLetterSpacing(-.04f);
        Object config = field(a, "config");
        if (config instanceof JSONObject) {
            JSONObject brandObject = ((JSONObject) config).optJSONObject("branding");
            if (brandObject != null && !brandObject.optString("name").isEmpty()) brand.setText(brandObject.optString("name"));
        }
        brand.setSingleLine(); brand.setEllipsize(android.text.TextUtils.TruncateAt.END);
        h.addView(brand, new LinearLayout.LayoutParams(px(a, 160), ViewGroup.LayoutParams.MATCH_PARENT)); brand.setGravity(Gravity.CENTER_VERTICAL);

        HorizontalScrollView scroller = new HorizontalScrollView(a); scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = row(a); scroller.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1));
        // Weight 1 with zero width lets the scroller take all space between the 160 dp brand and
        // the tool buttons.
        h.addView(scroller, new LinearLayout.LayoutParams(0, -1, 1));

        String[] labels = {"INÍCIO", "TV AO VIVO", "ESPORTES", "FILMES", "SÉRIES", "INFANTIL", "YOUTUBE"};
        // values are parallel to labels and are the tab names passed to go() or compared with the
        // current tab.
        String[] values = {"Início", "Canais", "Esportes", "Filmes", "Séries", "Infantil", "YouTube"};
        List<View> headerFocus = new ArrayList<View>();
        for (int i = 0; i < 7; i++) {
            final String value = values[i]; Button b = button(a, labels[i], 15,
                    new Runnable() { public void run() { if (value.equals("YouTube")) YouTubeEntry.open(a); else if (value.equals("Infantil")) kids(a); else go(a, value); } });
            b.setTag("flix26-nav-" + value);
            // The selected state picks the grey selected background from focus(), marking the
            // current tab.
            b.setSelected(value.equals(tab)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, px(a, 42)); p.setMargins(px(a, 1), 0, px(a, 1), 0); strip.addView(b, p);
            headerFocus.add(b);
        }
        String[] tools = {"Buscar", "Favoritos", "Configurações", "Perfis"};
        for (int i = 0; i < 4; i++) {
            // The Glyph kind equals the index, matching the tools order: search, favourites,
            // settings, profiles.
            final int icon = i; ImageButton b = new ImageButton(a); b.setImageDrawable(new Glyph(i)); b.setContentDescription(tools[i]);
            b.setTag("flix26-tool-" + i); b.setPadding(px(a, 11), px(a, 11), px(a, 11), px(a, 11));
            b.setBackground(focus(a, 0, 26)); selectable(b);
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (icon == 0) invoke(a, "globalSearch");
                // shell() runs after the favourites screen opens so the header matches the new
                // current tab.
                if (icon == 1) { invoke(a, "historyScreen", "favorites"); shell(a); }
                if (icon == 2) go(a, "Ajustes");
                // Does nothing when no profile entry was found in the side navigation.
                if (icon == 3 && state(a).profile != null) state(a).profile.performClick();
            } });
            h.addView(b, new LinearLayout.LayoutParams(px(a, 48), px(a, 46))); headerFocus.add(b);
        }
        // Tab buttons and tool buttons form one focus row, so D-pad right moves from the last tab
        // to the search tool.
        linkHorizontal(headerFocus);
        // The header is added last and raised with elevation, so it draws over the body, which
        // starts 72 dp lower.
        root.addView(h, new FrameLayout.LayoutParams(-1, px(a, 72), Gravity.TOP));
        h.setElevation(px(a, 8));
    }

    /**
     * Returns true when the themed home was built; false, including after any exception, tells the
     * caller to build its own screen.
     */
    public static boolean home(Object home, List<JSONObject> continueList, List<JSONObject> channels,
                               List<JSONObject> recommendations, JSONObject live) {
        Activity a = (Activity) field(home, "activity");
        if (!enabled(a)) return false;
        try {
            new FlixHome(a, (FrameLayout) field(home, "body"), (ApiClient) field(home, "api"),
                    (Content.History) field(home, "history"), (CinemaScreens.Actions) field(home, "actions"),
                    continueList, channels, recommendations, live);
            shell(a); return true;
        } catch (Exception e) { Log.e("Flix26", "Home", e); return false; }
    }

    public static boolean catalogue(Object home, String title, String section, boolean kids,
                                    List<JSONObject> options, List<JSONObject> items) {
        Activity a = (Activity) field(home, "activity");
        // Also runs with the theme off while kids mode is active, so the kids catalogue can use
        // this layout.
        if (!enabled(a) && !state(a).kids) return false;
        try {
            new FlixCatalog(a, (FrameLayout) field(home, "body"), (ApiClient) field(home, "api"),
                    (Content.History) field(home, "history"), (CinemaScreens.Actions) field(home, "actions"),
                    title, section, kids, options, items);
            shell(a); return true;
        } catch (Exception e) { Log.e("Flix26", "Catalogue", e); return false; }
    }

    public static void live(Activity a, List<JSONObject> items) {
        if (!enabled(a)) return;
        try { FlixLive.mount(a, items); shell(a); }
        catch (Exception e) { Log.e("Flix26", "Live", e); }
    }

    public static void sports(Object home) {
        // Needs only an activity and does not check enabled().
        Activity a = (Activity) field(home, "activity"); if (a == null) return;
        try { FlixSports.mount(home); shell(a); }
        catch (Exception e) { Log.e("Flix26", "Sports", e); }
    }

    public static void sportsChannels(Object home, JSONObject event, List<?> channels) {
        FlixSportsDetails.show(home, event, channels);
    }

    /**
     * Rearranges an existing detail screen and refreshes the header; errors are logged and the
     * screen is left as it was.
     */
    public static void detail(Object detail, JSONObject item, String type, JSONObject ready) {
        Activity a = (Activity) field(detail, "activity"); if (!enabled(a)) return;
        try { FlixDetail.reflow(detail, item, type, ready); shell(a); }
        catch (Exception e) { Log.e("Flix26", "Detail layout", e); }
    }

    public static void destroy(Activity a) { states.remove(a); }

    public static void channelRow(View row) { FlixLive.channelRow(row); }

    /** Installs the header, then restyles the buttons and texts inside the body. */
    public static void skin(Activity a) {
        if (!enabled(a)) return; shell(a);
        Object body = field(a, "body"); if (body instanceof ViewGroup) skinTree((ViewGroup) body);
    }
    /**
     * Left padding between 75 and 110 dp becomes 26 dp; for example, 90 dp becomes 26 dp, and
     * other values are kept. Buttons are TextViews too, so they get both the focus background and
     * the text colour. ImageButtons get only the background.
     */
    static void skinTree(ViewGroup group) {
        Context c = group.getContext();
        if (group.getPaddingLeft() >= px(c, 75) && group.getPaddingLeft() <= px(c, 110))
            group.setPadding(px(c, 26), group.getPaddingTop(), group.getPaddingRight(), group.getPaddingBottom());
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button || child instanceof ImageButton) {
                child.setBackground(focus(c)); FocusIndicator.backgroundFocus(child);
            }
            if (child instanceof TextView) ((TextView) child).setTextColor(TEXT);
            if (child instanceof ViewGroup) skinTree((ViewGroup) child);
        }
    }

    /**
     * Draws four stroke icons in a 24 by 24 unit grid scaled to its bounds, so any square size
     * works.
     */
    static final class Glyph extends Drawable {
        final int kind; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Glyph(int kind) { this.kind = kind; }
        public void draw(Canvas c) {
            Rect b = getBounds(); c.save(); c.translate(b.left, b.top);
            c.scale(b.width() / 24f, b.height() / 24f); p.setColor(TEXT); p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.4f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            // Kind 0 draws a magnifier, 1 a filled heart, 2 a gear, and any other value a person.
            if (kind == 0) { c.drawCircle(10, 10, 6.5f, p); c.drawLine(15, 15, 21, 21, p); }
            else if (kind == 1) {
                Path h = new Path(); h.moveTo(12, 21); h.cubicTo(-4, 10, 1, 0, 8, 4);
                h.lineTo(12, 8); h.lineTo(16, 4); h.cubicTo(24, 0, 28, 10, 12, 21);
                p.setStyle(Paint.Style.FILL); c.drawPath(h, p);
            } else if (kind == 2) {
                c.drawCircle(12, 12, 6.2f, p);
                // Eight spokes at 45° steps run from radius 7 to 10; for example, i = 2 gives a
                // vertical spoke from (12, 19) to (12, 22).
                for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; c.drawLine((float) Math.cos(a) * 7 + 12, (float) Math.sin(a) * 7 + 12, (float) Math.cos(a) * 10 + 12, (float) Math.sin(a) * 10 + 12, p); }
                c.drawCircle(12, 12, 2.3f, p);
            } else { p.setStyle(Paint.Style.FILL); c.drawCircle(12, 6, 4, p); c.drawRoundRect(new RectF(4, 12, 20, 22), 7, 7, p); }
            c.restore();
        }
        public void setAlpha(int a) { p.setAlpha(a); }
        public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
        /**
         * Translucent because only the strokes are painted and the rest of the bounds stays
         * transparent.
         */
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
