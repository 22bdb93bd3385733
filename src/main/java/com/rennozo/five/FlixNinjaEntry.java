/*
 * On the home screen, when the "ninja" theme is active, adds a "Infantil" card to the shortcut row
 * tagged "ninja-shortcuts". The card is built by YouTubeEntry.card from the row's first card,
 * relabelled, and given a drawn smiley icon. Clicking it opens Flix26.kids. attach returns early
 * whenever the expected row structure is missing or the card is already present.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class FlixNinjaEntry {
    static void attach(Activity host, FrameLayout body) {
        SharedPreferences prefs = host.getSharedPreferences("five_options", Context.MODE_PRIVATE);
        // An unset theme reads as "cinema", so the card is only added when the theme is explicitly
        // "ninja".
        if (!"ninja".equals(prefs.getString("theme", "cinema"))) return;
        if (!YouTubeEntry.home(host)) return;
        View existing = body.findViewWithTag("ninja-shortcuts");
        if (!(existing instanceof HorizontalScrollView)) return;
        HorizontalScrollView scroll = (HorizontalScrollView) existing;
        if (scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) scroll.getChildAt(0);
        // The tag check keeps repeated attach calls from adding a second card.
        if (row.getChildCount() == 0 || row.findViewWithTag("kids-home-entry") != null) return;
        View sample = row.getChildAt(0);
        LinearLayout card = YouTubeEntry.card(host, sample, YouTubeEntry.scale(host));
        card.setTag("kids-home-entry");
        card.setContentDescription("Infantil. Filmes e séries para a família.");
        List<TextView> labels = new ArrayList<>();
        YouTubeEntry.texts(card, labels);
        // The first two TextViews found by YouTubeEntry.texts become the title and subtitle; fewer
        // are simply left unchanged.
        if (labels.size() > 0) labels.get(0).setText("Infantil");
        if (labels.size() > 1) labels.get(1).setText("Para a família");
        View icon = card.getChildAt(0);
        // The icon is only replaced when the card's first child is a group whose first child is an
        // ImageView.
        if (icon instanceof ViewGroup && ((ViewGroup) icon).getChildCount() > 0
                && ((ViewGroup) icon).getChildAt(0) instanceof ImageView) {
            ((ImageView) ((ViewGroup) icon).getChildAt(0)).setImageDrawable(new Smile());
        }
        card.setOnClickListener(v -> Flix26.kids(host));
        LinearLayout.LayoutParams source = (LinearLayout.LayoutParams) sample.getLayoutParams();
        // Inserts at position 4, or at the end of shorter rows: 3 cards gives index 3, and 7 gives
        // index 4.
        int index = Math.min(4, row.getChildCount());
        // Only width and height are copied from the sample, not its margins or weight.
        row.addView(card, index, new LinearLayout.LayoutParams(source.width, source.height));
        YouTubeEntry.registerShortcut(host, card, index);
    }

    /**
     * Draws a smiley face scaled to its bounds in a fixed colour. setAlpha and setColorFilter are
     * ignored, and the drawable reports itself as translucent.
     */
    static final class Smile extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // The radius is 45% of the shorter side: 100x80 bounds give r = 36 and a stroke of
            // about 4.3, never below 1 px.
            float r = Math.min(b.width(), b.height()) * 0.45f;
            paint.setColor(0xff78dac7);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, r * 0.12f));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx - r * 0.32f, cy - r * 0.20f, r * 0.10f, paint);
            canvas.drawCircle(cx + r * 0.32f, cy - r * 0.20f, r * 0.10f, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The arc sweeps 160 degrees starting at 10 degrees, clockwise through the bottom, so
            // it traces the lower half of the oval as a smile under the two eyes.
            canvas.drawArc(cx - r * 0.42f, cy - r * 0.15f, cx + r * 0.42f, cy + r * 0.48f, 10f, 160f, false, paint);
        }

        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter cf) {
        }

        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
