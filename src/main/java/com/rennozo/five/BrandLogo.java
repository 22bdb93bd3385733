/*
 * Shows a brand logo in an ImageView, drawing a bundled fallback image at once and replacing it
 * later with a remote bitmap when one can be read. load records the latest request per view in
 * bindings, answers from the in-memory cache when it can, and otherwise reads on a two-thread pool
 * through source, whose default path is readRemote. readRemote keeps decoded downloads in a hashed
 * disk cache, with decode and copyLimited bounding accepted bytes and pixels. A result is applied
 * on the main thread only if the view still carries the same request.
 */
package com.rennozo.five;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Logo central com cache LRU em memória e cache em disco. */
public final class BrandLogo {
    static final String DEFAULT_FILE =
        "brand-797540de4acbcaf88ccad18f472d214cb91797d5c2f1922b5f7772c7efcb3eed.png";
    /**
     * Byte cap shared by copyLimited and the disk-cache read in readRemote.
     */
    static final int LIMIT = 20971520;
    static final LruCache<String, Bitmap> cache =
        new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            // Weighs entries by bitmap bytes, so the cache is bounded by pixel memory rather than
            // by a count of images.
            @Override protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static Executor executor = Executors.newFixedThreadPool(2);
    /**
     * Weak keys let a binding disappear once its ImageView is collected.
     */
    static final java.util.Map<ImageView, Binding> bindings =
        new WeakHashMap<ImageView, Binding>();
    /**
     * Decoded once from assets and shared by all views; it stays null if decoding fails, so the
     * next call tries again.
     */
    static Bitmap fallback;

    interface Source { Bitmap read(Context context, String url) throws Exception; }
    /**
     * load reads every remote bitmap through this field; the default goes straight to readRemote.
     */
    static Source source = new Source() {
        @Override public Bitmap read(Context context, String url) throws Exception {
            return readRemote(context, url);
        }
    };

    static final class Binding {
        final String url;
        /**
         * Uptime before which a repeat load of the same url is skipped; MAX_VALUE never expires,
         * and a failed read sets it 30 seconds ahead.
         */
        long retry;
        Binding(String u) { url = u; retry = Long.MAX_VALUE; }
    }

    /**
     * Loads only the stored branding logo or the default brand file, returning false without
     * touching the view for a null, empty or other url.
     */
    public static boolean maybe(ImageView view, String url) {
        if (url == null || url.isEmpty()) return false;
        SharedPreferences p = view.getContext().getSharedPreferences("five_branding", 0);
        if (!url.equals(p.getString("logo", "")) && !isDefault(url)) return false;
        load(view, url);
        return true;
    }

    static boolean isDefault(String url) {
        return url != null && url.contains("/brand.php?file=" + DEFAULT_FILE);
    }

