/*
 * Builds and refreshes a sports schedule screen inside an owner object's FrameLayout, replacing
 * the owner's tabs, status text and list with a header of feed buttons, a competition picker, a
 * one-column card grid and a footer bar. mount reuses the Controller already attached to the grid
 * when the compact or wide mode is unchanged, and builds a new one otherwise. Controller.update
 * reads rows and competition names from the owner's fields, and the Games and LeagueAdapter
 * adapters render those lists through GameCard and LeagueCard. Card clicks are forwarded to the
 * owner's original ListView, and the tab, filter and refresh buttons call owner methods by name.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Premium sports canvas. */
final class FlixSportsPremium {
    /**
     * Shared label colors as packed signed ARGB ints: WHITE for titles and team names, MUTED for
     * secondary text, GREEN for status, channels and league names.
     */
    static final int WHITE = -1051417, MUTED = -5784431, GREEN = -4467059;

    /**
     * Compact mode applies when the screen is narrower than 700dp, so a 600dp width is compact and
     * a 700dp width is wide.
     */
    static boolean compact(Context context) { return context.getResources().getConfiguration().screenWidthDp < 700; }
    /**
     * Compact sizes multiply dp by the display density and round, with a floor of 1px, so 12dp at
     * density 2.0 gives 24px and 0.2dp still gives 1px; wide sizes come from Flix26.px.
     */
    static int u(Context c, float dp, boolean compact) { return compact ? Math.max(1, Math.round(dp * c.getResources().getDisplayMetrics().density)) : Flix26.px(c, dp); }

    /**
     * Text scale from the "letters" preference: 2 gives 1.28, 1 gives 1.14, and any other value,
     * including the default 0, gives 1.
     */
    static float letters(Context c) { int m = c.getSharedPreferences("five-reading", Context.MODE_PRIVATE).getInt("letters", 0); return m == 2 ? 1.28f : m == 1 ? 1.14f : 1f; }

