/*
 * Builds an overlay that covers the screen: a left panel lists live channels by category, with a
 * search term and an action bar, and a corner card names what is already playing. setData drops
 * channels rejected by KidsMode and rebuilds the category lists, with four fixed pseudo-categories
 * first. It then calls filter, which recomputes the visible rows from the category, the term, the
 * favorites and recent history, and the alphabetical flag, and refreshes the header, count,
 * selection and focus. Before any change of view, remember saves the list scroll state under a key
 * made of category, term and sort, so it can be restored when that key recurs. Every mutating
 * entry point stops once open is false; close animates out and notifies the Listener, while
 * dispose removes the view at once without notifying.
 */
package com.rennozo.five;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennozo.five.Content.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Three-pane live browser: categories, searchable filterable channels, and contextual actions. */
@SuppressLint("SetTextI18n")
final class LiveChannelPanel extends FrameLayout {
    /**
     * The panel calls select on an item click in the channel list while open, calls retry from the
     * failure view's button, and calls closed only through close(), never from dispose().
     */
    interface Listener { void select(@NonNull Channel channel); void retry(); void closed(@NonNull LiveChannelPanel panel); }

    private final Activity activity;
    private final LinearLayout panel;
    private final ListView groups;
    private final ListView list;
    private final FrameLayout results;
    private final TextView empty;
    /**
     * Holds whichever overlay covers the list, either the loading panel or the failure panel;
     * loading() and the retry button remove it, so at most one overlay sits in results at a time.
     */
    private View loadingView;
    private final TextView heading;
    private final TextView count;
    private final Button search;
    private final Button clear;
    private final Button favorite;
    private final Button sort;
    private final Button guide;
    private final TextView note;
    private final ApiClient api;
    private final Content.History history;
    private final Listener listener;
    /**
     * Holds the channels that passed the KidsMode check, in server order; rows is the filtered and
     * sorted subset the list adapter shows, and list positions index rows, not channels.
     */
    private final List<Channel> channels = new ArrayList<>();
    private final List<Channel> rows = new ArrayList<>();
    /**
     * ids and labels are parallel lists: index i of one matches index i of the other, and
     * GroupRows positions index both.
     */
    private final List<String> ids = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    /**
     * Saved ListView state per positionKey, so returning to the same category, term and sort mode
     * brings back the earlier scroll position.
     */
    private final Map<String, Parcelable> positions = new HashMap<>();
    private final ChannelRows adapter = new ChannelRows();
    private final GroupRows groupAdapter = new GroupRows();
    /**
     * "*" means all channels, ids starting with "-" are the pseudo-categories built in setData,
     * and anything else is a server category id matched against Channel.categories.
     */
    private String category = "*";
    private String term = "";
    private String positionKey = "";
    /**
     * Key of the channel already playing, compared with Channel.key to highlight its row and to
     * choose the default selection.
     */
    private String playing;
    /**
     * Cleared once by detach and never set again; a closed panel ignores data, queries, clicks and
     * keys.
     */
    private boolean open = true;
    private boolean loading = false;
    private boolean alphabetical;
    /**
     * One-based position of each shown channel in the full list given to setData, counting blocked
     * channels too; if the second of three channels is blocked, the third still gets 3.
     */
    private final Map<String, Integer> numbers = new HashMap<>();
    /**
     * The pending removal posted during the close animation, kept so a later detach can cancel it.
     */
    private Runnable closingTask;

