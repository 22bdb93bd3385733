/*
 * Builds the home screen inside a host FrameLayout: a hero area with title, metadata, plot, two
 * buttons and page dots, followed by horizontal rows of live channels, continue-watching entries,
 * recent movies, series and children's titles. The constructor replaces whatever the host held,
 * wires D-pad focus between the hero and the rows, restores the previous scroll and focus, and
 * runs a 10-second timer that is tied to the scroll view's attach state. select() drives the hero
 * and asks for richer metadata when text or art is missing, caching results by kind and id. When
 * the live catalogue is still empty, a background load runs and then rebuilds the whole screen
 * with a new instance.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONObject;

final class FlixHome {
    final Activity a;
    final FrameLayout body;
    final ApiClient api;
    final Content.History history;
    final CinemaScreens.Actions actions;
    final FrameLayout root;
    final ScrollView scroll;
    final LinearLayout content;
    final FrameLayout hero;
    final ImageView art;
    final TextView title;
    final TextView meta;
    final TextView plot;
    final Button play;
    final Button details;
    final LinearLayout dots;
    final LinearLayout rows;
    /**
     * Carousel entries. The fallback can add up to 10, but dots and automatic rotation only cover
     * the first 8.
     */
    final List<HomeHighlights.Entry> heroes = new ArrayList<>();
    /**
     * One list of focusable views per row, in screen order. These lists are used to link up and
     * down focus between rows.
     */
    final List<List<View>> lanes = new ArrayList<>();
    final Handler main = new Handler(Looper.getMainLooper());
    final Runnable carousel;
    final List<FlixOnAir.Card> liveCards = new ArrayList<>();
    /**
     * Position in heroes of the entry currently shown.
     */
    int index;
    JSONObject current;
    String kind = "vod";
    String artUrl = "";
    /**
     * Mirrors whether scroll is attached to a window. The carousel stops rescheduling itself when
     * this is false.
     */
    boolean attached;
    /**
     * Enrichment results keyed as kind + ":" + id, so returning to a hero reuses the earlier
     * response.
     */
    final Map<String, JSONObject> enriched = new HashMap<>();
    /**
     * Keys whose enrichment request has not yet returned.
     */
    final Set<String> enrichPending = new HashSet<>();

    FlixHome(Activity activity, FrameLayout host, ApiClient api,
             Content.History history, CinemaScreens.Actions actions,
             List<JSONObject> movies, List<JSONObject> series,
             List<JSONObject> channels, JSONObject highlightSnapshot) {
        // Ticks every 10 seconds. Returning early without reposting ends the loop until the next
        // attach posts it again. Live cards refresh only while the window has focus and the page
        // is near the top. The hero advances only closer to the top still, and only when the user
        // is not on a dot.
        carousel = new Runnable() {
            @Override
            public void run() {
                if (!attached || !valid()) return;
                if (activity.hasWindowFocus() && FlixHome.this.scroll.getScrollY() < Flix26.px(activity, 450)) FlixOnAir.load(FlixHome.this, liveCards);
                // The modulo caps rotation at 8 entries: with 10 heroes and index 7, the next pick
                // is 8 % 8 = 0.
                if (activity.hasWindowFocus() && FlixHome.this.scroll.getScrollY() < Flix26.px(activity, 180) && heroes.size() > 1 && !FlixHome.this.dots.hasFocus()) select((index + 1) % Math.min(8, heroes.size()));
                main.postDelayed(this, 10_000L);
            }
        };
        this.a = activity;
        this.body = host;
        this.api = api;
        this.history = history;
        this.actions = actions;
        // Scroll position and focused view's tag are read before removeAllViews so a rebuild of
        // this screen keeps the user's place.
        View existing = body.findViewWithTag("flix26-home");
        int savedY = existing instanceof ScrollView ? ((ScrollView) existing).getScrollY() : 0;
        View focused = body.findFocus();
        Object focusedTag = focused == null ? null : focused.getTag();
        body.removeAllViews();
        body.setBackgroundColor(0xFF080E11);
        root = new FrameLayout(activity);
        scroll = new ScrollView(activity);
        scroll.setTag("flix26-home");
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        content = Flix26.column(activity);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        hero = new FrameLayout(activity);
        hero.setTag("flix26-hero");
        // Hero height is 350 plus 32 or 64 when the stored "letters" setting is 1 or 2.
        content.addView(hero, new LinearLayout.LayoutParams(-1, Flix26.px(activity, 350 + (activity.getSharedPreferences("five-reading", 0).getInt("letters", 0) == 2 ? 64 : activity.getSharedPreferences("five-reading", 0).getInt("letters", 0) == 1 ? 32 : 0))));
        art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(art, new FrameLayout.LayoutParams(-1, -1));
        View horizontalShade = new View(activity);
        horizontalShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF071113, 0xE5071113, 0x35071113, 0x10071113}));
        hero.addView(horizontalShade, new FrameLayout.LayoutParams(-1, -1));
        View bottomShade = new View(activity);
        bottomShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00071113, 0x30071113, 0xFF071113}));
        hero.addView(bottomShade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout copy = Flix26.column(activity);
        Flix26.add(hero, copy, Math.min(730, Flix26.width(activity) * .61f), -2, 28, 26);
        title = Flix26.text(activity, "Preparando seus destaques", 39, 0xFFF3F5F5);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title, new LinearLayout.LayoutParams(-1, -2));
        meta = Flix26.text(activity, "", 18, 0xFFF3F5F5);
        meta.setSingleLine();
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams metaLayout = new LinearLayout.LayoutParams(-1, -2);
        metaLayout.topMargin = Flix26.px(activity, 12);
        copy.addView(meta, metaLayout);
        plot = Flix26.text(activity, "", 17, 0xFFF3F5F5);
        plot.setMaxLines(2);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        plot.setLineSpacing(Flix26.px(activity, 3), 1f);
        LinearLayout.LayoutParams plotLayout = new LinearLayout.LayoutParams(-1, -2);
        plotLayout.topMargin = Flix26.px(activity, 15);
        copy.addView(plot, plotLayout);
        LinearLayout actionsRow = Flix26.row(activity);
        // Resumes from the history position saved for this id and kind, or from 0 without history.
        play = Flix26.button(activity, "▶  Assistir", 20, () -> {
            if (current != null) this.actions.play(current, kind, this.history == null ? 0 : this.history.position(kind, Content.id(current, kind)));
        });
        // The first matching state wins, so focused and pressed get the light text and every other
        // state falls through to the dark default.
        play.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}}, new int[]{0xFFF3F5F5, 0xFFF3F5F5, 0xFF122425}));
        play.setBackground(Flix26.focus(activity, 0xFFE2EEE7, 28));
        play.setTag("flix26-hero-play");
        details = Flix26.button(activity, "ⓘ  Mais informações", 19, () -> { if (current != null) this.actions.detail(current, kind); });
        details.setBackground(Flix26.focus(activity, 0xDD304149, 28));
        actionsRow.addView(play, new LinearLayout.LayoutParams(Flix26.buttonWidth(play, 160), -1));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(Flix26.buttonWidth(details, 246), -1);
        detailParams.leftMargin = Flix26.px(activity, 12);
        actionsRow.addView(details, detailParams);
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(-2, Flix26.px(activity, 45));
        actionLayout.topMargin = Flix26.px(activity, 18);
        copy.addView(actionsRow, actionLayout);
        Flix26.linkHorizontal(Arrays.asList(play, details));
        dots = Flix26.row(activity);
        dots.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams dotLayout = new FrameLayout.LayoutParams(-2, Flix26.px(activity, 28), Gravity.RIGHT | Gravity.BOTTOM);
        dotLayout.rightMargin = Flix26.px(activity, 28); dotLayout.bottomMargin = Flix26.px(activity, 18);
        hero.addView(dots, dotLayout);

        // The recent lists feed both the hero fallback and the poster rows, so they are computed
        // once.
        List<JSONObject> recentMovies = recent(Flix26.visible(activity, api, movies, "vod"));
        List<JSONObject> recentSeries = recent(Flix26.visible(activity, api, series, "series"));
        heroes.addAll(HomeHighlights.entries(activity, api, highlightSnapshot, "vod"));
        heroes.addAll(HomeHighlights.entries(activity, api, highlightSnapshot, "series"));
        // The snapshot's movie then series entries are used when present. Only when there are none
        // does the carousel fall back to recent movies until 8 entries, then recent series until
        // 10.
        if (heroes.isEmpty()) {
            for (JSONObject item : recentMovies) if (heroes.size() < 8) heroes.add(new HomeHighlights.Entry(item, "vod"));
            for (JSONObject item : recentSeries) if (heroes.size() < 10) heroes.add(new HomeHighlights.Entry(item, "series"));
        }

        rows = Flix26.column(activity);
        content.addView(rows, new LinearLayout.LayoutParams(-1, -2));
        // The live row is built first, so when it has channels it becomes lane 0 directly under
        // the hero buttons.
        liveRow(Flix26.visible(activity, api, channels(activity, channels), "live"));
        List<JSONObject> continueItems = new ArrayList<>();
        if (history != null) for (JSONObject entry : Content.list(history.read("recent"))) {
            String kind = entry.optString("kind");
            JSONObject item = entry.optJSONObject("item");
            // Skips live entries, entries without an item, and anything under 30 s watched. It
            // also skips items within 30 s of a known end: with duration 3,600,000 and position
            // 3,580,000, the position is ≥ 3,570,000, so the entry is dropped. A duration of 0
            // disables the end check.
            if (item == null || kind.equals("live") || entry.optLong("position") <= 30_000
                    || (entry.optLong("duration") != 0 && entry.optLong("position") >= entry.optLong("duration") - 30_000)) continue;
            if (!Flix26.visible(activity, api, Collections.singletonList(item), kind).isEmpty()) continueItems.add(entry);
        }
        if (!continueItems.isEmpty()) mixedRow("Continuar assistindo", continueItems);
        posterRow("Filmes adicionados recentemente", recentMovies, "vod");
        posterRow("Séries em destaque", recentSeries, "series");
        posterRow("Conteúdo infantil", FlixCatalog.children(activity, recentMovies, Flix26.cached(activity, "categories", "vod")), "vod");
        TextView credit = Flix26.text(activity, "Dados e imagens: TMDB · rennoZo Five", 12, 0xFFA3B3B8);
        credit.setPadding(Flix26.px(activity, 28), Flix26.px(activity, 24), Flix26.px(activity, 28), Flix26.px(activity, 24));
        content.addView(credit);
        // Up focus goes to play from lane 0, otherwise to the same column in the row above,
        // clamped to that row's last view. Down focus mirrors this. Example: the 11th tile (i =
        // 10) of a lane under a 5-item lane goes up to index 4.
        for (int lane = 0; lane < lanes.size(); lane++) {
            List<View> row = lanes.get(lane);
            Flix26.linkHorizontal(row);
            for (int i = 0; i < row.size(); i++) {
                View view = row.get(i);
                view.setNextFocusUpId(lane == 0 ? play.getId() : lanes.get(lane - 1).get(Math.min(i, lanes.get(lane - 1).size() - 1)).getId());
                if (lane + 1 < lanes.size()) view.setNextFocusDownId(lanes.get(lane + 1).get(Math.min(i, lanes.get(lane + 1).size() - 1)).getId());
            }
        }
        // From either hero button, down focus lands on the first view of the first row.
        if (!lanes.isEmpty()) { play.setNextFocusDownId(lanes.get(0).get(0).getId()); details.setNextFocusDownId(lanes.get(0).get(0).getId()); }
        Flix26.shell(activity);
        View nav = Flix26.headerTarget(activity, "Início");
        // Links the hero buttons and the header's "Início" target in both directions when the
        // header exposes one.
        if (nav != null) { play.setNextFocusUpId(nav.getId()); details.setNextFocusUpId(nav.getId()); nav.setNextFocusDownId(play.getId()); }

        // Fills the hero before the timer starts, so the first 10-second tick moves on from entry
        // 0.
        select(0);
        // Attach and detach start and stop the carousel. removeCallbacks before each post keeps at
        // most one pending tick.
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                attached = true;
                main.removeCallbacks(carousel);
                main.postDelayed(carousel, 10_000L);
            }

            @Override public void onViewDetachedFromWindow(View view) {
                attached = false;
                main.removeCallbacks(carousel);
            }
        });
        // The assignment records the current attach state. The listener only reports later
        // changes, so a view that is already attached is scheduled here.
        if (attached = scroll.isAttachedToWindow()) { main.removeCallbacks(carousel); main.postDelayed(carousel, 10_000L); }
        // Only String tags are restored. If the old focused view has no matching tag in the new
        // tree, focus goes to play.
        View restoredFocus = focusedTag instanceof String ? body.findViewWithTag((String) focusedTag) : null;
        if (restoredFocus != null) restoredFocus.requestFocus();
        else play.requestFocus();
        // Posted so the scroll runs after the new content has been laid out; before layout there
        // is nothing to scroll.
        scroll.post(() -> scroll.scrollTo(0, savedY));

        ApiClient firstApi = api;
        // A live load starts only if this client is still the activity's "api" field, the cached
        // live catalogue is empty, and no load is already pending. The shared pendingLive flag
        // keeps repeated rebuilds from starting parallel loads.
        if (Flix26.field(activity, "api") == firstApi && Flix26.cached(activity, "catalogue", "live").isEmpty() && !Flix26.state(activity).pendingLive) {
            Flix26.State closureState = Flix26.state(activity);
            closureState.pendingLive = true;
            // The scope is captured now so a result that arrives after the client's scope changed
            // is discarded.
            String scope = String.valueOf(Flix26.invoke(firstApi, "scope"));
            Runnable fetch = () -> {
                Object loaded = Flix26.invoke(activity, "load", "live", false);
                // The result is handled on the main thread. pendingLive is cleared whether or not
                // the result is used.
                main.post(() -> {
                    Flix26.State state = closureState;
                    state.pendingLive = false;
                    // A new FlixHome is built only if this screen is still current, the activity
                    // is alive, the scope is unchanged and the load returned a non-empty list. Its
                    // constructor clears the host, which replaces this instance's views.
                    if (valid() && !activity.isFinishing() && scope.equals(String.valueOf(Flix26.invoke(firstApi, "scope"))) && loaded instanceof List && !((List<?>) loaded).isEmpty()) {
                        new FlixHome(activity, host, api, history, this.actions, movies, series, channels, highlightSnapshot);
                    }
                });
            };
            new Thread(fetch, "flix26-live-home").start();
        }
    }

    /**
     * Async callbacks and the carousel check this: the feature must be enabled, the scroll must
     * still have a parent, and the activity's current screen must be "Início".
     */
    boolean valid() {
        return Flix26.enabled(a) && scroll.getParent() != null && "Início".equals(Flix26.field(a, "current"));
    }

    /**
     * Returns up to 24 items, newest first by the added timestamp. Among equal timestamps, the
     * earlier position in source ranks higher. The heap is a min-heap on this ranking, so its head
     * is the weakest kept item. A new item replaces the head only when it ranks strictly above it.
     * Example: timestamps 5, 9, 9 at positions 0, 1, 2 give positions 1, 2, 0. Fewer than 24
     * inputs are all returned.
     */
    static List<JSONObject> recent(List<JSONObject> source) {
        Comparator<Recent> ranking = (left, right) -> {
            int byDate = Long.compare(left.added, right.added);
            return byDate == 0 ? Integer.compare(right.index, left.index) : byDate;
        };
        PriorityQueue<Recent> best = new PriorityQueue<>(24, ranking);
        int index = 0;
        for (JSONObject item : source) {
            Recent candidate = new Recent(item, index++);
            if (best.size() < 24) best.add(candidate);
            else if (ranking.compare(candidate, best.peek()) > 0) { best.poll(); best.add(candidate); }
        }
        List<Recent> sorted = new ArrayList<>(best);
        // Negating the comparator turns the heap's ascending ranking into the descending output
        // order.
        Collections.sort(sorted, (left, right) -> -ranking.compare(left, right));
        List<JSONObject> output = new ArrayList<>();
        for (Recent item : sorted) output.add(item.item);
        return output;
    }

    /**
     * Shows hero entry next % heroes.size(). It then rebuilds the dots and, when the overview or
     * landscape art is missing, requests enrichment for that entry.
     */
    void select(int next) {
        // The tag of a focused dot is saved because the dots are removed and recreated below.
        // Without it, the carousel would drop focus from the row.
        Object focused = dots.findFocus() == null ? null : dots.findFocus().getTag();
        // With no entries, both buttons are disabled and the plot shows a waiting message, so play
        // and details cannot act on a null current.
        if (heroes.isEmpty()) { play.setEnabled(false); details.setEnabled(false); plot.setText("Os títulos do seu acesso aparecerão aqui assim que o catálogo estiver disponível."); return; }
        index = next % heroes.size();
        HomeHighlights.Entry entry = heroes.get(index);
        current = entry.item;
        kind = entry.kind;
        title.setText(HomeHighlights.label(current));
        JSONObject info = HomeHighlights.metadata(current);
        // Genre text falls back from "genres" to "genre" in the metadata object, then to the
        // item's own "genre". trim() removes the spacing when year or genre is empty.
        meta.setText((Flix26.year(current) + "   " + info.optString("genres", info.optString("genre", current.optString("genre")))).trim());
        plot.setText(info.optString("overview", current.optString("plot", "Escolha um título e aproveite seu próximo play.")));
        heroArt(HomeHighlights.landscape(current));
        dots.removeAllViews();
        for (int i = 0; i < Math.min(8, heroes.size()); i++) {
            final int selected = i;
            Button dot = Flix26.button(a, "", 10, () -> select(selected));
            dot.setTag("flix26-dot-" + i);
            dot.setContentDescription("Destaque " + (i + 1));
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused}, Flix26.shape(a, 0xFF00E3C2, 14, 0));
            state.addState(new int[]{android.R.attr.state_pressed}, Flix26.shape(a, 0xFF00E3C2, 14, 0));
            // The selected dot gets a smaller horizontal inset (7 vs 9) and a wider slot (42 vs
            // 28), so it draws as a longer pill.
            int inset = Flix26.px(a, i == index ? 7 : 9);
            state.addState(new int[0], new InsetDrawable(Flix26.shape(a, i == index ? 0xFFF3F5F5 : 0xFFA9B8B8, 8, 0), inset, Flix26.px(a, 9), inset, Flix26.px(a, 9)));
            dot.setBackground(state);
            LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(Flix26.px(a, i == index ? 42 : 28), Flix26.px(a, 28));
            dotLayout.leftMargin = Flix26.px(a, 7);
            dots.addView(dot, dotLayout);
        }
        if (focused != null) {
            View restored = dots.findViewWithTag(focused);
            if (restored != null) restored.requestFocus();
        }
        final JSONObject target = current;
        final String targetKind = kind;
        // Target and kind are captured before the async call, because current changes when the
        // carousel advances.
        String enrichmentKey = kind + ":" + Content.id(current, kind);
        // A cached result is applied at once and no request is made.
        if (enriched.containsKey(enrichmentKey)) { enriched(target, enriched.get(enrichmentKey)); return; }
        if (!info.optString("overview").isEmpty() && !HomeHighlights.landscape(current).isEmpty()) return;
        if (!enrichPending.add(enrichmentKey)) return;
        // Only the selected hero is enriched; pending and cached titles are not requested again.
        actions.enrich(target, targetKind, item -> { enrichPending.remove(enrichmentKey); if (item != null) enriched.put(enrichmentKey, item); enriched(target, item); });
    }
    /**
     * Ignores empty URLs and the URL already shown, so carousel ticks and enrichment do not reload
     * the same image.
     */
    void heroArt(String url) {
        if (url == null || url.isEmpty() || url.equals(artUrl)) return;
        artUrl = url;
        Ui.heroImage(art, url);
    }
    /**
     * enriched() applies only while the response's target is still the shown hero (identity check)
     * and the screen is valid, so late replies for an earlier hero are dropped. It reads the
     * "info" object, taking "plot" then "description" for text, and a landscape image. Empty
     * values leave the current text or art unchanged.
     */
    void enriched(JSONObject target, JSONObject completeItem) {
        if (current != target || !valid()) return;
        JSONObject enriched = completeItem == null ? null : completeItem.optJSONObject("info");
        if (enriched == null) return;
        String overview = enriched.optString("plot", enriched.optString("description"));
        if (!overview.isEmpty()) plot.setText(overview);
        String image = HomeHighlights.landscape(enriched);
        if (!image.isEmpty()) heroArt(image);
    }
    /**
     * Adds a heading and a horizontal scroller to rows and returns the inner track that callers
     * fill. laneHeight is passed through Flix26.px.
     */
    LinearLayout strip(String header, int laneHeight) {
        TextView heading = Flix26.text(a, header, 23, 0xFFF3F5F5);
        LinearLayout.LayoutParams headingLayout = new LinearLayout.LayoutParams(-1, Flix26.px(a, 39));
        headingLayout.setMargins(Flix26.px(a, 28), Flix26.px(a, 9), Flix26.px(a, 20), 0);
        rows.addView(heading, headingLayout);
        HorizontalScrollView scroller = new HorizontalScrollView(a);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setPadding(Flix26.px(a, 28), Flix26.px(a, 3), Flix26.px(a, 22), Flix26.px(a, 3));
        LinearLayout track = Flix26.row(a);
        track.setGravity(Gravity.TOP);
        scroller.addView(track, new FrameLayout.LayoutParams(-2, -1));
        rows.addView(scroller, new LinearLayout.LayoutParams(-1, Flix26.px(a, laneHeight)));
        return track;
    }
    /**
     * Adds nothing for an empty source, so no empty lane reaches the focus wiring. Otherwise it
     * shows at most 18 tiles.
     */
    void posterRow(String header, List<JSONObject> source, String sourceKind) {
        if (source.isEmpty()) return;
        LinearLayout track = strip(header, 325);
        List<View> views = new ArrayList<>();
        for (JSONObject item : source.subList(0, Math.min(18, source.size()))) {
            FlixTile tile = new FlixTile(a);
            tile.bind(a, item, sourceKind, history, actions);
            LinearLayout.LayoutParams tileLayout = new LinearLayout.LayoutParams(Flix26.px(a, 155), -1);
            tileLayout.rightMargin = Flix26.px(a, 16);
            track.addView(tile, tileLayout); views.add(tile);
        }
        lanes.add(views);
    }
    /**
     * Each history entry carries its own item and kind, so movies and series can share one row. At
     * most 12 tiles are shown.
     */
    void mixedRow(String header, List<JSONObject> source) {
        LinearLayout track = strip(header, 325);
        List<View> views = new ArrayList<>();
        for (JSONObject entry : source.subList(0, Math.min(12, source.size()))) {
            FlixTile tile = new FlixTile(a);
            tile.bind(a, entry.optJSONObject("item"), entry.optString("kind"), history, actions);
            LinearLayout.LayoutParams tileLayout = new LinearLayout.LayoutParams(Flix26.px(a, 155), -1);
            tileLayout.rightMargin = Flix26.px(a, 16);
            track.addView(tile, tileLayout); views.add(tile);
        }
        if (!views.isEmpty()) lanes.add(views);
    }
    /**
     * Prefers the cached live catalogue and uses fallback only when the cache is empty. It keeps
     * channels that have a stream_id and a non-blank name.
     */
    static List<JSONObject> channels(Activity activity, List<JSONObject> fallback) {
        List<JSONObject> cached = Flix26.cached(activity, "catalogue", "live"), output = new ArrayList<>();
        for (JSONObject item : cached.isEmpty() ? fallback : cached) if (!item.optString("stream_id").isEmpty() && !item.optString("name").trim().isEmpty()) output.add(item);
        return output;
    }
    void liveRow(List<JSONObject> source) {
        if (source.isEmpty()) return;
        List<JSONObject> cinema = new ArrayList<>();
        // Channels whose normalized name matches the movie and series pattern form the row. If
        // none match, all channels are used and the heading changes to match.
        for (JSONObject item : source) if (Flix26.norm(Content.name(item)).matches(".*(telecine|hbo|cinemax|megapix|tnt|filmes|movies|series).*")) cinema.add(item);
        String header = cinema.isEmpty() ? "TV ao vivo" : "Filmes e séries ao vivo agora";
        List<JSONObject> selected = cinema.isEmpty() ? source : cinema;
        LinearLayout track = strip(header, 194);
        List<View> rowViews = new ArrayList<>();
        // Each card is also kept in liveCards, so the carousel can refresh the same cards later.
        // The first load runs right after the row is built.
        for (JSONObject item : FlixOnAir.unique(selected)) {
            FlixOnAir.Card card = new FlixOnAir.Card(a, item, actions);
            LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(Flix26.px(a, 322), -1);
            cardLayout.rightMargin = Flix26.px(a, 16);
            track.addView(card, cardLayout);
            rowViews.add(card);
            liveCards.add(card);
        }
        lanes.add(rowViews);
        FlixOnAir.load(this, liveCards);
    }
    /**
     * The added timestamp is computed once per item, so the comparator does not recompute it on
     * every heap comparison. index records the item's position in the source for tie-breaking.
     */
    static final class Recent {
        final JSONObject item;
        final int index;
        final long added;
        Recent(JSONObject item, int index) { this.item = item; this.index = index; this.added = FlixSchedule.added(item); }
    }
}
