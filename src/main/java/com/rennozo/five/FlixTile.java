/*
 * A vertical tile for one title: a rounded poster frame that holds a cropped image, a favourite
 * star and a focus/press ring, then a two-line name and a year line. bindContent fills it from a
 * JSONObject and only touches the texts and star visibility when they change. bind also wires a
 * click to actions.detail and a long click that toggles the favourite through the history.
 */
package com.rennozo.five;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

final class FlixTile extends LinearLayout {
    final FrameLayout photo;
    final ImageView image;
    final TextView favorite;
    final TextView name;
    final TextView year;

    FlixTile(Activity a) { this(a, true); }
    FlixTile(Activity a, boolean accessible) {
        super(a); setOrientation(VERTICAL);
        if (accessible) Flix26.selectable(this);
        // Blocking descendant focus makes the tile the focus target, and photo duplicates the
        // tile's state so its foreground ring reacts when the tile is focused or pressed.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS); setBackgroundColor(Color.TRANSPARENT);
        photo = new FrameLayout(a); photo.setDuplicateParentStateEnabled(true); photo.setBackground(Flix26.shape(a, 0xFF172127, 12, 0)); photo.setClipToOutline(true);
        image = new ImageView(a); image.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.addView(image,new FrameLayout.LayoutParams(-1,-1));
        favorite = Flix26.text(a, "★", 19, 0xFF00E3C2); favorite.setPadding(Flix26.px(a, 5), 0, Flix26.px(a, 5), 0); favorite.setBackgroundColor(0xBB071113); photo.addView(favorite,new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT));
        // StateListDrawable uses the first state set that matches, so the empty set must come last
        // as the fallback.
        StateListDrawable selection = new StateListDrawable();
        selection.addState(new int[]{android.R.attr.state_focused}, Flix26.shape(a, Color.TRANSPARENT, 12, 0xFF00E3C2));
        selection.addState(new int[]{android.R.attr.state_pressed}, Flix26.shape(a, Color.TRANSPARENT, 12, 0xFF00E3C2));
        selection.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        photo.setForeground(selection);
        // The photo gets height 0 with weight 1, so it fills whatever remains after the fixed
        // 54-unit name (plus its 7-unit top margin) and the 25-unit year line.
        addView(photo,new LinearLayout.LayoutParams(-1,0,1));
        name = Flix26.text(a, "", 16, 0xFFF3F5F5); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setGravity(Gravity.TOP); LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(-1,Flix26.px(a, 54)); tl.topMargin=Flix26.px(a, 7); addView(name,tl);
        year = Flix26.text(a, "", 14, 0xFFA3B3B8); addView(year,new LinearLayout.LayoutParams(-1,Flix26.px(a, 25)));
    }

    void bindContent(Activity a, JSONObject item, String type, boolean isFavorite) {
        String label = HomeHighlights.label(item); String metadata = Flix26.year(item);
        // setText is skipped when the text is already equal, so binding the same item again does
        // not reset the views.
        if (!TextUtils.equals(name.getText(), label)) name.setText(label);
        if (!TextUtils.equals(year.getText(), metadata)) year.setText(metadata); int visibility = isFavorite ? VISIBLE : GONE;
        if (favorite.getVisibility() != visibility) favorite.setVisibility(visibility);
        FlixImages.load(image, Content.cover(item), true);
        // The tag has the form "flix26-title-" + type + "-" + id, so an id of 42 gives
        // "flix26-title-<type>-42".
        setTag("flix26-title-"+type+"-"+Content.id(item,type)); setContentDescription(label);
    }

    /**
     * The star is shown only when a history is given and reports this type and id as a favourite.
     */
    void bind(Activity a,JSONObject item,String type,Content.History history,CinemaScreens.Actions actions){ bindContent(a,item,type,history!=null && history.favorite(type, Content.id(item,type)));
        setOnClickListener(v->actions.detail(item,type));
        // The long click is consumed even without a history. When a history exists, the star
        // follows the result of toggle and a toast reports the change.
        setOnLongClickListener(v->{ if(history != null){ boolean f=history.toggle(type,item); favorite.setVisibility(f?VISIBLE:GONE); Toast.makeText(a,f?"Adicionado aos favoritos":"Removido dos favoritos",Toast.LENGTH_SHORT).show(); } return true; }); }
}
