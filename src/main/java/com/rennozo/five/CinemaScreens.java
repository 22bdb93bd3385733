/*
 * Builds the cinema-style screens (home, catalogue grid, title detail, season and episode lists,
 * and the settings/account page) by clearing the shared body FrameLayout and filling it with views
 * built in code. Each public screen method rebuilds the whole tree and wires its clicks to the
 * Actions callbacks, which do navigation, playback, enrichment and selection memory. Watch
 * history, favourites and resume positions are read from and toggled in Content.History, and
 * account fields come from the ApiClient session. The featured kind and id stay in fields so a
 * rebuilt home screen shows the same highlight again.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen builder tied to one Activity and one body container; every screen method calls reset or
 * is replaced by a delegate, so only one screen's views live in body at a time.
 */
final class CinemaScreens {
    /**
     * Callbacks supplied by the host: catalogue reads its starting category and search term
     * through category and term and reports each change through selection, episodes reads and
     * stores the chosen season through the two season methods, and the rest are invoked from
     * button and card clicks.
     */
    interface Actions {
        String category(String screen);

        void remember();

        void detail(JSONObject item, String kind);

        void episodes(JSONObject item, JSONObject info);

        void refresh(String screen);

        void play(JSONObject item, String kind, long start);

        void tab(String name);

        void watch(JSONObject item, String kind, JSONObject info, boolean resume);

        String term(String screen);

        String season();

        void season(String season);

        void selection(String screen, String category, String term);

        void list(AbsListView list, String key);

        /**
         * Fetches extra info for an item and hands it to ready later; home treats the result as
         * possibly late and ignores it once another highlight has been chosen.
         */
        void enrich(JSONObject item, String kind, Ready ready);
    }

    private final Activity activity;
    private final FrameLayout body;
    private final Content.History history;
    private final ApiClient api;
    private final Actions actions;
    /**
     * Kept across home calls, unlike the lambda-local holders, so the next home rebuild can find
     * and reselect the same highlighted title; "vod" with an empty id means nothing has been
     * chosen yet.
     */
    private String featuredKind = "vod", featuredId = "";

    CinemaScreens(Activity activity, FrameLayout body, Content.History history, ApiClient api, Actions actions) {
        this.activity = activity;
        this.body = body;
        this.history = history;
        this.api = api;
        this.actions = actions;
    }

    private int px(final float value) {
        return Ui.px(activity, value);
    }

