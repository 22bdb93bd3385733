/*
 * Puts a full-screen preparation overlay over an activity while its Home data and images load, and
 * removes it once the tracked work settles or the user picks a recovery option. `begin` creates
 * one `Gate` at a time, stored in `active`. `Probe` executors count each task submitted while that
 * gate is open. The gate's `run` polls those counters on the main thread every 80 ms and turns
 * them into a percentage, a step indicator, a finish or a recovery panel. Worker threads reach the
 * gate through the `TASK` thread-local and update its counters under the gate's own lock.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** Opening preparation overlay shown while the Home data and images load. */
public final class StartupReady {
    /**
     * Gate polling, `finish` callbacks and completion counting are all posted here, so gate state
     * is only changed on the main looper.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set only while a `Probe`-wrapped task runs, so failures and nested submissions from that
     * thread are charged to the gate that started it.
     */
    static final ThreadLocal<Gate> TASK = new ThreadLocal<>();
    /**
     * Keys are weak, so finished activities can be collected; the value is the owner string whose
     * preparation completed.
     */
    static final Map<Activity, String> PREPARED = new WeakHashMap<>();
    /**
     * At most one gate is open at a time; it is only read and replaced from main-thread entry
     * points.
     */
    static Gate active;
    /**
     * Overall limit for a preparation, and a separate limit for the image-only phase after all
     * data tasks are done.
     */
    static long timeoutMs = 45_000L, imageTimeoutMs = 12_000L;
    private StartupReady() {}
    /**
     * Walks from the concrete class up through each superclass and reads the first declared field
     * with this name. Returns null when none exists, or when reading throws anything other than
     * `NoSuchFieldException`.
     */
    static Object field(Object o, String n) {
        try { for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException ignored) {} }
        catch (Exception ignored) {}
        return null;
    }
    /**
     * Builds `token|viewer` from `api.session.token` plus the `Premium.viewerId` result. With no
     * token it is empty, which tells `begin` to do nothing; a failed viewer lookup leaves the
     * viewer part empty.
     */
    static String owner(Activity a) {
        Object api = field(a, "api"), s = api == null ? null : field(api, "session"), t = s == null ? null : field(s, "token");
        if (t == null) return "";
        String viewer = "";
        try { Method m = Class.forName("com.rennozo.five.Premium").getDeclaredMethod("viewerId", Context.class, api.getClass()); m.setAccessible(true); viewer = String.valueOf(m.invoke(null, a, api)); }
        catch (Exception ignored) {}
        return t + "|" + viewer;
    }
    /**
     * Any missing or non-Integer field reads as generation 0.
     */
    static int generation(Activity a) { Object g = field(a, "generation"); return g instanceof Integer ? (Integer) g : 0; }
    /**
     * A gate stays valid only while it is still `active`, not closed, and its activity is not
     * finishing. The owner and generation it captured must also still match, so a logout or a
     * bumped generation invalidates it on the next poll.
     */
    static boolean valid(Gate g) { return g != null && active == g && !g.closed && !g.activity.isFinishing() && g.owner.equals(owner(g.activity)) && g.generation == generation(g.activity); }
    public static void begin(Activity a) {
        String owner = owner(a);
        if (owner.length() == 0) return;
        // An already running, still valid gate for the same activity is kept rather than
        // restarted.
        if (active != null && active.activity == a && valid(active)) return;
        // Any stale gate for this activity is removed before the prepared check, so a repeat call
        // never leaves an old overlay up.
        cancel(a);
        if (owner.equals(PREPARED.get(a))) return; // already prepared for this owner
        // Here `active` can only belong to another activity, and it is closed so the single-gate
        // rule holds.
        if (active != null) close(active);
        SectionReady.clear();
        active = new Gate(a, owner);
        // The overlay is attached before the first poll is posted, so `run` always has views to
        // paint into.
        active.show(); SectionReady.warm(a); MAIN.post(active);
    }
    public static void cancel(Activity a) { if (active != null && active.activity == a) close(active); }
    /**
     * Leaving for any section other than the two home names drops the overlay for that activity.
     */
    public static void route(Activity a, String s) { if (!"home".equals(s) && !"Início".equals(s)) cancel(a); }
    /**
     * Returns true so the caller treats back as consumed, even when the recovery panel is already
     * showing and `recovery` does nothing.
     */
    public static boolean back(Activity a) { if (active != null && active.activity == a) { active.recovery("Você pausou a preparação. Escolha como deseja continuar."); return true; } return false; }
    static void close(Gate g) {
        // Setting `closed` first turns pending completion posts and later `paint` calls into
        // no-ops. Both the poll and the finish callbacks are removed.
        g.closed = true; MAIN.removeCallbacks(g); MAIN.removeCallbacks(g.finish);
        if (g.overlay.getParent() instanceof ViewGroup) ((ViewGroup) g.overlay.getParent()).removeView(g.overlay);
        // Restores the accessibility and focus settings saved in the constructor before `show`
        // replaced them.
        if (g.body != null) g.body.setImportantForAccessibility(g.accessibility);
        if (g.body instanceof ViewGroup) ((ViewGroup) g.body).setDescendantFocusability(g.focusability);
        if (active == g) active = null;
    }
    public static ExecutorService wrapData(ExecutorService e) { return wrap(e, false); }
    public static ExecutorService wrapArt(ExecutorService e) { return wrap(e, true); }
    public static ExecutorService wrap(ExecutorService e, boolean art) { return new Probe(e, art); }
    /**
     * Counts only on a thread running a tracked task. Failures after the user continued, or after
     * close, are ignored.
     */
    public static void failed(Throwable ignored) { Gate g = TASK.get(); if (g != null) synchronized (g) { if (!g.continued && !g.closed) g.failures++; } }
    /**
     * Unwraps reflective invocation failures so the caller sees the real cause and the gate counts
     * it. Other exceptions from `SectionReady.call` pass through uncounted.
     */
    public static Object call(Object o, String m, Map a, Object r) throws Exception {
        try { return SectionReady.call(o, m, a, r); }
        catch (InvocationTargetException e) { Throwable t = e.getCause(); failed(t); if (t instanceof Exception) throw (Exception) t; if (t instanceof Error) throw (Error) t; throw new RuntimeException(t); }
    }
    public static void imageResult(ImageView img, Bitmap b) {
        Gate g = active; View v = img;
        // A null bitmap counts as a failure only if the `ImageView` sits inside the activity's
        // body tree, found by walking up its parents.
        if (b == null && valid(g) && !g.continued) while (v != null) {
            if (v == g.body) { synchronized (g) { g.failures++; } break; }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
    }
    /** Counts tasks submitted while a gate is open so the overlay can track their completion. */
    static final class Probe extends AbstractExecutorService {
        /**
         * `art` selects whether tasks are charged to the image counters or the data counters.
         */
        final ExecutorService delegate; final boolean art;
        Probe(ExecutorService d, boolean a) { delegate = d; art = a; }
        @Override public void execute(final Runnable command) {
            // The thread-local is preferred, so work queued from inside a tracked task follows its
            // gate; otherwise the current `active` gate is used.
            Gate started = TASK.get(); if (started == null) started = active;
            final Gate g = started;
            // Once a gate has ended, failed or been continued, new work runs untracked.
            if (g == null || g.closed || g.continued || g.failed) { delegate.execute(command); return; }
            // The started count rises before submission, so `run` sees pending work at once.
            // Updating `changed` restarts the 350 ms quiet window.
            synchronized (g) { if (art) g.artStarted++; else g.started++; g.changed = SystemClock.uptimeMillis(); }
            // The wrapper restores the caller's previous `TASK` value. It posts the done increment
            // even when the task throws, so started and done stay balanced; a rejected submission
            // counts as done plus a failure before being rethrown.
            try { delegate.execute(new Runnable() { public void run() {
                Gate old = TASK.get(); TASK.set(g);
                try { command.run(); } catch (RuntimeException e) { failed(e); throw e; }
                finally { TASK.set(old); MAIN.post(new Runnable() { public void run() { synchronized (g) { if (art) g.artDone++; else g.done++; g.changed = SystemClock.uptimeMillis(); } } }); }
            } }); }
            catch (RejectedExecutionException e) { synchronized (g) { if (art) g.artDone++; else g.done++; g.failures++; } throw e; }
        }
        /**
         * The lifecycle methods forward to the delegate; `submit` and `invokeAll` from
         * `AbstractExecutorService` all route through `execute`.
         */
        @Override public boolean awaitTermination(long t, TimeUnit u) throws InterruptedException { return delegate.awaitTermination(t, u); }
        @Override public boolean isShutdown() { return delegate.isShutdown(); }
        @Override public boolean isTerminated() { return delegate.isTerminated(); }
        @Override public void shutdown() { delegate.shutdown(); }
        @Override public List<Runnable> shutdownNow() { return delegate.shutdownNow(); }
    }
    /**
     * Holds the overlay views and progress counters, and is itself the runnable posted to `MAIN`
     * for each poll.
     */
    static final class Gate implements Runnable {
        final Activity activity; final String owner; final int generation; final long began = SystemClock.uptimeMillis(); final float uiScale;
        final View body, focus; final int accessibility, focusability; final FrameLayout overlay;
        final LinearLayout card, recovery; final ProgressBar bar; final TextView percent, status;
        final TextView[] steps = new TextView[4]; final ImageView[] stepIcons = new ImageView[4]; final View[] links = new View[3];
        /**
         * `value` is the highest percentage shown so far. `artWait` is when the image-only wait
         * began, or 0 when not waiting. `changed` is the uptime of the last counter change.
         */
        int value; int started, done, artStarted, artDone, failures; long artWait; long changed = began;
        boolean continued, failed, closed, finishing;
        Gate(Activity a, String owner) {
            // Scales the UI to short screens: for example 360 dp tall gives (360 - 32) / 580 ≈
            // 0.566, 300 dp clamps to 0.55, and 640 dp clamps to 1.
            activity = a; uiScale = Math.min(1f, Math.max(.55f, (a.getResources().getDisplayMetrics().heightPixels / a.getResources().getDisplayMetrics().density - 32f) / 580f)); this.owner = owner; generation = generation(a); Object b = field(a, "body"); body = b instanceof View ? (View) b : null;
            // The body's current settings are saved here so `close` can put them back, and the
            // current focus is saved so `finish` can return to it.
            accessibility = body == null ? 0 : body.getImportantForAccessibility(); focusability = body instanceof ViewGroup ? ((ViewGroup) body).getDescendantFocusability() : 0; focus = a.getCurrentFocus();
            // Clickable and focusable so touches and key focus stop at the overlay instead of
            // reaching the content beneath.
            overlay = new FrameLayout(a); overlay.setTag("rennozo-home-ready"); overlay.setBackground(background(0xFF080E19, 0xFF152B36, 0)); overlay.setClickable(true); overlay.setFocusable(true); overlay.setFocusableInTouchMode(true);
            ScrollView scroll = new ScrollView(a); scroll.setFillViewport(true); overlay.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout root = new LinearLayout(a); root.setGravity(17); root.setOrientation(1); int pad = px(a, 20); root.setPadding(pad, pad, pad, pad); scroll.addView(root, new FrameLayout.LayoutParams(-1, -1));
            // The card is at most 660 scaled dp wide, or the screen width minus both paddings if
            // that is smaller.
            card = new LinearLayout(a); card.setOrientation(1); card.setGravity(1); int width = Math.min(px(a, 660), a.getResources().getDisplayMetrics().widthPixels - pad * 2); root.addView(card, new LinearLayout.LayoutParams(width, -2));
            // The icon is added only when a drawable with that name exists in the package.
            ImageView icon = new ImageView(a); int iconId = a.getResources().getIdentifier("rennozo_icon", "drawable", a.getPackageName()); if (iconId != 0) { icon.setImageResource(iconId); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); card.addView(icon, new LinearLayout.LayoutParams(px(a, 64), px(a, 64))); }
            text(card, "rennoZo Five", 25, 0xFFF1F7FB, 14, true); text(card, "SEU ENTRETENIMENTO, DO SEU JEITO", 10, 0xFF9DB4C3, 4, false); text(card, "Preparando sua experiência", a.getResources().getDisplayMetrics().widthPixels < 600 ? 23 : 29, 0xFFF2F7FC, 26, true); text(card, "Organizando seu conteúdo e deixando tudo no lugar.", 13, 0xFFACBDCC, 8, false);
            LinearLayout prow = new LinearLayout(a); prow.setGravity(16); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, px(a, 40)); pp.topMargin = px(a, 24); card.addView(prow, pp);
            // Layer ids let the `ProgressBar` find its track and fill; the fill is a
            // `ClipDrawable` revealed horizontally from the left as progress grows.
            bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); LayerDrawable d = new LayerDrawable(new Drawable[]{background(0xFF2A3A4C, 0xFF2A3A4C, 8), new ClipDrawable(background(0xFF88D8C6, 0xFFA6EBD8, 8), 3, 1)}); d.setId(0, android.R.id.background); d.setId(1, android.R.id.progress); bar.setProgressDrawable(d); prow.addView(bar, new LinearLayout.LayoutParams(0, px(a, 8), 1));
            percent = new TextView(a); percent.setTextColor(0xFFF5FAFC); percent.setTextSize(23f * uiScale); percent.setGravity(5); prow.addView(percent, new LinearLayout.LayoutParams(px(a, 62), -2)); status = text(card, "Inicializando seu acesso…", 13, 0xFFB6C8D8, 12, false);
            // Cards narrower than 450 scaled dp use smaller step icons, labels and connectors.
            LinearLayout timeline = new LinearLayout(a); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = px(a, 24); card.addView(timeline, tp); boolean compact = width < px(a, 450); int iconSize = compact ? 42 : 60; String[] labels = {"Inicializando", "Carregando dados", "Configurando", "Pronto"};
            for (int i = 0; i < 4; i++) { LinearLayout col = new LinearLayout(a); col.setOrientation(1); col.setGravity(1); timeline.addView(col, new LinearLayout.LayoutParams(0, -2, 1)); stepIcons[i] = new ImageView(a); stepIcons[i].setScaleType(ImageView.ScaleType.FIT_CENTER); stepIcons[i].setTag("ready-icon-" + i); col.addView(stepIcons[i], new LinearLayout.LayoutParams(px(a, iconSize), px(a, iconSize))); steps[i] = new TextView(a); steps[i].setText(labels[i]); steps[i].setTextSize((compact ? 10 : 13) * uiScale); steps[i].setTextColor(0xFF74899B); steps[i].setGravity(17); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = px(a, 10); col.addView(steps[i], lp);
            // Three connectors sit between the four steps, pushed down by half the icon size to
            // line up with the icon centres.
            if (i < 3) { links[i] = new View(a); LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(px(a, compact ? 8 : 24), px(a, 2)); line.topMargin = px(a, iconSize / 2); timeline.addView(links[i], line); } }
            recovery = new LinearLayout(a); recovery.setOrientation(1); recovery.setPadding(pad, pad, pad, pad); recovery.setBackground(background(0xFF152333, 0xFF152333, 14)); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = px(a, 20); card.addView(recovery, rp); recovery.setVisibility(View.GONE);
            text(card, "A preparação acompanha os dados e as imagens principais da sua Home.", 10, 0xFF758B9E, 24, false);
            // Starts at 2% with the first step active.
            paint(2, 0, "Inicializando seu acesso…");
        }
        /**
         * Sits on the decor view above all content. While it shows, the body is hidden from
         * accessibility services and its descendants cannot take focus.
         */
        void show() { ((FrameLayout) activity.getWindow().getDecorView()).addView(overlay, new FrameLayout.LayoutParams(-1, -1)); if (body != null) body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); if (body instanceof ViewGroup) ((ViewGroup) body).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); overlay.requestFocus(); }
        void paint(int p, int s, String msg) {
            // After close or failure nothing repaints. After continuing, only the 100% frame is
            // allowed.
            if (closed || failed || continued && p < 100) return;
            // Progress never goes backwards: a lower `p` keeps the old value, and anything above
            // 100 is clamped.
            value = Math.max(value, Math.min(p, 100)); bar.setProgress(value); percent.setText(value + "%"); percent.setContentDescription("Preparação " + value + " por cento"); status.setText(msg);
            // Steps before `s` are complete, `s` is active and later ones are idle. Each icon's
            // tag caches its state, so an asset is decoded only when the state changes; the
            // initial tag never matches, so the first paint loads every icon. A missing asset
            // still updates the tag.
            for (int i = 0; i < 4; i++) { String state = i < s ? "complete" : i == s ? "active" : "idle"; steps[i].setTextColor(i <= s ? 0xFFE2EDF5 : 0xFF7E90A2); if (!state.equals(stepIcons[i].getTag())) { try { InputStream in = activity.getAssets().open("startup/" + new String[]{"gear", "cloud", "database", "check"}[i] + "-" + state + ".png"); try { stepIcons[i].setImageBitmap(BitmapFactory.decodeStream(in)); } finally { in.close(); } } catch (IOException ignored) {} stepIcons[i].setTag(state); } if (i < 3) links[i].setBackgroundColor(i < s ? 0xFF91A7B6 : 0xFF324556); }
        }
        @Override public void run() {
            // Counters are copied under the gate lock, because worker threads and posted
            // completions change them.
            if (!valid(this)) { close(this); return; } if (failed || continued) return; long now = SystemClock.uptimeMillis(); int w, d, aw, ad, f; synchronized (this) { w = started; d = done; aw = artStarted; ad = artDone; f = failures; }
            // Failures trigger recovery only after every started data task is done.
            if (f > 0 && d >= w) { recovery("Alguns dados ou imagens não responderam. Tente novamente ou entre com o que já está disponível."); return; }
            if (now - began >= timeoutMs) { recovery("A preparação demorou mais que o esperado. Você pode tentar novamente ou usar os dados disponíveis."); return; }
            // Data phase maps to 10–65%: with 2 of 4 tasks done, 10 + 2 * 55 / 4 = 37. The image
            // phase maps to 70–94%: 3 of 5 gives 84, and it times out after `imageTimeoutMs`.
            // Finishing waits 350 ms without changes and 400 ms since start.
            if (d < w) { artWait = 0; paint(10 + d * 55 / Math.max(1, w), 1, "Organizando seu conteúdo · " + d + "/" + w); }
            else if (ad < aw) { if (artWait == 0) artWait = now; if (now - artWait > imageTimeoutMs) { recovery("As imagens demoraram a responder. Tente novamente ou entre com os dados carregados."); return; } paint(70 + ad * 24 / Math.max(1, aw), 2, "Preparando imagens · " + ad + "/" + aw); }
            else if (now - changed >= 350 && now - began >= 400) { finishing = true; paint(100, 3, "Tudo pronto. Bom entretenimento!"); MAIN.postDelayed(finish, 180); return; }
            // Polls again in 80 ms unless a branch above has returned.
            MAIN.postDelayed(this, 80);
        }
        final Runnable finish = new Runnable() { public void run() {
            // The owner is recorded only for a normal finish, so a later `begin` for the same
            // owner skips the overlay. Choosing available data leaves it unrecorded, so the next
            // `begin` prepares again.
            if (!valid(Gate.this) || failed) return; if (!continued) { PREPARED.put(activity, owner); NavigationReady.capture(activity); }
            // Focus goes back to the view that held it before, if still shown, otherwise to the
            // body.
            close(Gate.this); View n = Gate.this.focus != null && Gate.this.focus.isShown() ? Gate.this.focus : body; if (n != null) n.requestFocus(); } };
        void recovery(String text) {
            // Setting `failed` stops polling, blocks further painting and makes a second call do
            // nothing.
            if (closed || continued || failed) return; failed = true; MAIN.removeCallbacks(this); MAIN.removeCallbacks(finish); status.setText("Preparação pausada"); recovery.setVisibility(View.VISIBLE); recovery.removeAllViews(); text(recovery, "Precisamos de mais um instante", 17, 0xFFF1F7FC, 0, true); text(recovery, text, 13, 0xFFB7C8D6, 8, false);
            // Retry clears the prepared mark and bumps the activity's generation, which
            // invalidates any gate tied to the old one, then calls `home()`. If that reflection
            // fails, a fresh gate is opened straight into recovery.
            Button retry = button("Tentar novamente", new View.OnClickListener() { public void onClick(View v) { PREPARED.remove(activity); close(Gate.this); try { Field gf = activity.getClass().getDeclaredField("generation"); gf.setAccessible(true); gf.setInt(activity, gf.getInt(activity) + 1); Method h = activity.getClass().getDeclaredMethod("home"); h.setAccessible(true); h.invoke(activity); } catch (Exception error) { begin(activity); if (active != null) active.recovery("Não foi possível reiniciar a preparação. Tente abrir novamente o aplicativo."); } } });
            // `failed` is cleared so `finish` passes its guard; `continued` lets `paint` show 100%
            // but keeps the owner out of `PREPARED`.
            button("Usar dados disponíveis", new View.OnClickListener() { public void onClick(View v) { continued = true; failed = false; finish.run(); } });
            // Opens the access chooser through `access.choosePage()` when possible, otherwise
            // falls back to the activity's back handling.
            button("Trocar acesso", new View.OnClickListener() { public void onClick(View v) { close(Gate.this); Object access = field(activity, "access"); if (access != null) try { Method choose = access.getClass().getDeclaredMethod("choosePage"); choose.setAccessible(true); choose.invoke(access); return; } catch (Exception ignored) {} activity.onBackPressed(); } });
            // Retry takes focus so key and D-pad users land on an action.
            retry.requestFocus();
        }
        /**
         * Button height is the larger of 44 unscaled dp and 42 scaled dp, so it never drops below
         * 44 dp. Focus swaps in a light background with dark text.
         */
        Button button(String text, View.OnClickListener click) { Button b = new Button(activity); b.setText(text); b.setTextSize(13f * uiScale); b.setAllCaps(false); b.setTextColor(0xFFE7F3F7); b.setPadding(px(activity, 12), 0, px(activity, 12), 0); b.setBackground(background(0xFF233D4C, 0xFF233D4C, 8)); b.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean focused) { view.setBackground(background(focused ? 0xFF85D6C4 : 0xFF233D4C, focused ? 0xFFA4EAD6 : 0xFF233D4C, 8)); ((Button) view).setTextColor(focused ? 0xFF0A2624 : 0xFFE7F3F7); } }); b.setOnClickListener(click); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(StartupReady.px(activity, 44), px(activity, 42))); lp.topMargin = px(activity, 10); recovery.addView(b, lp); return b; }
        /**
         * Applies `uiScale` on top of density, unlike the outer static `px`.
         */
        int px(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density * uiScale); }
        TextView text(LinearLayout parent, String value, int size, int color, int spacing, boolean strong) { TextView v = new TextView(activity); v.setText(value); v.setTextSize(size * uiScale); v.setTextColor(color); v.setGravity(17); if (strong) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = px(activity, spacing); parent.addView(v, lp); return v; }
    }
    /**
     * Draws a vertical gradient from `top` to `bottom`; the radius is used as raw pixels.
     */
    static GradientDrawable background(int top, int bottom, int radius) { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom}); d.setCornerRadius(radius); return d; }
    /**
     * Converts density-independent pixels with no `uiScale`, as used for the card and minimum
     * button sizes.
     */
    static int px(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
}
