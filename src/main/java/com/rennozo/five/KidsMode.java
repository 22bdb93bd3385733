/*
 * Decides whether kids mode is on for the current profile and whether a single item may be shown,
 * then applies that check to item lists and to watch history. A child profile defers both
 * questions to Premium. Otherwise the on/off flag and the allowed set live in the profile's
 * preferences under "kids_mode" and "kids_categories", where each allowed entry is a "kind:id"
 * string. The settings menu opens only behind the parental PIN gate. The category picker loads
 * categories on a background thread and builds its checklist on the UI thread.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-profile kids mode: limits browsing to the allowed categories and hides adult items. */
final class KidsMode {
    /**
     * A child profile counts as kids mode whatever the stored flag says.
     */
    static boolean enabled(Context context, ApiClient client) {
        if (Premium.child(context, client)) return true;
        return new ProfilePrefs(context, client).prefs.getBoolean("kids_mode", false);
    }
    static boolean allowed(Context context, ApiClient client, JSONObject item, String fallbackKind) {
        // For a child profile the whole decision, including null items, is left to
        // Premium.kidsAllowed.
        if (Premium.child(context, client)) return Premium.kidsAllowed(context, client, item, fallbackKind, true);
        if (!enabled(context, client)) return true;
        // Once the mode is on, an item that is missing is hidden rather than shown.
        if (item == null) return false;
        // Catch-up items are checked against live categories, because the saved keys built in
        // categories use only live, vod and series.
        String kind = item.optString("_five_kind", fallbackKind), categoryKind = kind.equals("catchup") ? "live" : kind;
        JSONObject series = item.optJSONObject("series_parent");
        // An episode that carries its series parent is judged by the parent's adult flag and
        // category. An item with a series_id is also matched as series, so a "vod" item with
        // series_id set and category_id 12 needs "series:12".
        if (series != null) { item = series; categoryKind = "series"; }
        else if (item.has("series_id") && !categoryKind.equals("series")) categoryKind = "series";
        if (ParentGate.adult(item)) return false;
        String category = item.optString("category_id");
        // Items without a category are always hidden. A live item in category 5 is shown only if
        // the set holds "live:5".
        return !category.isEmpty() && new ProfilePrefs(context, client).prefs.getStringSet("kids_categories", Collections.emptySet()).contains(categoryKind + ":" + category);
    }
    static List<JSONObject> filter(Context context, ApiClient client, List<JSONObject> items, String kind) {
        // When the mode is off, the caller's own list comes back; otherwise a new filtered list is
        // returned.
        if (!enabled(context, client)) return items; List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items) if (allowed(context, client, item, kind)) out.add(item); return out;
    }
    static JSONArray history(Context context, String scope, JSONArray history) {
        // History for another scope, or with the mode off, is returned untouched. Each row's
        // nested "item" is checked, using the row's "kind" as the fallback kind.
        ApiClient client = new ApiClient(context); if (!client.scope().equals(scope) || !enabled(context, client)) return history;
        JSONArray kept = new JSONArray();
        for (JSONObject row : Content.list(history)) if (allowed(context, client, row.optJSONObject("item"), row.optString("kind"))) kept.put(row);
        return kept;
    }
    static void exit(Activity activity, ApiClient client, Runnable done) {
        // Nothing runs when Premium.blockChild reports a block.
        if (Premium.blockChild(activity, client)) return;
        // Leaving an active kids mode needs the parental unlock; when the mode is off, done runs
        // at once.
        if (enabled(activity, client)) ParentGate.unlock(activity, client, done); else done.run(); }
    static void settings(Activity activity, ApiClient client, Runnable changed) {
        if (Premium.blockChild(activity, client)) return; ProfilePrefs prefs = new ProfilePrefs(activity, client);
        // Without a saved PIN, this only offers to create one through ParentGate.settings and
        // stops.
        if (prefs.prefs.getString("pin", "").isEmpty()) { new PremiumDialogs.Builder(activity).setTitle("Modo infantil").setMessage("Crie um PIN de controle parental antes de ativar este modo.").setPositiveButton("Criar PIN", (dialog, which) -> ParentGate.settings(activity, client)).setNegativeButton("Fechar", null).show(); return; }
        // The first entry's label reflects the state at the moment the menu is built.
        ParentGate.unlock(activity, client, () -> new PremiumDialogs.Builder(activity).setTitle("Modo infantil deste perfil").setItems(new String[]{enabled(activity, client) ? "Desativar modo infantil" : "Ativar modo infantil", "Categorias permitidas"}, (dialog, which) -> {
            if (which == 0) {
                // Turning the mode on is refused while no category is chosen, since allowed would
                // then hide every item.
                if (!enabled(activity, client) && prefs.prefs.getStringSet("kids_categories", Collections.emptySet()).isEmpty()) { Toast.makeText(activity, "Escolha pelo menos uma categoria permitida.", Toast.LENGTH_LONG).show(); return; }
                // The flag flips from the value read now, and commit writes it synchronously
                // before changed runs.
                prefs.prefs.edit().putBoolean("kids_mode", !enabled(activity, client)).commit(); if (changed != null) changed.run();
            } else categories(activity, client, changed);
        }).setNegativeButton("Fechar", null).show());
    }
    private static void categories(Activity activity, ApiClient client, Runnable changed) {
        // The snapshot does the loading, and its token is kept so the result can be dropped if the
        // session changes meanwhile.
        final ApiClient lookup = client.snapshot(); final String owner = lookup.session.token;
        final ProgressDialog progress = new PremiumDialogs.Progress(activity); progress.setMessage("Carregando categorias…"); progress.show();
        // Load failures are shown as a toast on the UI thread after the progress dialog closes.
        Ui.IO.execute(() -> { try {
            List<String> labels = new ArrayList<>(); List<String> values = new ArrayList<>();
            // labels and values stay index-aligned, and categories whose name ParentGate.adult
            // flags are left out.
            for (String kind : new String[]{"live", "vod", "series"}) for (JSONObject category : Content.list(lookup.data("categories", "type", kind))) {
                String name = category.optString("category_name"), id = category.optString("category_id");
                if (!id.isEmpty() && !ParentGate.adult(name)) { labels.add((kind.equals("live") ? "Canais" : kind.equals("vod") ? "Filmes" : "Séries") + " · " + name); values.add(kind + ":" + id); }
            }
            // The progress dialog closes first, then the checklist is skipped if the activity is
            // finishing or the session token has changed.
            activity.runOnUiThread(() -> { progress.dismiss(); if (activity.isFinishing() || client.session == null || !owner.equals(client.session.token)) return;
                // A copy is edited, because a set returned by getStringSet must not be modified.
                ProfilePrefs prefs = new ProfilePrefs(activity, client); Set<String> selected = new HashSet<>(prefs.prefs.getStringSet("kids_categories", Collections.emptySet()));
                boolean[] checked = new boolean[values.size()]; for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(values.get(i));
                // On save, the mode stays on only if it was already on and at least one category
                // remains, so clearing every category turns it off.
                new PremiumDialogs.Builder(activity).setTitle("Categorias permitidas").setMultiChoiceItems(labels.toArray(new String[0]), checked, (dialog, which, value) -> { String key = values.get(which); if (value) selected.add(key); else selected.remove(key); })
                    .setPositiveButton("Salvar", (dialog, which) -> { prefs.prefs.edit().putStringSet("kids_categories", selected).putBoolean("kids_mode", !selected.isEmpty() && enabled(activity, client)).commit(); if (changed != null) changed.run(); }).setNegativeButton("Cancelar", null).show();
            });
        } catch (Exception error) { activity.runOnUiThread(() -> { progress.dismiss(); if (!activity.isFinishing()) Toast.makeText(activity, Ui.failure(error), Toast.LENGTH_LONG).show(); }); }});
    }
    private KidsMode() {}
}
