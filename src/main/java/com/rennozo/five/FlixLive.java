/*
 * Rebuilds an activity's live-TV screen into three columns: category groups, a searchable channel
 * list, and a player panel with its buttons and programme guide. The existing channel ListView,
 * preview frame, guide frame and navigation buttons are found in the old layout and moved into the
 * new one. Activity state such as liveCategory, liveSearch and visibleChannels is read and written
 * by name through Flix26.field and Flix26.set, and the group list and search box drive that state.
 * guide and guideItem restyle guide rows as they are added, and channelRow restyles individual
 * channel rows.
 */
package com.rennozo.five;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class FlixLive {
    static void mount(Activity a, List<JSONObject> categories) {
        FrameLayout body = (FrameLayout) Flix26.field(a, "body");
        // The tag set on the new layout makes a second mount on the same body a no-op.
        if (body == null || body.findViewWithTag("flix26-live-layout") != null) return;
        List<ListView> lists = new ArrayList<>();
        collect(body, lists);
        if (lists.isEmpty()) return;

        // collect walks the tree depth-first, so the first ListView met in that order is taken as
        // the channel list.
        ListView channelList = lists.get(0);
        Object preview = Flix26.field(a, "previewView");
        Object epg = Flix26.field(a, "epgList");
        // Both the preview and guide fields must be Views, because their parents are moved as
        // whole frames.
        if (!(preview instanceof View) || !(epg instanceof View)) return;

        View videoFrame = (View) ((View) preview).getParent();
        View guideFrame = (View) ((View) epg).getParent();
        List<Button> buttons = new ArrayList<>();
        // Navigation buttons are only looked for in the third child of the body's first child; any
        // other shape yields no buttons and no button shelf.
        if (body.getChildCount() > 0 && body.getChildAt(0) instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) body.getChildAt(0);
            if (root.getChildCount() > 2 && root.getChildAt(2) instanceof ViewGroup) {
                ViewGroup nav = (ViewGroup) root.getChildAt(2);
                for (int i = 0; i < nav.getChildCount(); i++) {
                    if (nav.getChildAt(i) instanceof Button) buttons.add((Button) nav.getChildAt(i));
                }
            }
        }

        // Each reused view goes through Flix26.drop before removeAllViews empties body, and all of
        // them are added again to the new columns below.
        Flix26.drop(channelList);
        Flix26.drop(videoFrame);
        Flix26.drop(guideFrame);
        for (Button button : buttons) Flix26.drop(button);
        body.removeAllViews();
        body.setBackgroundColor(0xff080e11);

        LinearLayout layout = Flix26.row(a);
        layout.setGravity(Gravity.TOP);
        layout.setTag("flix26-live-layout");
        layout.setPadding(Flix26.px(a, 26), Flix26.px(a, 12), Flix26.px(a, 22), Flix26.px(a, 16));
        body.addView(layout, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout groupColumn = Flix26.column(a);
        LinearLayout listColumn = Flix26.column(a);
        LinearLayout playerColumn = Flix26.column(a);
        // The group and channel columns have fixed widths of 288 and 455 scaled units, and the
        // player column takes all remaining width through weight 1.
        LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(Flix26.px(a, 288), -1);
        groupLp.rightMargin = Flix26.px(a, 16);
        layout.addView(groupColumn, groupLp);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(Flix26.px(a, 455), -1);
        listLp.rightMargin = Flix26.px(a, 16);
        layout.addView(listColumn, listLp);
        layout.addView(playerColumn, new LinearLayout.LayoutParams(0, -1, 1f));

        TextView groupHeading = Flix26.text(a, "TV ao vivo", 29, 0xfff3f5f5);
        groupColumn.addView(groupHeading, new LinearLayout.LayoutParams(-1, Flix26.px(a, 50)));
        // labels and ids are parallel lists: index i in one matches index i in the other. The
        // three fixed entries come first and the categories follow in the given order.
        List<String> labels = new ArrayList<>(Arrays.asList("Todos os canais", "★ Favoritos", "Histórico"));
        List<String> ids = new ArrayList<>(Arrays.asList("*", "-fav", "-recent"));
        for (JSONObject c : categories) {
            labels.add(c.optString("category_name").toUpperCase(Locale.ROOT));
            ids.add(c.optString("category_id"));
        }

        ListView groups = new ListView(a);
        groups.setTag("flix26-live-groups");
        Flix26.styleList(groups);
        groups.setDividerHeight(Flix26.px(a, 6));
        groupColumn.addView(groups, new LinearLayout.LayoutParams(-1, 0, 1f));

        TextView title = Flix26.text(a, "Todos os canais", 21, 0xfff3f5f5);
        TextView hint = Flix26.text(a, "", 13, 0xffa3b3b8);
        listColumn.addView(title, new LinearLayout.LayoutParams(-1, Flix26.px(a, 31)));
        listColumn.addView(hint, new LinearLayout.LayoutParams(-1, Flix26.px(a, 29)));

        EditText search = new EditText(a);
        search.setTag("flix26-live-search");
        search.setId(View.generateViewId());
        // Restores any search text already stored on the activity; a null field becomes an empty
        // box.
        search.setText(String.valueOf(Flix26.field(a, "liveSearch") != null ? Flix26.field(a, "liveSearch") : ""));
        search.setHint("Buscar canal");
        search.setSingleLine(true);
        search.setTextColor(0xfff3f5f5);
        search.setHintTextColor(0xffa3b3b8);
        search.setTextSize(TypedValue.COMPLEX_UNIT_PX, Flix26.px(a, 17));
        search.setPadding(Flix26.px(a, 13), 0, Flix26.px(a, 13), 0);
        search.setBackground(Flix26.focus(a, 0xff172127, 12));
        FocusIndicator.backgroundFocus(search);
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, Flix26.px(a, 41));
        searchLp.bottomMargin = Flix26.px(a, 9);
        listColumn.addView(search, searchLp);

        Flix26.styleList(channelList);
        channelList.setDividerHeight(Flix26.px(a, 8));
        listColumn.addView(channelList, new LinearLayout.LayoutParams(-1, 0, 1f));

        playerColumn.setPadding(Flix26.px(a, 13), Flix26.px(a, 13), Flix26.px(a, 13), Flix26.px(a, 10));
        playerColumn.setBackground(Flix26.shape(a, 0xff172127, 17, 0));
        videoFrame.setBackground(Flix26.focus(a, 0xff000000, 12));
        // The frame needs an id so the channel list can name it as its right-hand focus target.
        if (videoFrame.getId() == View.NO_ID) videoFrame.setId(View.generateViewId());
        FocusIndicator.backgroundFocus(videoFrame);
        playerColumn.addView(videoFrame, new LinearLayout.LayoutParams(-1, Flix26.px(a, 155)));

        if (!buttons.isEmpty()) {
            LinearLayout shelf = Flix26.row(a);
            LinearLayout.LayoutParams shelfLp = new LinearLayout.LayoutParams(-1, Flix26.px(a, 37));
            shelfLp.topMargin = Flix26.px(a, 7);
            playerColumn.addView(shelf, shelfLp);
            for (Button b : buttons) {
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, Flix26.px(a, 12));
                b.setBackground(Flix26.focus(a, 0, 10));
                FocusIndicator.backgroundFocus(b);
                b.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                lp.rightMargin = Flix26.px(a, 4);
                shelf.addView(b, lp);
            }
        }

        TextView epgTitle = Flix26.text(a, "Programação", 22, 0xff00e3c2);
        LinearLayout.LayoutParams epgLp = new LinearLayout.LayoutParams(-1, Flix26.px(a, 41));
        epgLp.topMargin = Flix26.px(a, 8);
        playerColumn.addView(epgTitle, epgLp);
        playerColumn.addView(guideFrame, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Only a guide that is a ViewGroup gets its rows restyled, now and as rows are added.
        if (epg instanceof ViewGroup) guide((ViewGroup) epg);

        Runnable labelUpdater = () -> {
            String category = String.valueOf(Flix26.field(a, "liveCategory"));
            int labelIndex = ids.indexOf(category);
            if (labelIndex < 0) labelIndex = 0;
            title.setText(labels.get(labelIndex));
            hint.setText(channelList.getAdapter().getCount() + " canais · segure OK: ★");
            groups.invalidateViews();
        };

        BaseAdapter groupAdapter = new BaseAdapter() {
            public int getCount() {
                return labels.size();
            }

            public Object getItem(int i) {
                return labels.get(i);
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(int i, View v, ViewGroup p) {
                TextView item = v instanceof TextView ? (TextView) v : Flix26.text(a, "", 19, 0xfff3f5f5);
                item.setText(labels.get(i));
                item.setPadding(Flix26.px(a, 14), 0, Flix26.px(a, 8), 0);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setMaxLines(2);
                item.setEllipsize(TextUtils.TruncateAt.END);
                item.setBackground(Flix26.focus(a, 0, 10));
                // Marks the row whose id equals the activity's current liveCategory, so after
                // labelUpdater redraws the list only that group shows as selected.
                item.setSelected(ids.get(i).equals(Flix26.field(a, "liveCategory")));
                item.setLayoutParams(new AbsListView.LayoutParams(-1, Flix26.px(a, 75)));
                FocusIndicator.backgroundFocus(item);
                return item;
            }
        };
        groups.setAdapter(groupAdapter);
        Runnable finalClose = (Runnable) Flix26.field(a, "closeLiveGroups");
        // Choosing a group stores its id, closes the group panel, clears the confirmed channel and
        // refreshes labels. It then selects the first visible channel, if any, through chooseLive.
        groups.setOnItemClickListener((p, v, i, id) -> {
            Flix26.set(a, "liveCategory", ids.get(i));
            Flix26.set(a, "liveGroupsOpen", false);
            Flix26.set(a, "confirmedChannel", "");
            if (finalClose != null) finalClose.run();
            labelUpdater.run();
            Object channels = Flix26.field(a, "visibleChannels");
            if (channels instanceof List && !((List<?>) channels).isEmpty()) {
                Flix26.invoke(a, "chooseLive", ((List<?>) channels).get(0), channelList.getAdapter());
            }
        });

        // Search is debounced so the list is only filtered once typing pauses.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable filter = () -> {
            Flix26.set(a, "liveSearch", search.getText().toString());
            if (finalClose != null) finalClose.run();
            labelUpdater.run();
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(filter);
                handler.postDelayed(filter, 260);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        search.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            // Drops a pending filter when the box leaves the window, so it cannot run against a
            // detached screen.
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(filter);
            }
        });

        // D-pad focus paths: groups to channels to player horizontally, and search above the
        // channel list.
        channelList.setNextFocusLeftId(groups.getId());
        groups.setNextFocusRightId(channelList.getId());
        channelList.setNextFocusRightId(videoFrame.getId());
        videoFrame.setNextFocusLeftId(channelList.getId());
        channelList.setNextFocusUpId(search.getId());
        search.setNextFocusDownId(channelList.getId());
        // The header is built by shell before headerTarget looks up the "Canais" tab, which then
        // links upward focus from the groups and the search box.
        Flix26.shell(a);
        View tab = Flix26.headerTarget(a, "Canais");
        if (tab != null) {
            groups.setNextFocusUpId(tab.getId());
            search.setNextFocusUpId(tab.getId());
            tab.setNextFocusDownId(groups.getId());
        }
        labelUpdater.run();
        // Highlights the current category, or the first row when it is not in ids.
        groups.setSelection(Math.max(0, ids.indexOf(String.valueOf(Flix26.field(a, "liveCategory")))));
        groups.requestFocus();
    }

    /**
     * Restyles the current children and any later ones. guideItem recurses into nested groups, so
     * every TextView in the subtree is covered.
     */
    static void guide(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) guideItem(g.getChildAt(i));
        g.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View p, View c) {
                guideItem(c);
            }

            public void onChildViewRemoved(View p, View c) {
            }
        });
    }

    static void guideItem(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A row counts as timed when its text holds a pattern like "20:30". Such rows get 13
            // units, one line and a 133-unit width; other rows get 16 units and up to two lines.
            boolean timed = t.getText().toString().matches(".*[0-9]{2}:[0-9]{2}.*");
            t.setTag(com.rennozo.five.R.id.tag_live, null);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, Flix26.px(v.getContext(), timed ? 13 : 16));
            t.setIncludeFontPadding(false);
            t.setMaxLines(timed ? 1 : 2);
            t.setEllipsize(TextUtils.TruncateAt.END);
            if (timed && t.getLayoutParams() != null) {
                t.getLayoutParams().width = Flix26.px(v.getContext(), 133);
            }
        }
        if (v instanceof ViewGroup) guide((ViewGroup) v);
    }

    static void collect(View v, List<ListView> out) {
        // The check runs before recursing, so ListViews nested inside another ListView are
        // collected too, in pre-order.
        if (v instanceof ListView) out.add((ListView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public static void channelRow(View v) {
        if (!Flix26.enabled(v.getContext()) || !(v instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) v;
        row.setBackground(Flix26.focus(v.getContext(), 0xff172127, 12));
        FocusIndicator.backgroundFocus(row);
        // Only three-child rows are reshaped: child 0 is styled as the number and child 2 as the
        // name, while the middle child is left as is.
        if (row.getChildCount() == 3) {
            View number = row.getChildAt(0);
            View name = row.getChildAt(2);
            if (number instanceof TextView) {
                TextView t = (TextView) number;
                t.setTextColor(0xff00e3c2);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, Flix26.px(v.getContext(), 12));
                t.setSingleLine(true);
                t.setEllipsize(TextUtils.TruncateAt.END);
                number.getLayoutParams().width = Flix26.px(v.getContext(), 49);
            }
            if (name instanceof TextView) {
                TextView t = (TextView) name;
                t.setTextColor(0xfff3f5f5);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, Flix26.px(v.getContext(), 18));
            }
        }
    }
}
