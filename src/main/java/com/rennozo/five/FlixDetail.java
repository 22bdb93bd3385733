/*
 * Restyles an existing detail screen in place and wraps it in vertical scrolling. reflow takes the
 * first FrameLayout in the screen's body and sorts its children into bands by their current top
 * margin in unscaled units. Each band gets new text sizes, line limits and positions. An action
 * row is put inside a horizontal scroller with its buttons restyled, and a lower group is resized
 * recursively through cast. A tag on the root stops a repeat call from reflowing twice, and the
 * root is finally moved into a ScrollView added to the body.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Reflows the detail screen into a compact, vertically scrollable layout. */
final class FlixDetail {
    static void reflow(Object screen,
                       JSONObject data,
                       String streamId,
                       JSONObject bookmark) {
        Activity activity = (Activity) Flix26.field(screen, "activity");
        FrameLayout body = (FrameLayout) Flix26.field(screen, "body");
        if (body == null || body.getChildCount() == 0 ||
                !(body.getChildAt(0) instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) body.getChildAt(0);
        // The tag makes reflow idempotent, since a second pass would read margins that the first
        // pass already rewrote.
        if ("flix63-detail".equals(root.getTag())) return;
        root.setTag("flix63-detail");
        float scale = Ui.scale(activity);
        // The children are copied first because the loop may add a new HorizontalScrollView to
        // root, which would otherwise shift indexes during iteration.
        List<View> children = new ArrayList<>();
        for (int index = 0; index < root.getChildCount(); index++) {
            children.add(root.getChildAt(index));
        }
        for (View child : children) {
            if (!(child.getLayoutParams() instanceof
                    FrameLayout.LayoutParams)) continue;
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) child.getLayoutParams();
            // Dividing by scale turns the pixel margin back into the units the thresholds use. For
            // example, with scale 2, a 300 px margin gives y = 150, which falls in the second text
            // band.
            float y = params.topMargin / scale;
            // Button extends TextView, so buttons are excluded here and left to the later
            // branches.
            if (child instanceof TextView && !(child instanceof Button)) {
                TextView text = (TextView) child;
                text.setEllipsize(TextUtils.TruncateAt.END);
                // Text bands: under 100 gets up to two lines, 100 to 200 one line, and 200 to 320
                // up to four lines. Anything lower becomes a single line moved to left 480, top
                // 424.
                if (y < 100) {
                    size(text, 39);
                    text.setMaxLines(2);
                    text.setGravity(Gravity.CENTER_VERTICAL);
                    place(root, text, 760, 122, 28, 24);
                } else if (y < 200) {
                    size(text, 16);
                    text.setSingleLine();
                    place(root, text, 780, 32, 28, 162);
                } else if (y < 320) {
                    size(text, 17);
                    text.setMaxLines(4);
                    text.setLineSpacing(Flix26.px(activity, 2), 1);
                    place(root, text, 710, 108, 28, 236);
                } else {
                    size(text, 15);
                    text.setSingleLine();
                    place(root, text, 360, 29, 480, 424);
                }
                continue;
            }
            boolean isActions = child instanceof LinearLayout ||
                    child instanceof HorizontalScrollView;
            // This is the action-row band, 300 to 370. A HorizontalScrollView only qualifies if
            // its first child is a LinearLayout.
            if (isActions && y >= 300 && y < 370) {
                LinearLayout row = child instanceof LinearLayout
                        ? (LinearLayout) child
                        : (((HorizontalScrollView) child).getChildCount() > 0 &&
                        ((HorizontalScrollView) child).getChildAt(0) instanceof LinearLayout
                        ? (LinearLayout) ((HorizontalScrollView) child).getChildAt(0)
                        : null);
                if (row == null) continue;
                row.setGravity(Gravity.CENTER_VERTICAL);
                HorizontalScrollView scroll = child instanceof HorizontalScrollView
                        ? (HorizontalScrollView) child
                        : null;
                // A plain LinearLayout row is passed to Flix26.drop and then placed inside a new
                // HorizontalScrollView added to root, so its buttons can scroll sideways.
                if (scroll == null) {
                    Flix26.drop(row);
                    scroll = new HorizontalScrollView(activity);
                    scroll.addView(row, new FrameLayout
                            .LayoutParams(-2, -1));
                    root.addView(scroll);
                }
                scroll.setHorizontalScrollBarEnabled(false);
                scroll.setClipToPadding(false);
                // Width -1 fills the parent, and the 28-unit right margin mirrors the left offset.
                FrameLayout.LayoutParams sp = Ui.place(activity, -1,
                        51, 28, 360);
                sp.rightMargin = Flix26.px(activity, 28);
                scroll.setLayoutParams(sp);
                for (int index = 0; index < row.getChildCount(); index++) {
                    View item = row.getChildAt(index);
                    if (item instanceof Button) {
                        Button button = (Button) item;
                        size(button, 17);
                        button.setAllCaps(false);
                        button.setMinHeight(0);
                        button.setMinimumHeight(0);
                        button.setMinWidth(0);
                        button.setMinimumWidth(0);
                        button.setSingleLine();
                        button.setPadding(Flix26.px(activity, 19), 0,
                                Flix26.px(activity, 19), 0);
                        // The first button gets a different background and a different unfocused
                        // text color from the others. Focused and pressed text is the same color
                        // for every button.
                        button.setBackground(Flix26.focus(
                                activity, index == 0 ? 0xffe2eee7 : 0xff172127,
                                25));
                        button.setTextColor(new ColorStateList(new int[][]{
                                {android.R.attr.state_focused},
                                {android.R.attr.state_pressed},
                                new int[0]},
                                new int[]{0xfff3f5f5, 0xfff3f5f5,
                                        index == 0 ? 0xff122425 : 0xfff3f5f5}));
                        FocusIndicator.backgroundFocus(button);
                        LinearLayout.LayoutParams bp =
                                new LinearLayout.LayoutParams(-2, -1);
                        bp.rightMargin = Flix26.px(activity, 10);
                        button.setLayoutParams(bp);
                    }
                }
            } else if (child instanceof LinearLayout && y >= 200 && y < 240) {
                place(root, child, 780, 31, 28, 201);
                for (int index = 0; index < ((LinearLayout) child)
                        .getChildCount(); index++) {
                    if (((LinearLayout) child).getChildAt(index) instanceof TextView) {
                        size((TextView) ((LinearLayout) child).getChildAt(index), 14);
                    }
                }
            } else if (y >= 440 && child instanceof ViewGroup) {
                FrameLayout.LayoutParams cp = Ui.place(activity, -1, 230,
                        28, 480);
                cp.rightMargin = Flix26.px(activity, 28);
                child.setLayoutParams(cp);
                cast((ViewGroup) child);
            } else if (y >= 370 && y < 430) {
                // Only topMargin changes here, so the child keeps its other layout settings.
                params.topMargin = Flix26.px(activity, 429);
                child.setLayoutParams(params);
                if (child instanceof Button) {
                    size((TextView) child, 16);
                    child.setBackground(Flix26.focus(activity));
                    FocusIndicator.backgroundFocus(child);
                }
            }
        }
        // root is passed to Flix26.drop before being added to the ScrollView. It gets a fixed
        // height of 740 units, and fillViewport stretches it when the viewport is taller.
        Flix26.drop(root);
        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("flix63-detail-scroll");
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        int floor = Flix26.px(activity, 740);
        scroll.addView(root, new FrameLayout.LayoutParams(-1,
                floor));
        body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    static void size(TextView text, float size) {
        // The tag under that key is cleared before the new size is applied.
        text.setTag(2113929525, null);
        // The size in layout units is converted by Flix26.px and set as raw pixels, so no further
        // scaled-font factor applies.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Flix26.px(text.getContext(), size));
        text.setIncludeFontPadding(false);
        text.setTypeface(Typeface.create("sans-serif-medium",
                Typeface.NORMAL));
    }

    static void place(FrameLayout root,
                      View child,
                      float width,
                      float height,
                      float left,
                      float top) {
        // Converts the layout-unit width, height, left and top through Ui.place and replaces the
        // child's existing params.
        child.setLayoutParams(Ui.place(root.getContext(), width,
                height, left, top));
    }

    /**
     * Every TextView in the subtree, buttons included, is set to size 15. The listener applies the
     * same rule to children added later. It only reports direct children, which is why added
     * ViewGroups are passed to cast again, and it replaces any listener set earlier on the group.
     */
    static void cast(ViewGroup group) {
        for (int index = 0; index < group.getChildCount(); index += 1) {
            View child = group.getChildAt(index);
            if (child instanceof TextView) {
                size((TextView) child, 15);
            }
            if (child instanceof ViewGroup) cast((ViewGroup) child);
        }
        group.setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        if (child instanceof TextView)
                            size((TextView) child, 15);
                        if (child instanceof ViewGroup)
                            cast((ViewGroup) child);
                    }

                    @Override
                    public void onChildViewRemoved(View parent,
                                                    View child) {
                    }
                });
    }
}
