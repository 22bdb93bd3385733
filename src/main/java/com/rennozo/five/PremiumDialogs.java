/*
 * Builds the app's dark-themed native dialogs: a Builder that swaps the plain title for a styled
 * header and item lists for card rows, a Progress dialog with the same look, and a programme guide
 * for one channel. Builder.create calls prepare, which sets the window background and dim and
 * hooks a layout listener. That listener reruns style on every layout pass, so style and
 * styleInputs mark each view with a tag and skip it on later passes. Sizes go through px, whose
 * scale follows orientation. The guide's badges, progress bar and first selected row come from the
 * start, end, live and replay helpers.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Diálogos nativos com tema escuro, cartões focáveis e guia de programação.
 */
public final class PremiumDialogs {

    /**
     * Keys for View.setTag(int, Object) that mark a view as already styled, so the repeated style
     * passes skip it: INPUT_KEY marks text inputs, STYLE_KEY marks the message, list and buttons.
     */
    private static final int INPUT_KEY = 2131719463;
    private static final int STYLE_KEY = 2131719464;
    /**
     * Packed ARGB colour ints shared by headers, rows, buttons and inputs.
     */
    private static final int MINT = -7215678;
    private static final int WHITE = -657156;
    private static final int MUTED = -5785400;

    private PremiumDialogs() {}

    /**
     * Keeps the title as plain text so create can build the styled header from it.
     */
    public static class Builder extends AlertDialog.Builder {
        final Context context;
        String title = "";
        /**
         * Becomes true once the caller supplies its own title view; create then leaves that view
         * in place.
         */
        boolean custom;

        public Builder(Context context) {
            super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            this.context = context;
        }

        public Builder(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        @Override public AlertDialog.Builder setTitle(CharSequence text) {
            // A null title is stored as empty, so create adds no header for it.
            title = text == null ? "" : text.toString();
            return super.setTitle(text);
        }

        @Override public AlertDialog.Builder setTitle(int resId) {
            title = context.getString(resId);
            return super.setTitle(resId);
        }

        @Override public AlertDialog.Builder setCustomTitle(View view) {
            custom = true;
            return super.setCustomTitle(view);
        }

        /**
         * Item lists go through the Choices adapter, so the listener still gets the clicked index
         * but the rows are drawn as numbered cards.
         */
        @Override public AlertDialog.Builder setItems(CharSequence[] items,
                                                      DialogInterface.OnClickListener listener) {
            return setAdapter(new Choices(context, items), listener);
        }

        @Override public AlertDialog create() {
            // The header replaces the standard title only when no custom title was given and the
            // title is non-empty, with the fixed kicker text above it.
            if (!custom && title.length() > 0) {
                super.setCustomTitle(header(context, title, "OPÇÕES DO APLICATIVO", null));
            }
            final AlertDialog dialog = super.create();
            prepare(dialog);
            return dialog;
        }

        /**
         * Order matters: create runs prepare on the window before it is shown, and style runs
         * after show, once the dialog's content views exist to be looked up.
         */
        @Override public AlertDialog show() {
            final AlertDialog dialog = create();
            dialog.show();
            FocusIndicator.dialog(dialog);
            style(dialog);
            LetterSize.dialog(dialog);
            return dialog;
        }
    }

    /**
     * Progress dialog with the same window and styling as Builder dialogs.
     */
    public static class Progress extends ProgressDialog {
        public Progress(Context context) {
            super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        }

        public Progress(Context context, int theme) {
            super(context, theme);
        }

        @Override public void onStart() {
            super.onStart();
            // Applied on each start, so a dialog shown again is styled again; tagged views are
            // skipped.
            prepare(this);
            style(this);
        }
    }

