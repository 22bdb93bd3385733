/*
 * Keeps a persistent queue of diagnostic reports in shared preferences and uploads it to the
 * panel. record stamps each report with its scope and device data and puts it at the head of the
 * queue, and crash builds a report from an exception. manual asks the user first, then queues a
 * copy of the scope's last player report and sends it. flush and flushAsync send one batch for the
 * current scope and then remove only the sent entries. Every change to the pending list happens
 * while holding the class lock, so writes from the UI thread and from background threads do not
 * overwrite each other.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fila de diagnósticos enviados ao painel. Guarda o último relatório do player
 * de cada escopo para reaproveitá-lo no envio manual.
 */
final class SupportReports {
    private static final String P = "five_support";

    private SupportReports() {}

    /**
     * If the stored queue is unreadable, this returns an empty array, so the next record or flush
     * starts a new queue instead of failing.
     */
    private static JSONArray queue(Context c) {
        try { return new JSONArray(c.getSharedPreferences(P, 0).getString("pending", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /** Serializa a leitura/escrita da fila entre threads de background e da interface. */
    static synchronized void record(Context c, JSONObject report) { record(c, new ApiClient(c), report); }

    /**
     * Premium.lastReport runs outside the lock, before the scope and device fields are added. Any
     * exception inside the lock drops the report without notice.
     */
    static void record(Context c, ApiClient api, JSONObject report) {
        Premium.lastReport(c, report);
        synchronized (SupportReports.class) {
            try {
                report.put("_scope", api.scope());
                // Only reports of type "player" replace the saved last report for the scope. The
                // "manual" reports built by manual never overwrite it.
                if (report.optString("type").equals("player")) c.getSharedPreferences(P, 0).edit()
                    .putString("last_" + api.scope(), report.toString()).apply();
                report.put("report_id", UUID.randomUUID().toString())
                    .put("version", BuildInfo.version(c)).put("android", Build.VERSION.SDK_INT)
                    .put("model", Build.MODEL).put("at", System.currentTimeMillis());
                // The new report goes first and older entries follow until there are 20. With 20
                // already queued, the oldest one is dropped.
                JSONArray q = queue(c), out = new JSONArray().put(report);
                for (JSONObject o : Content.list(q)) if (out.length() < 20) out.put(o);
                // commit writes synchronously, so the entry is on disk before the lock is released
                // and a flush can read it.
                c.getSharedPreferences(P, 0).edit().putString("pending", out.toString()).commit();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Only the exception class and the top 10 frames, as class.method:line, are stored. The
     * exception message is never included.
     */
    static JSONObject crash(Throwable error) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "crash").put("error_class", error.getClass().getName());
            JSONArray frames = new JSONArray();
            StackTraceElement[] elements = error.getStackTrace();
            for (int i = 0; i < Math.min(10, elements.length); i++)
                frames.put(elements[i].getClassName() + "." + elements[i].getMethodName() + ":" + elements[i].getLineNumber());
            o.put("frames", frames);
        } catch (Exception ignored) {}
        return o;
    }

    /** Envia o player atual e, em seguida, o restante da fila em segundo plano. */
    static void manual(Activity a, ApiClient api) {
        new PremiumDialogs.Builder(a).setTitle("Enviar diagnóstico")
            .setMessage("Envia ao seu painel a versão, modelo do aparelho, Android e métricas de reprodução. Senhas, URLs e mensagens de exceção não são incluídas.")
            .setPositiveButton("Enviar", (d, w) -> {
                try {
                    SharedPreferences sp = a.getSharedPreferences(P, 0);
                    // With no saved player report for this scope, this sends a report built from
                    // "{}" that holds only the memory figures and the stamped device fields.
                    record(a, api, new JSONObject(sp.getString("last_" + api.scope(), "{}"))
                        .put("type", "manual").put("free_memory", Runtime.getRuntime().freeMemory())
                        .put("max_memory", Runtime.getRuntime().maxMemory()));
                } catch (Exception ignored) {}
                // The upload runs on Ui.IO with a snapshot of the client. The toast goes back to
                // the UI thread and is skipped if the activity is finishing.
                Ui.IO.execute(() -> {
                    boolean ok = flush(a, api.snapshot());
                    a.runOnUiThread(() -> { if (!a.isFinishing())
                        Toast.makeText(a, ok ? "Diagnóstico enviado." : "Salvo para reenviar quando houver conexão.", Toast.LENGTH_LONG).show(); });
                });
            }).setNegativeButton("Cancelar", null).show();
    }

    static boolean flush(Context c, ApiClient api) {
        // Without a session, nothing is sent and the caller sees a failure, so manual shows the
        // "saved for later" message.
        if (api.session == null) return false;
        JSONArray q = queue(c);
        if (q.length() == 0) return true;
        JSONArray batch = new JSONArray(); Set<String> ids = new HashSet<>();
        for (JSONObject o : Content.list(q)) {
            // Entries without _scope count as the current scope. Reports for other scopes stay
            // queued, and each call sends at most 10.
            if (batch.length() < 10 && o.optString("_scope", api.scope()).equals(api.scope())) {
                // _scope is removed only from a copy, so the queued entry keeps it for later
                // filtering.
                try { JSONObject copy = new JSONObject(o.toString()); copy.remove("_scope"); batch.put(copy); ids.add(o.optString("report_id")); }
                catch (Exception ignored) {}
            }
        }
        if (batch.length() == 0) return true;
        try { api.call("support_report", null, new JSONObject().put("reports", batch));
            // The queue is read again under the lock so that reports recorded during the network
            // call are kept. Only ids that were sent are removed.
            synchronized (SupportReports.class) {
                JSONArray left = new JSONArray();
                for (JSONObject o : Content.list(queue(c))) if (!ids.contains(o.optString("report_id"))) left.put(o);
                c.getSharedPreferences(P, 0).edit().putString("pending", left.toString()).commit();
            } return true;
        } catch (Exception e) { return false; }
    }

    static void flushAsync(Context c, ApiClient api) {
        // The snapshot is taken on the caller's thread, before the task is queued.
        if (api == null || api.session == null) return; ApiClient snapshot = api.snapshot(); Ui.IO.execute(() -> flush(c, snapshot));
    }
}
