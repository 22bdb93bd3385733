/*
 * Shared UI toolkit: colour constants, background executors, and builders for text, rows, buttons,
 * fields and focus backgrounds. Sizes come in two systems: dp() scales by screen density, and px()
 * scales against a 1280×720 reference screen, clamped to at least one pixel. Image requests go
 * through BrandLogo or Artwork with one of two bounded queues. loadArt reads from a disk cache or
 * the network, decodes a downsampled bitmap into a memory cache, and then hands it to every
 * ImageView registered for the same tag. failure() turns exceptions into user-facing messages.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Ui {
    static final int BG = Color.rgb(19, 10, 57);
    static final int PANEL = Color.BLACK;
    static final int ACCENT = Color.rgb(95, 72, 184);
    static final int TEXT = Color.WHITE;
    static final int MUTED = Color.rgb(182, 179, 201);
    /**
     * UnifiedSearch runs its search requests on this pool of five threads.
     */
    static final ExecutorService IO = StartupReady.wrapData(Executors.newFixedThreadPool(5));
    /**
     * Two threads with room for 96 waiting tasks. With AbortPolicy, a submit beyond that throws
     * RejectedExecutionException instead of blocking. HERO_IO below has the same shape with one
     * thread and 24 slots.
     */
    private static final ExecutorService ART_IO = StartupReady.wrapArt(new ThreadPoolExecutor(2, 2,
            0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(96),
            new ThreadPoolExecutor.AbortPolicy()));
    // Imagens de destaque usam uma fila própria, separada das capas.
    private static final ExecutorService HERO_IO = StartupReady.wrapArt(new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(24),
            new ThreadPoolExecutor.AbortPolicy()));
    /**
     * The capacity is measured in bytes because sizeOf returns getByteCount. For example, a
     * 500×750 ARGB_8888 bitmap takes 1,500,000 bytes, so five such bitmaps fit in the 8 MiB limit
     * before the least recently used one is evicted.
     */
    private static final android.util.LruCache<String, Bitmap> IMAGES = new android.util.LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Maps an image tag to the views waiting for it. Weak references keep a queued request from
     * holding a discarded view alive. Access is synchronized on the map itself.
     */
    private static final Map<String, List<WeakReference<ImageView>>> REQUESTS = new HashMap<>();

    /**
     * Adding 0.5 before the int cast rounds to nearest. For example, 16dp at density 2.625 gives
     * 42.0 + 0.5, which truncates to 42.
     */
    static int dp(Context c, float v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * On TV the size is treated as reference pixels and scaled through px(). Elsewhere it is
     * passed as sp.
     */
    static TextView text(Context c, String value, float size, int color) {
        TextView v = new TextView(c);
        v.setText(value);
        if (FlixViewport.tv(c)) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(v.getContext(), size));
        else v.setTextSize(size);
        v.setTextColor(color);
        v.setFontFeatureSettings("kern");
        Premium.style(v);
        return v;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Uses px-based sizes, so the 44-pixel spinner and 22-pixel label keep their proportion to the
     * 1280×720 layout. The box spans the full width (-1) and wraps its height (-2), centred in the
     * frame.
     */
    static FrameLayout loadingPanel(Context c, String message) {
        FrameLayout root = new FrameLayout(c);
        LinearLayout box = column(c);
        box.setGravity(Gravity.CENTER);
        box.setPadding(px(c, 32), 0, px(c, 32), 0);
        root.addView(box, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        ProgressBar progress = new ProgressBar(c);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                px(c, 44), px(c, 44));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(progress, progressParams);
        TextView label = tvText(c, message, 22, MUTED);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                -1, -2);
        labelParams.topMargin = px(c, 15);
        box.addView(label, labelParams);
        return root;
    }

    static void pad(View view, int dpAll) {
        int value = dp(view.getContext(), dpAll);
        view.setPadding(value, value, value, value);
    }

    static GradientDrawable shape(int color, float radiusDp, Context c) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(c, radiusDp));
        return shape;
    }

    /**
     * The smaller ratio wins so that a layout drawn for 1280×720 fits both dimensions. For
     * example, 1920×1200 gives min(1.5, 1.667) = 1.5.
     */
    static float scale(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels / 1280f, metrics.heightPixels / 720f);
    }

    /**
     * The result is never below 1. At scale 1.5, a value of 0.3 rounds to 0 and is raised to 1,
     * and px(c, 0) also returns 1.
     */
    static int px(Context c, float pixels) {
        return Math.max(1, Math.round(pixels * scale(c)));
    }

    /**
     * Built through text() for its colour and styling, then the size is overridden in raw scaled
     * pixels. Premium.style runs again after the font-padding change.
     */
    static TextView tvText(Context c, String value, float pixels, int color) {
        TextView v = text(c, value, 14, color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(c, pixels));
        v.setIncludeFontPadding(false);
        Premium.style(v);
        return v;
    }

    /**
     * A StateListDrawable uses the first entry that matches, so the three active states are added
     * before the empty state set, which matches anything and acts as the fallback. When selected
     * is false, no state_selected entry is added, so selected views show the idle shape. The
     * strokeDp argument sets the corner radius through px(), and the white stroke is always 3
     * scaled pixels.
     */
    static StateListDrawable states(Context context, int active, int idle,
            float strokeDp, boolean selected) {
        StateListDrawable states = new StateListDrawable();
        int[] activeStates = {
                android.R.attr.state_focused, android.R.attr.state_pressed,
                android.R.attr.state_selected};
        for (int state : activeStates) {
            if (state == android.R.attr.state_selected && !selected) continue;
            GradientDrawable activeShape = new GradientDrawable();
            activeShape.setColor(active);
            activeShape.setCornerRadius(px(context, strokeDp));
            activeShape.setStroke(px(context, 3), TEXT);
            states.addState(new int[] { state }, activeShape);
        }
        GradientDrawable idleShape = new GradientDrawable();
        idleShape.setColor(idle);
        idleShape.setCornerRadius(px(context, strokeDp));
        states.addState(new int[0], idleShape);
        return states;
    }

    static StateListDrawable focus(Context context) {
        return states(context, ACCENT, PANEL, 3, true);
    }

    /**
     * With both fills transparent, only the white stroke appears, and only when the poster is
     * focused, pressed or selected.
     */
    static StateListDrawable posterFocus(Context context) {
        return states(context, Color.TRANSPARENT, Color.TRANSPARENT, 8, true);
    }

    /**
     * Starts from button() and clears the 42dp minimum sizes it sets, so the height follows the
     * pixel text size and padding. The null state-list animator removes the default press
     * elevation animation.
     */
    static Button tvButton(Context c, String value, float pixels) {
        Button button = button(c, value);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(px(c, 10), 0, px(c, 10), 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(c, pixels));
        button.setIncludeFontPadding(false);
        button.setStateListAnimator(null);
        Premium.style(button);
        return button;
    }

    /**
     * Replaces the focus() background from button(). Any active state gets a green fill with a
     * white border, and idle gets a half-transparent black fill (alpha 0x80) with a grey border.
     * Unlike states(), state_selected is always included.
     */
    static Button smallButton(Context c, String value) {
        Button button = tvButton(c, value, 16);
        StateListDrawable states = new StateListDrawable();
        int[] active = {
                android.R.attr.state_focused, android.R.attr.state_pressed,
                android.R.attr.state_selected};
        for (int state : active) {
            GradientDrawable selected = new GradientDrawable();
            selected.setColor(0xff15791a);
            selected.setCornerRadius(px(c, 5));
            selected.setStroke(px(c, 2), TEXT);
            states.addState(new int[]{state}, selected);
        }
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x80000000);
        normal.setCornerRadius(px(c, 5));
        normal.setStroke(px(c, 2), Color.GRAY);
        states.addState(new int[0], normal);
        button.setBackground(states);
        return button;
    }

    /**
     * Negative sizes pass through unchanged, so -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) keep their
     * meaning. Zero margins are tested separately because px() would turn them into 1. For
     * example, place(c, -1, 60, 0, 20) at scale 1.5 gives width -1, height 90, left 0 and top 30.
     */
    static FrameLayout.LayoutParams place(Context c, float w, float h, float left, float top) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w < 0 ? (int) w : px(c, w),
                h < 0 ? (int) h : px(c, h));
        p.leftMargin = left == 0 ? 0 : px(c, left);
        p.topMargin = top == 0 ? 0 : px(c, top);
        return p;
    }

    static void tvPad(View view, float pixels) {
        int padding = px(view.getContext(), pixels);
        view.setPadding(padding, padding, padding, padding);
    }

    /**
     * Resets BackPressSequence on every key the dialog receives. Returning false lets the dialog's
     * own key handling continue.
     */
    static DialogInterface.OnKeyListener backKey(Activity a) {
        return (d, keyCode, event) -> { BackPressSequence.reset(); return false; };
    }

    static Button button(Context c, String value) {
        Button b = new Button(c);
        b.setText(value);
        b.setTextColor(TEXT);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setMinHeight(dp(c, 42));
        b.setMinimumHeight(dp(c, 42));
        b.setMinWidth(0);
        b.setPadding(dp(c, 15), dp(c, 5), dp(c, 15), dp(c, 5));
        b.setBackground(focus(c));
        Premium.style(b);
        return b;
    }

    /**
     * The password variation is OR-ed with TYPE_CLASS_TEXT because a variation only applies within
     * its class.
     */
    static EditText field(Context c, String hint, boolean password) {
        EditText e = new LoginNavigation.Input(c);
        e.setSingleLine(true);
        e.setTextSize(17);
        e.setTextColor(TEXT);
        e.setHintTextColor(MUTED);
        e.setHint(hint);
        e.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        e.setBackground(focus(c));
        e.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                : android.text.InputType.TYPE_CLASS_TEXT);
        return e;
    }

    /**
     * If BrandLogo.maybe reports that it handled the URL, nothing is queued on ART_IO.
     */
    static void image(ImageView view, String url) {
        if (BrandLogo.maybe(view, url)) return;
        image(view, url, ART_IO);
    }

    /**
     * Goes straight to ART_IO with the portrait flag set, without the BrandLogo check.
     */
    static void portraitImage(ImageView view, String url) {
        image(view, url, ART_IO, true);
    }

    static void heroImage(ImageView view, String url) { image(view, url, HERO_IO); }

    private static void image(ImageView view, String url, ExecutorService queue) {
        image(view, url, queue, false);
    }

    /**
     * Artwork.load is told whether the request came through the hero queue by comparing the
     * executor identity.
     */
    private static void image(ImageView view, String url, ExecutorService queue,
            boolean portrait) {
        Artwork.load(view, url, queue, queue == HERO_IO, portrait);
    }

    /**
     * The disk store ("art-v2", 48 MiB) is checked first, with a maximum age of 7·24·60·60·1000 =
     * 604,800,000 ms (one week). Only on a miss does it fetch over HTTP, with 5 s connect and 6 s
     * read timeouts. Only a 200 response is read.
     */
    private static void loadArt(Context c, String url, int targetPx, String tag) {
        Bitmap bitmap = null;
        HttpURLConnection current = null;
        try {
            DiskStore disk = new DiskStore(c, "art-v2", 48L * 1024 * 1024);
            byte[] data = disk.get(url, 7 * 24 * 60 * 60 * 1000L);
            if (data == null) {
                current = (HttpURLConnection) new URL(url).openConnection();
                current.setConnectTimeout(5000);
                current.setReadTimeout(6000);
                current.setRequestProperty("User-Agent", "rennoZoFive");
                if (current.getResponseCode() == 200) {
                    try (InputStream input = current.getInputStream();
                            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[8192]; int read;
                        boolean tooLarge = false;
                        while ((read = input.read(chunk)) != -1) {
                            // Artwork above 7 MiB is dropped without being cached.
                            if (out.size() + read > 7340032) { tooLarge = true; break; }
                            out.write(chunk, 0, read);
                        }
                        // An oversized download leaves data null, so nothing is written to disk
                        // and no decode is attempted.
                        if (!tooLarge) {
                            data = out.toByteArray();
                            disk.put(url, data);
                        }
                    }
                }
            }
            if (data != null) {
                // The first decode reads only the dimensions into bounds, without allocating
                // pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The sample size doubles until the longest side divided by it is at most twice
                // targetPx. For example, a 3000-pixel image with targetPx 400 gives 3000 > 800 and
                // 1500 > 800, then stops at 4 because 750 ≤ 800.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize
                        > targetPx * 2) options.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // The bitmap is cached under tag, not url, so the same URL decoded at different
                // targets can use separate keys.
                if (bitmap != null) IMAGES.put(tag, bitmap);
            }
        } catch (Exception ignored) {
        } finally {
            if (current != null) current.disconnect();
            // Runs after success or failure. Removing the list under the lock hands each waiter to
            // exactly one completion, and a request for the same tag afterwards starts a new list.
            Map<String, List<WeakReference<ImageView>>> map = REQUESTS;
            List<WeakReference<ImageView>> waiting;
            synchronized (map) { waiting = map.remove(tag); }
            // If decoding failed, the removed waiters are dropped without any callback.
            if (waiting != null && bitmap != null) for (WeakReference<ImageView> ref : waiting) {
                ImageView target = ref.get();
                if (target == null) continue;
                final Bitmap ready = bitmap;
                target.post(() -> {
                    StartupReady.imageResult(target, ready);
                    // StartupReady.imageResult is told about every live waiter. The bitmap is only
                    // set if the view's tag still equals this tag, so a view reused for other art
                    // does not receive a stale image.
                    if (tag.equals(target.getTag())) target.setImageBitmap(ready);
                });
            }
        }
    }

    /**
     * Clears the memory cache and the same "art-v2" disk store that loadArt writes to.
     */
    static void clearImages(Context c) {
        IMAGES.evictAll();
        new DiskStore(c, "art-v2", 48L * 1024 * 1024).clear();
    }

    /**
     * An ApiClient.Failure shows its own message. Timeouts and DNS failures get specific
     * Portuguese texts, and any other exception gets a generic retry message.
     */
    static String failure(Exception error) {
        if (error instanceof ApiClient.Failure) return error.getMessage();
        if (error instanceof SocketTimeoutException)
            return "A conexão demorou. Tente novamente.";
        if (error instanceof UnknownHostException)
            return "Verifique sua conexão com a internet.";
        return "Não foi possível carregar. Verifique a conexão e tente novamente.";
    }
}
