/*
 * Builds an Android catalogue screen inside the given FrameLayout: a side list of categories and a
 * poster grid for one kind, or, for a kids profile, a franchise strip and a grid that mixes child
 * titles of both kinds. The constructor copies the rows into source, indexes them by category_id,
 * builds the views and calls filter. filter rebuilds shown from the current category, search term
 * and franchise pattern, then refreshes PosterAdapter. Category clicks, the search dialog,
 * franchise tiles and long-press favorite toggles each change that state and call filter again;
 * the grid's click handlers and PosterAdapter all index the same shown list.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Catálogo com barra de categorias e grade de pôsteres. */
final class FlixCatalog {
    /**
     * Tile labels, parallel to MATCH by index; tile i filters with MATCH[i].
     */
    static final String[] FRANCHISES = {
            "Homem Aranha", "Patrulha Canina", "Barbie", "Shrek", "Sonic", "Bob Esponja", "Mais"
    };
    /**
     * The last entry is empty, so the "Mais" tile clears the franchise filter (filter builds no
     * pattern) and never finds a poster image.
     */
    static final String[] MATCH = {
            "homem aranha|spider.man|spidey", "patrulha canina|paw patrol", "barbie", "shrek|gato de botas",
            "sonic", "bob esponja|spongebob", ""
    };
    /**
     * Matched with find() against Flix26.norm output, so a hit anywhere in a category name counts.
     */
    static final Pattern CHILD_CATEGORY =
            Pattern.compile("infantil|infantis|kids|crianca|desenho|familia");
    /**
     * Checked against both category names and title names in children.
     */
    static final Pattern ADULT_NAME = Pattern.compile("adult|xxx|18\\+|porn|erotic");
    /**
     * The same alternatives as the non-empty MATCH entries, joined into one pattern.
     */
    static final Pattern CHILD_NAME = Pattern.compile("homem aranha|spider.man|spidey|patrulha canina|paw patrol|barbie|shrek|gato de botas|sonic|bob esponja|spongebob");
    final Activity activity;
    final FrameLayout body;
    final ApiClient api;
    final Content.History history;
    final CinemaScreens.Actions actions;
    final String scope;
    final String kind;
    final boolean novelas;
    final boolean kids;
    final List<JSONObject> cats;
    /**
     * Mutable copy of the rows; the kids branch replaces its contents, and nothing modifies it
     * after the constructor.
     */
    final List<JSONObject> source;
    /**
     * Rows currently in the grid. Positions from grid clicks and PosterAdapter index this list.
     */
    final List<JSONObject> shown = new ArrayList<>();
    /**
     * ids and labels are parallel lists: CategoryAdapter and the heading read the same position
     * from both.
     */
    final List<String> ids = new ArrayList<>();
    final List<String> labels = new ArrayList<>();
    /**
     * category_id to rows in source order; rows without a category_id are grouped under the empty
     * string.
     */
    final Map<String, List<JSONObject>> categoryRows = new HashMap<>();
    /**
     * Null until recent() first runs; it may end up as the same list object as source.
     */
    List<JSONObject> recentRows;
    /**
     * Keys have the form kind:id. filter rebuilds them from history, and a long press adds or
     * removes one.
     */
    final Set<String> favoriteKeys = new HashSet<>();
    /**
     * Keyed by object reference, so each row's normalized name is computed only once.
     */
    final IdentityHashMap<JSONObject, String> searchNames = new IdentityHashMap<>();
    final PosterAdapter posters = new PosterAdapter();
    final TextView heading;
    final TextView count;
    final ListView categories;
    final GridView grid;
    /**
     * One of ids, or "*" in kids; a value starting with "-" selects a pseudo-category.
     */
    String category;
    String term;
    /**
     * Regex source applied to normalized titles; empty means no franchise filter.
     */
    String franchise = "";
    /**
     * Also read by PosterAdapter to size its tiles.
     */
    int columns = 5;

