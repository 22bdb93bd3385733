/*
 * Draws an amber rounded ring around the focused control of each activity window and of shown
 * dialogs. install registers lifecycle callbacks once: a resumed activity gets a Tracker on its
 * decor view, except the activity whose simple name is PlaybackActivity, and pausing or destroying
 * it removes the Tracker. Trackers live in a WeakHashMap keyed by decor view. Each Tracker
 * recomputes the target before every draw and on focus changes, then places the Ring in the decor
 * overlay in decor-local coordinates. Runtime and linkage errors detach the Tracker and are not
 * rethrown.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.WeakHashMap;

public final class FocusIndicator {
    static final int AMBER = 0xFFFFD33D;
    /**
     * Set by the first install call, so later calls do nothing.
     */
    static boolean installed;
    static final WeakHashMap<View, Tracker> windows = new WeakHashMap<>();
    /**
     * Weakly keyed set of views that the ring skips; the Boolean value is not read.
     */
    static final WeakHashMap<View, Boolean> backgroundFocus = new WeakHashMap<>();

    public static void install(Application application) {
        if (installed) return;
        installed = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle saved) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {
                // An ineligible activity has any existing tracker removed instead of getting one.
                if (!eligible(activity)) {
                    suspend(activity);
                    return;
                }
                attach(activity.getWindow().getDecorView());
            }
            @Override public void onActivityPaused(Activity activity) {
                detach(activity.getWindow().getDecorView());
            }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {
                detach(activity.getWindow().getDecorView());
            }
        });
    }

    static boolean eligible(Activity activity) {
        return activity != null && !"PlaybackActivity".equals(activity.getClass().getSimpleName());
    }

    public static void suspend(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        detach(activity.getWindow().getDecorView());
    }

    public static void dialog(Dialog dialog) {
        if (!dialog.isShowing() || dialog.getWindow() == null) return;
        attach(dialog.getWindow().getDecorView());
    }

    /** Marks a view whose focus is never outlined by the ring. */
    public static void backgroundFocus(View view) {
        backgroundFocus.put(view, Boolean.TRUE);
    }

    /**
     * Attaching twice returns the same tracker. The tracker is stored before start, so when start
     * fails the catch can find and close it; the method then returns null.
     */
    static Tracker attach(View decor) {
        Tracker existing = windows.get(decor);
        if (existing != null) return existing;
        Tracker tracker;
        try {
            tracker = new Tracker(decor);
            windows.put(decor, tracker);
            tracker.start();
            return tracker;
        } catch (RuntimeException | LinkageError ignored) {
            detach(decor);
            return null;
        }
    }

    /**
     * The tracker is removed from the map first, so a failure inside close still leaves the map
     * without it.
     */
    static void detach(View decor) {
        Tracker tracker = windows.remove(decor);
        if (tracker == null) return;
        try {
            tracker.close();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Walks up the parents while they are Views; any ancestor with alpha at or below 0.01, such as
     * a faded-out container, hides the ring.
     */
    static boolean opaque(View view) {
        for (View current = view; current != null; current = current.getParent() instanceof View
                ? (View) current.getParent() : null) {
            if (current.getAlpha() <= 0.01f) return false;
        }
        return true;
    }

    /**
     * No ring appears for no focus, a WebView or a view tagged "rennozo-home-ready". An
     * AdapterView is outlined through its selected child. A ViewGroup covering at least 85% of the
     * decor width and 65% of its height is skipped; on a 1920x1080 decor, the limits are 1632 by
     * 702 pixels.
     */
    static View target(View decor) {
        View focus = decor.findFocus();
        if (focus == null || focus instanceof WebView
                || "rennozo-home-ready".equals(focus.getTag())) return null;
        if (focus instanceof AdapterView) {
            View selected = ((AdapterView<?>) focus).getSelectedView();
            return selected != null && selected.isShown() && selected.isEnabled()
                    && !backgroundFocus.containsKey(selected) ? selected : null;
        }
        if (backgroundFocus.containsKey(focus)) return null;
        if (focus instanceof ViewGroup
                && focus.getWidth() >= decor.getWidth() * 0.85f
                && focus.getHeight() >= decor.getHeight() * 0.65f) return null;
        if (focus instanceof ViewGroup
                && !focus.hasOnClickListeners() && !focus.isLongClickable()) return null;
        return focus.isShown() && focus.isEnabled()
                && (focus.isClickable() || focus.isLongClickable()
                || focus instanceof EditText) ? focus : null;
    }

    static final class Tracker
            implements ViewTreeObserver.OnPreDrawListener,
            ViewTreeObserver.OnGlobalFocusChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener,
            View.OnAttachStateChangeListener {
        final View decor;
        final Ring ring;
        /**
         * These rects and the point are reused on every frame instead of being created per draw.
         */
        final Rect global = new Rect();
        final Rect decorVisible = new Rect();
        final Point origin = new Point();
        boolean closed;

        Tracker(View decor) {
            this.decor = decor;
            ring = new Ring(decor.getResources().getDisplayMetrics().density);
        }

        /**
         * The ring is added to the overlay before the listeners, and onPreDraw is run once so it
         * is placed without waiting for the next frame.
         */
        void start() {
            decor.getOverlay().add(ring);
            ViewTreeObserver observer = decor.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
            observer.addOnGlobalFocusChangeListener(this);
            observer.addOnWindowFocusChangeListener(this);
            decor.addOnAttachStateChangeListener(this);
            onPreDraw();
        }

        void update() {
            if (closed) return;
            // Without window focus the ring is hidden, so an activity shows none while a dialog
            // above it holds focus.
            View target = decor.hasWindowFocus() ? FocusIndicator.target(decor) : null;
            // The target must be more than 8 pixels on each side to get a ring.
            boolean placed = target != null && FocusIndicator.opaque(target)
                    && target.getGlobalVisibleRect(global)
                    && global.width() > 8 && global.height() > 8;
            // The decor origin turns the global rect into overlay coordinates; for example, an
            // origin of (200,100) moves (300,250,500,350) to (100,150,300,250), which is then
            // clipped to the decor.
            if (placed && decor.getGlobalVisibleRect(decorVisible, origin)) {
                global.offset(-origin.x, -origin.y);
                placed = global.intersect(0, 0, decor.getWidth(), decor.getHeight());
            } else if (placed) {
                placed = false;
            }
            ring.place(placed ? global : null);
        }

        /**
         * Returning true lets the draw go on, and a failing update detaches this tracker.
         */
        @Override public boolean onPreDraw() {
            try {
                update();
            } catch (RuntimeException | LinkageError ignored) {
                detach(decor);
            }
            return true;
        }

        @Override public void onGlobalFocusChanged(View old, View now) { onPreDraw(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { onPreDraw(); }
        @Override public void onViewAttachedToWindow(View view) { onPreDraw(); }

        /**
         * A decor that leaves its window loses its tracker.
         */
        @Override public void onViewDetachedFromWindow(View view) {
            detach(decor);
        }

        /**
         * The closed flag makes close run once and stops later updates. The listeners are removed
         * only from an observer that is still alive.
         */
        void close() {
            if (closed) return;
            closed = true;
            ViewTreeObserver observer = decor.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
                observer.removeOnGlobalFocusChangeListener(this);
                observer.removeOnWindowFocusChangeListener(this);
            }
            decor.removeOnAttachStateChangeListener(this);
            decor.getOverlay().remove(ring);
            ring.place(null);
        }
    }

    static final class Ring extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect area = new Rect();
        final RectF shape = new RectF();
        final float stroke;
        final float radius;
        boolean visible;

        Ring(float density) {
            // The stroke is 5dp, but at least 4 pixels, and the radius is 16dp.
            stroke = Math.max(4f, 5f * density);
            radius = 16f * density;
            paint.setStyle(Paint.Style.STROKE);
        }

        void place(Rect target) {
            boolean nextVisible = target != null && !target.isEmpty();
            // Nothing changes when visibility and area are both the same as before, which saves an
            // invalidate on every pre-draw.
            if (nextVisible == visible && (!nextVisible || area.equals(target))) return;
            visible = nextVisible;
            if (visible) {
                area.set(target);
                setBounds(target);
            } else {
                area.setEmpty();
            }
            invalidateSelf();
        }

        @Override public void draw(Canvas canvas) {
            if (!visible) return;
            shape.set(area);
            // The inset of half the stroke plus one pixel keeps the stroke inside the bounds; at
            // density 2, a 100x40 area becomes 88x28 with radius min(32,14)=14.
            float inset = stroke / 2f + 1f;
            shape.inset(inset, inset);
            if (shape.width() <= 0 || shape.height() <= 0) return;
            float cornerRadius = Math.min(radius, shape.height() / 2f);
            // A darker stroke 2 pixels wider is drawn under the amber one, so the ring has a dark
            // edge around it.
            paint.setColor(0xAA000000);
            paint.setStrokeWidth(stroke + 2f);
            canvas.drawRoundRect(shape, cornerRadius, cornerRadius, paint);
            paint.setColor(AMBER);
            paint.setStrokeWidth(stroke);
            canvas.drawRoundRect(shape, cornerRadius, cornerRadius, paint);
        }

        /**
         * Alpha and colour filters are ignored; the ring always draws with its fixed colours.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
