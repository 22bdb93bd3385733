/*
 * Builds a modal options dialog over the running game. It has a header with an icon, three text
 * lines and a close button, then a scrollable grid of action rows and a controls hint. The
 * constructor lays out rows from the Action array, wires explicit D-pad focus between the rows and
 * the close button, then makes the window dimmed, fullscreen and immersive. Choosing a row
 * dismisses the dialog and reports the row's index to the caller's listener, while the close
 * button or a touch outside cancels it. Glyph draws the small vector icons for the rows and the
 * close button.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Fullscreen game menu with stable focus, compact rows and translucent game visibility. */
final class RetroMenu extends Dialog {
    /**
     * PLAY to EXIT are 0 to 6, the numbers Glyph.draw checks for its play, star, gamepad, save,
     * phone, reset and exit shapes. TEAL is the accent colour shared by the kicker, the glyph
     * strokes, the pressed border and the recommended arrow.
     */
    static final int PLAY = 0, STAR = 1, CONTROL = 2, SAVE = 3,
            TOUCH = 4, RESET = 5, EXIT = 6, TEAL = 0xff64e1d2;
    /**
     * Action rows in item order, so a row's position equals the index passed to the listener;
     * show() focuses entry 0.
     */
    final List<View> actions = new ArrayList<>();
    final LinearLayout panel;
    final ImageButton close;
    /**
     * Kept so show() can apply it as the window width.
     */
    final int panelWidth;

    /**
     * One menu entry. Title and detail fill both the row text and its content description, and
     * icon selects the Glyph shape.
     */
    static final class Action {
        final String title, detail; final int icon;
        Action(String title, String detail, int icon) { this.title = title; this.detail = detail; this.icon = icon; }
    }