    FlixCatalog(Activity activity, FrameLayout body, ApiClient api, Content.History history,
                CinemaScreens.Actions actions, String scope, String kind, boolean novelas,
                List<JSONObject> cats, List<JSONObject> rows) {
        this.activity = activity; this.body = body; this.api = api; this.history = history;
        this.actions = actions; this.scope = scope; this.kind = kind; this.novelas = novelas;
        kids = Flix26.state(activity).kids;
        this.cats = cats;
        // The copy keeps the clear and addAll below from touching the list that Flix26.visible
        // returned.
        source = new ArrayList<>(Flix26.visible(activity, api, rows, kind));
        category = actions.category(scope); term = actions.term(scope);
        // A scope without a saved term gets "" so filter and the heading can call isEmpty and norm
        // on it.
        if (term == null) term = "";
        if (kids) {
            // O perfil infantil junta os títulos infantis deste tipo e do outro
            // (filmes e séries), sem a barra de categorias.
            category = "*"; franchise = Flix26.state(activity).kidsQuery;
            term = Flix26.state(activity).kidsTerm;
            List<JSONObject> child = children(activity, source, cats);
            source.clear(); source.addAll(child);
            // Swaps "vod" and "series", so the other kind's cached catalogue and categories go
            // through the same child filter.
            String other = kind.equals("vod") ? "series" : "vod";
            source.addAll(children(activity, Flix26.visible(activity, api,
         Flix26.cached(activity, "catalogue", other), other),
         Flix26.cached(activity, "categories", other)));
        }
        // The index is built after the kids merge, so it covers rows of both kinds.
        for (JSONObject r : source) {
            String cid = r.optString("category_id");
            List<JSONObject> group = categoryRows.get(cid);
            if (group == null) categoryRows.put(cid, group = new ArrayList<>());
            group.add(r);
        }
        // Clears whatever screen was in the body before.
        body.removeAllViews(); body.setBackgroundColor(0xff080e11);
        LinearLayout root = Flix26.row(activity); root.setGravity(Gravity.TOP);
        root.setPadding(Flix26.px(activity, 25), Flix26.px(activity, 12),
                Flix26.px(activity, 24), Flix26.px(activity, 14));
        body.addView(root, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout side = Flix26.column(activity);
        // Only the regular profile attaches the side panel; in kids, the categories list is still
        // created but never added to a layout.
        if (!kids) {
            LinearLayout.LayoutParams sideParams =
                    new LinearLayout.LayoutParams(Flix26.px(activity, 292), -1);
            sideParams.rightMargin = Flix26.px(activity, 22); root.addView(side, sideParams);
            side.addView(Flix26.text(activity, novelas ? "Novelas" :
                    (kind.equals("vod") ? "Filmes" : "S\u00e9ries"), 29, 0xfff3f5f5),
                    new LinearLayout.LayoutParams(-1, Flix26.px(activity, 50)));
        }
        LinearLayout browse = Flix26.column(activity);
        root.addView(browse, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout header = Flix26.row(activity);
        heading = Flix26.text(activity, kids ? "Infantil" : "LAN\u00c7AMENTO", 25, 0xfff3f5f5);
        header.addView(heading, new LinearLayout.LayoutParams(0, -1, 1));
        count = Flix26.text(activity, "", 13, 0xffa3b3b8); count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        header.addView(count, new LinearLayout.LayoutParams(Flix26.px(activity, 170), -1));
        browse.addView(header, new LinearLayout.LayoutParams(-1, Flix26.px(activity, 50)));
        if (kids) {
            Button search = Flix26.button(activity, "Buscar", 16, this::search);
            search.setTag("flix26-kids-search");
            header.addView(search, new LinearLayout.LayoutParams(Flix26.px(activity, 125), Flix26.px(activity, 42)));
           franchises(browse);
        }
        // The fixed entries use ids starting with "-". filter treats these as "every category" and
        // applies extra checks for favorites and continue watching.
        ids.add("-fav"); labels.add("\u2605 Favoritos");
        ids.add("-search"); labels.add("Buscar");
        ids.add("-continue"); labels.add("Continuar assistindo");
        ids.add("-recent"); labels.add("LAN\u00c7AMENTO");
        ids.add("*"); labels.add(novelas ? "Todas as novelas" : (kind.equals("vod") ? "Todos os filmes" : "Todas as s\u00e9ries"));
        for (JSONObject c : cats) {
            String name = c.optString("category_name");
            // In novelas mode, only categories whose normalized name contains novela, dorama or
            // soap get an entry.
            if (novelas && !Flix26.norm(name).matches(".*(novela|dorama|soap).*")) continue;
            ids.add(c.optString("category_id")); labels.add(name.toUpperCase(Locale.ROOT));
        }
        // A saved category that no longer exists falls back to the release list. Kids keeps "*",
        // which is always in ids.
        if (!ids.contains(category)) category = "-recent";
        categories = new ListView(activity); categories.setTag("flix26-categories");
        categories.setDividerHeight(Flix26.px(activity, 6));
        Flix26.styleList(categories); categories.setAdapter(new CategoryAdapter());
        if (!kids) side.addView(categories, new LinearLayout.LayoutParams(-1, 0, 1));
        // "-search" only opens the dialog and leaves the category unchanged. Other entries
        // refilter from the top and redraw the list, so the selected highlight moves.
        categories.setOnItemClickListener((parent, view, position, id) -> {
            String selected = ids.get(position);
            if (selected.equals("-search")) { search(); return; }
            category = selected; filter(false); categories.invalidateViews();
        });
        grid = new GridView(activity); grid.setTag("flix26-grid");
        // Example: width 1280 without kids gives 915 / 145 = 6, capped at 5 columns; kids at 1280
        // gives 1230 / 145 = 8, capped at 7; width 800 without kids gives 3.
        float gridWidth = Flix26.width(activity) - (kids ? 50 : 365);
        // Sem a barra lateral, o Infantil usa quase toda a largura da tela.
        columns = Math.max(3, Math.min(kids ? 7 : 5, (int) (gridWidth / 145)));
        grid.setNumColumns(columns); grid.setHorizontalSpacing(Flix26.px(activity, 17));
        grid.setVerticalSpacing(Flix26.px(activity, 17)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setClipToPadding(false);
        grid.setPadding(Flix26.px(activity, 3), Flix26.px(activity, 3),
                Flix26.px(activity, 3), Flix26.px(activity, 12));
        Flix26.styleList(grid); grid.setSelector(Flix26.outline(activity));
        grid.setAdapter(posters); FrameLayout content = new FrameLayout(activity);
        browse.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        content.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = Flix26.text(activity,
                "Nenhum t\u00edtulo nesta sele\u00e7\u00e3o.\nEscolha outra categoria ou fa\u00e7a uma busca.", 19, 0xffa3b3b8);
        empty.setGravity(Gravity.CENTER); content.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        grid.setEmptyView(empty);
        // The bounds check skips clicks whose position is past the current shown list.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (position < shown.size()) actions.detail(shown.get(position), kindOf(shown.get(position)));
        });
        // Returning true consumes the long press. On the favorites view, filter(true) drops a
        // removed title and keeps the scroll position; elsewhere, only the star state is redrawn.
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            if (history != null && position < shown.size()) {
                JSONObject item = shown.get(position); String itemKind = kindOf(item);
                String favoriteKey = itemKind + ":" + Content.id(item, itemKind);
                boolean active = history.toggle(itemKind, item);
                if (active) favoriteKeys.add(favoriteKey); else favoriteKeys.remove(favoriteKey);
                Toast.makeText(activity, active ? "Adicionado aos favoritos" :
                        "Removido dos favoritos", Toast.LENGTH_SHORT).show();
                if (category.equals("-fav")) filter(true); else posters.notifyDataSetChanged();
            }
            return true;
        });
        // D-pad routing between the category list and the grid.
        categories.setNextFocusRightId(grid.getId()); grid.setNextFocusLeftId(categories.getId());
        Flix26.shell(activity);
        String section = kids ? "Infantil" : (kind.equals("vod") ? "Filmes" : "S\u00e9ries");
        View header_tab = Flix26.headerTarget(activity, section);
        // The header tab may be missing; focus links to it are set only when it exists.
        if (header_tab != null) {
            categories.setNextFocusUpId(header_tab.getId()); grid.setNextFocusUpId(header_tab.getId());
            header_tab.setNextFocusDownId(kids ? grid.getId() : categories.getId());
        }
        // The first fill runs after all views and listeners exist, because filter writes to the
        // heading, the count and the grid.
        filter(true);
        // O atalho começa no que interessa: Infantil abre na grade.
        if (kids) grid.requestFocus();
        else { categories.setSelection(Math.max(0, ids.indexOf(category))); categories.requestFocus(); }
    }

    /**
     * The returned kind is the prefix of every favorite and continue-watching key, so matching
     * against history depends on it.
     */
    String kindOf(JSONObject item) {
        // Kids mixes both kinds, so a row with series_id is treated as a series and any other row
        // as a movie, whatever this screen's kind is.
        return kids ? (item.has("series_id") ? "series" : "vod") : kind;
    }

    /**
     * Opens a one-line dialog prefilled with the current term; the term is applied only when the
     * positive button is pressed.
     */
    void search() {
        EditText input = new EditText(activity);
        input.setText(term);
        input.setHint("Buscar um t\u00edtulo");
        input.setSingleLine(); input.setTextColor(0xfff3f5f5);
        input.setSelectAllOnFocus(true);
        input.setPadding(Flix26.px(activity, 20), Flix26.px(activity, 14),
                Flix26.px(activity, 20), Flix26.px(activity, 14));
        AlertDialog dialog = new PremiumDialogs.Builder(activity)
                .setTitle(kids ? "Buscar no infantil" : "Buscar no cat\u00e1logo")
                .setView(input)
                .setPositiveButton("Buscar", (d, w) -> {
                    term = input.getText().toString().trim();
                    // In kids, a search replaces the franchise filter so the two never combine,
                    // and the term is saved in the shared state for later screens.
                    if (kids) {
                        franchise = ""; Flix26.state(activity).kidsQuery = "";
                        Flix26.state(activity).kidsTerm = term;
                    }
                    filter(false);
                    // Focus moves to the grid only when there are results; otherwise the empty
                    // message is shown.
                    if (!shown.isEmpty()) grid.requestFocus();
                }).setNegativeButton("Voltar", null).create();
        dialog.show(); FocusIndicator.dialog(dialog); input.requestFocus();
    }

    /**
     * Two passes: category names are first sorted into adult and child id sets, then each row is
     * dropped or kept. Adult checks come first, so a category named "desenho adulto" lands in both
     * sets and its rows are still dropped. Kept rows stay in input order.
     */
    static List<JSONObject> children(Activity activity, List<JSONObject> rows, List<JSONObject> groups) {
        Set<String> adult = new HashSet<>();
        Set<String> children = new HashSet<>();
        for (JSONObject group : groups) {
            String name = Flix26.norm(group.optString("category_name"));
            if (ADULT_NAME.matcher(name).find()) adult.add(group.optString("category_id"));
            if (CHILD_CATEGORY.matcher(name).find()) children.add(group.optString("category_id"));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows) {
            String cid = row.optString("category_id");
            // A row is excluded by an adult category, a non-zero is_adult, a true parental_adult
            // or, on the next lines, an adult word in its title.
            if (adult.contains(cid) || row.optInt("is_adult") != 0 || row.optBoolean("parental_adult")) continue;
            String name = Flix26.norm(row.optString("name"));
            if (ADULT_NAME.matcher(name).find()) continue;
            // A row is kept if its category is a child category or its title names one of the
            // franchises.
            if (children.contains(cid) || CHILD_NAME.matcher(name).find()) out.add(row);
        }
        return out;
    }

    String searchName(JSONObject item) {
        String value = searchNames.get(item);
        if (value == null) searchNames.put(item, value = Flix26.norm(Content.name(item)));
        return value;
    }

    /**
     * Returns the rows newest first by FlixSchedule.added, computed once and cached in recentRows.
     */
    List<JSONObject> recent() {
        if (recentRows == null) {
            // Quando a lista já vem em ordem decrescente de data, é usada
            // sem cópia; caso contrário, é ordenada pela data de inclusão.
            boolean sorted = true; long previous = Long.MAX_VALUE;
            for (JSONObject row : source) {
                long current = FlixSchedule.added(row);
                if (current > previous) { sorted = false; break; }
                previous = current;
            }
            if (sorted) return recentRows = source;
            // Each date is read once into Dated, so the comparator does not recompute it.
            // Collections.sort is stable, so equal dates keep source order.
            List<Dated> dated = new ArrayList<>(source.size());
            for (JSONObject row : source) dated.add(new Dated(row));
            Collections.sort(dated, (a, b) -> Long.compare(b.added, a.added));
            recentRows = new ArrayList<>(dated.size());
            for (Dated row : dated) recentRows.add(row.item);
        }
        return recentRows;
    }

    /**
     * preserve keeps the scroll position, clamped to the new size; otherwise the selection goes
     * back to the first poster.
     */
    void filter(boolean preserve) {
        // Read before shown is cleared, while it still refers to the previous list.
        int top = grid.getFirstVisiblePosition();
        shown.clear(); favoriteKeys.clear();
        Set<String> continuing = new HashSet<>();
        if (history != null) {
            // Favorites are reread from history on every call, so toggles made on other screens
            // show up here.
            for (JSONObject saved : Content.list(history.read("favorites"))) {
                if (saved.optJSONObject("item") == null) continue;
                String k = saved.optString("kind");
                favoriteKeys.add(k + ":" + Content.id(saved.optJSONObject("item"), k));
            }
            if (category.equals("-continue")) for (JSONObject saved : Content.list(history.read("recent"))) {
                // Only entries with a saved position above 30000 count as in progress: 30000 is
                // skipped, 30001 is kept.
                if (saved.optJSONObject("item") == null || saved.optLong("position") <= 30000) continue;
                String k = saved.optString("kind");
                continuing.add(k + ":" + Content.id(saved.optJSONObject("item"), k));
            }
        }
        Set<String> telenovela = new HashSet<>();
        if (novelas) for (JSONObject c : cats) if (Flix26.norm(c.optString("category_name"))
                .matches(".*(novela|dorama|soap).*")) telenovela.add(c.optString("category_id"));
        // The term is normalized the same way as the titles, then matched as a plain substring.
        String query = Flix26.norm(term);
        // The franchise string is compiled as a regex and matched with find(). For example,
        // "shrek|gato de botas" keeps any title containing either phrase.
        Pattern titleMatcher = franchise.isEmpty() ? null : Pattern.compile(franchise);
        // Categorias específicas usam o índice por categoria.
        List<JSONObject> baseRows = category.equals("-recent") || category.equals("*") || kids
                ? recent() : (categoryRows.containsKey(category)
                ? categoryRows.get(category) : source);
        for (JSONObject item : baseRows) {
            String itemCategory = item.optString("category_id");
            // Pseudo-categories and "*" accept every row; a real id needs an exact category_id
            // match.
            if (category.startsWith("-") || category.equals("*")
                    || category.equals(itemCategory)) {
                // In novelas mode, a row passes through a telenovela category or by having novela
                // or dorama in its title. Unlike the category test, "soap" in a title does not
                // count.
                if (novelas && !telenovela.contains(itemCategory)
                        && !searchName(item).matches(".*(novela|dorama).*")) continue;
                if (!query.isEmpty() && !searchName(item).contains(query)) continue;
                if (titleMatcher != null && !titleMatcher.matcher(searchName(item)).find()) continue;
                // These two views also require the row's kind:id key to be in the matching history
                // set built above.
                if (category.equals("-fav") || category.equals("-continue")) {
                    String k = kindOf(item);
                    String key = k + ":" + Content.id(item, k);
                    if (category.equals("-fav") && !favoriteKeys.contains(key)) continue;
                    if (category.equals("-continue") && !continuing.contains(key)) continue;
                }
                shown.add(item);
            }
        }
        // With a term, the heading shows the search; otherwise it shows the label of the selected
        // category.
        heading.setText(kids ? "Infantil" : (term.isEmpty() ? labels.get(Math.max(0, ids.indexOf(category)))
                : "Resultados para \u201c" + term + "\u201d"));
        count.setText(shown.size() + " t\u00edtulos"); posters.notifyDataSetChanged();
        // Example: with preserve, a first visible position of 40 and 12 rows, the selection goes
        // to 11.
        if (shown.isEmpty()) grid.setSelection(-1);
        else if (!preserve) grid.setSelection(0);
        else grid.setSelection(Math.min(top, shown.size() - 1));
        // A seleção só é persistida fora do Infantil.
        if (!kids) actions.selection(scope, category, term);
    }

    /** Faixa de franquias do perfil infantil. */
    void franchises(LinearLayout parent) {
        // Builds a horizontal strip of one tile per FRANCHISES entry at the top of the kids grid.
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Flix26.row(activity); row.setGravity(Gravity.TOP);
        scroller.addView(row, new FrameLayout.LayoutParams(-2, -1));
        parent.addView(scroller, new LinearLayout.LayoutParams(-1, Flix26.px(activity, 184)));
        int[] colors = {0xffff3c52, 0xfff47738, 0xfff34cab, 0xff63cf3b,
                0xff22b9ff, 0xffe4db29, 0xff00e3c2};
        // In kids, source already holds only child rows, so poster images come from titles the
        // profile can see.
        List<JSONObject> catalog = source;
        for (int i = 0; i < FRANCHISES.length; i++) {
            String match = MATCH[i];
            LinearLayout tile = Flix26.column(activity); Flix26.selectable(tile);
            tile.setBackground(Flix26.focus(activity, 0, 16));
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setContentDescription(FRANCHISES[i]); tile.setTag("flix26-kids-" + i);
            FrameLayout image = new FrameLayout(activity);
            image.setBackground(Flix26.shape(activity, 0xff102b38, 85, colors[i]));
            image.setClipToOutline(true); image.setPadding(Flix26.px(activity, 5), Flix26.px(activity, 5),
                    Flix26.px(activity, 5), Flix26.px(activity, 5));
            ImageView poster = new ImageView(activity); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            boolean loaded = false;
            // Takes the first title whose normalized name matches the tile's alternatives and uses
            // its cover. An empty pattern is skipped, so that tile never loads an image.
            for (JSONObject item : catalog) if (!match.isEmpty() && Flix26.norm(Content.name(item))
                    .matches(".*(?:" + match + ").*")) {
                    Ui.portraitImage(poster, Content.cover(item)); loaded = true; break;
            }
            // With no match, the tile shows its label's first letter in its color; index 6, the
            // "Mais" tile, shows a grid glyph.
            if (!loaded) {
                TextView mark = Flix26.text(activity, i == 6 ? "\u25a6" :
                        FRANCHISES[i].substring(0, 1), 47, colors[i]);
                mark.setGravity(Gravity.CENTER); image.addView(mark, new FrameLayout.LayoutParams(-1, -1));
            }
            tile.addView(image, new LinearLayout.LayoutParams(Flix26.px(activity, 123), Flix26.px(activity, 123)));
            TextView label = Flix26.text(activity, FRANCHISES[i], 14, 0xfff3f5f5);
            label.setGravity(Gravity.CENTER); label.setMaxLines(2);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams texts = new LinearLayout.LayoutParams(-1, Flix26.px(activity, 42));
            texts.topMargin = Flix26.px(activity, 5); tile.addView(label, texts);
            LinearLayout.LayoutParams tile_params = new LinearLayout.LayoutParams(Flix26.px(activity, 157), -1);
            tile_params.rightMargin = Flix26.px(activity, 12); row.addView(tile, tile_params);
            // A tile click replaces any search term with the franchise, saves both values in the
            // shared state and lists the matches from the top.
            tile.setOnClickListener(v -> {
                franchise = match; term = ""; Flix26.state(activity).kidsQuery = match;
                Flix26.state(activity).kidsTerm = ""; filter(false); grid.requestFocus();
            });
        }
    }

    /**
     * Draws one text row per labels entry; the entry equal to category is drawn as selected.
     */
    final class CategoryAdapter extends BaseAdapter {
        @Override public int getCount() { return labels.size(); }
        @Override public Object getItem(int position) { return labels.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reused, ViewGroup parent) {
            TextView view = reused instanceof TextView ? (TextView) reused :
                    Flix26.text(activity, "", 22, 0xfff3f5f5);
            // Styling is applied only to newly created views; reused views only get new text and
            // selected state.
            if (!(reused instanceof TextView)) {
                view.setBackground(Flix26.focus(activity, 0, 9));
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setPadding(Flix26.px(activity, 14), 0, Flix26.px(activity, 8), 0);
                view.setMaxLines(2); view.setEllipsize(android.text.TextUtils.TruncateAt.END);
                view.setLayoutParams(new AbsListView.LayoutParams(-1, Flix26.px(activity, 74)));
                FocusIndicator.backgroundFocus(view);
            }
            view.setText(labels.get(position)); view.setSelected(ids.get(position).equals(category));
            return view;
        }
    }

    /**
     * Pairs a row with its added date, read once, for sorting in recent().
     */
    static final class Dated {
        final JSONObject item; final long added;
        Dated(JSONObject item) { this.item = item; added = FlixSchedule.added(item); }
    }

    /**
     * Draws the shown rows as FlixTile posters, with the favorite mark taken from favoriteKeys.
     */
    final class PosterAdapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int position) { return shown.get(position); }
        /**
         * The id is the hash of the kind:id key, so the same title keeps its id across refilters;
         * positions outside shown return -1.
         */
        @Override public long getItemId(int position) {
            return position >= 0 && position < shown.size() ? (kindOf(shown.get(position)) + ":"
                    + Content.id(shown.get(position), kindOf(shown.get(position)))).hashCode() : -1;
        }
        @Override public View getView(int position, View reused, ViewGroup parent) {
            FlixTile tile = reused instanceof FlixTile ? (FlixTile) reused : new FlixTile(activity, false);
            JSONObject item = shown.get(position); String itemKind = kindOf(item);
            tile.bindContent(activity, item, itemKind,
                    favoriteKeys.contains(itemKind + ":" + Content.id(item, itemKind)));
            // Uses the same width as the constructor, minus 17 per gap. Example: at width 1280
            // without kids and 5 columns, (915 - 68) / 5 = 169, so the height is px(169 × 1.43 +
            // 92), about px(333.7). The width never goes below 110.
            int posterWidth = Math.max(110, (int) ((Flix26.width(activity) - (kids ? 50 : 365)
                    - (columns - 1) * 17) / columns));
            int tileHeight = Flix26.px(activity, posterWidth * 1.43f + 92);
            // Só troca os LayoutParams quando a altura muda, evitando nova medição.
            if (tile.getLayoutParams() == null || tile.getLayoutParams().height != tileHeight)
                tile.setLayoutParams(new AbsListView.LayoutParams(-1, tileHeight));
            return tile;
        }
    }

}
