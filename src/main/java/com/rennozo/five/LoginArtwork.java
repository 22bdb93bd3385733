/*
 * Draws a login background and a small eye icon. The background fills a dark color, then lays two
 * radial glows and two faint ellipse outlines, all sized from the bounds. The eye strokes a lens
 * shape and a pupil in a 24-unit box stretched to its bounds.
 */
package com.rennozo.five;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class LoginArtwork extends Drawable{
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shaders are rebuilt on each draw so the gradients follow the current size. Resetting the
     * style to FILL at the end keeps the next draw's gradient rectangles filled instead of
     * outlined.
     */
    @Override public void draw(Canvas c){Rect b=getBounds();float w=b.width(),h=b.height();c.drawColor(0xff070d1c);paint.setShader(new RadialGradient(w*.23f,h*.34f,Math.max(w,h)*.48f,new int[]{0xff30204f,0xff13162f,0xff070d1c},null,Shader.TileMode.CLAMP));c.drawRect(b,paint);paint.setShader(new RadialGradient(w*.94f,h*.92f,Math.max(w,h)*.63f,new int[]{0x70235582,0x15162d4e,0x00162d4e},null,Shader.TileMode.CLAMP));c.drawRect(b,paint);paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setColor(0x10598ddc);paint.setStrokeWidth(1);c.drawOval(new RectF(w*.52f,-h*.58f,w*1.58f,h*.56f),paint);c.drawOval(new RectF(w*.49f,-h*.61f,w*1.61f,h*.59f),paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0xff000000);}
    /**
     * Alpha and color filter are ignored, which fits the fixed OPAQUE result.
     */
    @Override public void setAlpha(int alpha){}
    @Override public void setColorFilter(ColorFilter filter){}
    @Override public int getOpacity(){return PixelFormat.OPAQUE;}
    static final class Eye extends Drawable{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Example: 48×48 bounds scale by 2, so the 1.8 stroke becomes 3.6 px.
         */
        @Override public void draw(Canvas c){Rect b=getBounds();c.save();c.translate(b.left,b.top);c.scale(b.width()/24f,b.height()/24f);paint.setColor(0xffc3cce1);paint.setStrokeWidth(1.8f);paint.setStyle(Paint.Style.STROKE);Path path=new Path();path.moveTo(2,12);path.cubicTo(7,4,17,4,22,12);path.cubicTo(17,20,7,20,2,12);c.drawPath(path,paint);c.drawCircle(12,12,3.1f,paint);c.restore();}
        /**
         * Unlike the background, alpha and filter reach the paint, so it reports TRANSLUCENT.
         */
        @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}@Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
}
