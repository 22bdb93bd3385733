package com.rennozo.five;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rennozo.five.stubs.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Test helpers: find and press views by their text, and open the shell behind the licence check. */
final class Screens {
    /** The session token of the latest shell: a new one each time, as each login gives, so no cache outlives its test. */
    static String token;

    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return root;
        if (root.getContentDescription() != null && text.equals(root.getContentDescription().toString())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view whose whole text is this, where a longer label starts the same way. */
    static View exact(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = exact(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void press(Activity activity, String text) throws Exception {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in:\n" + Host.text(activity.getWindow().getDecorView()));
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                Host.settle(800);
                return;
            }
            if (child.isClickable()) { view = child; break; }
        }
        view.performClick();
        Host.settle(800);
    }

    /** Presses the open dialog's positive button. */
    static void confirm() {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * "Ir para o tempo" from the player's "Mais opções", answered without waiting: the stand-in's
     * audio plays faster than real time here, so callers read or leave at once.
     */
    static void jump(PlaybackActivity player, String time) throws Exception {
        // OK shows the controls; while they show, it would press the focused pause instead.
        if (find(player.getWindow().getDecorView(), "Mais opções") == null) LiveTest.key(player, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        press(player, "Mais opções");
        SportsTest.pressInDialog("Ir para o tempo");
        answer(time);
    }

    /** Types a value into the open dialog's first field and presses its positive button. */
    static void answer(String value) {
        fields(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).setText(value);
        confirm();
    }

    static List<EditText> fields(View root) {
        List<EditText> out = new ArrayList<>();
        if (root instanceof EditText && root.getVisibility() == View.VISIBLE) out.add((EditText) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(fields(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static String text(Activity activity) { return Host.text(activity.getWindow().getDecorView()); }

    /**
     * Puts a session in place, as a passing profile_login would, and opens the shell. The access
     * poll is paused, so the refusing panel does not take the session back during the test.
     */
    static void shell(Activity activity) throws Exception { shell(activity, true); }

    /** dismiss: go on past the startup overlay, as its "Usar dados disponíveis" does. */
    static void shell(Activity activity, boolean dismiss) throws Exception {
        ApiClient api = (ApiClient) field(activity, "api");
        token = String.format("%064x", new java.math.BigInteger(256, new java.util.Random()));
        api.acceptSession(new JSONObject().put("token", token).put("base_url", Host.panel().base())
                .put("username", "teste").put("password", "senha").put("profile_id", 1).put("profile_name", "Ana").put("profile_revision", 1)
                .put("user_info", new JSONObject().put("exp_date", System.currentTimeMillis() / 1000 + 30 * 86400)), "teste", "senha");
        AccessManager access = (AccessManager) field(activity, "access");
        access.pause();
        ((AccessManager.Listener) field(access, "listener")).ready();
        Host.settle(3000);
        // The refused heartbeat counts as data that did not answer: go on with what loaded.
        if (dismiss) ready(activity);
    }

    /** Waits out the startup overlay of the home, going on with "Usar dados disponíveis" when it offers that. */
    static void ready(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 40 && decor.findViewWithTag("rennozo-home-ready") != null; i++) {
            if (find(decor, "Usar dados disponíveis") != null) press(activity, "Usar dados disponíveis");
            else {
                // The overlay polls on the main looper's clock, which only moves when told to.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
                Host.settle(100);
            }
        }
    }

    /**
     * Starts the player from the intent its caller made, behind its licence check: the refusing
     * panel's heartbeat would close it at once, so the test holds the heartbeat back.
     */
    static org.robolectric.android.controller.ActivityController<PlaybackActivity> controller;

    /** Closes an activity that a test opened, so that its players and threads stop with the test. */
    static void close(org.robolectric.android.controller.ActivityController<?> opened) {
        if (opened != null && !opened.get().isDestroyed()) opened.pause().stop().destroy();
    }

    /** After each test: the main activity and the player it opened. */
    static void closeAll() {
        close(controller);
        close(AccessTest.controller);
        controller = null;
        AccessTest.controller = null;
    }

    /** The latest activity of that class that the given one started, or null. */
    static Intent started(Activity from, Class<?> target) {
        Intent found = null;
        for (Intent next; (next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) found = next;
        return found;
    }

    static PlaybackActivity player(Intent intent) throws Exception {
        close(controller);
        controller = org.robolectric.Robolectric.buildActivity(PlaybackActivity.class, intent);
        PlaybackActivity player = controller.get();
        set(player, "heartbeat", (Runnable) () -> {});
        controller.setup();
        Host.settle(1500);
        return player;
    }

    /** Opens a TV tab as the rail or the top menu does. */
    static void tab(MainActivity activity, String name) throws Exception {
        java.lang.reflect.Method open = MainActivity.class.getDeclaredMethod("openTab", String.class);
        open.setAccessible(true);
        open.invoke(activity, name);
        Host.settle(2000);
        ready(activity);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