    /**
     * Builds the whole view tree and then calls setData with empty lists, so the four fixed
     * categories and the focus links exist before any real data arrives.
     */
    LiveChannelPanel(Activity activity, ApiClient api, Content.History history, String playing,
                     String nowPlaying, Listener listener) {
        super(activity);
        this.activity = activity;
        this.api = api;
        this.history = history;
        this.playing = playing;
        this.listener = listener;
        setTag("live_channel_panel");
        // The sort choice persists in the "five_options" preferences, the same key that sort()
        // writes back.
        alphabetical = activity.getSharedPreferences("five_options", Activity.MODE_PRIVATE)
                .getBoolean("live_panel_alphabetical", false);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xe8060b14, 0xbe060b14, 0x18060b14}));
        // Tapping the translucent area outside the panel closes it; the panel below swallows its
        // own taps with an empty listener so they never reach this one.
        setClickable(true);
        setOnClickListener(v -> close());

        panel = Ui.column(activity);
        panel.setPadding(px(24), px(22), px(24), px(18));
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfa101829, 0xf8070c15}));
        panel.setClickable(true);
        panel.setOnClickListener(v -> {});
        // The panel has a fixed width and is anchored left, leaving the right side of the scrim
        // visible for the now-playing card.
        addView(panel, new LayoutParams(px(762), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        LinearLayout header = Ui.row(activity);
        panel.addView(header, new LinearLayout.LayoutParams(-1, px(43)));
        View logo = Branding.mark(activity, 20, false);
        header.addView(logo, new LinearLayout.LayoutParams(px(170), -1));
        TextView title = text("CANAIS AO VIVO", 15, 0xff8bb4ee);
        title.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = px(18); header.addView(title, titleParams);
        Button close = button("\u2715", this::close);
        close.setContentDescription("Fechar lista de canais"); header.addView(close, new LinearLayout.LayoutParams(px(42), px(38)));

        LinearLayout toolbar = Ui.row(activity);
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(-1, px(59));
        toolbarParams.topMargin = px(15); toolbarParams.bottomMargin = px(13);
        panel.addView(toolbar, toolbarParams);
        search = button("\u2315  Buscar canais", this::search);
        search.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        search.setTag("channel_search");
        toolbar.addView(search, new LinearLayout.LayoutParams(px(219), px(44)));
        LinearLayout titles = Ui.column(activity);
        LinearLayout.LayoutParams titlesParams = new LinearLayout.LayoutParams(0, -1, 1); titlesParams.leftMargin = px(22);
        toolbar.addView(titles, titlesParams);
        heading = text("Todos os canais", 24, 0xffffffff); heading.setTypeface(null, Typeface.BOLD);
        heading.setSingleLine(); heading.setEllipsize(TextUtils.TruncateAt.END); titles.addView(heading, new LinearLayout.LayoutParams(-1, px(31)));
        count = text("", 15, 0xff929daf); titles.addView(count, new LinearLayout.LayoutParams(-1, px(23)));
        // Clearing goes through query(""), so it saves the scroll state and refilters like any
        // other search.
        clear = button("\u2715", () -> query("")); clear.setContentDescription("Limpar busca de canais");
        clear.setVisibility(View.GONE); toolbar.addView(clear, new LinearLayout.LayoutParams(px(37), px(39)));

        LinearLayout body = Ui.row(activity);
        body.setGravity(Gravity.TOP);
        panel.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        groups = new ListView(activity);
        // Blocking descendant focus keeps D-pad focus on the ListView itself, so up and down move
        // the row selection instead of entering a row's child views.
        groups.setFocusableInTouchMode(true); groups.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        groups.setId(View.generateViewId()); groups.setTag("channel_categories");
        groups.setDividerHeight(px(5)); groups.setDivider(new ColorDrawable(Color.TRANSPARENT));
        groups.setSelector(selector()); groups.setDrawSelectorOnTop(true); groups.setVerticalScrollBarEnabled(false);
        groups.setAdapter(groupAdapter); body.addView(groups, new LinearLayout.LayoutParams(px(219), -1));
        results = new FrameLayout(activity); LinearLayout.LayoutParams main = new LinearLayout.LayoutParams(0, -1, 1);
        main.leftMargin = px(22); body.addView(results, main);
        list = new ListView(activity); list.setFocusableInTouchMode(true);
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); list.setId(View.generateViewId());
        list.setTag("channel_results");
        list.setDivider(new ColorDrawable(0x12ffffff)); list.setDividerHeight(px(1));
        list.setSelector(selector()); list.setDrawSelectorOnTop(true); list.setVerticalScrollBarEnabled(false);
        list.setAdapter(adapter); results.addView(list, new FrameLayout.LayoutParams(-1, -1));
        empty = text("Nenhum canal nesta sele\u00e7\u00e3o.", 20, 0xffa7b1c1); empty.setGravity(Gravity.CENTER);
        empty.setPadding(px(22), 0, px(22), 0); results.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // The empty text shows automatically whenever the adapter reports zero rows.
        list.setEmptyView(empty);

        // Clicking a category applies it and moves focus to the channel list.
        groups.setOnItemClickListener((parent, view, position, id) -> choose(ids.get(position), true));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check drops a click whose position points past rows after a refilter.
            if (!open || position >= rows.size()) return;
            listener.select(rows.get(position));
        });
        // A long press toggles the favorite directly and consumes the event, so no normal click
        // follows.
        list.setOnItemLongClickListener((parent, view, position, id) -> { toggleFavorite(rows.get(position)); return true; });
        // Any change of highlighted row refreshes the favorite button text, the enabled state of
        // the actions and the hint line.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateNote();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { updateNote(); }
        });
        // D-pad right on a category applies it and jumps to the list; the key is consumed even
        // when no category is selected, so focus never leaves by default navigation.
        groups.setOnKeyListener((view, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int position = groups.getSelectedItemPosition();
                if (position >= 0 && position < ids.size()) choose(ids.get(position), true);
                return true;
            }
            return false;
        });
        // D-pad left returns to the categories with the current category highlighted; indexOf
        // gives -1 for an unknown id, which Math.max turns into the first row.
        list.setOnKeyListener((view, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_LEFT) {
                groups.requestFocus();
                groups.setSelection(Math.max(0, ids.indexOf(category)));
                return true;
            }
            return false;
        });

        LinearLayout actions = Ui.row(activity); LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, px(44));
        actionsParams.topMargin = px(14); panel.addView(actions, actionsParams);
        // Acts on the highlighted channel, which falls back to the playing channel or the first
        // row when the list has no selection.
        favorite = button("\u2606 Favoritar", () -> { Channel channel = highlighted(); if (channel != null) toggleFavorite(channel); }); favorite.setTag("channel_favorite");
        actions.addView(favorite, new LinearLayout.LayoutParams(0, -1, 1));
        sort = button("\u2195 Ordenar", this::sort); LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(0, -1, 1);
        sortParams.leftMargin = px(9); sortParams.rightMargin = px(9); actions.addView(sort, sortParams);
        guide = button("\u25a4 Guia / replay", this::guide); actions.addView(guide, new LinearLayout.LayoutParams(0, -1, 1));
        note = text("OK: assistir  \u00b7  Voltar: fechar a lista", 14, 0xff8e9bad); note.setSingleLine();
        note.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, px(25));
        noteParams.topMargin = px(10); panel.addView(note, noteParams);

        // Card in the bottom-right corner showing the title passed as nowPlaying; it is built once
        // and never updated.
        LinearLayout current = Ui.column(activity);
        LayoutParams currentParams = new LayoutParams(px(395), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        currentParams.rightMargin = px(37); currentParams.bottomMargin = px(35); addView(current, currentParams);
        TextView on = text("\u25cf  ASSISTINDO AGORA", 13, 0xffa6c6ff); on.setLetterSpacing(0.09f); current.addView(on);
        TextView nowTitle = text(nowPlaying, 27, 0xffffffff); nowTitle.setTypeface(null, Typeface.BOLD); nowTitle.setMaxLines(2);
        LinearLayout.LayoutParams t2 = new LinearLayout.LayoutParams(-1, -2); t2.topMargin = px(9); current.addView(nowTitle, t2);
        TextView continueText = text("A reprodu\u00e7\u00e3o continua enquanto voc\u00ea escolhe.", 16, 0xffb0b7c4);
        continueText.setMaxLines(2); LinearLayout.LayoutParams t3 = new LinearLayout.LayoutParams(-1, -2); t3.topMargin = px(12);
        current.addView(continueText, t3);
        setData(Collections.emptyList(), Collections.emptyList());
        // Explicit focus links pair the two lists by their generated ids, so left and right move
        // between them.
        groups.setNextFocusRightId(list.getId());
        list.setNextFocusLeftId(groups.getId());
        PremiumScreens.channels(this);
    }

    private int px(int value) { return Ui.px(activity, value); }
    private TextView text(String value, int sp, int color) { return Ui.tvText(activity, value, sp, color); }

    /**
     * Every button's action is gated on open, so taps during the closing animation do nothing.
     */
    private Button button(String label, Runnable action) {
        Button button = ThemeOptions.button(activity, label, 0xff172237); button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17));
        button.setBackground(ThemeOptions.focus(activity, 0xff172237, 0xff344868, 8, false));
        button.setOnClickListener(v -> { if (open) action.run(); });
        return button;
    }

    /**
     * A translucent fill with a light 2-pixel stroke, drawn over rows because both lists call
     * setDrawSelectorOnTop.
     */
    private GradientDrawable selector() {
        GradientDrawable drawable = ThemeOptions.shape(activity, 0x183f69a1, 8, Color.WHITE);
        drawable.setStroke(px(2), 0xffd0e1ff); return drawable;
    }

    boolean isOpen() { return open; }

    /**
     * The slide-in runs only when ScreenMotion allows it. Focus is posted so it lands after
     * layout: with no rows it goes to the categories, otherwise to the list with the playing
     * channel selected when it is visible.
     */
    void show() {
        if (ScreenMotion.enabled(activity)) {
            AnimationSet animation = new AnimationSet(true);
            animation.addAnimation(new AlphaAnimation(0f, 1f));
            animation.addAnimation(new TranslateAnimation(-px(38), 0, 0, 0));
            animation.setDuration(230); animation.setInterpolator(new DecelerateInterpolator(1.5f));
            panel.startAnimation(animation);
        }
        post(() -> { if (!open) return; if (rows.isEmpty()) { groups.requestFocus(); groups.setSelection(Math.max(0, ids.indexOf(category))); }
            else { list.requestFocus(); int index = playingIndex(); if (index >= 0) list.setSelection(index); } });
    }

    /**
     * Saves the scroll state before clearing, so the same view can be restored after new data
     * arrives.
     */
    void setData(@NonNull List<Channel> allChannels, @NonNull List<JSONObject> categories) {
        if (!open) return; remember();
        channels.clear(); numbers.clear();
        // ordinal counts every incoming channel before the KidsMode check, which keeps fallback
        // numbers stable whether or not some channels are hidden.
        int ordinal = 0; for (Channel channel : allChannels) {
            ordinal++;
            if (!KidsMode.allowed(activity, api, channel.selected(), "live")) continue;
            channels.add(channel); numbers.put(channel.key, ordinal);
        }
        // The four fixed ids always come first in this order. Server categories are appended only
        // with a non-empty id and name, and a repeated id keeps its first label.
        ids.clear(); labels.clear(); Collections.addAll(ids, "*", "-fav", "-recent", "-replay");
        Collections.addAll(labels, "\u25a4 Todos os canais", "\u2606 Favoritos", "\u25f7 Recentes", "\u21ba Replay");
        for (JSONObject value : categories) {
            String id = value.optString("category_id"); String name = value.optString("category_name");
            if (!id.isEmpty() && !name.isEmpty() && !ids.contains(id)) { ids.add(id); labels.add(name); }
        }
        // If the current category vanished from the new data, the view falls back to all channels.
        if (!ids.contains(category)) category = "*"; groupAdapter.notifyDataSetChanged();
        // loading(false) removes any overlay, and filter then overwrites the count with the new
        // row total.
        loading(false); filter(false);
    }

    /**
     * Removes any existing overlay first, whether loading or failure, so repeated calls never
     * stack panels.
     */
    void loading(boolean on) {
        loading = on;
        if (loadingView != null) { results.removeView(loadingView); loadingView = null; }
        if (on) {
            loadingView = Ui.loadingPanel(activity, "Carregando canais\u2026");
            loadingView.setBackgroundColor(0xff0b121f); results.addView(loadingView, new FrameLayout.LayoutParams(-1, -1));
            count.setText("Consultando seu cat\u00e1logo");
        } else count.setText(rows.size() + " canais");
    }

    /**
     * Replaces any overlay with a message and a retry button, stored in loadingView so the next
     * loading() or setData removes it. The retry button removes the failure view itself before
     * asking the listener to reload.
     */
    void failed(@NonNull String message) {
        loading(false); LinearLayout failure = Ui.column(activity); failure.setGravity(Gravity.CENTER);
        TextView messageView = text(message, 18, 0xffb4bed0); messageView.setGravity(Gravity.CENTER); messageView.setPadding(px(20), 0, px(20), px(15));
        failure.addView(messageView);
        Button retry = button("Tentar novamente", () -> { if (loadingView != null) { results.removeView(loadingView); loadingView = null; } listener.retry(); });
        failure.addView(retry, new LinearLayout.LayoutParams(px(225), px(44)));
        results.addView(failure, new FrameLayout.LayoutParams(-1, -1)); loadingView = failure; retry.requestFocus();
    }

    /**
     * Nothing is saved until the first filter has set positionKey.
     */
    private void remember() { if (!positionKey.isEmpty()) positions.put(positionKey, list.onSaveInstanceState()); }

    /**
     * Unknown ids are ignored, so a stale key from a remote control or listener cannot select a
     * missing category.
     */
    private void choose(String id, boolean focus) {
        if (!open || !ids.contains(id)) return; remember(); category = id; filter(focus);
    }

    /**
     * The term is trimmed, so "  news " searches for "news" and also shows as "news" in the count
     * and the search button.
     */
    void query(@NonNull String text) { if (!open) return; remember(); term = text.trim(); filter(true); }
    /**
     * The keyboard opens with the current term and sends its result straight into query.
     */
    private void search() { new TvKeyboard(activity, term, this::query).show(); }

    /**
     * onList is read before the rows change, so focus can be rescued if the list the user was on
     * becomes empty.
     */
    private void filter(boolean focusList) {
        boolean onList = list.hasFocus(); rows.clear();
        // Favorites and recents are rebuilt from history on every call, matching stored item names
        // through ChannelName.key against each channel's key.
        Set<String> favorites = new HashSet<>(); Map<String, Integer> recent = new HashMap<>();
        for (JSONObject value : Content.list(history.read("favorites"))) if (value.optString("kind").equals("live")
                && value.optJSONObject("item") != null) favorites.add(ChannelName.key(value.optJSONObject("item").optString("name")));
        // Only the first occurrence of a key keeps its rank, so a recent history of A, B, A gives
        // A rank 0 and B rank 1.
        for (JSONObject value : Content.list(history.read("recent"))) if (value.optString("kind").equals("live")
                && value.optJSONObject("item") != null)  { String key = ChannelName.key(value.optJSONObject("item").optString("name")); if (!recent.containsKey(key)) recent.put(key, recent.size()); }
        String filter = MediaData.normalized(term);
        for (Channel channel : channels) {
            // A channel must pass the category rule and then the search rule; the
            // pseudo-categories test favorites, recents or replay support, and real ids test the
            // channel's category list.
            if (category.equals("-fav") && !favorites.contains(channel.key)) continue;
            if (category.equals("-recent") && !recent.containsKey(channel.key)) continue;
            if (category.equals("-replay") && !replay(channel)) continue;
            if (!category.startsWith("-") && !category.equals("*") && !channel.categories.contains(category)) continue;
            if (!MediaData.normalized(channel.name).contains(filter)) continue; rows.add(channel);
        }
        // Recents are always ordered by history rank, whatever the sort setting; otherwise the A–Z
        // mode compares normalized names and the default keeps server order.
        if (category.equals("-recent")) Collections.sort(rows, (a, b) -> Integer.compare(recent.get(a.key), recent.get(b.key)));
        else if (alphabetical) Collections.sort(rows, (a, b) -> MediaData.normalized(a.name).compareTo(MediaData.normalized(b.name)));
        adapter.notifyDataSetChanged(); groupAdapter.notifyDataSetChanged();
        // The heading drops the leading icon and spaces from the label, so "☆ Favoritos" becomes
        // "Favoritos".
        heading.setText(labels.get(Math.max(0, ids.indexOf(category))).replaceFirst("^[\u25a4\u2606\u25f7\u21ba]\\s*", ""));
        // With a term the count reads, for example, "12 canais · news".
        count.setText(rows.size() + " canais" + (term.isEmpty() ? "" : " \u00b7 " + term));
        search.setText(term.isEmpty() ? "\u2315  Buscar canais" : "\u2315  " + term); clear.setVisibility(term.isEmpty() ? GONE : VISIBLE);
        sort.setText(alphabetical ? "\u2195 A\u2013Z" : "\u2195 Ordenar");
        // For example, favorites with term news in A–Z mode gives the key "-fav:news:true", so
        // each sort mode keeps its own scroll state.
        positionKey = category + ":" + term + ":" + alphabetical;
        Parcelable saved = positions.get(positionKey);
        // Restores the saved scroll if there is one, else selects the playing channel, else the
        // first row.
        if (saved != null) list.onRestoreInstanceState(saved); else { int position = playingIndex(); list.setSelection(position < 0 ? 0 : position); }
        groups.setSelection(Math.max(0, ids.indexOf(category)));
        // Focus moves to the list only when asked or when the list had focus and is now empty; an
        // empty result sends focus to the categories so it is not stranded.
        if (focusList || (onList && rows.isEmpty())) { if (rows.isEmpty()) groups.requestFocus(); else list.requestFocus(); }
        updateNote();
    }

    /**
     * Linear scan of rows; returns -1 when the playing channel is filtered out.
     */
    private int playingIndex() { for (int index = 0; index < rows.size(); index++) if (rows.get(index).key.equals(playing)) return index; return -1; }
    /**
     * Uses the list selection when it is valid, then the playing channel, then the first row;
     * returns null only when rows is empty.
     */
    private @Nullable Channel highlighted() { int position = list.getSelectedItemPosition(); if (position >= 0 && position < rows.size()) return rows.get(position); int playing = playingIndex(); return rows.isEmpty() ? null : rows.get(playing < 0 ? 0 : playing); }
    /**
     * A channel supports replay when any variant has tv_archive 1 and a positive
     * tv_archive_duration.
     */
    private static boolean replay(Channel channel) { for (JSONObject variant : channel.variants) if (variant.optInt("tv_archive") == 1 && variant.optInt("tv_archive_duration") > 0) return true; return false; }
    /**
     * Disables the favorite and guide buttons when nothing can be highlighted, and adds the replay
     * hint only for archive-capable channels.
     */
    private void updateNote() { Channel channel = highlighted(); favorite.setEnabled(channel != null); guide.setEnabled(channel != null); favorite.setText(channel != null && history.favoriteLive(channel) ? "\u2605 Favorito" : "\u2606 Favoritar"); note.setText("OK: assistir  \u00b7  Voltar: fechar" + (channel != null && replay(channel) ? "  \u00b7  Replay dispon\u00edvel" : "")); }
    /**
     * Refilters after toggling because the row may leave or enter the Favorites view; the toast
     * reflects the value toggleLive returns.
     */
    private void toggleFavorite(@NonNull Channel channel) { if (!open) return; remember(); boolean added = history.toggleLive(channel); filter(false); Toast.makeText(activity, added ? "Canal adicionado aos favoritos" : "Canal removido dos favoritos", Toast.LENGTH_SHORT).show(); }

    /**
     * The dialog preselects the current mode; a choice dismisses it, saves the preference and
     * refilters with focus, while Cancel changes nothing.
     */
    private void sort() {
        String[] options = {"Ordem do servidor", "Nome \u00b7 A\u2013Z"};
        new PremiumDialogs.Builder(activity).setOnKeyListener(Ui.backKey(activity)).setTitle("Ordenar canais")
                .setSingleChoiceItems(options, alphabetical ? 1 : 0, (dialog, choice) -> { dialog.dismiss(); if (!open) return; remember(); alphabetical = choice == 1;
                    activity.getSharedPreferences("five_options", Activity.MODE_PRIVATE).edit().putBoolean("live_panel_alphabetical", alphabetical).apply();
                    filter(true); }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Opens the guide for the channel's selected stream, but inside the Replay category it prefers
     * the first variant that has an archive.
     */
    private void guide() {
        Channel channel = highlighted(); if (channel == null) return;
        JSONObject stream = channel.selected();
        if (category.equals("-replay")) for (JSONObject variant : channel.variants)
            if (variant.optInt("tv_archive") == 1 && variant.optInt("tv_archive_duration") > 0) { stream = variant; break; }
        GuideScreen.show(activity, api, stream);
    }

    /**
     * A closed panel returns true for every key, consuming them all. Back is consumed on both down
     * and up but closes only on up; the other shortcuts act only on key down.
     */
    boolean key(@NonNull KeyEvent event) {
        if (!open) return true;
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) close(); return true; }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (code) {
            case KeyEvent.KEYCODE_SEARCH: search(); return true;
            case KeyEvent.KEYCODE_MENU: groups.requestFocus(); return true;
            case KeyEvent.KEYCODE_PROG_RED: Channel channel = highlighted(); if (channel != null) toggleFavorite(channel); return true;
            case KeyEvent.KEYCODE_PROG_GREEN: sort(); return true;
            case KeyEvent.KEYCODE_PROG_YELLOW: guide(); return true;
            case KeyEvent.KEYCODE_PROG_BLUE: choose("-recent", true); return true;
            default: return false;
        }
    }

    void close() { detach(true, true); }
    void dispose() { detach(false, false); }
    /**
     * A repeated animated close is ignored, but dispose still runs after close, cancelling the
     * pending removal and removing the view at once. The removal detaches from any ViewGroup
     * parent and notifies the listener only when asked.
     */
    private void detach(boolean notifyListener, boolean animate) { if (!open && animate) return; open = false; if (closingTask != null)
        removeCallbacks(closingTask); panel.clearAnimation(); Runnable removal = () -> { closingTask = null; if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (notifyListener) listener.closed(this); }; if (animate && ScreenMotion.enabled(activity)) { AnimationSet animation = new AnimationSet(true); animation.addAnimation(new AlphaAnimation(1f, 0f));
        animation.addAnimation(new TranslateAnimation(0, -px(32), 0, 0)); animation.setDuration(170); animation.setInterpolator(new AccelerateInterpolator()); panel.startAnimation(animation);
        // The 180 ms delay outlasts the 170 ms fade, so the view is removed after the animation
        // ends.
        closingTask = removal; postDelayed(removal, 180); } else removal.run(); }

    /**
     * Reuses any recycled ChannelRow and rebinds every field, so no state from the row's previous
     * channel survives.
     */
    private final class ChannelRows extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ChannelRow row = convertView instanceof ChannelRow ? (ChannelRow) convertView : new ChannelRow(); Channel channel = rows.get(position);
            boolean selected = channel.key.equals(playing);
            row.setBackground(ThemeOptions.shape(activity, selected ? 0x403a5481 : 0x051f2d44, 8, Color.TRANSPARENT));
            row.setTag("live_channel:" + channel.key);
            row.setContentDescription(channel.name + (selected ? ", assistindo agora" : ""));
            String number = channel.selected().optString("num");
            // Uses the stream's "num" only when it has one to five digits without a leading zero;
            // "007" or "" fall back to the ordinal from numbers.
            row.number.setText(number.matches("[1-9][0-9]{0,4}") ? number : Integer.toString(numbers.get(channel.key)));
            row.title.setText(channel.name); row.title.setTextColor(selected ? 0xffb5d2ff : 0xffffffff);
            // The LinkedHashSet removes duplicate quality labels and keeps variant order, so the
            // meta line for the two variants HD and HD reads just HD.
            LinkedHashSet<String> qualities = new LinkedHashSet<>(); for (JSONObject stream : channel.variants) qualities.add(Content.quality(stream));
            row.meta.setText(selected ? "\u25cf Assistindo agora" : TextUtils.join(" \u00b7 ", qualities));
            // The favorite star takes precedence over the replay mark; a channel that is neither
            // shows no symbol.
            row.symbol.setText(history.favoriteLive(channel) ? "\u2605" : replay(channel) ? "\u21ba" : "");
            // An empty name gives the initial "TV"; ChannelLogo draws it only while no image
            // drawable is set.
            row.logo.initial = channel.name.isEmpty() ? "TV" : channel.name.substring(0, 1).toUpperCase(Locale.ROOT);
            row.logo.setContentDescription("Logo de " + channel.name);
            Ui.portraitImage(row.logo, Content.cover(channel.selected()));
            PremiumScreens.channelRow(row);
            return row;
        }
    }

    /**
     * The current category row gets a gradient background and the others a flat translucent fill;
     * rows are rebuilt on each notify, so the highlight follows category.
     */
    private final class GroupRows extends BaseAdapter {
        @Override public int getCount() { return ids.size(); }
        @Override public Object getItem(int position) { return ids.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : text("", 16, 0xffffffff);
            row.setText(labels.get(position)); row.setSingleLine(); row.setEllipsize(TextUtils.TruncateAt.END);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); row.setPadding(px(12), 0, px(9), 0);
            row.setLayoutParams(new AbsListView.LayoutParams(-1, px(44)));
            GradientDrawable drawable = ids.get(position).equals(category)
                    ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff673cca, 0xff2852b6}) : new GradientDrawable();
            if (!ids.get(position).equals(category)) drawable.setColor(0x151d2d43); drawable.setCornerRadius(px(7)); row.setBackground(drawable);
            row.setTag("channel_category:" + ids.get(position)); row.setContentDescription(labels.get(position));
            PremiumScreens.channelCategory(row, this);
            return row;
        }
    }

    /**
     * Draws the channel initial centered when no image has loaded. The text size is 39% of the
     * smaller side, so a 100-pixel box gives 39; subtracting half of ascent plus descent centers
     * the glyphs vertically.
     */
    private final class ChannelLogo extends ImageView {
        String initial = "";
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ChannelLogo() { super(activity); paint.setColor(0xffa9c3eb); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
        @Override protected void onDraw(@NonNull Canvas canvas) { super.onDraw(canvas); if (getDrawable() != null) return;
            paint.setTextSize(Math.min(getWidth(), getHeight()) * .39f); Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(initial, getWidth() / 2f, getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f, paint); }
    }

    /**
     * One channel row of fixed height: a number column, the logo, a title and meta column that
     * takes the remaining width, and a symbol column for the favorite or replay mark.
     */
    private final class ChannelRow extends LinearLayout {
        final TextView number, title, meta, symbol;
        final ChannelLogo logo;
        ChannelRow() {
            super(activity); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setPadding(px(10), px(8), px(10), px(8)); setLayoutParams(new AbsListView.LayoutParams(-1, px(78)));
            number = text("", 14, 0xff8796ad); number.setGravity(Gravity.CENTER); addView(number, new LinearLayout.LayoutParams(px(32), -1));
            logo = new ChannelLogo(); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setPadding(px(4), px(4), px(4), px(4));
            logo.setBackground(ThemeOptions.shape(activity, 0x64121d41, 9, Color.TRANSPARENT));
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(px(51), px(51));
            logoParams.leftMargin = px(7); logoParams.rightMargin = px(15); addView(logo, logoParams);
            LinearLayout labels = Ui.column(activity); labels.setGravity(Gravity.CENTER_VERTICAL); addView(labels, new LinearLayout.LayoutParams(0, -1, 1));
            title = text("", 20, 0xffffffff); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title, new LinearLayout.LayoutParams(-1, px(27))); meta = text("", 13, 0xff90a1b9); meta.setSingleLine();
            meta.setEllipsize(TextUtils.TruncateAt.END); labels.addView(meta, new LinearLayout.LayoutParams(-1, px(21)));
            symbol = text("", 20, 0xffffd67e); symbol.setGravity(Gravity.CENTER); addView(symbol, new LinearLayout.LayoutParams(px(26), -1));
        }
    }
}
