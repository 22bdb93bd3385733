/*
 * Loads catalogue lists for a screen activity on two worker threads and reaches the screen's
 * methods by name through SectionReady.invoke and SectionReady.field. open() reads the activity's
 * "generation" and shows a loading message. A worker then loads the novelas list and the full list
 * through load(), precomputes channel or FlixSchedule data, and posts drawLive or drawCatalogue to
 * the main thread. valid() is checked before every stage, so work for an older generation, another
 * identity or a dead activity is abandoned. load() shares one FutureTask per activity and key
 * among concurrent callers, and channels() keeps the most recent projection.
 */
package com.rennozo.five;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/** Loads catalogue sections off the main thread and hands results to the screen. */
public final class CatalogReady {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * In-flight retrievals per activity, keyed by identity, kind and flag. WeakHashMap is not
     * thread-safe, so every access here is inside synchronized (loads).
     */
    static final Map<Activity, Map<String, FutureTask<List>>> loads =
            new WeakHashMap<>();
    /**
     * The source is held weakly so this cache does not keep a list alive. It is compared by
     * reference in channels().
     */
    static WeakReference<List> channelSource = new WeakReference<>(null);
    static List channelRows;
    static boolean serverOrder;

    /** Coalesces the original retrieval for one activity. */
    @SuppressWarnings("unchecked")
    public static List load(Activity activity, String kind, boolean novelas)
            throws Exception {
        // Example: identity "p1", kind "vod", novelas true gives "p1:vod:true".
        String key = SectionReady.identity(activity) + ":" + kind + ":" + novelas;
        FutureTask<List> task;
        synchronized (loads) {
            Map<String, FutureTask<List>> activityLoads = loads.get(activity);
            if (activityLoads == null) {
                activityLoads = new HashMap<>();
                loads.put(activity, activityLoads);
            }
            task = activityLoads.get(key);
            if (task == null) {
                task = new FutureTask<>((Callable<List>) () ->
                        (List) SectionReady.invoke(activity, "loadOriginal",
                                kind, novelas));
                activityLoads.put(key, task);
            }
        }
        try {
            // The first caller runs the callable. A concurrent caller's run() does nothing because
            // the task is already running, and its get() blocks until the first caller's result is
            // ready.
            task.run();
            return task.get();
        } catch (ExecutionException e) {
            // Reflection wraps failures in InvocationTargetException, so the layers are peeled off
            // and the screen's own exception is rethrown.
            Throwable cause = e.getCause();
            while (cause instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) cause).getCause();
            }
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } finally {
            // The entry is removed only if it is still this task, so a newer task under the same
            // key survives. Finished results are not cached; the next call starts a fresh
            // retrieval.
            synchronized (loads) {
                Map<String, FutureTask<List>> activityLoads = loads.get(activity);
                if (activityLoads != null && activityLoads.get(key) == task) {
                    activityLoads.remove(key);
                    if (activityLoads.isEmpty()) loads.remove(activity);
                }
            }
        }
    }

    /** Builds the channel projection once for the current source. */
    public static synchronized List channels(List source) {
        // Cached rows are reused only for the same list instance with the same server-order flag.
        // Switching ChannelMode.server rebuilds them. Synchronization keeps the three cache fields
        // consistent with each other.
        boolean server = ChannelMode.server();
        if (channelSource.get() == source && channelRows != null
                && serverOrder == server) return channelRows;
        List rows = ChannelMode.channels(source);
        channelSource = new WeakReference<>(source);
        channelRows = rows;
        serverOrder = server;
        return rows;
    }

    /**
     * generation must equal the activity's current "generation" field, and identity must match
     * SectionReady.identity, for later stages to continue.
     */
    static boolean valid(Activity activity, int generation, String identity) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && identity.equals(SectionReady.identity(activity))
                && Integer.valueOf(generation)
                .equals(SectionReady.field(activity, "generation"));
    }

    /** Starts retrieval and derived work before switching the catalogue view. */
    public static boolean open(Activity activity, String kind, boolean novelas) {
        String identity = SectionReady.identity(activity);
        final int generation;
        try {
            generation = ((Number) SectionReady.field(
                    activity, "generation")).intValue();
            SectionReady.invoke(activity, "loading", "Carregando "
                    + (kind.equals("live") ? "canais"
                    : novelas ? "novelas"
                    : kind.equals("vod") ? "filmes" : "séries") + "…");
        } catch (Exception ignored) {
            // If the generation cannot be read or the loading message cannot be shown, nothing is
            // scheduled and the caller gets false.
            return false;
        }
        try {
            workers.execute(() -> {
                if (!valid(activity, generation, identity)) return;
                try {
                    // The novelas list loads before the full list. Both go through load(), so a
                    // second open() for the same keys shares these retrievals.
                    List revealed = load(activity, kind, true);
                    if (!valid(activity, generation, identity)) return;
                    List all = load(activity, kind, false);
                    if (!valid(activity, generation, identity)) return;
                    // Channel and schedule data are built here on the worker, before the
                    // main-thread draw.
                    if (kind.equals("live")) {
                        channels(all);
                    } else {
                        FlixSchedule.catalog(all);
                    }
                    MAIN.post(() -> {
                        if (!valid(activity, generation, identity)) return;
                        try {
                            if (kind.equals("live")) {
                                SectionReady.invoke(activity, "drawLive",
                                        revealed, all);
                            } else {
                                SectionReady.invoke(activity, "drawCatalogue",
                                        kind, novelas, revealed, all);
                            }
                        } catch (Exception e) {
                            // A failure while drawing is reported on the main thread without
                            // another post.
                            error(activity, generation, identity, kind, novelas, e);
                        }
                    });
                } catch (Exception e) {
                    MAIN.post(() -> error(activity, generation, identity,
                            kind, novelas, e));
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            // false tells the caller that the pool refused the task and no load is running.
            return false;
        }
    }

    /**
     * Reports a failure through the screen's "error" method and passes a retry that calls open()
     * again. If that method cannot be invoked, a Toast is shown instead.
     */
    static void error(Activity activity, int generation, String identity,
                      String kind, boolean novelas, Exception exception) {
        if (!valid(activity, generation, identity)) return;
        Throwable cause = exception;
        while (cause instanceof InvocationTargetException) {
            cause = ((InvocationTargetException) cause).getCause();
        }
        // If the unwrapped cause is not an Exception (an Error, or null), the original exception
        // is reported.
        Exception visible = cause instanceof Exception ? (Exception) cause
                : exception;
        try {
            SectionReady.invoke(activity, "error", visible,
                    (Runnable) () -> open(activity, kind, novelas));
        } catch (Exception ignored) {
            Toast.makeText(activity,
                    "Não foi possível carregar. Tente novamente.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
