/*
 * Searches live channels, movies and series in one query, and keeps up to eight recent queries per
 * ApiClient scope as a JSON array in the "five_search" preferences. show() offers those queries
 * first, and input() collects a new one with a TV keyboard or a text-field dialog. search() runs
 * the request on Ui.IO against a snapshot of the client and filters items through KidsMode. It
 * then lists the results and hands the chosen item and its kind to the Pick callback.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Search across live channels, movies and series. */
final class UnifiedSearch {
    /**
     * Receives the chosen JSON item together with its "kind" value, such as "live" or "vod".
     */
    interface Pick { void open(JSONObject item, String kind); }
    private UnifiedSearch() { }

    /**
     * A missing key reads as "[]". Empty strings are skipped, and at most eight entries are
     * returned. If the stored JSON is malformed, the exception is caught and an empty list comes
     * back.
     */
    static List<String> recent(Context context, ApiClient client) {
        List<String> result = new ArrayList<>();
        try {
            JSONArray values = new JSONArray(context.getSharedPreferences(
                    "five_search", Context.MODE_PRIVATE)
                    .getString(client.scope(), "[]"));
            for (int i = 0; i < values.length() && result.size() < 8; i++)
                if (!values.optString(i).isEmpty()) result.add(values.optString(i));
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * The new value goes first, followed by older entries that differ from it after
     * MediaData.normalized. Repeating a query therefore moves it to the front instead of
     * duplicating it, and with eight stored the oldest one falls off.
     */
    static void remember(Context context, ApiClient client, String value) {
        List<String> current = recent(context, client);
        JSONArray updated = new JSONArray(); updated.put(value);
        for (String item : current) if (!MediaData.normalized(item).equals(MediaData.normalized(value)) && updated.length() < 8)
            updated.put(item);
        context.getSharedPreferences("five_search", Context.MODE_PRIVATE)
                .edit().putString(client.scope(), updated.toString()).apply();
    }

    /**
     * With no history it skips straight to input(). Option 0 is "Nova busca…", so a chosen index
     * maps to recent.get(index - 1). The neutral button deletes this scope's whole history.
     */
    static void show(Activity activity, ApiClient client, Pick pick) {
        List<String> recent = recent(activity, client);
        if (recent.isEmpty()) { input(activity, client, pick); return; }
        List<String> options = new ArrayList<>(); options.add("Nova busca…"); options.addAll(recent);
        new PremiumDialogs.Builder(activity)
            .setTitle("Buscar canais, filmes e séries")
            .setItems(options.toArray(new String[0]), (dialog, index) -> {
                if (index == 0) input(activity, client, pick);
                else search(activity, client, recent.get(index - 1), pick);
            })
            .setNeutralButton("Limpar buscas", (dialog, which) ->
                activity.getSharedPreferences("five_search", Context.MODE_PRIVATE)
                        .edit().remove(client.scope()).apply())
            .setNegativeButton("Fechar", null)
            .show();
    }

    /**
     * Anything that DeviceLayout does not classify as a phone gets the on-screen TvKeyboard,
     * starting empty. Phones get an EditText dialog instead.
     */
    private static void input(Activity activity, ApiClient client, Pick pick) {
        if (!DeviceLayout.phone(activity)) {
            new TvKeyboard(activity, "", query -> search(activity, client, query, pick)).show();
            return;
        }
        android.widget.EditText query = Ui.field(activity, "Canal, filme ou série", false);
        new PremiumDialogs.Builder(activity).setTitle("Busca geral").setView(query)
            .setPositiveButton("Buscar", (d, w) -> search(activity, client,
                query.getText().toString(), pick))
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * The trimmed query must have at least two characters and is cut to 100. It is remembered
     * before the request runs, so it stays in the history even if the search fails.
     */
    static void search(Activity activity, ApiClient client, String raw, Pick pick) {
        String query = raw.trim();
        if (query.length() < 2) {
            Toast.makeText(activity, "Digite pelo menos dois caracteres.", Toast.LENGTH_SHORT).show();
            return;
        }
        query = query.substring(0, Math.min(100, query.length()));
        remember(activity, client, query);
        String normalized = query;
        // The background work uses this snapshot. Comparing its session token with the live client
        // afterwards drops results if the session changed during the search.
        ApiClient loading = client.snapshot();
        // A one-element array gives the lambdas a mutable flag. Cancelling the dialog only
        // suppresses the outcome and does not stop the request.
        boolean[] cancelled = { false };
        ProgressDialog progress = new PremiumDialogs.Progress(activity);
        progress.setMessage("Buscando em canais, filmes e séries…");
        progress.setCancelable(true);
        progress.setOnCancelListener(dialog -> cancelled[0] = true);
        progress.show();
        Ui.IO.execute(() -> {
            try {
                List<JSONObject> results = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                for (JSONObject item : Content.list(loading.data("search", "q", normalized))) {
                    String kind = item.optString("kind");
                    if (!KidsMode.allowed(activity, loading, item, kind)) continue;
                    results.add(item);
                    // "live" maps to Canal, "vod" maps to Filme, and any other kind is labelled
                    // Série.
                    labels.add((kind.equals("live") ? "Canal" : kind.equals("vod") ? "Filme" : "Série")
                            + " · " + item.optString("name"));
                }
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    // Results are discarded if the user cancelled, the activity is finishing,
                    // either session is missing, or the tokens differ.
                    if (cancelled[0] || activity.isFinishing() || client.session == null
                            || loading.session == null
                            || !client.session.token.equals(loading.session.token)) return;
                    // An empty result still opens the dialog, titled "Nenhum resultado" with no
                    // rows, so the user can start a new search from there.
                    AlertDialog dialog = new PremiumDialogs.Builder(activity)
                        .setTitle(results.isEmpty() ? "Nenhum resultado" : "Resultados da busca")
                        .setItems(labels.toArray(new String[0]), (d, which) ->
                            pick.open(results.get(which), results.get(which).optString("kind")))
                        .setNeutralButton("Nova busca", (d, which) ->
                            input(activity, client, pick))
                        .setNegativeButton("Fechar", null)
                        .create();
                    dialog.show();
                    FocusIndicator.dialog(dialog);
                    if (!results.isEmpty()) {
                        // Selecting and focusing the first row puts D-pad navigation inside the
                        // result list.
                        dialog.getListView().setSelection(0);
                        dialog.getListView().requestFocus();
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    if (!cancelled[0] && !activity.isFinishing())
                        Toast.makeText(activity, Ui.failure(error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
