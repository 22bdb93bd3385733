package com.rennozo.five;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.common.VideoSize;

// Keeps the surface centered at the video's aspect ratio. By default the
// whole frame is shown with black bars; fill mode crops to cover the view.
final class FittedVideoView extends FrameLayout {
    private float ratio=16f/9f;
    final SurfaceView surface;
    private boolean fill=false;

    FittedVideoView(Context context){
        super(context);
        setBackgroundColor(0xFF000000);
        surface=new SurfaceView(context);
        addView(surface,new LayoutParams(-1,-1,Gravity.CENTER));
    }

    void size(VideoSize size){
        if(size.width<=0||size.height<=0)return;
        // Includes pixel aspect: 1440x1080 with 4/3 pixels gives 1920/1080, about 1.78.
        ratio=size.width*size.pixelWidthHeightRatio/size.height;
        fit();
    }

    // Fill is opt-in; a new view starts showing the complete frame.
    void fill(boolean enabled){
        fill=enabled;
        fit();
    }

    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){
        // Width and height are 0 before layout, so the fit is redone once sized.
        super.onSizeChanged(w,h,oldw,oldh);fit();
    }

    private void fit(){
        int w=getWidth(),h=getHeight();
        if(w<=0||h<=0||ratio<=0f)return;
        int videoW=w,videoH=Math.round(w/ratio);
        // Fit shrinks the overflowing axis, fill grows the short one: 1000x1000 at ratio 2 gives
        // 1000x500, or 2000x1000 cropped.
        boolean cropAxis=fill?videoH<h:videoH>h;
        if(cropAxis){videoH=h;videoW=Math.round(h*ratio);}
        FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)surface.getLayoutParams();
        // Skipping unchanged sizes avoids a needless relayout.
        if(p.width==videoW&&p.height==videoH)return;
        p.width=videoW;p.height=videoH;p.gravity=Gravity.CENTER;
        surface.setLayoutParams(p);
    }
}
