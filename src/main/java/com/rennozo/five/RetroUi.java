/*
 * Shared helpers for the dark retro screens: colours, dp conversion, rounded backgrounds that mark
 * focus and press in yellow, and styled text and buttons. They also adapt gamepad keys to standard
 * views: confirm and focus send the A button to the focused control, or to the first visible
 * enabled control found by firstControl, and click activates it. Gamepad is an icon drawable
 * scaled to its bounds.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class RetroUi {
    static final int BG = 0xFF090F1C;
    static final int PANEL = 0xFF162238;
    static final int TEXT = 0xFFF5F7FF;
    static final int MUTED = 0xFFA8B5CD;
    static final int YELLOW = 0xFFFFD33D;

    /**
     * For example, 13 dp on a density-2.0 screen is 26 px.
     */
    static int dp(Context c, float value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    static GradientDrawable shape(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(dp(c, 13));
        // A stroke of 0 means no border; yellow gets a 3 dp border and any other colour 1 dp.
        if (stroke != 0) d.setStroke(dp(c, stroke == YELLOW ? 3 : 1), stroke);
        return d;
    }
    static Drawable background(Context c) {
        StateListDrawable d = new StateListDrawable();
        // StateListDrawable uses the first matching state set, so the empty default set, which
        // matches everything, must stay last.
        d.addState(new int[]{android.R.attr.state_focused}, shape(c, 0xFF293F63, YELLOW));
        d.addState(new int[]{android.R.attr.state_pressed}, shape(c, 0xFF354D75, YELLOW));
        d.addState(new int[]{}, shape(c, PANEL, 0xFF34435C));
        return d;
    }
    static TextView text(Context c, String value, int sp, int color) {
        TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setIncludeFontPadding(false);
        return t;
    }
    static Button button(Context c, String value, View.OnClickListener l) {
        Button b = new Button(c); b.setText(value); b.setTextColor(TEXT); b.setTextSize(14); b.setAllCaps(false);
        // Zeroing the minimum sizes lets the padding alone set the button's size.
        b.setSingleLine(true); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        b.setBackground(background(c)); FocusIndicator.backgroundFocus(b); b.setId(View.generateViewId());
        b.setFocusable(true); b.setOnClickListener(l);
        return b;
    }
    static void fullscreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky mode hides the status and navigation bars while keeping the layout
        // stable.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    static boolean click(View v) {
        if (v instanceof AdapterView<?>) {
            AdapterView<?> a = (AdapterView<?>) v;
            // No selection reports -1, clamped to 0 so the first item is clicked; an empty adapter
            // falls through to performClick.
            int p = Math.max(0, a.getSelectedItemPosition());
            if (a.getAdapter() != null && p < a.getAdapter().getCount()) return a.performItemClick(a.getSelectedView(), p, a.getAdapter().getItemId(p));
        }
        // A null view does nothing and returns false.
        return v != null && v.performClick();
    }

    // Busca em profundidade o primeiro controle visível e habilitado.
    static View firstControl(View v) {
        // A hidden or disabled view prunes its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE || !v.isEnabled()) return null;
        // Lists, buttons, text fields and focusable clickable views count as controls; containers
        // are searched child by child in order.
        if (v instanceof AdapterView<?> || v instanceof Button || v instanceof EditText ||
                (v.isFocusable() && v.hasOnClickListeners())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = firstControl(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // O botão A do controle aciona o item focado ao ser solto.
    static boolean confirm(Activity activity, KeyEvent event) {
        // Other keys return false so the caller can handle them normally.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BUTTON_A) return false;
        // Acting only on an uncanceled ACTION_UP ignores repeated down events from a held button,
        // while returning true for both halves keeps A from reaching other handlers.
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            View focused = activity.getCurrentFocus();
            if (focused == null) focused = firstControl(activity.findViewById(android.R.id.content));
            click(focused);
        }
        return true;
    }

    static void focus(final Dialog dialog) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int code, KeyEvent event) {
                if (code == KeyEvent.KEYCODE_BUTTON_A) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        View focused = dialog.getCurrentFocus();
                        // Mirrors confirm(), but searches the dialog's own window when nothing
                        // there is focused.
                        if (focused == null) focused = firstControl(dialog.getWindow().getDecorView());
                        RetroUi.click(focused);
                    }
                    return true;
                }
                if (code == KeyEvent.KEYCODE_BUTTON_B) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) dialog.cancel();
                    // B fecha o diálogo apenas ao ser solto.
                    return true;
                }
                return false;
            }
        });
        FocusIndicator.dialog(dialog);
    }

    static void info(Activity activity, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message).setPositiveButton("Entendi", null).create();
        dialog.show();
        focus(dialog);
    }

    /**
     * Every coordinate is a fraction of the bounds, so the teal body, dark cross and two white
     * buttons scale to any size.
     */
    static final class Gamepad extends Drawable {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        @Override public void draw(Canvas c) {
            Rect r = getBounds(); float w = r.width(), h = r.height(), l = r.left, t = r.top;
            p.setColor(0xFF22C7BF);
            c.drawRoundRect(new RectF(l + w * .04f, t + h * .20f, l + w * .96f, t + h * .83f), h * .23f, h * .23f, p);
            p.setColor(0xFF073635); c.drawRect(l + w * .22f, t + h * .34f, l + w * .32f, t + h * .68f, p); c.drawRect(l + w * .13f, t + h * .46f, l + w * .41f, t + h * .56f, p);
            p.setColor(0xFFFFFFFF); c.drawCircle(l + w * .72f, t + h * .43f, h * .067f, p); c.drawCircle(l + w * .83f, t + h * .60f, h * .067f, p);
        }
        /**
         * Alpha and colour filter go to the one shared Paint, so they affect every shape.
         */
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
