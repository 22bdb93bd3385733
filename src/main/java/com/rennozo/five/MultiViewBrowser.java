/*
 * Shows a dialog for picking what plays in one screen slot, with tabs for live channels, movies
 * and series. Catalogs are built on the executor thread, posted back through the main handler and
 * cached per kind, and the user drills from categories to items, and for series on to seasons and
 * episodes. A mode string plus the chosen category, series and season drive draw, which refills
 * the shown list from the search text; the Cards adapter renders that list. Each background load
 * takes a ticket from sequence, and a posted result is applied only while that ticket is current
 * and valid() holds. Choosing a playable entry goes to the Listener, and a static helper builds a
 * separate action-list modal.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class MultiViewBrowser {
  /**
   * Opaque ARGB palette shared by the browser and the static helpers below; every value has alpha
   * ff.
   */
  static final int INK = 0xff080f1c;
  static final int PANEL = 0xff101d30;
  static final int CARD = 0xff14253b;
  static final int LINE = 0xff293d56;
  static final int TEXT = 0xfff4f8ff;
  static final int MUTED = 0xffa0b3ca;
  static final int ACCENT = 0xff5fe4eb;

  /**
   * valid() is checked with the dialog and activity state before any load or posted result is
   * applied; selected receives the chosen entry plus the series episode array when an episode is
   * picked, and null for anything else.
   */
  interface Listener { boolean valid(); void selected(MultiViewCatalog.Entry entry, JSONArray episodes); }

  /**
   * A runnable row: in the grid it is the retry card that select runs, and in actions() each one
   * becomes a tappable list row.
   */
  static final class Action {
    final String title, detail; final Runnable run;
    Action(String title, String detail, Runnable run) { this.title = title; this.detail = detail; this.run = run; }
  }

  /**
   * Package-visible so the caller can show or dismiss it; its back key is routed to back() by the
   * subclass built in the constructor.
   */
  final Dialog dialog;
  private final Activity activity;
  private final ApiClient api;
  private final ExecutorService io;
  private final Listener listener;
  /**
   * Background loads post their results through this handler, so views and browser state are only
   * changed on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final boolean compact;
  private final int width;
  private final Button back;
  private final TextView heading;
  private final Button[] tabs = new Button[3];
  private final EditText search;
  private final TextView path;
  private final TextView caption;
  private final FrameLayout body;
  private final GridView grid;
  private final TextView status;
  /**
   * Loaded catalogs keyed by kind ("live", "vod", "series"); revisiting a tab reuses the cached
   * one, and nothing here ever removes an entry.
   */
  private final Map<String, MultiViewCatalog> catalogs = new HashMap<String, MultiViewCatalog>();
  /**
   * Current grid rows, mixing Category, Entry, Integer season numbers and Action; the adapter, the
   * click listener and draw all read this one list.
   */
  private final List<Object> shown = new ArrayList<Object>();
  private final Cards adapter = new Cards();
  /**
   * kind is the active tab; mode is one of categories, items, seasons, episodes, error or
   * series_error, and both back and draw branch on it.
   */
  private String kind = "live", mode = "categories";
  private MultiViewCatalog catalog;
  private MultiViewCatalog.Category category;
  private MultiViewCatalog.Entry series;
  private int season;
  // Incremented per request so results of superseded loads are dropped.
  private int sequence;
  /**
   * loading is true while a background load is pending and stops search edits from redrawing;
   * changing marks a programmatic clear of the search box so the TextWatcher ignores it.
   */
  private boolean loading, changing;
  private JSONArray episodes;
  /**
   * Season number to episode entries; the TreeMap keeps seasons in ascending order, so season 0
   * (shown as Especiais) comes first.
   */
  private SortedMap<Integer, List<MultiViewCatalog.Entry>> seasons = new TreeMap<Integer, List<MultiViewCatalog.Entry>>();

  /**
   * Builds the whole view tree but loads nothing; the first load starts from the show listener.
   * Later loads use the api snapshot taken here rather than the passed client.
   */
  MultiViewBrowser(final Activity activity, ApiClient api, int slot, ExecutorService io, Listener listener) {
    this.activity = activity; this.api = api.snapshot(); this.io = io; this.listener = listener;
    // Screen height in dp below 460 selects compact sizes; for example 720 px at density 2 is 360
    // dp, so header, tabs and cards shrink.
    compact = activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density < 460;
    // Usable width in dp, matching the 94% window width set on show; for example 1920 px at
    // density 2 gives 1920 × .94 / 2 = 902 dp, which draw divides to pick the column count.
    width = (int) (activity.getResources().getDisplayMetrics().widthPixels * .94f / activity.getResources().getDisplayMetrics().density);
    // Overriding onBackPressed makes the back key step up the hierarchy through back() instead of
    // always closing.
    dialog = new Dialog(activity) { @Override public void onBackPressed() { back(); } };
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(d(activity, 16), d(activity, 12), d(activity, 16), d(activity, 12));
    root.setBackground(shape(activity, INK, LINE, 18)); dialog.setContentView(root);
    LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
    root.addView(header, new LinearLayout.LayoutParams(-1, d(activity, compact ? 42 : 54)));
    back = control(activity, "‹ Voltar", this::back); header.addView(back, new LinearLayout.LayoutParams(d(activity, 88), d(activity, 38)));
    LinearLayout title = new LinearLayout(activity); title.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1); titleParams.setMargins(d(activity, 12), 0, d(activity, 8), 0);
    header.addView(title, titleParams);
    heading = text(activity, "Escolha o que assistir", compact ? 19 : 23, TEXT, true); title.addView(heading);
    // The slot is shown one-based (slot 0 reads "TELA 1"), and a blank profile name falls back to
    // the default text.
    TextView subtitle = text(activity, "TELA " + (slot + 1) + "  ·  " + safe(this.api.session.profileName, "Seu acesso"), 11, MUTED, false); subtitle.setSingleLine(true); subtitle.setEllipsize(TextUtils.TruncateAt.END); title.addView(subtitle);
    header.addView(control(activity, "Fechar ×", () -> dialog.dismiss()), new LinearLayout.LayoutParams(d(activity, 92), d(activity, 38)));
    LinearLayout tabBar = new LinearLayout(activity); tabBar.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, d(activity, 44)); tabParams.setMargins(0, d(activity, 6), 0, d(activity, 8)); root.addView(tabBar, tabParams);
    String[] labels = {"◉  Ao vivo", "▶  Filmes", "▤  Séries"}; String[] kinds = {"live", "vod", "series"};
    // Tabs are created in the same order as the kinds array; load relies on that order when it
    // marks the selected tab.
    for (int i = 0; i < 3; i++) { final String option = kinds[i]; tabs[i] = control(activity, labels[i], () -> load(option)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(d(activity, compact ? 110 : 130), d(activity, 38)); p.setMargins(0, 0, d(activity, 6), 0); tabBar.addView(tabs[i], p); }
    search = new EditText(activity); search.setSingleLine(true); search.setTextSize(13); search.setTextColor(TEXT); search.setHintTextColor(MUTED); search.setPadding(d(activity, 12), 0, d(activity, 12), 0); search.setBackground(states(activity)); search.setImeOptions(EditorInfo.IME_ACTION_DONE); search.setSelectAllOnFocus(true);
    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, d(activity, 38), 1); searchParams.setMargins(d(activity, 10), 0, 0, 0); tabBar.addView(search, searchParams);
    // Each keystroke refilters through draw(false), which keeps focus where it is; edits are
    // ignored while changing (resetQuery clearing) or loading.
    search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { if (!changing && !loading) draw(false); } public void afterTextChanged(Editable s) {} });
    LinearLayout pathBar = new LinearLayout(activity); pathBar.setGravity(Gravity.CENTER_VERTICAL); root.addView(pathBar, new LinearLayout.LayoutParams(-1, d(activity, 30)));
    path = text(activity, "Categorias", 13, TEXT, true); path.setSingleLine(true); path.setEllipsize(TextUtils.TruncateAt.END); pathBar.addView(path, new LinearLayout.LayoutParams(0, -2, 1));
    caption = text(activity, "", 11, MUTED, false); pathBar.addView(caption);
    body = new FrameLayout(activity); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    // The grid selector is transparent, so highlighting comes from the cards' state-list
    // backgrounds.
    grid = new GridView(activity); grid.setVerticalSpacing(d(activity, 9)); grid.setHorizontalSpacing(d(activity, 9)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setSelector(new ColorDrawable(0)); grid.setDrawSelectorOnTop(false); grid.setClipToPadding(false); grid.setPadding(d(activity, 2), d(activity, 2), d(activity, 2), d(activity, 4)); grid.setAdapter(adapter); body.addView(grid, new FrameLayout.LayoutParams(-1, -1));
    // Status sits over the grid in the same frame and shows either a loading message or the
    // empty-result text; it and the grid are toggled opposite each other.
    status = text(activity, "Carregando categorias…", 14, MUTED, false); status.setGravity(Gravity.CENTER); body.addView(status, new FrameLayout.LayoutParams(-1, -1)); status.setVisibility(View.GONE);
    // The bounds check drops a click whose position no longer exists in the current shown list.
    grid.setOnItemClickListener((parent, view, position, id) -> { if (position >= 0 && position < shown.size()) select(shown.get(position)); });
    // Done hides the keyboard and moves focus into the grid, so D-pad users go straight from
    // search to results.
    search.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { hideKeyboard(); grid.requestFocus(); return true; } return false; });
    TextView hint = text(activity, "Escolha uma categoria para explorar  ·  O áudio segue na tela selecionada", compact ? 10 : 11, MUTED, false); hint.setPadding(d(activity, 2), d(activity, 7), 0, 0); root.addView(hint);
    // On show, the window is sized to 94% of the screen, made transparent so the rounded root
    // shape shows, dimmed and set immersive. The live load starts here because valid() needs the
    // dialog to be showing.
    dialog.setOnShowListener(dialogInterface -> {
      android.view.Window window = dialog.getWindow();
      if (window != null) { window.setBackgroundDrawable(new ColorDrawable(0)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.83f); window.setLayout((int) (this.activity.getResources().getDisplayMetrics().widthPixels * .94f), (int) (this.activity.getResources().getDisplayMetrics().heightPixels * .94f)); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN); }
      load("live");
    });
  }

  /**
   * Returns the fallback for null or whitespace-only input; any other value comes back untrimmed.
   */
  private static String safe(String value, String fallback) { return value == null || value.trim().isEmpty() ? fallback : value; }
  /**
   * Gate for every load and posted result: false once the dialog is hidden, the activity is
   * finishing or destroyed, or the listener declines.
   */
  private boolean valid() { return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed() && listener.valid(); }
  private void hideKeyboard() { InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE); if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0); }
  /**
   * The changing flag keeps the TextWatcher from redrawing while the box is cleared; callers draw
   * afterwards themselves.
   */
  private void resetQuery() { changing = true; search.setText(""); changing = false; hideKeyboard(); }
  /**
   * Switches to the loading state: grid hidden, message shown, search disabled. A posted result,
   * an error or back clears it.
   */
  private void loading(String message) { loading = true; grid.setVisibility(View.GONE); status.setText(message); status.setVisibility(View.VISIBLE); search.setEnabled(false); }

  /**
   * Switching tabs takes a new ticket, which makes any pending catalog or season load stale, and
   * resets all drill-down state to the category level of the chosen kind.
   */
  private void load(final String option) {
    if (!valid()) return; final int ticket = ++sequence; kind = option; mode = "categories"; category = null; series = null; episodes = null; seasons.clear(); resetQuery();
    // The literal array must match the tab order used in the constructor.
    for (int i = 0; i < 3; i++) tabs[i].setSelected(option.equals(new String[]{"live", "vod", "series"}[i]));
    heading.setText("Escolha o que assistir"); path.setText(label(option) + " / Categorias"); caption.setText("");
    // A cached catalog is drawn at once; the ticket bump above still discards any load still
    // running for another tab.
    if (catalogs.containsKey(option)) { catalog = catalogs.get(option); loading = false; search.setEnabled(true); draw(true); return; }
    loading("Preparando " + (option.equals("live") ? "canais" : option.equals("vod") ? "filmes" : "séries") + "…");
    io.execute(() -> {
      try {
        // A new store per load. The list call with true is optional, and any exception there gives
        // an empty list; a failure of the call with false goes to the error branch and its retry
        // card.
        CatalogStore store = new CatalogStore(activity, api); List<JSONObject> old; try { old = store.list(option, true); } catch (Exception ignored) { old = Collections.emptyList(); } List<JSONObject> items = store.list(option, false); List<MultiViewCatalog.Entry> entries = new ArrayList<MultiViewCatalog.Entry>();
        // Each live channel becomes one entry, with its variants' quality labels collected in an
        // insertion-ordered set so repeats drop out; variants labelled HD, FHD and HD give "AO
        // VIVO · HD / FHD", and none give "AO VIVO".
        if (option.equals("live")) { for (Content.Channel channel : (List<Content.Channel>) Content.channels(items)) { Set<String> qualities = new LinkedHashSet<String>(); for (JSONObject variant : channel.variants) { String quality = Content.quality(variant); if (!quality.isEmpty()) qualities.add(quality); } String quality = "AO VIVO" + (qualities.isEmpty() ? "" : " · " + TextUtils.join(" / ", qualities)); entries.add(new MultiViewCatalog.Entry("live", channel.name, quality, Content.cover(channel.selected()), channel.selected(), channel.variants, channel.categories)); } }
        else entries = MultiViewCatalog.items(option, items);
        // The catalog is built from both lists on the executor thread, keeping that work off the
        // main thread.
        final MultiViewCatalog loaded = new MultiViewCatalog(option, old, entries);
        // A stale or invalid result is dropped without filling the cache, so the next visit to
        // that tab loads again.
        main.post(() -> { if (!valid() || ticket != sequence) return; catalogs.put(option, loaded); catalog = loaded; loading = false; search.setEnabled(true); draw(true); });
      } catch (final Exception error) { main.post(() -> { if (!valid() || ticket != sequence) return; loading = false; search.setEnabled(false); mode = "error"; shown.clear(); shown.add(new Action("Tentar novamente", "Não foi possível carregar este catálogo", () -> load(option))); grid.setNumColumns(1); adapter.notifyDataSetChanged(); grid.setVisibility(View.VISIBLE); status.setVisibility(View.GONE); grid.requestFocus(); }); }
    });
  }

  /**
   * Any kind other than live or vod is labelled Séries.
   */
  private static String label(String option) { return option.equals("live") ? "Ao vivo" : option.equals("vod") ? "Filmes" : "Séries"; }

  /**
   * Dispatches on the row's runtime type: Action runs, Category opens its items, an Integer season
   * opens its episodes, and anything else is cast to Entry, so those checks must come first.
   */
  private void select(final Object selected) {
    hideKeyboard();
    if (selected instanceof Action) { ((Action) selected).run.run(); return; }
    if (selected instanceof MultiViewCatalog.Category) { category = (MultiViewCatalog.Category) selected; mode = "items"; resetQuery(); draw(true); return; }
    if (selected instanceof Integer) { season = (Integer) selected; mode = "episodes"; resetQuery(); draw(true); return; }
    final MultiViewCatalog.Entry entry = (MultiViewCatalog.Entry) selected;
    // Series pass the parental gate before seasons load, and the callback re-checks valid() so a
    // closed dialog starts no load. Other entries go to the listener, and only episodes get the
    // episode array.
    if (entry.kind.equals("series")) ParentGate.require(activity, api, entry.item, "series", () -> { if (valid()) loadSeasons(entry); });
    else listener.selected(entry, entry.kind.equals("episode") ? episodes : null);
  }

  /**
   * Takes a new ticket and records the series before the fetch; mode stays items until the result
   * arrives, which is why back while loading returns to items.
   */
  private void loadSeasons(final MultiViewCatalog.Entry selectedSeries) {
    final int ticket = ++sequence; series = selectedSeries; resetQuery(); loading("Carregando temporadas de " + selectedSeries.title + "…"); path.setText("Séries / " + selectedSeries.title); caption.setText("");
    io.execute(() -> {
      // Fetches series_info by the series id; a response that is not a JSONObject is thrown so the
      // error branch offers a retry. Episodes are sorted by EpisodeQueue and then grouped by
      // season.
      try { Object response = new CatalogStore(activity, api).data("series_info", "id", Content.id(selectedSeries.item, "series")); if (!(response instanceof JSONObject)) throw new IllegalStateException(); JSONArray loadedEpisodes = EpisodeQueue.sorted((JSONObject) response, selectedSeries.item); SortedMap<Integer, List<MultiViewCatalog.Entry>> loadedSeasons = MultiViewCatalog.seasons(loadedEpisodes);
        // Only a current ticket installs the episodes and seasons and switches to the seasons
        // view.
        main.post(() -> { if (!valid() || ticket != sequence) return; episodes = loadedEpisodes; seasons = loadedSeasons; mode = "seasons"; loading = false; search.setEnabled(true); draw(true); });
      } catch (Exception error) { main.post(() -> { if (!valid() || ticket != sequence) return; loading = false; mode = "series_error"; shown.clear(); shown.add(new Action("Tentar novamente", "Não foi possível carregar os episódios", () -> loadSeasons(selectedSeries))); grid.setNumColumns(1); adapter.notifyDataSetChanged(); grid.setVisibility(View.VISIBLE); status.setVisibility(View.GONE); grid.requestFocus(); }); }
    });
  }

  /**
   * While loading, the ticket bump discards the pending result: with no series pending it closes
   * the dialog, otherwise it returns to the item list. Otherwise episodes lead to seasons, seasons
   * or a series error to items, and items to categories; categories and error close the dialog.
   */
  private void back() {
    if (loading) { sequence++; loading = false; search.setEnabled(true); if (series == null) { dialog.dismiss(); return; } series = null; mode = "items"; }
    else if (mode.equals("episodes")) mode = "seasons";
    else if (mode.equals("seasons") || mode.equals("series_error")) { mode = "items"; series = null; }
    else if (mode.equals("items")) { mode = "categories"; category = null; }
    else { dialog.dismiss(); return; }
    // Every step that does not close the dialog clears the query and redraws with focus at the top
    // of the grid.
    resetQuery(); draw(true);
  }

  /**
   * Rebuilds shown from mode, selection and query, then updates the path, hint, columns, caption
   * and empty state; it does nothing until a catalog exists. The error modes match no branch, so
   * they are left with an empty list.
   */
  private void draw(boolean focus) {
    if (catalog == null) return; search.setEnabled(true); shown.clear(); String query = search.getText().toString();
    if (mode.equals("categories")) { shown.addAll(catalog.categories(query)); path.setText(label(kind) + " / Categorias"); search.setHint("Buscar categoria"); }
    else if (mode.equals("items")) { shown.addAll(catalog.entries(category == null ? "@all" : category.id, query)); path.setText(label(kind) + " / " + (category == null ? "Todos" : category.name)); search.setHint(kind.equals("live") ? "Buscar canal" : kind.equals("vod") ? "Buscar filme" : "Buscar série"); }
    else if (mode.equals("seasons")) { for (Integer value : seasons.keySet()) if (MultiViewCatalog.fold(value == 0 ? "Especiais" : "Temporada " + value).contains(MultiViewCatalog.fold(query))) shown.add(value); path.setText(series.title + " / Temporadas"); search.setHint("Buscar temporada"); }
    else if (mode.equals("episodes")) { List<MultiViewCatalog.Entry> list = seasons.get(season); if (list != null) for (MultiViewCatalog.Entry episode : list) if (MultiViewCatalog.fold(episode.title + " " + episode.subtitle).contains(MultiViewCatalog.fold(query))) shown.add(episode); path.setText(series.title + " / " + (season == 0 ? "Especiais" : "Temporada " + season)); search.setHint("Buscar episódio"); }
    // Only movie and series item lists use the wide poster layout; live items stay in rows.
    boolean wide = mode.equals("items") && !kind.equals("live");
    // Wide grids use width/135 clamped to 3..6 columns, others width/230 clamped to 2..4; at 902
    // dp that is 6 and 3, and at 500 dp it is 3 and 2.
    grid.setNumColumns(wide ? Math.max(3, Math.min(6, width / 135)) : Math.max(2, Math.min(4, width / 230)));
    // The count noun follows the mode, and in items mode the kind: canais for live, títulos
    // otherwise.
    caption.setText(shown.size() + " " + (mode.equals("categories") ? "categorias" : mode.equals("seasons") ? "temporadas" : mode.equals("episodes") ? "episódios" : kind.equals("live") ? "canais" : "títulos"));
    // An empty result hides the grid and shows status, with a series-specific message in seasons
    // mode; focus moves to the first row only when asked.
    adapter.notifyDataSetChanged(); grid.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE); status.setText(mode.equals("seasons") ? "Nenhum episódio disponível para esta série." : "Nenhum resultado. Tente outro nome."); status.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE); if (focus) { grid.setSelection(0); grid.requestFocus(); }
  }

  /**
   * Caches a card's child views in its tag so a recycled card is rebound without rebuilding.
   */
  private static final class Holder { LinearLayout card, copy; FrameLayout art; TextView symbol; TextView name, sub; ImageView image; }

  /**
   * Reads shown directly; the two view types keep recycling from reusing a poster card as a row
   * card or the other way round.
   */
  private final class Cards extends BaseAdapter {
    public int getCount() { return shown.size(); }
    public Object getItem(int index) { return shown.get(index); }
    public long getItemId(int index) { return index; }
    public int getViewTypeCount() { return 2; }
    /**
     * Type 1 (poster) only for entries whose kind is exactly vod or series, because matches needs
     * the whole string; live and episode entries, categories, seasons and actions are type 0.
     */
    public int getItemViewType(int index) { Object item = shown.get(index); return item instanceof MultiViewCatalog.Entry && ((MultiViewCatalog.Entry) item).kind.matches("vod|series") ? 1 : 0; }
    public View getView(int position, View convertView, ViewGroup parent) {
      int type = getItemViewType(position); boolean wide = type == 1; Holder holder;
      if (convertView == null) {
        // A new card is built only when nothing is recycled, and its layout depends on the view
        // type.
        LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(states(activity)); card.setPadding(d(activity, 10), d(activity, 10), d(activity, 10), d(activity, 10));
        // The card neither takes focus nor lets its children take it, so the GridView item gets
        // focus and clicks reach the grid's item listener.
        card.setFocusable(false); card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        holder = new Holder(); holder.card = card;
        holder.art = new FrameLayout(activity); holder.art.setBackground(shape(activity, 0xff0a1728, 0xff20334a, 9));
        holder.symbol = text(activity, "", wide ? 26 : 21, ACCENT, true); holder.symbol.setGravity(Gravity.CENTER); holder.art.addView(holder.symbol, new FrameLayout.LayoutParams(-1, -1));
        // The image sits on top of the symbol in the same frame: with a URL it covers the symbol,
        // without one it is gone and the symbol shows.
        holder.image = new ImageView(activity); holder.image.setScaleType(wide ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER); holder.image.setClipToOutline(true); holder.image.setBackground(shape(activity, 0, 0, 8)); holder.art.addView(holder.image, new FrameLayout.LayoutParams(-1, -1));
        // Poster cards put fixed-height art above the text; row cards put a 46 dp square of art to
        // the left of it.
        if (wide) { card.addView(holder.art, new LinearLayout.LayoutParams(-1, d(activity, compact ? 118 : 166))); holder.copy = new LinearLayout(activity); holder.copy.setOrientation(LinearLayout.VERTICAL); card.addView(holder.copy, new LinearLayout.LayoutParams(-1, -2)); }
        else { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); card.addView(row, new LinearLayout.LayoutParams(-1, -1)); row.addView(holder.art, new LinearLayout.LayoutParams(d(activity, 46), d(activity, 46))); holder.copy = new LinearLayout(activity); holder.copy.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams info = new LinearLayout.LayoutParams(0, -2, 1); info.setMargins(d(activity, 10), 0, 0, 0); row.addView(holder.copy, info); }
        holder.name = text(activity, "", wide ? 12 : 14, TEXT, true); holder.name.setMaxLines(2); holder.name.setEllipsize(TextUtils.TruncateAt.END); holder.copy.addView(holder.name);
        holder.sub = text(activity, "", 10, MUTED, false); holder.sub.setSingleLine(true); holder.sub.setEllipsize(TextUtils.TruncateAt.END); holder.sub.setPadding(0, d(activity, 4), 0, 0); holder.copy.addView(holder.sub);
        if (wide) holder.name.setPadding(0, d(activity, 7), 0, 0); card.setTag(holder);
      } else holder = (Holder) convertView.getTag();
      // Only entries supply an image URL; categories, seasons and actions keep the empty string
      // and show just their symbol.
      Object item = shown.get(position); String title, subtitle, imageUrl = "", symbol;
      if (item instanceof MultiViewCatalog.Category) { MultiViewCatalog.Category value = (MultiViewCatalog.Category) item; title = value.name; subtitle = value.count + (kind.equals("live") ? " canais" : " títulos") + "  ›"; symbol = value.id.equals("@all") ? "▦" : "▤"; }
      else if (item instanceof Integer) { Integer value = (Integer) item; title = value == 0 ? "Especiais" : "Temporada " + item; subtitle = seasons.get(value).size() + " episódios  ›"; symbol = String.valueOf(item); }
      else if (item instanceof Action) { Action action = (Action) item; title = action.title; subtitle = action.detail; symbol = "↻"; }
      else { MultiViewCatalog.Entry entry = (MultiViewCatalog.Entry) item; title = entry.title; subtitle = entry.subtitle; imageUrl = entry.cover; symbol = entry.kind.equals("live") ? "TV" : "▶"; }
      // The old drawable is cleared first so a recycled card never shows the previous picture;
      // wide cards use the portrait loader. The content description joins the title and subtitle.
      holder.name.setText(title); holder.sub.setText(subtitle); holder.symbol.setText(symbol); holder.image.setImageDrawable(null); holder.image.setVisibility(imageUrl.isEmpty() ? View.GONE : View.VISIBLE); if (wide) Ui.portraitImage(holder.image, imageUrl); else Ui.image(holder.image, imageUrl); holder.card.setContentDescription(title + ", " + subtitle);
      // Heights are fixed per layout (252 or 204 dp posters, 92 or 82 dp rows) and set on each
      // bind with the AbsListView params the grid needs.
      holder.card.setLayoutParams(new AbsListView.LayoutParams(-1, d(activity, wide ? (compact ? 204 : 252) : (compact ? 82 : 92)))); return holder.card;
    }
  }

  /**
   * Converts dp to pixels through PlaybackTools.dp.
   */
  static int d(Context context, float value) { return PlaybackTools.dp(context, value); }
  /**
   * Rounded rectangle with a 1 dp stroke; the radius is given in dp.
   */
  static GradientDrawable shape(Context context, int fill, int stroke, float radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(d(context, radius)); drawable.setStroke(d(context, 1), stroke); return drawable; }
  /**
   * A StateListDrawable uses the first state that matches, so pressed beats focused, focused beats
   * selected, and the empty set added last is the default.
   */
  static StateListDrawable states(Context context) { StateListDrawable drawable = new StateListDrawable(); drawable.addState(new int[]{android.R.attr.state_pressed}, shape(context, 0xff275c73, ACCENT, 11)); drawable.addState(new int[]{android.R.attr.state_focused}, shape(context, 0xff234b65, ACCENT, 11)); drawable.addState(new int[]{android.R.attr.state_selected}, shape(context, 0xff163e50, ACCENT, 11)); drawable.addState(new int[0], shape(context, CARD, LINE, 11)); return drawable; }
  /**
   * setTextSize takes sp here; bold means the medium sans-serif face rather than a synthetic bold.
   */
  static TextView text(Context context, String value, float size, int color, boolean bold) { TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setFontFeatureSettings("kern"); if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view; }
  /**
   * Default minimum sizes, all caps and the elevation animator are removed so the caller's layout
   * params fully decide the size; a click runs the given Runnable.
   */
  static Button control(Activity activity, String title, Runnable run) { Button button = new Button(activity); button.setText(title); button.setTextColor(TEXT); button.setTextSize(13); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); button.setAllCaps(false); button.setSingleLine(true); button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(d(activity, 12), 0, d(activity, 12), 0); button.setBackground(states(activity)); button.setStateListAnimator(null); button.setOnClickListener(view -> run.run()); return button; }

  /**
   * Builds but does not show a modal listing the rows; the caller must show it. Voltar just
   * dismisses.
   */
  static Dialog actions(final Activity activity, String title, String message, List<Action> rows) {
    final Dialog modal = new Dialog(activity); modal.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(d(activity, 20), d(activity, 18), d(activity, 20), d(activity, 18)); root.setBackground(shape(activity, INK, LINE, 18));
    root.addView(text(activity, title, 21, TEXT, true));
    TextView body = text(activity, message, 12, MUTED, false); body.setPadding(0, d(activity, 6), 0, d(activity, 14)); root.addView(body);
    ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    for (final Action action : rows) {
      LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(d(activity, 14), d(activity, 10), d(activity, 14), d(activity, 10)); row.setBackground(states(activity)); row.setFocusable(true); row.setClickable(true); row.setMinimumHeight(d(activity, 54));
      row.addView(text(activity, action.title, 14, TEXT, true));
      // The detail line is left out when the detail is an empty string.
      if (!action.detail.isEmpty()) { TextView sub = text(activity, action.detail, 11, MUTED, false); sub.setPadding(0, d(activity, 3), 0, 0); row.addView(sub); }
      // The modal is dismissed before the action runs.
      row.setOnClickListener(view -> { modal.dismiss(); action.run.run(); });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, 0, 0, d(activity, 7)); list.addView(row, params);
    }
    Button close = control(activity, "Voltar", () -> modal.dismiss()); LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, d(activity, 38)); closeParams.setMargins(0, d(activity, 8), 0, 0); root.addView(close, closeParams); modal.setContentView(root);
    // Width is the smaller of the screen minus 32 dp and 520 dp, height is 88% of the screen, and
    // the first row takes focus for D-pad use.
    modal.setOnShowListener(dialog -> { android.view.Window window = modal.getWindow(); if (window != null) { window.setBackgroundDrawable(new ColorDrawable(0)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.80f); window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - d(activity, 32), d(activity, 520)), (int) (activity.getResources().getDisplayMetrics().heightPixels * .88f)); window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN); } if (list.getChildCount() > 0) list.getChildAt(0).requestFocus(); });
    return modal;
  }
}