    /**
     * Shows the schedule rows for one channel as a list, or a message when there are none. Focus
     * starts on the current or next programme.
     */
    public static AlertDialog showGuide(Activity activity, final List<JSONObject> rows,
                                        JSONObject channel, DialogInterface.OnClickListener listener) {
        final Builder builder = new Builder(activity);
        // Uses "name", then "title", then a fixed label when neither key is present.
        final String name = channel.optString("name", channel.optString("title", "Canal ao vivo"));
        long now = System.currentTimeMillis() / 1000L;
        boolean hasLive = false;
        // Any live row chooses the subtitle that mentions live programming.
        for (JSONObject row : rows) if (live(row, now)) hasLive = true;
        builder.setTitle("Guia de programação");
        // setCustomTitle sets custom, so Builder.create keeps this three-line header instead of
        // building one from the title set just above.
        builder.setCustomTitle(header(activity, name, "GUIA DE PROGRAMAÇÃO", rows.isEmpty()
                ? "Horários indisponíveis neste canal"
                : hasLive ? "Programação ao vivo e próximos programas"
                : "Programação recebida · Sem programa ao vivo informado"));
        if (rows.isEmpty()) {
            builder.setMessage("O servidor não informou a programação deste canal.");
        } else {
            builder.setAdapter(new GuideAdapter(activity, rows, channel), listener);
        }
        builder.setNegativeButton("Fechar", null);
        final AlertDialog dialog = builder.show();
        if (!rows.isEmpty()) {
            // Read again after show so the chosen row matches the time at which the dialog
            // actually appeared.
            now = System.currentTimeMillis() / 1000L;
            // Seleciona o programa ao vivo ou o próximo; sem nenhum, o último.
            int target = rows.size() - 1;
            for (int index = 0; index < rows.size(); index++) {
                if (live(rows.get(index), now) || start(rows.get(index)) > now) { target = index; break; }
            }
            final int selected = target;
            // Posted so the selection happens after the list has its adapter rows. The isShowing
            // check skips it if the dialog was dismissed in the meantime.
            dialog.getListView().post(new Runnable() { @Override public void run() {
                if (dialog.isShowing()) {
                    dialog.getListView().setSelection(selected);
                    dialog.getListView().requestFocus();
                }
            }});
        }
        return dialog;
    }