    /**
     * Makes the view visible with the asset bitmap, or with the app icon when that asset is
     * unavailable.
     */
    static void fallback(ImageView v) {
        if (fallback == null) {
            try (InputStream in = v.getContext().getAssets().open("rennozo-brand.png")) {
                fallback = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {}
        }
        v.setVisibility(View.VISIBLE);
        if (fallback != null) v.setImageBitmap(fallback);
        else v.setImageDrawable(v.getContext().getApplicationInfo()
            .loadIcon(v.getContext().getPackageManager()));
    }

    public static void load(final ImageView view, final String url0) {
        final String url = url0 == null ? "" : url0;
        Binding old = bindings.get(view);
        // With the same url, a drawable present and retry still ahead, the earlier request stands;
        // after a failure, repeats within 30 seconds are ignored and later ones retry.
        if (old != null && old.url.equals(url) && old.retry > SystemClock.uptimeMillis()
                && view.getDrawable() != null) return;
        final Binding binding = new Binding(url);
        // The new Binding object is the identity the callback checks, so any later load on this
        // view makes a pending result stale.
        bindings.put(view, binding);
        fallback(view);
        // Empty and default urls keep the fallback image and start no read.
        if (url.isEmpty() || isDefault(url)) return;
        Bitmap cached = cache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        final Context app = view.getContext().getApplicationContext();
        final WeakReference<ImageView> target = new WeakReference<ImageView>(view);
        executor.execute(new Runnable() {
            @Override public void run() {
                Bitmap b = null;
                // Exceptions and out-of-memory leave the result null, which triggers the retry
                // delay.
                try { b = source.read(app, url); }
                catch (Exception | OutOfMemoryError ignored) {}
                final Bitmap result = b;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        ImageView v = target.get();
                        // Drops the result when the view was collected or rebound by a newer load.
                        if (v == null || bindings.get(v) != binding) return;
                        if (result != null) { cache.put(url, result); v.setImageBitmap(result); }
                        else binding.retry = SystemClock.uptimeMillis() + 30_000L;
                    }
                });
            }
        });
    }

    /** Lê as dimensões primeiro e reduz a amostragem até no máximo 512 px por lado. */
    static Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // Rejects undecodable files and any side over 8192 px before allocating pixels.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192
                || bounds.outHeight > 8192) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles the sample size until both sides fit 512; a 3000 x 2000 image goes 1, 2, 4, 8
        // and decodes near 375 x 250.
        while (bounds.outWidth / opts.inSampleSize > 512
                || bounds.outHeight / opts.inSampleSize > 512) opts.inSampleSize *= 2;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * Throws when the declared or counted length passes LIMIT, or when a known contentLength (not
     * -1) differs from the bytes read.
     */
    static long copyLimited(InputStream in, OutputStream out, int contentLength) throws IOException {
        if (contentLength > LIMIT) throw new IOException("Brand file too large");
        byte[] buf = new byte[8 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            total += n;
            // Checked before writing, so at most LIMIT bytes reach out.
            if (total > LIMIT) throw new IOException("Brand file too large");
            out.write(buf, 0, n);
        }
        if (contentLength >= 0 && total != contentLength) {
            throw new IOException("Incomplete brand file");
        }
        return total;
    }

    static Bitmap readRemote(Context context, String url) throws Exception {
        URL u = new URL(url);
        if (!("https".equalsIgnoreCase(u.getProtocol())
                || "http".equalsIgnoreCase(u.getProtocol()))) return null;
        File dir = new File(context.getCacheDir(), "brand-v1483");
        dir.mkdirs();
        StringBuilder key = new StringBuilder();
        // The cache file name is the url's SHA-256 as 64 lowercase hex characters, one file per
        // url.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
        for (byte b : digest) key.append(String.format(Locale.US, "%02x", b & 0xff));
        File cached = new File(dir, key.toString());
        // A file younger than 604,800,000 ms is used if within LIMIT and decodable; otherwise it
        // is deleted and the url fetched again.
        if (cached.isFile() && System.currentTimeMillis() - cached.lastModified() < 604_800_000L) {
            Bitmap b = cached.length() <= LIMIT ? decode(cached) : null;
            if (b != null) return b;
            cached.delete();
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        File tmp = null;
        try {
            c.setConnectTimeout(4000); c.setReadTimeout(6000);
            // Redirects are not followed, so a 3xx answer fails the check below and gives null.
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != 200) return null;
            // Downloads into a temp file first, so a partial body never replaces the cached file.
            tmp = File.createTempFile("brand-", ".part", dir);
            try (InputStream in = c.getInputStream();
                    OutputStream out = new FileOutputStream(tmp)) {
                copyLimited(in, out, c.getContentLength());
            }
            Bitmap b = decode(tmp);
            if (b != null) {
                if (cached.exists()) cached.delete();
                // After a successful rename the finally block's delete finds nothing; if the
                // rename failed, it removes tmp and the bitmap is still returned.
                tmp.renameTo(cached);
                File[] files = dir.listFiles();
                if (files != null) {
                    // Oldest first by modification time, so pruning removes the least recent
                    // files.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override public int compare(File a, File d) {
                            return Long.compare(a.lastModified(), d.lastModified());
                        }
                    });
                    long sum = 0;
                    for (File f : files) sum += f.length();
                    // Deletes files until the directory totals at most 48L << 20 bytes, sparing
                    // the file just written; a failed delete leaves the sum unchanged.
                    for (File f : files) if (sum > 48L << 20 && !f.equals(cached)) {
                        long n = f.length();
                        if (f.delete()) sum -= n;
                    }
                }
            }
            return b;
        } finally {
            if (tmp != null) tmp.delete();
            c.disconnect();
        }
    }
}
