/*
 * Adds a titled "Top 10" section to a column: a horizontal row of up to ten ranked cards, or a
 * short message when there are no entries. Every size goes through unit, so one compact flag
 * switches the whole layout between the Ui.dp and Ui.px scales. add returns the focusable cards
 * after linking their left and right focus. link then joins two such lists vertically, so D-pad
 * focus moves between stacked rows.
 */
package com.rennozo.five;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Fileira horizontal do ranking Top 10. */
final class Top10Row {
    private static int unit(Activity a, float value, boolean compact) {
        return compact ? Ui.dp(a, value) : Ui.px(a, value);
    }

    /** Cria a fileira e retorna os cards focáveis. */
    static List<View> add(Activity a, LinearLayout column, String kind,
            List<HomeHighlights.Entry> entries, HomeHighlights.Choose focus,
            HomeHighlights.Choose open, String emptyText, boolean compact) {
        List<View> cards = new ArrayList<>();
        int side = unit(a, compact ? 0 : 104, compact), width = unit(a, compact ? 286 : 352, compact),
            height = unit(a, compact ? 161 : 198, compact);
        TextView title = compact ? Ui.text(a, kind.equals("vod") ? "Top 10 filmes recém-lançados" : "Top 10 séries recém-lançadas", 20, -1)
            : Ui.tvText(a, kind.equals("vod") ? "Top 10 filmes recém-lançados" : "Top 10 séries recém-lançadas", 22, 0xFFEEEEF4);
        title.setTypeface(null, Typeface.BOLD);
        title.setTag("top10-heading:" + kind);
        // The tag "top10-heading:<kind>" lets callers find this title later. Any kind other than
        // "vod" gets the series wording.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, unit(a, compact ? 40 : 45, compact)); titleParams.leftMargin = side; titleParams.topMargin = unit(a, 12, compact);
        column.addView(title, titleParams);
        if (entries.isEmpty()) {
            TextView empty = compact ? Ui.text(a, emptyText, 14, Ui.MUTED)
                : Ui.tvText(a, emptyText, 17, 0xFFA9ADBA);
            empty.setMaxLines(3);
            // On an empty list, the message is added and an empty card list is returned. link then
            // leaves this row unconnected.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.leftMargin = side; params.rightMargin = unit(a, 24, compact); params.bottomMargin = unit(a, 20, compact); column.addView(empty, params); return cards;
        }
        HorizontalScrollView scroller = new HorizontalScrollView(a); scroller.setHorizontalScrollBarEnabled(false); scroller.setClipToPadding(false);
        scroller.setPadding(side, unit(a, 5, compact), unit(a, 28, compact), unit(a, 14, compact));
        LinearLayout row = Ui.row(a); scroller.addView(row, new FrameLayout.LayoutParams(-2, -1));
        // The scroller height is the poster height plus 55 units. This covers the 35-unit name
        // line and the scroller's 5 top and 14 bottom padding, with one unit left over.
        column.addView(scroller, new LinearLayout.LayoutParams(-1, height + unit(a, 55, compact)));
        for (int i = 0; i < Math.min(10, entries.size()); i++) {
            HomeHighlights.Entry entry = entries.get(i); LinearLayout card = Ui.column(a);
            // Generated ids let the focus links refer to the cards. The tag "top10:<kind>:<id>"
            // identifies the title.
            card.setFocusable(true); card.setClickable(true); card.setId(View.generateViewId()); card.setTag("top10:" + kind + ":" + Content.id(entry.item, kind));
            card.setBackground(ThemeOptions.focus(a, 0xFF101827, 0xFF28384F, 8, true));
            card.setContentDescription("Número " + (i + 1) + ", " + HomeHighlights.label(entry.item));
            FrameLayout poster = new FrameLayout(a); poster.setClipToOutline(true);
            poster.setBackground(ThemeOptions.shape(a, 0xFF101827, 8, 0));
            card.addView(poster, new LinearLayout.LayoutParams(-1, height));
            ImageView cover = new ImageView(a); String top = HomeHighlights.landscape(entry.item);
            // With no landscape image, the regular cover is shown uncropped (FIT_CENTER) instead
            // of being cropped to fill the wide frame.
            cover.setScaleType(top.isEmpty() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            poster.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            Ui.image(cover, top.isEmpty() ? Content.cover(entry.item) : top);
            // The dark-to-clear fade from the left keeps the large rank number readable over
            // bright artwork.
            View shade = new View(a); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x70000000, 0x05000000}));
            poster.addView(shade, new FrameLayout.LayoutParams(-1, -1));
            TextView number = compact ? Ui.text(a, "#" + (i + 1), 66, -1)
                : Ui.tvText(a, "#" + (i + 1), 88, -1);
            number.setTypeface(null, Typeface.BOLD); number.setShadowLayer(unit(a, 4, compact), unit(a, 2, compact), unit(a, 3, compact), 0xCC000000); number.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(-2, -1); numberParams.leftMargin = unit(a, 19, compact); poster.addView(number, numberParams);
            TextView name = compact ? Ui.text(a, HomeHighlights.label(entry.item), 14, -1)
                : Ui.tvText(a, HomeHighlights.label(entry.item), 17, 0xFFEEEEF4);
            name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER); card.addView(name, new LinearLayout.LayoutParams(-1, unit(a, 35, compact)));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(width, -1); cardParams.rightMargin = unit(a, 24, compact); row.addView(card, cardParams); cards.add(card);
            // open is called without a null check, so callers must always pass one, while focus
            // may be null.
            card.setOnClickListener(v -> open.accept(entry));
            card.setOnFocusChangeListener((v, focused) -> {
                // In light mode the card skips the grow animation, but the focus callback still
                // runs.
                if (!LightMode.enabled(a)) v.animate().scaleX(focused ? 1.012f : 1).scaleY(focused ? 1.012f : 1).setDuration(110).start();
                if (focused && focus != null) focus.accept(entry);
            });
        }
        // The first card gets no left target. The last card's right target is itself, so pressing
        // right at the end keeps focus in the row.
        for (int i = 0; i < cards.size(); i++) { View card = cards.get(i); if (i > 0) card.setNextFocusLeftId(cards.get(i - 1).getId()); card.setNextFocusRightId(cards.get(Math.min(cards.size() - 1, i + 1)).getId()); }
        return cards;
    }

    /** Liga o foco vertical entre duas fileiras. */
    static void link(List<View> top, List<View> bottom) {
        if (top.isEmpty() || bottom.isEmpty()) return;
        // Indexes past the end of the shorter list go to its last card. With 10 cards on top and 3
        // below, top card 5 moves down to bottom card 2, and bottom card 2 moves up to top card 2.
        for (int i = 0; i < top.size(); i++) top.get(i).setNextFocusDownId(bottom.get(Math.min(i, bottom.size() - 1)).getId());
        for (int i = 0; i < bottom.size(); i++) bottom.get(i).setNextFocusUpId(top.get(Math.min(i, top.size() - 1)).getId());
    }

    private Top10Row() {}
}
