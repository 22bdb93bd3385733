/*
 * Adjusts the layout of catalogue grids and cast strips. It removes the grid's selector highlight,
 * lets cast names wrap onto several lines, and lets the strip, its row of items, and each item and
 * name grow to the height of their content.
 */
package com.rennozo.five;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Correção compartilhada da apresentação de catálogos e faixas. */
public final class PresentationFix {

    public static void catalog(GridView catalog) {
        catalog.setDrawSelectorOnTop(false);
        // A fully transparent selector drawn beneath the items, so no selection highlight shows
        // over the grid.
        catalog.setSelector(new ColorDrawable(0x00000000));
    }

    public static void castName(LinearLayout item, TextView name) {
        name.setSingleLine(false);
        name.setMaxLines(Integer.MAX_VALUE);
        // Every name takes at least two lines, so names that wrap and names that do not leave the
        // same space.
        name.setMinLines(2);
        name.setEllipsize(null);
        final ViewGroup.LayoutParams nameParams = name.getLayoutParams();
        // The layout params can be null before the view has a parent; the height is then left as
        // it is.
        if (nameParams != null) {
            nameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            name.setLayoutParams(nameParams);
        }
        final ViewGroup.LayoutParams itemParams = item.getLayoutParams();
        if (itemParams != null) {
            itemParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            item.setLayoutParams(itemParams);
        }
    }

    public static void castStrip(HorizontalScrollView scroller, LinearLayout list) {
        final ViewGroup.LayoutParams scrollerParams = scroller.getLayoutParams();
        if (scrollerParams != null) {
            // A fixed height set earlier becomes the minimum, so switching to wrap content lets
            // the strip grow but never shrink below it.
            if (scrollerParams.height > 0) {
                scroller.setMinimumHeight(scrollerParams.height);
            }
            scrollerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            scroller.setLayoutParams(scrollerParams);
        }
        final ViewGroup.LayoutParams listParams = list.getLayoutParams();
        if (listParams != null) {
            listParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            list.setLayoutParams(listParams);
        }
        // Items of different heights line up along their top edges.
        list.setGravity(Gravity.TOP);
    }
}
