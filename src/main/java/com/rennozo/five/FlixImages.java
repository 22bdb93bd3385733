/*
 * Defers loading an image into an ImageView until the view is attached, laid out and actually
 * visible on screen, then hands the URL to Ui.image or, for posters, Ui.portraitImage. load
 * normalises the URL, reuses or cancels the view's previous Job, and registers a new Job as an
 * attach listener. While the view is attached, the Job listens for pre-draw. On the first pre-draw
 * where enough of the view is visible, the Job cancels itself and starts the download, so each Job
 * loads at most once.
 */
package com.rennozo.five;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

final class FlixImages {
    /**
     * Keyed weakly by view, so a recycled or discarded ImageView does not keep its Job alive.
     */
    static final WeakHashMap<ImageView, Job> jobs = new WeakHashMap<>();
    static final Pattern LARGE_POSTER = Pattern.compile("^(https?://image\\.tmdb\\.org/t/p/)(?:original|w500|w780|w1280)/");
    /**
     * Counts every load actually started in onPreDraw, across all views.
     */
    static int started;

    static void load(ImageView image, String raw, boolean poster) {
        // A null URL becomes empty, and spaces are encoded: " a b.jpg " becomes "a%20b.jpg".
        String url = raw == null ? "" : raw.trim().replace(" ", "%20");
        // Only the first matching size segment is swapped: ".../t/p/original/x.jpg" becomes
        // ".../t/p/w342/x.jpg".
        if (poster) url = LARGE_POSTER.matcher(url).replaceFirst("$1w342/");
        Job old = jobs.get(image);
        // Same request still pending, shown, or finished less than 30 s ago: nothing to do.
        if (old != null && old.url.equals(url) && old.poster == poster && (!old.done || image.getDrawable() != null || SystemClock.uptimeMillis() - old.at < 30000L)) return;
        // The view is cleared before a new Job is made, so an empty URL leaves it blank with no
        // Job.
        jobs.remove(image);
        if (old != null) old.cancel();
        image.setImageDrawable(null);
        image.setTag(null);
        if (url.isEmpty()) return;
        Job job = new Job(image, url, poster);
        jobs.put(image, job);
        // The listener is registered even when detached, so a later attach starts watching.
        image.addOnAttachStateChangeListener(job);
        if (image.isAttachedToWindow()) job.watch();
    }

    static final class Job implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        final WeakReference<ImageView> ref;
        final String url;
        final boolean poster;
        ViewTreeObserver observer;
        long at;
        boolean done;

        Job(ImageView image, String url, boolean poster) {
            ref = new WeakReference<>(image);
            this.url = url;
            this.poster = poster;
        }

        void unwatch() {
            // Removing a listener from a dead ViewTreeObserver throws, hence the isAlive check.
            if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
            observer = null;
        }

        void watch() {
            ImageView image = ref.get();
            // A finished or cancelled Job never re-registers.
            if (image == null || done) return;
            unwatch();
            observer = image.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }

        void cancel() {
            done = true;
            unwatch();
            ImageView image = ref.get();
            if (image != null) image.removeOnAttachStateChangeListener(this);
        }

        public void onViewAttachedToWindow(View view) {
            watch();
        }

        public void onViewDetachedFromWindow(View view) {
            unwatch();
        }

        public boolean onPreDraw() {
            ImageView image = ref.get();
            if (image == null) {
                cancel();
                return true;
            }
            android.graphics.Rect visible = new android.graphics.Rect();
            // Waits until the view is laid out and more than 2 px of it is visible each way;
            // returning true never blocks drawing.
            if (image.getWidth() < 1
                    || image.getHeight() < 1
                    || !image.getGlobalVisibleRect(visible)
                    || visible.width() <= 2
                    || visible.height() <= 2) return true;
            // Cancelling first makes this one-shot; at feeds load's 30 s reuse check.
            cancel();
            at = SystemClock.uptimeMillis();
            started++;
            if (poster) Ui.portraitImage(image, url);
            else Ui.image(image, url);
            return true;
        }
    }
}
