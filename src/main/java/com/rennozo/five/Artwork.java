/*
 * Loads remote images into ImageViews only when they are laid out and on screen, caching them in
 * memory and on disk. load attaches a Binding to the view as its tag and in a weak map, shows a
 * placeholder, and listens for a pre-draw pass in which the view is attached, shown, sized and
 * visible. The Binding then picks a size bucket, rewrites the URL's size segment and calls
 * request, which checks the LRU cache, merges concurrent requests for the same url@size in
 * pending, and reads through source on the binding's executor. Results are posted to the main
 * thread and applied only to bindings that are still current.
 */
package com.rennozo.five;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class Artwork {

    /**
     * Returns the bitmap for a URL at the given size, or null; request always reads through
     * whatever the static source field holds.
     */
    interface Source {
        Bitmap read(Context context, String url, int size, boolean hero) throws Exception;
    }

    static final class Files implements Source {
        /**
         * Counts completed downloads; every 24th one trims the cache directory.
         */
        int writes;
        @Override
        public Bitmap read(Context context, String url, int size, boolean hero) throws Exception {
            File directory = new File(context.getCacheDir(), "art-v3");
            directory.mkdirs();
            File cached = new File(directory, DiskStore.hash(url));
            // A file is fetched again when it is missing or older than 7 days (604,800,000 ms); if
            // that refresh fails, null is returned even though an older copy exists.
            if (!cached.isFile() || System.currentTimeMillis() - cached.lastModified() > 7L * 24 * 60 * 60 * 1000) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // The nanoTime suffix keeps concurrent downloads of the same URL from writing to
                // the same part file.
                File download = new File(directory, cached.getName() + "-" + System.nanoTime() + ".part");
                try {
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(6000);
                    int limit = hero ? 4 * 1024 * 1024 : 2 * 1024 * 1024;
                    // A missing length header reads as -1 and passes this check, so the loop below
                    // enforces the limit (4 MiB for hero images, 2 MiB otherwise).
                    if (connection.getResponseCode() != 200 || connection.getContentLength() > limit) return null;
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(download)) {
                        byte[] data = new byte[8192];
                        int count;
                        int total = 0;
                        while ((count = input.read(data)) != -1) {
                            if ((total += count) > limit) return null;
                            output.write(data, 0, count);
                        }
                    }
                    // Only a complete download is renamed to the cache name, so a partial file is
                    // never decoded.
                    if (!download.renameTo(cached)) return null;
                    if (++writes % 24 == 0) trim(directory);
                } finally {
                    connection.disconnect();
                    // After a successful rename the part path no longer exists; on an early return
                    // this removes the partial file.
                    download.delete();
                }
            }
            return decode(cached, size);
        }
    }

    /**
     * One Binding is made per load call and holds its view weakly, so a queued request does not
     * keep the view alive.
     */
    static final class Binding implements ViewTreeObserver.OnPreDrawListener,
            View.OnAttachStateChangeListener {
        final WeakReference<ImageView> view;
        final String url;
        final ExecutorService executor;
        final boolean hero;
        final boolean transparent;
        boolean disposed;
        /**
         * Set once a request is issued for the current attachment; it is cleared on attach, on
         * detach, when a read is skipped and when the executor rejects a task, so watch can arm
         * again.
         */
        boolean requested;
        /**
         * The observer the listener was added to, kept because a view's observer can change after
         * it is reattached.
         */
        ViewTreeObserver observer;

        Binding(ImageView view, String url, ExecutorService executor, boolean hero, boolean transparent) {
            this.view = new WeakReference<>(view);
            this.url = url;
            this.executor = executor;
            this.hero = hero;
            this.transparent = transparent;
        }

        /**
         * The tag check fails once a later load has replaced this binding, so late results for the
         * old URL are dropped.
         */
        boolean current() {
            ImageView target = view.get();
            return !disposed && target != null && target.getTag() == this && target.isAttachedToWindow()
                    && target.isShown();
        }

        void placeholder(ImageView target) {
            if (transparent) {
                target.setImageDrawable(null);
                return;
            }
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(Color.BLACK);
            // Rounds the black fill by 6 dp; at density 3 that is an 18 px radius.
            fill.setCornerRadius(6 * target.getResources().getDisplayMetrics().density);
            target.setImageDrawable(fill);
        }

        void watch() {
            ImageView target = view.get();
            // URLs that do not start with http, including the empty string used for null, never
            // register and keep their placeholder; a non-null observer prevents a second
            // registration.
            if (disposed || target == null || !url.startsWith("http") || observer != null) return;
            observer = target.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }

        void unwatch() {
            // Removes the listener from both the saved observer and the view's current one, since
            // the two can differ.
            if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
            ImageView target = view.get();
            if (target == null || !target.getViewTreeObserver().isAlive()) {
                observer = null;
                return;
            }
            target.getViewTreeObserver().removeOnPreDrawListener(this);
            observer = null;
        }

        void dispose() {
            disposed = true;
            unwatch();
            ImageView target = view.get();
            if (target != null) target.removeOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View value) {
            unwatch();
            requested = false;
            watch();
        }

        @Override
        public void onViewDetachedFromWindow(View value) {
            // Detaching drops the issued request flag and shows the placeholder, so the next
            // attach loads the image again.
            unwatch();
            requested = false;
            placeholder((ImageView) value);
        }

        @Override
        public boolean onPreDraw() {
            ImageView target = view.get();
            // A binding that is disposed, whose view is gone or whose view now belongs to another
            // load unregisters itself.
            if (disposed || target == null || target.getTag() != this) {
                unwatch();
                return true;
            }
            // Returning true in every branch lets drawing go on; the request waits until the view
            // has a size and part of it is visible on screen.
            if (requested || !current() || target.getWidth() <= 0 || target.getHeight() <= 0
                    || !target.getGlobalVisibleRect(new Rect())) return true;
            requested = true;
            unwatch();
            int maximum = hero ? 1024 : 512;
            // The largest side is rounded up to a multiple of 64 and clamped to at least 128 and
            // at most 512, or 1024 for hero images; 300x450 gives (450 + 63) / 64 * 64 = 512, and
            // 100x90 gives 128.
            int requestedSize = Math.max(128, Math.min(maximum,
                    (Math.max(target.getWidth(), target.getHeight()) + 63) / 64 * 64));
            // For URLs on that image host the size segment becomes w1280 for hero images, w185 for
            // sizes up to 256 and w342 otherwise; any other URL is used as it is.
            Artwork.request(this, url.replaceFirst("(https?://image\\.tmdb\\.org/t/p/)(?:original|w780|w1280)/",
                    "$1" + (hero ? "w1280" : requestedSize <= 256 ? "w185" : "w342") + "/"), requestedSize);
            return true;
        }
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The 6 MiB budget is counted in bitmap bytes; a 512x512 ARGB_8888 bitmap takes 1 MiB of it.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * A key's presence means a read for that url@size is queued or running; every access holds the
     * map's own lock.
     */
    static final Map<String, List<WeakReference<Binding>>> pending = new HashMap<>();
    /**
     * Weak keys let a view that is no longer referenced elsewhere be collected along with its
     * entry.
     */
    static final Map<ImageView, Binding> bindings = new WeakHashMap<>();
    static Source source = new Files();
    static boolean installed;

    public static void load(ImageView target, String url, ExecutorService executor, boolean hero,
                            boolean transparent) {
        if (target == null) return;
        install(target.getContext());
        // Disposing the old binding stops its listeners, and its results are no longer applied
        // once the new binding replaces the tag.
        Binding previous = bindings.remove(target);
        if (previous != null) previous.dispose();
        Binding binding = new Binding(target, url == null ? "" : url, executor, hero, transparent);
        bindings.put(target, binding);
        target.setTag(binding);
        binding.placeholder(target);
        target.addOnAttachStateChangeListener(binding);
        binding.watch();
    }

    static void install(Context context) {
        // Callbacks are registered once; if the application context is not an Application, this is
        // tried again on each load.
        if (installed || !(context.getApplicationContext() instanceof Application)) return;
        installed = true;
        ((Application) context.getApplicationContext()).registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration configuration) {}

            @Override
            public void onLowMemory() {
                cache.evictAll();
            }

            @Override
            public void onTrimMemory(int level) {
                // TRIM_MEMORY_RUNNING_LOW and every numerically higher level, which includes the
                // UI-hidden and background levels, empty the memory cache.
                if (level >= TRIM_MEMORY_RUNNING_LOW) cache.evictAll();
            }
        });
    }

    static void request(Binding binding, String url, int size) {
        // The size is part of the key, so one URL decoded at two sizes takes two cache entries.
        String key = url + "@" + size;
        Bitmap memory = cache.get(key);
        ImageView target = binding.view.get();
        if (memory != null) {
            if (binding.current() && target != null) target.setImageBitmap(memory);
            return;
        }
        synchronized (pending) {
            List<WeakReference<Binding>> waiters = pending.get(key);
            // A later request for the same key only joins the waiters; the first caller schedules
            // the read.
            if (waiters != null) {
                waiters.add(new WeakReference<>(binding));
                return;
            }
            waiters = new ArrayList<>();
            waiters.add(new WeakReference<>(binding));
            pending.put(key, waiters);
        }
        // The task keeps the application context rather than the view's context.
        Context app = target.getContext().getApplicationContext();
        try {
            binding.executor.execute(() -> {
                Bitmap loaded = null;
                // Checked when the task runs, since it may have waited in the queue; if no waiter
                // is current any more, the read is skipped.
                final boolean skipped = !wanted(key);
                try {
                    if (!skipped) loaded = source.read(app, url, size, binding.hero);
                    if (loaded != null) cache.put(key, loaded);
                } catch (OutOfMemoryError error) {
                    // On an out-of-memory error the memory cache is emptied and loaded stays null.
                    cache.evictAll();
                } catch (Exception ignored) {}
                List<WeakReference<Binding>> listeners;
                synchronized (pending) {
                    // Removing the key under the lock ends the merging, so a request after this
                    // point starts a new read.
                    listeners = pending.remove(key);
                }
                if (skipped && listeners != null) {
                    // Skipped waiters rearm, so they request again once they are shown.
                    MAIN.post(() -> {
                        for (WeakReference<Binding> reference : listeners) {
                            Binding waiter = reference.get();
                            if (waiter == null || waiter.disposed) continue;
                            waiter.requested = false;
                            waiter.watch();
                        }
                    });
                    return;
                }
                // After a failed read the waiters keep requested set, so they do not retry until
                // they are detached and attached again.
                if (loaded == null || listeners == null) return;
                Bitmap shared = loaded;
                MAIN.post(() -> {
                    for (WeakReference<Binding> reference : listeners) {
                        Binding current = reference.get();
                        if (current == null || !current.current()) continue;
                        ImageView view = current.view.get();
                        if (view != null) view.setImageBitmap(shared);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // When the executor rejects the task, the key is cleared and this binding arms again
            // for a later pre-draw.
            synchronized (pending) {
                pending.remove(key);
            }
            binding.requested = false;
            binding.watch();
        }
    }

    /**
     * True only while some binding waiting on the key is still current.
     */
    static boolean wanted(String key) {
        synchronized (pending) {
            List<WeakReference<Binding>> listeners = pending.get(key);
            if (listeners == null) return false;
            for (WeakReference<Binding> reference : listeners) {
                Binding candidate = reference.get();
                if (candidate != null && candidate.current()) return true;
            }
            return false;
        }
    }

    /**
     * Decodes the bounds first, then doubles inSampleSize until the longest side fits; a 2000x3000
     * image at size 512 gives 3000, 1500, 750, 375, so 8 and about 250x375.
     */
    static Bitmap decode(File file, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // A file that does not decode as an image gives zero bounds and returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > size) options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Deletes files oldest first by modification time until the directory is at most 48 MiB; a
     * delete that fails does not lower the total.
     */
    static void trim(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        Arrays.sort(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
        long total = 0;
        for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= 48L * 1024 * 1024) break;
            long size = file.length();
            if (file.delete()) total -= size;
        }
    }
}