    /**
     * Sets up the window once per dialog. A null window means the dialog has nothing to set up, so
     * it returns.
     */
    static void prepare(final AlertDialog dialog) {
        final Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(shape(dialog.getContext(), -15722721, -12299423, 22));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        final WindowManager.LayoutParams attributes = window.getAttributes();
        // Dims the activity behind the dialog to 68%.
        attributes.dimAmount = 0.68F;
        window.setAttributes(attributes);
        final View decor = window.getDecorView();
        decor.setTag("premium-native-dialog");
        LetterSize.bind(decor);
        // Every layout of the decor view reruns style, which picks up views added later, such as
        // new list rows or inputs.
        decor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                style(dialog);
            }
        });
    }

    /**
     * Styles the dialog on every layout pass. Each step checks a tag or the current value first,
     * so repeated passes do not redo work or start more layouts.
     */
    static void style(final AlertDialog dialog) {
        final Window window = dialog.getWindow();
        if (window == null) return;
        final Context context = dialog.getContext();
        final Window scaled = window;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // For example, on a 1080 px tall screen the limit is round(950.4) = 950 px.
        final int maxHeight = Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.88F);
        // For example, at 1920×1080 with scale 1.5: min(1920 − 36, 1440) = 1440 px wide.
        final int width = Math.min(screenWidth - px(context, 24.0F), px(context, 960.0F));
        final WindowManager.LayoutParams attributes = scaled.getAttributes();
        // Limita a altura apenas quando o conteúdo passa de 88% do ecrã.
        final int targetHeight = scaled.getDecorView().getHeight() > maxHeight
                ? maxHeight : attributes.height;
        // setLayout only runs when width or height differ from the window's current values. Each
        // call relayouts the window, which calls style again.
        if (attributes.width != width || attributes.height != targetHeight) scaled.setLayout(width, targetHeight);

        // Looks up the platform's internal panel ids by name; getIdentifier returns 0 when an id
        // is absent. Clearing their backgrounds lets the rounded window shape show through.
        for (String name : new String[]{"parentPanel", "topPanel", "contentPanel",
                "customPanel", "buttonPanel"}) {
            final int id = context.getResources().getIdentifier(name, "id", "android");
            final View panel = id == 0 ? null : dialog.findViewById(id);
            if (panel != null && panel.getBackground() != null) panel.setBackgroundColor(0);
        }
        final TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null && message.getTag(STYLE_KEY) == null) {
            // Sized once: LetterSize scales it afterwards, and resetting it on every layout would
            // start another layout pass against that scaling, without end.
            message.setTag(STYLE_KEY, Boolean.TRUE);
            message.setTextColor(MUTED);
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, 16.0F));
            message.setLineSpacing(px(context, 4.0F), 1.0F);
        }
        // Custom adapter rows carry a tag and are left alone here. Only untagged rows from the
        // platform's own list items are styled.
        final ListView list = dialog.getListView();
        if (list != null) {
            if (list.getDivider() != null) list.setDivider(null);
            // Padding is set only while the left padding differs, so later passes do not set it
            // again.
            if (list.getPaddingLeft() != px(context, 22.0F)) {
                list.setPadding(px(context, 22.0F), px(context, 4.0F),
                        px(context, 22.0F), px(context, 6.0F));
            }
            if (list.getTag(STYLE_KEY) == null) {
                list.setSelector(shape(context, 0, MINT, 14));
                list.setDrawSelectorOnTop(true);
                list.setCacheColorHint(0);
                list.setTag(STYLE_KEY, Boolean.TRUE);
            }
            // Only the rows currently on screen are visited; rows that scroll in are styled on the
            // layout pass that follows.
            for (int index = 0; index < list.getChildCount(); index++) {
                final View row = list.getChildAt(index);
                if (row.getTag() == null) {
                    row.setBackgroundDrawable(card(context));
                    row.setMinimumHeight(px(context, 62.0F));
                    row.setPadding(px(context, 18.0F), px(context, 12.0F),
                            px(context, 18.0F), px(context, 12.0F));
                    row.setTag("premium-system-choice");
                    // Sized once, as the message is, so that LetterSize's scaling stays.
                    if (row instanceof TextView) ((TextView) row).setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, 16.0F));
                }
                // Text colour is set on every pass, including rows tagged on an earlier pass.
                if (row instanceof TextView) ((TextView) row).setTextColor(WHITE);
            }
        }
        // Each button is styled once. The positive button gets the MINT colour and the others
        // WHITE.
        for (int buttonId : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            final Button button = dialog.getButton(buttonId);
            if (button == null || button.getTag(STYLE_KEY) != null) continue;
            button.setTag(STYLE_KEY, Boolean.TRUE);
            button.setAllCaps(false);
            button.setTextColor(buttonId == DialogInterface.BUTTON_POSITIVE ? MINT : WHITE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, 13.0F));
            button.setBackgroundDrawable(card(context));
            button.setPadding(px(context, 20.0F), px(context, 10.0F),
                    px(context, 20.0F), px(context, 10.0F));
        }
        styleInputs(window.getDecorView(), context);
    }

    /**
     * Walks the whole view tree depth-first and gives every EditText, at any depth, the card
     * background and colours once.
     */
    static void styleInputs(View view, Context context) {
        if (view instanceof EditText && view.getTag(INPUT_KEY) == null) {
            final EditText input = (EditText) view;
            input.setBackgroundDrawable(card(context));
            input.setTextColor(WHITE);
            input.setHintTextColor(MUTED);
            input.setPadding(px(context, 16.0F), px(context, 14.0F),
                    px(context, 16.0F), px(context, 14.0F));
            input.setTag(INPUT_KEY, Boolean.TRUE);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                styleInputs(group.getChildAt(index), context);
            }
        }
    }

    /**
     * Builds a vertical header: a small bold kicker line, a bold title of up to two lines, and an
     * optional muted subtitle.
     */
    static View header(Context context, String displayTitle, String kicker, String subtitle) {
        final LinearLayout header = column(context);
        header.setPadding(px(context, 26.0F), px(context, 24.0F),
                px(context, 26.0F), px(context, 16.0F));
        header.setTag("premium-dialog-header");
        final TextView eyebrow = text(context, kicker, 10, MINT);
        eyebrow.setTypeface(null, Typeface.BOLD);
        header.addView(eyebrow, new LinearLayout.LayoutParams(-1, px(context, 22.0F)));
        final TextView label = text(context, displayTitle, 27, WHITE);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTypeface(null, Typeface.BOLD);
        header.addView(label, new LinearLayout.LayoutParams(-1, -2));
        // A null or empty subtitle adds no third line.
        if (subtitle != null && subtitle.length() > 0) {
            final TextView info = text(context, subtitle, 12, MUTED);
            info.setMaxLines(2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = px(context, 9.0F);
            header.addView(info, params);
        }
        return header;
    }

    /**
     * Adapter that draws each label as a card with a two-digit number and a trailing arrow.
     */
    static final class Choices extends BaseAdapter {
        final Context context;
        final CharSequence[] labels;
        Choices(Context context, CharSequence[] labels) {
            // A null array becomes empty, so the list simply has no rows.
            this.context = context; this.labels = labels == null ? new CharSequence[0] : labels;
        }
        @Override public int getCount() { return labels.length; }
        @Override public Object getItem(int index) { return labels[index]; }
        @Override public long getItemId(int index) { return index; }
        /**
         * convertView is not reused; a new row is built on each call.
         */
        @Override public View getView(int index, View convertView, ViewGroup parent) {
            final LinearLayout row = column(context);
            row.setPadding(0, px(context, 4.0F), 0, px(context, 4.0F));
            // The tag keeps style from treating this row as a platform row and restyling it.
            row.setTag("premium-choice-row");
            final LinearLayout body = new LinearLayout(context);
            body.setGravity(Gravity.CENTER_VERTICAL);
            body.setPadding(px(context, 16.0F), px(context, 14.0F),
                    px(context, 16.0F), px(context, 14.0F));
            body.setMinimumHeight(px(context, 64.0F));
            body.setBackgroundDrawable(card(context));
            row.addView(body, new LinearLayout.LayoutParams(-1, -2));
            // Numbers count from 1: index 0 shows "01" and index 11 shows "12".
            final TextView number = text(context, String.format(Locale.getDefault(), "%02d", index + 1), 12, MINT);
            body.addView(number, new LinearLayout.LayoutParams(px(context, 40.0F), -2));
            final TextView title = text(context, labels[index].toString(), 16, WHITE);
            title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
            body.addView(text(context, "›", 24, MINT),
                    new LinearLayout.LayoutParams(px(context, 20.0F), -2));
            return row;
        }
    }

    /**
     * Adapter for the programme guide. Each row reads its times at draw time, so badges and
     * progress follow the clock as rows are rebuilt.
     */
    static final class GuideAdapter extends BaseAdapter {
        final Context context;
        final List<JSONObject> rows;
        final JSONObject channel;
        GuideAdapter(Context context, List<JSONObject> rows, JSONObject channel) {
            this.context = context; this.rows = rows; this.channel = channel;
        }
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int index) { return rows.get(index); }
        @Override public long getItemId(int index) { return index; }
        @Override public View getView(int index, View convertView, ViewGroup parent) {
            final JSONObject row = rows.get(index);
            final long now = System.currentTimeMillis() / 1000L;
            final long start = start(row), end = end(row);
            final boolean live = live(row, now);
            final boolean replay = replay(channel, row, now);
            // Portrait screens get a smaller time font and a narrower time column (96 against 140
            // units).
            final boolean portrait = context.getResources().getDisplayMetrics().heightPixels
                    > context.getResources().getDisplayMetrics().widthPixels;
            final LinearLayout top = column(context);
            top.setTag("premium-guide-row");
            top.setPadding(0, px(context, 5.0F), 0, px(context, 5.0F));
            final LinearLayout body = column(context);
            body.setPadding(px(context, 16.0F), px(context, 14.0F),
                    px(context, 16.0F), px(context, 14.0F));
            // Live rows get their own fixed shape; the rest use the focusable card.
            body.setBackgroundDrawable(live ? shape(context, -14863568, -11894677, 14) : card(context));
            top.addView(body, new LinearLayout.LayoutParams(-1, -2));
            final LinearLayout content = new LinearLayout(context);
            content.setGravity(Gravity.CENTER_VERTICAL);
            body.addView(content, new LinearLayout.LayoutParams(-1, -2));
            final LinearLayout timeColumn = column(context);
            TextView time = text(context, date(start, "HH:mm"), portrait ? 18 : 21, live ? MINT : WHITE);
            time.setTypeface(null, Typeface.BOLD);
            timeColumn.addView(time);
            final String block = date(start, "dd/MM");
            // An end time no later than the start counts as not given.
            final String ending = end > start ? "até " + date(end, "HH:mm") : "fim não informado";
            timeColumn.addView(text(context, ending + " · " + block, 10, MUTED));
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                    px(context, portrait ? 96.0F : 140.0F), -2);
            timeParams.rightMargin = px(context, 14.0F);
            content.addView(timeColumn, timeParams);
            final LinearLayout lines = column(context);
            content.addView(lines, new LinearLayout.LayoutParams(0, -2, 1.0F));
            // The first matching case wins: live, then future, then replay, then ended. Past rows
            // whose end time is not usable show incomplete, and rows with no start show not
            // informed.
            final String badge = live ? "AO VIVO" : start > now ? "A SEGUIR"
                    : replay ? "REPLAY" : start > 0 && end > start && end <= now ? "ENCERRADO"
                    : start > 0 ? "HORÁRIO INCOMPLETO" : "HORÁRIO NÃO INFORMADO";
            final TextView tag = text(context, badge, 9, live ? MINT : MUTED);
            tag.setTypeface(null, Typeface.BOLD);
            lines.addView(tag);
            final TextView title = text(context, GuideActions.decode(row.optString("title")), 16, WHITE);
            title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.topMargin = px(context, 6.0F);
            lines.addView(title, titleParams);
            final String info = GuideActions.decode(row.optString("description"));
            // The description line is added only when the decoded text is non-empty.
            if (info.length() > 0) {
                final TextView description = text(context, info, 11, MUTED);
                description.setMaxLines(2);
                description.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2);
                infoParams.topMargin = px(context, 6.0F);
                lines.addView(description, infoParams);
            }
            if (live) {
                final ProgressBar bar = new ProgressBar(context, null,
                        android.R.attr.progressBarStyleHorizontal);
                bar.setMax(1000);
                final long total = Math.max(1L, end - start);
                // Progress is per mille of the slot, clamped to 0..1000. For example, start 1000,
                // end 4600 and now 2800 give 1800 × 1000 / 3600 = 500. The total is at least 1,
                // which keeps the division away from zero.
                bar.setProgress((int) Math.max(0L, Math.min(1000L, (now - start) * 1000L / total)));
                final LayerDrawable progress = new LayerDrawable(new Drawable[]{
                        shape(context, -13350588, 0, 3),
                        new ClipDrawable(shape(context, MINT, 0, 3), Gravity.LEFT,
                                ClipDrawable.HORIZONTAL)
                });
                // These ids let ProgressBar find its track and fill layers. The ClipDrawable shows
                // the fill from the left in proportion to the progress.
                progress.setId(0, android.R.id.background);
                progress.setId(1, android.R.id.progress);
                bar.setProgressDrawable(progress);
                final LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                        -1, px(context, 4.0F));
                barParams.topMargin = px(context, 14.0F);
                body.addView(bar, barParams);
            }
            return top;
        }
    }

    /**
     * In portrait the scale is the screen density. In landscape it fits a 1280×720 reference and
     * never falls below 0.80. For example, 1920×1080 gives min(1.5, 1.5) = 1.5, and 960×540 gives
     * 0.75, which becomes 0.80.
     */
    static float scale(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.heightPixels > metrics.widthPixels) return metrics.density;
        return Math.max(0.80F, Math.min(metrics.widthPixels / 1280.0F,
                metrics.heightPixels / 720.0F));
    }

    /**
     * Rounds to whole pixels and never returns less than 1. For example, 24 units at scale 1.5
     * give 36 px.
     */
    static int px(Context context, float dp) {
        return Math.max(1, Math.round(dp * scale(context)));
    }

    static GradientDrawable shape(Context context, int background, int stroke, int radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background);
        drawable.setCornerRadius(px(context, radius));
        // A stroke colour of 0 means no border; otherwise the border is one scaled unit wide.
        if (stroke != 0) drawable.setStroke(px(context, 1.0F), stroke);
        return drawable;
    }

    /**
     * Focused, pressed and checked share the highlighted shape. StateListDrawable uses the first
     * state that matches, so the catch-all empty state must stay last.
     */
    static StateListDrawable card(Context context) {
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                shape(context, -14467781, -7215678, 14));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                shape(context, -14467781, -7215678, 14));
        drawable.addState(new int[]{android.R.attr.state_checked},
                shape(context, -14467781, -7215678, 14));
        drawable.addState(new int[0], shape(context, -15130067, -13615798, 14));
        return drawable;
    }

    /**
     * The size is passed through px, so text scales with the same factor as layout sizes rather
     * than with the system font scale.
     */
    static TextView text(Context context, String value, int sp, int color) {
        final TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, sp));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static LinearLayout column(Context context) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Key names passed to MediaData.epoch. Callers treat the result as epoch seconds, with values
     * of 0 or less meaning unknown.
     */
    static long start(JSONObject row) {
        return MediaData.epoch(row, "five_start", "start_timestamp", "start");
    }

    static long end(JSONObject row) {
        return MediaData.epoch(row, "five_end", "stop_timestamp", "end_timestamp", "end");
    }

    /**
     * A start time with no later end never counts as live. The end moment itself already counts as
     * over.
     */
    static boolean live(JSONObject row, long now) {
        final long start = start(row), end = end(row);
        return start > 0 && end > start && start <= now && end > now;
    }

    /**
     * The row must have ended, and it must have started within the channel's archive window. For
     * example, with 3 days the start must be no earlier than now − 259200 seconds.
     */
    static boolean replay(JSONObject channel, JSONObject row, long now) {
        final long start = start(row), end = end(row);
        final long days = channel.optLong("tv_archive_duration");
        return channel.optInt("tv_archive") == 1 && days > 0 && start > 0 && end > start && end <= now
                && start >= now - days * 86400L;
    }

    /**
     * Converts seconds to milliseconds and formats in the default locale and time zone. Zero or
     * negative values show a dash.
     */
    static String date(long timestamp, String pattern) {
        return timestamp > 0 ? new SimpleDateFormat(pattern, Locale.getDefault())
                .format(new Date(timestamp * 1000L)) : "—";
    }
}
