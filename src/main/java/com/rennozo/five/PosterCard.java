/*
 * A vertical card whose height, after grid() is called, is set from its width instead of the
 * parent's height spec.
 */
package com.rennozo.five;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class PosterCard extends LinearLayout {
    private final int caption; private boolean grid;
    PosterCard(Context context, int caption){super(context);this.caption=caption;setOrientation(VERTICAL);}
    void grid(){grid=true;}
    @Override protected void onMeasure(int width,int height){
        int spec=height;
        int outer=View.MeasureSpec.getSize(width);
        if(grid&&outer>0){
            // In grid mode the poster keeps a 2:3 ratio, plus room for the caption.
            int content=Math.max(1,outer-getPaddingLeft()-getPaddingRight());
            // Example: width 200 with 10 padding each side gives content 180 and poster 270;
            // height is 270 plus caption plus vertical padding.
            int poster=Math.round(content*1.5f);
            spec=View.MeasureSpec.makeMeasureSpec(poster+caption+getPaddingTop()+getPaddingBottom(),View.MeasureSpec.EXACTLY);
        }
        // Outside grid mode, or with zero width, the parent's height spec passes through
        // unchanged.
        super.onMeasure(width,spec);
    }
}
