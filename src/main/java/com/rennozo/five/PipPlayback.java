/*
 * Puts a video activity into picture-in-picture and tracks that state per activity. enter reads
 * the activity's player, root, video and surface fields through LoginNavigation.field. It then
 * hides every root child except the video, records a Session and asks the platform for PiP.
 * changed, stop and resume take that activity's mode changes and lifecycle calls and use keep to
 * decide whether to hold on, restore the hidden views or finish. Player and helper methods are
 * reached by reflection, so a missing member yields null rather than an error.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.reflect.Method;

public final class PipPlayback {
    /**
     * Weak keys let a discarded activity's session be dropped without a cleanup call; each
     * activity has at most one session.
     */
    private static final java.util.Map<Activity, Session> sessions = new java.util.WeakHashMap<>();
    /**
     * Main-thread handler for the delayed checks, which touch views and finish activities.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * State of one PiP request. playing records whether the player was set to play at request
     * time. entering stays true until a mode change is reported or the 3500 ms check runs. stopped
     * records that stop was called while the session was alive.
     */
    private static final class Session {
        final Object player; final boolean playing; boolean entering = true; boolean inPip; boolean stopped;
        final long requested = SystemClock.uptimeMillis();
        /**
         * Views hidden for PiP, with their previous visibility. Identity keys mean views are
         * matched by reference, not by equals.
         */
        final java.util.Map<View, Integer> hidden = new java.util.IdentityHashMap<>();
        Session(Object player) { this.player = player; playing = Boolean.TRUE.equals(PipPlayback.call(player, "getPlayWhenReady")); }
    }

    /**
     * Finds a method by name and argument count only, walking from the runtime class up through
     * its superclasses, and returns the result of the first call that succeeds. Failures are
     * swallowed and the search moves on. A null result can mean no target, no match, a failed
     * call, or a void or null return.
     */
    static Object call(Object target, String name, Object... args) {
        if (target == null) return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (Exception ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * Calls the static PlaybackTools method of that name that takes an Activity; any lookup or
     * call failure gives null.
     */
    static Object tools(String method, Activity activity) {
        try {
            Method found = Class.forName("com.rennozo.five.PlaybackTools").getDeclaredMethod(method, Activity.class);
            found.setAccessible(true); return found.invoke(null, activity);
        } catch (Exception ignored) { return null; }
    }

    /**
     * PiP mode exists only from API 26, so older devices always report false here.
     */
    static boolean actual(Activity activity) {
        return Build.VERSION.SDK_INT >= 26 && activity.isInPictureInPictureMode();
    }

    static void restore(Session session) {
        if (session == null) return;
        for (java.util.Map.Entry<View, Integer> original : session.hidden.entrySet()) {
            original.getKey().setVisibility(original.getValue());
        }
    }

    public static void enter(final Activity activity) {
        if (Build.VERSION.SDK_INT < 26 || !Boolean.TRUE.equals(tools("pipAvailable", activity))) {
            Toast.makeText(activity, "Este aparelho não oferece janela flutuante para vídeo.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A second request is ignored while a session exists.
        if (sessions.containsKey(activity)) return;
        tools("restore", activity);
        Object player = LoginNavigation.field(activity, "player");
        if (player == null) {
            Toast.makeText(activity, "Aguarde o vídeo começar.", Toast.LENGTH_SHORT).show();
            return;
        }
        final Session session = new Session(player);
        Object rootValue = LoginNavigation.field(activity, "root");
        Object viewValue = LoginNavigation.field(activity, "video");
        // Every root child other than the video view is hidden, and its old visibility is saved.
        // If root is not a ViewGroup, nothing is hidden.
        if (rootValue instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) rootValue;
            for (int i = 0; i < root.getChildCount(); i++) {
                android.view.View child = root.getChildAt(i);
                if (child != viewValue) {
                    session.hidden.put(child, child.getVisibility());
                    child.setVisibility(android.view.View.GONE);
                }
            }
        }
        // The session is registered before the platform call, so changed, keep, stop and resume
        // see it from the moment PiP is requested. Each failure path below removes it again
        // through cleanup.
        sessions.put(activity, session);
        try {
            // Starts at 16:9 and switches to the on-screen video size when that size can be
            // measured and falls inside the accepted range.
            PictureInPictureParams.Builder params = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
            Object surfaceValue = LoginNavigation.field(activity, "surface");
            android.view.View target = surfaceValue instanceof android.view.View ? (android.view.View) surfaceValue : viewValue instanceof android.view.View ? (android.view.View) viewValue : null;
            Rect source = new Rect();
            if (target != null && target.getGlobalVisibleRect(source) && source.width() > 0 && source.height() > 0) {
                params.setSourceRectHint(source);
                float ratio = source.width() / (float) source.height();
                // Bounds on the ratio the platform accepts for PiP. For example, a 1920x1080 rect
                // gives 1.78 and is used, while a 400x1000 rect gives 0.40 and keeps 16:9.
                if (ratio >= 0.42F && ratio <= 2.38F) {
                    params.setAspectRatio(new Rational(source.width(), source.height()));
                }
            }
            if (Build.VERSION.SDK_INT >= 31) params.setSeamlessResizeEnabled(true);
            // A false return means the request was refused, so the hidden views are restored right
            // away.
            if (!activity.enterPictureInPictureMode(params.build())) {
                cleanup(activity);
                Toast.makeText(activity, "Não foi possível abrir a janela flutuante.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Fallback after 3500 ms. If the session is still current but PiP was never reported,
            // it is dropped, and the activity finishes if stop arrived in the meantime. Otherwise
            // only entering is cleared.
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    if (sessions.get(activity) != session) return;
                    if (!actual(activity) && !session.inPip) {
                        session.entering = false;
                        if (session.stopped) {
                            cleanup(activity); activity.finish();
                        } else cleanup(activity);
                    } else session.entering = false;
                }
            }, 3500);
        } catch (RuntimeException error) {
            cleanup(activity);
            Toast.makeText(activity, "A janela flutuante está indisponível neste aparelho.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True while in PiP, while a mode change has reported PiP, or during the first 3500 ms after
     * the request while still entering. For example, stop arriving 1,000 ms after enter keeps the
     * activity instead of finishing it.
     */
    public static boolean keep(Activity activity) {
        Session session = sessions.get(activity);
        return session != null && (actual(activity) || session.inPip || (session.entering && SystemClock.uptimeMillis() - session.requested < 3500));
    }

    /**
     * Returns false when there is no session. Returns true when keep still holds, or when a player
     * is still present after the views are restored and showControls is called.
     */
    public static boolean resume(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null) return false;
        session.stopped = false;
        if (keep(activity)) return true;
        cleanup(activity); call(activity, "showControls");
        return LoginNavigation.field(activity, "player") != null;
    }

    public static void changed(final Activity activity, boolean inPip) {
        final Session session = sessions.get(activity);
        if (session == null) return;
        // Any reported change ends the entering phase, so from here keep relies only on inPip and
        // the platform state.
        session.entering = false; session.inPip = inPip;
        if (inPip) {
            Object viewValue = LoginNavigation.field(activity, "video");
            if (viewValue instanceof android.view.View) {
                ((android.view.View) viewValue).requestLayout();
                ((android.view.View) viewValue).invalidate();
            }
            // Restarts playback only when it was playing at entry, the activity still holds the
            // same player, and that player has since paused.
            if (session.playing && session.player == LoginNavigation.field(activity, "player")
                && Boolean.FALSE.equals(call(session.player, "getPlayWhenReady"))) call(session.player, "setPlayWhenReady", true);
        } else if (session.stopped) main.postDelayed(new Runnable() { @Override public void run() {
            if (sessions.get(activity) == session && session.stopped && !session.inPip && !actual(activity)) { cleanup(activity); activity.finish(); }
        }}, 250);
    }

    /**
     * Finishes the activity right away unless keep says the PiP window is still live or still
     * being entered.
     */
    public static void stop(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null) return;
        session.stopped = true;
        if (keep(activity)) return;
        cleanup(activity); activity.finish();
    }

    /**
     * Removes the session before restoring, so a second call restores nothing.
     */
    public static void cleanup(Activity activity) { restore(sessions.remove(activity)); }
}