    /**
     * The scale is applied before the dp conversion, so 12 at scale 1.14 becomes u(13.68), which
     * is 27px in compact mode at density 2.0; the size is then set in raw pixels.
     */
    static TextView text(Context c, String value, float sp, int color, boolean compact) {
        TextView t = new TextView(c);
        t.setText(value); t.setTextColor(color); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(c, sp * letters(c), compact));
        t.setIncludeFontPadding(false); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /**
     * Returns a new rounded panel on each call, with a 15 radius and a 1-unit border, so each view
     * can be restyled without affecting the others.
     */
    static GradientDrawable surface(Context c, int fill, int stroke, boolean compact) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(u(c, 15, compact));
        d.setStroke(u(c, 1, compact), stroke); return d;
    }

    /**
     * Unlike text(), this scales after the pixel conversion. Minimum heights are zeroed so that
     * the LayoutParams given by callers alone decide button height.
     */
    static void styleButton(Button b, boolean compact) {
        b.setTextColor(WHITE); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(b.getContext(), compact ? 13 : 14, compact) * letters(b.getContext())); b.setAllCaps(false);
        b.setPadding(u(b.getContext(), 10, compact), 0, u(b.getContext(), 10, compact), 0);
        b.setMinHeight(0); b.setMinimumHeight(0); b.setBackground(surface(b.getContext(), -15389925, -13349838, compact)); Flix26.selectable(b);
    }

    /**
     * The grid's tag and its Games adapter are how an existing Controller is found again. It is
     * reused only if its fixed small flag still matches the current width. Otherwise a new
     * Controller rebuilds the whole canvas. Nothing happens when the owner has no activity or
     * screen.
     */
    static void mount(Object owner) {
        Activity a = (Activity) Flix26.field(owner, "activity"); FrameLayout s = (FrameLayout) Flix26.field(owner, "screen");
        if (a == null || s == null) return; View old = s.findViewWithTag("flix26-sports-grid"); Controller current = old instanceof GridView && ((GridView) old).getAdapter() instanceof Games ? ((Games) ((GridView) old).getAdapter()).controller : null;
        if (current != null && current.small == compact(a)) current.update(); else new Controller(owner, a, s);
    }

    static final class Controller {
        /**
         * names always starts with "" as the all-competitions entry, and logos maps competition
         * names to logo URLs. archive switches between the finished-games view and the feed views,
         * and small is fixed when the Controller is built, which is why mount rebuilds it after a
         * width change.
         */
        final Object owner; final Activity activity; final FrameLayout host; final List<JSONObject> rows = new ArrayList<>(); final List<String> names = new ArrayList<>(); final Map<String, String> logos = new HashMap<>(); final Button[] tabs; final Button ended; final GridView grid; final ListView leagues; final Games adapter; final LinearLayout leagueLane; final TextView heading, subtitle; final boolean small; boolean archive;
        Controller(Object active, Activity app, FrameLayout canvas) {
            // The string tag of the focused view is captured before the canvas is cleared, so the
            // same logical control can regain focus at the end of the constructor; views without a
            // string tag give "".
            owner = active; activity = app; host = canvas; small = compact(app); View old = canvas.findFocus(); String focus = old != null && old.getTag() instanceof String ? (String) old.getTag() : "";
            // The owner's tabs, the notices button and the status view are passed to Flix26.drop
            // before removeAllViews, and are later added back into the new header and footer rows.
            Button action = FlixSports.findAction(canvas, "Avisos esportivos"); Object status = Flix26.field(owner, "status"); tabs = (Button[]) Flix26.field(owner, "tabs"); for (Button b : tabs) Flix26.drop(b);
            if (action != null) Flix26.drop(action); if (status instanceof View) Flix26.drop((View) status); canvas.removeAllViews(); canvas.setBackground(new Pitch());
            if (Flix26.enabled(app)) { FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) canvas.getLayoutParams(); lp.leftMargin = 0; canvas.setLayoutParams(lp); }
            // Page padding is 12 units on the sides in compact mode and 24 in wide mode.
            LinearLayout page = Flix26.column(app); page.setPadding(u(app, small ? 12 : 24, small), u(app, 12, small), u(app, small ? 12 : 24, small), u(app, 10, small)); canvas.addView(page, new FrameLayout.LayoutParams(-1, -1));

            // Compact mode stacks the titles above the buttons, and wide mode puts them side by
            // side.
            LinearLayout top = small ? Flix26.column(app) : Flix26.row(app);
            LinearLayout titles = Flix26.column(app); heading = text(app, "JOGOS DE HOJE", small ? 23 : 29, WHITE, small); titles.addView(heading, new LinearLayout.LayoutParams(-1, u(app, small ? 32 : 38, small)));
            subtitle = text(app, "Mostrando todos os campeonatos", 12, MUTED, small); subtitle.setSingleLine(); subtitle.setEllipsize(TextUtils.TruncateAt.END); titles.addView(subtitle, new LinearLayout.LayoutParams(-1, u(app, 22, small))); top.addView(titles, small ? new LinearLayout.LayoutParams(-1, u(app, 56, true)) : new LinearLayout.LayoutParams(0, -1, 1));
            // Tabs are paired with feed names by index, so the first tab is "today". This assumes
            // the owner has at most four tabs.
            LinearLayout pills = Flix26.row(app); String[] directions = {"today", "tomorrow", "nba", "ufc"};
            // A tab click leaves archive mode, clears the competition filter and calls the owner's
            // select with its feed before refreshing. The sports-feed tag lets focus be restored
            // after a rebuild.
            for (int i = 0; i < tabs.length; i++) { final String direction = directions[i]; Button tab = tabs[i]; tab.setTag("sports-feed-" + direction); tab.setOnClickListener(v -> { archive = false; Flix26.set(owner, "competition", ""); Flix26.invoke(owner, "select", direction); update(); }); styleButton(tab, small); LinearLayout.LayoutParams lp = small ? new LinearLayout.LayoutParams(u(app, 84, true), u(app, 46, true)) : new LinearLayout.LayoutParams(u(app, 103, false), u(app, 44, false)); lp.leftMargin = u(app, 6, small); pills.addView(tab, lp); }
            // Encerrados turns on archive mode and clears the competition, then asks the owner to
            // filter before refreshing.
            ended = new Button(app); ended.setText("Encerrados"); ended.setTag("sports-feed-finished"); styleButton(ended, small); ended.setOnClickListener(v -> { archive = true; Flix26.set(owner, "competition", ""); Flix26.invoke(owner, "filter", false); update(); });
            LinearLayout.LayoutParams ended_lp = new LinearLayout.LayoutParams(u(app, small ? 110 : 112, small), u(app, small ? 46 : 44, small)); ended_lp.leftMargin = u(app, 6, small); pills.addView(ended, ended_lp);
            // In compact mode the buttons sit in a horizontal scroller, so the row can be wider
            // than the screen.
            if (small) { HorizontalScrollView lane = new HorizontalScrollView(app); lane.setHorizontalScrollBarEnabled(false); lane.addView(pills, new FrameLayout.LayoutParams(-2, -1)); top.addView(lane, new LinearLayout.LayoutParams(-1, u(app, 46, true))); } else top.addView(pills, new LinearLayout.LayoutParams(-2, -1));
            // The compact header is 108 units tall, room for the 56-unit titles plus the 46-unit
            // button lane; the wide header is 64 units.
            page.addView(top, new LinearLayout.LayoutParams(-1, u(app, small ? 108 : 64, small)));

            // The body takes all height left between the header and the footer through its weight
            // of 1.
            LinearLayout body = small ? Flix26.column(app) : Flix26.row(app); page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
            leagues = new ListView(app); leagues.setTag("sports-premium-leagues"); Flix26.styleList(leagues); leagues.setDividerHeight(u(app, 9, small)); leagues.setAdapter(new LeagueAdapter(this)); leagues.setOnItemClickListener((p, v, position, id) -> select(position));
            // The leagues ListView is placed only in wide mode, as a 184-unit column. Compact mode
            // shows leagueLane instead, an 86-unit horizontal strip whose cards update() rebuilds.
            leagueLane = Flix26.row(app); if (small) { HorizontalScrollView horizontal = new HorizontalScrollView(app); horizontal.setHorizontalScrollBarEnabled(false); horizontal.addView(leagueLane, new FrameLayout.LayoutParams(-2, -1)); body.addView(horizontal, new LinearLayout.LayoutParams(-1, u(app, 86, true))); } else { LinearLayout.LayoutParams leagueWidth = new LinearLayout.LayoutParams(u(app, 184, false), -1); leagueWidth.rightMargin = u(app, 22, false); body.addView(leagues, leagueWidth); }

            FrameLayout cards = new FrameLayout(app); body.addView(cards, new LinearLayout.LayoutParams(small ? -1 : 0, small ? 0 : -1, 1));
            // The tag set here is what mount looks up to find this Controller again.
            grid = new GridView(app); grid.setTag("flix26-sports-grid"); grid.setNumColumns(1); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setVerticalSpacing(u(app, 11, small)); grid.setPadding(u(app, 3, small), u(app, 3, small), u(app, 3, small), u(app, 12, small)); Flix26.styleList(grid); adapter = new Games(this); grid.setAdapter(adapter); cards.addView(grid, new FrameLayout.LayoutParams(-1, -1));
            // The grid shows this message in place of the cards whenever the adapter has no rows.
            TextView empty = text(app, "Nenhum evento nesta seleção.\nEscolha outra competição ou atualize.", 18, MUTED, small); empty.setGravity(Gravity.CENTER); cards.addView(empty, new FrameLayout.LayoutParams(-1, -1)); grid.setEmptyView(empty);
            // Clicks are replayed on the owner's original list, using the row's index in the
            // owner's visible list rather than its grid position.
            ListView oldRows = (ListView) Flix26.field(owner, "rows"); grid.setOnItemClickListener((p, v, position, id) -> { if (oldRows != null) oldRows.performItemClick(v, sourceIndex(rows.get(position)), id); });
            // Long clicks are consumed only when the original list exists and has a long-click
            // listener that returns true.
            grid.setOnItemLongClickListener((p, v, position, id) -> oldRows != null && oldRows.getOnItemLongClickListener() != null && oldRows.getOnItemLongClickListener().onItemLongClick(oldRows, v, sourceIndex(rows.get(position)), id));

            // The owner's status TextView is reused and restyled when there is one; otherwise a
            // fixed time-zone label takes its place.
            LinearLayout bottom = Flix26.row(app); TextView local; if (status instanceof TextView) { local = (TextView) status; local.setTextColor(MUTED); local.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(app, small ? 10 : 12, small)); local.setSingleLine(); local.setEllipsize(TextUtils.TruncateAt.END); bottom.addView(local, new LinearLayout.LayoutParams(0, -1, 1)); } else bottom.addView(local = text(app, "Horários de Brasília", small ? 10 : 12, MUTED, small), new LinearLayout.LayoutParams(0, -1, 1));
            if (action != null) { styleButton(action, small); bottom.addView(action, new LinearLayout.LayoutParams(u(app, small ? 70 : 104, small), u(app, small ? 46 : 39, small))); }
            // Refresh only calls the owner's fetch(true); it does not call update here.
            Button refresh = new Button(app); refresh.setText("Atualizar"); styleButton(refresh, small); refresh.setOnClickListener(v -> Flix26.invoke(owner, "fetch", true)); LinearLayout.LayoutParams refresh_lp = new LinearLayout.LayoutParams(u(app, small ? 86 : 122, small), u(app, small ? 46 : 39, small)); refresh_lp.leftMargin = u(app, 8, small); bottom.addView(refresh, refresh_lp); page.addView(bottom, new LinearLayout.LayoutParams(-1, u(app, small ? 50 : 44, small)));

            // D-pad routing: tabs and Encerrados go down to the grid, the grid goes up to the
            // first tab and left to the league list, and the league list goes right to the grid.
            ended.setNextFocusDownId(grid.getId()); for (Button tab : tabs) tab.setNextFocusDownId(grid.getId()); grid.setNextFocusUpId(tabs[0].getId()); grid.setNextFocusLeftId(leagues.getId()); leagues.setNextFocusRightId(grid.getId()); leagues.setNextFocusUpId(tabs[0].getId());
            // When the shell exposes an Esportes header view, it is linked in both directions with
            // the first tab.
            Flix26.shell(app); View previous = Flix26.headerTarget(app, "Esportes"); if (previous != null) { for (Button tab : tabs) tab.setNextFocusUpId(previous.getId()); previous.setNextFocusDownId(tabs[0].getId()); }
            // The first update fills the grid before focus is restored by the saved tag, falling
            // back to the first tab.
            update(); View target = focus.isEmpty() ? null : canvas.findViewWithTag(focus); if (target != null) target.requestFocus(); else tabs[0].requestFocus();
        }

        void update() {
            // The selected position and row id are saved before rows are cleared, so the same game
            // can be selected again after the rebuild.
            int slot = grid.getSelectedItemPosition(); Object old = grid.getSelectedItem(); String oldId = old instanceof JSONObject ? ((JSONObject) old).optString("id") : ""; rows.clear();
            // Displayed rows are the owner's visible list passed through FlixSchedule.rows with
            // the archive flag and the current time in epoch seconds. The competition list
            // restarts with the "" all entry.
            Object visibleObject = Flix26.field(owner, "visible"); if (visibleObject instanceof List) rows.addAll(FlixSchedule.rows((List) visibleObject, archive, System.currentTimeMillis() / 1000L)); names.clear(); names.add(""); logos.clear(); String selected = String.valueOf(Flix26.field(owner, "competition"));
            // Competition names come from the owner's full games list when it is a List, otherwise
            // from the rows just built, so the picker can offer competitions that the current
            // filter hides.
            Object source = Flix26.field(owner, "games"); List<JSONObject> current = FlixSchedule.rows(source instanceof List ? (List) source : rows, archive, System.currentTimeMillis() / 1000L);
            // Names keep first-seen order, and a row without a competition counts as "Outros".
            // When several rows share a name, the last non-empty logo wins.
            for (JSONObject row : current) { String name = row.optString("competition", "Outros"); if (!names.contains(name)) names.add(name); if (!row.optString("competition_logo").isEmpty()) logos.put(name, row.optString("competition_logo")); }
            // Keys of the owner's competitions map are added only when the owner has no games
            // field value at all.
            Object counts = Flix26.field(owner, "competitions"); if (source == null && counts instanceof Map) for (Object key : ((Map) counts).keySet()) { String name = String.valueOf(key); if (!names.contains(name)) names.add(name); }
            // Archive mode overrides the feed type, and any type other than tomorrow, nba or ufc
            // shows the today heading.
            String feed = String.valueOf(Flix26.field(owner, "type")); heading.setText(archive ? "JOGOS ENCERRADOS" : feed.equals("tomorrow") ? "JOGOS DE AMANHÃ" : feed.equals("nba") ? "NBA" : feed.equals("ufc") ? "UFC" : "JOGOS DE HOJE");
            subtitle.setText(selected.isEmpty() ? (archive ? "Resultados e eventos sem atualização" : "Ao vivo e próximos jogos") : selected);

            // Encerrados gets a highlighted panel in archive mode, and the league list redraws to
            // show the new selection.
            ended.setBackground(surface(activity, archive ? -14072563 : -15389925, archive ? -5781654 : -13349838, small)); ((BaseAdapter) leagues.getAdapter()).notifyDataSetChanged();
            // Compact cards are rebuilt on every update and tagged by index, so focus is restored
            // to the card at the same index even if a different competition now sits there.
            if (small) { View focused = host.findFocus(); Object focusedTag = focused == null ? null : focused.getTag(); leagueLane.removeAllViews(); for (int i = 0; i < names.size(); i++) { LeagueCard card = new LeagueCard(this); card.bind(names.get(i)); card.setTag("sports-premium-league-" + i); Flix26.selectable(card); int position = i; card.setOnClickListener(v -> select(position)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(u(activity, 116, true), u(activity, 76, true)); lp.rightMargin = u(activity, 7, true); leagueLane.addView(card, lp); } if (focusedTag instanceof String) { View restored = host.findViewWithTag(focusedTag); if (restored != null) restored.requestFocus(); } }
            // The old slot is clamped to the new range, so slot 5 with 3 rows keeps 2 and slot -1
            // keeps 0. A row with the previous id wins over the clamped slot, and an empty grid
            // gets INVALID_POSITION.
            adapter.notifyDataSetChanged(); int keep = Math.min(Math.max(0, slot), Math.max(0, rows.size() - 1)); for (int i = 0; i < rows.size(); i++) if (!oldId.isEmpty() && oldId.equals(rows.get(i).optString("id"))) { keep = i; break; } grid.setSelection(rows.isEmpty() ? GridView.INVALID_POSITION : keep);
        }
        /**
         * Finds the row in the owner's visible list by indexOf first, then by matching id. With an
         * empty id this matches the first entry whose id is also empty. Returns -1 when there is
         * no match or visible is not a List.
         */
        int sourceIndex(JSONObject row) { Object source = Flix26.field(owner, "visible"); if (source instanceof List) { List list = (List) source; int found = list.indexOf(row); if (found >= 0) return found; for (int i = 0; i < list.size(); i++) if (list.get(i) instanceof JSONObject && row.optString("id").equals(((JSONObject) list.get(i)).optString("id"))) return i; } return -1; }
        /**
         * Index 0 sets the competition to "" for all games, and out-of-range indexes are ignored.
         * It asks the owner to filter but does not call update itself.
         */
        void select(int index) { if (index < 0 || index >= names.size()) return; Flix26.set(owner, "competition", names.get(index)); Flix26.invoke(owner, "filter", false); }
    }

    /**
     * Item ids are the hash of each row's id string, and recycled views are reused only when they
     * are GameCards.
     */
    static final class Games extends BaseAdapter { final Controller controller; Games(Controller value) { controller = value; } public int getCount() { return controller.rows.size(); } public Object getItem(int position) { return controller.rows.get(position); } public long getItemId(int position) { return controller.rows.get(position).optString("id").hashCode(); } public View getView(int position, View recycled, ViewGroup parent) { GameCard card = recycled instanceof GameCard ? (GameCard) recycled : new GameCard(controller); card.bind(controller.rows.get(position)); return card; } }
    static final class GameCard extends LinearLayout {
        final Controller controller; final TextView league, date, home, away, score, status, channels; final ImageView leagueLogo, homeLogo, awayLogo;
        GameCard(Controller value) {
            // Each card is 174 units tall in compact mode and 132 in wide mode, with a translucent
            // panel background.
            super(value.activity); controller = value; Activity activity = value.activity; boolean compact = value.small; setOrientation(compact ? VERTICAL : HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); setPadding(u(activity, 14, compact), u(activity, 9, compact), u(activity, 14, compact), u(activity, 9, compact)); setBackground(surface(activity, -301525236, -14072533, compact)); setLayoutParams(new AbsListView.LayoutParams(-1, u(activity, compact ? 174 : 132, compact)));
            leagueLogo = new ImageView(activity); leagueLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); league = text(activity, "", compact ? 10 : 11, MUTED, compact); league.setGravity(Gravity.CENTER); league.setMaxLines(2); league.setEllipsize(TextUtils.TruncateAt.END); LinearLayout leagueBox = Flix26.column(activity); leagueBox.setGravity(Gravity.CENTER); leagueBox.addView(leagueLogo, new LinearLayout.LayoutParams(u(activity, compact ? 27 : 45, compact), u(activity, compact ? 25 : 44, compact))); leagueBox.addView(league, new LinearLayout.LayoutParams(-1, u(activity, compact ? 22 : 29, compact)));
            date = text(activity, "", compact ? 11 : 13, MUTED, compact); date.setGravity(Gravity.CENTER); date.setMaxLines(2);
            // The center row mirrors the teams around the score: the home name is right-aligned
            // before its logo and the away name left-aligned after its logo, and the two names
            // share the spare width equally.
            LinearLayout center = Flix26.row(activity); home = text(activity, "", compact ? 13 : 17, WHITE, compact); home.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); home.setMaxLines(2); home.setEllipsize(TextUtils.TruncateAt.END); away = text(activity, "", compact ? 13 : 17, WHITE, compact); away.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); away.setMaxLines(2); away.setEllipsize(TextUtils.TruncateAt.END); homeLogo = new ImageView(activity); awayLogo = new ImageView(activity); homeLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); awayLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); score = text(activity, "×", compact ? 23 : 28, WHITE, compact); score.setGravity(Gravity.CENTER); status = text(activity, "", compact ? 8 : 9, GREEN, compact); status.setGravity(Gravity.CENTER); LinearLayout scoreBox = Flix26.column(activity); scoreBox.setGravity(Gravity.CENTER); scoreBox.addView(score, new LinearLayout.LayoutParams(-1, u(activity, 39, compact))); scoreBox.addView(status, new LinearLayout.LayoutParams(-1, u(activity, 24, compact))); center.addView(home, new LinearLayout.LayoutParams(0, -1, 1)); center.addView(homeLogo, new LinearLayout.LayoutParams(u(activity, compact ? 29 : 44, compact), u(activity, 49, compact))); center.addView(scoreBox, new LinearLayout.LayoutParams(u(activity, compact ? 61 : 96, compact), -1)); center.addView(awayLogo, new LinearLayout.LayoutParams(u(activity, compact ? 29 : 44, compact), u(activity, 49, compact))); center.addView(away, new LinearLayout.LayoutParams(0, -1, 1));
            // Compact cards stack three bands (league and date, teams, channels), while wide cards
            // place league, date, teams and channels in four columns.
            channels = text(activity, "", compact ? 10 : 11, GREEN, compact); channels.setGravity(Gravity.CENTER); channels.setMaxLines(3); if (compact) { LinearLayout top = Flix26.row(activity); top.addView(leagueBox, new LinearLayout.LayoutParams(0, -1, 1)); top.addView(date, new LinearLayout.LayoutParams(u(activity, 108, true), -1)); addView(top, new LinearLayout.LayoutParams(-1, u(activity, 47, true))); addView(center, new LinearLayout.LayoutParams(-1, 0, 1)); addView(channels, new LinearLayout.LayoutParams(-1, u(activity, 28, true))); } else { addView(leagueBox, new LinearLayout.LayoutParams(u(activity, 92, false), -1)); addView(date, new LinearLayout.LayoutParams(u(activity, 101, false), -1)); addView(center, new LinearLayout.LayoutParams(0, -1, 1)); addView(channels, new LinearLayout.LayoutParams(u(activity, 122, false), -1)); }
        }
        /**
         * A score shows only for live or finished rows whose two scores are present and non-empty,
         * so live with 2 and 1 shows "2 - 1", while a scheduled row or a missing score shows "×".
         * The home side falls back to the title, "cancelled" is labelled ADIADO, and any other
         * unknown state shows AGENDADO. The channel line gives the length of the channels array.
         */
        void bind(JSONObject row) { setTag("flix26-game-" + row.optString("id")); setContentDescription(row.optString("home") + " contra " + row.optString("away") + ". Ver canais"); league.setText(row.optString("competition", "Esportes")); date.setText(FlixSportsPremium.date(row.optLong("starts_at"))); home.setText(row.optString("home", row.optString("title"))); away.setText(row.optString("away")); String value = row.optString("state"); boolean hasScore = (value.equals("live") || value.equals("finished")) && !row.isNull("score_home") && !row.isNull("score_away") && !row.optString("score_home").isEmpty() && !row.optString("score_away").isEmpty(); score.setText(hasScore ? row.optString("score_home") + " - " + row.optString("score_away") : "×"); status.setText(value.equals("live") ? "AO VIVO" : value.equals("finished") ? "FINALIZADO" : value.equals("cancelled") ? "ADIADO" : "AGENDADO"); status.setTextColor(value.equals("finished") ? -1195853 : GREEN); JSONArray array = row.optJSONArray("channels"); int count = array == null ? 0 : array.length(); channels.setText("▷ VER CANAIS\n" + (count > 0 ? count + " canais informados" : "Consultar transmissão")); FlixImages.load(leagueLogo, row.optString("competition_logo"), false); FlixImages.load(homeLogo, row.optString("home_logo"), false); FlixImages.load(awayLogo, row.optString("away_logo"), false); }
    }
    /**
     * Item ids are plain positions, since names are unique within the list.
     */
    static final class LeagueAdapter extends BaseAdapter { final Controller controller; LeagueAdapter(Controller value) { controller = value; } public int getCount() { return controller.names.size(); } public Object getItem(int position) { return controller.names.get(position); } public long getItemId(int position) { return position; } public View getView(int position, View recycled, ViewGroup parent) { LeagueCard card = recycled instanceof LeagueCard ? (LeagueCard) recycled : new LeagueCard(controller); card.bind(controller.names.get(position)); return card; } }
    static final class LeagueCard extends LinearLayout {
        final Controller controller; final TextView title; final ImageView logo;
        /**
         * In the list each card is 96 units tall; in the compact lane, update() gives it its own
         * LayoutParams.
         */
        LeagueCard(Controller value) { super(value.activity); controller = value; setOrientation(VERTICAL); setGravity(Gravity.CENTER); setPadding(u(value.activity, 9, value.small), u(value.activity, 7, value.small), u(value.activity, 9, value.small), u(value.activity, 7, value.small)); setLayoutParams(new AbsListView.LayoutParams(-1, u(value.activity, 96, value.small))); logo = new ImageView(value.activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); addView(logo, new LinearLayout.LayoutParams(u(value.activity, 38, value.small), u(value.activity, 37, value.small))); title = text(value.activity, "", value.small ? 11 : 12, GREEN, value.small); title.setGravity(Gravity.CENTER); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); addView(title, new LinearLayout.LayoutParams(-1, 0, 1)); }
        /**
         * The "" entry reads as all games, and the Ball drawing replaces the logo when there is no
         * URL. A card is highlighted when its name equals the owner's competition field, so the
         * all entry lights up after a tab click sets it to "".
         */
        void bind(String value) { title.setText(value.isEmpty() ? "Todos os jogos" : value); String url = controller.logos.get(value); FlixImages.load(logo, url, false); if (url == null || url.isEmpty()) logo.setImageDrawable(new Ball()); setBackground(surface(controller.activity, value.equals(Flix26.field(controller.owner, "competition")) ? -14073074 : -16180980, -13349845, controller.small)); }
    }

    /**
     * Draws the canvas background: a diagonal gradient with faint pitch lines. It ignores alpha
     * and color filters and reports itself as opaque.
     */
    static final class Pitch extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * A new gradient is built on each draw so it always spans the current bounds. The center
         * circle sits at 55% of the width with a radius of 42% of the height. Style goes back to
         * FILL at the end because the same Paint fills the gradient rectangle on the next draw.
         */
        public void draw(Canvas canvas) { Rect b = getBounds(); paint.setAlpha(255); paint.setShader(new LinearGradient(0, 0, b.width(), b.height(), new int[] { -15386333, -16379383 }, null, Shader.TileMode.CLAMP)); canvas.drawRect(b, paint); paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(305030460); canvas.drawCircle(b.width() * .55f, b.height() * .50f, b.height() * .42f, paint); canvas.drawRect(b.width() * .12f, b.height() * .12f, b.width() * .93f, b.height() * .90f, paint); paint.setStyle(Paint.Style.FILL); }
        public void setAlpha(int alpha) {} public void setColorFilter(ColorFilter filter) {} public int getOpacity() { return PixelFormat.OPAQUE; }
    }
    /**
     * Placeholder ball icon for leagues without a logo, drawn translucent in GREEN.
     */
    static final class Ball extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * The circle radius is 34% of the shorter side, so 100x100 bounds give radius 34 and
         * stroke 3.06. The path steps 72 degrees from -90 degrees six times; the sixth point lands
         * on the first and closes a pentagon of radius 44% of the circle.
         */
        public void draw(Canvas canvas) { Rect b = getBounds(); float size = Math.min(b.width(), b.height()) * .34f, cx = b.exactCenterX(), cy = b.exactCenterY(); paint.setColor(GREEN); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1, size * .09f)); canvas.drawCircle(cx, cy, size, paint); Path p = new Path(); for (int i = 0; i < 6; i++) { double radians = (i * 72 - 90) * Math.PI / 180.0; float x = cx + (float) Math.cos(radians) * size * .44f, y = cy + (float) Math.sin(radians) * size * .44f; if (i == 0) p.moveTo(x, y); else p.lineTo(x, y); } canvas.drawPath(p, paint); }
        public void setAlpha(int alpha) {} public void setColorFilter(ColorFilter filter) {} public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Timestamps are epoch seconds and are multiplied by 1000 for Date. Zero or negative values
     * give the to-be-confirmed text, and others print as day/month/year over hour:minute in São
     * Paulo time.
     */
    static String date(long timestamp) { if (timestamp <= 0) return "Horário a confirmar"; SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy\nHH:mm", new Locale("pt", "BR")); format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo")); return format.format(new Date(timestamp * 1000L)); }
}
