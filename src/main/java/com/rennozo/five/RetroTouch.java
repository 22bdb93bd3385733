/*
 * Draws an on-screen gamepad and turns touches into a button mask reported to RetroInput under the
 * "touch" source. Drawing and hit-testing share a fixed 1080×600 design space: toDesignX/toDesignY
 * scale touches into it and onDraw scales the canvas the same way. Every touch event rebuilds the
 * mask from all current fingers, and a finger on no control can drive an optional Pointer callback
 * instead.
 */
package com.rennozo.five;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

final class RetroTouch extends View {
    interface Pointer {
        void update(float x, float y, boolean moved);
    }

    /**
     * Each row is {centre x, centre y, radius} in design units; its index is the button index
     * given to RetroInput.bit and the label index in LABELS, and rows 4–7 are d-pad arrows drawn
     * from here but hit-tested as a square.
     */
    static final float[][] POS = {
            {914, 492, 40}, {858, 440, 40}, {470, 548, 40}, {610, 548, 40},
            {130, 360, 30}, {130, 500, 30}, {60, 430, 30}, {200, 430, 30},
            {970, 440, 40}, {914, 388, 40}, {80, 285, 32}, {1000, 285, 32},
            {155, 285, 32}, {925, 285, 32}, {230, 285, 28}, {850, 285, 28}
    };
    static final String[] LABELS = {"B", "Y", "SELECT", "START", "↑", "↓", "←", "→", "A", "X", "L", "R", "L2", "R2", "L3", "R3"};
    final RetroInput input;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Pointer pointer;
    /**
     * True while the gesture began on a control or a Pointer is set; the rest of an unclaimed
     * gesture is declined.
     */
    boolean active;
    RetroTouch(Context context, RetroInput input) {
        super(context);
        this.input = input;
        setFocusable(false);
        setContentDescription("Controle por toque: direcional, A, B, X, Y, L, R, START e SELECT");
    }

    int hit(float x, float y) {
        int mask = 0;
        // The d-pad square is 216 units wide around (130, 430) with a 27-unit dead zone, so axes
        // combine: a touch at (80, 380) has dx = dy = -50 and reports LEFT and UP.
        if (x >= 22 && x <= 238 && y >= 322 && y <= 538) {
            float dx = x - 130; float dy = y - 430;
            if (dx < -27) mask |= RetroInput.bit(RetroInput.LEFT);
            if (dx > 27) mask |= RetroInput.bit(RetroInput.RIGHT);
            if (dy < -27) mask |= RetroInput.bit(RetroInput.UP);
            if (dy > 27) mask |= RetroInput.bit(RetroInput.DOWN);
            return mask;
        }
        for (int i = 0; i < POS.length; i++) {
            if (i >= 4 && i <= 7) continue;
            float dx = x - POS[i][0], dy = y - POS[i][1];
            // Other buttons accept touches up to 12 units beyond their radius; the first matching
            // row wins where slack regions overlap.
            if (dx * dx + dy * dy <= (POS[i][2] + 12) * (POS[i][2] + 12)) return RetroInput.bit(i);
        }
        return 0;
    }

    /**
     * On a 2160-pixel-wide view, a touch at x = 1080 maps to design x = 540.
     */
    float toDesignX(float x) { return x * 1080f / getWidth(); }
    float toDesignY(float y) { return y * 600f / getHeight(); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            active = pointer != null || hit(toDesignX(event.getX()), toDesignY(event.getY())) != 0;
            if (!active) return false;
            // Impede que o pai intercepte o gesto enquanto o controle está em uso.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!active) return false;
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Lifting the last finger, or a cancel, clears every touch button and tells the
            // pointer it stopped moving.
            input.source("touch", 0);
            if (pointer != null) pointer.update(event.getX(), event.getY(), false);
            active = false;
            invalidate();
            return true;
        }
        // Rebuilding the mask on every event means sliding off a button or lifting that finger
        // releases it.
        int mask = 0, drag = 0;
        boolean pointerMoved = false;
        for (int p = 0; p < event.getPointerCount(); p++) {
            // Ignora o dedo que acabou de ser levantado.
            if (action == MotionEvent.ACTION_POINTER_UP && p == event.getActionIndex()) continue;
            drag = hit(toDesignX(event.getX(p)), toDesignY(event.getY(p)));
            mask |= drag;
            // Only the first finger not on a control drives the Pointer in a given event.
            if (drag == 0 && pointer != null && !pointerMoved) {
                pointer.update(event.getX(p), event.getY(p), true);
                pointerMoved = true;
            }
        }
        // With no free finger, (0, 0, false) tells the pointer no movement is under way.
        if (!pointerMoved && pointer != null) pointer.update(0, 0, false);
        input.source("touch", mask);
        invalidate();
        return true;
    }

    /**
     * Clearing the touch source here keeps buttons from staying pressed after the view leaves the
     * window.
     */
    @Override protected void onDetachedFromWindow() {
        input.source("touch", 0);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Desenha com as mesmas coordenadas usadas pelo hit-test, independente da resolução real.
        canvas.save();
        canvas.scale(getWidth() / 1080f, getHeight() / 600f);
        int mask = input.mask();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < POS.length; i++) {
            // Pressed state comes from input.mask(), tested with the same index as the POS row.
            boolean pressed = (mask & 1 << i) != 0;
            paint.setColor(pressed ? 0xBFFFD33D : 0x6B111C31);
            canvas.drawCircle(POS[i][0], POS[i][1], POS[i][2], paint);
            // Outline is drawn in STROKE style, then FILL is restored so the label and the next
            // circle fill.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xAADDE5F3);
            canvas.drawCircle(POS[i][0], POS[i][1], POS[i][2], paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(i == 2 || i == 3 ? 15 : 23);
            paint.setColor(0xFFF3F6FF);
            // The +8 shifts the baseline so the centred label sits near the circle's middle.
            canvas.drawText(LABELS[i], POS[i][0], POS[i][1] + 8, paint);
        }
        canvas.restore();
    }
}
