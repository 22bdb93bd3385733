/*
 * Makes the Back key leave a focused text field on the view tagged "access-login-screen" before it
 * leaves the screen itself. The first Back press hides the keyboard and moves focus off the field.
 * Input catches the press before the input method sees it, and key catches it from an activity's
 * key dispatch. Both claim a down/up pair and call leave when an uncanceled release arrives. back
 * handles a Back request: if a field is being edited it calls leave, and otherwise it calls
 * choosePage reflectively.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class LoginNavigation {
    /**
     * Holds the activities whose Back press key claimed on the first down, so only the matching
     * release is consumed. Weak keys let destroyed activities be collected.
     */
    private static final WeakHashMap<Activity, Boolean> pressed =
            new WeakHashMap<Activity, Boolean>();

    public static final class Input extends EditText {
        /**
         * Set on the first Back down, so the release is consumed only when this field also saw the
         * press.
         */
        private boolean tracking;

        public Input(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            Activity activity = activity(getContext());

            if (keyCode == KeyEvent.KEYCODE_BACK && activity != null &&
                    login(activity) != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0)tracking = true;
                    // Repeat events change nothing and return whatever the first down decided.
                    return tracking;
                }

                if (event.getAction() == KeyEvent.ACTION_UP && tracking) {
                    tracking = false;
                    if (!event.isCanceled())leave(activity);
                    return true;
                }
            }

            return super.onKeyPreIme(keyCode, event);
        }
    }

    /**
     * Walks from the runtime class up through its superclasses, because getDeclaredField sees only
     * fields declared by that exact class. Returns null for a null object or when no class has a
     * readable field of that name.
     */
    static Object field(Object object, String name) {
        if (object == null)return null;

        for (Class<?> type = object.getClass(); type != null;
                type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (Exception ignored) {}
        }

        return null;
    }

    /**
     * Unwraps base contexts until it finds an Activity. It stops when a wrapper returns itself,
     * which prevents an endless loop.
     */
    static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity)context;

            Context base = ((ContextWrapper)context).getBaseContext();
            if (base == context)break;
            context = base;
        }

        return context instanceof Activity ? (Activity)context : null;
    }

    static View login(Activity activity) {
        return activity.getWindow().getDecorView()
                .findViewWithTag("access-login-screen");
    }

    /**
     * Climbs the parent chain until it runs out of View parents. A view counts as inside itself.
     */
    static boolean inside(View view, View parent) {
        while (view != null) {
            if (view == parent)return true;
            view = view.getParent() instanceof View ?
                    (View)view.getParent() : null;
        }

        return false;
    }

    /**
     * Depth-first search in child index order. Only the button's own enabled state and visibility
     * are checked, not those of its ancestors.
     */
    static Button firstButton(View view) {
        if (view instanceof Button && view.isEnabled() &&
                view.getVisibility() == View.VISIBLE)return (Button)view;

        if (!(view instanceof ViewGroup))return null;

        ViewGroup group = (ViewGroup)view;
        for (int i = 0; i < group.getChildCount(); i++) {
            Button button = firstButton(group.getChildAt(i));
            if (button != null)return button;
        }

        return null;
    }

    static boolean editing(Activity activity) {
        View login = login(activity);
        View focus = activity.getCurrentFocus();
        // Falls back to the login screen's focused descendant when the window reports no focus.
        if (focus == null && login != null)focus = login.findFocus();
        return login != null && focus instanceof EditText && inside(focus, login);
    }

    /**
     * Order matters: hide the keyboard, clear the field's focus, then move focus to a button or to
     * the screen itself so the field does not take focus back.
     */
    static void leave(Activity activity) {
        View login = login(activity);
        View focus = activity.getCurrentFocus();
        if (login == null)return;
        if (focus == null)focus = login.findFocus();

        InputMethodManager input = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(login.getWindowToken(), 0);
        }

        if (focus != null)focus.clearFocus();

        Button button = firstButton(login);
        if (button != null) {
            button.requestFocus();
            return;
        }

        // Without this, requestFocus can fail in touch mode when the screen has no usable button.
        login.setFocusableInTouchMode(true);
        login.requestFocus();
    }

    public static boolean key(Activity activity, KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK)return false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                // Only a first press made while editing is claimed, and only claimed presses are
                // recorded.
                if (!editing(activity))return false;
                pressed.put(activity, true);
            }

            return Boolean.TRUE.equals(pressed.get(activity));
        }

        if (event.getAction() == KeyEvent.ACTION_UP &&
                Boolean.TRUE.equals(pressed.remove(activity))) {
            if (!event.isCanceled())leave(activity);
            return true;
        }

        return false;
    }

    public static boolean back(Activity activity) {
        if (login(activity) == null)return false;
        if (editing(activity)) {
            leave(activity);
            return true;
        }

        // Returns to the page chooser through the activity's "access" field.
        try {
            Object access = field(activity, "access");
            if (access == null)return false;
            // Looks only at methods declared on the runtime class of access. Any lookup or call
            // failure returns false.
            Method method = access.getClass().getDeclaredMethod(
                    "choosePage");
            method.setAccessible(true);
            method.invoke(access);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
