/*
 * Attaches long-press handling to profile cards: a 1.5 s hold, by touch or by one of a few keys,
 * opens an options dialog, while a shorter press clicks the card. "Alterar avatar" forwards a long
 * click to the source view. "Excluir perfil" asks for confirmation, then sends a delete call on a
 * background thread and refreshes the activity's profile list on the UI thread. The weakly keyed
 * pending map allows one delete in flight per activity and blocks the options menu while it runs.
 * A card reacts only after bind has been called on it.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Long-press options (change avatar, delete profile) for profile cards.
 */
public final class ProfileActions {

  /**
   * Set in remove and cleared on the UI thread when the request ends. Weak keys let a finished
   * activity be collected even if an entry remained.
   */
  static final Map<Activity, Boolean> pending = new WeakHashMap<Activity, Boolean>();

  /**
   * Only these four key codes start or end a hold. For any other code, onKey and the dialog guard
   * return false, so other keys keep their normal behaviour.
   */
  static boolean ok(int code) {
    return code == 23 || code == 66 || code == 160 || code == 96;
  }

  /**
   * Checks only isFinishing; it gates the options dialog, the timer callback and the post-delete
   * UI work.
   */
  static boolean alive(Activity activity) {
    return !activity.isFinishing();
  }

  /**
   * Puts key focus on the negative button, so a key press lands on the cancel choice first. The
   * null check covers a dialog without a negative button.
   */
  static void focusCancel(AlertDialog dialog) {
    if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
    }
  }

  /**
   * One Hold per card is shared by the key, touch, long-click, focus and detach listeners. A Card
   * routes every touch straight to the Hold, bypassing its own dispatch; other views receive it as
   * an ordinary touch listener. The long-click listener sets fired, so a later release does not
   * also click.
   */
  public static void bind(final Activity activity, final Object api,
                          final JSONObject profile, final View source, View card) {
    final Hold hold = new Hold(activity, api, profile, source, card);
    card.setOnKeyListener(hold);
    card.setOnTouchListener(hold);
    if (card instanceof Card) ((Card) card).hold = hold;
    card.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View view) {
        hold.fired = true;
        hold.options();
        return true;
      }
    });
    // Losing focus ends a key hold, but not once the hold has fired or while a touch is down.
    card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View view, boolean focused) {
        if (!focused && !hold.fired && !hold.touch) hold.cancel();
      }
    });
    card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      public void onViewAttachedToWindow(View view) {}
      // Removes the posted timer so it cannot run for a card that has left its window.
      public void onViewDetachedFromWindow(View view) { hold.cancel(); }
    });
  }

  /**
   * The name falls back to username, then to "este perfil". The positive listener is attached to
   * the shown button rather than through the builder, and remove dismisses the dialog itself once
   * the request ends.
   */
  static void confirm(final Activity activity, final Object api, final JSONObject profile) {
    final AlertDialog dialog = new PremiumDialogs.Builder(activity)
        .setTitle("Excluir perfil?")
        .setMessage("Deseja remover " + profile.optString("name",
            profile.optString("username", "este perfil"))
            + " deste aparelho?\n\nVocê poderá adicionar o acesso novamente com seus dados.")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Excluir perfil", null).show();
    focusCancel(dialog);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View view) {
            remove(activity, api, profile, dialog);
          }
        });
  }

  /**
   * Unwraps nested InvocationTargetException layers to the first real cause. For example, a
   * wrapped IOException("timeout") yields "timeout". A null message gives the generic connection
   * hint.
   */
  static String message(Throwable t) {
    while (t instanceof InvocationTargetException && t.getCause() != null) t = t.getCause();
    return t.getMessage() == null ? "Confira sua conexão e tente novamente." : t.getMessage();
  }

  static void remove(final Activity activity, final Object api, final JSONObject profile,
                     final AlertDialog dialog) {
    // A second click while a delete is running returns here. Otherwise the dialog is locked: it
    // cannot be cancelled, both buttons are disabled and the positive label is changed.
    if (Boolean.TRUE.equals(pending.get(activity))) return;
    pending.put(activity, true);
    dialog.setCancelable(false);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Excluindo…");
    // The call runs off the UI thread; its result or exception is copied into finals for the UI
    // runnable.
    new Thread(new Runnable() {
      public void run() {
        JSONObject r = null;
        Exception fail = null;
        try {
          JSONObject body = (JSONObject) SectionReady.invoke(api, "deviceBody");
          // optInt yields 0 when id or revision is missing.
          body.put("profile_id", profile.optInt("id")).put("profile_revision", profile.optInt("revision"));
          r = (JSONObject) SectionReady.invoke(api, "call", "device_profile_delete",
              Collections.emptyMap(), body);
        } catch (Exception e) {
          fail = e;
        }
        final Exception error = fail;
        final JSONObject result = r;
        activity.runOnUiThread(new Runnable() {
          public void run() {
            // Cleared before the alive check, so an early return still lets later deletes run for
            // this activity.
            pending.remove(activity);
            if (!alive(activity)) return;
            dialog.dismiss();
            if (error != null) {
              new PremiumDialogs.Builder(activity)
                  .setTitle("Não foi possível excluir o perfil")
                  .setMessage(message(error))
                  .setNegativeButton("Voltar", null).show();
              return;
            }
            try {
              // If the activity's api field no longer holds this api, the refresh is skipped. If
              // the deleted profile is the session's current profile, the api and SectionReady
              // state are cleared. The list is then replaced with the returned profiles, or an
              // empty array if none came back.
              if (SectionReady.field(activity, "api") != api) return;
              Object session = SectionReady.field(api, "session");
              Object profileId = session != null ? SectionReady.field(session, "profileId") : null;
              boolean active = profileId instanceof Number
                  && ((Number) profileId).intValue() == profile.optInt("id");
              if (active) {
                SectionReady.invoke(api, "clear");
                SectionReady.clear();
              }
              Object access = SectionReady.field(activity, "access");
              JSONArray profiles = result.optJSONArray("profiles");
              SectionReady.set(access, "profiles",
                  profiles == null ? new JSONArray() : profiles);
              SectionReady.invoke(access, "choosePage");
              Toast.makeText(activity, "Perfil excluído", Toast.LENGTH_SHORT).show();
            } catch (Exception refreshError) {
              Toast.makeText(activity, "Perfil excluído. Atualize a lista de acessos.",
                  Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    }, "five-profile-remove").start();
  }

  /** Detects a long hold by key or touch; a completed hold opens the options menu, a short press clicks. */
  static final class Hold implements View.OnKeyListener, View.OnTouchListener, Runnable {
    final Activity activity;
    final Object api;
    final JSONObject profile;
    final View source;
    final View card;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * down means the timer is armed, fired means options opened for this press, and touch means
     * the hold came from touch; x and y hold the touch-down point.
     */
    boolean down;
    boolean fired;
    boolean touch;
    float x;
    float y;

    Hold(Activity a, Object o, JSONObject p, View s, View c) {
      activity = a;
      api = o;
      profile = p;
      source = s;
      card = c;
    }

    void start() {
      // Repeated downs during an active hold are ignored, so the 1500 ms timer is armed once per
      // press.
      if (down) return;
      down = true;
      fired = false;
      main.postDelayed(this, 1500);
    }

    void cancel() {
      main.removeCallbacks(this);
      down = false;
      // Lets the parent intercept touches again, for example to scroll.
      if (card.getParent() != null) card.getParent().requestDisallowInterceptTouchEvent(false);
    }

    void release() {
      // Computed before cancel clears down; a press clicks only if it was down and never fired.
      boolean clickable = down && !fired;
      cancel();
      if (clickable) card.performClick();
    }

    public void run() {
      // Rechecks state, because the hold may have ended or the card detached since the post.
      if (down && alive(activity) && card.getWindowToken() != null) {
        fired = true;
        options();
      }
    }

    public boolean onKey(View view, int code, KeyEvent event) {
      if (!ok(code)) return false;
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        // Only the first down (repeat count 0) starts a hold, so auto-repeat does not restart it.
        // Every event for an accepted code is consumed.
        if (event.getRepeatCount() == 0) {
          touch = false;
          start();
        }
        return true;
      }
      if (event.getAction() == KeyEvent.ACTION_UP) release();
      return true;
    }

    public boolean onTouch(View view, MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          touch = true;
          x = event.getX();
          y = event.getY();
          start();
          // Stops a scrolling parent from taking the gesture during the hold.
          if (card.getParent() != null) card.getParent().requestDisallowInterceptTouchEvent(true);
          return true;
        case MotionEvent.ACTION_UP:
          release();
          touch = false;
          return true;
        case MotionEvent.ACTION_CANCEL:
        // A cancel or a second finger aborts the hold without a click.
        case MotionEvent.ACTION_POINTER_DOWN:
          cancel();
          touch = false;
          return true;
        case MotionEvent.ACTION_MOVE:
          // The limit is the larger of twice the touch slop and 18 dp. For example, slop 8 px at
          // density 2 gives max(16, 36) = 36 px. Moving past it cancels the hold.
          float limit = Math.max(ViewConfiguration.get(activity).getScaledTouchSlop() * 2,
              18 * activity.getResources().getDisplayMetrics().density);
          if (Math.abs(event.getX() - x) > limit || Math.abs(event.getY() - y) > limit) cancel();
          return true;
        default:
          return true;
      }
    }

    void guard(AlertDialog dialog) {
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface d, int code, KeyEvent event) {
          // While a key hold is still down, the dialog swallows that key; its key-up ends the hold
          // instead of selecting an item.
          if (!down || !ok(code)) return false;
          if (event.getAction() == KeyEvent.ACTION_UP) cancel();
          return true;
        }
      });
    }

    void options() {
      // Nothing opens while a delete is pending for this activity.
      if (!alive(activity) || Boolean.TRUE.equals(pending.get(activity))) return;
      AlertDialog dialog = new PremiumDialogs.Builder(activity).setTitle("Perfil · "
          + profile.optString("name", profile.optString("username", "Seu acesso")))
          .setItems(new String[] {"Alterar avatar", "Excluir perfil"},
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  if (which == 0) source.performLongClick();
                  else confirm(activity, api, profile);
                }
              })
          .setNegativeButton("Voltar", null).show();
      guard(dialog);
      focusCancel(dialog);
    }
  }

  public static final class Card extends FrameLayout {
    Hold hold;
    /**
     * Blocking descendant focus keeps key focus on the card itself, and every touch goes to the
     * bound Hold.
     */
    public Card(Context context) { super(context); setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS); }
    public boolean dispatchTouchEvent(MotionEvent event) {
      return hold == null ? super.dispatchTouchEvent(event) : hold.onTouch(this, event);
    }
  }
}
