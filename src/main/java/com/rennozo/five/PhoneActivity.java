/*
 * Runs the phone-layout main screen. It redirects other devices to MainActivity, then lets
 * AccessManager callbacks choose between the activation form, the manual login, the profile
 * chooser, a loading view and the content shell. Every screen change increments generation.
 * Background work runs on Ui.IO and posts back to the main handler, where valid(token) discards
 * results that belong to a screen no longer shown. Catalogue titles are paged 60 at a time into
 * items and drawn by the poster grid or the channel list. Opening a title goes through detail/play
 * and then PlaybackActivity. A 15-second heartbeat keeps the session and config current while the
 * shell is visible.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhoneActivity extends Activity {
    private AccessManager access;
    private ApiClient api;
    private CatalogStore store;
    private Content.History history;
    private FrameLayout root, body;
    private LinearLayout header, nav;
    private SportsScreen sportsScreen;
    private JSONObject config = new JSONObject();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * redirected marks the hand-off to MainActivity, active spans onResume to onPause, and closed
     * is set in onDestroy. inShell and profiles record which screen is showing. forced is set by
     * readConfig when a newer build is required, and nothing in this class clears it.
     */
    private boolean redirected = false, active = false, closed = false, inShell = false, profiles = false, forced = false;
    /**
     * catalogueKind and catalogueGroups hold what drawCatalogue last drew, for nextPage and
     * returnFromMovie; the state* strings are the keys under which listState was saved.
     */
    private String catalogueKind = "", stateKind = "", stateCategory = "", stateTerm = "";
    private List<JSONObject> catalogueGroups = new ArrayList<>();
    private boolean detailVisible = false, atHome = false;
    private LoginScreens.Form authForm;
    /**
     * generation is the screen token. Async callbacks capture it and apply only if it is
     * unchanged. offset counts raw titles received from the server, not the filtered ones in
     * items, and total is the server's count.
     */
    private int generation = 0, offset = 0, total = 0;
    private Parcelable listState;
    /**
     * kind is the current section ("home", "live", "sports", "vod", "series"); category and term
     * are its filters, empty for none.
     */
    private String kind = "home", category = "", term = "";
    /**
     * Fingerprint of the last profile chooser drawn, so an identical refresh skips the rebuild.
     */
    private String profileSignature = "";
    /**
     * Filtered titles backing PosterAdapter; nextPage appends to it and open clears it.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Channel families for the live list, replaced on each live load and filtered in
     * drawCatalogue.
     */
    private List<Content.Channel> liveFamilies = new ArrayList<>();
    private GridView grid;
    private ListView channelList;
    private Button more;

    /**
     * Setup hooks run before the layout check, so they run even when the activity immediately
     * hands off to MainActivity. After that check come the API client, the catalogue store and the
     * access manager, and the first screen is the activation form.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        YouTubeEntry.install(this);
        ExpiryNotice.begin(this, saved);
        ChannelMode.bind(this);
        LetterSize.attach(this);
        // Returns before api and access are built, so onResume and onPause rely on the redirected
        // flag and the access null checks.
        if (!DeviceLayout.phone(this)) {
            redirected = true;
            startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        api = new ApiClient(this);
        store = new CatalogStore(this, api);
        access = new AccessManager(api, accessListener());
        activation("Conectando ao painel…");
    }

    /**
     * Maps every access state onto a screen. config returns false once forced is set by
     * readConfig. ready creates history before shell() because the home screen reads it.
     */
    private AccessManager.Listener accessListener() {
        return new AccessManager.Listener() {
            public boolean config(JSONObject value) {
                readConfig(value);
                return !forced;
            }
            public void loginNeeded(String message) { login(message); }
            // If a manual form with a submit button is on screen, the error is shown there and the
            // button re-enabled; otherwise the login screen is rebuilt.
            public void loginError(String message) {
                if (authForm != null && authForm.submit != null) {
                    authForm.submit.setEnabled(true);
                    authForm.status.setText(message);
                } else login(message);
            }
            public void profiles(JSONArray list, String message) { profileList(list, message); }
            public void loading(String message) { base(); showLoading(message); }
            public void waiting(String message) { activation(message); }
            public void ready() {
                history = new Content.History(PhoneActivity.this, api);
                shell();
                returnFromMovie();
            }
        };
    }

    /**
     * A posted result applies only while not destroyed, resumed, not finishing and on the same
     * screen. Example: open("vod") captures token 5, the user taps Canais and generation becomes
     * 6, so the film result is dropped. Results arriving while paused are also dropped because
     * active is false.
     */
    private boolean valid(int current) {
        return !closed && active && current == generation && !isFinishing();
    }

    private TextView text(String value, int size) {
        return Ui.text(this, value, size, Color.WHITE);
    }

    /**
     * Replaces the whole content view with an empty root and body. Incrementing generation orphans
     * pending loads of the previous screen. Callers set inShell or profiles afterwards, because
     * this resets both.
     */
    private void base() {
        TrialAccess.dismiss(this);
        authForm = null;
        Enhancements.pause(this);
        closeSports();
        ++generation;
        inShell = false;
        profiles = false;
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        setContentView(root);
        body = new FrameLayout(this);
        root.addView(body, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Clears body and returns a padded column inside a viewport-filling ScrollView for the caller
     * to fill.
     */
    private LinearLayout scroll() {
        ScreenMotion.enter(body);
        body.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout column = Ui.column(this);
        Ui.pad(column, 20);
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        return column;
    }

    /**
     * Full-width 50 dp button with a 10 dp top margin; returned so callers can change its text,
     * size or state.
     */
    private Button button(LinearLayout parent, String value, Runnable action) {
        Button item = Ui.button(this, value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50));
        params.topMargin = Ui.dp(this, 10);
        parent.addView(item, params);
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * SectionReady may draw its own loading view; otherwise body gets a centred spinner with the
     * label underneath.
     */
    private void showLoading(String value) {
        if (SectionReady.loading(this, value)) return;
        body.removeAllViews();
        LinearLayout column = Ui.column(this);
        column.setGravity(Gravity.CENTER);
        Ui.pad(column, 24);
        column.addView(new ProgressBar(this), new LinearLayout.LayoutParams(Ui.dp(this, 45), Ui.dp(this, 45)));
        TextView label = text(value, 17);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = Ui.dp(this, 16);
        column.addView(label, params);
        body.addView(column, new FrameLayout.LayoutParams(-1, -1));
    }

    private void activation(String message) {
        StartupReady.cancel(this);
        /* Atualiza o formulário de ativação já exibido em vez de recriá-lo. */
        if (!inShell && !profiles && authForm != null && authForm.mac != null) {
            authForm.status.setText(message);
            authForm.refresh();
            return;
        }
        base();
        // The form's two callbacks switch to manual login or ask the access manager to retry
        // activation.
        authForm = LoginScreens.activation(this, body, api, message, true, () -> login(""), () -> access.retry());
    }

    /**
     * The signature combines the profile JSON, the message and the avatar revision. If the chooser
     * is already showing that exact state, only AccessPremium is refreshed, so the list is not
     * torn down and redrawn.
     */
    private void profileList(JSONArray profiles, String message) {
        ProfileAvatars.importProfiles(this, api, profiles);
        String signature = profiles.toString() + message + "|" + ProfileAvatars.revision(this, api);
        if (this.profiles && profileSignature.equals(signature)) {
            AccessPremium.profiles(this, profiles);
            return;
        }
        base();
        this.profiles = true;
        profileSignature = signature;
        LinearLayout column = scroll();
        column.addView(text("Escolha seu acesso", 28));
        column.addView(text(message.isEmpty() ? "Seus perfis são sincronizados pelo painel." : message, 15));
        for (int index = 0; index < profiles.length(); ++index) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile == null) continue;
            int id = profile.optInt("id");
            // The label shows name and server, and for unavailable profiles also the server's
            // message; such entries are disabled just below.
            Button item = button(column, profile.optString("name") + "\n" + profile.optString("server_name") + (profile.optBoolean("available") ? "" : " · " + profile.optString("message")), () -> access.enter(id));
            item.setEnabled(profile.optBoolean("available"));
            item.setSingleLine(false);
            item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            ProfileAvatars.Art art = new ProfileAvatars.Art(ProfileAvatars.selected(this, api, id));
            art.setBounds(0, 0, Ui.dp(this, 68), Ui.dp(this, 68));
            item.setCompoundDrawables(art, null, null, null);
            item.setCompoundDrawablePadding(Ui.dp(this, 14));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(this, 104));
            params.topMargin = Ui.dp(this, 10);
            item.setLayoutParams(params);
            // Long-press opens the avatar picker. Its callback redraws through the signature
            // check, so the list is rebuilt only when the revision or the data changed, and only
            // while the chooser is still showing.
            item.setOnLongClickListener(view -> {
                ProfileAvatars.choose(this, api, id, profile.optString("name"), () -> {
                    if (this.profiles && !isFinishing()) profileList(profiles, message);
                });
                return true;
            });
        }
        if (profiles.length() > 0)
            button(column, "Avatares dos perfis", () -> ProfileAvatars.profiles(this, api, profiles, () -> {
                if (this.profiles && !isFinishing()) profileList(profiles, message);
            }));
        button(column, "+ Adicionar acesso", () -> login(""));
        if (access.canReturn()) button(column, "Voltar ao acesso atual", () -> access.continueCurrent());
        Runnable editMac = () -> MacQr.show(this, api);
        button(column, "MAC / QR de ativação", editMac);
        AccessPremium.profiles(this, profiles);
    }

    /**
     * Tells the access manager the login page is active before rebuilding the screen with the
     * manual form.
     */
    private void login(String message) {
        StartupReady.cancel(this);
        access.loginPage();
        base();
        authForm = LoginScreens.manual(this, body, api, message, true, (username, password) -> {
            // Empty fields stay local. The disabled-button check prevents a second request while
            // one is in flight; loginError re-enables the button.
            if (username.isEmpty() || password.isEmpty()) { authForm.status.setText("Preencha usuário e senha."); return; }
            if (!authForm.submit.isEnabled()) return;
            authForm.submit.setEnabled(false);
            authForm.status.setText("Localizando seu servidor…");
            access.login(username, password);
        }, () -> {
            access.activationPage();
            activation("Aguardando ativação…");
            access.retry();
        }, () -> access.choosePage(), () -> {
            access.activationPage();
            access.retry();
        });
    }

    /**
     * Called from the access listener, the heartbeat and the manual update check; null configs are
     * ignored. Branding and trial state follow the latest config, and a login form already on
     * screen is refreshed.
     */
    private void readConfig(JSONObject value) {
        if (value == null) return;
        config = value;
        Branding.apply(this, value);
        try { TrialAccess.accept(this, new JSONObject().put("config", value)); } catch (Exception ignored) {}
        if (authForm != null && !inShell) authForm.refresh();
        // min_version_code defaults to 100. Example: min 120 with build code 115 sets forced and
        // pauses access. The blocking dialog appears only while resumed and when no install is
        // already running.
        if (value.optInt("min_version_code", 100) > BuildInfo.code(this)) {
            forced = true;
            access.pause();
            if (active && !ApkUpdater.isBusy())
                new PremiumDialogs.Builder(this).setTitle("Atualização necessária")
                    .setMessage("Instale a nova versão para continuar.").setCancelable(false)
                    .setPositiveButton("Atualizar", (dialog, choice) -> ApkUpdater.start(this, value, true))
                    .setNegativeButton("Sair", (dialog, choice) -> finish()).show();
        }
        PlaybackTools.offerUpdate(this);
    }

    /**
     * base() builds a body in root, but root is then cleared and a new body is placed in the
     * column between the 58 dp header and the 62 dp nav bar. Everything that draws content uses
     * that new body.
     */
    private void shell() {
        base();
        inShell = true;
        access.contentPage();
        LinearLayout column = Ui.column(this);
        root.removeAllViews();
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        header = Ui.row(this);
        Ui.pad(header, 8);
        column.addView(header, new LinearLayout.LayoutParams(-1, Ui.dp(this, 58)));
        Branding.Mark mark = Branding.mark(this, Gravity.CENTER, true);
        header.addView(mark, new LinearLayout.LayoutParams(0, -1, 1));
        Button search = Ui.button(this, "Buscar");
        header.addView(search);
        search.setOnClickListener(view -> search());
        Button profiles = Ui.button(this, "Perfis");
        header.addView(profiles);
        profiles.setOnClickListener(view -> KidsMode.exit(this, api, () -> access.choosePage()));
        Button settings = Ui.button(this, "⚙");
        header.addView(settings);
        settings.setContentDescription("Configurações");
        settings.setOnClickListener(view -> settings());
        body = new FrameLayout(this);
        column.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        nav = Ui.row(this);
        column.addView(nav, new LinearLayout.LayoutParams(-1, Ui.dp(this, 62)));
        String[] kinds = {"home", "live", "sports", "vod", "series"};
        String[] names = {"Início", "Canais", "Esportes", "Filmes", "Séries"};
        for (int index = 0; index < kinds.length; ++index) {
            String value = kinds[index];
            Button nav = Ui.button(this, names[index]);
            this.nav.addView(nav, new LinearLayout.LayoutParams(0, -1, 1));
            // Navigation clears category and term so each section opens unfiltered.
            nav.setOnClickListener(view -> { category = ""; term = ""; open(value); });
        }
        Enhancements.resume(this, api);
        // Removing before posting keeps a single heartbeat chain even when the shell is rebuilt.
        main.removeCallbacks(heartbeat);
        main.post(heartbeat);
        open("home");
        // A pending sports alert switches to the sports section and hands the match to the new
        // sports screen.
        SportsAlerts.consume(this, api, match -> {
            open("sports");
            if (sportsScreen != null) sportsScreen.reminder(match);
        });
        Ninja.shell(this);
    }

    /**
     * Saves the scroll state of whichever list is present, keyed by kind, category and term. With
     * no list on screen, the previously saved state is kept.
     */
    private void remember() {
        if (grid != null || channelList != null) {
            listState = grid != null ? grid.onSaveInstanceState() : channelList.onSaveInstanceState();
            stateKind = kind;
            stateCategory = category;
            stateTerm = term;
        }
    }

    private void open(String value) {
        // The Infantil card's pending kids mode starts here; back from a film's detail keeps it, and
        // any other move ends it.
        if (!detailVisible || !value.equals("vod")) Flix26.route(this, value);
        StartupReady.route(this, value);
        // While the exit animation runs, no navigation is started.
        if (ScreenMotion.closing(this)) { Ninja.shell(this); return; }
        detailVisible = false;
        closeSports();
        // remember() must run before grid and channelList are nulled, or there would be no state
        // to save.
        remember();
        grid = null;
        channelList = null;
        ++generation;
        kind = value;
        atHome = value.equals("home");
        offset = 0;
        items.clear();
        // Home and sports draw themselves without the loading view.
        if (kind.equals("home")) { home(); Ninja.shell(this); return; }
        if (kind.equals("sports")) { drawSports(); Ninja.shell(this); return; }
        // The Infantil view fetches its page, so that visible() below keeps only the family's titles.
        if (!Flix26.state(this).kids && SectionReady.phone(this)) { Ninja.shell(this); return; }
        // The label names the section: "canais" for live, "filmes" for vod, otherwise "séries".
        showLoading("Carregando " + (kind.equals("live") ? "canais" : kind.equals("vod") ? "filmes" : "séries") + "…");
        int token = generation;
        Ui.IO.execute(() -> {
            try {
                // Live needs only channel families built from the store. The other sections also
                // fetch the first page of 60 titles for the current category and term.
                List<JSONObject> catalogue = store.list(kind, true);
                if (kind.equals("live")) {
                    List<Content.Channel> families = Content.channels(store.list("live", false));
                    main.post(() -> { if (valid(token)) { liveFamilies = families; drawCatalogue(catalogue); } });
                } else {
                    JSONObject page = (JSONObject) api.data("catalog_page", "type", kind, "offset", "0", "limit", "60", "category_id", category, "q", term);
                    // offset advances by the raw page size, not the filtered count. Example: 60
                    // titles arrive and kids filtering keeps 48, so items holds 48 but offset is
                    // 60, and the next request continues after the server's 60th title.
                    main.post(() -> { if (valid(token)) { items.addAll(visible(page, catalogue)); total = page.optInt("total"); offset = Content.list(page.optJSONArray("items")).size(); drawCatalogue(catalogue); } });
                }
            } catch (Exception error) { main.post(() -> { if (valid(token)) failure(error, () -> open(kind)); }); }
        });
        Ninja.shell(this);
    }

    /** A page's titles that the profile may see; in the Infantil view, only those the TV's keeps. */
    private List<JSONObject> visible(JSONObject page, List<JSONObject> groups) {
        List<JSONObject> rows = KidsMode.filter(this, api, Content.list(page.optJSONArray("items")), kind);
        return Flix26.state(this).kids ? FlixCatalog.children(this, rows, groups) : rows;
    }

    /**
     * Replaces body with the error text and a retry button; callers pass open(kind) as the retry.
     */
    private void failure(Exception error, Runnable retry) {
        LinearLayout column = scroll();
        column.addView(text(Ui.failure(error), 17));
        button(column, "Tentar novamente", retry);
    }

    /**
     * NavigationReady and Ninja may draw the home screen themselves, in which case the built-in
     * layout is skipped.
     */
    private void home() {
        ExpiryNotice.ready(this);
        if (NavigationReady.home(this)) return;
        StartupReady.begin(this);
        if (Ninja.phoneHome(this)) return;
        LinearLayout column = scroll();
        column.addView(text("Olá, " + api.session.profileName, 24));
        // expires is in seconds, compared against the clock in seconds. A notice shows when under
        // 259200 seconds (three days) remain; expires 0 means no notice.
        if (api.session.expires > 0 && api.session.expires - System.currentTimeMillis() / 1000L < 259200)
            column.addView(text("Seu acesso vence em " + new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(api.session.expires * 1000L)), 16));
        if (!config.optString("message").isEmpty()) column.addView(text(config.optString("message"), 15));
        button(column, "Jogos do dia", () -> open("sports"));

        LinearLayout topRows = Ui.column(this);
        column.addView(topRows);
        int token = generation;
        // The fetch uses a snapshot of the client. Its result is applied only if the live session
        // still has the same token, so highlights from a previous login are not shown.
        ApiClient apiVersion = api.snapshot();
        CinemaScreens.Ready applyHighlights = highlights -> {
            topRows.removeAllViews();
            Top10Row.link(
                Top10Row.add(this, topRows, "vod", HomeHighlights.entries(this, api, highlights, "vod"),
                    null, entry -> detail(entry.item, entry.kind), HomeHighlights.message(highlights), true),
                Top10Row.add(this, topRows, "series", HomeHighlights.entries(this, api, highlights, "series"),
                    null, entry -> detail(entry.item, entry.kind), HomeHighlights.message(highlights), true));
        };
        // Cached highlights are drawn at once and replaced when the network fetch posts back.
        applyHighlights.accept(HomeHighlights.cached(this, apiVersion));
        Ui.IO.execute(() -> {
            try {
                JSONObject highlights = HomeHighlights.fetch(this, apiVersion);
                main.post(() -> { if (valid(token) && api.session != null && apiVersion.session != null && api.session.token.equals(apiVersion.session.token)) applyHighlights.accept(highlights); });
            } catch (Exception loadError) {
                // A failed fetch redraws the rows with only an explanatory message.
                main.post(() -> { if (valid(token)) try { applyHighlights.accept(new JSONObject().put("message", "Atualize o painel e confira o token TMDB para carregar os destaques.")); } catch (Exception ignored) {} });
            }
        });

        column.addView(text("Continue assistindo", 20));
        JSONArray recents = history.read("recent");
        int shown = 0;
        for (int index = 0; index < recents.length() && shown < 8; ++index) {
            JSONObject item = recents.optJSONObject(index);
            // An entry qualifies if it is not live, its position is over 30000 and, when a
            // duration is known, at least 90000 remains in the same units. Example: position 40000
            // with duration 100000 leaves 60000, so it is skipped. At most 8 are shown.
            if (item != null && item.optJSONObject("item") != null && !item.optString("kind").equals("live") && item.optLong("position") > 30000 && (item.optLong("duration") <= 0 || item.optLong("duration") - item.optLong("position") >= 90000)) {
                JSONObject media = item.optJSONObject("item");
                button(column, media.optString("name"), () -> play(media, item.optString("kind"), null));
                ++shown;
            }
        }
        if (shown == 0) column.addView(text("Seu progresso aparecerá aqui.", 15));

        // Each section starts as a title plus "Carregando…". The posted result removes everything
        // after the title, then adds one button per title that passes the kids filter.
        int recommendationToken = generation;
        for (String type : new String[]{"vod", "series"}) {
            LinearLayout section = Ui.column(this);
            column.addView(section, new LinearLayout.LayoutParams(-1, -2));
            section.addView(text(type.equals("vod") ? "Filmes" : "Séries", 20));
            section.addView(text("Carregando…", 15));
            Ui.IO.execute(() -> {
                try {
                    JSONObject data = (JSONObject) api.data("catalog_page", "type", type, "offset", "0", "limit", "8", "category_id", "", "q", "");
                    main.post(() -> {
                        if (!valid(recommendationToken)) return;
                        section.removeViews(1, section.getChildCount() - 1);
                        for (JSONObject media : KidsMode.filter(this, api, Content.list(data.optJSONArray("items")), type))
                            button(section, media.optString("name"), () -> detail(media, type));
                        if (section.getChildCount() == 1) section.addView(text("Nenhum título informado pelo servidor.", 15));
                    });
                } catch (Exception error) {
                    main.post(() -> { if (valid(recommendationToken)) { section.removeViews(1, section.getChildCount() - 1); section.addView(text(Ui.failure(error), 15)); } });
                }
            });
        }
        Premium.home(this);
    }

    /**
     * The groups and kind are recorded so nextPage can filter later pages and returnFromMovie can
     * redraw without refetching.
     */
    private void drawCatalogue(List<JSONObject> groups) {
        catalogueGroups = new ArrayList<>(groups);
        catalogueKind = kind;
        ScreenMotion.enter(body);
        body.removeAllViews();
        LinearLayout column = Ui.column(this);
        Ui.pad(column, 8);
        body.addView(column, new FrameLayout.LayoutParams(-1, -1));
        Button filter = Ui.button(this, "Categoria / busca · " + (category.isEmpty() ? "Todas" : category));
        column.addView(filter, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        // The dialog lists "Todas" with an empty id, then every category group. Picking one saves
        // scroll state and nulls both lists. Otherwise open()'s own remember() would save the old
        // scroll under the new category and restore it there.
        filter.setOnClickListener(view -> {
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            names.add("Todas"); ids.add("");
            for (JSONObject group : groups) { names.add(group.optString("category_name")); ids.add(group.optString("category_id")); }
            new PremiumDialogs.Builder(this).setTitle("Categorias").setItems(names.toArray(new String[0]), (dialog, index) -> { remember(); grid = null; channelList = null; category = ids.get(index); open(kind); }).setNeutralButton("Buscar", (dialog, which) -> localSearch()).setNegativeButton("Fechar", null).show();
        });

        // Live entries are channel families filtered in memory by category membership and by
        // normalized name against the normalized term.
        if (kind.equals("live")) {
            channelList = new ListView(this);
            channelList.setDividerHeight(Ui.dp(this, 8));
            channelList.setSelector(Ui.focus(this));
            List<Content.Channel> visible = new ArrayList<>();
            for (Content.Channel channel : liveFamilies)
                if ((category.isEmpty() || channel.categories.contains(category)) && MediaData.normalized(channel.name).contains(MediaData.normalized(term)))
                    visible.add(channel);
            channelList.setAdapter(new ChannelAdapter(visible));
            column.addView(channelList, new LinearLayout.LayoutParams(-1, 0, 1));
            // A tap plays the family's selected variant and passes the family so playback gets all
            // its variants; a long press toggles it as a live favourite.
            channelList.setOnItemClickListener((parent, view, index, id) -> play(visible.get(index).selected(), "live", visible.get(index)));
            channelList.setOnItemLongClickListener((parent, view, index, id) -> { history.toggleLive(visible.get(index)); Toast.makeText(this, "Favoritos atualizados.", Toast.LENGTH_SHORT).show(); return true; });
        } else {
            grid = new GridView(this);
            // Columns are the screen width divided by 155 dp, with at least two. Example: 1440 px
            // wide with 155 dp equal to 400 px gives 3 columns.
            grid.setNumColumns(Math.max(2, getResources().getDisplayMetrics().widthPixels / Ui.dp(this, 155)));
            Premium.grid(grid);
            grid.setHorizontalSpacing(Ui.dp(this, 10));
            grid.setVerticalSpacing(Ui.dp(this, 12));
            grid.setAdapter(new PosterAdapter());
            grid.setSelector(Ui.posterFocus(this));
            if (items.isEmpty()) column.addView(text("Nenhum título nesta seleção.", 16));
            column.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
            grid.setOnItemClickListener((parent, view, index, id) -> detail(items.get(index), kind));
            grid.setOnItemLongClickListener((parent, view, index, id) -> { history.toggle(kind, items.get(index)); Toast.makeText(this, "Favoritos atualizados.", Toast.LENGTH_SHORT).show(); return true; });
            // The button reports raw fetched titles against the server total and hides once offset
            // reaches total.
            more = button(column, "Carregar mais (" + offset + " de " + total + ")", this::nextPage);
            more.setVisibility(offset < total ? View.VISIBLE : View.GONE);
        }
        // Scroll state is restored only when kind, category and term all match the saved keys.
        if (listState != null && kind.equals(stateKind) && category.equals(stateCategory) && term.equals(stateTerm)) (grid != null ? grid : channelList).onRestoreInstanceState(listState);
    }

    /**
     * Requests the page starting at offset with the same filters, disabling the button to avoid
     * duplicate requests. Passing valid(token) means the same catalogue screen is still up, so
     * grid and more still refer to it.
     */
    private void nextPage() {
        int token = generation;
        more.setEnabled(false);
        Ui.IO.execute(() -> {
            try {
                JSONObject data = (JSONObject) api.data("catalog_page", "type", kind, "offset", String.valueOf(offset), "limit", "60", "category_id", category, "q", term);
                main.post(() -> {
                    if (!valid(token)) return;
                    items.addAll(visible(data, catalogueGroups));
                    offset += Content.list(data.optJSONArray("items")).size();
                    ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                    more.setEnabled(true);
                    more.setText("Carregar mais (" + offset + " de " + total + ")");
                    more.setVisibility(offset < total ? View.VISIBLE : View.GONE);
                });
            } catch (Exception error) { main.post(() -> { if (valid(token)) { more.setEnabled(true); Toast.makeText(this, Ui.failure(error), Toast.LENGTH_SHORT).show(); } }); }
        });
    }

    /**
     * Trimmed input becomes the section's term. Nulling the lists first keeps the old scroll state
     * from being saved under the new term.
     */
    private void localSearch() {
        EditText input = Ui.field(this, "Buscar nesta seção", false);
        input.setText(term);
        new PremiumDialogs.Builder(this).setTitle("Busca").setView(input).setPositiveButton("Buscar", (dialog, which) -> {
            remember(); grid = null; channelList = null;
            term = input.getText().toString().trim(); open(kind);
        }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Live results play directly; films and series open their detail page.
     */
    private void search() {
        UnifiedSearch.show(this, api, (item, type) -> {
            if (type.equals("live")) play(item, type, null);
            else detail(item, type);
        });
    }

    /**
     * Everything runs only after ParentGate allows the title. Like open(), it saves scroll state
     * and increments generation, which invalidates any section load still pending.
     */
    private void detail(JSONObject item, String type) {
        ParentGate.require(this, api, item, type, () -> {
        remember();
        atHome = false;
        detailVisible = true;
        int token = ++generation;
        grid = null;
        channelList = null;
        showLoading("Carregando detalhes…");
        Ui.IO.execute(() -> {
            try {
                // Series and films use different detail calls; the id comes from Content.id for
                // the given type.
                JSONObject detail = (JSONObject) store.data(type.equals("series") ? "series_info" : "vod_info", "id", Content.id(item, type));
                main.post(() -> {
                    if (!valid(token)) return;
                    LinearLayout column = scroll();
                    // A missing info object becomes empty, so the MediaData helpers still receive
                    // an object.
                    JSONObject info = detail.optJSONObject("info"); if (info == null) info = new JSONObject();
                    ImageView hero = new ImageView(this);
                    hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    column.addView(hero, new LinearLayout.LayoutParams(-1, Ui.dp(this, 180)));
                    Ui.heroImage(hero, MediaData.backdrop(info, item));
                    column.addView(text(item.optString("name"), 26));
                    column.addView(text("★ " + MediaData.rating(info, item) + " · " + MediaData.year(info), 16));
                    column.addView(text(MediaData.plot(info), 16));
                    button(column, "Favoritar / remover", () -> history.toggle(type, item));
                    if (type.equals("series")) {
                        // The episode list is stored through EpisodeQueue, and each season button
                        // reads it back by the returned key. Episodes are matched by comparing
                        // their "season" string with the season key.
                        String queue = EpisodeQueue.save(this, api, item, detail);
                        for (Map.Entry<String, JSONArray> season : MediaData.seasons(detail).entrySet()) button(column, "Temporada " + season.getKey() + " · " + season.getValue().length() + " episódios", () -> {
                            List<JSONObject> episodes = new ArrayList<>();
                            for (JSONObject steps : Content.list(EpisodeQueue.read(this, queue))) if (steps.optString("season").equals(season.getKey())) episodes.add(steps);
                            String[] labels = new String[episodes.size()];
                            for (int index = 0; index < labels.length; ++index) labels[index] = "E" + episodes.get(index).optInt("episode_num") + " · " + episodes.get(index).optString("name");
                            new PremiumDialogs.Builder(this).setTitle("Episódios").setItems(labels, (dialog, choice) -> play(episodes.get(choice), "episode", null)).setNegativeButton("Fechar", null).show();
                        });
                        // MediaData.resume looks up saved progress for this series; a button
                        // appears only when an entry exists.
                        JSONObject saved = MediaData.resume(history, item);
                        if (saved != null) button(column, "Continuar episódio", () -> play(saved.optJSONObject("item"), "episode", null));
                    } else {
                        JSONObject movie = detail.optJSONObject("movie_data");
                        // The container extension from movie_data, defaulting to "mp4", is written
                        // onto the item so the playback intent carries it.
                        if (movie != null) try { item.put("container_extension", movie.optString("container_extension", "mp4")); } catch (Exception ignored) {}
                        button(column, "Assistir", () -> play(item, "vod", null));
                    }
                    column.addView(CastStrip.view(this, api, item, type, info), new LinearLayout.LayoutParams(-1, CastStrip.height(this)));
                    // Voltar reopens the current section, reloading it and restoring scroll state
                    // if the keys match.
                    button(column, "Voltar", () -> open(kind));
                });
            } catch (Exception error) { main.post(() -> { if (valid(token)) failure(error, () -> open(kind)); }); }
        });
        });
    }

    /**
     * Runs after ParentGate. A live item without a family, from search or history, first looks up
     * its family by id or name key off the main thread, then launches from position 0.
     */
    private void play(JSONObject item, String type, Content.Channel channel) {
        ParentGate.require(this, api, item, type, () -> {
        if (type.equals("live") && channel == null) {
            int token = generation;
            Ui.IO.execute(() -> { try {
                List<Content.Channel> families = Content.channels(store.list("live", false));
                Content.Channel found = null;
                for (Content.Channel family : families) if (family.containsId(Content.id(item, "live")) || family.key.equals(ChannelName.key(item.optString("name")))) { found = family; break; }
                Content.Channel match = found;
                main.post(() -> { if (valid(token)) launch(item, type, match, 0); });
            } catch (Exception error) { main.post(() -> Toast.makeText(this, Ui.failure(error), Toast.LENGTH_SHORT).show()); } });
            return;
        }
        long resume = history.position(type, Content.id(item, type));
        // Saved progress above 30000 asks whether to resume or start over; otherwise playback
        // starts from 0.
        if (resume > 30000) new PremiumDialogs.Builder(this).setTitle("Continuar assistindo?")
            .setPositiveButton("Continuar", (dialog, which) -> launch(item, type, channel, resume))
            .setNegativeButton("Do início", (dialog, which) -> launch(item, type, channel, 0)).show();
        else launch(item, type, channel, 0);
        });
    }

    /**
     * The item travels as JSON text with its kind and start position. A family adds its variants
     * and display name, episodes add a queue key built from the API scope and series_id, and the
     * profile's quality preference is always included.
     */
    private void launch(JSONObject item, String kind, Content.Channel channel, long position) {
        Intent intent = new Intent(this, PlaybackActivity.class).putExtra("item", item.toString())
            .putExtra("kind", kind).putExtra("position", position);
        if (channel != null) {
            intent.putExtra("variants", Content.variants(channel).toString());
            intent.putExtra("title", channel.name);
        }
        if (kind.equals("episode")) intent.putExtra("episode_queue", api.scope() + ":" + item.optString("series_id"));
        intent.putExtra("quality", new ProfilePrefs(this, api).quality());
        PlaybackNavigation.launch(this, intent);
    }

    /**
     * Works like open(): it closes sports, saves scroll state and increments generation before
     * drawing the settings list.
     */
    private void settings() {
        detailVisible = false;
        closeSports();
        remember();
        atHome = false;
        ++generation;
        grid = null;
        channelList = null;
        LinearLayout column = scroll();
        Premium.attachSettings(this, column);
        column.addView(text("Configurações", 26));
        button(column, "Preferências e avatar do acesso", () -> FeatureSettings.show(this, api));
        button(column, "Modo leve", () -> LightMode.choose(this, () -> open("home")));
        button(column, "Sua tela inicial", () -> HomePreferences.settings(this, api, () -> open("home")));
        button(column, "Modo infantil", () -> KidsMode.settings(this, api, () -> open("home")));
        button(column, "Sincronizar perfis agora", () -> ProfileSync.manual(this, api));
        button(column, "Avisos de esportes", () -> SportsAlerts.settings(this, api));
        button(column, "Enviar diagnóstico ao painel", () -> SupportReports.manual(this, api));
        button(column, "Controle parental / PIN", () -> ParentGate.settings(this, api));
        button(column, "MAC / QR de ativação", () -> MacQr.show(this, api));
        button(column, "Diagnóstico", () -> Diagnostics.show(this, null));
        button(column, "Modo TV / celular", () -> DeviceLayout.choose(this));
        // The cinema theme stores the TV layout preference and restarts through MainActivity with
        // CLEAR_TOP, then finishes. Any other theme redraws this settings screen.
        button(column, "Tema do aplicativo: " + ThemeOptions.name(this), () -> ThemeOptions.choose(this, () -> {
            if (Ninja.phoneTheme(this)) return;
            if (ThemeOptions.cinema(this)) {
                getSharedPreferences("five_options", Context.MODE_PRIVATE).edit().putString("layout", "tv").putInt("layout_policy", 141).commit();
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            } else settings();
        }));
        button(column, "Favoritos", () -> history("favorites"));
        button(column, "Recentes", () -> history("recent"));
        // Clears the navigation cache, the catalogue store and cached images, then reloads home.
        button(column, "Atualizar conteúdo / limpar cache", () -> { CatalogStore store = this.store; NavigationReady.clear(this); store.clear(); Ui.clearImages(this); open("home"); });
        button(column, "Verificar atualização do aplicativo", () -> Ui.IO.execute(() -> {
            try {
                JSONObject loaded = api.call("config", null, null).getJSONObject("config");
                // readConfig runs first and may set forced, which shows its own dialog. Only
                // without it does a higher version_code start an optional update or show the
                // up-to-date toast.
                main.post(() -> { readConfig(loaded); if (!forced && loaded.optInt("version_code") > BuildInfo.code(this)) ApkUpdater.start(this, loaded, false); else if (!forced) Toast.makeText(this, "Você está na versão mais recente.", Toast.LENGTH_SHORT).show(); });
            } catch (Exception error) { main.post(() -> Toast.makeText(this, Ui.failure(error), Toast.LENGTH_SHORT).show()); }
        }));
        button(column, "Créditos das imagens e do elenco", () -> ImageCredits.show(this));
        // An empty support_url gets a toast; a URL no app can open is caught and reported.
        button(column, "Suporte", () -> { String support = config.optString("support_url"); if (support.isEmpty()) Toast.makeText(this, "Suporte ainda não configurado.", Toast.LENGTH_SHORT).show(); else try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(support))); } catch (Exception error) { Toast.makeText(this, "Não foi possível abrir o suporte.", Toast.LENGTH_SHORT).show(); } });
        button(column, "Sair do perfil", () -> KidsMode.exit(this, api, () -> access.leave()));
        RetroEntry.phone(this, column);
        LetterSize.settings(this);
        ChannelMode.settings(this);
    }

    /**
     * Lists favourite or recent entries. Series open their detail page and everything else goes
     * straight to playback.
     */
    private void history(String type) {
        LinearLayout column = scroll();
        column.addView(text(type.equals("favorites") ? "Favoritos" : "Recentes", 24));
        for (JSONObject entry : Content.list(history.read(type))) {
            JSONObject media = entry.optJSONObject("item"); if (media == null) continue; String mediaKind = entry.optString("kind");
            button(column, media.optString("name"), () -> { if (mediaKind.equals("series")) detail(media, mediaKind); else play(media, mediaKind, null); });
        }
    }

    /**
     * Closes and forgets the sports screen; called before any other screen is drawn.
     */
    private void closeSports() {
        if (sportsScreen != null) { sportsScreen.close(); sportsScreen = null; }
    }

    /**
     * The sports screen polls the supplier to check it is still current: same token, still in the
     * shell, still on sports and no forced update.
     */
    private void drawSports() {
        int token = generation;
        sportsScreen = new SportsScreen(this, body, api, 0,
            () -> valid(token) && inShell && kind.equals("sports") && !forced,
            channel -> play(channel.selected(), "live", channel));
        sportsScreen.resume();
    }

    /**
     * The return scope is stored. If the activity is not active yet, onResume calls
     * returnFromMovie.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (PlaybackNavigation.movie(request, result, data)) {
            movieReturnScope = data.getStringExtra("playback_return_scope");
            if (active) returnFromMovie();
        }
    }

    private String movieReturnScope = "";

    /**
     * The scope is consumed once. A return from a different access, or during a forced update, is
     * ignored. If the film catalogue is still loaded it is redrawn from memory, and generation is
     * incremented to cancel pending loads such as a detail page. Otherwise the film section is
     * opened unfiltered.
     */
    private void returnFromMovie() {
        if (movieReturnScope == null || movieReturnScope.isEmpty() || !inShell) return;
        String scope = movieReturnScope;
        movieReturnScope = "";
        if (forced || !PlaybackNavigation.sameAccess(api, scope)) return;
        detailVisible = false;
        if (kind.equals("vod") && catalogueKind.equals("vod") && !items.isEmpty()) {
            ++generation;
            drawCatalogue(catalogueGroups);
            grid.requestFocus();
            return;
        }
        category = "";
        term = "";
        open("vod");
    }

    /**
     * A redirected instance only notifies Premium. Otherwise access resumes unless an update is
     * forced, and the heartbeat restarts when the shell is showing.
     */
    @Override public void onResume() {
        super.onResume();
        if (redirected) { Premium.resume(this); return; }
        active = true;
        BackPressSequence.reset();
        if (inShell) Enhancements.resume(this, api);
        if (sportsScreen != null) sportsScreen.resume();
        ApkUpdater.resumeInstall(this);
        if (access != null && !forced) access.resume();
        returnFromMovie();
        if (inShell) { main.removeCallbacks(heartbeat); main.post(heartbeat); }
        Premium.resume(this);
    }

    /**
     * Marks the activity inactive so pending results are dropped, saves scroll state, and stops
     * access polling and the heartbeat.
     */
    @Override public void onPause() {
        ExpiryNotice.pause(this);
        Enhancements.pause(this);
        active = false;
        if (sportsScreen != null) sportsScreen.pause();
        remember();
        if (access != null) access.pause();
        main.removeCallbacks(heartbeat);
        super.onPause();
    }

    /**
     * closed plus removeCallbacksAndMessages(null) stop any posted UI work from touching this
     * activity after destruction.
     */
    @Override public void onDestroy() {
        ExpiryNotice.dispose(this);
        StartupReady.cancel(this);
        ScreenMotion.dispose(this);
        TrialAccess.dismiss(this);
        Enhancements.pause(this);
        closeSports();
        closed = true;
        if (access != null) access.close();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Back is offered to the login and startup helpers first. On the profile chooser it returns to
     * the current access. In the shell, a detail page returns to its section (films when opened
     * from home), other sections return home, and home asks to exit.
     */
    @Override public void onBackPressed() {
        if (LoginNavigation.back(this)) return;
        if (StartupReady.back(this)) return;
        BackPressSequence.reset();
        if (ScreenMotion.closing(this)) return;
        if (profiles && access.canReturn()) { access.continueCurrent(); return; }
        if (inShell && detailVisible) { open(kind.equals("home") ? "vod" : kind); return; }
        if (inShell && !atHome) { open("home"); return; }
        ScreenMotion.requestExit(this, root, () -> {});
    }

    /**
     * LoginNavigation may consume keys for the login screens before normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (LoginNavigation.key(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every 15000 ms while resumed in the shell, a heartbeat call refreshes the session expiry and
     * config. The result is applied only if the session token is unchanged. Status 401, 403 or 409
     * asks the access manager to reconnect. The next run is scheduled whatever the outcome, and
     * the check at the top ends the chain when inactive.
     */
    private final Runnable heartbeat = new Runnable() {
        public void run() {
            if (!active || !inShell || closed) return;
            ApiClient attempt = api.snapshot();
            Ui.IO.execute(() -> {
                try {
                    JSONObject result = attempt.call("heartbeat", null, null);
                    main.post(() -> {
                        if (!active || closed || api.session == null || !api.session.token.equals(attempt.session.token)) return;
                        api.session.expires = result.optLong("expires_at", api.session.expires);
                        api.save();
                        readConfig(result.optJSONObject("config"));
                    });
                } catch (Exception error) {
                    if (error instanceof ApiClient.Failure) {
                        int code = ((ApiClient.Failure) error).status;
                        if (code == 401 || code == 403 || code == 409)
                            main.post(() -> { if (active && !closed) access.reconnect(); });
                    }
                }
            });
            main.postDelayed(this, 15000);
        }
    };

    /**
     * Reads items directly, so nextPage's notifyDataSetChanged shows appended titles. Recycled
     * PosterCards are reused, with child 0 as the cover and child 1 as the two-line title.
     */
    private final class PosterAdapter extends BaseAdapter {
        public int getCount() { return items.size(); }
        public Object getItem(int index) { return items.get(index); }
        public long getItemId(int index) { return index; }
        public View getView(int index, View convert, ViewGroup parent) {
            PosterCard card;
            if (convert instanceof PosterCard) card = (PosterCard) convert;
            else {
                card = new PosterCard(PhoneActivity.this, Ui.dp(PhoneActivity.this, 40));
                card.grid();
                ImageView image = new ImageView(PhoneActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setBackgroundColor(Color.BLACK);
                card.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
                TextView label = text("", 14);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(label, new LinearLayout.LayoutParams(-1, Ui.dp(PhoneActivity.this, 40)));
                card.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            }
            JSONObject item = items.get(index);
            Ui.image((ImageView) card.getChildAt(0), Content.cover(item));
            ((TextView) card.getChildAt(1)).setText(item.optString("name"));
            return card;
        }
    }

    /**
     * Holds the list filtered when the screen was drawn. Recycled rows keep child 0 as the icon,
     * showing the selected variant's cover, and child 1 as the family name.
     */
    private final class ChannelAdapter extends BaseAdapter {
        final List<Content.Channel> list;
        ChannelAdapter(List<Content.Channel> list) { this.list = list; }
        public int getCount() { return list.size(); }
        public Object getItem(int index) { return list.get(index); }
        public long getItemId(int index) { return index; }
        public View getView(int index, View convert, ViewGroup parent) {
            LinearLayout row;
            if (convert instanceof LinearLayout) row = (LinearLayout) convert;
            else {
                row = Ui.row(PhoneActivity.this); Ui.pad(row, 10);
                row.setBackground(Ui.focus(PhoneActivity.this));
                ImageView icon = new ImageView(PhoneActivity.this); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(PhoneActivity.this, 48), Ui.dp(PhoneActivity.this, 45)));
                TextView label = text("", 17); label.setMaxLines(2);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.leftMargin = Ui.dp(PhoneActivity.this, 12);
                row.addView(label, params);
                row.setLayoutParams(new AbsListView.LayoutParams(-1, Ui.dp(PhoneActivity.this, 74)));
            }
            Content.Channel channel = list.get(index);
            Ui.image((ImageView) row.getChildAt(0), Content.cover(channel.selected()));
            ((TextView) row.getChildAt(1)).setText(channel.name);
            return row;
        }
    }
}
