/*
 * Builds a sports schedule screen inside a parent FrameLayout. Tab buttons pick a listing type,
 * fetch asks the API for that listing and day, apply normalizes up to 250 items into games, and
 * filter narrows them to the chosen competition in visible, which GameAdapter draws while
 * LeagueAdapter draws the competition list. A main-looper Handler runs a 30 second poll and a 1
 * second tick that refreshes the clock text of rows on screen; pause cancels both. Every
 * asynchronous result is checked against valid() and a sequence counter, so replies from an older
 * request, a paused screen or a changed session or profile are dropped. Picking a game loads the
 * live channel list once, caches it in channels and hands it with the game to
 * Flix26.sportsChannels; nothing is fetched until resume is called.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle is construct, then resume and pause as the host comes and goes, then close once; after
 * close, valid() stays false and resume returns at once.
 */
final class SportsScreen {
    /**
     * Receives the channel the user picked from a list; both call sites check valid() first, so it
     * is not called after pause or close.
     */
    interface Open { void channel(Content.Channel channel); }
    /**
     * Extra condition folded into valid(); while it returns false, fetches, clock ticks, polls and
     * channel dialogs all stop acting.
     */
    interface Guard { boolean valid(); }

    private final Activity activity;
    private final ApiClient api;
    private final Guard guard;
    private final Open open;
    /**
     * Decided once from display metrics as height greater than width, and never recomputed, so the
     * layout, sizes and fonts chosen at construction stay for the life of this object.
     */
    private final boolean portrait;
    private final FrameLayout screen;
    private final TextView updated, status;
    private final ListView rows, leagues;
    private final GameAdapter adapter;
    private final LeagueAdapter leagueAdapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Re-fetches without the loading overlay and reschedules itself only while valid() holds, so a
     * pause, close or session change ends the loop on its own.
     */
    private final Runnable poll = new Runnable() { public void run() {
        if (valid()) { fetch(false); main.postDelayed(this, 30000); }
    }};
    /**
     * Updates only the clock text of rows currently attached to the ListView, using the
     * server-corrected now(), instead of rebinding the whole adapter every second.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (!valid()) return;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            // Game rows carry their Row holder as tag (set in makeRow); any child without one is
            // skipped.
            if (child.getTag() instanceof Row) {
                Row row = (Row) child.getTag();
                if (row.game != null) row.clock.setText(SportsData.state(row.game, now()));
            }
        }
        main.postDelayed(this, 1000);
    }};
    /**
     * games holds the whole normalized listing for the current tab; visible is the filtered
     * subset, and its indexes are the ListView positions used by clicks and by GameAdapter.
     */
    private final List<JSONObject> games = new ArrayList<>(), visible = new ArrayList<>();
    /**
     * Maps each league name to a logo URL in first-seen order, which LeagueAdapter uses for
     * positions 1 to n; a repeated league keeps its position, but its logo is overwritten by the
     * last game seen.
     */
    private final LinkedHashMap<String, String> competitions = new LinkedHashMap<>();
    private final Button[] tabs = new Button[4];
    /**
     * Parallel arrays: tab i sends types[i] and shows labels[i]; only "tomorrow" shifts the
     * requested day.
     */
    private final String[] types = {"today", "tomorrow", "nba", "ufc"}, labels = {"Hoje", "Amanhã", "NBA", "UFC"};
    /**
     * profile and token snapshot the scope and session token at construction; valid() compares
     * them to the live api, so a profile switch or new login makes this screen inert.
     */
    private String type = "today", competition = "", profile = "", token = "";
    private final LinearLayout rowsHost;
    private List<Content.Channel> channels;
    private FrameLayout loading, channelLoading;
    /**
     * Each request takes the next sequence number and pause bumps both counters; a reply whose
     * captured number no longer matches is ignored.
     */
    private int sequence = 0, channelSequence = 0, green = 0xFF00BD73;
    /**
     * paused starts true, so nothing fetches before resume(); busy blocks overlapping schedule
     * fetches and channelPending blocks a second channel load while one is running.
     */
    private boolean closed = false, paused = true, busy = false, channelPending = false;
    /**
     * Last applied response; null means nothing has been received for the current tab, which makes
     * resume show the loading overlay.
     */
    private JSONObject lastData;
    /**
     * Seconds added to device time so now() follows the server: server_time 1000 read while the
     * device says 990 gives an offset of 10.
     */
    private long clockOffset = 0;

