/*
 * Collects playback statistics for an ExoPlayer into static fields and formats them as a text
 * report. attach() resets the per-playback counters and registers a listener that counts buffering
 * spells, errors and time to first frame. add() keeps a rolling log of timestamped events.
 * report() combines device, format and those counters, and show() displays the report in a dialog
 * with a copy button. All state is static and shared by every caller.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

final class Diagnostics {
    /**
     * Holds at most the 20 newest entries. It is guarded by the class lock, which add() takes as a
     * static synchronized method and report() takes explicitly.
     */
    static final ArrayDeque<String> events = new ArrayDeque<>();
    static long started;
    static long first;
    static long bufferAt;
    static long bufferMs;
    static int buffers;
    static int errors;
    static String format = "";
    static String mode = "AUTO";

    /**
     * Resets the timing and buffering counters but not errors or events, so those accumulate
     * across every attach in the process.
     */
    static void attach(ExoPlayer player, String mode, String format) {
        started = SystemClock.elapsedRealtime();
        first = 0;
        bufferAt = 0;
        bufferMs = 0;
        buffers = 0;
        Diagnostics.format = format;
        Diagnostics.mode = mode;
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // bufferAt doubles as an in-buffer flag, so repeated BUFFERING callbacks count
                // once. Leaving buffering adds the span: entering at 1000 ms and going READY at
                // 1450 ms adds 450 to bufferMs.
                if (state == Player.STATE_BUFFERING && bufferAt == 0) {
                    buffers++;
                    bufferAt = SystemClock.elapsedRealtime();
                } else if (state != Player.STATE_BUFFERING && bufferAt > 0) {
                    bufferMs += SystemClock.elapsedRealtime() - bufferAt;
                    bufferAt = 0;
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                errors++;
                add("Erro " + error.getErrorCodeName());
            }

            @Override public void onRenderedFirstFrame() {
                // Only the first rendered frame is recorded, as milliseconds since attach().
                if (first == 0) first = SystemClock.elapsedRealtime() - started;
            }
        });
    }

    static synchronized void add(String message) {
        events.addLast(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date()) + " · " + message);
        while (events.size() > 20) events.removeFirst();
    }

    static String report(Context context, ExoPlayer player) {
        // A null player, or one with no video format, yields dashes for resolution and codec.
        Format video = player == null ? null : player.getVideoFormat();
        StringBuilder output = new StringBuilder()
                .append("rennoZo Five ").append(BuildInfo.version(context)).append('\n')
                .append("Android ").append(Build.VERSION.RELEASE)
                .append(" · ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append('\n')
                .append("Modo: ").append(mode)
                .append(" · Formato: ").append(format).append('\n')
                .append("Resolução: ")
                .append(video == null ? "—" : video.width + "×" + video.height).append('\n')
                .append("Codec: ").append(video == null ? "—" : video.sampleMimeType).append('\n')
                .append("Primeiro quadro: ")
                .append(first > 0 ? first + " ms" : "—").append('\n')
                .append("Buffer: ").append(buffers).append(" vezes")
                .append(" · ").append(bufferMs).append(" ms").append('\n')
                .append("Erros nesta execução: ").append(errors);
        synchronized (Diagnostics.class) {
            for (String item : events) output.append('\n').append(item);
        }
        return output.toString();
    }

    static void show(Activity activity, ExoPlayer player) {
        // The report is built once, so the copied text matches what the dialog shows even if
        // counters change while it is open.
        final String body = report(activity, player);
        new PremiumDialogs.Builder(activity)
                .setTitle("Diagnóstico da reprodução")
                .setMessage(body)
                .setPositiveButton("Fechar", null)
                .setNeutralButton("Copiar relatório", (dialog, which) ->
                        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText(
                                        "Diagnóstico rennoZo Five", body)))
                .show();
    }
}
