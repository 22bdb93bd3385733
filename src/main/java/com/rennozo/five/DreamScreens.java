/*
 * Builds a full-screen home menu on a FrameLayout: a gradient background, the brand mark, a
 * prompt, a centered row of six focusable icon cells and a footer with profile, date and version.
 * Each cell's icon uses circle(), whose state list shows the gradient oval from active() while
 * focused, selected or pressed. The focus listener keeps exactly one cell selected, so the
 * highlight follows focus. Clicks hand the cell's label to the Actions callback, and the settings
 * cell draws its icon with the nested Gear drawable instead of a resource.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class DreamScreens {
    private DreamScreens() {}
    static final int BG = 0xff05061b;

    static GradientDrawable active() {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xffe063ff, 0xff4d81ff});
        d.setShape(GradientDrawable.OVAL);
        return d;
    }

    static Drawable circle() {
        // A StateListDrawable uses the first matching state set. The empty set matches anything,
        // so it is added last as the fallback; added first, it would hide the gradient states.
        StateListDrawable states = new StateListDrawable();
        for (int state : new int[]{android.R.attr.state_focused,
                android.R.attr.state_selected, android.R.attr.state_pressed})
            states.addState(new int[]{state}, active());
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0xff202535);
        normal.setShape(GradientDrawable.OVAL);
        states.addState(new int[0], normal);
        return states;
    }

    static void home(Activity activity, FrameLayout root, ApiClient api, CinemaScreens.Actions actions) {
        root.removeAllViews();
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{BG, 0xff141425, 0xff101a31}));

        View logo = Branding.mark(activity, 66, false);
        root.addView(logo, center(activity, 760, 100, 125));

        TextView prompt = Ui.tvText(activity, "Escolha o que deseja assistir", 23, 0xffaeb4cd);
        prompt.setGravity(Gravity.CENTER);
        root.addView(prompt, center(activity, -1, 50, 230));

        LinearLayout icons = Ui.row(activity);
        icons.setGravity(Gravity.CENTER);
        root.addView(icons, center(activity, 1104, 250, 317));

        // labels and vectors are parallel by index. The last vector entry is not shown because
        // that cell uses Gear.
        String[] labels = {"Canais", "Esportes", "Filmes", "Séries", "Novelas", "Configurações"};
        int[] vectors = {R.drawable.cinema_nav_live, R.drawable.tv_nav_sports,
                R.drawable.cinema_nav_films, R.drawable.cinema_nav_series,
                R.drawable.cinema_nav_novels, R.drawable.tv_nav_setting};
        List<LinearLayout> cells = new ArrayList<>();

        for (int item = 0; item < labels.length; item++) {
            String label = labels[item];
            LinearLayout cell = Ui.column(activity);
            cell.setGravity(Gravity.CENTER);
            cell.setFocusable(true);
            cell.setClickable(true);
            cell.setContentDescription(label);
            icons.addView(cell, new LinearLayout.LayoutParams(
                    Ui.px(activity, 184), LinearLayout.LayoutParams.MATCH_PARENT));
            cells.add(cell);

            ImageView image = new ImageView(activity);
            if (label.equals("Configurações")) image.setImageDrawable(new Gear());
            else image.setImageResource(vectors[item]);
            image.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            int padding = Ui.px(activity, 34);
            image.setPadding(padding, padding, padding, padding);
            image.setBackground(circle());
            cell.addView(image, new LinearLayout.LayoutParams(
                    Ui.px(activity, 136), Ui.px(activity, 136)));

            TextView text = Ui.tvText(activity, label, 21, Color.WHITE);
            text.setTypeface(null, Typeface.BOLD);
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.px(activity, 55));
            textParams.topMargin = Ui.px(activity, 14);
            cell.addView(text, textParams);
            // The settings label is passed as Ajustes; every other cell passes its own label.
            cell.setOnClickListener(view -> actions.tab(label.equals("Configurações") ? "Ajustes" : label));
            // Only gaining focus acts: the focused cell and its icon become selected and all
            // others are cleared. Losing focus does nothing, so the highlight stays on the last
            // focused cell when focus leaves the row.
            cell.setOnFocusChangeListener((view, focused) -> {
                if (!focused) return;
                for (LinearLayout other : cells) {
                    other.getChildAt(0).setSelected(other == cell);
                    other.setSelected(other == cell);
                }
            });
        }

        // Marks the first icon selected directly as well as requesting focus, so the highlight
        // shows from the start.
        if (!cells.isEmpty()) {
            cells.get(0).getChildAt(0).setSelected(true);
            cells.get(0).requestFocus();
        }

        TextView footer = Ui.tvText(activity,
                (api.session == null ? "" : api.session.profileName + "  ·  ")
                        + SportsData.format("dd/MM/yyyy", System.currentTimeMillis())
                        + "   ·   " + BuildInfo.version(activity),
                18, 0xff9fa7c0);
        footer.setGravity(Gravity.CENTER);
        root.addView(footer, center(activity, -1, 42, 633));
    }

    static FrameLayout.LayoutParams center(Activity activity, int width, int height, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width < 0 ? width : Ui.px(activity, width),
                Ui.px(activity, height), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = Ui.px(activity, top);
        return params;
    }

    /**
     * Draws a white eight-toothed gear with a round hole, scaled to the drawable bounds.
     */
    private static final class Gear extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float outer = Math.min(bounds.width(), bounds.height()) * 0.46f;
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            // Places 32 vertices every π/16 radians, starting at the top. In each group of four,
            // indices 1 and 2 sit on the outer radius and 0 and 3 at 0.78 of it, giving eight
            // teeth. For 100 by 100 bounds, outer is 46 and the tooth roots are at 35.88.
            for (int i = 0; i < 32; i++) {
                double angle = -Math.PI / 2d + i * Math.PI / 16d;
                float radius = outer * (i % 4 == 1 || i % 4 == 2 ? 1f : 0.78f);
                float x = cx + (float) Math.cos(angle) * radius;
                float y = cy + (float) Math.sin(angle) * radius;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
            // With EVEN_ODD fill, this circle of radius 0.34 times outer (15.64 in that example)
            // is left unpainted as the center hole.
            path.addCircle(cx, cy, outer * 0.34f, Path.Direction.CW);
            paint.setColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

        /**
         * Reported as translucent because the hole and the area outside the teeth are transparent.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
