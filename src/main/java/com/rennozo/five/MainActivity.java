/*
 * Main TV-layout screen. It first runs the access flow of activation, manual login and profile
 * choice, all driven by an AccessManager listener. Once access is ready it builds a shell with a
 * side navigation column over a body frame, and draws the home, live channels, sports, movie and
 * series catalogues, and settings into that frame. Network and catalogue work runs on Ui.IO and
 * returns through the main Handler. Every screen change increments `generation`, and each async
 * callback checks the value it captured through valid(), so results for a screen that has since
 * been replaced are dropped. Catalogue lists and detail responses are cached in synchronized maps
 * that are filled only while the profile scope is unchanged. Playback runs in a separate activity
 * started from launchPlayer. The lifecycle methods start and stop the heartbeat, the live clock
 * and the live preview.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity instance owns all screen state. Every field below is read and written on the main
 * thread, except the three cache maps, which worker threads reach under their own locks.
 */
public final class MainActivity extends Activity {
    private AccessManager access;
    private CatalogStore store;
    private FrameLayout root, body, navigation;
    private TextView activationStatus, activationMac, deviceIdentity, status, account, epg, previewTitle, liveClock;
    private EditText loginUser, loginPass;
    private Button loginButton, previewQuality;
    private LoginScreens.Form authForm;
    private FittedVideoView previewView;
    private SurfaceView surface;
    private ExoPlayer preview;
    private LivePlayback previewPlayback;
    private LinearLayout epgList;
    private CinemaScreens cinema;
    private Content.History history;
    private AlertDialog requiredDialog;
    /**
     * Set when onCreate hands off to PhoneActivity. In that case api, store and access are never
     * created, so onResume and onPause return early on this flag.
     */
    private boolean redirected = false;
    private Runnable closeLiveGroups;
    private AbsListView savedList;
    private String savedListKey = "";
    /**
     * Saved scroll and selection states of list views, keyed by strings such as
     * "live:<category>:<search>" or "grid:<tab>:<category>:<term>". rememberList writes them,
     * restoreList reads them, and only resetContent empties them.
     */
    private final Map<String, Parcelable> listStates = new HashMap<>();
    private SportsScreen sportsScreen;
    private boolean activationVisible = false, profilesVisible = false, authenticating = false;
    /**
     * Concatenation of the profile list, message, device key, session profile and avatar revision
     * from the last profile screen drawn. showProfiles compares it so an identical refresh does
     * not rebuild the screen and lose focus.
     */
    private String profileSignature = "";

    private ApiClient api;
    /**
     * Last panel config accepted by readConfig. It supplies min_version_code, version_name, the
     * home warning message and support_url.
     */
    private JSONObject config = new JSONObject();
    private JSONObject homeHighlights = new JSONObject();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Item lists per catalogue type ("vod", "series", "live"). The next map holds category lists
     * per type. Both are filled from worker threads, so every access locks the map itself.
     */
    private final Map<String, List<JSONObject>> catalogue = new HashMap<>();
    private final Map<String, List<JSONObject>> categories = new HashMap<>();
    private final Map<String, ImageButton> navButtons = new LinkedHashMap<>();
    /**
     * Pending delayed runnables. Each is removed from the handler before it is replaced or when
     * the screen changes.
     */
    private Runnable heroDelay, channelDelay;
    /**
     * `generation` is incremented on every screen change or reset, and async work compares the
     * value it captured via valid(). `heroSequence` is a finer counter bumped on each hero focus
     * change, so only the latest focused item's details are applied.
     */
    private int generation = 0, heroSequence = 0;
    private boolean destroyed = false, inShell = false, forceUpdate = false, active = false;
    /**
     * liveCategory is "*" for all channels, "-fav" or "-recent" for local history, or a server
     * category id. homeSort and homeKind hold the chip choices on the classic home screen.
     */
    private String current = "Início", liveCategory = "*", liveSearch = "", detailSeason = "", homeSort = "Popular", homeKind = "vod";
    private List<Content.Channel> visibleChannels = new ArrayList<>();
    private Content.Channel selectedChannel;
    private JSONObject detailItem, detailData;
    /**
     * epgDay holds a yyyy-MM-dd key and stays empty until drawLive first sets it to today.
     * movieReturnScope holds the scope returned by the player, and returnFromMovie consumes it.
     */
    private String detailKind, epgDay = "", movieReturnScope = "";
    /**
     * Set by returnFromMovie so that the next restoreList call on the Films tab moves focus into
     * the grid once.
     */
    private boolean movieGridFocus = false;
    private boolean episodesVisible = false;
    /**
     * Per-tab category id and search term. They survive tab switches and are lost only on process
     * restart.
     */
    private final Map<String, String> catalogueSelection = new HashMap<>();
    private final Map<String, String> catalogueTerms = new HashMap<>();
    /**
     * Responses from series_info and vod_info, keyed "<scope>:<kind>:<id>". info() empties the
     * whole map once it holds more than 60 entries.
     */
    private final Map<String, JSONObject> detailCache = new HashMap<>();
    /**
     * Quality mode, source id and format of the last preview, remembered by releasePreview under
     * previewKey. startPreview reuses them only when the same channel key is previewed again.
     */
    private String previewMode = "AUTO", previewSource = "", previewFormat = "", previewKey = "";
    /**
     * elapsedRealtime of the last EPG request. liveTime reloads the guide only when 30 s have
     * passed since then.
     */
    private long lastEpgRefresh = 0L;
    private boolean liveGroupsOpen = false;
    /**
     * Key of the channel clicked once in the list. A second click on the same key, while its
     * preview exists, opens full-screen playback.
     */
    private String confirmedChannel = "";

    /**
     * Clock and guide ticker for the Channels tab. It stops rescheduling itself as soon as the
     * tab, the shell or the activity is gone, so drawLive and onResume must post it again.
     */
    private final Runnable liveTime = new Runnable() {
        @Override public void run() {
            if (destroyed || !inShell || !current.equals("Canais")) return;
            if (liveClock != null) liveClock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            // Example: with lastEpgRefresh at 100000 ms, a tick at 125000 ms skips (25000 <
            // 30000), and a tick at 130000 ms or later reloads the guide.
            if (selectedChannel != null && SystemClock.elapsedRealtime() - lastEpgRefresh >= 30000L) loadEpg();
            main.postDelayed(this, 30000L);
        }
    };

    /**
     * Session keep-alive every 15 s while the shell is shown, the activity is active and a session
     * exists. It returns without rescheduling when any of these fails, which is why onResume and
     * showShell post it again.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (!inShell || destroyed || !active || api.session == null) return;
            // The call runs on the client returned by api.snapshot(), and the session token is
            // captured now. A reply is applied only if the live session still carries the same
            // token, so a profile switch during the request ignores it.
            ApiClient client = api.snapshot(); String token = client.session.token; Ui.IO.execute(() -> {
                try { JSONObject data = client.call("heartbeat", null, null); main.post(() -> {
                    if (!active || destroyed || !inShell || api.session == null || !api.session.token.equals(token)) return;
                    // Each optLong or optString uses the current value as its fallback, so fields
                    // missing from the reply leave the session unchanged. api.save() then persists
                    // it, and the nested config goes through readConfig, which ignores null.
                    api.session.expires = data.optLong("expires_at", api.session.expires);
                    api.session.base = data.optString("base_url", api.session.base);
                    api.session.serverName = data.optString("server_name", api.session.serverName);
                    api.save(); readConfig(data.optJSONObject("config")); updateAccount();
                }); } catch (Exception e) { main.post(() -> {
                    // Only HTTP-style failures with status 401, 403 or 409 trigger
                    // access.reconnect(). Other errors are ignored and the next beat simply tries
                    // again.
                    if (active && !destroyed && inShell && api.session != null && api.session.token.equals(token) && e instanceof ApiClient.Failure) {
                        int status = ((ApiClient.Failure) e).status;
                        if (status == 401 || status == 403 || status == 409) access.reconnect();
                    }
                }); }
            }); main.postDelayed(this, 15000L);
        }
    };

    /**
     * The helpers are installed first so they also see the phone redirect. Window flags, the API
     * client, the store and the access manager are set up only for the TV layout.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        YouTubeEntry.install(this);
        ExpiryNotice.begin(this, saved);
        ChannelMode.bind(this);
        LetterSize.attach(this);
        // The phone layout copies any launch extras to PhoneActivity and finishes. Returning here
        // leaves api and access null, which the redirected flag accounts for in onResume and
        // onPause.
        if (DeviceLayout.phone(this)) {
            redirected = true;
            Intent phone = new Intent(this, PhoneActivity.class);
            if (getIntent().getExtras() != null) phone.putExtras(getIntent().getExtras());
            startActivity(phone);
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky fullscreen with hidden navigation and status bars.
        getWindow().getDecorView().setSystemUiVisibility(5894);
        // Order matters: store and access both take the api instance, and showActivation reads
        // api.mac() and access, so it must come last.
        api = new ApiClient(this);
        store = new CatalogStore(this, api);
        access = new AccessManager(api, accessListener());
        showActivation("Conectando ao painel…");
    }

    /**
     * Maps the AccessManager callbacks onto this activity's screens. Each callback replaces the
     * body, except loginError, which only re-enables the form.
     */
    private AccessManager.Listener accessListener() {
        return new AccessManager.Listener() {
            // Returning false after access.pause() tells the manager not to continue while an
            // update is required. The required-update dialog has already been requested by
            // readConfig.
            @Override public boolean config(JSONObject data) {
                readConfig(data);
                if (forceUpdate) {
                    access.pause();
                    return false;
                }
                return true;
            }
            @Override public void waiting(String message) { showActivation(message); }
            @Override public void profiles(JSONArray list, String message) { showProfiles(list, message); }
            @Override public void loading(String message) { accessLoading(message); }
            @Override public void loginNeeded(String message) { showLogin(message); }
            @Override public void loginError(String message) {
                authenticating = false;
                if (loginButton != null) loginButton.setEnabled(true);
                if (status != null) status.setText(message);
            }
            // resetContent runs before showShell so caches and selections from a previous profile
            // are dropped. returnFromMovie runs after it, so a pending return from the player can
            // open the Films tab in the new shell.
            @Override public void ready() {
                authenticating = false;
                resetContent();
                showShell();
                returnFromMovie();
            }
        };
    }

