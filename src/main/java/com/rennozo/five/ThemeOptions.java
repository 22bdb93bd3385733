/*
 * Reads the chosen visual style from the "five_options" preferences and builds the shared
 * drawables, text colors and backdrop used by screens. Where Flix26 or Ninja is enabled, name,
 * focus, navigation and background hand off to that class first, and only the other styles use the
 * local shapes. The dream, cinema and name checks all come from one stored "theme" string, with
 * "cinema" as the default.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Seleção local do estilo visual com Moderno como padrão. */
final class ThemeOptions {
    private ThemeOptions() {}

    static String selected(Context c) {
        return c.getSharedPreferences("five_options", 0).getString("theme", "cinema");
    }

    /**
     * "dream" also makes cinema true, so callers that need to tell the two apart must check dream
     * first, as name does.
     */
    static boolean dream(Context c) { return "dream".equals(selected(c)); }

    // "Moderno" permanece como padrão para valores antigos ou desconhecidos;
    // apenas "original" preserva a aparência clássica.
    static boolean cinema(Context c) { return !"original".equals(selected(c)); }

    static String name(Context c) {
        // Flix26 wins over Ninja, and both win over the stored theme string.
        if (Flix26.enabled(c)) return "Flix 26";
        if (Ninja.enabled(c)) return "Ninja";
        return dream(c) ? "Dream" : cinema(c) ? "Moderno" : "Original";
    }

    /** Cores base do tema. */
    static final int BG = 0xFF080D19;
    static final int PANEL = 0xFF0D1423;
    static final int BLUE = 0xFF46A2EE;
    static final int TEXT = 0xFFEEEEF4;
    static final int MUTED = 0xFFA9ADBA;
    static final int GOLD = 0xFFFFCE48;

    static void choose(Activity a, Runnable changed) { Flix26.choose(a, changed); }

    /**
     * stroke is a color, and 0 means no outline. The outline is always 1 px wide here, and callers
     * that want it thicker reset it afterwards.
     */
    static GradientDrawable shape(Context c, int color, float radius, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(Ui.px(c, radius));
        if (stroke != 0) g.setStroke(Ui.px(c, 1), stroke); return g;
    }

    static StateListDrawable focus(Context c, int normal, int focused, float radius, boolean handlePressed) {
        // A StateListDrawable uses the first state that matches, so the focused, pressed and
        // selected entries are added before the catch-all empty state.
        if (Flix26.enabled(c)) return Flix26.focus(c); if (Ninja.enabled(c)) return Ninja.focus(c, normal, focused, radius, handlePressed);
        StateListDrawable d = new StateListDrawable(); int[] states = {android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_selected};
        for (int s : states) {
            // Despite its name, handlePressed only controls the selected state. Pressed and
            // focused always get the highlighted shape.
            if (s == android.R.attr.state_selected && !handlePressed) continue;
            // The shape's 1 px white outline is replaced by a 2 px one, so highlighted states
            // stand out from the faint default border.
            GradientDrawable f = shape(c, focused, radius, 0xFFFFFFFF); f.setStroke(Ui.px(c, 2), 0xFFFFFFFF);
            d.addState(new int[] {s}, f);
        }
        d.addState(new int[0], shape(c, normal, radius, 0x22FFFFFF)); return d;
    }

    static Button button(Context c, String text, int color) {
        Button b = Ui.tvButton(c, text, 18); b.setTypeface(null, Typeface.BOLD);
        // Normal and focused use the same fill, so the 2 px white outline is the only sign of
        // focus.
        b.setBackground(focus(c, color, color, 5, false)); return b;
    }

    /** Texto escuro nos estados de foco, seleção e toque. */
    static ColorStateList categoryText() { return categoryText(false); }

    /**
     * Focused, selected and pressed text is always dark. With sourceSelected set, the default
     * state is dark as well, so the label also reads on a light selected background.
     */
    static ColorStateList categoryText(boolean sourceSelected) {
        return new ColorStateList(new int[][] {
            {android.R.attr.state_focused}, {android.R.attr.state_selected},
            {android.R.attr.state_pressed}, {}
        }, new int[] { 0xFF121620, 0xFF121620, 0xFF121620,
            sourceSelected ? 0xFF121620 : TEXT });
    }

    static StateListDrawable navigation(Context c) {
        if (Flix26.enabled(c)) return Flix26.focus(c); if (Ninja.enabled(c)) return Ninja.navigation(c);
        StateListDrawable d = new StateListDrawable();
        int[] states = {android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_pressed};
        // Highlighted entries get a faint translucent fill with a 2 px white outline. The default
        // state is fully transparent.
        for (int state : states) { GradientDrawable item = shape(c, 0x202D3541, 9, 0xFFFFFFFF); item.setStroke(Ui.px(c, 2), 0xFFFFFFFF); d.addState(new int[] {state}, item); }
        d.addState(new int[0], shape(c, 0x00000000, 9, 0x00000000)); return d;
    }

    static void background(FrameLayout root, ImageView image) {
        if (Ninja.enabled(root.getContext())) { Ninja.background(root, image); return; }
        // Views added later draw on top, so the image goes first, followed by the left-to-right
        // fade and then the bottom fade.
        Context c = root.getContext(); image.setScaleType(ImageView.ScaleType.CENTER_CROP); root.addView(image, new FrameLayout.LayoutParams(-1, -1));
        View fade = new View(c); fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFF03060C, 0xED050910, 0x35070B13, 0x30070B13}));
        root.addView(fade, new FrameLayout.LayoutParams(-1, -1));
        View bottom = new View(c); bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00070B13, 0x24070B13, 0xF3080D19}));
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -1));
    }
}
