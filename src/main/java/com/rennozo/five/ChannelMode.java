/*
 * Keeps a device-wide choice in shared preferences between two ways of building the live channel
 * list: adaptive grouping by name, or one entry per server item. bind stores a context in a static
 * field so server() can read the choice without an argument. Until some method binds, server()
 * reports false and adaptive behaviour applies. channels and current shape Channel objects by that
 * choice, while choose, both settings methods and sourceInfo put the switch and a source notice
 * into the UI.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ChannelMode {
  /**
   * Preference file and key; the stored value is either "server" or "adaptive".
   */
  static final String PREFS = "five-channel-mode", KEY = "mode";
  /**
   * Index 0 means adaptive and index 1 means server; label, choose and the dialog's preselected
   * item all depend on this order.
   */
  static final String[] LABELS = {"Adaptativo", "Lista do servidor"};
  /**
   * Volatile so a context bound on one thread is visible to server() on another.
   */
  static volatile Context context;

  public static void bind(Context value) {
    // Stores the application context when there is one, falling back to the given context, so the
    // static field does not hold on to an Activity.
    Context application = value.getApplicationContext();
    context = application != null ? application : value;
  }

  public static boolean server() {
    Context value = context;
    // A missing preference, or any value other than "server", counts as adaptive.
    return value != null && "server".equals(value.getSharedPreferences(PREFS, 0).getString(KEY, "adaptive"));
  }

  public static String label(Context value) {
    bind(value);
    return LABELS[server() ? 1 : 0];
  }

  public static boolean set(Context value, String requested) {
    // Only the two known values are written, so server() never sees anything else; other input
    // returns false and changes nothing.
    if (!"server".equals(requested) && !"adaptive".equals(requested)) return false;
    bind(value);
    value.getSharedPreferences(PREFS, 0).edit().putString(KEY, requested).apply();
    return true;
  }

  /**
   * In server mode every item with a numeric live id becomes its own channel with no merging,
   * keyed "source:" plus the id, so stream_id "123" gives "source:123". Null items and non-numeric
   * ids are skipped, and a null list gives an empty result.
   */
  public static List<Content.Channel> channels(List<JSONObject> source) {
    if (!server()) return Content.channelsAdaptive(source);
    List<Content.Channel> channels = new ArrayList<>();
    if (source == null) return channels;
    for (JSONObject item : source) {
      if (item == null) continue;
      String id = Content.id(item, "live");
      if (id == null || !id.matches("[0-9]+")) continue;
      Content.Channel channel = new Content.Channel();
      channel.key = "source:" + id;
      channel.name = item.optString("name", "Canal");
      channel.categories.add(item.optString("category_id"));
      channel.variants.add(item);
      channels.add(channel);
    }
    return channels;
  }

  /**
   * In server mode, resets key and name from the first variant so the channel matches the keys
   * channels() produces; otherwise the channel is left as is.
   */
  public static void current(Content.Channel channel) {
    if (!server() || channel == null || channel.variants.isEmpty()) return;
    JSONObject item = channel.variants.get(0);
    channel.key = "source:" + Content.id(item, "live");
    channel.name = item.optString("name", channel.name);
  }

  public static void choose(final Activity activity, final TextView control) {
    bind(activity);
    LetterSize.dialog(new PremiumDialogs.Builder(activity)
        .setTitle("Modo dos canais")
        .setSingleChoiceItems(LABELS, server() ? 1 : 0, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Out-of-range indexes are ignored and the dialog stays open.
            if (which < 0 || which >= LABELS.length) return;
            set(activity, which == 1 ? "server" : "adaptive");
            dialog.dismiss();
            // With a control, its label is refreshed in place and it keeps focus; without one,
            // SectionReady.invoke is called with "settings" and any exception it throws is
            // ignored.
            if (control != null) {
              control.setText("Modo dos canais \u00b7 " + label(activity));
              LetterSize.apply(activity.getWindow().getDecorView());
              control.requestFocus();
            } else {
              try { SectionReady.invoke(activity, "settings"); } catch (Exception ignored) {}
            }
          }
        })
        .setNegativeButton("Voltar", null)
        .show());
  }

  /**
   * Rebuilds the sections map so the channel-mode entry sits right after the first key containing
   * "letras", or first when there is none. Older "Modo dos canais" keys are dropped so the label
   * shows the current mode. Putting the same key again does not move it in a LinkedHashMap, so
   * several "letras" keys still leave a single entry.
   */
  public static void settings(final Activity activity, LinkedHashMap<String, Runnable> sections) {
    bind(activity);
    Runnable choose = new Runnable() { @Override public void run() { choose(activity, null); } };
    LinkedHashMap<String, Runnable> ordered = new LinkedHashMap<>();
    boolean hasLetters = false;
    for (String key : sections.keySet()) if (key.contains("letras")) hasLetters = true;
    if (!hasLetters) ordered.put("Modo dos canais \u00b7 " + label(activity), choose);
    for (Map.Entry<String, Runnable> entry : sections.entrySet()) {
      if (entry.getKey().startsWith("Modo dos canais")) continue;
      ordered.put(entry.getKey(), entry.getValue());
      if (entry.getKey().contains("letras")) ordered.put("Modo dos canais \u00b7 " + label(activity), choose);
    }
    // Clearing and refilling keeps the caller's own map instance.
    sections.clear();
    sections.putAll(ordered);
  }

  public static void settings(final Activity activity) {
    bind(activity);
    Object body = SectionReady.field(activity, "body");
    if (!(body instanceof FrameLayout)) return;
    FrameLayout root = (FrameLayout) body;
    // The tag check keeps repeated calls from adding a second button.
    if (root.findViewWithTag("setting-channel-mode") != null) return;
    View anchor = root.findViewWithTag("setting-letter-size");
    LinearLayout group = anchor != null && anchor.getParent() instanceof LinearLayout
        ? (LinearLayout) anchor.getParent() : null;
    // Without a letter-size anchor, falls back to the first vertical LinearLayout in
    // AccessPremium.all's order; with none, nothing is added.
    if (group == null) {
      for (View view : AccessPremium.all(root)) {
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL) {
          group = (LinearLayout) view;
          break;
        }
      }
    }
    if (group == null) return;
    final Button control = new Button(activity);
    control.setTag("setting-channel-mode");
    control.setText("Modo dos canais \u00b7 " + label(activity));
    PremiumScreens.button(control);
    control.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) { choose(activity, control); }
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Layout margins are in pixels.
    params.topMargin = 12;
    params.bottomMargin = 12;
    // Inserted just after the anchor when it is in the group; otherwise at index 1, or 0 for an
    // empty group, so a group of three children without the anchor gets the button second.
    int index = anchor != null && anchor.getParent() == group ? group.indexOfChild(anchor) + 1
        : Math.min(1, group.getChildCount());
    group.addView(control, index, params);
    LetterSize.apply(root);
  }

  /** No modo servidor a fonte já é individual. */
  public static boolean sourceInfo(Activity activity) {
    // Returns false outside server mode or unless the activity's "live" field is Boolean.TRUE,
    // leaving those cases to the caller; the name comes from the item's "name" or, without an
    // item, from the "title" field.
    bind(activity);
    if (!server() || !Boolean.TRUE.equals(SectionReady.field(activity, "live"))) return false;
    JSONObject item = SectionReady.field(activity, "item") instanceof JSONObject
        ? (JSONObject) SectionReady.field(activity, "item") : null;
    String name = item == null ? String.valueOf(SectionReady.field(activity, "title"))
        : item.optString("name", "Canal");
    LetterSize.dialog(new PremiumDialogs.Builder(activity)
        .setTitle("Fonte selecionada")
        .setMessage(name + "\n\nPara mudar a fonte ou a qualidade, escolha outra entrada na lista de canais.")
        .setNegativeButton("Voltar", null)
        .show());
    return true;
  }
}