    RetroMenu(Activity activity, String kicker, String title, String detail, Action[] items,
              boolean allowSave, DialogInterface.OnClickListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the panel cancels the dialog, just like the close button.
        setCanceledOnTouchOutside(true);
        Context context = getContext();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // The panel is narrower when saving is allowed and never wider than the screen width minus
        // dp(24). Only widths of at least dp(510) get two actions per row, so a narrow screen
        // falls back to one column.
        panelWidth = Math.min(screenWidth - RetroUi.dp(context, 24), RetroUi.dp(context, allowSave ? 620 : 704));
        boolean twoColumns = panelWidth >= RetroUi.dp(context, 510);
        int padding = RetroUi.dp(context, 16);
        int gap = RetroUi.dp(context, 8);
        int rowHeight = RetroUi.dp(context, 62);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("retro-menu-panel"); panel.setPadding(padding, padding, padding, padding);
        GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff19283d, 0xff0d1727});
        frame.setCornerRadius(RetroUi.dp(context, 22)); frame.setStroke(RetroUi.dp(context, 1), 0xff40516b); panel.setBackground(frame);
        panel.setElevation(RetroUi.dp(context, 16));

        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView identity = new ImageView(context); identity.setImageDrawable(new RetroUi.Gamepad());
        identity.setBackground(RetroUi.shape(context, 0xff16383f, 0)); int imagePadding = RetroUi.dp(context, 10);
        identity.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        // The header icon is decorative and hidden from accessibility, as are the row glyphs.
        identity.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); header.addView(identity, new LinearLayout.LayoutParams(RetroUi.dp(context, 48), RetroUi.dp(context, 48)));

        LinearLayout texts = new LinearLayout(context); texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the space between the icon and the
        // close button, so long titles ellipsize instead of pushing the button out.
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textsParams.setMargins(RetroUi.dp(context, 12), 0, RetroUi.dp(context, 10), 0); header.addView(texts, textsParams);
        TextView label = RetroUi.text(context, kicker, 10, TEAL); label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setSingleLine(); label.setEllipsize(TextUtils.TruncateAt.END); label.setLetterSpacing(.08f); texts.addView(label);
        TextView titleView = RetroUi.text(context, title, 21, 0xfff5f7ff); titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setMaxLines(2); titleView.setEllipsize(TextUtils.TruncateAt.END); titleView.setTag("retro-menu-title");
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT); titleParams.topMargin = RetroUi.dp(context, 4); texts.addView(titleView, titleParams);
        TextView detailView = RetroUi.text(context, detail, 11, 0xffa8b5cd); detailView.setSingleLine(); detailView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT); detailParams.topMargin = RetroUi.dp(context, 4); texts.addView(detailView, detailParams);

        close = new ImageButton(context); close.setId(View.generateViewId()); close.setFocusable(true);
        // Kind 7 matches none of the listed kinds, so Glyph draws its fallback cross.
        close.setImageDrawable(new Glyph(7)); close.setBackground(RetroUi.background(context)); FocusIndicator.backgroundFocus(close);
        int closePadding = RetroUi.dp(context, 11); close.setPadding(closePadding, closePadding, closePadding, closePadding);
        // Uses cancel() rather than dismiss(), so closing never sends an action index to the
        // listener.
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View ignored) { cancel(); } });
        close.setContentDescription("Fechar opções e voltar");
        header.addView(close, new LinearLayout.LayoutParams(RetroUi.dp(context, 40), RetroUi.dp(context, 40))); panel.addView(header, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));

        View separator = new View(context); separator.setBackgroundColor(0xff304058);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(-1, RetroUi.dp(context, 1));
        separatorParams.setMargins(0, RetroUi.dp(context, 12), 0, RetroUi.dp(context, 12)); panel.addView(separator, separatorParams);
        // The scroll view itself is not focusable, so D-pad focus stays on the rows while the view
        // scrolls a focused row into view.
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(false); scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false); scroll.setFocusable(false);
        // Two pixels of padding on each side; the +4 in requiredHeight covers the top and bottom.
        LinearLayout grid = new LinearLayout(context); grid.setOrientation(LinearLayout.VERTICAL); grid.setPadding(2,2,2,2);
        scroll.addView(grid, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));

        List<List<View>> rows = new ArrayList<>();
        // index advances inside the inner loop, once for each action placed.
        for (int index = 0; index < items.length; ) {
            // With allowSave, the first action always spans a full row; otherwise rows take two
            // actions when the width allows, and a lone last item fills its row. For example,
            // seven items in two columns with allowSave give rows [0], [1,2], [3,4], [5,6].
            boolean oneColumn = !twoColumns || (allowSave && index == 0);
            int rowCount = oneColumn ? 1 : Math.min(2, items.length - index);
            LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL);
            List<View> rowViews = new ArrayList<>(); rows.add(rowViews);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, rowHeight);
            // Only rows after the first get a top gap, matching the (rows - 1) gaps counted in
            // requiredHeight.
            if (index > 0) rowParams.topMargin = gap; grid.addView(row, rowParams);
            for (int column = 0; column < rowCount; column++, index++) {
                final int action = index;
                // The first action gets the recommended colours whether or not it shares its row.
                boolean primary = index == 0;
                View view = action(context, items[index], primary, new View.OnClickListener() {
                    // dismiss() runs before the listener, which then receives this dialog and the
                    // item index.
                    @Override public void onClick(View ignored) { dismiss(); listener.onClick(RetroMenu.this, action); }
                });
                view.setTag("retro-menu-action-" + index); actions.add(view); rowViews.add(view);
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, -1, 1);
                if (column > 0) actionParams.leftMargin = gap; row.addView(view, actionParams);
            }
        }
        // For the four-row example this is 4 × dp(62) + 3 × dp(8) + 4 px. The scroll view takes
        // that height unless it exceeds availableHeight, in which case the grid scrolls.
        int requiredHeight = rows.size() * rowHeight + Math.max(0, rows.size() - 1) * gap + 4;
        // Reserves dp(174) of screen height for the header, separator, hint and padding, but never
        // goes below dp(74).
        int availableHeight = Math.max(RetroUi.dp(context, 74), screenHeight - RetroUi.dp(context, 174));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, Math.min(requiredHeight, availableHeight)));
        TextView hint = RetroUi.text(context, "Setas: navegar   ·   OK / A: escolher   ·   Voltar / B: fechar", 10, 0xffa8b5cd);
        hint.setSingleLine(); hint.setEllipsize(TextUtils.TruncateAt.END); hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2); hintParams.topMargin = RetroUi.dp(context, 10); panel.addView(hint, hintParams);

        // Explicit focus targets replace Android's geometric search. Left and right stop at the
        // row edges, up from the first row goes to close, and down from the last row stays put.
        // Vertical moves clamp the column, so moving up from the right item of a pair into a
        // single-item row lands on that item.
        for (int row = 0; row < rows.size(); row++) for (int column = 0; column < rows.get(row).size(); column++) {
            View view = rows.get(row).get(column); List<View> sameRow = rows.get(row);
            view.setNextFocusLeftId(sameRow.get(Math.max(0, column - 1)).getId());
            view.setNextFocusRightId(sameRow.get(Math.min(sameRow.size() - 1, column + 1)).getId());
            view.setNextFocusUpId(row == 0 ? close.getId() : rows.get(row - 1).get(Math.min(column, rows.get(row - 1).size() - 1)).getId());
            view.setNextFocusDownId(row == rows.size() - 1 ? view.getId() : rows.get(row + 1).get(Math.min(column, rows.get(row + 1).size() - 1)).getId());
        }
        // Close sends focus down or left to the first action and keeps it on itself for up and
        // right, so focus cannot leave the panel from there.
        if (!actions.isEmpty()) {
            close.setNextFocusDownId(actions.get(0).getId());
            close.setNextFocusLeftId(actions.get(0).getId());
            close.setNextFocusRightId(close.getId());
            close.setNextFocusUpId(close.getId());
        }

        setContentView(panel); Window window = getWindow();
        // A transparent window background lets the panel's rounded frame show over the game, which
        // the 0.68 dim darkens without hiding.
        if (window != null) { window.setBackgroundDrawable(new ColorDrawable(0));
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(.68f);
            window.setGravity(Gravity.CENTER);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Hides the status and navigation bars on the dialog's own window as well.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); }
    }

    /**
     * Sizing runs once the dialog is shown: the width comes from panelWidth, and the height wraps
     * its content (-2), so the scroll cap limits it. Focus then starts on the first, recommended
     * action.
     */
    @Override public void show() { super.show(); getWindow().setLayout(panelWidth, -2); RetroUi.focus(this); if (!actions.isEmpty()) actions.get(0).requestFocus(); }

    /**
     * Builds one action as a single focusable row. Descendants are blocked from focus, so the
     * D-pad moves between whole rows and the row itself receives the click.
     */
    static View action(Context context, Action item, boolean recommended, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setId(View.generateViewId()); row.setFocusable(true); row.setFocusableInTouchMode(true);
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); row.setClickable(true); row.setOnClickListener(listener);
        row.setContentDescription(item.title + ". " + item.detail); row.setPadding(RetroUi.dp(context, 12), 0, RetroUi.dp(context, 10), 0);
        // StateListDrawable uses the first matching state, so focused wins over pressed, and the
        // empty catch-all state has to stay last.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, RetroUi.shape(context, 0xff304562, 0xffffd33d));
        state.addState(new int[]{android.R.attr.state_pressed}, RetroUi.shape(context, 0xff365969, TEAL));
        state.addState(new int[]{}, RetroUi.shape(context, recommended ? 0xff17393e : 0xff19273b, recommended ? 0xff397c7c : 0xff35465e));
        row.setBackground(state); FocusIndicator.backgroundFocus(row);

        ImageView icon = new ImageView(context); icon.setImageDrawable(new Glyph(item.icon));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(RetroUi.dp(context, 25), RetroUi.dp(context, 25)); iconParams.rightMargin = RetroUi.dp(context, 10);
        row.addView(icon, iconParams);
        LinearLayout texts = new LinearLayout(context); texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = RetroUi.text(context, item.title, 14, 0xfff5f7ff); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); texts.addView(title);
        TextView detail = RetroUi.text(context, item.detail, 11, 0xffa8b5cd); detail.setSingleLine(); detail.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2); detailParams.topMargin = RetroUi.dp(context, 3); texts.addView(detail, detailParams);
        // Zero width with weight 1 gives the texts the space between the icon and the arrow.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        TextView arrow = RetroUi.text(context, "›", 24, recommended ? TEAL : 0xff90a4bd);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(-2, -2); arrowParams.leftMargin = RetroUi.dp(context, 6); row.addView(arrow, arrowParams);
        return row;
    }

    static final class Glyph extends Drawable {
        /**
         * kind 0 to 6 selects a menu icon; any other value draws a cross.
         */
        final int kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); Glyph(int kind) { this.kind = kind; }
        /**
         * Drawing uses a 24 × 24 unit box scaled to the bounds, so every coordinate below and the
         * 1.8 stroke width scale with the icon size; save and restore undo the transform.
         */
        @Override public void draw(Canvas canvas) { Rect bounds = getBounds(); canvas.save(); canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f); paint.setColor(TEAL); paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            // Kind 0 is a filled triangle; the other kinds are stroked outlines. For example, the
            // star alternates ten points between radius 9 and radius 4.2 around (12,12), starting
            // straight up and stepping 36°.
            if (kind == 0) { Path path = new Path(); path.moveTo(8,5); path.lineTo(20,12); path.lineTo(8,19); path.close();
                paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint);
            } else if (kind == 1) { Path path = new Path(); for (int i = 0; i < 10; i++) { double angle = -Math.PI/2 + i*Math.PI/5; float radius = i % 2 == 0 ? 9 : 4.2f; float px = 12 + (float) Math.cos(angle) * radius, py = 12 + (float) Math.sin(angle) * radius; if (i == 0) path.moveTo(px, py); else path.lineTo(px, py); } path.close(); canvas.drawPath(path, paint);
            } else if (kind == 2) { canvas.drawRoundRect(new RectF(2,5,22,20), 5, 5, paint); canvas.drawLine(6,12,12,12,paint); canvas.drawLine(9,9,9,15,paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(17,10,1.3f,paint); canvas.drawCircle(19,14,1.3f,paint);
            } else if (kind == 3) { canvas.drawRoundRect(new RectF(3,3,21,21), 2, 2, paint); canvas.drawRect(7,3,17,9,paint); canvas.drawRoundRect(new RectF(7,14,17,21), 1, 1, paint);
            } else if (kind == 4) { canvas.drawRoundRect(new RectF(5,2,19,22), 3, 3, paint); canvas.drawCircle(12,12,3,paint); canvas.drawLine(10,19,14,19,paint);
            } else if (kind == 5) { canvas.drawArc(new RectF(4,4,20,20), -75, 290, false, paint); canvas.drawLine(17,3,20,6,paint); canvas.drawLine(20,6,16,7,paint);
            } else if (kind == 6) { canvas.drawLine(10,3,4,3,paint); canvas.drawLine(4,3,4,21,paint); canvas.drawLine(4,21,10,21,paint); canvas.drawLine(10,12,22,12,paint); canvas.drawLine(18,8,22,12,paint); canvas.drawLine(22,12,18,16,paint);
            } else { canvas.drawLine(6,6,18,18,paint); canvas.drawLine(6,18,18,6,paint); }
            canvas.restore(); }
        /**
         * Alpha and colour filter go to the shared Paint. Opacity is reported as translucent
         * because a glyph covers only part of its bounds.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
