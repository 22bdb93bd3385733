/*
 * Scales every TextView under a view tree by one of three stored factors, remembering each view's
 * own unscaled size so relative sizes between views are kept. The choice is stored as "letters" in
 * the "five-reading" preferences. bind adds a global-layout listener so views added later are
 * scaled on the next layout, and apply walks the tree recursively. choose shows the picker dialog,
 * and settings inserts a button for it into the screen's body.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Global text-size setting that preserves every screen's original typographic hierarchy. */
public final class LetterSize {
    /**
     * Indexes 0 to 2 line up with the factors in factor.
     */
    static final String[] LABELS = {"Pequeno (padrão)", "Médio", "Grande"};
    /**
     * Used as view tag keys: BASE holds each TextView's Metrics, and BOUND marks roots that
     * already have a listener.
     */
    static final int BASE = 2113929525, BOUND = 2113929526;
    public static int selected(Context context) {
        int value = context.getSharedPreferences("five-reading", Context.MODE_PRIVATE).getInt("letters", 0);
        // Any stored value outside 0 to 2 falls back to the small default.
        return value < 0 || value > 2 ? 0 : value;
    }
    /**
     * For example, 14px text at "Grande" becomes 14 × 1.28 = 17.92px.
     */
    public static float factor(Context context) { return new float[]{1.0f, 1.14f, 1.28f}[selected(context)]; }
    public static String label(Context context) { return LABELS[selected(context)]; }
    public static void apply(View view) { if (view != null) walk(view, factor(view.getContext())); }
    static class Metrics {
        /**
         * base is the unscaled size, last is the size walk set most recently, and height is the
         * original layout height.
         */
        float base, last; int height;
        Metrics(TextView text) { base = last = text.getTextSize(); height = text.getLayoutParams() == null ? ViewGroup.LayoutParams.WRAP_CONTENT : text.getLayoutParams().height; }
    }
    static void walk(View view, float factor) {
        if (view instanceof TextView) { TextView text = (TextView) view;
            Metrics metrics = text.getTag(BASE) instanceof Metrics ? (Metrics) text.getTag(BASE) : new Metrics(text);
            text.setTag(BASE, metrics); float current = text.getTextSize();
            // A size that differs from the last one set here was changed elsewhere, so it becomes
            // the new base. With base 14 and last 15.96, a new size of 20 gives a target of 22.8
            // at "Médio".
            if (Math.abs(current - metrics.last) > 0.1f) metrics.base = current;
            float target = metrics.base * factor;
            // The 0.1px tolerance skips setting an equal size again, which would request another
            // layout and fire the listener once more.
            if (Math.abs(current - target) > 0.1f) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
            metrics.last = target; ViewGroup.LayoutParams params = text.getLayoutParams();
            // Only fixed positive heights are adjusted, because WRAP_CONTENT and MATCH_PARENT are
            // negative.
            if (params != null && metrics.height > 0) {
                int requiredFixed = (int) Math.ceil(text.getPaint().getFontSpacing()) + text.getPaddingTop() + text.getPaddingBottom();
                // A fixed-height view grows to fit one line plus padding at larger sizes, never
                // below its original height, and gets its original height back at factor 1.
                int desired = factor == 1f ? metrics.height : Math.max(metrics.height, requiredFixed);
                if (params.height != desired) { params.height = desired; text.setLayoutParams(params); }
            }
        }
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) walk(group.getChildAt(index), factor); }
    }
    /** Keeps the activity's whole window sized to the chosen letter size. */
    public static void attach(Activity activity) { bind(activity.getWindow().getDecorView()); }
    public static void bind(final View root) {
        // The BOUND tag keeps repeated calls from stacking listeners on the same root.
        if (Boolean.TRUE.equals(root.getTag(BOUND))) return; root.setTag(BOUND, true);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { public void onGlobalLayout() { apply(root); } });
        // The posted pass covers views that are already laid out before any further layout
        // happens.
        root.post(new Runnable() { public void run() { apply(root); } });
    }
    /** Applies the letter size to a dialog's views. */
    public static void dialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) bind(dialog.getWindow().getDecorView());
    }
    public static void choose(final Activity activity, final TextView control) {
        dialog(new PremiumDialogs.Builder(activity).setTitle("Tamanho das letras").setSingleChoiceItems(LABELS, selected(activity), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            activity.getSharedPreferences("five-reading", Context.MODE_PRIVATE).edit().putInt("letters", which).apply();
            // With no button to relabel, the settings section is rebuilt instead, and any failure
            // there is ignored.
            if (control != null) control.setText("Tamanho das letras · " + label(activity)); else try { SectionReady.invoke(activity, "settings"); } catch (Exception ignored) {}
            // apply writes the preference in the background, but the in-memory value updates at
            // once, so factor already reads the new choice.
            apply(activity.getWindow().getDecorView()); dialog.dismiss(); } }).setNegativeButton("Voltar", null).show());
    }
    /** Adds the letter size button near the top of the first vertical list in the screen body. */
    public static void settings(Activity activity) {
        // The tag lookup stops a second button from being added, and any exception makes the whole
        // insertion a no-op.
        try { FrameLayout body = (FrameLayout) SectionReady.field(activity, "body"); if (body == null || body.findViewWithTag("setting-letter-size") != null) return;
            LinearLayout target = null; for (View view : AccessPremium.all(body)) if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL) { target = (LinearLayout) view; break; }
            if (target == null) return; final Button button = new Button(activity); button.setTag("setting-letter-size"); button.setText("Tamanho das letras · " + label(activity)); PremiumScreens.button(button);
            button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { choose(activity, button); } });
            // The button goes at index 1, or at 0 when the list is empty, full width with content
            // height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = params.bottomMargin = 12; target.addView(button, Math.min(1, target.getChildCount()), params); apply(body);
        } catch (Exception ignored) {}
    }
}
