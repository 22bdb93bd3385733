/*
 * Stores the white-label name, tagline and logo url in the five_branding preferences and keeps
 * live Mark views in step with them. apply validates a server JSON object, writes only when
 * something changed, then posts a refresh on the main thread to every Mark still reachable. Each
 * Mark registers itself weakly in MARKS and, on refresh, hides its name text and hands the stored
 * logo url to BrandLogo.load, whose maybe reads the same preferences file.
 */
package com.rennozo.five;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Marca white-label (nome, slogan e logo) guardada nas preferências. */
final class Branding {
    /**
     * Weak references let registered Marks be collected; guarded by its own monitor because Marks
     * add themselves while apply iterates.
     */
    private static final List<WeakReference<Mark>> MARKS = new ArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker and a queue of 12; when full, the oldest waiting task is discarded to admit the
     * new one.
     */
    private static final ExecutorService ART = new ThreadPoolExecutor(1, 1, 0L,
        TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(12),
        new ThreadPoolExecutor.DiscardOldestPolicy());

    private Branding() {}
    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("five_branding", 0);
    }
    static String name(Context c) { return p(c).getString("name", "Demo FIVE"); }
    static String tagline(Context c) { return p(c).getString("tagline", "Seu entretenimento, do seu jeito."); }
    static String logo(Context c) { return p(c).getString("logo", ""); }

    /** Aceita só logos HTTPS do endereço de branding fixo, com nome de arquivo em hash. */
    static boolean safeLogo(String url) {
        try {
            // The reference address comes from the five.brand system property, with a built-in
            // default.
            Uri value = Uri.parse(url), expected = Uri.parse(System.getProperty("five.brand", "https://apps.brand-host.example/five"));
            // Scheme, host and port must match (both -1 when absent), with no user info or
            // fragment, path exactly the expected path plus /brand.php, and a file parameter of
            // brand-, 64 hex digits and a png, jpg or webp extension; any exception yields false.
            return expected.getScheme().equals(value.getScheme())
                && expected.getHost().equals(value.getHost())
                && value.getPort() == expected.getPort()
                && value.getUserInfo() == null
                && (expected.getPath() + "/brand.php").equals(value.getPath())
                && value.getFragment() == null
                && value.getQueryParameter("file") != null
                && value.getQueryParameter("file")
                    .matches("brand-[a-f0-9]{64}\\.(png|jpg|webp)");
        } catch (Exception e) { return false; }
    }

    static void apply(Context c, JSONObject s) {
        if (s == null) return;
        JSONObject b = s.optJSONObject("branding");
        // With a branding object the name comes from its name field; otherwise from top-level
        // app_name, while the stored logo and tagline are kept.
        String n = (b == null ? s.optString("app_name", "") : b.optString("name", "")).trim();
        // An empty name or one over 60 characters rejects the whole update, so nothing is stored.
        if (n.isEmpty() || n.length() > 60) return;
        String logo = b == null ? logo(c) : b.optString("logo_url", "");
        String tag = b == null ? tagline(c) : b.optString("tagline", "");
        // An unsafe logo is stored as empty, which leaves Marks on the fallback image.
        if (!logo.isEmpty() && !safeLogo(logo)) logo = "";
        // Long taglines are cut to 120 characters rather than rejected.
        if (tag.length() > 120) tag = tag.substring(0, 120);
        // Só grava e atualiza as marcas quando algo mudou.
        if (n.equals(name(c)) && logo.equals(logo(c)) && tag.equals(tagline(c))) return;
        p(c).edit().putString("name", n).putString("logo", logo).putString("tagline", tag).apply();
        // Runs on the main thread because Marks are views; dead references are pruned in passing.
        MAIN.post(() -> {
            synchronized (MARKS) {
                Iterator<WeakReference<Mark>> it = MARKS.iterator();
                while (it.hasNext()) {
                    Mark m = it.next().get();
                    if (m == null) it.remove(); else m.refresh();
                }
            }
        });
    }

    static Mark mark(Context c, int height, boolean xml) { return new Mark(c, height, xml); }

    static final class Mark extends FrameLayout {
        private final TextView tv;
        private final ImageView img;
        /**
         * Text size in pixels at construction, the starting point for every fit.
         */
        private final float base;
        /**
         * Logo url of the latest refresh; loadLogo applies a bitmap only while it still equals
         * this.
         */
        private String src = "";
        Mark(Context c, int height, boolean xml) {
            super(c); setFocusable(false);
            // xml chooses which Ui helper builds the text view.
            tv = xml ? Ui.text(c, name(c), height, 0xFFFFFFFF)
                : Ui.tvText(c, name(c), height, 0xFFFFFFFF);
            tv.setTypeface(null, Typeface.BOLD); tv.setGravity(Gravity.CENTER);
            base = tv.getTextSize(); tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            addView(tv, new LayoutParams(-1, -1));
            img = new ImageView(c); img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setVisibility(GONE); addView(img, new LayoutParams(-1, -1));
            // Registered before the first refresh so a later apply reaches this Mark.
            synchronized (Branding.MARKS) { Branding.MARKS.add(new WeakReference<>(this)); }
            refresh();
        }
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh); fit();
        }
        /**
         * Resets to base size, then shrinks in proportion when the name is wider than the inner
         * width: base 40 px, needed 400 px, room 300 px gives 30 px, never below 10 px.
         */
        private void fit() {
            if (getWidth() <= 0) return;
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, base);
            float needed = tv.getPaint().measureText(name(getContext()));
            int room = getWidth() - getPaddingLeft() - getPaddingRight();
            if (needed > room && room > 0)
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    Math.max(10f, base * room / needed));
        }
        private void loadLogo(Context c, String url) {
            // Lê do disco ou baixa o logo e decodifica; o resultado é aplicado na thread principal.
            HttpURLConnection h = null;
            try {
                // Opens a DiskStore in its own directory with a 24L << 20 size argument and passes
                // a maximum age of seven days in milliseconds.
                DiskStore disk = new DiskStore(c, "branding-v149", 24L << 20);
                byte[] data = disk.get(url, 7L * 24 * 60 * 60 * 1000);
                if (data == null) {
                    h = (HttpURLConnection) new URL(url).openConnection();
                    h.setConnectTimeout(4000); h.setReadTimeout(5000);
                    h.setInstanceFollowRedirects(false);
                    // Redirects are off, so only a direct 200 proceeds.
                    if (h.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    try (InputStream in = h.getInputStream();
                            ByteArrayOutputStream o = new ByteArrayOutputStream()) {
                        byte[] b = new byte[8192]; int n;
                        while ((n = in.read(b)) != -1) {
                            // Stops without storing or decoding once the body would pass 6291456
                            // bytes.
                            if (o.size() + n > 6291456) return;
                            o.write(b, 0, n);
                        }
                        data = o.toByteArray();
                    }
                    // Stored on disk only after the full body was read.
                    disk.put(url, data);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Rejects undecodable data and any side over 4096 px before decoding pixels.
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || bounds.outWidth > 4096
                        || bounds.outHeight > 4096) return;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                // Doubles the sample size until both sides are at most 1024; 3000 x 1000 stops at
                // 4, near 750 x 250.
                while (bounds.outWidth / opts.inSampleSize > 1024
                        || bounds.outHeight / opts.inSampleSize > 1024)
                    opts.inSampleSize *= 2;
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (b != null) MAIN.post(() -> {
                    if (url.equals(src)) {
                        img.setImageBitmap(b);
                        img.setVisibility(VISIBLE); tv.setVisibility(GONE);
                    }
                });
            } catch (Exception ignored) {}
            finally { if (h != null) h.disconnect(); }
        }
        // O nome fica oculto; a imagem mostra o logo ou o padrão.
        void refresh() {
            Context c = getContext(); String n = name(c), logo = logo(c);
            // The name stays as the content description even though its text is hidden.
            setContentDescription(n); tv.setText(n); tv.setVisibility(GONE);
            // Set before loading so a pending loadLogo result for an older url is ignored.
            src = logo;
            BrandLogo.load(img, logo);
        }
    }
}