    private TextView text(final String value, final float size, final int color) {
        return Ui.tvText(activity, value, size, color);
    }
    private TextView bold(final String value, final float size, final int color) {
        final TextView view = text(value, size, color);
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }
    /**
     * Adds an invisible 1 px wide spacer of the given dp height, used as vertical spacing inside
     * columns.
     */
    private void gap(final LinearLayout layout, final int dp) {
        layout.addView(new View(activity), new LinearLayout.LayoutParams(1, px(dp)));
    }
    private Button button(final String label, final int color, final Runnable action) {
        final Button button = ThemeOptions.button(activity, label, color);
        button.setOnClickListener(view -> action.run());
        return button;
    }
    /**
     * Drops every view of the previous screen before a new one is built, so listeners and posted
     * runnables of old views no longer have visible targets.
     */
    private void reset(final int color) {
        body.removeAllViews();
        body.setBackgroundColor(color);
    }
    private void add(final FrameLayout layout, final View child, final float width, final float height,
                     final float left, final float top) {
        layout.addView(child, Ui.place(activity, width, height, left, top));
    }
    /**
     * Adds a button wrapping its text width (-2) at 40 dp high with a 12 dp gap to its right, the
     * common layout for control rows.
     */
    private void action(final LinearLayout layout, final Button button) {
        final LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-2, px(40));
        parameters.rightMargin = px(12);
        layout.addView(button, parameters);
    }
    /**
     * Never returns null: a null item or one without an "info" object yields a new empty
     * JSONObject, so callers can read optional fields without null checks.
     */
    private static JSONObject info(final JSONObject item) {
        final JSONObject value = item == null ? null : item.optJSONObject("info");
        return value == null ? new JSONObject() : value;
    }
    /**
     * Joins the non-empty parts with four spaces in the order rating, year, extra; the year falls
     * back from info to the item itself. For example rating "8.1", no year in either object and
     * extra "1h 40m" give "★ 8.1    1h 40m", and all three empty give "".
     */
    private static String meta(final JSONObject info, final JSONObject item, final String extra) {
        final List<String> parts = new ArrayList<>();
        final String rating = MediaData.rating(info, item), year = MediaData.year(info);
        final String displayYear = year.isEmpty() ? MediaData.year(item) : year;
        if (!rating.isEmpty()) parts.add("★ " + rating);
        if (!displayYear.isEmpty()) parts.add(displayYear);
        if (!extra.isEmpty()) parts.add(extra);
        return TextUtils.join("    ", parts);
    }
    /**
     * Formats as total minutes and seconds without an hour field, so 5 400 000 ms gives "90:00"
     * and 61 000 ms gives "01:01".
     */
    private static String time(final long milliseconds) {
        return String.format(Locale.US, "%02d:%02d", milliseconds / 60_000, milliseconds / 1_000 % 60);
    }

    /**
     * Builds the home screen: a fixed feature area at the top over a vertical scroll that holds
     * two Top 10 rows, the shelves of titles and the navigation buttons. Choosing a Top 10 entry
     * fills the feature area; the remembered or preferred highlight is chosen once at build time.
     */
    void home(final List<JSONObject> movies, final List<JSONObject> series,
              final List<JSONObject> live, final JSONObject database) {
        // When either delegate reports that it drew the home screen, nothing below runs, including
        // the focus and scroll restoration.
        if (Flix26.home(this, movies, series, live, database)) return;
        if (Ninja.home(this, movies, series, live, database)) return;

        // Focus tag and scroll offset are captured before reset removes the old views; the post at
        // the end of this method uses them to restore the user's place after the rebuild.
        final View focused = body.findFocus();
        final String previousFocus = focused != null && focused.getTag() instanceof String ? (String) focused.getTag() : "";
        final ScrollView previousScroll = (ScrollView) body.findViewWithTag("home-scroll");
        final int previousY = previousScroll == null ? 0 : previousScroll.getScrollY();
        reset(0xff080d19);
        final FrameLayout root = new FrameLayout(activity);
        body.addView(root, new FrameLayout.LayoutParams(-1, -1));
        final ImageView rootBackdrop = new ImageView(activity);
        ThemeOptions.background(root, rootBackdrop);
        final ScrollView scroll = new ScrollView(activity);
        scroll.setTag("home-scroll");
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        final LinearLayout column = Ui.column(activity);
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        final FrameLayout.LayoutParams scrollLayout = new FrameLayout.LayoutParams(-1, -1);
        // The 345 dp top margin equals the feature area's height, so the scroll starts right below
        // the feature block instead of underneath it.
        scrollLayout.topMargin = px(345);
        root.addView(scroll, scrollLayout);

        final FrameLayout feature = new FrameLayout(activity);
        feature.setTag("home-feature");
        root.addView(feature, new FrameLayout.LayoutParams(-1, px(345)));

        final TextView featuredKicker = bold("EM DESTAQUE", 12, 0xff46a2ee);
        featuredKicker.setLetterSpacing(.23f);
        add(feature, featuredKicker, 450, 20, 126, 21);

        final TextView title = bold("Seu cinema, do seu jeito", 46, 0xffeeeef4);
        title.setMaxLines(2);
        title.setGravity(Gravity.CENTER_VERTICAL);
        add(feature, title, 650, 112, 126, 46);

        final ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        add(feature, logo, 570, 107, 126, 48);

        final TextView meta = text("", 16, 0xffffce48);
        add(feature, meta, 720, 27, 126, 163);

        final TextView genre = text("", 15, 0xffa9adba);
        add(feature, genre, 730, 24, 126, 197);

        final TextView plot = text("Escolha um título para assistir.", 17, 0xffa9adba);
        plot.setMaxLines(2);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        add(feature, plot, 770, 49, 126, 226);

        final LinearLayout controls = Ui.row(activity);
        add(feature, controls, -2, 40, 126, 286);

        // One-element arrays act as mutable holders the lambdas below can share, since captured
        // locals must be effectively final; they always describe the currently featured entry.
        final JSONObject[] highlightItem = {null};
        final String[] highlightKind = {"vod"};
        final JSONObject[] highlightInfo = {new JSONObject()};
        final Button[] focusButtons = new Button[3];
        final Button watch = button("▶ Assistir", 0xffffffff, () -> {
            if (highlightItem[0] != null) {
                actions.watch(highlightItem[0], highlightKind[0], highlightInfo[0], false);
            }
        });
        watch.setTextColor(0xff171b23);
        watch.setTag("home-watch");
        focusButtons[0] = watch;
        action(controls, watch);
        // The listener is replaced below because it needs the favorite variable itself to update
        // its label, which a lambda cannot reference in the button's own initialiser.
        final Button favorite = button("＋ Minha Lista", 0xc22f333b, () -> {});
        favorite.setTag("home-favorite");
        focusButtons[1] = favorite;
        action(controls, favorite);
        favorite.setOnClickListener(view -> {
            if (highlightItem[0] == null) return;
            final boolean saved = history.toggle(highlightKind[0], highlightItem[0]);
            favorite.setText(saved ? "✓ Minha Lista" : "＋ Minha Lista");
        });
        final Runnable openHighlight = () -> {
            if (highlightItem[0] != null) actions.detail(highlightItem[0], highlightKind[0]);
        };
        final Button details = button("ⓘ", 0xc22f333b, openHighlight);
        action(controls, details);
        details.setTag("home-details");
        details.setContentDescription("Informações do título em destaque");
        focusButtons[2] = details;
        // Fresh ids are required because setNextFocusDownId and setNextFocusUpId link views by id,
        // not by tag.
        for (final Button button : focusButtons) button.setId(View.generateViewId());
        // The feature area opens details on click but is not focusable, so D-pad focus stays on
        // the three buttons.
        feature.setOnClickListener(view -> { if (highlightItem[0] != null) actions.detail(highlightItem[0], highlightKind[0]); });
        feature.setFocusable(false);

        // Runs when a Top 10 entry is chosen (and once at build): stores the choice in the fields,
        // links focus and scroll to its Top 10 row, shows a first pass of the data held in the
        // item itself, then requests enrichment and redraws when it arrives.
        final HomeHighlights.Choose choose = entry -> {
            featuredKind = entry.kind;
            featuredId = Content.id(entry.item, entry.kind);
            // Tags follow "top10:kind:id", so moving down from the feature buttons lands on the
            // card of the featured title when its row exists.
            final View topRow = column.findViewWithTag("top10:" + entry.kind + ":" + featuredId);
            if (topRow != null)
                for (final Button button : focusButtons) button.setNextFocusDownId(topRow.getId());
            final View top10Heading = column.findViewWithTag("top10-heading:" + entry.kind);
            if (top10Heading != null)
                scroll.post(() -> {
                    if (highlightItem[0] != entry.item) return;
                    final int target = Math.max(0, top10Heading.getTop() - px(12));
                    if (Math.abs(scroll.getScrollY() - target) > px(2)) {
                        if (LightMode.enabled(activity)) scroll.scrollTo(0, target);
                        else scroll.smoothScrollTo(0, target);
                    }
                });
            featuredKicker.setText("EM DESTAQUE · " + (entry.kind.equals("vod") ? "FILME" : "SÉRIE"));
            highlightItem[0] = entry.item;
            highlightKind[0] = entry.kind;
            highlightInfo[0] = new JSONObject();
            title.setText(HomeHighlights.label(entry.item));
            title.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
            // Passing null as the enriched data builds the initial view from the item alone; the
            // callback below redoes the same fields with the fetched data.
            final JSONObject initial = HomeHighlights.enrich(entry.item, null);
            meta.setText(meta(initial, entry.item, ""));
            genre.setText("");
            plot.setText(MediaData.plot(initial));
            Ui.heroImage(rootBackdrop, MediaData.backdrop(initial, entry.item));
            favorite.setText(history.favorite(entry.kind, Content.id(entry.item, entry.kind)) ? "✓ Minha Lista" : "＋ Minha Lista");
            watch.setEnabled(true);
            favorite.setEnabled(true);
            details.setEnabled(true);
            // Stale guard: the result is applied only if this entry is still highlighted, compared
            // by object identity and kind, so a slow response for an earlier choice cannot
            // overwrite the current one.
            actions.enrich(entry.item, entry.kind, enriched -> {
                if (highlightItem[0] != entry.item || !highlightKind[0].equals(entry.kind)) return;
                highlightInfo[0] = enriched;
                final JSONObject detailed = HomeHighlights.enrich(entry.item, enriched);
                title.setText(detailed.optString("name", entry.item.optString("name")));
                plot.setText(MediaData.plot(detailed));
                meta.setText(meta(detailed, entry.item, MediaData.first(detailed, "duration")));
                genre.setText(MediaData.first(detailed, "genre"));
                Ui.heroImage(rootBackdrop, MediaData.backdrop(detailed, entry.item));
                final String artwork = MediaData.logo(detailed);
                // Exactly one of title and logo is visible: the text title when no logo artwork is
                // found, the logo image otherwise.
                title.setVisibility(artwork.isEmpty() ? View.VISIBLE : View.GONE);
                logo.setVisibility(artwork.isEmpty() ? View.GONE : View.VISIBLE);
                if (!artwork.isEmpty()) Ui.heroImage(logo, artwork);
            });
        };

        final List<HomeHighlights.Entry> movieHighlights = HomeHighlights.entries(activity, api, database, "vod");
        final List<HomeHighlights.Entry> seriesHighlights = HomeHighlights.entries(activity, api, database, "series");
        final List<View> movieTopTen = Top10Row.add(activity, column, "vod", movieHighlights,
                choose, entry -> actions.detail(entry.item, entry.kind), HomeHighlights.message(database), false);
        Top10Row.link(movieTopTen, Top10Row.add(activity, column, "series", seriesHighlights,
                choose, entry -> actions.detail(entry.item, entry.kind), HomeHighlights.message(database), false));
        // From the movie Top 10 cards, moving up returns to the watch button.
        for (final View card : movieTopTen) card.setNextFocusUpId(watch.getId());
        HomeHighlights.Entry selectedHighlight = null;
        // A later match overwrites an earlier one, but kind is part of the test, so a movie entry
        // and a series entry cannot both match the same remembered choice.
        for (final HomeHighlights.Entry entry : movieHighlights)
            if (featuredKind.equals(entry.kind)
                    && featuredId.equals(Content.id(entry.item, entry.kind))) selectedHighlight = entry;
        for (final HomeHighlights.Entry entry : seriesHighlights)
            if (featuredKind.equals(entry.kind)
                    && featuredId.equals(Content.id(entry.item, entry.kind))) selectedHighlight = entry;
        // Fallback order is the remembered highlight, then the first of the user's highlight order
        // ("Tipo do primeiro destaque"). With neither list filled, the buttons are disabled and
        // the database message is shown instead of a plot.
        final List<JSONObject> movieItems = new ArrayList<>(), seriesItems = new ArrayList<>();
        for (final HomeHighlights.Entry entry : movieHighlights) movieItems.add(entry.item);
        for (final HomeHighlights.Entry entry : seriesHighlights) seriesItems.add(entry.item);
        // The preference order is computed from the item lists of both highlight sets; only its
        // first entry is used, and only when no remembered highlight was found.
        final List<HomeHighlights.Entry> preferred = HomePreferences.highlights(activity, api, movieItems, seriesItems);
        if (selectedHighlight != null) {
            choose.accept(selectedHighlight);
        } else if (!preferred.isEmpty()) {
            choose.accept(preferred.get(0));
        } else {
            logo.setVisibility(View.GONE);
            watch.setEnabled(false);
            favorite.setEnabled(false);
            details.setEnabled(false);
            plot.setText(HomeHighlights.message(database));
        }

        // Scans the history "recent" list in stored order and stops after 20 matching entries;
        // live entries and rows without an item are skipped.
        final JSONArray recent = history.read("recent");
        final List<JSONObject> continueWatching = new ArrayList<>();
        // Entries past the first 30 s and at least 90 s before the end (or of unknown length).
        for (int i = 0; i < recent.length() && continueWatching.size() < 20; ++i) {
            final JSONObject row = recent.optJSONObject(i);
            if (row == null || row.optJSONObject("item") == null
                    || row.optString("kind").equals("live")
                    || row.optLong("position") <= 30_000) continue;
            final long duration = row.optLong("duration");
            // For example 600 000 ms long at position 520 000 leaves 80 000 ms, under 90 s, so the
            // title is treated as finished and left out; a duration of 0 always passes.
            if (duration <= 0 || duration - row.optLong("position") >= 90_000) continueWatching.add(row);
        }
        // The shelf is left out when nothing qualifies; row also returns early on empty lists, so
        // the other shelves vanish the same way.
        if (!continueWatching.isEmpty())
            row(column, "Continue assistindo", continueWatching, "resume", true);
        row(column, "Filmes para você",
                HomePreferences.recommend(history, movies, "vod"), "vod", false);
        row(column, "Séries para você",
                HomePreferences.recommend(history, series, "series"), "series", false);
        // Both shelves use recent, which sorts a copy by added time, so the cached lists passed in
        // are not reordered.
        row(column, "Filmes adicionados recentemente", recent(movies), "vod", false);
        row(column, "Séries para descobrir", recent(series), "series", false);

        final LinearLayout navigation = Ui.row(activity);
        navigation.setPadding(px(104), px(12), px(20), px(24));
        action(navigation, button("Canais ao vivo", 0xff0d1423, () -> actions.tab("Canais")));
        action(navigation, button("Todos os filmes", 0xff0d1423, () -> actions.tab("Filmes")));
        action(navigation, button("Todas as séries", 0xff0d1423, () -> actions.tab("Séries")));
        column.addView(navigation);

        // Runs after layout so the restored view exists and the scroll range is known; focus is
        // restored first and then the previous vertical offset.
        scroll.post(() -> {
            final View restored = previousFocus.isEmpty() ? null : body.findViewWithTag(previousFocus);
            if (restored != null) restored.requestFocus();
            scroll.scrollTo(0, previousY);
        });
        Premium.home(this);
    }

    /**
     * Sorts newest first: the comparator swaps the arguments, so a larger Content.added value
     * comes earlier.
     */
    private List<JSONObject> recent(final List<JSONObject> source) {
        final List<JSONObject> values = new ArrayList<>(source);
        Collections.sort(values, (first, second) -> Long.compare(Content.added(second), Content.added(first)));
        return values;
    }

    /**
     * Adds a titled horizontal shelf of at most 20 poster cards. With resume set, each list
     * element is a history row whose item and kind sit inside it, and the cards resume playback
     * and show a progress bar instead of opening details.
     */
    private void row(final LinearLayout parent, final String title, final List<JSONObject> items,
                     final String kind, final boolean resume) {
        if (items.isEmpty()) return;
        final TextView heading = bold(title, 22, 0xffeeeef4);
        final LinearLayout.LayoutParams headingLayout = new LinearLayout.LayoutParams(-1, px(40));
        headingLayout.leftMargin = inset(104);
        headingLayout.topMargin = px(15);
        parent.addView(heading, headingLayout);

        final HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setPadding(px(104), px(5), px(25), px(12));
        final LinearLayout values = Ui.row(activity);
        scroll.addView(values);
        parent.addView(scroll, new LinearLayout.LayoutParams(-1, px(222)));

        final int count = Math.min(20, items.size());
        for (int index = 0; index < count; ++index) {
            final JSONObject row = items.get(index);
            // Resume rows without an item object are skipped but still count toward the 20-element
            // limit.
            final JSONObject item = resume ? row.optJSONObject("item") : row;
            if (item == null) continue;
            final String rowKind = resume ? row.optString("kind") : kind;
            final LinearLayout card = poster(item, rowKind, true);
            card.setTag("home-card:" + rowKind + ":" + Content.id(item, rowKind));
            final LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(px(128), px(204));
            cardLayout.rightMargin = px(18);
            values.addView(card, cardLayout);
            // Plain shelves keep the poster's own click (details, or play for episodes); only
            // resume cards get the play-at-position listener and progress bar.
            if (!resume) continue;
            card.setOnClickListener(view -> actions.play(item, rowKind, row.optLong("position")));
            final ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(1000);
            // Progress is in tenths of a percent: 2 700 000 ms watched of 5 400 000 gives 500, a
            // half-filled bar; it is capped at 1000 and stays at 0 when the duration is unknown.
            progress.setProgress(row.optLong("duration") > 0
                    ? (int) Math.min(1000,
                    row.optLong("position") * 1000 / row.optLong("duration"))
                    : 0);
            progress.setProgressTintList(ColorStateList.valueOf(0xffe34b52));
            // Index 1 puts the bar right after the poster frame and above the optional title
            // label.
            card.addView(progress, 1, new LinearLayout.LayoutParams(-1, px(4)));
        }
    }

    /**
     * Builds a focusable poster card: a frame with the name as fallback text, an image on top when
     * the cover is a URL, and an optional name label below. Click plays episodes from the start
     * (-1) and opens details for other kinds; long click toggles the favourite and shows a toast.
     */
    private LinearLayout poster(final JSONObject item, final String kind, final boolean title) {
        // The 27 dp passed to PosterCard matches the height of the title label added below; 0 when
        // no label is shown.
        final LinearLayout card = new PosterCard(activity, px(title ? 27 : 0));
        card.setBackground(ThemeOptions.focus(activity, 0xff101522, 0xff1e283a, 6, false));
        card.setFocusable(true);
        card.setClickable(true);
        Ui.tvPad(card, 3);
        final FrameLayout poster = new FrameLayout(activity);
        poster.setBackground(ThemeOptions.shape(activity, 0xff0d1423, 5, 0));
        poster.setClipToOutline(true);
        card.addView(poster, new LinearLayout.LayoutParams(-1, 0, 1));

        final TextView fallback = bold(item.optString("name", "Sem título"), 16, 0xffa9adba);
        fallback.setGravity(Gravity.CENTER);
        Ui.tvPad(fallback, 8);
        poster.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        final String cover = Content.cover(item);
        // When the cover is not a URL no ImageView is added, so the fallback name text fills the
        // poster.
        if (MediaData.url(cover)) {
            final ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
            Ui.image(image, cover);
        }
        if (title) {
            final TextView label = bold(item.optString("name", "Sem título"), 15, 0xffeeeef4);
            label.setSingleLine();
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(label, new LinearLayout.LayoutParams(-1, px(27)));
        }
        card.setContentDescription(item.optString("name"));
        card.setOnClickListener(view -> {
            if (kind.equals("episode")) actions.play(item, kind, -1);
            else actions.detail(item, kind);
        });
        card.setOnLongClickListener(view -> {
            final boolean saved = history.toggle(kind, item);
            Toast.makeText(activity,
                    saved ? "Adicionado à Minha Lista" : "Removido da Minha Lista", Toast.LENGTH_SHORT).show();
            return true;
        });
        return card;
    }

    /**
     * Builds a catalogue screen: a sidebar with refresh, search and a category list, and a
     * four-column grid of posters. refreshList recomputes the visible items from the selected
     * category and search term, reports the selection to actions and redraws; clicks on
     * categories, search, and the grid all go through it.
     */
    void catalogue(final String screen, final String kind, final boolean shows,
                   final List<JSONObject> sourceCategories, final List<JSONObject> sourceItems) {
        final List<JSONObject> items = FlixSchedule.catalog(sourceItems);
        // Filtering through FlixSchedule.catalog happens first, so the delegate also receives the
        // filtered items; if it returns true it owns the screen.
        if (Flix26.catalogue(this, screen, kind, shows, sourceCategories, items)) return;
        ScreenMotion.enter(body);
        reset(0xff080d19);
        final LinearLayout root = Ui.row(activity);
        root.setGravity(Gravity.TOP);
        root.setPadding(inset(93), px(14), px(22), px(16));
        body.addView(root, new FrameLayout.LayoutParams(-1, -1));

        final LinearLayout sidebar = Ui.column(activity);
        final LinearLayout.LayoutParams sidebarLayout = new LinearLayout.LayoutParams(px(335), -1);
        sidebarLayout.rightMargin = px(25);
        root.addView(sidebar, sidebarLayout);

        final LinearLayout search = Ui.row(activity);
        final Button refresh = button("↻", 0xff17191b, () -> actions.refresh(screen));
        refresh.setContentDescription("Atualizar catálogo");
        search.addView(refresh, new LinearLayout.LayoutParams(px(42), px(38)));
        final Button searchButton = button("⌕ BUSCAR", 0xff17191b, () -> {});
        searchButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        final LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(0, px(38), 1);
        searchLayout.leftMargin = px(9);
        search.addView(searchButton, searchLayout);
        sidebar.addView(search);

        // categoryIds and names are parallel lists: the four ids starting with "-" or equal to "*"
        // are pseudo-categories, real categories are appended in source order, and an index in one
        // always refers to the same entry in the other.
        final List<String> categoryIds = new ArrayList<>(Arrays.asList("-recent", "-continue", "-fav", "*"));
        final List<String> names = new ArrayList<>(Arrays.asList("⊕ RECENTES", "▶ CONTINUE ASSISTINDO", "★ FAVORITOS",
                shows ? "TODAS AS NOVELAS" : kind.equals("vod") ? "TODOS OS FILMES" : "TODAS AS SÉRIES"));
        final Set<String> soapCategories = new HashSet<>();
        for (final JSONObject category : sourceCategories) {
            // With shows set, only categories whose names pass MediaData.soap are listed, and
            // their ids are gathered to filter items below.
            if (shows && !MediaData.soap(category.optString("category_name"))) continue;
            categoryIds.add(category.optString("category_id"));
            names.add(category.optString("category_name").toUpperCase(Locale.ROOT));
            if (shows) soapCategories.add(category.optString("category_id"));
        }
        // For shows an item is kept if either its category was accepted or its own name passes the
        // same test; otherwise every item is kept.
        final List<JSONObject> fullList = new ArrayList<>();
        for (final JSONObject item : items)
            if (!shows || soapCategories.contains(item.optString("category_id"))
                    || MediaData.soap(item.optString("name"))) fullList.add(item);

        final ListView categories = new ListView(activity);
        categories.setDivider(new ColorDrawable(0xff080d19));
        categories.setDividerHeight(px(4));
        categories.setSelector(ThemeOptions.focus(activity, Color.TRANSPARENT, 0xffeeeeee, 3, true));
        final LinearLayout.LayoutParams categoryLayout = new LinearLayout.LayoutParams(-1, 0, 1);
        categoryLayout.topMargin = px(12);
        sidebar.addView(categories, categoryLayout);

        final LinearLayout content = Ui.column(activity);
        root.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
        final TextView heading = bold("", 25, 0xffeeeef4);
        content.addView(heading, new LinearLayout.LayoutParams(-1, px(61)));

        final FrameLayout emptyGridLayer = new FrameLayout(activity);
        content.addView(emptyGridLayer, new LinearLayout.LayoutParams(-1, 0, 1));
        final GridView grid = new GridView(activity);
        grid.setNumColumns(4);
        Premium.grid(grid);
        grid.setHorizontalSpacing(px(22));
        grid.setVerticalSpacing(px(24));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setSelector(ThemeOptions.focus(activity, Color.TRANSPARENT, Color.TRANSPARENT, 5, false));
        PresentationFix.catalog(grid);
        emptyGridLayer.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        final TextView empty = text("Nenhum título nesta seleção.", 21, 0xffa9adba);
        empty.setGravity(Gravity.CENTER);
        emptyGridLayer.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // The grid shows the empty message automatically whenever its adapter has no items.
        grid.setEmptyView(empty);

        final String[] selectedCategory = {actions.category(screen)};
        final String[] selectedTerm = {actions.term(screen)};
        // An unknown stored category falls back to "-recent", which passes every item in fullList
        // through the category tests.
        if (!categoryIds.contains(selectedCategory[0])) selectedCategory[0] = "-recent";
        final CategoryAdapter categoryAdapter = new CategoryAdapter(names);
        categories.setAdapter(categoryAdapter);
        final List<JSONObject> visibleItems = new ArrayList<>();
        final BaseAdapter gridAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return visibleItems.size();
            }

            @Override
            public Object getItem(final int position) {
                return visibleItems.get(position);
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            public View getView(final int position, final View old, final ViewGroup parent) {
                // A new poster is built on every call rather than reusing old; focus, click and
                // long click are turned off so the GridView itself receives selection and routes
                // clicks through its item listeners below.
                final LinearLayout view = poster(visibleItems.get(position), kind, true);
                view.setFocusable(false);
                view.setClickable(false);
                view.setOnLongClickListener(null);
                ((PosterCard) view).grid();
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                return view;
            }
        };
        grid.setAdapter(gridAdapter);
        // Rebuilds visibleItems: favourites and continue-watching first collect allowed ids from
        // history, then each item in fullList must pass the id test for those two, the category
        // test for real categories, and the search term match.
        final Runnable refreshList = () -> {
            actions.remember();
            visibleItems.clear();
            final String selected = selectedCategory[0];
            final Set<String> allowed = new LinkedHashSet<>();
            final Map<String, Long> progress = new HashMap<>();
            // Only favourites of this screen's kind with an item object are allowed.
            if (selected.equals("-fav")) {
                final JSONArray favorites = history.read("favorites");
                for (int i = 0; i < favorites.length(); ++i) {
                    final JSONObject row = favorites.optJSONObject(i);
                    if (row != null && row.optString("kind").equals(kind)
                            && row.optJSONObject("item") != null)
                        allowed.add(Content.id(row.optJSONObject("item"), kind));
                }
            } else if (selected.equals("-continue")) {
                // Same position rules as the home shelf (past 30 s, at least 90 s left or unknown
                // length); for a series screen episode rows also count and are matched through
                // their series_id.
                final JSONArray recent = history.read("recent");
                for (int i = 0; i < recent.length(); ++i) {
                    final JSONObject row = recent.optJSONObject(i);
                    final JSONObject continuingItem = row == null ? null : row.optJSONObject("item");
                    if (continuingItem == null || row.optLong("position") <= 30_000) continue;
                    final long duration = row.optLong("duration");
                    if (duration > 0 && duration - row.optLong("position") < 90_000) continue;
                    final String rowKind = row.optString("kind");
                    if (!rowKind.equals(kind)
                            && !(kind.equals("series") && rowKind.equals("episode"))) continue;
                    final String continuingId = kind.equals("series")
                            ? continuingItem.optString("series_id")
                            : Content.id(continuingItem, kind);
                    allowed.add(continuingId);
                    progress.put(continuingId, row.optLong("position"));
                }
            }
            for (final JSONObject item : fullList) {
                if ((selected.equals("-fav") || selected.equals("-continue"))
                        && !allowed.contains(Content.id(item, kind))) continue;
                // "*" and any id starting with "-" skip the category test, so "-recent" shows
                // every item of fullList in its given order.
                if (!selected.equals("*") && !selected.startsWith("-")
                        && !selected.equals(item.optString("category_id"))) continue;
                if (CatalogText.matches(item, selectedTerm[0])) visibleItems.add(item);
            }
            categoryAdapter.selected = categoryIds.indexOf(selected);
            categoryAdapter.notifyDataSetChanged();
            // indexOf is clamped at 0, so a missing id shows the first label; the leading symbols
            // are stripped from the heading and a search term is appended after " · ".
            heading.setText(names.get(Math.max(0, categoryIds.indexOf(selected)))
                    .replace("⊕ ", "").replace("▶ ", "").replace("★ ", "")
                    + (selectedTerm[0].isEmpty() ? "" : " · " + selectedTerm[0]));
            searchButton.setText(selectedTerm[0].isEmpty() ? "⌕ BUSCAR" : "⌕ " + selectedTerm[0]);
            actions.selection(screen, selectedCategory[0], selectedTerm[0]);
            gridAdapter.notifyDataSetChanged();
            // The key combines screen, category and term, so each selection gets its own list
            // state.
            actions.list(grid, "cinema:" + screen + ":" + selectedCategory[0] + ":" + selectedTerm[0]);
        };

        categories.setOnItemClickListener((parent, view, position, id) -> {
            selectedCategory[0] = categoryIds.get(position);
            refreshList.run();
        });
        // Set here instead of at construction because the listener needs refreshList, which is
        // declared after the button.
        searchButton.setOnClickListener(view -> new TvKeyboard(activity, selectedTerm[0], value -> {
            selectedTerm[0] = value;
            refreshList.run();
        }).show());
        // The size check guards against a click reported for a position the list no longer holds.
        final AdapterView.OnItemClickListener open = (parent, view, position, id) -> {
            if (position < visibleItems.size()) actions.detail(visibleItems.get(position), kind);
        };
        grid.setOnItemClickListener(open);
        // Toggling a favourite while the favourites category is shown refreshes the grid at once,
        // so a removed title disappears.
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position >= visibleItems.size()) return false;
            final boolean saved = history.toggle(kind, visibleItems.get(position));
            Toast.makeText(activity, saved ? "Adicionado à Minha Lista" : "Removido da Minha Lista", Toast.LENGTH_SHORT).show();
            if (selectedCategory[0].equals("-fav")) refreshList.run();
            return true;
        });
        refreshList.run();
        // Moves the category list to the selected row, or to the first row when the id is not
        // found.
        categories.setSelection(Math.max(0, categoryIds.indexOf(selectedCategory[0])));
    }

    /**
     * Builds the title detail screen from the item and the fetched database object: backdrop, logo
     * or text title, metadata, badges, plot, action buttons and the cast strip. Series add an
     * episodes button; other kinds show a watch-progress bar and duration instead.
     */
    void detail(final JSONObject item, final String kind, final JSONObject database) {
        ScreenMotion.enter(body);
        reset(0xff000000);
        final FrameLayout root = new FrameLayout(activity);
        body.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Every text field on this screen reads from the "info" object of database, which is an
        // empty object when absent, so each field falls back to its empty default.
        final JSONObject info = info(database);
        final ImageView background = new ImageView(activity);
        ThemeOptions.background(root, background);
        Ui.heroImage(background, MediaData.backdrop(info, item));
        final String logoUrl = MediaData.logo(info);
        if (!logoUrl.isEmpty()) {
            final ImageView logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_START);
            add(root, logo, 630, 130, 28, 24);
            Ui.heroImage(logo, logoUrl);
        } else {
            final TextView title = bold(info.optString("name", item.optString("name")), 54, 0xffffffff);
            title.setMaxLines(2);
            title.setGravity(Gravity.CENTER_VERTICAL);
            add(root, title, 770, 130, 28, 20);
        }

        // For series the metadata line reads like "24 Episódios (3 Temporadas)", with the counts
        // taken from the seasons map.
        final Map<String, JSONArray> seasons = MediaData.seasons(database);
        add(root, text(meta(info, item, kind.equals("series")
                ? MediaData.count(seasons) + " Episódios (" + seasons.size() + " Temporadas)" : ""),
                18, 0xffffce48), 1010, 28, 28, 173);
        final LinearLayout badges = Ui.row(activity);
        add(root, badges, -2, 29, 28, 207);
        // The first non-empty of the three keys is shown as an age badge; with none found no badge
        // is added.
        final String age = MediaData.first(info, "age", "age_rating", "certification");
        if (!age.isEmpty()) {
            final TextView ageView = bold(age, 18, 0xffffffff);
            ageView.setGravity(Gravity.CENTER);
            ageView.setBackground(ThemeOptions.shape(activity, 0xffc84b00, 2, 0));
            final LinearLayout.LayoutParams ageLayout = new LinearLayout.LayoutParams(px(38), px(25));
            ageLayout.rightMargin = px(13);
            badges.addView(ageView, ageLayout);
        }
        badges.addView(text(MediaData.first(info, "genre"), 19, 0xffeeeef4));

        final TextView plot = text(MediaData.plot(info), 18, 0xffeeeef4);
        plot.setMaxLines(3);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        add(root, plot, 790, 70, 28, 245);

        final LinearLayout controls = Ui.row(activity);
        add(root, controls, -2, 40, 28, 327);
        final Button watch = button("▶ Assistir", 0xffc96806, () -> actions.watch(item, kind, database, false));
        action(controls, watch);
        final String trailerKey = MediaData.trailer(info);
        if (!trailerKey.isEmpty()) {
            action(controls, button("Trailer", 0xff0758ad,
                    () -> trailer(trailerKey)));
        }
        // The label depends on the current favourite state; the listener is attached afterwards
        // because it has to change this button's own text.
        final Button favorite = button(history.favorite(kind, Content.id(item, kind))
                ? "Remover dos Favoritos" : "Adicionar aos Favoritos", 0xff08751c, () -> {});
        action(controls, favorite);
        favorite.setOnClickListener(view -> {
            final boolean saved = history.toggle(kind, item);
            favorite.setText(saved ? "Remover dos Favoritos" : "Adicionar aos Favoritos");
        });
        // Series take the resume position from the row MediaData.resume finds for the series,
        // other kinds take the stored position of the title itself; 0 means nothing to resume.
        final JSONObject resume = kind.equals("series") ? MediaData.resume(history, item) : null;
        final long resumeTime = kind.equals("series") ? (resume == null ? 0 : resume.optLong("position"))
                : history.position(kind, Content.id(item, kind));
        // The continue button appears only beyond 30 s, matching the 30 s threshold used by the
        // home and catalogue lists.
        if (resumeTime > 30_000)
            action(controls, button("▶ Continuar", 0xff303745, () -> actions.watch(item, kind, database, true)));

        if (kind.equals("series")) {
            add(root, button("▤ Episódios e mais", 0xff7b288c,
                    () -> actions.episodes(item, database)), 243, 40, 28, 385);
        } else {
            // duration_secs is converted to ms so it can be compared with resumeTime; for example
            // 1 800 000 ms watched of 7 200 s gives a progress of 250.
            final long duration = info.optLong("duration_secs") * 1000;
            final ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(1000);
            progress.setProgress(duration > 0 ? (int) Math.min(1000, resumeTime * 1000 / duration) : 0);
            progress.setProgressTintList(ColorStateList.valueOf(0xffa2a3a5));
            add(root, progress, 435, 7, 28, 391);
            final String durationText = MediaData.first(info, "duration");
            // Shows the server's duration text when present, otherwise the time format of
            // duration_secs, otherwise nothing.
            add(root, bold(durationText.isEmpty() ? (duration > 0 ? time(duration) : "") : durationText, 19, 0xffeeeef4),
                    400, 28, 479, 381);
        }
        // The strip is placed lower for series because their episodes button occupies the row
        // under the controls.
        root.addView(CastStrip.view(activity, api, item, kind, info), Ui
                .place(activity, -1, 210, 28, kind.equals("series") ? 467 : 458));
        // Focus starts on the watch button so the remote can start playback directly.
        watch.requestFocus();
        Evolution.detail(this, item, kind);
        Flix26.detail(this, item, kind, database);
    }
    /**
     * Opens the trailer key as a URI with ACTION_VIEW; any exception from startActivity, such as
     * no handling app, becomes a toast instead of a crash.
     */
    private void trailer(final String key) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(key)));
        } catch (Exception exception) {
            Toast.makeText(activity, "Nenhum aplicativo disponível para abrir o trailer.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the season and episode screen: season rows on the left and the episode list of the
     * chosen season on the right. Choosing a season, by click or by focus, stores it through
     * actions, marks its row selected and redraws the episode column.
     */
    void episodes(final JSONObject item, final JSONObject database) {
        ScreenMotion.enter(body);
        reset(0xff000000);
        final LinearLayout root = Ui.row(activity);
        root.setGravity(Gravity.TOP);
        root.setPadding(px(28), px(26), px(24), px(20));
        body.addView(root, new FrameLayout.LayoutParams(-1, -1));
        final JSONObject info = info(database);
        final Map<String, JSONArray> seasons = MediaData.seasons(database);

        final LinearLayout left = Ui.column(activity);
        final LinearLayout.LayoutParams leftLayout = new LinearLayout.LayoutParams(px(568), -1);
        leftLayout.rightMargin = px(37);
        root.addView(left, leftLayout);
        final String logoUrl = MediaData.logo(info);
        if (!logoUrl.isEmpty()) {
            final ImageView logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_START);
            left.addView(logo, new LinearLayout.LayoutParams(-1, px(125)));
            Ui.heroImage(logo, logoUrl);
        } else {
            final TextView title = text(info.optString("name", item.optString("name")), 53, 0xffffffff);
            title.setLetterSpacing(.04f);
            title.setMaxLines(2);
            left.addView(title, new LinearLayout.LayoutParams(-1, px(125)));
        }
        left.addView(text(meta(info, item, ""), 18, 0xffffce48), new LinearLayout.LayoutParams(-1, px(30)));
        left.addView(text(MediaData.count(seasons) + " Episódios (" + seasons.size() + " Temporadas)", 18, 0xffeeeef4),
                new LinearLayout.LayoutParams(-1, px(34)));
        gap(left, 10);
        final ScrollView seasonScroll = new ScrollView(activity);
        final LinearLayout seasonValues = Ui.column(activity);
        seasonScroll.addView(seasonValues);
        left.addView(seasonScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        final ScrollView episodeScroll = new ScrollView(activity);
        final LinearLayout episodeColumn = Ui.column(activity);
        episodeScroll.addView(episodeColumn);
        root.addView(episodeScroll, new LinearLayout.LayoutParams(0, -1, 1));
        // Without seasons a message replaces the list and the method stops, which also avoids
        // reading a first key from an empty map below.
        if (seasons.isEmpty()) {
            episodeColumn.addView(text("O servidor não informou episódios.", 21, 0xffa9adba));
            return;
        }

        // Keeps each season's row so choosing one can clear the selected state on all others;
        // insertion order follows the seasons map.
        final Map<String, LinearLayout> seasonRows = new LinkedHashMap<>();
        for (final Map.Entry<String, JSONArray> season : seasons.entrySet()) {
            final String number = season.getKey();
            final JSONObject seasonInfo = MediaData.season(database, number);
            final LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.TOP);
            row.setBackground(ThemeOptions.focus(activity, 0xff0c0c0c, 0xff272727, 5, true));
            row.setFocusable(true);
            row.setClickable(true);
            Ui.tvPad(row, 6);
            final LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, px(153));
            rowLayout.bottomMargin = px(14);
            seasonValues.addView(row, rowLayout);
            seasonRows.put(number, row);

            final ImageView cover = new ImageView(activity);
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cover.setBackground(ThemeOptions.shape(activity, 0xff0d1423, 7, 0));
            cover.setClipToOutline(true);
            row.addView(cover, new LinearLayout.LayoutParams(px(94), -1));
            // The first non-empty season cover key is used, falling back to the series cover when
            // that value is not a URL.
            String seasonCover = MediaData.first(seasonInfo, "cover", "cover_big", "poster_path");
            if (!MediaData.url(seasonCover)) seasonCover = Content.cover(item);
            Ui.image(cover, seasonCover);

            final LinearLayout texts = Ui.column(activity);
            final LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, -1, 1);
            textLayout.leftMargin = px(12);
            row.addView(texts, textLayout);
            texts.addView(bold(seasonInfo.optString("name", "Temporada " + number), 22, 0xffeeeef4));
            gap(texts, 6);
            texts.addView(bold(season.getValue().length() + " Episódios", 20, 0xffeeeef4));
            gap(texts, 6);
            texts.addView(text(meta(seasonInfo, seasonInfo,
                    MediaData.first(seasonInfo, "air_date", "release_date")), 16, 0xffa9adba));

            final Runnable choose = () -> {
                actions.season(number);
                for (final Map.Entry<String, LinearLayout> seasonRow : seasonRows.entrySet())
                    seasonRow.getValue().setSelected(seasonRow.getKey().equals(number));
                drawEpisodes(episodeColumn, season.getValue(), item, number);
                episodeScroll.scrollTo(0, 0);
            };
            row.setOnClickListener(view -> choose.run());
            // Focusing a row selects it, so moving through seasons with the D-pad redraws the
            // episodes without a click.
            row.setOnFocusChangeListener((view, focused) -> { if (focused) choose.run(); });
        }
        // The season stored in actions is reused when this series has it; otherwise the first
        // season in map order is shown, for example season "1" when the stored one is "5" but the
        // series has only four.
        final String firstSeason = seasons.containsKey(actions.season()) ? actions.season()
                : seasons.keySet().iterator().next();
        actions.season(firstSeason);
        // The row exists because every key of seasons got one in the loop above; the selected
        // season is drawn directly and then given focus.
        seasonRows.get(firstSeason).setSelected(true);
        drawEpisodes(episodeColumn, seasons.get(firstSeason), item, firstSeason);
        seasonRows.get(firstSeason).requestFocus();
    }

    /**
     * Replaces the column's contents with one row per episode of the given array; null entries are
     * skipped and each row plays its episode from the start when clicked.
     */
    private void drawEpisodes(final LinearLayout column, final JSONArray source,
                              final JSONObject series, final String seasonNumber) {
        column.removeAllViews();
        for (int index = 0; index < source.length(); ++index) {
            final JSONObject original = source.optJSONObject(index);
            if (original == null) continue;
            // MediaData.episode builds the playable item from the raw entry, the series and the
            // season number; the array index is passed as well.
            final JSONObject item = MediaData.episode(original, series, seasonNumber, index);
            // Equivalent to an empty JSONObject when the entry has no "info" object.
            final JSONObject info = original.optJSONObject("info") == null ? info(new JSONObject())
                    : original.optJSONObject("info");
            final LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.TOP);
            row.setFocusable(true);
            row.setClickable(true);
            row.setBackground(ThemeOptions.focus(activity, 0, 0xff171a20, 8, false));
            Ui.tvPad(row, 5);
            final LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, px(239));
            rowLayout.bottomMargin = px(14);
            column.addView(row, rowLayout);

            final FrameLayout preview = new FrameLayout(activity);
            preview.setBackground(ThemeOptions.shape(activity, 0xff0d1423, 8, 0x44ffffff));
            preview.setClipToOutline(true);
            row.addView(preview, new LinearLayout.LayoutParams(px(342), px(216)));
            final ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.addView(image, new FrameLayout.LayoutParams(-1, -1));
            Ui.image(image, Content.cover(item));
            // Resume positions are looked up under kind "episode" with the built item's id; a bar
            // is drawn only when some position is stored.
            final long resume = history.position("episode", Content.id(item, "episode"));
            if (resume > 0) {
                final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(1000);
                final long duration = info.optLong("duration_secs") * 1000;
                bar.setProgress(duration > 0 ? (int) Math.min(1000, resume * 1000 / duration) : 0);
                bar.setProgressTintList(ColorStateList.valueOf(0xffe04a4f));
                preview.addView(bar, new FrameLayout.LayoutParams(-1, px(5), Gravity.BOTTOM));
            }
            final LinearLayout texts = Ui.column(activity);
            final LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, -1, 1);
            textLayout.leftMargin = px(15);
            row.addView(texts, textLayout);
            // Produces labels like "T02:E05 · Title": the episode number falls back to index + 1
            // and the title to "Episódio" plus that number.
            final String episodeName = String.format(Locale.US, "T%02d:E%02d · %s",
                    integer(seasonNumber), original.optInt("episode_num", index + 1),
                    original.optString("title", "Episódio " + (index + 1)));
            final TextView name = bold(episodeName, 17, 0xffeeeef4);
            name.setMaxLines(3);
            name.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            gap(texts, 6);
            final TextView date = text(meta(info, info, MediaData.first(info, "duration")),
                    15, 0xffa9adba);
            date.setMaxLines(2);
            texts.addView(date);
            final String aired = MediaData.first(info, "release_date", "releasedate", "air_date");
            if (!aired.isEmpty()) texts.addView(text(aired, 14, 0xffa9adba));
            gap(texts, 8);
            final TextView plot = text(MediaData.plot(info), 14, 0xffa9adba);
            plot.setMaxLines(4);
            plot.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(plot);
            row.setContentDescription(episodeName);
            row.setOnClickListener(view -> actions.play(item, "episode", -1));
        }
    }

    /**
     * Parses the season key for the label; a key that is not a plain integer, such as "S2", yields
     * 1.
     */
    private static int integer(final String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception exception) {
            return 1;
        }
    }

    /**
     * Builds the settings page: one button per section in the map's insertion order on the left,
     * and account and device information read from api.session on the right, with empty values
     * when there is no session.
     */
    void settings(final LinkedHashMap<String, Runnable> sections) {
        reset(0xff080d19);
        final LinearLayout root = Ui.row(activity);
        root.setGravity(Gravity.TOP);
        root.setPadding(inset(100), px(30), px(28), px(24));
        body.addView(root, new FrameLayout.LayoutParams(-1, -1));
        final LinearLayout menu = Ui.column(activity);
        final LinearLayout.LayoutParams menuLayout = new LinearLayout.LayoutParams(px(263), -1);
        menuLayout.rightMargin = px(26);
        root.addView(menu, menuLayout);
        menu.addView(bold("Preferências", 22, 0xffeeeef4), new LinearLayout.LayoutParams(-1, px(40)));
        final ScrollView menuScroll = new ScrollView(activity);
        final LinearLayout menuValues = Ui.column(activity);
        menuScroll.addView(menuValues);
        menu.addView(menuScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        for (final Map.Entry<String, Runnable> section : sections.entrySet()) {
            final Button button = button(section.getKey(), 0xff2a3041, section.getValue());
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(17));
            button.setSingleLine(false);
            button.setMaxLines(2);
            final LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(-1, px(61));
            buttonLayout.bottomMargin = px(10);
            menuValues.addView(button, buttonLayout);
            // Sections whose label starts with "Sair" get a red text colour.
            if (section.getKey().startsWith("Sair")) button.setTextColor(0xfff18088);
        }

        final LinearLayout details = Ui.column(activity);
        root.addView(details, new LinearLayout.LayoutParams(0, -1, 1));
        details.addView(bold("Informações da Conta", 23, 0xffeeeef4), new LinearLayout.LayoutParams(-1, px(40)));
        final TextView linkedAccess = bold("♛  Acesso vinculado", 21, 0xffb5dac7);
        linkedAccess.setGravity(Gravity.CENTER_VERTICAL);
        linkedAccess.setPadding(px(20), 0, px(12), 0);
        linkedAccess.setBackground(ThemeOptions.shape(activity, 0xff0c2b20, 7, 0xff173e32));
        details.addView(linkedAccess, new LinearLayout.LayoutParams(-1, px(69)));
        gap(details, 12);
        infoRow(details, "Perfil", api.session == null ? "" : api.session.profileName);
        gap(details, 14);
        details.addView(bold("Informações do Dispositivo", 23, 0xffeeeef4), new LinearLayout.LayoutParams(-1, px(40)));
        infoRow(details, "Usuário", api.session == null ? "" : api.session.user);
        // expires is in seconds, hence the multiplication by 1000 for Date and the division of
        // currentTimeMillis by 1000 below; 0 or less means not given.
        final long expiration = api.session == null ? 0 : api.session.expires;
        infoRow(details, "Data de expiração", expiration > 0
                ? new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(expiration * 1000))
                : "Não informada");
        // Remaining days round up and never go below 0: 1.2 days left shows 2, and an expired
        // account shows 0.
        infoRow(details, "Dias restantes", expiration > 0
                ? String.valueOf(Math.max(0, (long) Math.ceil((expiration - System.currentTimeMillis() / 1000.0) / 86_400.0)))
                : "Não informado");
        infoRow(details, "MAC de ativação", api.mac());
        infoRow(details, "Servidor", api.session == null ? "" : api.session.serverName);
        infoRow(details, "Tema", ThemeOptions.name(activity));
        infoRow(details, "Versão do app", BuildInfo.version(activity));
    }

    /**
     * Adds a 45 dp row with the label on the left and the value, right-aligned and ellipsized on
     * one line, on the right; both take equal width.
     */
    private void infoRow(final LinearLayout parent, final String label, final String value) {
        final LinearLayout row = Ui.row(activity);
        row.setBackground(ThemeOptions.shape(activity, 0xff0a1020, 6, 0x18ffffff));
        row.setPadding(px(12), 0, px(12), 0);
        final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, px(45));
        layout.bottomMargin = px(8);
        parent.addView(row, layout);
        row.addView(
                text(label, 17, 0xffa9adba), new LinearLayout.LayoutParams(0, -2, 1));
        final TextView number = bold(value, 17, 0xffeeeef4);
        number.setGravity(Gravity.RIGHT);
        number.setMaxLines(1);
        number.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(number, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * List adapter for the sidebar category names; selected holds the index of the highlighted
     * category and is set by refreshList before notifyDataSetChanged.
     */
    private final class CategoryAdapter extends BaseAdapter {
        private final List<String> names;
        /**
         * May be -1 when the selected id is not in the list, in which case no row is highlighted.
         */
        int selected;

        CategoryAdapter(final List<String> names) {
            this.names = names;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(final int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View old, final ViewGroup parent) {
            // Recycled TextViews are reused, so every property is set again on each call,
            // including background and colours that depend on the selected row.
            final TextView view = old instanceof TextView ? (TextView) old : bold("", 18, 0xffeeeef4);
            view.setText(names.get(position));
            view.setSingleLine();
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(px(12), 0, px(8), 0);
            view.setBackground(ThemeOptions.focus(activity, position == selected ? 0xffeeeeee : 0xff0a101e,
                    0xffeeeeee, 4, true));
            view.setTextColor(ThemeOptions.categoryText(position == selected));
            view.setSelected(position == selected);
            view.setLayoutParams(new AbsListView.LayoutParams(-1, px(38)));
            return view;
        }
    }

    /**
     * Receives the enriched info for an item from Actions.enrich.
     */
    interface Ready { void accept(JSONObject info); }
    /**
     * Horizontal inset in px, delegated to Ninja.inset; used for left paddings and margins on the
     * home, catalogue and settings layouts.
     */
    private int inset(final float value) { return Ninja.inset(activity, value); }
}
