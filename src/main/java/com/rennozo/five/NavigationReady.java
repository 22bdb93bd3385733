/*
 * Caches an activity's home screen so it can be shown again without a full rebuild. A State object
 * is kept as a view tag on the body layout and is tied to the activity identity and the selected
 * theme. remember, rows and ninja store data lists and the section object, and capture snapshots
 * the body's child views along with fingerprint strings for history and prefs. home either re-adds
 * the snapshot, rebuilds through the section when prefs changed, or redraws from cached lists; it
 * returns false so the caller can draw normally. Access to the activity and section goes through
 * SectionReady calls by member name, and failures give "", false or nothing.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public final class NavigationReady {
    // View tag key under which the cached home state is kept on the body layout.
    static final int TAG = 0x7e000134;

    /**
     * The history and prefs strings are fingerprints compared later to detect changes; ready is
     * set only by capture.
     */
    static class State {
        List<?> movies;
        List<?> series;
        List<?> categories;
        JSONObject highlights;
        String theme;
        String history;
        String prefs;
        String owner;
        Object ninja;
        boolean ready;
        List<View> views = new ArrayList<>();
    }

    /**
     * Any failure gives "", which still compares equal to a State created under the same failure.
     */
    static String theme(Activity a) {
        try {
            Class<?> c = Class.forName("com.rennozo.five.ThemeOptions");
            return String.valueOf(SectionReady.method(c, "selected", 1).invoke(null, a));
        } catch (Exception e) {
            return "";
        }
    }

    static String history(Activity a) {
        try {
            Object h = SectionReady.field(a, "history");
            // History fingerprint: the read results for "recent" and "favorites", joined with "|".
            return SectionReady.invoke(h, "read", "recent") + "|" + SectionReady.invoke(h, "read", "favorites");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds ProfilePrefs with the first two-parameter constructor found, passing the activity and
     * its api field. The entries are copied into a TreeMap so that toString lists keys in sorted
     * order and can be compared between calls.
     */
    static String prefs(Activity a) {
        try {
            Class<?> c = Class.forName("com.rennozo.five.ProfilePrefs");
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                if (ctor.getParameterTypes().length == 2) {
                    ctor.setAccessible(true);
                    Object p = ctor.newInstance(a, SectionReady.field(a, "api"));
                    SharedPreferences sp = (SharedPreferences) SectionReady.field(p, "prefs");
                    return new TreeMap<>(sp.getAll()).toString();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * A highlights object already cached in the State wins; otherwise it is loaded through
     * HomeHighlights.cached, and any failure gives an empty JSONObject.
     */
    static JSONObject highlights(Activity a, State s) {
        if (s.highlights != null) {
            return s.highlights;
        }
        try {
            Class<?> c = Class.forName("com.rennozo.five.HomeHighlights");
            return (JSONObject) SectionReady.method(c, "cached", 2).invoke(null, a, SectionReady.field(a, "api"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Sets the section's favorite button text from the Boolean returned by the history's
     * favorite(kind, id). It does nothing when the button is not a TextView or the current item is
     * not a JSONObject.
     */
    static void favorite(Object s) {
        try {
            Object button = SectionReady.field(s, "favorite");
            Object meta = SectionReady.field(s, "current");
            if (!(button instanceof TextView) || !(meta instanceof JSONObject)) {
                return;
            }
            Object kind = SectionReady.field(s, "currentKind");
            Class<?> c = Class.forName("com.rennozo.five.Content");
            Object id = SectionReady.method(c, "id", 2).invoke(null, meta, kind);
            boolean added = Boolean.TRUE.equals(SectionReady.invoke(SectionReady.field(s, "history"), "favorite", kind, id));
            ((TextView) button).setText(added ? "♥ Na minha lista" : "♡ Minha lista");
        } catch (Exception e) {
        }
    }

    static State state(Activity a) {
        Object body = SectionReady.field(a, "body");
        if (body instanceof View && ((View) body).getTag(TAG) instanceof State) {
            return (State) ((View) body).getTag(TAG);
        }
        return null;
    }

    /**
     * A new State replaces the old one whenever the identity or theme differs, so data cached
     * under another identity or theme is never reused. The FrameLayout cast throws for any other
     * body type, and the public callers catch that.
     */
    static State create(Activity a) {
        FrameLayout body = (FrameLayout) SectionReady.field(a, "body");
        State s = state(a);
        if (s == null || !SectionReady.identity(a).equals(s.owner) || !theme(a).equals(s.theme)) {
            s = new State();
            s.owner = SectionReady.identity(a);
            s.theme = theme(a);
            body.setTag(TAG, s);
        }
        return s;
    }

    public static void remember(Activity a, List<?> movies, List<?> series, List<?> categories) {
        try {
            State s = create(a);
            s.movies = movies;
            s.series = series;
            s.categories = categories;
            s.highlights = (JSONObject) SectionReady.field(a, "homeHighlights");
        } catch (Exception ignored) {
        }
    }

    public static void rows(Object s, List<?> movies, List<?> series) {
        try {
            Activity a = (Activity) SectionReady.field(s, "activity");
            State st = create(a);
            st.movies = movies;
            st.series = series;
        } catch (Exception ignored) {
        }
    }

    /**
     * When a snapshot already exists, it is retaken so that it matches the body as it is now.
     */
    public static void ninja(Object s) {
        try {
            Activity a = (Activity) SectionReady.field(s, "activity");
            State st = create(a);
            st.ninja = s;
            if (st.ready) {
                capture(a);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Children are recorded in their current order, and highlights are fetched only if not already
     * cached. ready is set last, so an exception part-way leaves it unchanged.
     */
    public static void capture(Activity a) {
        try {
            FrameLayout body = (FrameLayout) SectionReady.field(a, "body");
            State s = create(a);
            s.views.clear();
            for (int i = 0; i < body.getChildCount(); i++) {
                s.views.add(body.getChildAt(i));
            }
            s.history = history(a);
            s.prefs = prefs(a);
            if (s.highlights == null) {
                s.highlights = highlights(a, s);
            }
            s.ready = true;
        } catch (Exception ignored) {
        }
    }

    public static boolean home(Activity a) {
        try {
            State s = state(a);
            // Restoring needs a ready cache with the same identity and theme, and a
            // StartupReady.PREPARED entry for this activity equal to StartupReady.owner(a).
            if (s == null || !s.ready || !s.owner.equals(SectionReady.identity(a)) || !s.theme.equals(theme(a)) || !StartupReady.owner(a).equals(StartupReady.PREPARED.get(a))) {
                return false;
            }
            FrameLayout body = (FrameLayout) SectionReady.field(a, "body");
            if (s.ninja != null && !s.views.isEmpty()) {
                // The section takes the activity's current generation before it is reused.
                SectionReady.set(s.ninja, "generation", SectionReady.field(a, "generation"));
                // Changed prefs force a rebuild through the section's build, followed by a fresh
                // capture; without cached lists this cannot happen and home gives up.
                if (!prefs(a).equals(s.prefs)) {
                    if (s.movies == null || s.series == null) {
                        return false;
                    }
                    SectionReady.invoke(s.ninja, "build", s.movies, s.series, highlights(a, s));
                    capture(a);
                    SectionReady.invoke(s.ninja, "start");
                    LocalWeather.attach(s.ninja);
                    return true;
                }
                // The body is emptied first because addView throws for a view that still has a
                // parent, and the snapshot views are usually the body's current children.
                body.removeAllViews();
                for (View v : s.views) {
                    AccessPremium.detach(v);
                    body.addView(v);
                }
                // Catalog rows are redrawn only when the section has a recentRows ViewGroup and
                // both lists are cached, but the fingerprint is updated either way.
                if (!history(a).equals(s.history)) {
                    if (SectionReady.field(s.ninja, "recentRows") instanceof ViewGroup && s.movies != null && s.series != null) {
                        SectionReady.invoke(s.ninja, "catalogRows", s.movies, s.series);
                    }
                    s.history = history(a);
                }
                favorite(s.ninja);
                SectionReady.invoke(s.ninja, "updateClock");
                SectionReady.invoke(s.ninja, "start");
                LocalWeather.attach(s.ninja);
                return true;
            }
            if (s.movies == null || s.series == null || s.categories == null) {
                // Without cached lists, reuse the captured views only if history and prefs are unchanged.
                if (s.history.equals(history(a)) && prefs(a).equals(s.prefs) && !s.views.isEmpty()) {
                    body.removeAllViews();
                    for (View v : s.views) { AccessPremium.detach(v); body.addView(v); }
                    return true;
                }
                return false;
            }
            // Fallback without a section: a full drawHome from the cached lists and highlights,
            // then a new snapshot.
            SectionReady.set(a, "homeHighlights", s.highlights);
            SectionReady.invoke(a, "drawHome", s.movies, s.series, s.categories);
            capture(a);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Not wrapped in try, so a failure in the PREPARED or cache resets propagates to the caller.
     */
    public static void clear(Activity a) {
        Object body = SectionReady.field(a, "body");
        if (body instanceof View) {
            ((View) body).setTag(TAG, null);
        }
        StartupReady.PREPARED.remove(a);
        SectionReady.clear();
        LocalWeather.clear();
    }
}