    /**
     * setIntent makes later getIntent calls see the new extras. Sports reminders are consumed only
     * when the shell exists, because opening one switches tabs.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (api != null && inShell) SportsAlerts.consume(this, api, this::openSportsReminder);
    }

    /**
     * True only while the activity is alive and no screen change has happened since `token` was
     * captured. Example: a load started at generation 5 is dropped if openTab has moved it to 6.
     */
    private boolean valid(int token) { return !destroyed && !isFinishing() && token == generation; }
    /**
     * Adds a 1-pixel-wide spacer whose height is `dp` converted by Ui.dp.
     */
    private void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, Ui.dp(this, dp))); }

    /**
     * Rebuilds the access root and the manual login form. The three callbacks after login return
     * to activation (redrawing it and retrying), open profile choice, or return to activation and
     * retry without redrawing. The form widgets are kept in fields because login() and the
     * loginError callback update them.
     */
    private void showLogin(String message) {
        StartupReady.cancel(this);
        accessRoot();
        activationVisible = false; profilesVisible = false; authenticating = false;
        access.loginPage();
        authForm = LoginScreens.manual(this, body, api, message, false,
                this::login, () -> { access.activationPage(); showActivation("Aguardando ativação…"); access.retry(); },
                () -> access.choosePage(), () -> { access.activationPage(); access.retry(); });
        loginUser = authForm.user;
        loginPass = authForm.password;
        loginButton = authForm.submit;
        status = authForm.status;
    }

    /**
     * Ignored while an update is forced or a login is already in flight. Empty fields only show a
     * hint. Otherwise the button stays disabled until the listener's loginError or ready callback
     * clears `authenticating`.
     */
    private void login(String user, String password) {
        StartupReady.cancel(this);
        if (forceUpdate || authenticating) return;
        if (user.isEmpty() || password.isEmpty()) { status.setText("Preencha usuário e senha."); return; }
        authenticating = true; loginButton.setEnabled(false); status.setText("Localizando seu servidor…");
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(loginPass.getWindowToken(), 0);
        access.login(user, password);
    }

    /**
     * Null configs are ignored, because the heartbeat passes optJSONObject("config"), which may be
     * missing. forceUpdate is recomputed each time, so a later config with a lower minimum clears
     * it again.
     */
    private void readConfig(JSONObject nextConfig) {
        if (nextConfig == null) return;
        config = nextConfig;
        // The default of 100 applies when min_version_code is absent. Example: min 120 with build
        // code 110 forces an update, while min 100 with build 110 does not.
        forceUpdate = config.optInt("min_version_code", 100) > BuildInfo.code(this);
        Branding.apply(this, nextConfig);
        // JSONObject.put declares a checked exception, so the wrapper is in a try block. Any
        // failure inside TrialAccess is ignored as well.
        try { TrialAccess.accept(this, new JSONObject().put("config", nextConfig)); }
        catch (Exception ignored) { }
        LoginScreens.Form form = authForm;
        // The login or activation form is refreshed only while outside the shell, because authForm
        // is cleared when the shell is built.
        if (form != null && !inShell) form.refresh();
        // When forced, the preview is stopped before the dialog so no stream keeps playing behind
        // it.
        if (nextConfig.optInt("min_version_code", 100) > BuildInfo.code(this)) {
            forceUpdate = true; releasePreview(); showRequired();
        }
        PlaybackTools.offerUpdate(this);
    }

    /**
     * Shows the blocking update dialog at most once at a time, and not while paused, finishing or
     * while ApkUpdater is already busy. It cannot be cancelled: the only choices are starting the
     * update or finishing the activity.
     */
    private void showRequired() {
        if (!active || isFinishing() || ApkUpdater.isBusy()) return;
        if (requiredDialog != null && requiredDialog.isShowing()) return;
        requiredDialog = new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Atualização necessária")
                .setMessage("Atualize " + Branding.name(this) + " para continuar. Versão " + config.optString("version_name")).setCancelable(false)
                .setPositiveButton("Atualizar", (d, which) -> ApkUpdater.start(this, config, true))
                .setNegativeButton("Sair", (d, which) -> finish()).create();
        requiredDialog.show(); FocusIndicator.dialog(requiredDialog);
    }

    /**
     * Default entry into the shell on the home tab.
     */
    private void showShell() { showShell("Início"); }

    /**
     * Builds the shell. The body fills the root, and the navigation column is added after it so it
     * draws on top. The avatar and brand come first, then one ImageButton per tab in `names`, a
     * search button, explicit focus links, and finally the first tab.
     */
    private void showShell(String firstTab) {
        // authForm is cleared so readConfig stops refreshing a login form that is no longer on
        // screen.
        authForm = null;
        TrialAccess.dismiss(this);
        closeSports();
        activationVisible = false; profilesVisible = false; authenticating = false;
        // A new History is created per shell, so favourites and recents follow the current api
        // profile.
        access.contentPage(); inShell = true; history = new Content.History(this, api);
        root = new FrameLayout(this); root.setBackgroundColor(ThemeOptions.cinema(this) ? -16249575 : Ui.BG); setContentView(root);
        body = new FrameLayout(this); root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        navigation = new FrameLayout(this); root.addView(navigation, new FrameLayout.LayoutParams(Ui.px(this, 76f), -1));
        Button avatar = Ui.tvButton(this, "", 20f);
        avatar.setTypeface(null, Typeface.BOLD); avatar.setTextColor(-10170906); avatar.setBackground(Ui.states(this, 1348293278, 0, 6f, false));
        navigation.addView(avatar, Ui.place(this, 60f, 54f, 8f, 8f));
        Branding.Mark brand = Branding.mark(this, 16, false);
        brand.setPadding(Ui.px(this, 2f), Ui.px(this, 6f), Ui.px(this, 2f), Ui.px(this, 6f));
        navigation.addView(brand, Ui.place(this, 60f, 54f, 8f, 8f));
        avatar.setId(View.generateViewId()); avatar.setContentDescription("Perfis de acesso");
        avatar.setOnClickListener(v -> KidsMode.exit(this, api, () -> access.choosePage()));
        // The tab names double as keys for navButtons and as the `current` values that openTab
        // compares against. The icon arrays below must keep the same index order.
        String[] names = {"Início", "Canais", "Esportes", "Filmes", "Séries", "Novelas", "Ajustes"};
        int[] cinemaIcons = {R.drawable.cinema_nav_home, R.drawable.cinema_nav_live, R.drawable.tv_nav_sports, R.drawable.cinema_nav_films, R.drawable.cinema_nav_series, R.drawable.cinema_nav_novels, R.drawable.tv_nav_setting};
        int[] originalIcons = {R.drawable.tv_nav_home, R.drawable.tv_nav_tv, R.drawable.tv_nav_sports, R.drawable.tv_nav_films, R.drawable.tv_nav_series, R.drawable.tv_nav_novels, R.drawable.tv_nav_setting};
        int[] icons = ThemeOptions.cinema(this) ? cinemaIcons : originalIcons; navButtons.clear();
        for (int i = 0; i < names.length; i++) {
            final String name = names[i]; ImageButton button = new ImageButton(this); button.setImageResource(icons[i]); button.setScaleType(ImageView.ScaleType.FIT_CENTER); button.setPadding(0, 0, 0, 0);
            button.setBackground(ThemeOptions.cinema(this) ? ThemeOptions.navigation(this) : Ui.states(this, -2141239112, 0, 5f, true));
            button.setContentDescription(name); button.setId(View.generateViewId());
            if (ThemeOptions.cinema(this)) {
                int pad = Ui.px(this, 9f); button.setPadding(pad, pad, pad, pad);
                button.setImageTintList(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_focused}, {}}, new int[]{-1, -1, -4801595}));
            }
            // The last Ui.place value is i*63+180 in cinema theme, with 651 for the settings
            // button, and i*60+200 otherwise. Example for i=2: 306 in cinema theme, 320 otherwise.
            navigation.addView(button, Ui.place(this, 44f, 44f, 16f, ThemeOptions.cinema(this) ? i == 6 ? 651 : i * 63 + 180 : i * 60 + 200)); navButtons.put(name, button);
            button.setOnClickListener(v -> openTab(name));
        }
        ImageButton search = new ImageButton(this); search.setImageResource(android.R.drawable.ic_menu_search); search.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        search.setBackground(Ui.states(this, -2141239112, 0, 5f, true)); search.setContentDescription("Buscar canais, filmes e séries"); search.setId(View.generateViewId());
        search.setOnClickListener(v -> globalSearch()); navigation.addView(search, Ui.place(this, 44f, 44f, 16f, 82f));
        ImageButton homeButton = navButtons.get("Início"); ImageButton settingsButton = navButtons.get("Ajustes");
        // Focus wraps around the column: avatar down to search, search down to home, and settings
        // down back to avatar, with the matching up links.
        avatar.setNextFocusDownId(search.getId()); search.setNextFocusUpId(avatar.getId()); search.setNextFocusDownId(homeButton.getId());
        avatar.setNextFocusUpId(settingsButton.getId()); homeButton.setNextFocusUpId(search.getId()); settingsButton.setNextFocusDownId(avatar.getId());
        // Dream theme hides every tab button except home and re-adds home at its own place, with
        // focus pinned to itself.
        if (ThemeOptions.dream(this)) {
            avatar.setVisibility(View.GONE); brand.setVisibility(View.GONE);
            for (Map.Entry<String, ImageButton> entry : navButtons.entrySet()) {
                if (!entry.getKey().equals("Início")) entry.getValue().setVisibility(View.GONE);
            }
            homeButton.setBackground(DreamScreens.circle()); navigation.removeView(homeButton);
            navigation.addView(homeButton, Ui.place(this, 48f, 48f, 14f, 14f));
            homeButton.setNextFocusUpId(homeButton.getId()); homeButton.setNextFocusDownId(-1);
        }
        // CinemaScreens exists only in cinema theme. Other methods test `cinema != null` to choose
        // between cinema rendering and the classic layouts in this class.
        cinema = ThemeOptions.cinema(this) ? new CinemaScreens(this, body, history, api, cinemaActions()) : null;
        openTab(firstTab);
        Enhancements.resume(this, api);
        SportsAlerts.consume(this, api, this::openSportsReminder);
        // The heartbeat is removed before posting so rebuilding the shell never leaves two beat
        // loops running.
        main.removeCallbacks(heartbeat); main.post(heartbeat); Ninja.shell(this); Flix26.shell(this);
    }

    /**
     * Rebuilds the whole shell on the current tab after a theme change. The list state is saved
     * first so restoreList can put the scroll position back.
     */
    private void applyTheme() {
        String tab = current; rememberList(); showShell(tab);
    }

    /**
     * Callbacks through which CinemaScreens reads and changes this activity's state: details, tab
     * switches, playback, the season choice, per-tab category and term, and list state.
     */
    private CinemaScreens.Actions cinemaActions() {
        return new CinemaScreens.Actions() {
            @Override public void detail(JSONObject item, String kind) { MainActivity.this.detail(item, kind); }
            @Override public void tab(String tab) { openTab(tab); }
            // A negative position means no explicit start point, so play() looks up history and
            // may ask whether to resume. Otherwise playback starts exactly at the given position.
            @Override public void play(JSONObject item, String kind, long position) { if (position < 0) MainActivity.this.play(item, kind); else startPlayer(item, kind, position, null); }
            @Override public void watch(JSONObject item, String kind, JSONObject data, boolean resume) { cinemaWatch(item, kind, data, resume); }
            // Sets the detail fields before drawing, so launchPlayer can build the episode queue
            // from detailData and back navigation returns to this series.
            @Override public void episodes(JSONObject item, JSONObject data) { detailItem = item; detailKind = "series"; detailData = data; episodeScreen(item, data); }
            @Override public String season() { return detailSeason; }
            @Override public void season(String season) { detailSeason = season; }
            @Override public void enrich(JSONObject item, String kind, CinemaScreens.Ready ready) { cinemaInfo(item, kind, ready); }
            @Override public void list(AbsListView list, String key) { restoreList(list, key); }
            @Override public void remember() { rememberList(); }
            // Tabs without a stored choice open on "-recent" in cinema screens. The classic
            // drawCatalogue falls back to "*" instead.
            @Override public String category(String tab) { return catalogueSelection.containsKey(tab) ? catalogueSelection.get(tab) : "-recent"; }
            @Override public String term(String tab) { return catalogueTerms.containsKey(tab) ? catalogueTerms.get(tab) : ""; }
            @Override public void selection(String tab, String category, String term) {
                catalogueSelection.put(tab, category);
                catalogueTerms.put(tab, term);
            }
            // Clears the store and all three memory caches, then reopens the tab so its data is
            // fetched again.
            @Override public void refresh(String tab) {
                store.clear();
                synchronized (catalogue) { catalogue.clear(); }
                synchronized (categories) { categories.clear(); }
                synchronized (detailCache) { detailCache.clear(); }
                openTab(tab);
            }
        };
    }

    /**
     * Debounced detail lookup for cinema hero panels. Each call cancels the pending lookup, bumps
     * heroSequence and waits 220 ms, so rapid focus moves only fetch the item that is still
     * focused. Failures are ignored.
     */
    private void cinemaInfo(JSONObject item, String kind, CinemaScreens.Ready ready) {
        int token = generation, sequence = ++heroSequence; if (heroDelay != null) main.removeCallbacks(heroDelay);
        heroDelay = () -> Ui.IO.execute(() -> {
            try {
                JSONObject details = info(kind, item); main.post(() -> {
                    if (valid(token) && sequence == heroSequence && cinema != null) ready.accept(details);
                });
            } catch (Exception ignored) { }
        });
        main.postDelayed(heroDelay, 220);
    }

    /**
     * Starts playback from a cinema screen. Series need episodes: when the data has no seasons and
     * no "info", full info is fetched behind an overlay and this method runs again once. Data that
     * already has "info" but no seasons only shows a toast.
     */
    private void cinemaWatch(JSONObject item, String kind, JSONObject data, boolean resume) {
        if (kind.equals("series")) {
            Map<String, JSONArray> seasons = MediaData.seasons(data);
            if (seasons.isEmpty()) {
                if (!data.has("info")) {
                    int token = generation;
                    // The root is captured so the overlay is removed from the same frame even if
                    // the shell is rebuilt meanwhile. The toast or retry happens only while the
                    // token is still valid.
                    FrameLayout root = this.root;
                    FrameLayout wait = Ui.loadingPanel(this, "Carregando episódios…");
                    wait.setBackgroundColor(-536343271);
                    root.addView(wait, new FrameLayout.LayoutParams(-1, -1));
                    Ui.IO.execute(() -> {
                        try {
                            JSONObject full = info(kind, item);
                            main.post(() -> {
                                root.removeView(wait);
                                if (valid(token)) {
                                    if (MediaData.seasons(full).isEmpty()) Toast.makeText(this, "O servidor não informou episódios.", Toast.LENGTH_SHORT).show();
                                    else cinemaWatch(item, kind, full, resume);
                                }
                            });
                        } catch (Exception ex) {
                            main.post(() -> {
                                root.removeView(wait);
                                if (valid(token)) Toast.makeText(this, Ui.failure(ex), Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                } else Toast.makeText(this, "O servidor não informou episódios.", Toast.LENGTH_SHORT).show();
                return;
            }
            // With a detail screen open, its fields are updated so launchPlayer builds the queue
            // from detailData. Otherwise the episode queue is saved here directly.
            if (detailItem != null) { detailItem = item; detailKind = kind; detailData = data; }
            else EpisodeQueue.save(this, api, item, data);
            // Resuming picks the saved episode and position. Otherwise playback starts at the
            // first episode of the first season key in the map's order.
            JSONObject resumed = resume ? MediaData.resume(history, item) : null;
            if (resumed != null) startPlayer(resumed.optJSONObject("item"), "episode", resumed.optLong("position"), null);
            else { String season = seasons.keySet().iterator().next(); JSONObject first = seasons.get(season).optJSONObject(0);
                if (first != null) startPlayer(MediaData.episode(first, item, season, 0), "episode", 0L, null); }
        } else {
            // The container extension from movie_data is copied onto the item, falling back to the
            // item's own value and then "mp4", because launchPlayer only forwards fields found on
            // the item.
            JSONObject movieData = data.optJSONObject("movie_data");
            if (movieData != null) try { item.put("container_extension", movieData.optString("container_extension", item.optString("container_extension", "mp4"))); } catch (Exception ignored) { }
            if (resume) startPlayer(item, kind, history.position(kind, Content.id(item, kind)), null);
            else play(item, kind);
        }
    }

    /**
     * Shows the session's account data. expires_at is in seconds, so it is multiplied by 1000
     * before formatting, and a value of 0 or less is shown as not informed.
     */
    private void accountInfo() {
        if (api.session == null) return;
        String expiration = api.session.expires > 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(api.session.expires * 1000L)) : "Não informado";
        new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle(Branding.name(this) + " · Seu acesso")
                .setMessage("Perfil: " + api.session.profileName + "\nUsuário: " + api.session.user + "\nMAC: " + api.mac()
                        + "\nCódigo: " + api.session.deviceKey + "\nVencimento: " + expiration + "\nServidor: " + api.session.serverName
                        + "\nVersão: " + BuildInfo.version(this))
                .setPositiveButton("Fechar", null).show();
    }

    /**
     * The account label may not exist on the current layout, so it is null-checked.
     */
    private void updateAccount() { if (account != null && api.session != null) account.setText(api.session.user + "   ·   Código " + api.session.deviceKey); }

    /**
     * Central tab switch. A closing exit animation or a forced update stops it early. Otherwise it
     * saves list state, invalidates pending async work, stops preview and timers, clears detail
     * state and the body, updates the navigation look, then draws the tab.
     */
    private void openTab(String tab) {
        Flix26.route(this, tab);
        StartupReady.route(this, tab);
        if (ScreenMotion.closing(this)) { Ninja.shell(this); Flix26.shell(this); return; }
        closeSports();
        // savedList is cleared after saving, so a list from the old tab cannot overwrite the new
        // tab's state later.
        rememberList(); savedList = null;
        if (forceUpdate) { showRequired(); Ninja.shell(this); Flix26.shell(this); return; }
        synchronized (catalogue) {
            String keep = tab.equals("Canais") ? "live" : tab.equals("Filmes") ? "vod" : tab.equals("Séries") || tab.equals("Novelas") ? "series" : "";
            for (String key : catalogue.keySet()) if (!key.equals(keep)) { }
        }
        // Incrementing generation makes every in-flight load of the previous screen fail valid().
        // Pending hero and channel runnables are also removed, so none fire into the new body.
        generation++; heroSequence++; if (heroDelay != null) main.removeCallbacks(heroDelay);
        if (channelDelay != null) main.removeCallbacks(channelDelay); main.removeCallbacks(liveTime); closeLiveGroups = null; liveGroupsOpen = false; releasePreview();
        current = tab; detailItem = null; detailData = null; episodesVisible = false; body.removeAllViews();
        // Dream theme hides the navigation on home only. The background is transparent on home and
        // in dream theme, and solid on every other tab.
        navigation.setVisibility(ThemeOptions.dream(this) && tab.equals("Início") ? View.GONE : View.VISIBLE);
        navigation.setBackgroundColor(ThemeOptions.dream(this) || tab.equals("Início") ? 0 : ThemeOptions.cinema(this) ? -16249575 : Ui.BG);
        for (Map.Entry<String, ImageButton> entry : navButtons.entrySet()) entry.getValue().setSelected(entry.getKey().equals(tab));
        // Any name that is not one of the six listed tabs falls through to settings().
        if (tab.equals("Início")) { home(); ScreenMotion.enter(body); }
        else if (tab.equals("Canais")) live(); else if (tab.equals("Esportes")) drawSports();
        else if (tab.equals("Filmes")) catalogue("vod", false); else if (tab.equals("Séries")) catalogue("series", false);
        else if (tab.equals("Novelas")) catalogue("series", true);
        else settings(); Ninja.shell(this); Flix26.shell(this);
    }

    /**
     * Drops everything tied to the current profile: async tokens, heartbeat and clock, preview,
     * catalogue and detail caches, list states, selections and remembered preview settings.
     * accessRoot and the ready callback call it around profile changes.
     */
    private void resetContent() {
        NavigationReady.clear(this);
        closeSports();
        generation++; heroSequence++; main.removeCallbacks(heartbeat); main.removeCallbacks(liveTime); if (heroDelay != null) main.removeCallbacks(heroDelay); if (channelDelay != null) main.removeCallbacks(channelDelay); releasePreview();
        synchronized (catalogue) { catalogue.clear(); } synchronized (categories) { categories.clear(); } synchronized (detailCache) { detailCache.clear(); } listStates.clear(); savedList = null; selectedChannel = null; detailItem = null; detailData = null; episodesVisible = false;
        previewMode = "AUTO"; previewSource = ""; previewFormat = ""; previewKey = ""; confirmedChannel = "";
    }

    /**
     * Replaces the content view with the access layout. inShell becomes false, so the heartbeat
     * and liveTime stop at their guards. The device line shows MAC and device key at the top
     * right.
     */
    private void accessRoot() {
        Enhancements.pause(this);
        TrialAccess.dismiss(this);
        authForm = null; resetContent(); inShell = false;
        root = new FrameLayout(this); root.setBackground(LoginScreens.background()); setContentView(root);
        body = new FrameLayout(this); root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        Branding.Mark brand = Branding.mark(this, 25, false); root.addView(brand, Ui.place(this, 230f, 38f, 38f, 25f));
        deviceIdentity = Ui.tvText(this, "MAC " + api.mac() + "   ·   Código " + api.deviceKey(), 17f, Ui.MUTED);
        deviceIdentity.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Ui.px(this, 700f), Ui.px(this, 36f), Gravity.TOP | Gravity.RIGHT);
        params.topMargin = Ui.px(this, 27f); params.rightMargin = Ui.px(this, 38f); root.addView(deviceIdentity, params);
    }

    /**
     * If the activation screen is already shown, only its status, form and device line are
     * updated. This way repeated waiting messages do not rebuild the screen or move focus.
     */
    private void showActivation(String message) {
        StartupReady.cancel(this);
        if (activationVisible && !inShell && activationStatus != null && authForm != null) {
            activationStatus.setText(message);
            authForm.refresh();
            deviceIdentity.setText("MAC " + api.mac() + "   ·   Código " + api.deviceKey());
            return;
        }
        accessRoot(); activationVisible = true; profilesVisible = false; authenticating = false;
        // The first callback switches to manual login. The second shows a checking message and
        // asks the access manager to retry activation.
        authForm = LoginScreens.activation(this, body, api, message, false,
                () -> showLogin(""),
                () -> { if (activationStatus != null) activationStatus.setText("Verificando ativação…"); access.retry(); });
        activationStatus = authForm.status;
        activationMac = authForm.mac;
    }

    /**
     * `authenticating` stays true during this panel, so login() ignores input until the manager
     * reports a result.
     */
    private void accessLoading(String message) { accessRoot(); activationVisible = false; profilesVisible = false; authenticating = true; body.addView(Ui.loadingPanel(this, message), new FrameLayout.LayoutParams(-1, -1)); }

    /**
     * Draws the profile chooser. If the signature is unchanged and the screen is already visible,
     * only AccessPremium is refreshed. Otherwise the screen is rebuilt, keeping focus on the
     * profile that had it, since each card's tag holds its profile id.
     */
    private void showProfiles(JSONArray profiles, String message) {
        StartupReady.cancel(this);
        ProfileAvatars.importProfiles(this, api, profiles);
        String signature = profiles.toString() + "|" + message + "|" + api.deviceKey() + "|" + (api.session == null ? 0 : api.session.profileId) + "|"
                + ProfileAvatars.revision(this, api);
        if (profilesVisible && signature.equals(profileSignature)) { AccessPremium.profiles(this, profiles); return; }
        // The id of the focused card is read before accessRoot replaces the views. 0 means no
        // profile card had focus.
        View focused = getCurrentFocus(); int focusedProfile = focused != null && focused.getTag() instanceof Integer ? (Integer) focused.getTag() : 0;
        accessRoot(); body.setBackgroundColor(ThemeOptions.cinema(this) ? -16249575 : Ui.BG);
        activationVisible = false; profilesVisible = true; authenticating = false; profileSignature = signature;
        TextView title = Ui.tvText(this, "Escolha seu acesso", 34f, Color.WHITE); title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, Ui.px(this, 52f)); params.topMargin = Ui.px(this, 103f); body.addView(title, params);
        TextView sub = Ui.tvText(this, message.isEmpty() ? "Selecione o perfil que deseja usar." : message, 19f, Ui.MUTED); sub.setGravity(Gravity.CENTER);
        params = new FrameLayout.LayoutParams(-1, Ui.px(this, 56f)); params.topMargin = Ui.px(this, 161f); params.leftMargin = Ui.px(this, 60f); params.rightMargin = Ui.px(this, 60f); body.addView(sub, params);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); params = new FrameLayout.LayoutParams(-1, -1); params.topMargin = Ui.px(this, 231f); params.bottomMargin = Ui.px(this, 152f); body.addView(scroll, params);
        LinearLayout wrap = Ui.column(this); wrap.setGravity(Gravity.CENTER); wrap.setPadding(Ui.px(this, 25f), Ui.px(this, 10f), Ui.px(this, 25f), Ui.px(this, 10f)); scroll.addView(wrap, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout row = null; View firstView = null, storedView = null;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i); if (profile == null) continue; int id = profile.optInt("id"); boolean available = profile.optBoolean("available");
            // A new row starts every third entry. Example: five profiles start rows at i=0 and
            // i=3, giving rows of three and two.
            if (i % 3 == 0) { row = Ui.row(this); row.setGravity(Gravity.CENTER); LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, Ui.px(this, 214f)); rowParams.bottomMargin = Ui.px(this, 18f); wrap.addView(row, rowParams); }
            // Unavailable profiles are shown at half opacity and cannot take focus or clicks. The
            // session's current profile is marked selected.
            FrameLayout card = new FrameLayout(this); card.setBackground(Ui.states(this, Ui.ACCENT, -14608821, 9f, true)); card.setFocusable(available); card.setClickable(available); card.setTag(id); card.setId(View.generateViewId()); card.setAlpha(available ? 1f : .5f); card.setSelected(api.session != null && api.session.profileId == id);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(Ui.px(this, 330f), -1); cardParams.leftMargin = cardParams.rightMargin = Ui.px(this, 10f); row.addView(card, cardParams);
            card.addView(ProfileAvatars.view(this, api, id), Ui.place(this, 80f, 80f, 125f, 12f));
            TextView name = Ui.tvText(this, profile.optString("name"), 23f, Color.WHITE); name.setTypeface(null, Typeface.BOLD); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END); name.setGravity(Gravity.CENTER); card.addView(name, Ui.place(this, 294f, 34f, 18f, 101f));
            TextView server = Ui.tvText(this, profile.optString("server_name") + " · " + profile.optString("username"), 16f, Ui.MUTED); server.setSingleLine(); server.setEllipsize(TextUtils.TruncateAt.END); server.setGravity(Gravity.CENTER); card.addView(server, Ui.place(this, 294f, 28f, 18f, 143f));
            // expires_at is in seconds. A value of 0 shows "Acesso ativo", and unavailable
            // profiles show the server's message instead.
            long expires = profile.optLong("expires_at"); String state = expires > 0 ? "Vence " + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expires * 1000L)) : "Acesso ativo";
            if (!available) state = profile.optString("message", "Indisponível");
            TextView badge = Ui.tvText(this, state, 16f, available ? -7217238 : Ui.MUTED); badge.setGravity(Gravity.CENTER); card.addView(badge, Ui.place(this, 294f, 27f, 18f, 178f));
            card.setContentDescription(profile.optString("name") + ", " + profile.optString("server_name") + ", " + badge.getText());
            card.setOnClickListener(v -> { if (available) access.enter(id); });
            // A long press opens the avatar chooser. Its callback redraws only if the profile
            // screen is still shown.
            card.setOnLongClickListener(v -> { ProfileAvatars.choose(this, api, id, profile.optString("name"), () -> { if (profilesVisible && !isFinishing()) showProfiles(profiles, message); }); return true; });
            if (available && firstView == null) firstView = card;
            // Focus preference: the previously focused profile, else the session's profile when
            // nothing was focused, else the first available card, else the add button.
            if (available && (id == focusedProfile || focusedProfile == 0 && api.session != null && api.session.profileId == id)) storedView = card;
        }
        if (profiles.length() == 0) { TextView waiting = Ui.tvText(this, "Aguardando um acesso ser vinculado ao MAC " + api.mac(), 23f, Ui.MUTED); waiting.setGravity(Gravity.CENTER); wrap.addView(waiting, new LinearLayout.LayoutParams(-1, -2)); }
        LinearLayout actions = Ui.row(this); actions.setGravity(Gravity.CENTER); params = new FrameLayout.LayoutParams(-1, Ui.px(this, 55f), Gravity.BOTTOM); params.bottomMargin = Ui.px(this, 77f); body.addView(actions, params);
        Button add = Ui.tvButton(this, "+ Adicionar acesso", 19f); actions.addView(add, new LinearLayout.LayoutParams(Ui.px(this, 270f), -1));
        // showLogin assigns loginUser and loginPass, so the fields are cleared and focused only
        // after it returns.
        add.setOnClickListener(v -> { showLogin(""); loginUser.setText(""); loginPass.setText(""); loginUser.requestFocus(); });
        if (profiles.length() > 0) { Button avatars = Ui.tvButton(this, "Avatares dos perfis", 19f); LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(Ui.px(this, 240f), -1); avatarParams.leftMargin = Ui.px(this, 18f); actions.addView(avatars, avatarParams); avatars.setOnClickListener(v -> ProfileAvatars.profiles(this, api, profiles, () -> { if (profilesVisible && !isFinishing()) showProfiles(profiles, message); })); }
        // The back-to-current-access button appears only when the access manager reports a current
        // access to return to.
        if (access.canReturn()) { Button back = Ui.tvButton(this, "Voltar ao acesso atual", 19f); LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(Ui.px(this, 280f), -1); params2.leftMargin = Ui.px(this, 18f); actions.addView(back, params2); back.setOnClickListener(v -> access.continueCurrent()); }
        TextView footer = Ui.tvText(this, "Seus perfis são sincronizados automaticamente pelo painel.", 16f, Ui.MUTED); footer.setGravity(Gravity.CENTER); params = new FrameLayout.LayoutParams(-1, Ui.px(this, 30f), Gravity.BOTTOM); params.bottomMargin = Ui.px(this, 27f); body.addView(footer, params);
        if (storedView != null) storedView.requestFocus(); else if (firstView != null) firstView.requestFocus(); else add.requestFocus();
        AccessPremium.profiles(this, profiles);
    }

    /**
     * SectionReady may take over the loading display. Otherwise a full-body loading panel replaces
     * the current content.
     */
    private void loading(String message) {
        if (SectionReady.loading(this, message)) return;
        body.removeAllViews(); body.addView(Ui.loadingPanel(this, message), new FrameLayout.LayoutParams(-1, -1));
    }
    /**
     * Replaces the body with the failure text and a retry button. The button takes focus so a
     * remote can retry at once.
     */
    private void error(Exception ex, Runnable retry) { body.removeAllViews(); LinearLayout box = Ui.column(this); box.setGravity(Gravity.CENTER); Ui.pad(box, 28); TextView message = Ui.text(this, Ui.failure(ex), 16f, Ui.MUTED); message.setGravity(Gravity.CENTER); box.addView(message); gap(box, 18); Button again = Ui.button(this, "Tentar novamente"); box.addView(again); again.setOnClickListener(v -> retry.run()); body.addView(box, new FrameLayout.LayoutParams(-1, -1)); again.requestFocus(); }

    /**
     * Cache-first list load. `filtered` selects the categories map instead of the items map.
     * Cached item lists pass through KidsMode.filter on every read, while cached category lists
     * are returned as stored.
     */
    private List<JSONObject> loadOriginal(String type, boolean filtered) throws Exception {
        Map<String, List<JSONObject>> cache = filtered ? categories : catalogue;
        List<JSONObject> existing;
        synchronized (cache) { existing = cache.get(type); }
        if (existing != null) return filtered ? existing : KidsMode.filter(this, api, existing, type);
        // The fetch runs on a snapshot client and a new CatalogStore. The result is cached only if
        // the profile scope still matches the one read before the fetch, so a profile switch
        // mid-load cannot fill the new profile's cache.
        String profile = api.scope(); ApiClient worker = api.snapshot(); List<JSONObject> result = new CatalogStore(this, worker).list(type, filtered);
        synchronized (cache) { if (api.scope().equals(profile)) cache.put(type, result); return result; }
    }

    /**
     * Returns series_info or vod_info for an item, cached per profile scope, kind and id. A
     * response that is not a JSON object raises IllegalStateException, which callers show as an
     * error or ignore.
     */
    private JSONObject info(String kind, JSONObject item) throws Exception {
        String profile = api.scope(), cacheKey = profile + ":" + kind + ":" + Content.id(item, kind);
        synchronized (detailCache) { if (detailCache.containsKey(cacheKey)) return detailCache.get(cacheKey); }
        Object raw = store.data(kind.equals("series") ? "series_info" : "vod_info", "id", Content.id(item, kind));
        if (!(raw instanceof JSONObject)) throw new IllegalStateException();
        JSONObject data = (JSONObject) raw;
        // The map is emptied once it holds more than 60 entries before adding. Puts at sizes 0
        // through 60 bring it to 61 entries, and the next put clears it down to 1.
        synchronized (detailCache) { if (api.scope().equals(profile)) { if (detailCache.size() > 60) detailCache.clear(); detailCache.put(cacheKey, data); } return data; }
    }

    /**
     * Home tab. It draws at once with empty lists and cached highlights, then starts three loads:
     * highlights, movies and series. Each redraws with the same shared lists, so every redraw
     * shows what has arrived so far. NavigationReady or dream theme may handle the screen instead.
     */
    private void home() {
        ExpiryNotice.ready(this);
        if (NavigationReady.home(this)) return;
        StartupReady.begin(this);
        if (ThemeOptions.dream(this)) { DreamScreens.home(this, body, api, cinemaActions()); return; }
        int token = generation; ApiClient worker = api.snapshot(); homeHighlights = HomeHighlights.cached(this, worker);
        List<JSONObject> movies = new ArrayList<>(), shows = new ArrayList<>(), novelas = new ArrayList<>();
        drawHome(movies, shows, novelas);
        Ui.IO.execute(() -> {
            try { JSONObject data = HomeHighlights.fetch(this, worker); main.post(() -> {
                // Highlights apply only if the screen token is valid and the session token matches
                // the one the snapshot was taken with.
                if (!valid(token) || api.session == null || worker.session == null || !api.session.token.equals(worker.session.token)) return;
                homeHighlights = data; drawHome(movies, shows, novelas);
            }); } catch (Exception ex) { main.post(() -> {
                // A failure message is stored only when no highlights are present, so cached
                // highlights stay visible. A 404 status gets the panel-files message, and any
                // other failure gets the generic one.
                if (!valid(token) || api.session == null || worker.session == null || !api.session.token.equals(worker.session.token) || homeHighlights.length() != 0) return;
                try { homeHighlights = new JSONObject().put("message", ex instanceof ApiClient.Failure && ((ApiClient.Failure) ex).status == 404
                        ? "Atualize os arquivos do painel para carregar os destaques do TMDB." : "Não foi possível consultar os destaques. Tente atualizar a tela inicial."); } catch (Exception ignored) { }
                drawHome(movies, shows, novelas); }); }
        });
        // For series, the category list is also loaded. It feeds anime detection in homeSelection,
        // and it fills the list passed to drawHome as `novelas`.
        for (String type : new String[]{"vod", "series"}) Ui.IO.execute(() -> {
            try {
                List<JSONObject> originals = load(type, false), weird = type.equals("series") ? load(type, true) : new ArrayList<>();
                List<JSONObject> selection = homeSelection(originals, weird, type); main.post(() -> {
                if (!valid(token)) return; (type.equals("vod") ? movies : shows).addAll(selection); synchronized (catalogue) { } if (type.equals("series")) novelas.addAll(weird); rememberList(); drawHome(movies, shows, novelas); });
            } catch (Exception exception) { main.post(() -> { if (valid(token)) Toast.makeText(this, Ui.failure(exception), Toast.LENGTH_SHORT).show(); }); }
        });
    }

    /**
     * Builds the home selection from the visible items: the top 80 by date added, top 80 by
     * rating, top 80 by popularity (falling back to date added), up to 80 items from categories
     * whose name contains "anime", then every featured id. The LinkedHashMap keyed by id removes
     * duplicates, and a later put keeps the first position.
     */
    private List<JSONObject> homeSelection(List<JSONObject> all, List<JSONObject> abnormal, String kind) {
        List<JSONObject> visible = HomePreferences.filter(this, api, all, kind);
        LinkedHashMap<String, JSONObject> combined = new LinkedHashMap<>();
        for (int order = 0; order < 3; order++) {
            List<JSONObject> copy = new ArrayList<>(visible);
            Collections.sort(copy, order == 0 ? (a, b) -> Long.compare(Content.added(b), Content.added(a))
                    : order == 1 ? (a, b) -> Double.compare(b.optDouble("rating"), a.optDouble("rating"))
                    : (a, b) -> Double.compare(b.optDouble("popularity", Content.added(b)), a.optDouble("popularity", Content.added(a))));
            // Example: with 200 visible items and heavy overlap between the three orders, this
            // yields between 80 and 240 distinct entries.
            for (int i = 0; i < Math.min(80, copy.size()); i++) combined.put(Content.id(copy.get(i), kind), copy.get(i));
        }
        Set<String> animeCategories = new HashSet<>();
        for (JSONObject category : abnormal) if (MediaData.normalized(category.optString("category_name")).contains("anime")) animeCategories.add(category.optString("category_id"));
        int anime = 0;
        for (JSONObject item : visible) {
            if (anime >= 80 || !animeCategories.contains(item.optString("category_id"))) continue;
            combined.put(Content.id(item, "series"), item); anime++;
        }
        try {
            // Featured entries are stored as "kind:id" strings in the profile's five_sync_<scope>
            // preferences. A parse failure skips featured items.
            JSONArray featured = new JSONArray(getSharedPreferences("five_sync_" + api.scope(), MODE_PRIVATE).getString("featured", "[]"));
            Set<String> wanted = new HashSet<>();
            for (int i = 0; i < featured.length(); i++) wanted.add(featured.optString(i));
            for (JSONObject item : visible) if (wanted.contains(kind + ":" + Content.id(item, kind))) combined.put(Content.id(item, kind), item);
        } catch (Exception ignored) { }
        return new ArrayList<>(combined.values());
    }

    /**
     * Adds the image under two gradient overlays. Order matters: the image goes first so both
     * gradients draw over it.
     */
    private void addArt(FrameLayout parent, ImageView image) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); parent.addView(image, new FrameLayout.LayoutParams(-1, -1));
        View darkness = new View(this); darkness.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF000000, 0xDF000000, 0x28000000, 0x60000000})); parent.addView(darkness, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x08000000, 0xDB000000})); parent.addView(shade, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Draws home. Cinema theme delegates entirely. Classic home builds a hero slide, sort chips,
     * type chips and a poster strip. The `refresh` runnable rebuilds the strip from homeSort and
     * homeKind, and every chip sets its field and runs it.
     */
    private void drawHome(List<JSONObject> movies, List<JSONObject> shows, List<JSONObject> novelas) {
        NavigationReady.remember(this, movies, shows, novelas);
        if (cinema != null) { cinema.home(movies, shows, novelas, homeHighlights); Premium.home(this); return; }
        body.removeAllViews(); body.setBackgroundColor(0xFF000000);
        FrameLayout slide = new FrameLayout(this); body.addView(slide, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(this); addArt(slide, image);
        TextView appName = Ui.tvText(this, Branding.name(this), 55f, Color.WHITE); appName.setTypeface(Typeface.create("serif", Typeface.BOLD)); appName.setMaxLines(2); appName.setGravity(Gravity.CENTER_VERTICAL); slide.addView(appName, Ui.place(this, 700f, 140f, 164f, 10f));
        ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_START); slide.addView(logo, Ui.place(this, 670f, 140f, 164f, 10f));
        TextView description = Ui.tvText(this, "", 20f, -2236963); description.setMaxLines(3); slide.addView(description, Ui.place(this, 800f, 78f, 80f, 163f));
        TextView rating = Ui.tvText(this, "", 19f, -3355444); slide.addView(rating, Ui.place(this, 760f, 27f, 84f, 247f));
        TextView meta = Ui.tvText(this, "", 20f, -3355444); slide.addView(meta, Ui.place(this, 800f, 27f, 84f, 281f));
        LinearLayout typeRow = Ui.row(this); LinearLayout filterRow = Ui.row(this); slide.addView(typeRow, Ui.place(this, -2f, 38f, 80f, 390f)); slide.addView(filterRow, Ui.place(this, -2f, 38f, 92f, 436f));
        HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); scroller.setClipToPadding(false); scroller.setPadding(Ui.px(this, 75f), Ui.px(this, 23f), Ui.px(this, 25f), Ui.px(this, 18f)); slide.addView(scroller, Ui.place(this, -1f, 248f, 76f, 475f));
        LinearLayout line = Ui.row(this); line.setGravity(Gravity.CENTER_VERTICAL); scroller.addView(line, new FrameLayout.LayoutParams(-2, -1));
        Map<String, Button> sortButtons = new LinkedHashMap<>(), typeButtons = new LinkedHashMap<>();
        Runnable refresh = () -> {
            for (Map.Entry<String, Button> entry : sortButtons.entrySet()) entry.getValue().setSelected(entry.getKey().equals(homeSort));
            for (Map.Entry<String, Button> entry : typeButtons.entrySet()) entry.getValue().setSelected(entry.getKey().equals(homeKind));
            line.removeAllViews(); List<JSONObject> source = new ArrayList<>(homeKind.equals("vod") ? movies : shows);
            // The "Continuar" chip lists up to 40 recent non-live records played for more than 30
            // s and, when a duration is known, with at least 90 s left. Example: position 3550000
            // ms of 3600000 ms leaves 50000 ms and is skipped.
            if (homeSort.equals("Continuar")) {
                line.removeAllViews(); JSONArray recents = history.read("recent"); int count = 0;
                for (int i = 0; i < recents.length() && count < 40; i++) {
                    JSONObject record = recents.optJSONObject(i); if (record == null || record.optJSONObject("item") == null || record.optString("kind").equals("live") || record.optLong("position") <= 30000 || record.optLong("duration") > 0 && record.optLong("duration") - record.optLong("position") < 90000) continue;
                    JSONObject item = record.optJSONObject("item"); String kind = record.optString("kind"); LinearLayout card = poster(item, kind); card.getChildAt(1).setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.px(this, 120f), Ui.px(this, 188f)); params.rightMargin = Ui.px(this, 32f); line.addView(card, params);
                    card.setOnClickListener(v -> startPlayer(item, kind, record.optLong("position"), null));
                    card.setOnFocusChangeListener(new MainActivityFocusListener(this, appName, item, logo, description, record, rating, meta, kind, image)); count++;
                    // The first resume card fills the hero immediately. Bumping heroSequence
                    // cancels any detail lookup still running for an earlier item.
                    if (count == 1) { heroSequence++; appName.setText(item.optString("name")); appName.setVisibility(View.VISIBLE); logo.setVisibility(View.GONE); description.setText("Você parou em " + time(record.optLong("position")) + "."); rating.setText(""); meta.setText(""); Ui.heroImage(image, MediaData.backdrop(item, item)); }
                }
                if (count == 0) { appName.setText("Continue assistindo"); description.setText("Os títulos com progresso salvo aparecem aqui."); }
                return;
            }
            // "Animes" starts from the series list and keeps only items whose category id belongs
            // to a series category whose name contains "anime".
            if (homeKind.equals("anime")) {
                Set<String> animeCategories = new HashSet<>(); for (JSONObject item : novelas) if (MediaData.normalized(item.optString("category_name")).contains("anime")) animeCategories.add(item.optString("category_id"));
                Iterator<JSONObject> iterator = source.iterator(); while (iterator.hasNext()) if (!animeCategories.contains(iterator.next().optString("category_id"))) iterator.remove();
            }
            Collections.sort(source, homeSort.equals("Recentes") ? (a, b) -> Long.compare(Content.added(b), Content.added(a))
                    : homeSort.equals("Melhores Avaliados") ? (a, b) -> Double.compare(b.optDouble("rating", 0), a.optDouble("rating", 0))
                    : (a, b) -> Double.compare(b.optDouble("popularity", Content.added(b)), a.optDouble("popularity", Content.added(a))));
            // An empty selection shows a placeholder in the hero and leaves the strip empty.
            if (source.isEmpty()) { appName.setText("Seu catálogo"); appName.setVisibility(View.VISIBLE); logo.setVisibility(View.GONE); description.setText("O servidor não informou títulos para esta seleção."); rating.setText(""); meta.setText(""); return; }
            String kind = homeKind.equals("vod") ? "vod" : "series"; int token = generation;
            for (int i = 0; i < Math.min(80, source.size()); i++) {
                JSONObject item = source.get(i); LinearLayout card = poster(item, kind); card.getChildAt(1).setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.px(this, 120f), Ui.px(this, 188f)); params.rightMargin = Ui.px(this, 32f); line.addView(card, params);
                // Focus enlarges the card to 1.16 and loads its details into the hero. The first
                // sorted item is shown once the loop ends.
                card.setOnFocusChangeListener((view, focused) -> { view.animate().scaleX(focused ? 1.16f : 1f).scaleY(focused ? 1.16f : 1f).setDuration(100).start(); if (focused) hero(item, kind, token, image, logo, appName, description, rating, meta); });
            }
            hero(source.get(0), kind, token, image, logo, appName, description, rating, meta);
        };
        for (String itemName : new String[]{"Recentes", "Melhores Avaliados", "Popular", "Canais", "Continuar"}) {
            Button button = chip(itemName); typeRow.addView(button); sortButtons.put(itemName, button); button.setOnClickListener(v -> {
                // "Canais" opens the live tab instead of changing the sort.
                if (itemName.equals("Canais")) openTab("Canais"); else { homeSort = itemName; refresh.run(); } });
        }
        String[] typeIds = {"vod", "series", "anime"}, typeNames = {"Filmes", "Séries", "Animes"};
        for (int i = 0; i < typeIds.length; i++) {
            String id = typeIds[i]; Button button = chip(typeNames[i]); filterRow.addView(button); typeButtons.put(id, button); button.setOnClickListener(v -> { homeKind = id; refresh.run(); });
        }
        // A non-empty config "message" is shown as a one-line warning on the slide.
        refresh.run(); String message = config.optString("message"); if (!message.isEmpty()) { TextView warning = Ui.tvText(this, message, 16f, 0xFFFFFFFF); warning.setMaxLines(1); warning.setEllipsize(TextUtils.TruncateAt.END); slide.addView(warning, Ui.place(this, 850f, 25f, 84f, 348f)); } Premium.home(this);
    }

    /**
     * Hero update for resume cards, called from MainActivityFocusListener. Besides scaling the
     * card, focusing it bumps heroSequence so a pending detail lookup for another item cannot
     * overwrite the saved position, duration and kind shown here.
     */
    void focusHero(TextView titleView, JSONObject item, ImageView logo, TextView plotDisplay, JSONObject record, TextView ratingDisplay, TextView metaDisplay, String kind, ImageView image, View focusedView, boolean focused) {
        focusedView.animate().scaleX(focused ? 1.16f : 1f).scaleY(focused ? 1.16f : 1f).setDuration(100).start();
        if (!focused) return; heroSequence++;
        titleView.setText(item.optString("name")); titleView.setVisibility(View.VISIBLE); logo.setVisibility(View.GONE); plotDisplay.setText("Você parou em " + time(record.optLong("position")) + ".");
        ratingDisplay.setText(record.optLong("duration") > 0 ? time(record.optLong("duration")) : ""); metaDisplay.setText(kind.equals("episode") ? "Episódio" : "Filme");
        Ui.heroImage(image, MediaData.backdrop(item, item));
    }

    /**
     * Chip-styled toggle button. Its selected state marks the active sort or type.
     */
    private Button chip(String text) { Button button = Ui.tvButton(this, text, 19f); button.setTypeface(null, Typeface.BOLD); button.setBackground(Ui.states(this, -3909888, 1546784768, 18f, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, Ui.px(this, 31f)); params.rightMargin = Ui.px(this, 15f); button.setLayoutParams(params); return button; }

    /**
     * Fills the hero from the list item immediately, then after 220 ms fetches full details and
     * replaces name, plot, rating line, genre and backdrop. A logo, when present, replaces the
     * title text. Stale results are dropped by the sequence and token checks.
     */
    private void hero(JSONObject item, String kind, int token, ImageView image, ImageView logo, TextView titleView, TextView plotDisplay, TextView ratingDisplay, TextView extra) {
        int sequence = ++heroSequence; if (heroDelay != null) main.removeCallbacks(heroDelay);
        titleView.setText(item.optString("name")); titleView.setVisibility(View.VISIBLE); logo.setVisibility(View.GONE); plotDisplay.setText("");
        ratingDisplay.setText("★ " + MediaData.rating(item, item)); extra.setText(""); Ui.heroImage(image, MediaData.backdrop(item, item));
        heroDelay = () -> Ui.IO.execute(() -> {
            // Items with no "info" object keep the immediate values, and fetch errors are ignored.
            try { JSONObject details = info(kind, item).optJSONObject("info"); if (details == null) return; main.post(() -> {
                if (!valid(token) || sequence != heroSequence) return;
                titleView.setText(details.optString("name", item.optString("name"))); plotDisplay.setText(MediaData.plot(details));
                ratingDisplay.setText("★ " + MediaData.rating(details, item) + "    " + MediaData.year(details) + "    " + MediaData.first(details, "duration"));
                extra.setText(MediaData.first(details, "genre")); Ui.heroImage(image, MediaData.backdrop(details, item));
                String url = MediaData.logo(details); logo.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE); titleView.setVisibility(url.isEmpty() ? View.VISIBLE : View.GONE);
                if (!url.isEmpty()) Ui.heroImage(logo, url); }); } catch (Exception ignored) { }
        }); main.postDelayed(heroDelay, 220);
    }

    /**
     * Titled horizontal row of at most 18 posters.
     */
    private void posterRow(LinearLayout parent, String title, List<JSONObject> items, String kind) {
        gap(parent, 18); parent.addView(Ui.tvText(this, title, 24f, Color.WHITE)); gap(parent, 10); HorizontalScrollView scroller = new HorizontalScrollView(this); LinearLayout row = Ui.row(this); scroller.addView(row);
        for (int i = 0; i < Math.min(18, items.size()); i++) { LinearLayout card = poster(items.get(i), kind); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.px(this, 150f), Ui.px(this, 247f)); params.rightMargin = Ui.px(this, 20f); row.addView(card, params); }
        parent.addView(scroller);
    }

    /**
     * Titled row of history records. Records without an item are skipped, and each card uses the
     * record's kind.
     */
    private void recentRow(LinearLayout parent, String title, List<JSONObject> records) {
        gap(parent, 18); parent.addView(Ui.tvText(this, title, 24f, 0xFFFFFFFF)); HorizontalScrollView scroller = new HorizontalScrollView(this); LinearLayout row = Ui.row(this); scroller.addView(row);
        for (JSONObject record : records) { JSONObject item = record.optJSONObject("item"); if (item == null) continue; LinearLayout card = poster(item, record.optString("kind"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.px(this, 150f), Ui.px(this, 247f)); params.rightMargin = Ui.px(this, 20f); row.addView(card, params); }
        parent.addView(scroller);
    }

    /**
     * Poster tile: child 0 is the weighted image and child 1 is the 28 px title strip. drawHome
     * and PosterAdapter read the children by these indexes.
     */
    private LinearLayout poster(JSONObject item, String kind) {
        LinearLayout tile = new PosterCard(this, Ui.px(this, 28f)); tile.setBackground(Ui.posterFocus(this));
        tile.setFocusable(true); tile.setClickable(true); Ui.tvPad(tile, 3f); tile.setClipToOutline(true);
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); tile.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
        Ui.image(image, Content.cover(item)); TextView text = Ui.tvText(this, item.optString("name", "Sem título"), 17f, 0xFFFFFFFF); text.setSingleLine(); text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER_VERTICAL); text.setBackgroundColor(0xFF000000); text.setPadding(Ui.px(this, 3f), 0, Ui.px(this, 3f), 0); tile.addView(text, new LinearLayout.LayoutParams(-1, Ui.px(this, 28f)));
        // A click on a live item opens the Channels tab, an episode plays directly, and anything
        // else opens its detail. A long press toggles the favourite and reports the new state.
        tile.setContentDescription(item.optString("name")); tile.setOnClickListener(v -> { if (kind.equals("live")) openTab("Canais"); else if (kind.equals("episode")) play(item, kind); else detail(item, kind); });
        tile.setOnLongClickListener(v -> { Toast.makeText(this, history.toggle(kind, item) ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show(); return true; }); return tile;
    }

    /**
     * Loads the category and item lists for a catalogue tab off the main thread, unless
     * SectionReady handles it. The retry button reopens the current tab.
     */
    private void catalogue(String type, boolean soaps) {
        if (SectionReady.catalog(this, type, soaps)) return;
        int token = generation; loading("Carregando " + (soaps ? "novelas" : type.equals("vod") ? "filmes" : "séries") + "…");
        Ui.IO.execute(() -> { try { List<JSONObject> novelas = load(type, true), primary = load(type, false); main.post(() -> {
            if (valid(token)) drawCatalogue(type, soaps, novelas, primary); }); } catch (Exception exception) { main.post(() -> { if (valid(token)) error(exception, () -> openTab(current)); }); } });
    }

    /**
     * Draws a classic catalogue: a sidebar with search and a category list, and a 5-column poster
     * grid. `rebuild` filters the grid by the selected entry and search term, and its list state
     * is keyed by tab, category and term.
     */
    private void drawCatalogue(String type, boolean soaps, List<JSONObject> novelas, List<JSONObject> primary) {
        ScreenMotion.enter(body);
        if (cinema != null) { cinema.catalogue(current, type, soaps, novelas, primary); return; }
        body.removeAllViews(); body.setBackgroundColor(Ui.BG); LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
        row.setPadding(Ninja.inset(this, 86f), Ui.px(this, 12f), Ui.px(this, 24f), Ui.px(this, 18f)); body.addView(row, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout sidebar = Ui.column(this); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.px(this, 334f), -1); params.rightMargin = Ui.px(this, 27f); row.addView(sidebar, params);
        Button search = Ui.tvButton(this, "⌕  Buscar", 27f); search.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); search.setTypeface(null, Typeface.BOLD);
        search.setBackground(Ui.states(this, Ui.ACCENT, -15726807, 3f, true)); sidebar.addView(search, new LinearLayout.LayoutParams(-1, Ui.px(this, 56f)));
        Set<String> soapCategories = new HashSet<>(); List<JSONObject> soapItems = new ArrayList<>();
        // For novelas only, categories whose names MediaData.soap accepts are kept. Items then
        // qualify by category or by their own name. For other tabs every category and item is
        // kept.
        for (JSONObject original : novelas) { if (!soaps || MediaData.soap(original.optString("category_name"))) { soapItems.add(original); if (soaps) soapCategories.add(original.optString("category_id")); } }
        List<JSONObject> normalItems = new ArrayList<>(); for (JSONObject original : primary) { if (!soaps || soapCategories.contains(original.optString("category_id")) || MediaData.soap(original.optString("name"))) normalItems.add(original); }
        List<String> names = new ArrayList<>(Arrays.asList("Favoritos", "Recentes", soaps ? "Novelas" : type.equals("vod") ? "Todos os Filmes" : "Todas as Séries"));
        // The three fixed entries map to "-fav", "-recent" and "*". Server categories follow in
        // the same index order as `names`.
        List<String> ids = new ArrayList<>(Arrays.asList("-fav", "-recent", "*"));
        for (JSONObject category : soapItems) {
            // Novela category names lose a leading series or novelas prefix. Example: "Séries |
            // Novelas: Turcas" becomes "Turcas". If stripping leaves nothing, the full name is
            // kept.
            String name = category.optString("category_name"); if (soaps) name = name.replaceAll("(?i)^(?:s[ée]ries\\s*[|:/-]\\s*)?(?:novelas\\s*[|:/-]\\s*)?", "").trim(); if (name.isEmpty()) name = category.optString("category_name"); names.add(name); ids.add(category.optString("category_id"));
        }
        ListView categoryList = new ListView(this); categoryList.setDivider(new ColorDrawable(Ui.BG)); categoryList.setDividerHeight(Ui.px(this, 12f));
        categoryList.setSelector(Ui.states(this, -2141239112, 0, 0f, true)); LabelAdapter adapter = new LabelAdapter(names); categoryList.setAdapter(adapter);
        params = new LinearLayout.LayoutParams(-1, 0, 1); params.topMargin = Ui.px(this, 12f); sidebar.addView(categoryList, params);
        FrameLayout gridHost = new FrameLayout(this); params = new LinearLayout.LayoutParams(0, -1, 1); params.topMargin = Ui.px(this, 70f); row.addView(gridHost, params);
        GridView grid = new GridView(this); grid.setNumColumns(5); Premium.grid(grid); grid.setHorizontalSpacing(Ui.px(this, 20f)); grid.setVerticalSpacing(Ui.px(this, 18f));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setSelector(Ui.posterFocus(this)); grid.setDrawSelectorOnTop(true); gridHost.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = Ui.tvText(this, soaps ? "O servidor não informou novelas para esta seleção." : "Nenhum conteúdo encontrado.", 23f, Ui.MUTED);
        empty.setGravity(Gravity.CENTER); gridHost.addView(empty, new FrameLayout.LayoutParams(-1, -1)); grid.setEmptyView(empty);
        String tab = current; String[] selectedId = {catalogueSelection.containsKey(tab) ? catalogueSelection.get(tab) : "*"}; String[] term = {catalogueTerms.containsKey(tab) ? catalogueTerms.get(tab) : ""};
        // A stored category that no longer exists falls back to "*". The index selects the sidebar
        // row and scrolls to it.
        if (!ids.contains(selectedId[0])) selectedId[0] = "*";
        adapter.selected = ids.indexOf(selectedId[0]); categoryList.setSelection(Math.max(0, adapter.selected));
        Runnable rebuild = () -> { rememberList(); Set<String> locallySaved = new HashSet<>();
            // For favourites or recents, the matching item ids are collected from local history
            // records of the same kind first, and the grid shows only those.
            if (selectedId[0].startsWith("-")) { JSONArray history = this.history.read(selectedId[0].equals("-fav") ? "favorites" : "recent");
                for (int i = 0; i < history.length(); i++) { JSONObject record = history.optJSONObject(i); if (record != null && record.optString("kind").equals(type) && record.optJSONObject("item") != null) locallySaved.add(Content.id(record.optJSONObject("item"), type)); }
            }
            List<JSONObject> visible = new ArrayList<>();
            for (JSONObject item : normalItems) {
                // An item is skipped when a history entry is active and the item is not saved, or
                // when a server category is selected and the item is in another category.
                if (selectedId[0].startsWith("-") && !locallySaved.contains(Content.id(item, type)) || !selectedId[0].equals("*") && !selectedId[0].startsWith("-") && !selectedId[0].equals(item.optString("category_id"))) continue;
                if (!MediaData.normalized(item.optString("name")).contains(MediaData.normalized(term[0]))) continue; visible.add(item);
            } grid.setAdapter(new PosterAdapter(visible, type)); restoreList(grid, "grid:" + tab + ":" + selectedId[0] + ":" + term[0]); };
        categoryList.setOnItemClickListener((parent, view, position, id) -> { selectedId[0] = ids.get(position); catalogueSelection.put(tab, selectedId[0]); adapter.selected = position; adapter.notifyDataSetChanged(); rebuild.run(); });
        grid.setOnItemClickListener((parent, view, position, id) -> detail((JSONObject) grid.getAdapter().getItem(position), type));
        // Long press toggles the favourite. Under "-fav" the grid is rebuilt so a removed title
        // disappears at once.
        grid.setOnItemLongClickListener((parent, view, position, id) -> { Toast.makeText(this, history.toggle(type, (JSONObject) grid.getAdapter().getItem(position)) ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show(); if (selectedId[0].equals("-fav")) rebuild.run(); return true; });
        // Search collapses the sidebar into a header, widens the grid to 7 columns, resets the
        // category to "*" and opens the keyboard. Each entered term is stored per tab and triggers
        // a rebuild.
        search.setOnClickListener(v -> { categoryList.setVisibility(View.GONE); row.setOrientation(LinearLayout.VERTICAL); sidebar.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(this, 334f), Ui.px(this, 56f)));
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, 0, 1); gridParams.topMargin = Ui.px(this, 26f); gridHost.setLayoutParams(gridParams); grid.setNumColumns(7); Premium.grid(grid); selectedId[0] = "*"; new TvKeyboard(this, term[0], value -> { term[0] = value; catalogueTerms.put(tab, value); rebuild.run(); }).show(); rebuild.run(); });
        rebuild.run();
    }

    /**
     * Details open only after ParentGate allows the item.
     */
    private void detail(JSONObject item, String kind) { ParentGate.require(this, api, item, kind, () -> openDetail(item, kind)); }

    /**
     * Hides navigation, invalidates older loads and fetches details. Success draws the detail
     * screen and keeps detailData for playback and back navigation. Failure shows an error whose
     * retry goes through the gate again.
     */
    private void openDetail(JSONObject item, String kind) {
        rememberList(); savedList = null; if (forceUpdate) { showRequired(); return; }
        generation++; heroSequence++; releasePreview(); detailItem = item; detailKind = kind; detailSeason = ""; episodesVisible = false; navigation.setVisibility(View.GONE);
        int token = generation; loading("Carregando detalhes…");
        Ui.IO.execute(() -> { try { JSONObject data = info(kind, item); main.post(() -> { if (valid(token)) { detailData = data; drawDetail(item, kind, data); } }); }
        catch (Exception exception) { main.post(() -> { if (valid(token)) error(exception, () -> detail(item, kind)); }); } });
    }

    /**
     * Draws the detail screen. Cinema theme delegates. Classic layout shows the backdrop, logo or
     * title, a rating, year and duration line (for series: episode and season counts), genre, plot
     * and an action row.
     */
    private void drawDetail(JSONObject item, String kind, JSONObject data) {
        ScreenMotion.enter(body);
        episodesVisible = false;
        if (cinema != null) { navigation.setVisibility(View.GONE); cinema.detail(item, kind, data); Evolution.detail(this, item, kind); return; }
        body.removeAllViews(); body.setBackgroundColor(0xFF000000); navigation.setVisibility(View.GONE); FrameLayout slide = new FrameLayout(this); body.addView(slide, new FrameLayout.LayoutParams(-1, -1));
        JSONObject detailsObject = data.optJSONObject("info"); JSONObject details = detailsObject == null ? new JSONObject() : detailsObject; ImageView image = new ImageView(this); addArt(slide, image); Ui.heroImage(image, MediaData.backdrop(details, item));
        String logoUrl = MediaData.logo(details); if (!logoUrl.isEmpty()) { ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); slide.addView(logo, Ui.place(this, 465f, 145f, 25f, 16f)); Ui.heroImage(logo, logoUrl); } else { TextView title = Ui.tvText(this, details.optString("name", item.optString("name")), 54f, 0xFFFFFFFF); title.setTypeface(Typeface.create("serif", Typeface.NORMAL)); title.setMaxLines(2); title.setGravity(Gravity.CENTER_VERTICAL); slide.addView(title, Ui.place(this, 660f, 143f, 25f, 16f)); }
        Map<String, JSONArray> seasons = MediaData.seasons(data); String duration = kind.equals("series") ? MediaData.count(seasons) + " Episódios (" + seasons.size() + " Temporadas)" : MediaData.first(details, "duration");
        TextView line = Ui.tvText(this, "★ " + MediaData.rating(details, item) + "     " + MediaData.year(details) + "     " + duration, 15f, -2698295); slide.addView(line, Ui.place(this, 780f, 24f, 25f, 170f));
        TextView genre = Ui.tvText(this, MediaData.first(details, "genre"), 16f, -2236963); slide.addView(genre, Ui.place(this, 760f, 24f, 25f, 201f));
        TextView plot = Ui.tvText(this, MediaData.plot(details), 16f, -3355444); plot.setMaxLines(3); slide.addView(plot, Ui.place(this, 820f, 50f, 25f, 234f));
        LinearLayout actions = Ui.row(this); slide.addView(actions, Ui.place(this, -2f, 34f, 25f, 294f));
        // For series, "Assistir" plays the first episode of the first season key. For movies it
        // goes through play(), which may ask to resume.
        Button watch = detailAction(actions, "▶ Assistir", () -> { if (kind.equals("series")) { if (seasons.isEmpty()) Toast.makeText(this, "O servidor não informou episódios.", Toast.LENGTH_SHORT).show(); else { String season = seasons.keySet().iterator().next(); JSONObject first = seasons.get(season).optJSONObject(0); if (first != null) startPlayer(MediaData.episode(first, item, season, 0), "episode", 0L, null); } } else play(item, "vod"); });
        // Resume data for series comes from MediaData.resume as a saved episode record. For movies
        // it is the stored position of the item itself.
        JSONObject resume = kind.equals("series") ? MediaData.resume(history, item) : null; long saved = kind.equals("series") ? (resume == null ? 0 : resume.optLong("position")) : history.position(kind, Content.id(item, kind));
        // "Continuar" and the progress bar appear only past 30 s. The progress is out of 1000:
        // example, position 600000 ms of 3600000 ms gives 166.
        if (saved > 30000) { long position = saved; JSONObject savedEpisode = resume;
            detailAction(actions, "▶ Continuar", () -> { JSONObject target = item; String targetKind = kind; long targetPosition = position; if (kind.equals("series") && savedEpisode != null) { target = savedEpisode.optJSONObject("item"); targetKind = "episode"; targetPosition = savedEpisode.optLong("position"); } startPlayer(target, targetKind, targetPosition, null); });
            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000);
            // A movie's total comes from duration_secs times 1000 and an episode's from the
            // record's duration. A total of 0 leaves the bar empty and omits the total time.
            long total = savedEpisode == null ? details.optLong("duration_secs") * 1000L : savedEpisode.optLong("duration"); progress.setProgress(total > 0 ? (int) Math.min(1000, position * 1000 / total) : 0);
            slide.addView(progress, Ui.place(this, 430f, 5f, 25f, 337f)); slide.addView(Ui.tvText(this, time(position) + (total > 0 ? " / " + time(total) : ""), 12f, Ui.MUTED), Ui.place(this, 600f, 18f, 210f, 345f));
        }
        detailAction(actions, "Início", () -> openTab("Início")).setSelected(true);
        // The favourite button's label follows history.toggle's return value, true meaning it is
        // now saved.
        Button save = detailAction(actions, history.favorite(kind, Content.id(item, kind)) ? "Remover dos favoritos" : "Adicionar aos favoritos", () -> { });
        save.setOnClickListener(v -> save.setText(history.toggle(kind, item) ? "Remover dos favoritos" : "Adicionar aos favoritos"));
        // The episodes button sits lower when the progress bar occupies its space.
        if (kind.equals("series")) { Button episodes = Ui.smallButton(this, "▤ Episódios e mais"); slide.addView(episodes, Ui.place(this, 205f, 33f, 25f, saved > 30000 ? 376f : 342f)); episodes.setOnClickListener(v -> episodeScreen(item, data)); }
        else { JSONObject movieData = data.optJSONObject("movie_data"); if (movieData != null) try { item.put("container_extension", movieData.optString("container_extension", item.optString("container_extension", "mp4"))); } catch (Exception ignored) { } }
        slide.addView(CastStrip.view(this, api, item, kind, details), Ui.place(this, -1f, 210f, 25f, 458f)); watch.requestFocus(); Evolution.detail(this, item, kind);
    }

    private Button detailAction(LinearLayout parent, String text, Runnable action) { Button button = Ui.smallButton(this, text); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, Ui.px(this, 31f)); params.rightMargin = Ui.px(this, 10f); parent.addView(button, params); button.setOnClickListener(v -> action.run()); return button; }

    /**
     * Two-pane series screen: seasons on the left and the selected season's episodes on the right.
     * Focusing a season tile selects it, so moving down the list switches episodes without a
     * click.
     */
    private void episodeScreen(JSONObject item, JSONObject data) {
        ScreenMotion.enter(body);
        episodesVisible = true;
        if (cinema != null) { navigation.setVisibility(View.GONE); cinema.episodes(item, data); return; }
        body.removeAllViews(); body.setBackgroundColor(0xFF000000); navigation.setVisibility(View.GONE); Map<String, JSONArray> seasons = MediaData.seasons(data);
        JSONObject detailsObject = data.optJSONObject("info"); JSONObject details = detailsObject == null ? new JSONObject() : detailsObject; LinearLayout container = Ui.row(this); container.setGravity(Gravity.TOP); container.setPadding(Ui.px(this, 20f), Ui.px(this, 20f), Ui.px(this, 25f), Ui.px(this, 18f)); body.addView(container, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout left = Ui.column(this); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.px(this, 540f), -1); params.rightMargin = Ui.px(this, 40f); container.addView(left, params);
        String logoUrl = MediaData.logo(details); if (!logoUrl.isEmpty()) { ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); left.addView(logo, new LinearLayout.LayoutParams(-1, Ui.px(this, 132f))); Ui.heroImage(logo, logoUrl); }
        else { TextView title = Ui.tvText(this, details.optString("name", item.optString("name")), 45f, 0xFFFFFFFF); title.setMaxLines(2); title.setTypeface(Typeface.create("serif", Typeface.NORMAL)); left.addView(title, new LinearLayout.LayoutParams(-1, Ui.px(this, 132f))); }
        left.addView(Ui.tvText(this, "★ " + MediaData.rating(details, item) + "     " + MediaData.year(details), 15f, -3227501), new LinearLayout.LayoutParams(-1, Ui.px(this, 27f)));
        left.addView(Ui.tvText(this, MediaData.count(seasons) + " Episódios (" + seasons.size() + " Temporadas)", 16f, 0xFFFFFFFF), new LinearLayout.LayoutParams(-1, Ui.px(this, 32f)));
        ScrollView seasonScroll = new ScrollView(this); LinearLayout seasonList = Ui.column(this); seasonScroll.addView(seasonList); left.addView(seasonScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        ScrollView epScroll = new ScrollView(this); LinearLayout episodeList = Ui.column(this); epScroll.addView(episodeList); container.addView(epScroll, new LinearLayout.LayoutParams(0, -1, 1));
        // With no seasons the method ends here, because rows.get(selected) below needs at least
        // one season.
        Map<String, LinearLayout> rows = new LinkedHashMap<>(); if (seasons.isEmpty()) { episodeList.addView(Ui.tvText(this, "O servidor não retornou episódios.", 23f, Ui.MUTED)); return; }
        for (Map.Entry<String, JSONArray> entry : seasons.entrySet()) {
            String seasonNumber = entry.getKey(); JSONObject season = new JSONObject(); JSONArray seasonInfo = data.optJSONArray("seasons");
            // Season metadata is matched by season_number from the "seasons" array. A season with
            // no match keeps an empty object, so the default name "Temporada N" and the item cover
            // are used.
            if (seasonInfo != null) for (int i = 0; i < seasonInfo.length(); i++) { JSONObject candidate = seasonInfo.optJSONObject(i); if (candidate != null && candidate.optString("season_number").equals(seasonNumber)) { season = candidate; break; } }
            LinearLayout tile = Ui.row(this); tile.setGravity(Gravity.TOP); tile.setFocusable(true); tile.setClickable(true); tile.setBackground(Ui.posterFocus(this)); Ui.tvPad(tile, 10f);
            params = new LinearLayout.LayoutParams(-1, Ui.px(this, 224f)); params.topMargin = Ui.px(this, 10f); seasonList.addView(tile, params); rows.put(seasonNumber, tile);
            ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.FIT_CENTER); tile.addView(cover, new LinearLayout.LayoutParams(Ui.px(this, 137f), -1));
            String url = MediaData.first(season, "cover", "cover_big"); Ui.image(cover, !MediaData.url(url) ? Content.cover(item) : url);
            LinearLayout texts = Ui.column(this); params = new LinearLayout.LayoutParams(0, -2, 1); params.leftMargin = Ui.px(this, 12f); tile.addView(texts, params);
            texts.addView(Ui.tvText(this, season.optString("name", "Temporada " + seasonNumber), 16f, Color.WHITE)); texts.addView(Ui.tvText(this, entry.getValue().length() + " Episódios", 15f, Color.WHITE)); texts.addView(Ui.tvText(this, MediaData.first(season, "air_date", "release_date"), 14f, Ui.MUTED));
            Runnable select = () -> { detailSeason = seasonNumber; for (Map.Entry<String, LinearLayout> other : rows.entrySet()) other.getValue().setSelected(other.getKey().equals(seasonNumber)); drawEpisodes(episodeList, entry.getValue(), item, seasonNumber); epScroll.scrollTo(0, 0); };
            tile.setOnClickListener(v -> select.run()); tile.setOnFocusChangeListener((v, focused) -> { if (focused) select.run(); });
        }
        // The previously chosen season is restored if it still exists, otherwise the first season
        // key is used, and its tile takes focus.
        String selected = seasons.containsKey(detailSeason) ? detailSeason : seasons.keySet().iterator().next(); detailSeason = selected; rows.get(selected).setSelected(true); drawEpisodes(episodeList, seasons.get(selected), item, selected); rows.get(selected).requestFocus();
    }

    /**
     * Fills the episode list for one season. Each row shows a cover, a "Txx:Eyy · title" label,
     * release date, saved position and duration, and the plot. A click plays that episode.
     */
    private void drawEpisodes(LinearLayout list, JSONArray episodes, JSONObject parent, String season) {
        list.removeAllViews(); if (episodes == null) return;
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject raw = episodes.optJSONObject(i); if (raw == null) continue; JSONObject item = MediaData.episode(raw, parent, season, i); JSONObject detailsObject = raw.optJSONObject("info"); JSONObject info = detailsObject == null ? new JSONObject() : detailsObject;
            LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP); row.setBackground(Ui.posterFocus(this)); row.setFocusable(true); row.setClickable(true); Ui.tvPad(row, 4f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.px(this, 164f)); params.topMargin = Ui.px(this, 6f); list.addView(row, params);
            ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); row.addView(cover, new LinearLayout.LayoutParams(Ui.px(this, 239f), Ui.px(this, 142f)));
            Ui.image(cover, Content.cover(item)); LinearLayout text = Ui.column(this); params = new LinearLayout.LayoutParams(0, -1, 1); params.leftMargin = Ui.px(this, 12f); row.addView(text, params);
            // A season that does not parse falls back to 1, and a missing episode_num falls back
            // to the index plus 1. Example: season "2", episode_num 5 gives "T02:E05".
            TextView name = Ui.tvText(this, String.format(Locale.US, "T%02d:E%02d · %s", parseInt(season, 1), raw.optInt("episode_num", i + 1), raw.optString("title", "Episódio " + (i + 1))), 16f, Color.WHITE);
            name.setTypeface(null, Typeface.BOLD); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
            long saved = history.position("episode", Content.id(item, "episode")); text.addView(Ui.tvText(this, MediaData.first(info, "releasedate", "release_date") + "    " + (saved > 0 ? time(saved) + " / " : "") + MediaData.first(info, "duration"), 14f, Ui.MUTED));
            TextView plot = Ui.tvText(this, MediaData.plot(info), 14f, -3355444); plot.setMaxLines(7); text.addView(plot); row.setOnClickListener(v -> play(item, "episode"));
        }
    }

    /**
     * Returns the fallback for any unparsable value, including null.
     */
    private static int parseInt(String value, int fallback) { try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; } }

    /**
     * Live items and positions of 30 s or less start from 0 without asking. Otherwise a dialog
     * offers to resume or start over.
     */
    private void play(JSONObject item, String kind) {
        long position = history.position(kind, Content.id(item, kind));
        if (position <= 30000 || kind.equals("live")) { startPlayer(item, kind, 0L, null); return; }
        new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Continuar assistindo?")
                .setMessage("Você parou em " + time(position) + ".").setPositiveButton("Continuar", (d, w) -> startPlayer(item, kind, position, null))
                .setNegativeButton("Do início", (d, w) -> startPlayer(item, kind, 0L, null)).show();
    }

    /**
     * Every playback start passes through ParentGate first.
     */
    private void startPlayer(JSONObject item, String kind, long position, Content.Channel channel) {
        ParentGate.require(this, api, item, kind, () -> launchPlayer(item, kind, position, channel));
    }

    /**
     * Builds the PlaybackActivity intent. A live item without a resolved channel first goes
     * through savedLive, which calls back here with a channel. Only the listed fields of the item
     * are copied into the extra.
     */
    private void launchPlayer(JSONObject item, String kind, long startPosition, Content.Channel preferredChannel) {
        if (kind.equals("live") && preferredChannel == null) { savedLive(item, startPosition); return; }
        if (forceUpdate) { showRequired(); return; }
        try {
            JSONObject clean = new JSONObject();
            String[] fields = {"stream_id", "series_id", "id", "name", "stream_icon", "cover", "container_extension", "category_id", "season", "episode_num", "is_adult", "parental_adult", "tv_archive", "tv_archive_duration", "series_parent"};
            for (String field : fields) if (item.has(field)) clean.put(field, item.get(field));
            FocusIndicator.suspend(this);
            Intent intent = new Intent(this, PlaybackActivity.class);
            intent.putExtra("item", clean.toString()); intent.putExtra("kind", kind); intent.putExtra("position", startPosition);
            intent.putExtra("quality", new ProfilePrefs(this, api).quality());
            if (kind.equals("episode")) {
                JSONObject parent = item.optJSONObject("series_parent");
                if (parent == null && detailItem != null && detailKind.equals("series")) parent = detailItem;
                // The default queue key is "<scope>:<series_id>". It is replaced by
                // EpisodeQueue.save when the open detail is the same series and its data has an
                // episodes object.
                String queueKey = api.scope() + ":" + item.optString("series_id");
                if (parent != null && detailItem != null && Content.id(detailItem, "series").equals(item.optString("series_id")) && detailData != null && detailData.optJSONObject("episodes") != null)
                    queueKey = EpisodeQueue.save(this, api, parent, detailData);
                intent.putExtra("episode_queue", queueKey);
            }
            if (preferredChannel != null) {
                intent.putExtra("variants", Content.variants(preferredChannel).toString()); intent.putExtra("title", preferredChannel.name);
                // When the full-screen channel is the one being previewed, the preview's quality
                // mode is passed on. If a preview player exists, its current source and format are
                // passed too, so full-screen playback starts from the same stream.
                if (kind.equals("live") && previewPlayback != null && selectedChannel != null && selectedChannel.key.equals(preferredChannel.key)) {
                    intent.putExtra("quality", previewPlayback.mode());
                    if (previewPlayback.player() != null) { intent.putExtra("start_stream_id", previewPlayback.sourceId()); intent.putExtra("start_format", previewPlayback.format()); }
                }
            }
            PlaybackNavigation.launch(this, intent);
        } catch (Exception ignored) { Toast.makeText(this, "O servidor informou um conteúdo inválido.", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Resolves a live history item to a full channel on a worker thread. It matches by normalized
     * name key or by a contained stream id. Without a match, or if loading fails, it builds a
     * one-variant channel from the item. It then calls startPlayer with a channel, so launchPlayer
     * does not loop back here.
     */
    private void savedLive(JSONObject item, long position) {
        int token = generation; FrameLayout root = this.root; FrameLayout wait = Ui.loadingPanel(this, "Carregando canal…"); wait.setBackgroundColor(-535623111); root.addView(wait, new FrameLayout.LayoutParams(-1, -1));
        Ui.IO.execute(() -> {
            Content.Channel channel = null; try { String key = ChannelName.key(item.optString("name")); for (Content.Channel candidate : (List<Content.Channel>) Content.channels(load("live", false))) if (candidate.key.equals(key) || candidate.containsId(Content.id(item, "live"))) { channel = candidate; break; } }
            catch (Exception ignored) { } if (channel == null) { channel = new Content.Channel(); channel.name = Content.name(item); channel.key = ChannelName.key(item.optString("name")); channel.variants.add(item); }
            Content.Channel finalChannel = channel; main.post(() -> { root.removeView(wait); if (valid(token)) startPlayer(finalChannel.selected(), "live", position, finalChannel); });
        });
    }

    /**
     * Formats milliseconds as mm:ss without capping minutes. Example: 3725000 ms gives 62:05.
     */
    private String time(long milliseconds) { return String.format(Locale.US, "%02d:%02d", milliseconds / 60000L, milliseconds / 1000L % 60L); }

    /**
     * Lists favourites or recents grouped by kind: channels as buttons, then movie, series and
     * episode rows. A long press on a channel toggles it and redraws the list.
     */
    private void historyScreen(String kind) {
        body.removeAllViews(); ScrollView scroller = new ScrollView(this); LinearLayout list = Ui.column(this); list.setPadding(Ninja.inset(this, 104f), Ui.px(this, 28f), Ui.px(this, 30f), Ui.px(this, 24f));
        scroller.addView(list); body.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        JSONArray records = history.read(kind); List<JSONObject> live = new ArrayList<>(), movies = new ArrayList<>(), series = new ArrayList<>(), episodes = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) { JSONObject record = records.optJSONObject(i); if (record == null || record.optJSONObject("item") == null) continue; String recordKind = record.optString("kind");
            if (recordKind.equals("live")) live.add(record.optJSONObject("item")); else if (recordKind.equals("vod")) movies.add(record.optJSONObject("item")); else if (recordKind.equals("series")) series.add(record.optJSONObject("item")); else episodes.add(record); }
        if (records.length() == 0) { list.addView(Ui.text(this, kind.equals("favorites") ? "Seus favoritos aparecerão aqui. Segure OK ou toque e segure em um item para salvar." : "Os conteúdos assistidos aparecerão aqui.", 17f, Ui.MUTED)); Flix26.skin(this); return; }
        if (!live.isEmpty()) { list.addView(Ui.text(this, "Canais", 18f, Color.WHITE)); gap(list, 8); for (JSONObject item : live) { Button button = Ui.button(this, Content.name(item)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44f)); params.topMargin = Ui.dp(this, 5f); list.addView(button, params); button.setOnClickListener(v -> startPlayer(item, "live", 0L, null)); button.setOnLongClickListener(v -> { history.toggle("live", item); historyScreen(kind); return true; }); } }
        if (!movies.isEmpty()) posterRow(list, "Filmes", movies, "vod"); if (!series.isEmpty()) posterRow(list, "Séries", series, "series"); if (!episodes.isEmpty()) recentRow(list, "Episódios", episodes); Flix26.skin(this);
    }

    /**
     * Loads live categories and channels off the main thread. The retry button reopens the
     * Channels tab.
     */
    private void live() {
        if (SectionReady.live(this)) return;
        int token = generation; loading("Carregando canais…");
        Ui.IO.execute(() -> { try { List<JSONObject> categories = load("live", true), items = load("live", false); main.post(() -> { if (valid(token)) drawLive(categories, items); }); }
        catch (Exception exception) { main.post(() -> { if (valid(token)) error(exception, () -> openTab("Canais")); }); } });
    }

    /**
     * Draws the live tab in three columns: a group button and a channel list, the preview with its
     * guide, and a clock with five day buttons. The same ListView alternates between group labels
     * and channels, and liveGroupsOpen records which adapter it holds.
     */
    private void drawLive(List<JSONObject> categories, List<JSONObject> channelItems) {
        ScreenMotion.fade(body);
        body.removeAllViews(); body.setBackgroundColor(cinema != null ? -16249575 : Ui.BG); confirmedChannel = ""; int token = generation; LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
        row.setPadding(Ninja.inset(this, 76f), Ui.px(this, 12f), Ui.px(this, 12f), Ui.px(this, 14f)); body.addView(row, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout nav = Ui.column(this); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.px(this, 435f), -1); params.rightMargin = Ui.px(this, 14f); row.addView(nav, params);
        Button currentGroup = Ui.tvButton(this, "Todos os Canais", 27f); currentGroup.setTypeface(null, Typeface.BOLD); Drawable groupIcon = getDrawable(R.drawable.tv_group_layers); groupIcon.setBounds(0, 0, Ui.px(this, 28f), Ui.px(this, 28f)); currentGroup.setCompoundDrawables(groupIcon, null, null, null); currentGroup.setCompoundDrawablePadding(Ui.px(this, 10f)); currentGroup.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); currentGroup.setBackground(cinema != null ? ThemeOptions.focus(this, -15920093, -14142391, 5f, true) : Ui.states(this, Ui.ACCENT, -16777216, 0f, true)); nav.addView(currentGroup, new LinearLayout.LayoutParams(-1, Ui.px(this, 52f)));
        ListView channelList = new ListView(this); channelList.setDivider(new ColorDrawable(cinema != null ? -16249575 : Ui.BG)); channelList.setDividerHeight(Ui.px(this, 10f)); channelList.setSelector(cinema != null ? ThemeOptions.focus(this, 0, -14142391, 5f, true) : Ui.states(this, -2141239112, 0, 2f, true)); params = new LinearLayout.LayoutParams(-1, 0, 1); params.topMargin = Ui.px(this, 14f); nav.addView(channelList, params);
        LinearLayout player = Ui.column(this); params = new LinearLayout.LayoutParams(0, -1, 1); params.rightMargin = Ui.px(this, 16f); row.addView(player, params);
        FrameLayout videoHost = new FrameLayout(this); videoHost.setBackgroundColor(0xFF000000); player.addView(videoHost, new LinearLayout.LayoutParams(-1, Ui.px(this, 363f)));
        previewView = new FittedVideoView(this); videoHost.addView(previewView, new FrameLayout.LayoutParams(-1, -1)); surface = previewView.surface;
        previewTitle = Ui.tvText(this, "Selecione um canal", 19f, Color.WHITE); previewTitle.setGravity(Gravity.CENTER); videoHost.addView(previewTitle, new FrameLayout.LayoutParams(-1, -1));
        videoHost.setFocusable(true); videoHost.setClickable(true); videoHost.setOnClickListener(v -> { Content.Channel channel = selectedChannel; if (channel != null && previewPlayback != null) startPlayer(channel.selected(), "live", 0L, selectedChannel); });
        previewQuality = Ui.tvButton(this, "AUTO", 16f); previewQuality.setBackground(Ui.states(this, Ui.ACCENT, -1795162112, 4f, true));
        FrameLayout.LayoutParams qualityParams = new FrameLayout.LayoutParams(-2, Ui.px(this, 34f), Gravity.BOTTOM | Gravity.RIGHT); qualityParams.setMargins(0, 0, Ui.px(this, 9f), Ui.px(this, 9f));
        videoHost.addView(previewQuality, qualityParams); previewQuality.setOnClickListener(v -> previewQualities());
        TextView code = Ui.tvText(this, api.session.deviceKey, 13f, -3355444); FrameLayout.LayoutParams codeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT); codeParams.setMargins(0, Ui.px(this, 8f), Ui.px(this, 10f), 0); videoHost.addView(code, codeParams); if (cinema != null) code.setVisibility(View.GONE);
        ScrollView epgScroll = new ScrollView(this); epgList = Ui.column(this); epgScroll.addView(epgList); params = new LinearLayout.LayoutParams(-1, 0, 1); params.topMargin = Ui.px(this, 24f); player.addView(epgScroll, params);
        LinearLayout dayColumn = Ui.column(this); row.addView(dayColumn, new LinearLayout.LayoutParams(Ui.px(this, 80f), -1));
        liveClock = Ui.tvText(this, "", 29f, Color.WHITE); liveClock.setTypeface(null, Typeface.BOLD); liveClock.setGravity(Gravity.CENTER); dayColumn.addView(liveClock, new LinearLayout.LayoutParams(-1, Ui.px(this, 54f)));
        // Device-local formatting with Locale.US keeps day keys like "2024-05-31" in ASCII digits,
        // matching the keys loadEpg compares.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US); if (epgDay.isEmpty()) epgDay = dayFormat.format(new Date());
        Map<String, Button> dayButtons = new LinkedHashMap<>(); String[] dayNames = {"dom", "seg", "ter", "qua", "qui", "sex", "sáb"};
        // Day buttons run from two days back to two days ahead. dayNames is indexed by DAY_OF_WEEK
        // minus 1, since Calendar numbers Sunday as 1. Example: Wednesday is 4, which selects
        // "qua".
        for (int daySlide = -2; daySlide <= 2; daySlide++) {
            Calendar day = Calendar.getInstance(); day.add(Calendar.DAY_OF_YEAR, daySlide); String dayKey = dayFormat.format(day.getTime());
            Button button = Ui.tvButton(this, String.format(Locale.US, "%02d", day.get(Calendar.DAY_OF_MONTH)) + "\n" + dayNames[day.get(Calendar.DAY_OF_WEEK) - 1], 24f);
            button.setSingleLine(false); button.setMaxLines(2); if (cinema != null) button.setBackground(ThemeOptions.focus(this, -15920093, -14142391, 5f, true)); button.setSelected(dayKey.equals(epgDay)); params = new LinearLayout.LayoutParams(-1, Ui.px(this, 78f)); params.topMargin = Ui.px(this, 10f); dayColumn.addView(button, params); dayButtons.put(dayKey, button);
            button.setOnClickListener(v -> { epgDay = dayKey; for (Map.Entry<String, Button> entry : dayButtons.entrySet()) entry.getValue().setSelected(entry.getKey().equals(dayKey)); loadEpg(); });
        }
        // The clock runnable is removed before posting so a redraw never runs two tickers.
        main.removeCallbacks(liveTime); main.post(liveTime);
        List<Content.Channel> channels = Content.channels(channelItems);
        List<String> groupNames = new ArrayList<>(Arrays.asList("Todos os Canais", "Favoritos", "Recentes"));
        List<String> categoryIds = new ArrayList<>(Arrays.asList("*", "-fav", "-recent"));
        for (JSONObject category : categories) { groupNames.add(category.optString("category_name")); categoryIds.add(category.optString("category_id")); }
        ChannelAdapter[] holder = new ChannelAdapter[1];
        // Rebuilds the visible channel list from liveCategory and liveSearch, closing the group
        // view. "*" shows all channels. History entries accept any channel whose name key or ids
        // appear in saved live records. Other ids require channel.categories to contain them.
        Runnable refreshChannels = () -> { rememberList(); liveGroupsOpen = false; currentGroup.setText("" + (categoryIds.contains(liveCategory) ? groupNames.get(categoryIds.indexOf(liveCategory)) : "Todos os Canais"));
            Set<String> locallySaved = new HashSet<>(), locallySavedKeys = new HashSet<>();
            if (liveCategory.startsWith("-")) { JSONArray history = this.history.read(liveCategory.equals("-fav") ? "favorites" : "recent");
                for (int i = 0; i < history.length(); i++) { JSONObject record = history.optJSONObject(i); if (record != null && record.optString("kind").equals("live") && record.optJSONObject("item") != null) { JSONObject item = record.optJSONObject("item"); locallySaved.add(Content.id(item, "live")); locallySavedKeys.add(ChannelName.key(item.optString("name"))); } }
            }
            List<Content.Channel> visible = new ArrayList<>();
            for (Content.Channel channel : channels) {
                if (liveCategory.equals("*") || liveCategory.startsWith("-") || channel.categories.contains(liveCategory)) {
                    if (liveCategory.startsWith("-") && !locallySavedKeys.contains(channel.key)) { boolean isSaved = false; for (String id : locallySaved) if (channel.containsId(id)) { isSaved = true; break; } if (!isSaved) continue; }
                    if (MediaData.normalized(channel.name).contains(MediaData.normalized(liveSearch))) visible.add(channel);
                }
            }
            visibleChannels = visible; holder[0] = new ChannelAdapter(visible); channelList.setAdapter(holder[0]); restoreList(channelList, "live:" + liveCategory + ":" + liveSearch); };
        // Back navigation calls closeLiveGroups to leave the group view without switching tabs.
        closeLiveGroups = refreshChannels;
        currentGroup.setOnClickListener(v -> {
            if (liveGroupsOpen) { refreshChannels.run(); return; }
            liveGroupsOpen = true; LabelAdapter groupAdapter = new LabelAdapter(groupNames); groupAdapter.selected = categoryIds.indexOf(liveCategory);
            channelList.setAdapter(groupAdapter);
        });
        // A long press on the group button searches channel names by keyboard. The result applies
        // only if this screen is still current.
        currentGroup.setOnLongClickListener(v -> { new TvKeyboard(this, liveSearch, value -> { if (valid(token)) { liveSearch = value; refreshChannels.run(); } }).show(); return true; });
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            if (!valid(token)) return;
            // In group view, a click picks the category, closes the groups and auto-selects the
            // first matching channel.
            if (liveGroupsOpen) { liveCategory = categoryIds.get(position); confirmedChannel = ""; refreshChannels.run(); if (!visibleChannels.isEmpty()) chooseLive(visibleChannels.get(0), holder[0]); return; }
            if (position >= visibleChannels.size()) return;
            Content.Channel channel = visibleChannels.get(position);
            // A second click on the channel already confirmed and previewed opens it full screen.
            // A first click only selects it and starts its preview.
            if (selectedChannel != null && selectedChannel.key.equals(channel.key) && confirmedChannel.equals(channel.key) && previewPlayback != null) startPlayer(channel.selected(), "live", 0L, channel);
            else { chooseLive(channel, holder[0]); confirmedChannel = channel.key; }
        });
        // A long press toggles the channel's favourite. Under "-fav" the list is refreshed so a
        // removed channel disappears. It returns false in group view or past the end, so the event
        // is not consumed there.
        channelList.setOnItemLongClickListener((parent, view, position, id) -> { if (liveGroupsOpen || position >= visibleChannels.size()) return false; Toast.makeText(this, history.toggleLive(visibleChannels.get(position)) ? "Canal adicionado aos favoritos" : "Canal removido dos favoritos", Toast.LENGTH_SHORT).show(); if (liveCategory.equals("-fav")) refreshChannels.run(); return true; });
        refreshChannels.run();
        // A channel kept from before, for example after returning from another tab, resumes its
        // preview and guide. Otherwise the first visible channel is chosen, and with none an
        // empty-guide message is shown.
        if (selectedChannel != null) { startPreview(); loadEpg(); }
        else if (!visibleChannels.isEmpty()) chooseLive(visibleChannels.get(0), holder[0]);
        else epgEmpty("Nenhum canal para esta seleção.");
        Flix26.live(this, categories);
    }
    /**
     * Channel selection passes ParentGate for the channel's selected variant.
     */
    private void chooseLive(Content.Channel channel, ChannelAdapter adapter) {
        ParentGate.require(this, api, channel.selected(), () -> chooseUnlocked(channel, adapter));
    }
    /**
     * Reselecting the channel whose preview player is already running does nothing. Otherwise the
     * channel becomes current, the preview and guide restart, a recent record is saved, and the
     * list redraws to mark the selection.
     */
    private void chooseUnlocked(Content.Channel channel, ChannelAdapter adapter) {
        if (selectedChannel != null && selectedChannel.key.equals(channel.key) && previewPlayback != null && previewPlayback.player() != null) return;
        selectedChannel = channel; startPreview(); loadEpg(); history.save("live", channel.selected(), 0L, 0L); if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Starts the live preview for selectedChannel, releasing any previous one first. Each listener
     * callback acts only while the token is valid and the same channel is selected, so late events
     * from an old stream cannot change the screen.
     */
    private void startPreview() {
        if (!active || forceUpdate || selectedChannel == null || previewView == null) return; releasePreview();
        Content.Channel channel = selectedChannel; int token = generation;
        previewPlayback = new LivePlayback(this, api, previewView, channel.variants, new LivePlayback.Listener() {
            @Override public void message(String message) { if (valid(token) && selectedChannel == channel) { previewTitle.setText(message); previewTitle.setVisibility(View.VISIBLE); } }
            @Override public void player(ExoPlayer created) { if (valid(token) && selectedChannel == channel) preview = created; }
            @Override public void quality(String label) { if (valid(token) && selectedChannel == channel && previewQuality != null) previewQuality.setText("⚙ " + label); }
            @Override public void ready() { if (valid(token) && selectedChannel == channel) { previewTitle.setText(""); previewTitle.setVisibility(View.GONE); } }
        });
        // Remembered mode, source and format are reused only for the channel key they were saved
        // under. Any other channel starts with the profile's quality and an empty source and
        // format.
        previewPlayback.start(channel.key.equals(previewKey) ? previewMode : new ProfilePrefs(this, api).quality(), channel.key.equals(previewKey) ? previewSource : "", channel.key.equals(previewKey) ? previewFormat : "");
    }

    /**
     * Stops the preview. If a player had been created, its mode, source id, format and channel key
     * are saved first for startPreview to reuse. The field is cleared before stop() is called.
     */
    private void releasePreview() { if (previewPlayback != null) { if (previewPlayback.player() != null) { previewMode = previewPlayback.mode(); previewSource = previewPlayback.sourceId(); previewFormat = previewPlayback.format(); previewKey = ChannelName.key(previewPlayback.current().optString("name")); } LivePlayback playback = previewPlayback; previewPlayback = null; playback.stop(); } preview = null; }

    /**
     * Quality picker for the preview. A choice applies only if the same playback is still the
     * current one when the user selects.
     */
    private void previewQualities() {
        LivePlayback playback = previewPlayback; if (playback == null) return;
        List<String> options = playback.options(); int selected = options.indexOf(playback.mode());
        new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Qualidade do canal")
                .setSingleChoiceItems(options.toArray(new String[0]), selected, (d, which) -> { if (previewPlayback == playback) playback.choose(options.get(which)); d.dismiss(); })
                .setNegativeButton("Fechar", null).show();
    }
    /**
     * Replaces the guide with a single message row, and does nothing if the guide list does not
     * exist.
     */
    private void epgEmpty(String text) { if (epgList == null) return; epgList.removeAllViews(); TextView message = Ui.tvText(this, text, 19f, Ui.MUTED); message.setGravity(Gravity.CENTER); Ui.tvPad(message, 15f); message.setBackgroundColor(0xFF000000); epgList.addView(message, new LinearLayout.LayoutParams(-1, Ui.px(this, 60f))); }

    /**
     * Loads the guide for the selected channel and day. The refresh time is stamped at the start.
     * The channel, day and token are captured, so a reply is shown only if none of them changed.
     * Programs are sorted by start time, and only those starting on the chosen day, or with no
     * start, are listed.
     */
    private void loadEpg() {
        if (selectedChannel == null || epgList == null) return; lastEpgRefresh = SystemClock.elapsedRealtime(); Content.Channel channel = selectedChannel; String day = epgDay; int token = generation; epgEmpty("Consultando programação…");
        Ui.IO.execute(() -> { try {
            JSONObject data = (JSONObject) api.data("epg", "id", Content.id(channel.selected(), "live")); JSONArray programs = data.optJSONArray("epg_listings");
            List<JSONObject> sorted = Content.list(programs); Collections.sort(sorted, (a, b) -> Long.compare(MediaData.epoch(a, "start_timestamp", "start"), MediaData.epoch(b, "start_timestamp", "start")));
            JSONArray normalized = new JSONArray(sorted);
            main.post(() -> { if (!valid(token) || selectedChannel != channel || !epgDay.equals(day)) return; epgList.removeAllViews(); long now = System.currentTimeMillis() / 1000L;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US), timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                int visible = 0;
                if (normalized != null) {
                    for (int i = 0; i < normalized.length(); i++) { JSONObject program = normalized.optJSONObject(i); if (program == null) continue;
                        long start = MediaData.epoch(program, "start_timestamp", "start"), stop = MediaData.epoch(program, "stop_timestamp", "end_timestamp", "end");
                        // A program without a stop time ends at the next program's start. Example:
                        // start 1000 with no stop and a next start of 4600 gives stop 4600.
                        if (stop <= 0 && i + 1 < normalized.length() && normalized.optJSONObject(i + 1) != null) stop = MediaData.epoch(normalized.optJSONObject(i + 1), "start_timestamp", "start");
                        if (start > 0 && !dateFormat.format(new Date(start * 1000L)).equals(day)) continue;
                        // Airing programs are those with start ≤ now < stop, and finished ones
                        // have stop ≤ now. Both get a leading dot and their own colour, and all
                        // others are drawn as upcoming.
                        boolean airing = start > 0 && start <= now && stop > now, finished = stop > 0 && stop <= now; int color = airing ? -16720896 : finished ? -1 : -9408400;
                        LinearLayout item = Ui.row(this); item.setPadding(Ui.px(this, 10f), 0, Ui.px(this, 14f), 0); item.setBackgroundColor(0xFF000000);
                        item.addView(Ui.tvText(this, (airing || finished ? "● " : "   ") + (start > 0 ? timeFormat.format(new Date(start * 1000L)) : "") + " - " + (stop > 0 ? timeFormat.format(new Date(stop * 1000L)) : "—"), 19f, color), new LinearLayout.LayoutParams(-2, -2));
                        TextView title = Ui.tvText(this, decodeEpg(program.optString("title")), 19f, color); title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -1, 1); titleParams.leftMargin = Ui.px(this, 15f); item.addView(title, titleParams);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, Ui.px(this, 50f)); rowParams.bottomMargin = Ui.px(this, 10f); epgList.addView(item, rowParams);
                        // A click opens GuideActions with the computed stop, so programs missing a
                        // stop time still get an end.
                        item.setFocusable(true); item.setClickable(true); item.setBackground(cinema != null ? ThemeOptions.focus(this, -15920093, -14142391, 5f, false) : Ui.states(this, Ui.ACCENT, -16777216, 2f, false)); long finalStop = stop; item.setOnClickListener(v -> GuideActions.show(this, api, channel.selected(), program, start, finalStop)); visible++;
                    }
                }
                if (visible == 0) epgEmpty("O servidor não informou programação para este dia.");
            });
        } catch (Exception ignored) { main.post(() -> { if (valid(token) && selectedChannel == channel && epgDay.equals(day)) epgEmpty("Programação indisponível neste momento."); }); } });
    }
    /**
     * Returns the title base64-decoded only when its length is a multiple of 4 and it consists of
     * base64 characters. The decoded text is then kept only if it has no replacement character and
     * no control characters other than whitespace. Any other case, including decode errors,
     * returns the input unchanged.
     */
    private static String decodeEpg(String value) { try { if (value.length() % 4 == 0 && value.matches("[A-Za-z0-9+/]+=*")) { String decoded = new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8); if (!decoded.contains("\uFFFD")) { for (int i = 0; i < decoded.length(); i++) if (Character.isISOControl(decoded.charAt(i)) && !Character.isWhitespace(decoded.charAt(i))) return value; return decoded; } return value; } } catch (Exception ignored) { } return value; }

    /**
     * Label-to-action map for the settings screen. LinkedHashMap keeps insertion order. The last
     * entries come from Premium and RetroEntry, which add to the same map before it is returned.
     */
    private LinkedHashMap<String, Runnable> settingActions() {
        LinkedHashMap<String, Runnable> items = new LinkedHashMap<>();
        items.put("Tema: " + ThemeOptions.name(this), () -> ThemeOptions.choose(this, this::applyTheme));
        items.put("Modo leve", () -> LightMode.choose(this, this::applyTheme));
        items.put("Sua tela inicial", () -> HomePreferences.settings(this, api, () -> openTab("Início")));
        // Changing kids mode resets all profile content, because cached lists were filtered under
        // the old setting.
        items.put("Modo infantil", () -> KidsMode.settings(this, api, () -> { resetContent(); openTab("Início"); }));
        items.put("Sincronizar perfis agora", () -> ProfileSync.manual(this, api));
        items.put("Avisos de esportes", () -> SportsAlerts.settings(this, api));
        items.put("Enviar diagnóstico ao painel", () -> SupportReports.manual(this, api));
        items.put("Perfis de acesso / Adicionar acesso", () -> KidsMode.exit(this, api, () -> access.choosePage()));
        // Clears the store and the three memory caches, then reloads home. Unlike the image-cache
        // entry it keeps list states and selections.
        items.put("Atualizar conteúdo", () -> { NavigationReady.clear(this);
            store.clear();
            synchronized (catalogue) { catalogue.clear(); } synchronized (detailCache) { detailCache.clear(); } synchronized (categories) { categories.clear(); } openTab("Início"); });
        items.put("Verificar atualização do aplicativo", () -> Ui.IO.execute(() -> {
            try {
                // The fetched config goes through readConfig first, so a forced update shows its
                // own dialog. Only when not forced is version_code compared to offer an optional
                // update.
                JSONObject fresh = api.call("config", null, null).getJSONObject("config"); main.post(() -> { readConfig(fresh); if (!forceUpdate) {
                    if (fresh.optInt("version_code") > BuildInfo.code(this)) new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Nova versão disponível")
                            .setMessage(fresh.optString("version_name")).setPositiveButton("Atualizar", (d, which) -> ApkUpdater.start(this, fresh, false))
                            .setNegativeButton("Depois", null).show();
                    else Toast.makeText(this, "Você está na versão mais recente.", Toast.LENGTH_SHORT).show(); } });
            } catch (Exception exception) { main.post(() -> Toast.makeText(this, Ui.failure(exception), Toast.LENGTH_SHORT).show()); }
        }));
        // Saves the initial live format ("ts" or "m3u8") for this profile, defaulting to TS.
        // previewFormat is also set, which startPreview uses only for the channel last previewed.
        items.put("Formato dos canais: TS / HLS", () -> { String current = new ProfilePrefs(this, api).prefs.getString("live_format", "ts"); new PremiumDialogs.Builder(this)
                .setOnKeyListener(Ui.backKey(this)).setTitle("Formato inicial").setSingleChoiceItems(new String[]{"TS (padrão)", "HLS (.m3u8)"}, current.equals("ts") ? 0 : 1,
                        (d, which) -> { new ProfilePrefs(this, api).prefs.edit().putString("live_format", which == 0 ? "ts" : "m3u8").apply(); previewFormat = which == 0 ? "ts" : "m3u8"; d.dismiss(); }).show(); });
        items.put("Favoritos", () -> historyScreen("favorites")); items.put("Recentes", () -> historyScreen("recent"));
        items.put("Limpar histórico", () -> { history.write("recent", new JSONArray()); Toast.makeText(this, "Histórico limpo.", Toast.LENGTH_SHORT).show(); });
        items.put("Dados do acesso", this::accountInfo); items.put("MAC / QR de ativação", () -> MacQr.show(this, api)); items.put("Diagnóstico", () -> Diagnostics.show(this, preview));
        items.put("Controle parental / PIN", () -> ParentGate.settings(this, api));
        items.put("Preferências e avatar deste perfil", () -> FeatureSettings.show(this, api));
        items.put("Busca geral", this::globalSearch);
        items.put("Jogos do dia", this::sports);
        items.put("Modo TV / celular", () -> DeviceLayout.choose(this));
        // Also clears cached images and calls resetContent, dropping list states, selections and
        // remembered preview settings before reloading home.
        items.put("Limpar cache de imagens e catálogos", () -> { NavigationReady.clear(this);
            store.clear();
            Ui.clearImages(this); resetContent(); openTab("Início"); });
        items.put("Créditos das imagens e do elenco", () -> ImageCredits.show(this)); items.put("Falar com o suporte", () -> {
            String support = config.optString("support_url"); if (support.isEmpty()) Toast.makeText(this, "O suporte ainda não foi configurado no painel.", Toast.LENGTH_SHORT).show();
            else try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(support))); } catch (Exception exception) { Toast.makeText(this, "Nenhum aplicativo disponível para abrir o suporte.", Toast.LENGTH_SHORT).show(); } });
        items.put("Sair do perfil", () -> new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Sair do perfil?")
                .setMessage("Você voltará à lista de acessos deste dispositivo.").setPositiveButton("Sair", (d, which) -> KidsMode.exit(this, api, () -> access.leave()))
                .setNegativeButton("Cancelar", null).show());
        Premium.addSettings(this, items);
        RetroEntry.settings(this, items);
        return items;
    }

    /**
     * Adds one full-width, left-aligned settings button that runs the action on click.
     */
    private void addSetting(LinearLayout list, String text, Runnable action) { Button button = Ui.button(this, text); button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Ui.dp(this, 51f));
        params.topMargin = Ui.dp(this, 10f); list.addView(button, params); button.setOnClickListener(v -> action.run()); }

    /**
     * Builds the settings map and hands it to ChannelMode, then to PremiumScreens.
     */
    private void settings() {
        LinkedHashMap<String, Runnable> items = settingActions();
        ChannelMode.settings(this, items);
        PremiumScreens.settings(this, items);
    }

    /**
     * Delegates catalogue loading to CatalogReady. Any Throwable is rethrown unchanged through
     * sneakyThrow, so callers' catch (Exception) blocks see the loader's checked exceptions.
     */
    private List load(String kind, boolean categories) {
        try { return CatalogReady.load(this, kind, categories); }
        catch (Throwable thrown) { throw sneakyThrow(thrown); }
    }

    // Rethrows any failure from the catalogue loader without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }

    /**
     * Stores the state of the list last registered by restoreList under its key. With no list or
     * an empty key nothing is stored.
     */
    private void rememberList() { if (savedList != null && !savedListKey.isEmpty()) listStates.put(savedListKey, savedList.onSaveInstanceState()); }
    /**
     * Registers `list` as the list whose state rememberList will save, then applies any state
     * stored for `key`.
     */
    private void restoreList(AbsListView list, String key) { savedList = list; savedListKey = key; Parcelable state = listStates.get(key); if (state != null) list.onRestoreInstanceState(state);
        // After returning from a movie, focus moves into the Films grid once, after layout, and
        // only if the user is still on Films with no detail open and this list is still the
        // registered one.
        if (movieGridFocus && current.equals("Filmes")) { movieGridFocus = false; list.post(() -> { if (!destroyed && inShell && current.equals("Filmes") && detailItem == null && savedList == list) list.requestFocus(); }); } }
    /**
     * Search results for live items play directly. Other kinds open their detail screen.
     */
    private void globalSearch() { UnifiedSearch.show(this, api, (item, kind) -> { if (kind.equals("live")) startPlayer(item, "live", 0L, null); else detail(item, kind); }); }
    /**
     * Opens the sports tab first, which creates sportsScreen, then forwards the reminder event to
     * it.
     */
    void openSportsReminder(JSONObject event) { openTab("Esportes"); if (sportsScreen != null) sportsScreen.reminder(event); }
    private void sports() { openTab("Esportes"); }

    /**
     * Closes the sports screen and drops it. openTab, showShell, resetContent and onDestroy call
     * this so the sports screen never outlives its body.
     */
    private void closeSports() { if (sportsScreen != null) { sportsScreen.close(); sportsScreen = null; } }

    /**
     * Creates the sports screen with a left inset of 0 when Ninja.enabled is true and 76
     * otherwise. Its predicate lets it check that it is still current, and its channel callback
     * opens full-screen live playback.
     */
    private void drawSports() {
        int token = generation;
        sportsScreen = new SportsScreen(this, body, api, Ninja.enabled(this) ? 0 : 76,
                () -> active && inShell && current.equals("Esportes") && valid(token) && !forceUpdate,
                channel -> startPlayer(channel.selected(), "live", 0L, channel));
        sportsScreen.resume();
    }

    /**
     * A movie playback result records the scope it returned with. The return is handled now if
     * active, otherwise onResume handles it.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (PlaybackNavigation.movie(request, result, data)) { movieReturnScope = data.getStringExtra("playback_return_scope"); if (active) returnFromMovie(); }
    }

    /**
     * Handles a return from movie playback once, clearing the scope first. It acts only if no
     * update is forced and the access matches. The Films filters reset to "*" and no term when
     * coming from another tab, and the Films tab reopens with grid focus requested.
     */
    private void returnFromMovie() {
        if (movieReturnScope == null || movieReturnScope.isEmpty() || !inShell) return;
        String scope = movieReturnScope; movieReturnScope = "";
        if (forceUpdate || !PlaybackNavigation.sameAccess(api, scope)) return;
        if (!current.equals("Filmes")) { catalogueSelection.put("Filmes", "*"); catalogueTerms.put("Filmes", ""); }
        movieGridFocus = true; openTab("Filmes");
    }

    /**
     * Order matters: the active flag and the back-press reset come first, then a forced update
     * short-circuits. After that access resumes, a pending movie return is handled, the heartbeat
     * restarts, and the open detail or live preview is redrawn.
     */
    @Override public void onResume() {
        super.onResume();
        if (redirected) { Premium.resume(this); return; }
        active = true;
        BackPressSequence.reset();
        if (inShell) Enhancements.resume(this, api);
        if (sportsScreen != null) sportsScreen.resume();
        ApkUpdater.resumeInstall(this);
        if (forceUpdate) { showRequired(); Premium.resume(this); return; }
        access.resume(); returnFromMovie();
        if (inShell) {
            main.removeCallbacks(heartbeat); main.post(heartbeat);
            // The detail or episode screen is redrawn from its cached data, and a live preview
            // restarts with its clock, because onPause released them.
            if (detailItem != null && detailData != null) { if (episodesVisible) episodeScreen(detailItem, detailData); else drawDetail(detailItem, detailKind, detailData); }
            else if (current.equals("Canais") && selectedChannel != null) { startPreview(); main.removeCallbacks(liveTime); main.post(liveTime); }
        }
        Premium.resume(this);
    }

    /**
     * Saves list state and stops everything that runs in the background of the screen: access
     * polling, heartbeat, clock, pending channel work and the preview. The preview settings are
     * remembered by releasePreview for the next start.
     */
    @Override public void onPause() {
        ExpiryNotice.pause(this);
        if (redirected) { super.onPause(); return; }
        rememberList();
        Enhancements.pause(this);
        active = false;
        if (sportsScreen != null) sportsScreen.pause();
        access.pause(); main.removeCallbacks(heartbeat);
        main.removeCallbacks(liveTime); if (channelDelay != null) main.removeCallbacks(channelDelay); releasePreview();
        super.onPause();
    }

    /**
     * Marks the activity destroyed before removing every pending handler message, so work still
     * finishing on Ui.IO fails valid() and its later posts do nothing.
     */
    @Override public void onDestroy() {
        Flix26.destroy(this);
        ExpiryNotice.dispose(this);
        StartupReady.cancel(this);
        ScreenMotion.dispose(this);
        TrialAccess.dismiss(this);
        Enhancements.pause(this);
        closeSports();
        destroyed = true;
        // access is null when onCreate redirected to the phone activity.
        if (access != null) access.close();
        main.removeCallbacksAndMessages(null); releasePreview(); super.onDestroy();
    }

    /**
     * LoginNavigation may consume the key first. Any key press other than back resets the
     * back-press sequence.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (LoginNavigation.key(this, event)) return true;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            BackPressSequence.reset();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back is handled in priority order: login and startup helpers, an exit animation in progress,
     * a forced update (finish), the profile chooser, leaving access screens, the channel group
     * view, episodes back to detail, detail back to its tab, any tab back to home. Only on home
     * does it request exit.
     */
    @Override public void onBackPressed() {
        if (LoginNavigation.back(this)) return;
        if (StartupReady.back(this)) return;
        BackPressSequence.reset();
        if (ScreenMotion.closing(this)) return;
        if (forceUpdate) { finish(); return; }
        if (profilesVisible && access.canReturn()) { access.continueCurrent(); return; }
        if (!inShell && !activationVisible && !profilesVisible) { access.choosePage(); return; }
        if (current.equals("Canais") && liveGroupsOpen && closeLiveGroups != null) { closeLiveGroups.run(); return; }
        if (episodesVisible && detailItem != null && detailData != null) { drawDetail(detailItem, detailKind, detailData); return; }
        if (detailItem != null) { openTab(current); return; }
        if (inShell && !current.equals("Início")) { openTab("Início"); return; }
        ScreenMotion.requestExit(this, root, this::releasePreview);
    }

    /**
     * Adapter for the channel list. It reuses a row only when it has the three expected children,
     * with the logo ImageView at index 1. The children are number, logo and name.
     */
    private final class ChannelAdapter extends BaseAdapter {
        final List<Content.Channel> items;
        ChannelAdapter(List<Content.Channel> items) { this.items = items; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            Content.Channel channel = items.get(position); LinearLayout row;
            if (convert instanceof LinearLayout && ((LinearLayout) convert).getChildCount() == 3 && ((LinearLayout) convert).getChildAt(1) instanceof ImageView) row = (LinearLayout) convert;
            else { row = Ui.row(MainActivity.this); row.setPadding(Ui.px(MainActivity.this, 16f), 0, Ui.px(MainActivity.this, 14f), 0); row.setBackground(cinema != null ? ThemeOptions.focus(MainActivity.this, -15920093, -14142391, 5f, true) : Ui.focus(MainActivity.this)); row.addView(Ui.tvText(MainActivity.this, "", 17f, Color.WHITE), new LinearLayout.LayoutParams(Ui.px(MainActivity.this, 53f), -2)); ImageView logo = new ImageView(MainActivity.this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(logo, new LinearLayout.LayoutParams(Ui.px(MainActivity.this, 46f), Ui.px(MainActivity.this, 38f))); TextView name = Ui.tvText(MainActivity.this, "", 20f, Color.WHITE); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.leftMargin = Ui.px(MainActivity.this, 12f); row.addView(name, params); row.setLayoutParams(new AbsListView.LayoutParams(-1, Ui.px(MainActivity.this, 69f))); }
            // A row is selected when its channel key matches the selected channel. A channel
            // without "num" shows its 1-based list position.
            row.setSelected(selectedChannel != null && selectedChannel.key.equals(channel.key)); ((TextView) row.getChildAt(0)).setText(channel.selected().optString("num", String.valueOf(position + 1)));
            Ui.image((ImageView) row.getChildAt(1), Content.cover(channel.selected())); ((TextView) row.getChildAt(2)).setText(channel.name); Flix26.channelRow(row); return row;
        }
    }
    /**
     * Adapter for category and group labels. `selected` is the highlighted index, and -1 (the
     * default) highlights none.
     */
    private final class LabelAdapter extends BaseAdapter {
        final List<String> labels; int selected = -1; LabelAdapter(List<String> labels) { this.labels = labels; }
        @Override public int getCount() { return labels.size(); } @Override public Object getItem(int position) { return labels.get(position); } @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            TextView item = convert instanceof TextView ? (TextView) convert : Ui.tvText(MainActivity.this, "", 25f, Color.WHITE); item.setText(labels.get(position)); item.setGravity(Gravity.CENTER); item.setSingleLine(); item.setEllipsize(TextUtils.TruncateAt.END);
            item.setPadding(Ui.px(MainActivity.this, 15f), 0, Ui.px(MainActivity.this, 15f), 0); item.setBackground(cinema != null ? ThemeOptions.focus(MainActivity.this, position == selected ? -1118482 : -15920093, -1118482, 4f, true) : Ui.focus(MainActivity.this)); item.setTextColor(cinema != null ? ThemeOptions.categoryText(position == selected) : ColorStateList.valueOf(Color.WHITE)); item.setSelected(position == selected); item.setLayoutParams(new AbsListView.LayoutParams(-1, Ui.px(MainActivity.this, 64f))); return item;
        }
    }
    /**
     * Grid adapter that reuses poster tiles with two children. Tiles are made non-focusable and
     * non-clickable so the GridView's own selector and item listeners handle focus and clicks.
     */
    private final class PosterAdapter extends BaseAdapter {
        final List<JSONObject> items; final String kind; PosterAdapter(List<JSONObject> items, String kind) { this.items = items; this.kind = kind; }
        @Override public int getCount() { return items.size(); } @Override public Object getItem(int position) { return items.get(position); } @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) { JSONObject item = items.get(position); LinearLayout tile = convert instanceof LinearLayout && ((LinearLayout) convert).getChildCount() == 2 ? (LinearLayout) convert : poster(item, kind);
            Ui.image((ImageView) tile.getChildAt(0), Content.cover(item)); ((TextView) tile.getChildAt(1)).setText(item.optString("name")); tile.setContentDescription(item.optString("name")); tile.setFocusable(false); tile.setClickable(false); tile.setLongClickable(false); ((PosterCard) tile).grid(); tile.setLayoutParams(new AbsListView.LayoutParams(-1, -2)); return tile; }
    }
}