    /**
     * Replaces everything in parent with this screen, shifted right by railWidth when it is
     * nonzero, and builds every view; it fetches nothing until resume.
     */
    SportsScreen(Activity activity, FrameLayout parent, ApiClient api, int railWidth, Guard guard, Open open) {
        this.activity = activity;
        this.api = api;
        this.guard = guard;
        this.open = open;
        profile = api.scope();
        token = api.session == null ? "" : api.session.token;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        portrait = metrics.heightPixels > metrics.widthPixels;
        screen = new FrameLayout(activity);
        screen.setBackgroundColor(ThemeOptions.cinema(activity) ? 0xFF080D19 : Ui.BG);
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(-1, -1);
        sl.leftMargin = railWidth == 0 ? 0 : Ui.px(activity, railWidth);
        parent.removeAllViews();
        parent.addView(screen, sl);
        // Added first so the drawn pitch sits beneath all content.
        screen.addView(new Pitch(activity), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout content = Ui.column(activity);
        int pad = size(18);
        content.setPadding(pad, pad, pad, pad);
        screen.addView(content, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = Ui.row(activity);
        content.addView(top, new LinearLayout.LayoutParams(-1, size(40)));
        TextView title = text("Esportes", portrait ? 24 : 30, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        updated = text("", portrait ? 11 : 15, 0xFFA6C8B9);
        updated.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        top.addView(updated, new LinearLayout.LayoutParams(-2, -1));
        LinearLayout tabsRow = Ui.row(activity);
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, size(44));
        tabsParams.topMargin = size(10);
        content.addView(tabsRow, tabsParams);
        for (int i = 0; i < types.length; i++) {
            final String value = types[i];
            Button button = button(labels[i]);
            tabs[i] = button;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            params.rightMargin = size(8);
            tabsRow.addView(button, params);
            // Each button captures its own type; select ignores a tap on the tab already shown.
            button.setOnClickListener(view -> select(value));
        }
        Button refresh = button("↻");
        refresh.setContentDescription("Atualizar esportes");
        tabsRow.addView(refresh, new LinearLayout.LayoutParams(size(48), -1));
        // Ignored while a fetch is running; a manual refresh asks for the overlay.
        refresh.setOnClickListener(view -> { if (!busy) fetch(true); });
        status = text("Consultando programação…", portrait ? 12 : 16, 0xFFACD8C3);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, size(portrait ? 42 : 30));
        statusParams.topMargin = size(8);
        content.addView(status, statusParams);
        LinearLayout body = portrait ? Ui.column(activity) : Ui.row(activity);
        content.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        adapter = new GameAdapter();
        leagueAdapter = new LeagueAdapter();
        leagues = new ListView(activity);
        leagues.setDividerHeight(size(5));
        leagues.setSelector(Ui.focus(activity));
        leagues.setAdapter(leagueAdapter);
        leagues.setOnItemClickListener((host, child, index, id) -> {
            competition = index == 0 ? "" : (String) leagueAdapter.getItem(index);
            filter(false);
        });
        // In portrait the leagues ListView is never attached; a button opens a dialog whose
        // options are built from competitions at tap time, so they always match the last applied
        // response.
        if (portrait) {
            Button picker = button("Todos · Competições");
            body.addView(picker, new LinearLayout.LayoutParams(-1, size(42)));
            picker.setOnClickListener(view -> {
                final List<String> options = new ArrayList<>();
                options.add("Todos");
                options.addAll(competitions.keySet());
                new PremiumDialogs.Builder(activity).setOnKeyListener(Ui.backKey(activity)).setTitle("Competições")
                    .setItems(options.toArray(new String[0]), (dialog, which) -> {
                        competition = which == 0 ? "" : options.get(which);
                        picker.setText((competition.isEmpty() ? "Todos" : competition) + " · Competições");
                        filter(false);
                    }).setNegativeButton("Fechar", null).show();
            });
        } else {
            LinearLayout.LayoutParams leaguesParams = new LinearLayout.LayoutParams(size(228), -1);
            leaguesParams.rightMargin = size(18);
            body.addView(leagues, leaguesParams);
        }
        rowsHost = Ui.column(activity);
        body.addView(rowsHost, new LinearLayout.LayoutParams(portrait ? -1 : 0, portrait ? 0 : -1, 1));
        // The header uses the same eight weights as the landscape cells in makeRow so columns line
        // up; the two blank headings sit over the team logos.
        if (!portrait) {
            LinearLayout header = Ui.row(activity);
            String[] columns = {"COMPETIÇÃO", "DATA / HORA", "MANDANTE", "", "PLACAR", "", "VISITANTE", "TRANSMISSÃO"};
            float[] weights = {1.3f, .95f, 1.45f, .6f, 1.4f, .6f, 1.45f, 1.2f};
            for (int i = 0; i < columns.length; i++) {
                TextView column = text(columns[i], 11, 0xFFA8CBB7);
                column.setGravity(Gravity.CENTER);
                header.addView(column, new LinearLayout.LayoutParams(0, size(28), weights[i]));
            }
            rowsHost.addView(header);
        }
        rows = new ListView(activity);
        rows.setDividerHeight(size(10));
        rows.setSelector(ThemeOptions.focus(activity, 0, 0x551EDF8B, 7, false));
        rows.setAdapter(adapter);
        rowsHost.addView(rows, new LinearLayout.LayoutParams(-1, 0, 1));
        // The bound check drops a click that arrives after visible has shrunk.
        rows.setOnItemClickListener((host, child, index, id) -> { if (index < visible.size()) event(visible.get(index)); });
        Button screenAlerts = button("Avisos");
        screenAlerts.setContentDescription("Avisos esportivos");
        tabsRow.addView(screenAlerts, new LinearLayout.LayoutParams(size(90), -1));
        screenAlerts.setOnClickListener(view -> SportsAlerts.settings(activity, api));
        // The callback rebinds the list so the star before the home team appears at once;
        // returning true keeps the long press from also firing a click.
        rows.setOnItemLongClickListener((host, child, index, id) -> { if (index < visible.size()) SportsAlerts.watch(activity, api, visible.get(index), () -> adapter.notifyDataSetChanged()); return true; });
        styleTabs();
        // Called only after every view above exists.
        PremiumScreens.sports(this);
        Flix26.sports(this);
    }

    /**
     * Every dimension in this class passes through here, with portrait and landscape using
     * different helpers.
     */
    private int size(float dp) { return portrait ? Ui.dp(activity, dp) : Ui.px(activity, dp); }

    private TextView text(String value, int sp, int color) {
        return portrait ? Ui.text(activity, value, sp, color) : Ui.tvText(activity, value, sp, color);
    }

    private Button button(String value) {
        Button item = portrait ? Ui.button(activity, value) : Ui.tvButton(activity, value, 18);
        item.setBackground(ThemeOptions.focus(activity, 0xCC092A22, 0xFF0C804E, 6, true));
        item.setTypeface(null, Typeface.BOLD);
        return item;
    }

    /**
     * Single gate checked before starting work and again when results come back; it fails after
     * close, while paused, when the activity is finishing, when Guard refuses, with no session, or
     * when scope or token differ from the construction-time snapshot.
     */
    private boolean valid() { return !closed && !paused && !activity.isFinishing() && guard.valid() && api.session != null && profile.equals(api.scope()) && token.equals(api.session.token); }

    /**
     * Returns seconds, not milliseconds, shifted by clockOffset.
     */
    private long now() { return System.currentTimeMillis() / 1000 + clockOffset; }

    /**
     * Clears any pending poll and tick first so two loops never run, fetches with the overlay only
     * when no data exists yet, starts the tick now and the first poll 30 seconds later; paused
     * becomes false even when valid() then fails.
     */
    void resume() {
        if (closed) return;
        paused = false;
        if (!valid()) return;
        main.removeCallbacks(poll);
        main.removeCallbacks(tick);
        fetch(lastData == null);
        main.postDelayed(poll, 30000);
        main.post(tick);
    }

    /**
     * Bumping both counters orphans replies still in flight, and removing every callback and
     * message also drops posted results not yet run; busy and channelPending are reset so the next
     * resume can start fresh.
     */
    void pause() {
        paused = true;
        sequence++;
        channelSequence++;
        busy = channelPending = false;
        main.removeCallbacksAndMessages(null);
        removeChannelLoading();
        hideLoading();
    }

    /**
     * Clearing channels and the lists after closed is set leaves nothing to redraw; valid() can no
     * longer pass.
     */
    void close() {
        pause();
        closed = true;
        channels = null;
        games.clear();
        visible.clear();
    }

    /**
     * The sequence bump discards a reply still coming for the old tab, and clearing busy lets the
     * new fetch start without waiting for it; the competition filter and cached data are reset
     * because they belonged to the old listing.
     */
    private void select(String value) {
        if (type.equals(value)) return;
        sequence++;
        busy = false;
        type = value;
        competition = "";
        games.clear();
        visible.clear();
        competitions.clear();
        lastData = null;
        adapter.notifyDataSetChanged();
        leagueAdapter.notifyDataSetChanged();
        styleTabs();
        fetch(true);
    }

    private void styleTabs() {
        for (int i = 0; i < types.length; i++) {
            Button button = tabs[i];
            button.setSelected(types[i].equals(type));
        }
        PremiumScreens.sportsTabs(this);
    }

    private void fetch(boolean showLoading) {
        // SectionReady.sports may change whether the overlay is shown before the other checks run.
        showLoading = SectionReady.sports(this, showLoading);
        // busy keeps a poll from overlapping a manual refresh or the first load.
        if (!valid() || busy) return;
        busy = true;
        // The request number, tab, client snapshot and day are all captured now so the reply can
        // be matched against the state it was asked for.
        final int request = ++sequence;
        final String wanted = type;
        final ApiClient client = api.snapshot();
        // "tomorrow" adds 86400000 ms, one day, to the device clock before the day is formatted;
        // the other tabs use the current time.
        final String day = SportsData.day(System.currentTimeMillis() + (wanted.equals("tomorrow") ? 86400000L : 0));
        if (showLoading) {
            // Any previous overlay is removed first so two never stack.
            if (loading != null) screen.removeView(loading);
            loading = Ui.loadingPanel(activity, "Carregando programação…");
            loading.setBackgroundColor(0xAA05190F);
            screen.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        }
        Ui.IO.execute(() -> {
            try {
                // A reply that is not a JSON object is treated as a failure by the catch below.
                Object data = client.data("sports", "type", wanted, "day", day);
                if (!(data instanceof JSONObject)) throw new IllegalStateException("Resposta de esportes inválida");
                main.post(() -> {
                    // A success also has to match the tab, so a listing for another tab never
                    // fills this one.
                    if (!valid() || request != sequence || !wanted.equals(type)) return;
                    busy = false;
                    hideLoading();
                    JSONObject response = (JSONObject) data;
                    // Older panels only serve the "today" listing
                    if (response.optInt("schema") < 143 && !type.equals("today")) {
                        status.setText("Atualize o painel para disponibilizar Hoje, Amanhã, NBA e UFC.");
                    } else {
                        apply(response);
                    }
                });
            } catch (Exception failure) {
                main.post(() -> {
                    // Only the sequence is checked here; select bumps it, so a failure from a
                    // previous tab is already dropped.
                    if (!valid() || request != sequence) return;
                    busy = false;
                    hideLoading();
                    // The wording depends on whether games from an earlier reply are still on
                    // screen.
                    status.setText(games.isEmpty() ? "Não foi possível consultar os jogos. Use ↻ para tentar novamente." : "Sem atualização no momento. Exibindo a última programação recebida.");
                });
            }
        });
    }

    private void hideLoading() {
        if (loading != null) {
            screen.removeView(loading);
            loading = null;
        }
    }

    /**
     * Order matters: alerts observe the raw response, the clock offset is set before rows render,
     * games are rebuilt, competitions are derived from games, and only then is the list filtered.
     */
    private void apply(JSONObject response) {
        SportsAlerts.observe(activity, api, response);
        lastData = response;
        long serverTime = response.optLong("server_time");
        // A missing or zero server_time keeps the previous offset.
        if (serverTime > 0) clockOffset = serverTime - System.currentTimeMillis() / 1000;
        games.clear();
        for (JSONObject item : Content.list(response.optJSONArray("items"))) {
            // At most 250 items are kept; the rest of the array is ignored.
            if (games.size() >= 250) break;
            if (!item.has("home")) {
                try {
                    // An item without "home" gets its teams from the title split once on an x with
                    // whitespace on both sides, ignoring case: "Flamengo x Palmeiras" gives home
                    // "Flamengo" and away "Palmeiras", while "Final" gives home "Final" and empty
                    // away; the state is set to scheduled.
                    String[] pair = item.optString("title").split("(?i)\\s+x\\s+", 2);
                    item.put("home", pair[0]).put("away", pair.length > 1 ? pair[1] : "").put("state", "scheduled");
                } catch (Exception ignored) {}
            }
            // The list a game came from, which the tracking poll asks again once it is followed.
            try { item.put("_list", type); } catch (Exception ignored) {}
            games.add(item);
        }
        competitions.clear();
        for (JSONObject item : games) competitions.put(league(item), item.optString("competition_logo"));
        // A selected competition that vanished from the new listing is cleared, so the list never
        // filters down to nothing.
        if (!competition.isEmpty() && !competitions.containsKey(competition)) competition = "";
        leagueAdapter.notifyDataSetChanged();
        // true keeps the user's selected game and scroll position across each poll.
        filter(true);
        // A server "message" replaces the default text, which itself depends on whether any game
        // arrived.
        status.setText(response.optString("message", games.isEmpty() ? "Nenhum evento informado." : "Selecione um evento para escolher o canal do seu acesso."));
        // The stale prefix is added on top of whichever message was just set.
        if (response.optBoolean("stale")) status.setText("Programação sem atualização recente · " + status.getText());
        long when = response.optLong("updated_at");
        // updated_at is in seconds and is converted to milliseconds for formatting.
        updated.setText(when > 0 ? "Atualizado " + SportsData.format("HH:mm:ss", when * 1000) + " · Brasília" : "Horários de Brasília");
    }

    /** The league a game is grouped and filtered under: its competition, or "Outros" when it has none. */
    private static String league(JSONObject item) {
        return item.optString("competition", "Outros").isEmpty() ? "Outros" : item.optString("competition", "Outros");
    }

    /**
     * Saves the scroll position, pixel offset and selected game id before rebuilding visible, then
     * restores them: the same id if it is still listed, otherwise the old first visible position
     * clamped to the last row. Example: the selected id moving from index 5 to 3 selects 3.
     * Without preservation the list jumps to the top.
     */
    private void filter(boolean preserveSelection) {
        int selectedVisible = rows.getFirstVisiblePosition();
        int offset = rows.getChildCount() > 0 ? rows.getChildAt(0).getTop() : 0;
        int selectedGlobal = rows.getSelectedItemPosition();
        // The id is read only when the old selection is a real index into the old visible list.
        String selectedId = preserveSelection && selectedGlobal >= 0 && selectedGlobal < visible.size() ? visible.get(selectedGlobal).optString("id") : "";
        visible.clear();
        for (JSONObject item : games) if (competition.isEmpty() || competition.equals(league(item))) visible.add(item);
        adapter.notifyDataSetChanged();
        if (preserveSelection) {
            int selection = -1;
            // An empty saved id never matches, so games without an id are never mistaken for one
            // another.
            for (int i = 0; i < visible.size(); i++) if (!selectedId.isEmpty() && visible.get(i).optString("id").equals(selectedId)) { selection = i; break; }
            if (selection < 0) { if (!visible.isEmpty()) rows.setSelectionFromTop(Math.min(selectedVisible, visible.size() - 1), offset); }
            else rows.setSelection(selection);
        } else if (!visible.isEmpty()) rows.setSelection(0);
        // Repaints the league rows so the highlight follows the current competition without
        // changing their data.
        leagues.invalidateViews();
        Flix26.sports(this);
    }

    /**
     * Goes straight to channel choice, without the UFC fight card.
     */
    void reminder(JSONObject game) { chooseChannels(game); }

    private void event(JSONObject game) {
        if (!valid()) return;
        // In the UFC tab a game with a "fights" array shows its card first; everything else goes
        // directly to channel choice.
        if (type.equals("ufc") && game.optJSONArray("fights") != null) fights(game); else chooseChannels(game);
    }

    /**
     * One row per fight with both logos and a two-line label, inside a scroll view, with a button
     * to move on to channel choice.
     */
    private void fights(JSONObject game) {
        LinearLayout content = Ui.column(activity);
        Ui.pad(content, 12);
        for (JSONObject fight : Content.list(game.optJSONArray("fights"))) {
            LinearLayout row = Ui.row(activity);
            Ui.pad(row, 8);
            ImageView home = new ImageView(activity), away = new ImageView(activity);
            home.setScaleType(ImageView.ScaleType.FIT_CENTER);
            away.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(home, new LinearLayout.LayoutParams(size(55), size(65)));
            TextView label = text(fight.optString("home") + "  ×  " + fight.optString("away") + "\n" + fight.optString("group") + " · " + fight.optString("category"), 16, 0xFFFFFFFF);
            label.setGravity(Gravity.CENTER);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(away, new LinearLayout.LayoutParams(size(55), size(65)));
            Ui.image(home, fight.optString("home_logo"));
            Ui.image(away, fight.optString("away_logo"));
            content.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        new PremiumDialogs.Builder(activity).setOnKeyListener(Ui.backKey(activity)).setTitle(game.optString("title", "Card de lutas")).setView(scroll)
            .setPositiveButton("Escolher canal", (dialog, which) -> chooseChannels(game))
            .setNegativeButton("Fechar", null).show();
    }

    /**
     * Channels are loaded once and cached, so later games open the dialog at once; channelPending
     * turns a second tap during loading into a no-op.
     */
    private void chooseChannels(JSONObject game) {
        if (!valid() || channelPending) return;
        if (channels != null) { channelDialog(game); return; }
        channelPending = true;
        final int request = ++channelSequence;
        final ApiClient client = api.snapshot();
        // Kept in a local so the callbacks remove exactly this overlay even if channelLoading is
        // replaced or cleared.
        final FrameLayout loading = Ui.loadingPanel(activity, "Localizando canais do seu acesso…");
        loading.setBackgroundColor(0xDD061610);
        channelLoading = loading;
        screen.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        Ui.IO.execute(() -> {
            try {
                List<Content.Channel> loaded = Content.channels(new CatalogStore(activity, client).list("live", false));
                main.post(() -> {
                    // The overlay is removed before the validity check so it never lingers when
                    // the reply is discarded.
                    screen.removeView(loading);
                    if (!valid() || request != channelSequence) return;
                    channelLoading = null;
                    channelPending = false;
                    channels = loaded;
                    channelDialog(game);
                });
            } catch (Exception failure) {
                main.post(() -> {
                    screen.removeView(loading);
                    if (!valid() || request != channelSequence) return;
                    channelLoading = null;
                    channelPending = false;
                    Toast.makeText(activity, "Não foi possível carregar os canais. Tente novamente.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void removeChannelLoading() {
        if (channelLoading != null) {
            screen.removeView(channelLoading);
            channelLoading = null;
        }
    }

    private void showAllChannels(DialogInterface dialog, int which) {
        channelList(channels, "Canais do seu acesso");
    }

    private void openChannelFrom(List<Content.Channel> list, DialogInterface dialog, int which) {
        if (valid()) open.channel(list.get(which));
    }

    private void showAllChannelsAgain(DialogInterface dialog, int which) {
        channelList(channels, "Canais do seu acesso");
    }

    /**
     * An empty list shows a toast instead of an empty dialog; a tap is checked against valid()
     * again since the dialog can outlive a pause.
     */
    private void channelList(List<Content.Channel> list, String title) {
        if (!valid()) return;
        if (list.isEmpty()) { Toast.makeText(activity, "Nenhum canal disponível neste acesso.", Toast.LENGTH_SHORT).show(); return; }
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = list.get(i).name;
        new PremiumDialogs.Builder(activity).setOnKeyListener(Ui.backKey(activity)).setTitle(title).setItems(labels, (dialog, which) -> { if (valid()) open.channel(list.get(which)); })
            .setNegativeButton("Fechar", null).show();
    }

    /**
     * A nonempty URL is handed to Ui.image; otherwise the view's tag is set to "" and initials are
     * drawn.
     */
    private void badge(ImageView image, String url, String name) {
        if (url != null && !url.isEmpty()) { Ui.image(image, url); return; }
        image.setTag("");
        // Fallback: initials drawn on a circle
        image.setImageDrawable(new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas c) {
                // The circle radius is 43% of the shorter side, and the text size is three
                // quarters of that radius.
                Rect b = getBounds(); float r = Math.min(b.width(), b.height()) * .43f;
                p.setColor(0xFF174F3B); c.drawCircle(b.exactCenterX(), b.exactCenterY(), r, p);
                p.setColor(0xFF8FEBBD); p.setTextSize(r * .75f); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextAlign(Paint.Align.CENTER);
                // Keeps only ASCII letters and digits, uppercased, then the first two: "São Paulo"
                // becomes "SOPAULO", drawn as "SO"; a null or symbol-only name leaves a bare
                // circle.
                String base = name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT); if (base.length() > 2) base = base.substring(0, 2);
                // ascent is negative, so subtracting half of ascent plus descent lowers the
                // baseline enough to centre the glyphs vertically.
                c.drawText(base, b.exactCenterX(), b.exactCenterY() - (p.ascent() + p.descent()) / 2, p);
            }
            @Override public void setAlpha(int a) { p.setAlpha(a); }
            @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
            // Reports the drawable as translucent, the value of PixelFormat.TRANSLUCENT.
            @Override public int getOpacity() { return -3; }
        });
    }

    private void channelDialog(JSONObject game) {
        // The game and candidates chosen from the cached channels are passed on only while the
        // screen is still valid.
        if (valid()) Flix26.sportsChannels(this, game, FlixChannels.candidates(game, channels));
    }

    private final class LeagueAdapter extends BaseAdapter {
        @Override public int getCount() { return competitions.size() + 1; }
        /**
         * Copies the keys into a new list on every call, so each lookup costs time linear in the
         * number of competitions.
         */
        @Override public Object getItem(int index) { return index == 0 ? "Todos" : (new ArrayList<>(competitions.keySet())).get(index - 1); }
        @Override public long getItemId(int index) { return index; }
        @Override public View getView(int index, View view, ViewGroup parent) {
            LinearLayout row;
            // A recycled row is reused as is; child 0 is the logo and child 1 the label, matching
            // the order built below.
            if (view instanceof LinearLayout) row = (LinearLayout) view;
            else {
                row = Ui.row(activity);
                Ui.tvPad(row, 10);
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(image, new LinearLayout.LayoutParams(size(34), size(34)));
                TextView label = text("", 17, 0xFFFFFFFF);
                label.setMaxLines(2);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
                labelParams.leftMargin = size(9);
                row.addView(label, labelParams);
                row.setLayoutParams(new AbsListView.LayoutParams(-1, size(64)));
            }
            String value = (String) getItem(index);
            boolean selected = index == 0 ? competition.isEmpty() : competition.equals(value);
            row.setBackground(ThemeOptions.focus(activity, selected ? 0xFFBD2936 : 0xA6072C21, 0xFF167A4B, 5, false));
            ((TextView) row.getChildAt(1)).setText(value);
            Ui.image((ImageView) row.getChildAt(0), index == 0 ? "" : competitions.get(value));
            // Rows are not focusable, so focus and clicks stay with the ListView.
            row.setFocusable(false);
            PremiumScreens.sportsLeague(row, this);
            return row;
        }
    }

    /**
     * View holder stored as the tag of each game row's root; game is the item last bound, which
     * the tick reads.
     */
    private static final class Row {
        LinearLayout root, transmission;
        JSONObject game;
        ImageView leagueLogo, homeLogo, awayLogo;
        /**
         * Three logo slots, while the text below lists up to four channel names.
         */
        final ImageView[] channelLogos = new ImageView[3];
        TextView league, date, home, away, score, clock, channels;
    }

    private final class GameAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int index) { return visible.get(index); }
        /**
         * Ids come from the hash of each game's id string, so two games with the same or a missing
         * id get the same item id.
         */
        @Override public long getItemId(int index) { return visible.get(index).optString("id").hashCode(); }
        @Override public boolean hasStableIds() { return true; }
        @Override public View getView(int index, View view, ViewGroup parent) {
            // Only a recycled view tagged with a Row is reused; anything else gets a new row.
            Row row = view != null && view.getTag() instanceof Row ? (Row) view.getTag() : makeRow();
            JSONObject game = visible.get(index);
            row.game = game;
            row.league.setText(game.optString("competition"));
            // starts_at is in seconds and is multiplied to milliseconds for formatting.
            row.date.setText(SportsData.format("dd/MM\nHH:mm", game.optLong("starts_at") * 1000));
            // A watched game gets a star before its home team, refreshed by the long-press
            // callback.
            row.home.setText((SportsAlerts.watched(activity, api, game) ? "★ " : "") + game.optString("home"));
            row.away.setText(game.optString("away"));
            row.score.setText(SportsData.score(game));
            row.clock.setText(SportsData.state(game, now()));
            // Only a state of exactly "live" uses the highlight colour.
            row.clock.setTextColor(game.optString("state").equals("live") ? 0xFF00BD73 : 0xFFB5CCBD);
            List<String> names = new ArrayList<>();
            // Up to four nonempty channel names are listed, one per line; with none the cell
            // invites the user to choose a channel.
            for (JSONObject channel : Content.list(game.optJSONArray("channels"))) if (!channel.optString("name").isEmpty() && names.size() < 4) names.add(channel.optString("name"));
            row.channels.setText(names.isEmpty() ? "Escolher canal" : TextUtils.join("\n", names));
            badge(row.leagueLogo, game.optString("competition_logo"), game.optString("competition"));
            badge(row.homeLogo, game.optString("home_logo"), game.optString("home"));
            badge(row.awayLogo, game.optString("away_logo"), game.optString("away"));
            JSONArray channelItems = game.optJSONArray("channels");
            // Each slot shows only when the channels array has an object at that index; empty
            // slots are hidden with GONE so they take no space.
            for (int i = 0; i < row.channelLogos.length; i++) {
                JSONObject channel = channelItems == null ? null : channelItems.optJSONObject(i);
                row.channelLogos[i].setVisibility(channel == null ? View.GONE : View.VISIBLE);
                if (channel != null) badge(row.channelLogos[i], channel.optString("logo"), channel.optString("name"));
            }
            View result = row.root;
            PremiumScreens.sportsRow(row);
            return result;
        }

        /**
         * Builds every cell once per recycled view; portrait stacks three lines while landscape
         * lays out eight weighted cells.
         */
        private Row makeRow() {
            Row row = new Row();
            row.root = portrait ? Ui.column(activity) : Ui.row(activity);
            row.root.setGravity(Gravity.CENTER_VERTICAL);
            row.root.setPadding(size(9), size(8), size(9), size(8));
            row.root.setBackground(ThemeOptions.focus(activity, 0xD0093628, 0xFF125F42, 7, false));
            // Row height is fixed at 165 in portrait and 120 in landscape, through size().
            row.root.setLayoutParams(new AbsListView.LayoutParams(-1, size(portrait ? 165 : 120)));
            row.root.setTag(row);
            LinearLayout left = Ui.column(activity);
            left.setGravity(Gravity.CENTER);
            row.leagueLogo = img(left, 28, 26);
            row.league = label(left, portrait ? 11 : 14);
            row.date = text("", portrait ? 12 : 16, 0xFFBCE9D1);
            row.date.setGravity(Gravity.CENTER);
            row.home = text("", portrait ? 15 : 18, 0xFFFFFFFF);
            row.home.setGravity(Gravity.CENTER);
            row.home.setMaxLines(3);
            row.away = text("", portrait ? 15 : 18, 0xFFFFFFFF);
            row.away.setGravity(Gravity.CENTER);
            row.away.setMaxLines(3);
            LinearLayout score = Ui.column(activity);
            score.setGravity(Gravity.CENTER);
            row.score = label(score, portrait ? 24 : 27);
            row.score.setTypeface(null, Typeface.BOLD);
            row.clock = label(score, portrait ? 10 : 11);
            row.clock.setMaxLines(2);
            LinearLayout home = Ui.column(activity), away = Ui.column(activity);
            home.setGravity(Gravity.CENTER);
            away.setGravity(Gravity.CENTER);
            row.homeLogo = img(home, 38, 46);
            row.awayLogo = img(away, 38, 46);
            row.channels = text("", portrait ? 10 : 12, 0xFF8BEDB9);
            row.channels.setGravity(Gravity.CENTER);
            row.channels.setMaxLines(4);
            row.transmission = Ui.column(activity);
            row.transmission.setGravity(Gravity.CENTER);
            LinearLayout logos = Ui.row(activity);
            logos.setGravity(Gravity.CENTER);
            for (int i = 0; i < 3; i++) {
                row.channelLogos[i] = new ImageView(activity);
                row.channelLogos[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(size(24), size(24));
                logoParams.rightMargin = size(3);
                logos.addView(row.channelLogos[i], logoParams);
            }
            row.transmission.addView(logos, new LinearLayout.LayoutParams(-1, size(26)));
            row.transmission.addView(row.channels, new LinearLayout.LayoutParams(-1, -2));
            // Portrait lines: league and date, then home team, logo, score, logo and away team,
            // then the transmission block.
            if (portrait) {
                LinearLayout line = Ui.row(activity);
                line.addView(left, new LinearLayout.LayoutParams(0, -1, 2f));
                line.addView(row.date, new LinearLayout.LayoutParams(0, -1, 1f));
                row.root.addView(line, new LinearLayout.LayoutParams(-1, size(48)));
                line = Ui.row(activity);
                line.addView(row.home, new LinearLayout.LayoutParams(0, -1, 1.4f));
                line.addView(home, new LinearLayout.LayoutParams(0, -1, .6f));
                line.addView(score, new LinearLayout.LayoutParams(0, -1, 1.4f));
                line.addView(away, new LinearLayout.LayoutParams(0, -1, .6f));
                line.addView(row.away, new LinearLayout.LayoutParams(0, -1, 1.4f));
                row.root.addView(line, new LinearLayout.LayoutParams(-1, 0, 1));
                row.root.addView(row.transmission, new LinearLayout.LayoutParams(-1, size(35)));
            } else {
                // Same weights as the landscape header so each cell sits under its heading.
                View[] cells = {left, row.date, row.home, home, score, away, row.away, row.transmission};
                float[] weights = {1.3f, .95f, 1.45f, .6f, 1.4f, .6f, 1.45f, 1.2f};
                for (int i = 0; i < cells.length; i++) row.root.addView(cells[i], new LinearLayout.LayoutParams(0, -1, weights[i]));
            }
            return row;
        }

        /**
         * Centred, at most two lines, appended to parent at full width.
         */
        private TextView label(LinearLayout parent, int sp) {
            TextView value = text("", sp, 0xFFFFFFFF);
            value.setGravity(Gravity.CENTER);
            value.setMaxLines(2);
            parent.addView(value, new LinearLayout.LayoutParams(-1, -2));
            return value;
        }

        /**
         * Fixed-size logo centred in its parent, with both dimensions passed through size().
         */
        private ImageView img(LinearLayout parent, int width, int height) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(size(width), size(height));
            layout.gravity = Gravity.CENTER;
            parent.addView(image, layout);
            return image;
        }
    }

    /**
     * Background view: a diagonal gradient with a faint outline of half a pitch drawn in the lower
     * right.
     */
    private final class Pitch extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Pitch(Activity context) { super(context); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float w = getWidth(), h = getHeight();
            // Full alpha again, or a redraw would fill the gradient with the faint outline's alpha.
            p.setAlpha(255);
            p.setShader(new LinearGradient(0, 0, w, h, new int[]{0xFF061610, 0xFF104B32, 0xFF06110E}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p); p.setShader(null);
            p.setColor(0x1737F69A); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(size(2));
            // Positions are fractions of the view: on a 1000×500 view the box spans x 460 to 970
            // and y 150 to 470, the midline is at x 710, and the circle is centred at y 310 with
            // radius 55.
            float left = w * .46f, right = w * .97f, top = h * .3f, bottom = h * .94f, mid = w * .71f;
            c.drawRect(left, top, right, bottom, p);
            c.drawLine(mid, top, mid, bottom, p);
            c.drawCircle(mid, h * .62f, h * .11f, p);
            // The style goes back to FILL so the next onDraw fills the gradient instead of
            // stroking it.
            p.setStyle(Paint.Style.FILL);
        }
    }
}
