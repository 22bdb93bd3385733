/*
 * Applies per-user choices to the home screen. highlights orders up to ten entries: a synced
 * "featured" key list comes first, the ranked mix fills the rest, and a profile preference can put
 * a series in front. settings opens dialogs that write the first-highlight type or the hidden
 * category set, then run the refresh callback. filter and recommend hand off to Premium.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomePreferences {
    static List<HomeHighlights.Entry> highlights(Context context, ApiClient client, List<JSONObject> movies, List<JSONObject> series) {
        List<HomeHighlights.Entry> all = HomeHighlights.mix(movies, series);
        // The pool is keyed "vod:<id>" or "series:<id>". A later item with the same key replaces
        // the earlier one.
        List<HomeHighlights.Entry> selected = new ArrayList<>(); Map<String, HomeHighlights.Entry> pool = new HashMap<>();
        for (JSONObject item : movies) pool.put("vod:" + Content.id(item, "vod"), new HomeHighlights.Entry(item, "vod"));
        for (JSONObject item : series) pool.put("series:" + Content.id(item, "series"), new HomeHighlights.Entry(item, "series"));
        HashSet<String> seen = new HashSet<>();
        try {
            // The featured order lives in shared preferences named after the client scope. A
            // malformed value or unknown keys are skipped, and the exception path falls through to
            // the ranked fill.
            JSONArray order = new JSONArray(context.getSharedPreferences("five_sync_" + client.scope(), Context.MODE_PRIVATE).getString("featured", "[]"));
            for (int i = 0; i < order.length() && selected.size() < 10; i++) {
                String key = order.optString(i); HomeHighlights.Entry entry = pool.get(key);
                if (entry != null && seen.add(key)) selected.add(entry);
            }
        } catch (Exception ignored) {}
        // The seen set stops the ranked fill from repeating any featured entry, and the list stops
        // at ten.
        for (HomeHighlights.Entry entry : all)
            if (selected.size() < 10 && seen.add(entry.kind + ":" + Content.id(entry.item, entry.kind))) selected.add(entry);
        String first = new ProfilePrefs(context, client).prefs.getString("home_first", "vod");
        // With home_first "series" and a movie in front, the first series found is swapped into
        // slot 0: [vod A, series B, vod C] becomes [series B, vod A, vod C].
        if (first.equals("series") && selected.size() > 1 && selected.get(0).kind.equals("vod"))
            for (int i = 1; i < selected.size(); i++) if (selected.get(i).kind.equals("series")) { Collections.swap(selected, 0, i); break; }
        return selected;
    }


    static void settings(Activity activity, ApiClient client, Runnable refresh) {
        new PremiumDialogs.Builder(activity).setTitle("Sua tela inicial").setItems(new String[]{"Tipo do primeiro destaque", "Ocultar categorias dos destaques"}, (dialog, choice) -> {
            // Checked index 1 means "series" and 0 means "vod". Picking an option saves it with
            // apply, closes the dialog and refreshes.
            if (choice == 0) new PremiumDialogs.Builder(activity).setTitle("Primeiro destaque").setSingleChoiceItems(new String[]{"Filme", "Série"}, new ProfilePrefs(activity, client).prefs.getString("home_first", "vod").equals("series") ? 1 : 0, (d, w) -> { new ProfilePrefs(activity, client).prefs.edit().putString("home_first", w == 0 ? "vod" : "series").apply(); d.dismiss(); if (refresh != null) refresh.run(); }).setNegativeButton("Fechar", null).show();
            else hide(activity, client, refresh);
        }).setNegativeButton("Fechar", null).show();
    }

    private static void hide(Activity activity, ApiClient client, Runnable refresh) {
        ApiClient snapshot = client.snapshot();
        Ui.IO.execute(() -> {
            try {
                List<String> keys = new ArrayList<>(), labels = new ArrayList<>();
                // Category keys are "type:category_id", held in parallel with their labels, so
                // index w in the dialog maps to the same key.
                for (String type : new String[]{"vod", "series"}) for (JSONObject item : Content.list(snapshot.data("categories", "type", type))) { keys.add(type + ":" + item.optString("category_id")); labels.add((type.equals("vod") ? "Filmes" : "Séries") + " · " + item.optString("category_name")); }
                activity.runOnUiThread(() -> {
                    // A result that arrives after the activity is finishing, or after the session
                    // changed, is dropped without a dialog.
                    if (activity.isFinishing() || client.session == null || !client.session.token.equals(snapshot.session.token)) return;
                    // The stored set is copied before editing because a set returned by
                    // getStringSet must not be modified in place.
                    ProfilePrefs prefs = new ProfilePrefs(activity, client); Set<String> hidden = new HashSet<>(prefs.prefs.getStringSet("home_hidden", Collections.emptySet()));
                    boolean[] checked = new boolean[keys.size()]; for (int i = 0; i < checked.length; i++) checked[i] = hidden.contains(keys.get(i));
                    // Checkbox changes only touch the local copy. Saving writes it synchronously
                    // with commit before refresh runs, and Cancel discards the changes.
                    new PremiumDialogs.Builder(activity).setTitle("Categorias ocultas na Home").setMultiChoiceItems(labels.toArray(new String[0]), checked, (d, w, state) -> { if (state) hidden.add(keys.get(w)); else hidden.remove(keys.get(w)); }).setPositiveButton("Salvar", (d, w) -> { prefs.prefs.edit().putStringSet("home_hidden", hidden).commit(); if (refresh != null) refresh.run(); }).setNegativeButton("Cancelar", null).show();
                });
            } catch (Exception e) { activity.runOnUiThread(() -> Toast.makeText(activity, Ui.failure(e), Toast.LENGTH_LONG).show()); }
        });
    }

    private HomePreferences() {}

    static List filter(Context context, ApiClient client, List items, String kind) {
        return Premium.filter(context, client, items, kind);
    }

    static List recommend(Content.History history, List items, String kind) {
        return Premium.recommend(history, items, kind);
    }

}
