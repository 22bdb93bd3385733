/*
 * Gathers playback quality figures from ExoPlayer analytics callbacks: time to first frame,
 * buffering count and total duration, dropped frames, video size and decoder names. The
 * constructor registers the listener on the player, and fields accumulate as events arrive. A
 * single JSON report goes to Premium and SupportReports when playback ends, on the first player
 * error, or on an explicit finish, whichever comes first.
 */
package com.rennozo.five;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import org.json.JSONObject;

final class PlayerAnalytics implements AnalyticsListener {
    final Context context;
    ApiClient api;
    /**
     * Time to first frame is measured from construction; first stays -1 until a frame renders.
     */
    final long started = SystemClock.elapsedRealtime();
    long first = -1;
    /**
     * Zero means not buffering; any other value is the elapsed-time start of the current buffering
     * spell.
     */
    long bufferAt = 0;
    long bufferMs = 0;
    int buffers = 0;
    int dropped = 0;
    int width = 0, height = 0;
    String audio = "", video = "", contentKind = "", quality = "AUTO", transport = "", failureStage = "";
    boolean reported = false;
    PlayerAnalytics(Context context, ExoPlayer player, ApiClient api,
                    String contentKind, String quality, String transport) {
        this.context = context.getApplicationContext();
        // A snapshot is kept, so later changes to the caller's client do not affect the report.
        this.api = api.snapshot();
        this.contentKind = contentKind; this.quality = quality; this.transport = transport;
        player.addAnalyticsListener(this);
    }
    PlayerAnalytics(Context context, ExoPlayer player) {
        // Uses a fresh ApiClient, empty kind and transport, and "AUTO" quality.
        this(context, player, new ApiClient(context), "", "AUTO", "");
    }
    /**
     * A recorded stage makes a report with no player error code carry error_code 1.
     */
    void failure(String stage) { failureStage = stage; }

    @Override public void onRenderedFirstFrame(EventTime time, Object output, long renderTimeMs) {
        if (first < 0) first = SystemClock.elapsedRealtime() - started;
    }

    @Override public void onDroppedVideoFrames(EventTime time, int droppedFrames, long elapsedMs) {
        dropped += droppedFrames;
    }

    @Override public void onVideoSizeChanged(EventTime time, VideoSize size) {
        width = size.width; height = size.height;
    }

    @Override public void onVideoDecoderInitialized(EventTime time, String decoderName,
                                                    long initializedMs, long durationMs) {
        video = decoderName;
    }

    @Override public void onAudioDecoderInitialized(EventTime time, String decoderName,
                                                    long initializedMs, long durationMs) {
        audio = decoderName;
    }

    @Override public void onPlaybackStateChanged(EventTime time, int state) {
        long now = SystemClock.elapsedRealtime();
        // Each entry into buffering is counted once; entering at 1000 ms and leaving at 1600 ms
        // adds 600 ms.
        if (state == Player.STATE_BUFFERING && bufferAt == 0) { buffers++; bufferAt = now; }
        else if (state != Player.STATE_BUFFERING && bufferAt > 0) { bufferMs += now - bufferAt; bufferAt = 0; }
        if (state == Player.STATE_ENDED) finish(0);
    }

    @Override public void onPlayerError(EventTime time, PlaybackException error) {
        finish(error.errorCode);
    }

    void finish(int errorCode) {
        // Only the first call reports, and a buffering spell still open at that moment is closed
        // into the total.
        if (reported) return; reported = true;
        if (bufferAt > 0) bufferMs += SystemClock.elapsedRealtime() - bufferAt;
        try {
            // The error_code value works like this: finish(0) with no stage gives 0, finish(0)
            // with a stage gives 1, and a player error gives its own code.
            JSONObject report = new JSONObject()
                    .put("type", "player").put("first_frame_ms", first)
                    .put("buffer_count", buffers).put("buffer_ms", bufferMs)
                    .put("dropped_frames", dropped).put("width", width).put("height", height)
                    .put("audio_decoder", audio).put("video_decoder", video)
                    .put("error_code", errorCode == 0 ? (failureStage.isEmpty() ? 0 : 1) : errorCode)
                    .put("engine", "media3").put("transport", transport).put("quality", quality)
                    .put("content_kind", contentKind)
                    .put("failure_stage", failureStage);
            // Any exception while building or sending the report is swallowed, so reporting cannot
            // disturb playback.
            Premium.analyticsReport(this, report);
            SupportReports.record(context, api, report);
        } catch (Exception ignored) {}
    }

    @Override
    public void onIsPlayingChanged(EventTime time, boolean isPlaying) {
        AnalyticsListener.super.onIsPlayingChanged(time, isPlaying);
        // Each change in playing state is also forwarded to Premium.
        Premium.analyticsState(this, isPlaying);
    }
}
