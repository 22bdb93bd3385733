/*
 * Runs the free-trial flow: it keeps the server's trial state in shared preferences, derives the
 * button label and availability from it, and claims a trial on a background thread while a
 * non-cancelable progress dialog is shown. start registers the device, claims the trial, stores
 * each response through accept, waits for activation when needed, then returns to the main thread
 * to reset the button and either run the sync callback or show an error dialog. The identity of
 * each activity's dialog in OPEN tells the polling loop whether to keep waiting.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class TrialAccess {
    /**
     * Maps each activity to its current progress dialog, with weakly held keys; the polling loop
     * compares the stored dialog by identity to decide whether to keep waiting.
     */
    private static final Map<Activity, AlertDialog> OPEN = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Buttons with a claim in flight, weakly held; membership blocks a second start from the same
     * button until the main-thread callback removes it.
     */
    private static final Set<Button> BUSY = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    static boolean busy(Button button) { return BUSY.contains(button); }

    static void dismiss(Activity activity) {
        // Removing before dismissing means the dismiss listener set in show finds no matching
        // entry; a null result means nothing was open.
        AlertDialog dialog = OPEN.remove(activity);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    static JSONObject info(Context context) {
        try {
            // A missing key falls back to "{}", and unparsable stored text yields an empty object,
            // so callers read defaults such as false and "" instead of failing.
            return new JSONObject(context.getSharedPreferences("five_trial", Context.MODE_PRIVATE)
                    .getString("state", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static void accept(Context context, JSONObject response) {
        if (response == null) return;
        JSONObject state = response.optJSONObject("trial");
        JSONObject config = response.optJSONObject("config");
        // A top-level trial object replaces the stored state whole; only when it is absent is
        // config.trial merged key by key over the stored state, so keys the server leaves out keep
        // their old values.
        if (state == null && config != null) {
            JSONObject nested = config.optJSONObject("trial");
            if (nested == null) return;
            state = info(context);
            try {
                Iterator<String> keys = nested.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    state.put(key, nested.opt(key));
                }
            } catch (Exception ignored) {}
        }
        // When neither source is present nothing is written and the previous state stays.
        if (state != null) {
            context.getSharedPreferences("five_trial", Context.MODE_PRIVATE)
                    .edit().putString("state", state.toString()).apply();
        }
    }

    static String label(Context context) {
        JSONObject state = info(context);
        // For example, used with can_continue and mode automatic gives "Verificar teste", used
        // without can_continue gives "Teste já utilizado", and an unused trial shows the server
        // label or the default.
        if (state.optString("status").equals("review")) return "Teste em verificação";
        if (state.optBoolean("used")) return state.optBoolean("can_continue")
                ? state.optString("mode").equals("automatic") ? "Verificar teste" : "Continuar solicitação de teste" : "Teste já utilizado";
        return state.optString("label", "Experimentar grátis");
    }

    static boolean enabled(Context context) { return info(context).optBoolean("enabled"); }

    static boolean available(Context context) {
        JSONObject state = info(context);
        // Offered only when enabled and either never used or allowed to continue, matching the
        // non-final branches of label.
        return state.optBoolean("enabled") && (!state.optBoolean("used")
                || state.optBoolean("can_continue"));
    }

    static boolean safeLink(String value) {
        try {
            Uri uri = Uri.parse(value);
            // Accepts only https with a host, no user info, no line breaks and at most 2500
            // characters; a null value throws inside the try and yields false.
            return value.length() <= 2500 && "https".equals(uri.getScheme())
                    && uri.getHost() != null && uri.getUserInfo() == null
                    && !value.contains("\n") && !value.contains("\r");
        } catch (Exception ignored) { return false; }
    }

    static Bitmap qr(String value) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // MARGIN is counted in QR modules and sets the quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 4);
            BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 600, 600, hints);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Row-major fill: pixel (x, y) sits at y times width plus x, black for set
                    // modules and white otherwise.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception ignored) { return null; }
    }

    static void start(Activity activity, ApiClient source, Button button, Runnable sync) {
        // The enabled and busy checks together drop repeated presses while a claim runs.
        if (!button.isEnabled() || busy(button)) return;
        BUSY.add(button);
        button.setEnabled(false);
        button.setText("Gerando teste…");
        // The dialog is shown and read back before the worker starts, so the worker holds the
        // exact instance it later compares against OPEN.
        show(activity);
        AlertDialog dialog = OPEN.get(activity);
        ApiClient client = source.snapshot();
        Ui.IO.execute(() -> {
            try {
                // The registration response is stored first, then the claim result, and only the
                // claim result decides whether activation must be awaited.
                accept(activity, client.registerDevice());
                JSONObject result = client.trialClaim();
                accept(activity, result);
                JSONObject finished = awaitActivation(activity, client, result, dialog);
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Button state is restored before any early return, so even a finished screen
                    // leaves the button matching the stored state.
                    BUSY.remove(button);
                    button.setText(label(activity));
                    button.setEnabled(available(activity));
                    // A null result means the wait was abandoned because the activity ended or the
                    // dialog was closed or replaced, so no toast or sync follows.
                    if (finished == null || activity.isFinishing() || activity.isDestroyed()
                            || !CastStrip.alive(activity, button)) return;
                    dismiss(activity);
                    // An active phase enters at once; otherwise the server message, or a waiting
                    // text, is shown before sync runs.
                    Toast.makeText(activity, phase(finished).equals("active")
                            ? "Teste criado. Entrando…" : finished.optString("message",
                            "Aguardando ativação automática…"), Toast.LENGTH_LONG).show();
                    sync.run();
                });
            } catch (Exception e) {
                // This profile refresh lets the label and enabled state reflect what the server
                // recorded even after the failure; its own errors are ignored.
                try { accept(activity, client.profiles()); } catch (Exception ignored) {}
                new Handler(Looper.getMainLooper()).post(() -> {
                    BUSY.remove(button);
                    button.setText(label(activity));
                    button.setEnabled(available(activity));
                    if (activity.isFinishing() || activity.isDestroyed()
                            || !CastStrip.alive(activity, button)) return;
                    dismiss(activity);
                    new PremiumDialogs.Builder(activity).setOnKeyListener(Ui.backKey(activity))
                            .setTitle("Não foi possível concluir o teste")
                            .setMessage(Ui.failure(e)).setPositiveButton("Entendi", null).show();
                });
            }
        });
    }

    private static String phase(JSONObject response) {
        JSONObject state = response.optJSONObject("trial");
        // An exhausted validation overrides any status and maps to validation_timeout.
        if (state != null && state.optBoolean("validation_exhausted"))
            return "validation_timeout";
        String value = response.optString("status");
        // The top-level status wins; when it is empty the nested trial status is used, or ""
        // without a trial object. For example {"status":"","trial":{"status":"validating"}} yields
        // "validating".
        return value.isEmpty() ? state == null ? "" : state.optString("status") : value;
    }

    private static boolean confirming(JSONObject response) {
        String status = phase(response);
        JSONObject state = response.optJSONObject("trial");
        // Since && binds tighter than ||, validating always counts as confirming, while issuing
        // counts only in automatic mode.
        return status.equals("validating") || status.equals("issuing") && state
                != null && state.optString("mode").equals("automatic");
    }

    // Polls the profiles until the trial leaves the confirming phase, the dialog closes or the deadline passes.
    private static JSONObject awaitActivation(Activity activity, ApiClient client,
            JSONObject result, AlertDialog dialog) throws Exception {
        // A result that needs no confirmation is returned as is; with no dialog to watch, the wait
        // is abandoned with null.
        if (!confirming(result)) return result;
        if (dialog == null) return null;
        long deadline = SystemClock.elapsedRealtime() + 120000L;
        // The notice lives in the dialog's views, so it is changed on the main thread and only
        // while this dialog is still current.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (OPEN.get(activity) != dialog || dialog == null) return;
            View view = dialog.getWindow().getDecorView()
                    .findViewWithTag("trial_notice");
            if (view instanceof TextView) {
                ((TextView) view).setText("Seu teste já foi criado.\nEstamos aguardando a confirmação do acesso para entrar automaticamente.");
            }
        });
        while (confirming(result)) {
            if (activity.isFinishing() || activity.isDestroyed()) return null;
            if (OPEN.get(activity) != dialog) return null;
            // The deadline is checked before each 5 second sleep, so about 24 polls fit in the 120
            // second window, fewer when calls are slow.
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new ApiClient.Failure(408, "trial_confirmation_timeout",
                        "A confirmação do acesso demorou. Consulte o provedor ou verifique o mesmo teste novamente.");
            }
            Thread.sleep(5000L);
            if (activity.isFinishing() || activity.isDestroyed()) return null;
            if (OPEN.get(activity) != dialog) return null;
            // Failed polls are retried on the next pass, except blocked and device_mismatch
            // failures, which end the wait and reach start's error path.
            try {
                result = client.profiles();
                accept(activity, result);
            } catch (Exception e) {
                if (e instanceof ApiClient.Failure) {
                    String error = ((ApiClient.Failure) e).kind;
                    if (error.equals("blocked")
                            || error.equals("device_mismatch")) throw e;
                }
            }
        }
        // The loop has ended because the phase is no longer confirming; only active succeeds,
        // while a validation timeout and every other phase become distinct failures.
        String status = phase(result);
        if (status.equals("validation_timeout")) {
            throw new ApiClient.Failure(408, "trial_confirmation_timeout",
                    "O teste foi criado, mas o DNS demorou a confirmar. Consulte o provedor ou verifique o mesmo acesso novamente.");
        }
        if (!status.equals("active")) {
            throw new ApiClient.Failure(409, "trial_confirmation_failed",
                    "A solicitação de teste não está mais disponível. Consulte o provedor.");
        }
        return result;
    }

    private static void show(Activity activity) {
        // Closing any earlier dialog first keeps a single entry per activity in OPEN.
        dismiss(activity);
        LinearLayout box = Ui.column(activity);
        box.setGravity(Gravity.CENTER);
        Ui.pad(box, 32);
        GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff1c2640, 0xff0d172b});
        card.setCornerRadius(Ui.dp(activity, 24));
        card.setStroke(Ui.dp(activity, 1), 0xff465375);
        box.setBackground(card);
        ProgressBar loading = new ProgressBar(activity);
        loading.setIndeterminateTintList(ColorStateList.valueOf(0xffa18aff));
        box.addView(loading, new LinearLayout.LayoutParams(
                Ui.dp(activity, 44), Ui.dp(activity, 44)));
        TextView title = Ui.text(activity, "Gerando teste…", 24, 0xffffffff);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = Ui.dp(activity, 22);
        box.addView(title, titleParams);
        TextView notice = Ui.text(activity, "Estamos preparando seu acesso.\nVocê entrará automaticamente quando estiver pronto.", 16, 0xffb7c5e0);
        // The tag lets awaitActivation find this view and swap in the confirmation message.
        notice.setTag("trial_notice");
        notice.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noticeParams.topMargin = Ui.dp(activity, 14);
        box.addView(notice, noticeParams);
        AlertDialog dialog = new PremiumDialogs.Builder(activity)
                .setView(box).create();
        // Not cancelable, so the back key and outside taps do not close it; it is closed by code
        // calling dismiss.
        dialog.setCancelable(false);
        OPEN.put(activity, dialog);
        dialog.setOnDismissListener(item -> {
            // Only an entry still pointing at this dialog is removed, so a newer dialog for the
            // same activity stays registered.
            if (OPEN.get(activity) == dialog) OPEN.remove(activity);
        });
        dialog.show();
        FocusIndicator.dialog(dialog);
        if (dialog.getWindow() != null) {
            // The transparent window background lets the card's rounded corners show; the width is
            // the screen width less a 32 margin, capped at 560, both passed through Ui.dp.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screen = activity.getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().setLayout(Math.min(screen - Ui.dp(activity, 32),
                    Ui.dp(activity, 560)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private TrialAccess() {}
}
