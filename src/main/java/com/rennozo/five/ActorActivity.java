/*
 * Shows one cast member's page: it fetches the actor's titles through CastStrip.request, lists
 * them in a filterable grid, opens a chosen title's details and starts playback. The response's
 * "available" array feeds the "No seu acesso" tab and its "credits" array feeds the public
 * filmography tab. The available flag and the filter string decide which entries refreshRows
 * copies into rows, and the Titles adapter draws from rows. Every asynchronous result captures the
 * generation counter and is dropped by valid() once a newer load or screen change has bumped it.
 * The session is checked in onCreate, in onResume and before each result is applied, and a
 * heartbeat runs every 15 seconds while the activity is resumed.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActorActivity extends Activity {
    private ApiClient api;
    /**
     * Found through the key passed in the intent; while it is present its client is reused and its
     * valid() result gates every async result and each resume.
     */
    private ActorSession.Ticket ticket;

    /**
     * Registers the caller's client with ActorSession and passes the returned key, so the new
     * activity can share that client. The scope is recorded so onCreate can reject the launch if
     * the account changed in between. The parent title is compacted before it is serialized.
     */
    static Intent intent(Activity from, ApiClient api, JSONObject parent,
                         String parentKind, JSONObject actor) {
        return new Intent(from, ActorActivity.class)
                .putExtra("origin", Content.compact(parent).toString())
                .putExtra("kind", parentKind)
                .putExtra("actor", actor.toString())
                .putExtra("scope", api.scope())
                .putExtra("actor_session", ActorSession.register(api));
    }
    private CatalogStore store;
    private Content.History history;
    /**
     * Holds the last CastStrip response; refreshRows reads the "available" or "credits" array from
     * it, plus the "catalogue_available" and "partial" flags.
     */
    private JSONObject data = new JSONObject();
    private JSONObject origin; private JSONObject person; private String originKind;
    /**
     * Incremented by load, openTitle, backToActor and onDestroy; each callback compares the value
     * it captured with this one to know whether it is still current.
     */
    private String scope; private int generation; private FrameLayout root;
    private LinearLayout actorPage; private FrameLayout detailsBody;
    private JSONObject titleItem, titleData; private String titleKind = "vod", season = "";
    /**
     * available picks the access tab (true) or the public filmography tab (false). episodes
     * switches the title view to its episode list. closed is set once onDestroy runs.
     */
    private boolean available = true, episodes = false, closed = false;
    private boolean active = false; private boolean phone = false;
    private GridView grid; private TextView status;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<JSONObject> rows = new ArrayList<>();
    private final Map<String, Button> filters = new LinkedHashMap<>();
    private Button accessButton; private Button filmographyButton;
    private String filter = "all";
    /**
     * Returns without rescheduling when the activity is paused, destroyed or has no session;
     * onResume posts it again. The client is snapshotted on the main thread before the network
     * call moves to Ui.IO.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (!active || closed || api.session == null) return;
            ApiClient snapshot = api.snapshot();
            Ui.IO.execute(() -> {
                try {
                    JSONObject response = snapshot.call("heartbeat", null, null);
                    main.post(() -> {
                        // The server can demand a newer build: a config min_version_code above
                        // this build's code closes the screen.
                        if (active && response.optJSONObject("config") != null
                                && response.optJSONObject("config").optInt("min_version_code", 0)
                                > BuildInfo.code(ActorActivity.this)) finish();
                    });
                } catch (Exception e) { main.post(() -> { if (active) failure(e); }); }
            });
            // The next tick is queued as soon as the request is handed off, not when the response
            // arrives.
            main.postDelayed(this, 15_000L);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LetterSize.attach(this);
        phone = DeviceLayout.phone(this);
        // Phones are locked to portrait and other devices to landscape; the px, text and button
        // helpers below follow the same phone flag.
        setRequestedOrientation(phone ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ticket = ActorSession.find(getIntent().getStringExtra("actor_session"));
        // Without a registered ticket a fresh client is built, and the scope check below still has
        // to pass.
        api = ticket == null ? new ApiClient(this) : ticket.client;
        store = new CatalogStore(this, api); history = new Content.History(this, api);
        try {
            origin = new JSONObject(getIntent().getStringExtra("origin"));
            person = new JSONObject(getIntent().getStringExtra("actor"));
            originKind = getIntent().getStringExtra("kind");
            scope = getIntent().getStringExtra("scope");
            // Closes when there is no session, the scope differs from the one recorded at launch,
            // the parent kind is neither "vod" nor "series", the actor has no name, or kids mode
            // does not allow the parent title.
            if (api.session == null || !api.scope().equals(scope)
                    || (!"vod".equals(originKind) && !"series".equals(originKind))
                    || person.optString("name").isEmpty()
                    || !KidsMode.allowed(this, api, origin, originKind)) {
                finish(); return;
            }
        } catch (Exception bad) { finish(); return; }
        root = new FrameLayout(this); root.setBackgroundColor(0xFF080D19); setContentView(root);
        // Only the tab and filter are restored here; a title that was open is reopened in load
        // once the actor data is back.
        if (state != null) { filter = state.getString("filter", "all"); available = state.getBoolean("available", true); }
        load(state);
    }

    /**
     * The value is given in tablet units and converted with Ui.dp on phones and Ui.px elsewhere.
     */
    private int px(int tablet) { return phone ? Ui.dp(this, tablet) : Ui.px(this, tablet); }
    private TextView text(String value, int size, int color) { return phone ? Ui.text(this, value, size, color) : Ui.tvText(this, value, size, color); }
    private Button button(String value, Runnable action) { Button button = phone ? Ui.button(this, value) : ThemeOptions.button(this, value, 0xFF0D1423); button.setOnClickListener(view -> action.run()); return button; }

    private void load(Bundle state) {
        // Bumping the generation makes any earlier load's callback fail valid(target).
        final int target = ++generation; root.removeAllViews();
        LinearLayout wait = Ui.column(this); wait.setGravity(Gravity.CENTER);
        wait.addView(new ProgressBar(this), new LinearLayout.LayoutParams(px(42), px(42)));
        TextView message = text("Consultando títulos de " + person.optString("name") + "…", 20, 0xFFFFFFFF);
        message.setGravity(Gravity.CENTER); wait.addView(message, new LinearLayout.LayoutParams(-1, -2));
        wait.addView(button("Voltar", this::finish), new LinearLayout.LayoutParams(px(150), px(44)));
        root.addView(wait, new FrameLayout.LayoutParams(-1, -1));
        // The query is passed as alternating key/value strings: the parent's type, id and the
        // actor's name.
        CastStrip.request(this, api, "actor", new String[] {
                "type", originKind, "id", Content.id(origin, originKind), "name", person.optString("name")
        }, value -> {
            if (!valid(target)) return;
            // A null value means the request failed. Retry calls load(null), so saved state is not
            // applied a second time.
            if (value == null) {
                root.removeAllViews(); LinearLayout fail = Ui.column(this); fail.setGravity(Gravity.CENTER);
                fail.addView(text("Não foi possível consultar a filmografia agora.", 20, 0xFFFFFFFF));
                fail.addView(button("Tentar novamente", () -> load(null))); fail.addView(button("Voltar", this::finish));
                root.addView(fail, new FrameLayout.LayoutParams(-1, -1)); return;
            }
            // The server's actor object replaces the one from the intent, for example to add photo
            // or wikidata fields.
            data = value; JSONObject actor = value.optJSONObject("actor"); if (actor != null) person = actor;
            // The saved title is reopened only after the actor page exists, so backing out of it
            // returns to a built page.
            drawActor(); if (state != null && state.containsKey("title")) try { openTitle(new JSONObject(state.getString("title")), state.getString("title_kind", "vod")); } catch (Exception ignored) {}
        });
    }
    // A result only counts while the session is unchanged and no newer load has started.
    private boolean valid(int target) { return !closed && !isFinishing() && api.session != null && scope.equals(api.scope()) && (ticket == null || ticket.valid()) && target == generation; }

    private void drawActor() {
        ScreenMotion.enter(root);
        root.removeAllViews(); actorPage = Ui.column(this); int pad = px(phone ? 16 : 28); actorPage.setPadding(pad, pad, pad, pad);
        root.addView(actorPage, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout hero = Ui.row(this); hero.setGravity(Gravity.CENTER_VERTICAL);
        actorPage.addView(hero, new LinearLayout.LayoutParams(-1, px(phone ? 125 : 142)));

        FrameLayout photoFrame = new FrameLayout(this); photoFrame.setBackground(ThemeOptions.shape(this, 0xFF0D1423, 10, 0)); photoFrame.setClipToOutline(true);
        hero.addView(photoFrame, new LinearLayout.LayoutParams(px(phone ? 82 : 103), px(phone ? 108 : 129)));
        // The first letter of the name sits under the photo slot; when a photo URL exists, the
        // image view is layered on top of it.
        TextView initial = text(person.optString("name", "?").substring(0, 1), 40, 0xFFA9ADBA); initial.setGravity(Gravity.CENTER);
        photoFrame.addView(initial, new FrameLayout.LayoutParams(-1, -1));
        String photo = CastStrip.photo(person);
        if (!photo.isEmpty()) {
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(person.optString("name")); photoFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            Ui.image(image, photo);
        }
        LinearLayout info = Ui.column(this);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1f); infoParams.leftMargin = px(18);
        hero.addView(info, infoParams);
        TextView name = text(person.optString("name"), phone ? 25 : 38, 0xFFFFFFFF); name.setTypeface(null, Typeface.BOLD); name.setMaxLines(2);
        info.addView(name); info.addView(text("Filmes e séries do elenco", phone ? 14 : 17, 0xFFA9ADBA));
        LinearLayout actions = Ui.row(this); if (phone) actorPage.addView(actions, new LinearLayout.LayoutParams(-1, px(44))); else info.addView(actions);
        Button back = button("← Voltar", this::finish);
        actions.addView(back, new LinearLayout.LayoutParams(phone ? 0 : px(128), px(phone ? 44 : 41), phone ? 1 : 0));
        Button sources = button("Créditos da foto", this::credits);
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(phone ? 0 : px(169), px(phone ? 44 : 41), phone ? 1 : 0); sourceParams.leftMargin = px(8);
        actions.addView(sources, sourceParams);
        // Enabled only when there is something to credit: a photo source or a Wikidata id.
        sources.setEnabled(!person.optString("photo_source").isEmpty() || !person.optString("wikidata_id").isEmpty());

        LinearLayout tabs = Ui.row(this);
        actorPage.addView(tabs, new LinearLayout.LayoutParams(-1, px(phone ? 47 : 43)));
        accessButton = button("No seu acesso", () -> { available = true; refreshRows(); });
        filmographyButton = button("Filmografia", () -> { available = false; refreshRows(); });
        accessButton.setBackground(ThemeOptions.focus(this, 0xFF0D1423, 0xFF293951, 5f, true));
        filmographyButton.setBackground(ThemeOptions.focus(this, 0xFF0D1423, 0xFF293951, 5f, true));
        tabs.addView(accessButton, new LinearLayout.LayoutParams(0, -1, 1f));
        tabs.addView(filmographyButton, new LinearLayout.LayoutParams(0, -1, 1f));
        boolean kidsMode = KidsMode.enabled(this, api);
        // Kids mode forces the access tab and disables the public filmography.
        if (kidsMode) { available = true; filmographyButton.setEnabled(false); }

        LinearLayout filterRow = Ui.row(this); actorPage.addView(filterRow, new LinearLayout.LayoutParams(-1, px(phone ? 44 : 40)));
        // drawActor can run more than once, for example after a retry or from backToActor, so the
        // old filter buttons are dropped before new ones are registered.
        filters.clear();
        String[] filterIds = {"all", "vod", "series"}, filterNames = {"Todos", "Filmes", "Séries / novelas"};
        for (int row = 0; row < filterIds.length; row++) {
            String value = filterIds[row]; Button item = button(filterNames[row], () -> { filter = value; refreshRows(); });
            item.setBackground(ThemeOptions.focus(this, 0xFF0D1423, 0xFF293951, 5f, true));
            filterRow.addView(item, new LinearLayout.LayoutParams(0, -1, 1f)); filters.put(value, item);
        }
        status = text("", phone ? 13 : 15, 0xFFA9ADBA); status.setMaxLines(2);
        actorPage.addView(status, new LinearLayout.LayoutParams(-1, px(phone ? 45 : 40)));

        FrameLayout gridFrame = new FrameLayout(this); actorPage.addView(gridFrame, new LinearLayout.LayoutParams(-1, 0, 1f));
        grid = new GridView(this); grid.setNumColumns(phone ? 2 : 5); grid.setHorizontalSpacing(px(phone ? 10 : 19));
        grid.setVerticalSpacing(px(phone ? 12 : 19)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setClipToPadding(false); grid.setPadding(px(3), px(8), px(3), px(16)); grid.setVerticalScrollBarEnabled(false);
        grid.setSelector(ThemeOptions.focus(this, 0, 0, 6f, false)); grid.setDrawSelectorOnTop(true);
        gridFrame.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = text("Nenhum título nesta seleção.", 18, 0xFFA9ADBA); empty.setGravity(Gravity.CENTER);
        gridFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1)); grid.setEmptyView(empty); grid.setAdapter(new Titles());
        // In the access tab a tap opens the wrapped item. Filmography entries cannot be played, so
        // they only show a dialog with kind and year.
        grid.setOnItemClickListener((parent, view, index, id) -> {
            JSONObject row = rows.get(index);
            if (available) { JSONObject item = row.optJSONObject("item"); String kind = row.optString("kind"); if (item != null) openTitle(item, kind); }
            else new PremiumDialogs.Builder(this).setTitle(row.optString("name"))
                    .setMessage((row.optString("kind").equals("series") ? "Série" : "Filme") + " · " + row.optString("year")
                            + "\n\nEste registro pertence à filmografia pública. Use a aba No seu acesso para abrir os títulos disponíveis.")
                    .setPositiveButton("Fechar", null).show();
        });
        // Focus starts on the back button so remote and D-pad users have a defined starting point.
        refreshRows(); back.requestFocus();
    }
    /**
     * Rebuilds rows from data using the current tab and filter. Example: with filter "vod" on the
     * access tab, a "series" row is skipped, and so is a "vod" row whose item has no id or is
     * blocked by kids mode. Credit rows are all skipped in kids mode.
     */
    private void refreshRows() {
        rows.clear(); boolean kidsMode = KidsMode.enabled(this, api);
        if (kidsMode) available = true;
        JSONArray source = data.optJSONArray(available ? "available" : "credits");
        for (JSONObject row : Content.list(source)) {
            String kind = row.optString("kind"); if ((!kind.equals("vod") && !kind.equals("series")) || (!filter.equals("all") && !filter.equals(kind))) continue;
            if (available) { JSONObject item = row.optJSONObject("item"); if (item == null || Content.id(item, kind).isEmpty() || !KidsMode.allowed(this, api, item, kind)) continue; }
            else if (kidsMode) continue;
            rows.add(row);
        }
        // The tab and filter buttons are marked as selected to match the state that was just
        // applied.
        accessButton.setSelected(available); filmographyButton.setSelected(!available);
        for (Map.Entry<String, Button> entry : filters.entrySet()) entry.getValue().setSelected(filter.equals(entry.getKey()));
        String summary = available ? rows.size() + " título(s) disponível(is) nesta seleção. "
                + (data.optBoolean("catalogue_available", true) ? "Selecione uma capa para abrir."
                : "Parte do catálogo está indisponível; tente novamente mais tarde.")
                : rows.size() + " registro(s) da base pública. A filmografia pode estar incompleta.";
        // An empty access list replaces the count sentence. The partial and kids-mode notes are
        // still appended after it.
        if (rows.isEmpty() && available) summary = "Nenhum título identificado no seu acesso para esta seleção.";
        if (data.optBoolean("partial")) summary += " Consulta parcial.";
        if (kidsMode) summary += " Modo infantil ativo.";
        // The grid jumps back to the first cell because the previous position may not exist in the
        // new list.
        status.setText(summary); ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged(); grid.setSelection(0);
    }

    /**
     * Only "vod" and "series" are opened. ParentGate must pass before anything changes, and the
     * title state is reset only inside its callback.
     */
    private void openTitle(JSONObject item, String kind) {
        if (!kind.equals("vod") && !kind.equals("series")) return;
        ParentGate.require(this, api, item, kind, () -> {
            titleItem = item; titleKind = kind; titleData = null; episodes = false; season = "";
            // The new generation invalidates a pending actor load or an earlier title load, so
            // only the latest detail request can draw.
            final int target = ++generation; root.removeAllViews();
            root.addView(Ui.loadingPanel(this, "Carregando detalhes…"), new FrameLayout.LayoutParams(-1, -1));
            Ui.IO.execute(() -> {
                try {
                    // Fetched through the catalog store with the info endpoint that matches the
                    // kind. This blocking call runs on Ui.IO.
                    JSONObject detail = (JSONObject) store.data(kind.equals("series") ? "series_info" : "vod_info", "id", Content.id(item, kind));
                    main.post(() -> { if (valid(target)) { titleData = detail; drawTitle(); } });
                } catch (Exception bad) { main.post(() -> { if (valid(target)) { failure(bad); backToActor(); } }); }
            });
        });
    }

    /**
     * Bridges CinemaScreens to this screen. Tab, category, search and list hooks are no-ops
     * because this page has none of those. Leaving the tab returns to the actor page, and choosing
     * episodes redraws in episode mode.
     */
    private CinemaScreens.Actions actions() { return new CinemaScreens.Actions() {
        public void selection(String tab, String category, String activeSeason) {}
        public String category(String tab) { return ""; }
        public String term(String tab) { return ""; }
        public void refresh(String tab) {}
        public void tab(String value) { backToActor(); }
        public void remember() {} public void list(AbsListView list, String tab) {}
        public String season() { return season; } public void season(String value) { season = value; }
        public void detail(JSONObject item, String kind) { openTitle(item, kind); }
        public void watch(JSONObject item, String kind, JSONObject metadata, boolean resume) { watchTitle(item, kind, metadata, resume); }
        public void episodes(JSONObject series, JSONObject metadata) { episodes = true; titleItem = series; titleData = metadata; titleKind = "series"; drawTitle(); }
        public void play(JSONObject item, String kind, long resume) { launch(item, kind, resume); }
        public void enrich(JSONObject item, String kind, CinemaScreens.Ready ready) {}
    }; }
    /**
     * Needs both the item and its loaded details; otherwise it draws nothing. Phones get a
     * hand-built page, and larger screens use CinemaScreens with a back button overlaid at the top
     * right.
     */
    private void drawTitle() {
        if (titleItem == null || titleData == null) return;
        root.removeAllViews(); detailsBody = new FrameLayout(this); root.addView(detailsBody, new FrameLayout.LayoutParams(-1, -1));
        if (phone) { phoneTitle(); return; }
        CinemaScreens screens = new CinemaScreens(this, detailsBody, history, api, actions());
        if (episodes) screens.episodes(titleItem, titleData); else screens.detail(titleItem, titleKind, titleData);
        // The label shows where back() will go: to the details from the episode list, otherwise to
        // the actor.
        Button back = button(episodes ? "← Detalhes" : "← " + person.optString("name"), this::back);
        back.setMaxLines(1); back.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(190), px(40), Gravity.TOP | Gravity.RIGHT);
        params.topMargin = px(14); params.rightMargin = px(16); detailsBody.addView(back, params);
    }
    /**
     * Builds a vertical scroll page for phones directly from titleData's "info" object, which
     * falls back to an empty object when it is missing.
     */
    private void phoneTitle() {
        ScrollView scroll = new ScrollView(this); detailsBody.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout page = Ui.column(this); int pad = px(18); page.setPadding(pad, pad, pad, pad); scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        page.addView(button("← " + person.optString("name"), this::backToActor));
        JSONObject info = titleData.optJSONObject("info") == null ? new JSONObject() : titleData.optJSONObject("info");
        ImageView backdrop = new ImageView(this); backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        page.addView(backdrop, new LinearLayout.LayoutParams(-1, px(178))); Ui.heroImage(backdrop, MediaData.backdrop(info, titleItem));
        page.addView(text(titleItem.optString("name"), 25, 0xFFFFFFFF));
        page.addView(text("★ " + MediaData.rating(info, titleItem) + " · " + MediaData.year(info), 16, 0xFFFFCE48));
        page.addView(text(MediaData.plot(info), 16, 0xFFEEEEF4));
        page.addView(button("▶ Assistir", () -> watchTitle(titleItem, titleKind, titleData, false)));
        // "Continuar" appears for a series when history has a resume entry, and for other kinds
        // when the stored position is above 30000.
        if ((titleKind.equals("series") && MediaData.resume(history, titleItem) != null) || (!titleKind.equals("series") && history.position(titleKind, Content.id(titleItem, titleKind)) > 30000)) page.addView(button("▶ Continuar", () -> watchTitle(titleItem, titleKind, titleData, true)));
        // Starts with an empty action, then swaps in a listener that can refer to the button
        // itself; the label follows the result toggle returns.
        Button favorite = button(history.favorite(titleKind, Content.id(titleItem, titleKind)) ? "Remover dos Favoritos" : "Adicionar aos Favoritos", () -> {});
        favorite.setOnClickListener(view -> favorite.setText(history.toggle(titleKind, titleItem) ? "Remover dos Favoritos" : "Adicionar aos Favoritos"));
        page.addView(favorite);
        if (titleKind.equals("series")) {
            // The episode queue is saved once per draw, and each season button reads it back when
            // tapped. Only entries whose season equals that button's key are listed.
            String queue = EpisodeQueue.save(this, api, titleItem, titleData);
            for (Map.Entry<String, JSONArray> entry : MediaData.seasons(titleData).entrySet())
                page.addView(button("Temporada " + entry.getKey() + " · " + entry.getValue().length() + " episódios", () -> {
                    List<JSONObject> list = new ArrayList<>();
                    for (JSONObject saved : Content.list(EpisodeQueue.read(this, queue))) if (saved.optString("season").equals(entry.getKey())) list.add(saved);
                    String[] labels = new String[list.size()]; for (int i = 0; i < labels.length; i++) labels[i] = "E" + list.get(i).optInt("episode_num") + " · " + list.get(i).optString("name");
                    new PremiumDialogs.Builder(this).setTitle("Episódios").setItems(labels, (dialog, which) -> launch(list.get(which), "episode", 0)).setNegativeButton("Fechar", null).show();
                }));
        }
        page.addView(CastStrip.view(this, api, titleItem, titleKind, info), new LinearLayout.LayoutParams(-1, CastStrip.height(this)));
    }
    /**
     * For a series, the episode queue is saved first. A resume request plays the saved episode at
     * its saved position; otherwise it plays the first episode of the first season in
     * MediaData.seasons order, or shows a toast when there are no seasons.
     */
    private void watchTitle(JSONObject item, String kind, JSONObject metadata, boolean resume) {
        if (kind.equals("series")) {
            EpisodeQueue.save(this, api, item, metadata);
            JSONObject saved = resume ? MediaData.resume(history, item) : null;
            if (saved != null) { launch(saved.optJSONObject("item"), "episode", saved.optLong("position")); return; }
            Map<String, JSONArray> seasons = MediaData.seasons(metadata); if (seasons.isEmpty()) { Toast.makeText(this, "O servidor não informou episódios.", Toast.LENGTH_LONG).show(); return; }
            String first = seasons.keySet().iterator().next(); JSONObject episode = seasons.get(first).optJSONObject(0); if (episode != null) launch(MediaData.episode(episode, item, first, 0), "episode", 0);
            return;
        }
        // The container extension comes from movie_data, then from the item's own value, then
        // "mp4". The change is written into the item that is passed to playback.
        JSONObject movie = metadata.optJSONObject("movie_data"); if (movie != null) try { item.put("container_extension", movie.optString("container_extension", item.optString("container_extension", "mp4"))); } catch (Exception ignored) {}
        // Resume reads the movie's stored position; a plain watch starts at 0.
        launch(item, "vod", resume ? history.position("vod", Content.id(item, "vod")) : 0);
    }
    /**
     * Does nothing for a null item or when there is no session. ParentGate runs again here because
     * this path can be reached from watchTitle and from the episode dialog.
     */
    private void launch(JSONObject item, String kind, long resume) { if (item != null && api.session != null) ParentGate.require(this, api, item, kind, () -> {
        Intent intent = new Intent(this, PlaybackActivity.class).putExtra("item", item.toString()).putExtra("kind", kind).putExtra("position", resume)
                .putExtra("quality", new ProfilePrefs(this, api).quality());
        // Episodes carry a queue key built from the scope and the item's series_id.
        if (kind.equals("episode")) intent.putExtra("episode_queue", api.scope() + ":" + item.optString("series_id"));
        PlaybackNavigation.launch(this, intent);
    }); }
    /**
     * Every error shows a toast; statuses 401, 403 and 409 also close the screen.
     */
    private void failure(Exception error) { Toast.makeText(this, Ui.failure(error), Toast.LENGTH_LONG).show(); if (error instanceof ApiClient.Failure && (((ApiClient.Failure) error).status == 401 || ((ApiClient.Failure) error).status == 403 || ((ApiClient.Failure) error).status == 409)) finish(); }
    /**
     * Without a photo author the dialog gives only the general data and photo sources; with one it
     * shows the author and license.
     */
    private void credits() { String url = person.optString("photo_source"), license = person.optString("photo_license"), author = person.optString("photo_credit");
        String detail = author.isEmpty() ? "Dados: Wikidata (CC0). Fotos conforme a disponibilidade do servidor e do Wikimedia Commons." : "Foto: " + author + "\nLicença: " + license + "\n\nDados: Wikidata (CC0).";
        AlertDialog.Builder builder = new PremiumDialogs.Builder(this).setTitle("Créditos do elenco").setMessage(detail).setPositiveButton("Fechar", null);
        // The photo source button is offered only for Wikimedia Commons URLs.
        if (url.startsWith("https://commons.wikimedia.org/")) builder.setNeutralButton("Fonte da foto", (dialog, which) -> link(url));
        // The Wikidata link is built only for ids of the form Q plus 1 to 11 digits with no
        // leading zero, for example "Q42".
        String wikidata = person.optString("wikidata_id"); if (wikidata.matches("Q[1-9][0-9]{0,10}")) builder.setNegativeButton("Ficha pública", (dialog, which) -> link("https://www.wikidata.org/wiki/" + wikidata));
        builder.show(); }
    /**
     * When no app can handle the link, a toast is shown instead of crashing.
     */
    private void link(String value) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); } catch (Exception ignored) { Toast.makeText(this, "Nenhum aplicativo disponível para abrir o link.", Toast.LENGTH_SHORT).show(); } }
    /**
     * The generation bump drops any detail load still in flight. The existing actor page view is
     * reattached, which keeps its grid and tab state; the page is built only if it was never
     * drawn.
     */
    private void backToActor() {
        ScreenMotion.enter(root);
        generation++; titleItem = null; titleData = null; episodes = false; root.removeAllViews();
        if (actorPage == null) drawActor(); else root.addView(actorPage, new FrameLayout.LayoutParams(-1, -1));
    }
    /**
     * Steps back one level: episode list to details, details to the actor page, actor page to
     * closing the activity.
     */
    private void back() { if (episodes && titleItem != null) { episodes = false; drawTitle(); } else if (titleItem != null) backToActor(); else finish(); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // When a movie's playback returns within the same access, the title view is left for the
        // actor page.
        if (PlaybackNavigation.movie(request, result, data)
                && PlaybackNavigation.sameAccess(api, data.getStringExtra("playback_return_scope"))) backToActor();
    }
    @Override public void finish() { super.finish(); ScreenMotion.returned(this); }
    /**
     * Closes if the ticket has expired, if the stored login's token or scope differs from this
     * client's, or if there is no stored login and no ticket.
     */
    @Override protected void onResume() { super.onResume(); if (root == null || api == null || api.session == null) return;
        ApiClient current = new ApiClient(this); if ((ticket != null && !ticket.valid())
                || (current.session != null && (!api.session.token.equals(current.session.token) || !scope.equals(current.scope())))
                || (current.session == null && ticket == null)) { finish(); return; }
        // Removing the callback before posting keeps a single heartbeat chain even after repeated
        // resumes.
        active = true; Enhancements.resume(this, api); main.removeCallbacks(heartbeat); main.postDelayed(heartbeat, 15_000L);
        // An open title is redrawn so that history-based parts, such as continue and favorites,
        // show the current state.
        if (titleItem != null && titleData != null) drawTitle(); }
    /**
     * Clearing active also makes pending heartbeat results skip finish and failure.
     */
    @Override protected void onPause() { active = false; main.removeCallbacks(heartbeat); if (api != null) Enhancements.pause(this); super.onPause(); }
    /**
     * closed and the generation bump make valid() reject late results, and every queued callback,
     * including the heartbeat, is removed.
     */
    @Override protected void onDestroy() { closed = true; generation++; main.removeCallbacksAndMessages(null); if (api != null) Enhancements.pause(this); super.onDestroy(); }
    /**
     * The tab and filter are saved, plus a compacted copy of the open title and its kind; load
     * reopens that title after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("filter", filter); state.putBoolean("available", available); if (titleItem != null) { state.putString("title", Content.compact(titleItem).toString()); state.putString("title_kind", titleKind); } super.onSaveInstanceState(state); }
    /**
     * Clears BackPressSequence's state and then steps back one level through back() instead of
     * closing outright.
     */
    @Override public void onBackPressed() { BackPressSequence.reset(); back(); }

    /**
     * Builds a new card for every call without reusing the recycled view. Access rows wrap the
     * title in "item", while credit rows are drawn directly, with their first poster as art and a
     * "FILMOGRAFIA" placeholder.
     */
    private final class Titles extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int index) { return rows.get(index); }
        @Override public long getItemId(int index) { return index; }
        @Override public View getView(int index, View view, ViewGroup parent) { JSONObject item = rows.get(index); if (available) item = item.optJSONObject("item"); if (item == null) item = new JSONObject();
            PosterCard card = new PosterCard(ActorActivity.this, px(phone ? 47 : 42)); card.grid();
            card.setBackground(ThemeOptions.focus(ActorActivity.this, 0xFF0D1423, 0xFF343849, 7f, false));
            FrameLayout poster = new FrameLayout(ActorActivity.this); card.addView(poster, new LinearLayout.LayoutParams(-1, 0, 1f));
            TextView placeholder = text(available ? Branding.name(ActorActivity.this) : "FILMOGRAFIA", phone ? 16 : 18, 0xFFA9ADBA);
            placeholder.setGravity(Gravity.CENTER); poster.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
            // Artwork is added only when MediaData.url accepts the value; otherwise the
            // placeholder text stays visible.
            String art = available ? Content.cover(item) : MediaData.first(item, "poster");
            if (MediaData.url(art)) { ImageView image = new ImageView(ActorActivity.this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); poster.addView(image, new FrameLayout.LayoutParams(-1, -1)); Ui.image(image, art); }
            TextView label = text(item.optString("name"), phone ? 14 : 15, 0xFFFFFFFF); label.setMaxLines(2); label.setGravity(Gravity.CENTER_VERTICAL);
            label.setEllipsize(TextUtils.TruncateAt.END); int padding = px(5); label.setPadding(padding, 0, padding, 0);
            card.addView(label, new LinearLayout.LayoutParams(-1, px(phone ? 47 : 42))); card.setContentDescription(item.optString("name") + (available ? " · Abrir título" : " · Registro da filmografia"));
            return card; }
    }
}
