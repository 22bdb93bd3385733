/*
 * Gates playback of adult media behind a per-profile PIN. require first defers to KidsMode, then
 * lets media through when the profile has no PIN or holds an unexpired grant. Otherwise it decides
 * whether the item is adult, if needed by looking up its category name in the catalog on a
 * background thread, and asks for the PIN through unlock. A correct PIN grants ten minutes to the
 * scope and profile key. The three static maps are process-wide and held only in memory, while
 * settings writes the PIN hash and salt to the profile's preferences.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class ParentGate {
    /**
     * Grant expiry per scope:profile key, in SystemClock.elapsedRealtime milliseconds; settings
     * clears the whole map when a PIN is saved or removed.
     */
    private static final Map<String, Long> granted = new HashMap<>();
    /**
     * Lockout expiry per key, set after five wrong PINs in a row.
     */
    private static final Map<String, Long> locked = new HashMap<>();
    /**
     * Count of consecutive wrong PINs per key; a correct PIN removes the entry.
     */
    private static final Map<String, Integer> failures = new HashMap<>();

    /**
     * Runs two tests. The raw text is checked for 18 followed by optional whitespace and a plus,
     * so "18 +" matches. The form from MediaData.normalized is checked for whole-word terms such
     * as adult, xxx or porno. A null text skips the first test.
     */
    static boolean adult(String text) {
        String value = MediaData.normalized(text);
        return (text != null && text.matches(".*18\\s*\\+.*")) || value.matches(".*(?:\\badult(?:o|os)?\\b|\\bxxx\\b|\\b18\\+|\\bporno(?:grafia)?\\b|\\bsex(?:o)?\\b|\\berotic[oa]s?\\b).*");
    }

    /**
     * Adult when the item has a true parental_adult flag, has is_adult equal to 1, or has a name
     * that matches the text rules; a missing is_adult counts as 0.
     */
    static boolean adult(JSONObject item) {
        return item.optBoolean("parental_adult") || item.optInt("is_adult", 0) == 1 || adult(item.optString("name"));
    }

    /**
     * Derives the stored PIN form with PBKDF2 and HMAC-SHA1, using 100,000 iterations and a
     * 256-bit output over the Base64-decoded salt, and returns it as unwrapped Base64. The high
     * iteration count makes this slow, so callers run it on Ui.IO. Any failure is rethrown
     * unchecked.
     */
    private static String digest(String pin, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), Base64.decode(salt, Base64.DEFAULT), 100_000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Takes the kind from _five_kind when present, otherwise series if the item has series_id and
     * vod if not. The kind later picks which catalog list the category lookup scans.
     */
    static void require(Activity activity, ApiClient api, JSONObject media, Runnable allowed) {
        require(activity, api, media, media.optString("_five_kind", media.has("series_id") ? "series" : "vod"), allowed);
    }

    /**
     * The checks run in a fixed order: kids mode, then the no-PIN or active-grant shortcut, then
     * classification, then the PIN prompt. When kids mode refuses, a toast is shown and allowed is
     * not run.
     */
    static void require(Activity activity, ApiClient api, JSONObject media, String kind, Runnable allowed) {
        if (!KidsMode.allowed(activity, api, media, kind)) {
            Toast.makeText(activity, "Conteúdo indisponível no modo infantil.", Toast.LENGTH_LONG).show();
            return;
        }
        ProfilePrefs preferences = new ProfilePrefs(activity, api);
        // Grants are keyed by scope plus profile id, with 0 used when there is no session, so one
        // profile's unlock does not carry over to another.
        String grantKey = api.scope() + ":" + (api.session == null ? 0 : api.session.profileId);
        // An empty stored PIN means nothing is gated for this profile. A grant counts only while
        // its expiry is still ahead of elapsedRealtime.
        if (preferences.prefs.getString("pin", "").isEmpty() || granted.getOrDefault(grantKey, 0L) > SystemClock.elapsedRealtime()) {
            allowed.run();
            return;
        }
        // The category lookup runs only when the item has no parental_adult value yet, does not
        // already look adult from its own fields, and has a category id to match.
        if (!media.has("parental_adult") && !adult(media) && !media.optString("category_id").isEmpty()) {
            ProgressDialog progress = new PremiumDialogs.Progress(activity);
            progress.setMessage("Verificando classificação…");
            progress.show();
            // The worker uses the client from api.snapshot(). Its session token is compared with
            // the live client afterwards, so a result from a changed login is dropped.
            ApiClient capturedApi = api.snapshot();
            Ui.IO.execute(() -> {
                try {
                    String categoryId = media.optString("category_id");
                    // Episodes are looked up in the series catalog and catchup in the live
                    // catalog. Other kinds are used as given, e.g. vod scans the vod list.
                    String typeKey = kind;
                    if (typeKey.equals("episode")) typeKey = "series";
                    if (typeKey.equals("catchup")) typeKey = "live";
                    boolean adult = false;
                    CatalogStore store = new CatalogStore(activity, capturedApi);
                    for (String type : new String[]{typeKey}) {
                        for (JSONObject item : store.list(type, true)) {
                            // The category is adult if any catalog entry with the same category_id
                            // has a category_name that matches the text rules.
                            if (item.optString("category_id").equals(categoryId) && adult(item.optString("category_name"))) {
                                adult = true;
                            }
                        }
                    }
                    // The verdict is stored on the media object itself. Because parental_adult is
                    // now present, the re-entered require skips this lookup, so the recursion ends
                    // after one round.
                    media.put("parental_adult", adult);
                    activity.runOnUiThread(() -> {
                        progress.dismiss();
                        // Re-enters only while the activity is alive and the same session token is
                        // in place; otherwise allowed is not run.
                        if (!activity.isFinishing() && api.session != null && api.session.token.equals(capturedApi.session.token)) {
                            require(activity, api, media, kind, allowed);
                        }
                    });
                } catch (Exception ignored) {
                    activity.runOnUiThread(() -> {
                        progress.dismiss();
                        if (!activity.isFinishing()) {
                            Toast.makeText(activity, "Não foi possível verificar a classificação. Tente novamente.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            return;
        }
        // Reached with a known classification, so non-adult media plays without a PIN.
        if (!adult(media)) {
            allowed.run();
            return;
        }
        unlock(activity, api, () -> {
            // A correct PIN grants 600,000 ms, which is ten minutes, to this scope and profile
            // key.
            granted.put(grantKey, SystemClock.elapsedRealtime() + 600_000);
            allowed.run();
        });
    }

    /**
     * Shows the PIN dialog and runs allowed only after the typed PIN hashes to the stored value.
     * It builds its key the same way as require, so lockouts and failure counts apply per scope
     * and profile.
     */
    static void unlock(Activity activity, ApiClient api, Runnable allowed) {
        ProfilePrefs preferences = new ProfilePrefs(activity, api);
        String key = api.scope() + ":" + (api.session == null ? 0 : api.session.profileId);
        // While the lockout is active, no dialog is shown at all.
        if (locked.getOrDefault(key, 0L) > SystemClock.elapsedRealtime()) {
            Toast.makeText(activity, "Aguarde um minuto antes de tentar novamente.", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText entry = Ui.field(activity, "PIN de 4 a 6 números", true);
        entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The positive button gets a null listener so that the click handler set below, once the
        // dialog is shown, can keep the dialog open on a wrong PIN.
        AlertDialog dialog = new PremiumDialogs.Builder(activity)
            .setTitle("Controle parental")
            .setView(entry)
            .setPositiveButton("Confirmar", null)
            .setNegativeButton("Cancelar", null)
            .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String typed = entry.getText().toString();
            // The button stays disabled while hashing, so repeated taps cannot start several
            // derivations.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            Ui.IO.execute(() -> {
                // The typed PIN is hashed with the stored salt, and the two Base64 strings are
                // compared as UTF-8 bytes with MessageDigest.isEqual.
                boolean valid = MessageDigest.isEqual(
                    digest(typed, preferences.prefs.getString("pin_salt", "")).getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    preferences.prefs.getString("pin", "").getBytes(java.nio.charset.StandardCharsets.UTF_8)
                );
                activity.runOnUiThread(() -> {
                    // A finishing activity gets no further dialog updates, and allowed is not run.
                    if (activity.isFinishing()) return;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    if (valid) {
                        failures.remove(key);
                        dialog.dismiss();
                        allowed.run();
                    } else {
                        int attempts = failures.getOrDefault(key, 0) + 1;
                        failures.put(key, attempts);
                        entry.setError("PIN incorreto");
                        // Example: the fifth wrong PIN in a row sets a lock 60,000 ms ahead and
                        // closes the dialog. Until that lock expires, unlock shows only the wait
                        // toast.
                        if (attempts >= 5) {
                            locked.put(key, SystemClock.elapsedRealtime() + 60_000);
                            dialog.dismiss();
                        }
                    }
                });
            });
        }));
        dialog.show();
        FocusIndicator.dialog(dialog);
    }

    /**
     * Opens PIN management for the profile. When a PIN exists, the current PIN must first be
     * entered through unlock.
     */
    static void settings(Activity activity, ApiClient api) {
        ProfilePrefs preferences = new ProfilePrefs(activity, api);
        Runnable manage = () -> {
            // With no PIN the list has only index 0, which creates one. With a PIN, index 0
            // changes it and index 1 removes it, so option 1 can only mean removal.
            String[] options = preferences.prefs.getString("pin", "").isEmpty() ? new String[]{"Criar PIN"} : new String[]{"Alterar PIN", "Remover PIN"};
            new PremiumDialogs.Builder(activity)
                .setTitle("PIN para conteúdo adulto deste perfil")
                .setItems(options, (dialog, option) -> {
                    if (option == 1) {
                        // Removing the PIN also turns kids_mode off and clears every grant in the
                        // map.
                        preferences.prefs.edit().remove("pin").remove("pin_salt").putBoolean("kids_mode", false).apply();
                        granted.clear();
                        return;
                    }
                    // Creating and changing share this form; the old PIN was already checked
                    // before the list opened.
                    LinearLayout form = Ui.column(activity);
                    Ui.pad(form, 20);
                    EditText first = Ui.field(activity, "Novo PIN (4 a 6 números)", true);
                    EditText repeat = Ui.field(activity, "Repita o PIN", true);
                    first.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    repeat.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    form.addView(first); form.addView(repeat);
                    AlertDialog create = new PremiumDialogs.Builder(activity)
                        .setTitle("Cadastrar PIN").setView(form).setPositiveButton("Salvar", null).setNegativeButton("Cancelar", null).create();
                    create.setOnShowListener(shown -> create.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        String pin = first.getText().toString();
                        // Requires 4 to 6 digits and an identical second entry; otherwise the
                        // error is shown and the dialog stays open.
                        if (!pin.matches("[0-9]{4,6}") || !pin.equals(repeat.getText().toString())) { repeat.setError("Use 4 a 6 números e repita o mesmo PIN."); return; }
                        create.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        Ui.IO.execute(() -> {
                            // A fresh 16-byte random salt is made for each save, so the same PIN
                            // is stored as a different hash each time.
                            byte[] saltBytes = new byte[16];
                            new SecureRandom().nextBytes(saltBytes);
                            String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
                            String hashed = digest(pin, salt);
                            // commit writes synchronously on this worker thread, so the dialog
                            // closes only after the new salt and hash are stored.
                            preferences.prefs.edit().putString("pin_salt", salt).putString("pin", hashed).commit();
                            activity.runOnUiThread(() -> {
                                // Clearing grants makes any key that had unlocked with the old PIN
                                // ask again.
                                create.dismiss(); granted.clear();
                                Toast.makeText(activity, "PIN salvo para este perfil.", Toast.LENGTH_SHORT).show();
                            });
                        });
                    }));
                    create.show(); FocusIndicator.dialog(create);
                }).setNegativeButton("Fechar", null).show();
        };
        if (preferences.prefs.getString("pin", "").isEmpty()) manage.run(); else unlock(activity, api, manage);
    }
}
