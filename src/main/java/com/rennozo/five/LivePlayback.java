/*
 * Plays one live channel from a list of variant JSON objects. AdaptivePlan picks the source index
 * and format, and prepare builds a fresh ExoPlayer for that pick. Player events feed back into
 * advance (try another variant or format), a LivePolicy watchdog armed through arm, and
 * recover/restart, which reconnect after RetryPolicy delays or when NetworkMonitor reports the
 * network back. Every listener checks valid(instance), so events from a player already replaced or
 * released are ignored. All timers and retries are posted on one main-looper Handler.
 */
package com.rennozo.five;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.util.List;

import org.json.JSONObject;

final class LivePlayback {
    /**
     * UI hooks; player(null) is sent whenever the current player is released, so the UI must drop
     * its reference then.
     */
    interface Listener {
        void message(String text);
        void quality(String text);
        void ready();
        void player(ExoPlayer player);
    }

    private final Context context;
    private final ApiClient api;
    private final FittedVideoView view;
    private final List<JSONObject> variants;
    private final Listener callback;
    private final PlaybackMemory memory;
    private final AdaptivePlan plan;
    /**
     * Main-thread handler shared by the timer, stableTimer and retry runnables; each must be
     * removed from it through its field before being replaced.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BufferRecovery recovery = new BufferRecovery();
    private final RetryPolicy retries = new RetryPolicy();
    /**
     * Null whenever no player is live; valid() compares identity with this field to reject stale
     * callbacks.
     */
    private ExoPlayer player;
    /**
     * Pending watchdog callback removed by cancelTimer; onArmTimeout clears it when it fires.
     */
    private Runnable timer;
    private Runnable stableTimer;
    private PlayerAnalytics analytics;
    private Runnable retry;
    private NetworkMonitor network;
    /**
     * Set by the first rendered frame since start; advance only tries recoverQuality once a
     * picture has been shown.
     */
    private boolean everImage = false;
    /**
     * Track label applyTrackMode falls back to when abrTrack is empty; start and choose reset it
     * to empty.
     */
    private String recoveryTrack = "";
    /**
     * stopped is set only by stop; wanted is the play/pause intent; waiting means buffering or not
     * yet ready; recovering is true from recover until the next restart or stable.
     */
    private boolean stopped = false, firstFrame = false, waiting = false, recovering = false, wanted = true;
    /**
     * Fixed quality chosen by the user or a resume; empty means automatic selection, and it
     * overrides plan.mode() in mode().
     */
    private String abrTrack = "";
    /**
     * Last source and format that reached stable(); restart resumes there instead of where the
     * failure left the plan.
     */
    private String workingId = "", workingFormat = "";

    LivePlayback(Context context, ApiClient api, FittedVideoView view, List<JSONObject> list, Listener callback) {
        this.context = context;
        this.api = api;
        this.view = view;
        variants = new java.util.ArrayList<>(list);
        this.callback = callback;
        memory = new PlaybackMemory(context, api, list);
        // Each Variant carries its list index, so plan.source() maps straight back into variants.
        List<AdaptivePlan.Variant> items = new java.util.ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            JSONObject item = list.get(index);
            items.add(new AdaptivePlan.Variant(Content.id(item, "live"), Content.quality(item), index));
        }
        // Profile setting first, then the shared option, then ts, the default the settings show.
        plan = new AdaptivePlan(items, new ProfilePrefs(context, api).prefs.getString("live_format", context.getSharedPreferences("five_options", Context.MODE_PRIVATE).getString("live_format", "ts")));
    }

    void start() { start("AUTO", "", ""); }
    /**
     * Resets per-session state and, for an automatic start with no resume id, takes the id and
     * format remembered by LivePolicy.memoryFor.
     */
    void start(String mode, String resumeId, String resumeFormat) {
        stopped = false;
        wanted = true;
        everImage = false;
        recovery.reset();
        recoveryTrack = "";
        if (mode.equals("AUTO") && (resumeId == null || resumeId.isEmpty())) {
            JSONObject last = LivePolicy.memoryFor(this);
            resumeId = last.optString("id");
            resumeFormat = last.optString("format");
        }
        retries.start();
        // The monitor is created once and kept across restarts until stop; its callback only
        // restarts a session that is waiting in recovery and now online.
        if (network == null) network = new NetworkMonitor(context, () -> {
            if (!stopped && wanted && recovering && network.online()) restart();
        });
        // Resuming first places plan.source() on the resumed variant, so the pin below targets
        // that variant.
        if (resumeId != null && !resumeId.isEmpty()) plan.resumeAt(resumeId, resumeFormat);
        // A fixed mode the plan knows is chosen; an unknown one is kept as a track label pinned on
        // the resumed source, and with nothing to resume the start falls back to AUTO.
        if (!mode.equals("AUTO")) {
            if (plan.options().contains(mode)) plan.choose(mode);
            else if (resumeId != null && !resumeId.isEmpty()) plan.pin(plan.source(), mode);
            else mode = "AUTO";
        }
        // An automatic start on an instance that had a fixed quality goes back to all variants.
        if (mode.equals("AUTO")) plan.choose(mode);
        abrTrack = mode.equals("AUTO") ? "" : mode;
        // Applied again after choose so the resumed variant wins over whatever choose selected.
        if (resumeId != null && !resumeId.isEmpty()) plan.resumeAt(resumeId, resumeFormat);
        prepare();
    }

    String format() { return plan.format(); }
    String sourceId() { return Content.id(current(), "live"); }
    String mode() { return abrTrack.isEmpty() ? plan.mode() : abrTrack; }
    ExoPlayer player() { return player; }
    /**
     * With a negative source this returns an empty object, so sourceId() works on that rather than
     * throwing.
     */
    JSONObject current() { return plan.source() >= 0 ? variants.get(plan.source()) : new JSONObject(); }
    private void cancelTimer() { if (timer != null) { handler.removeCallbacks(timer); timer = null; } }

    /**
     * The flags are set before release so any callback fired during release sees the session as
     * stopped; network is nulled so the next start builds a new monitor.
     */
    void stop() {
        stopped = true;
        wanted = false;
        retries.stop();
        cancelTimer();
        cancelRetry();
        if (network != null) { network.close(); network = null; }
        release();
        LivePolicy.stop(this);
    }

    /**
     * Resuming while recovering restarts at once, because pausing cancelled the scheduled retry.
     */
    void pauseOrPlay() {
        wanted = !wanted;
        if (player != null) player.setPlayWhenReady(wanted);
        if (!wanted) {
            cancelRetry();
            cancelTimer();
        } else if (recovering) restart();
    }

    boolean wantsPlay() { return wanted; }

    private void cancelRetry() {
        if (retry != null) { handler.removeCallbacks(retry); retry = null; }
    }

    /**
     * Tears down the player and schedules a restart after the RetryPolicy delay. A negative delay
     * posts nothing, leaving the reconnect to the network callback or pauseOrPlay.
     */
    private void recover() {
        cancelTimer();
        cancelRetry();
        recovering = true;
        release();
        if (stopped || !wanted) return;
        long delay = retries.nextDelay();
        callback.message(network == null || network.online() ? "Reconectando ao canal…" : "Sem conexão. A reprodução volta quando a internet retornar.");
        // If still offline when it fires, it goes through recover again, which asks RetryPolicy
        // for a new delay.
        retry = () -> {
            retry = null;
            if (!stopped && wanted) {
                if (network != null && !network.online()) recover();
                else restart();
            }
        };
        if (delay >= 0) handler.postDelayed(retry, delay);
    }

    /**
     * Re-applies the current mode: choose when the plan accepts it, otherwise pin that label on
     * the previous source, then move to the last working source.
     */
    private void restart() {
        cancelRetry();
        if (stopped || !wanted) return;
        String selected = mode();
        int old = plan.source();
        if (!plan.choose(selected)) plan.pin(old, selected);
        if (!workingId.isEmpty()) plan.resumeAt(workingId, workingFormat);
        recovering = false;
        prepare();
    }

    /**
     * Reached on the first frame, or on READY for a stream without video; records the source as
     * the one restart returns to.
     */
    private void stable() {
        recovering = false;
        retries.ready();
        workingId = sourceId();
        workingFormat = format();
        cancelRetry();
        LivePolicy.stable(this);
    }

    private void release() {
        if (stableTimer != null) { handler.removeCallbacks(stableTimer); stableTimer = null; }
        if (analytics != null) { analytics.finish(0); analytics = null; }
        if (player != null) {
            // player is nulled before release(), so valid(old) is already false for any callback
            // the release triggers.
            ExoPlayer old = player;
            player = null;
            old.release();
            callback.player(null);
        }
        LivePolicy.release(this);
    }

    private boolean valid(ExoPlayer instance) { return !stopped && player == instance; }
    /**
     * Treated as a freeze only if play is still wanted and the player is buffering or has never
     * shown a frame.
     */
    private void onArmTimeout(ExoPlayer instance) {
        timer = null;
        if (valid(instance) && instance.getPlayWhenReady() && (waiting || !firstFrame)) advance(true);
    }

    /**
     * When offline, the failure goes to recover without forgetting memory. Otherwise remembered
     * quality is forgotten, recoverQuality gets the first try in AUTO after a picture has been
     * shown, then plan.next picks another candidate to prepare, and recover runs when it returns
     * false.
     */
    private void advance(boolean freeze) {
        LivePolicy.failed(this);
        cancelTimer();
        if (stopped) return;
        if (analytics != null) analytics.failure(freeze ? "stall" : "decoder-or-network");
        if (network != null && !network.online()) { recover(); return; }
        memory.forget();
        if (everImage && mode().equals("AUTO") && recoverQuality()) return;
        if (plan.next(freeze)) prepare();
        else recover();
    }

    /**
     * Only remembers the source while it is actually playing without buffering, and only in AUTO
     * so fixed choices are not stored as automatic ones.
     */
    private void onStableCheck(ExoPlayer instance) {
        if (valid(instance) && instance.isPlaying() && !waiting) {
            if (mode().equals("AUTO")) memory.remember(sourceId(), format(), plan.quality());
            recovery.reset();
            stableTimer = null;
        }
    }

    /**
     * Always releases the previous player first; waiting starts true because no READY state has
     * been seen for the new instance.
     */
    private void prepare() {
        cancelTimer();
        cancelRetry();
        release();
        if (stopped || plan.source() < 0) { callback.message("O servidor não informou uma variante válida."); return; }
        firstFrame = false;
        waiting = true;
        recovering = false;
        try {
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(context).setEnableDecoderFallback(true);
            // Starts the bandwidth estimate at 10,000,000 bits per second.
            DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(context).setInitialBitrateEstimate(10_000_000L).build();
            // Buffers are 10 s minimum and 45 s maximum; playback starts after 1 s buffered and
            // after 2 s following a rebuffer.
            DefaultLoadControl control = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(10_000, 45_000, 1_000, 2_000)
                    .build();
            ExoPlayer instance = new ExoPlayer.Builder(context, renderers)
                    .setBandwidthMeter(meter)
                    .setLoadControl(MultiViewActivity.loadControl(context, control))
                    .build();
            // Assigned before any listener exists so valid(instance) holds for this player's
            // events.
            player = instance;
            analytics = new PlayerAnalytics(context, instance, api, "live", plan.quality(), plan.format());
            callback.player(instance);
            Diagnostics.attach(player, mode(), plan.format());
            new ProfilePrefs(context, api).apply(player);
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            player.setHandleAudioBecomingNoisy(true);
            player.setVolume(1f);
            player.setVideoSurfaceView(view.surface);
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            player.setMediaItem(MediaItem.fromUri(api.media("live", Content.id(current(), "live"), plan.format())));
            callback.message("Carregando…");
            updateQuality();
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int playbackState) {
                    if (!valid(instance)) return;
                    if (playbackState == Player.STATE_BUFFERING) {
                        waiting = true;
                        callback.message("Carregando…");
                        arm(instance);
                    } else if (playbackState == Player.STATE_READY) {
                        waiting = false;
                        boolean hasVideo = false;
                        // Scans the current track groups for any video group.
                        for (Tracks.Group group : instance.getCurrentTracks().getGroups())
                            if (group.getType() == C.TRACK_TYPE_VIDEO) { hasVideo = true; break; }
                        // Without a video track there is no frame to wait for.
                        if (!hasVideo) firstFrame = true;
                        if (firstFrame) {
                            stable();
                            cancelTimer();
                            callback.ready();
                        } else {
                            arm(instance);
                        }
                        updateQuality();
                    } else if (playbackState == Player.STATE_ENDED) {
                        advance(false);
                    }
                }
                @Override public void onPlayerError(PlaybackException error) { if (valid(instance)) advance(false); }
                // Mirrors play/pause coming from outside (for example a media control) into
                // wanted.
                @Override public void onPlayWhenReadyChanged(boolean playing, int reason) {
                    if (!valid(instance)) return;
                    wanted = playing;
                    if (!playing) { cancelTimer(); cancelRetry(); }
                    else if (waiting || !firstFrame) arm(instance);
                }
                @Override public void onRenderedFirstFrame() {
                    if (valid(instance)) { firstFrame = true; everImage = true; stable(); learn(instance); if (!waiting) cancelTimer(); callback.ready(); updateQuality(); }
                }
                @Override public void onVideoSizeChanged(VideoSize videoSize) { if (valid(instance)) { view.size(videoSize); updateQuality(); } }
                // Track groups change with the stream, so the video override is reapplied against
                // the new groups.
                @Override public void onTracksChanged(Tracks tracks) { if (valid(instance)) { applyTrackMode(); updateQuality(); } }
            });
            MultiViewActivity.configurePlayer(context, player);
            player.prepare();
            // Uses wanted so a paused session stays paused after a re-prepare.
            player.setPlayWhenReady(wanted);
            arm(instance);
        } catch (Exception error) {
            // Any failure while building the player moves on like a playback error.
            if (!stopped) advance(false);
        }
    }

    
    /**
     * Height 1080 gives FHD (not above 1080, above 720), 2160 gives 4K, 576 gives SD, and unknown
     * or zero height gives Original.
     */
    private static String resolution(Format format) {
        return format.height > 1080 ? "4K" : format.height > 720 ? "FHD" : format.height > 576 ? "HD" : format.height > 0 ? "SD" : "Original";
    }

    /**
     * Merges plan options with labels of supported video tracks and orders them by the fixed list;
     * labels outside it, such as Original, are dropped. Example: plan {AUTO, H265} and tracks of
     * 720 and 1080 give AUTO, HD, FHD, H265.
     */
    java.util.List<String> options() {
        java.util.Set<String> values = new java.util.HashSet<>(plan.options());
        if (player != null) for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == C.TRACK_TYPE_VIDEO)
            for (int index = 0; index < group.length; index++) if (group.isTrackSupported(index)) values.add(resolution(group.getTrackFormat(index)));
        List<String> result = new java.util.ArrayList<>();
        for (String item : new String[]{"AUTO", "SD", "HD", "FHD", "FHDR", "H265", "4K"}) if (values.contains(item)) result.add(item);
        return result;
    }

    /**
     * The choice is stored in the profile prefs. A plan option switches variants; any other label
     * needs a matching track in the current stream, otherwise nothing changes.
     */
    void choose(String value) {
        cancelTimer();
        cancelRetry();
        recovery.reset();
        recoveryTrack = "";
        new ProfilePrefs(context, api).prefs.edit().putString("quality", value).apply();
        String currentId = sourceId();
        String currentFormat = plan.format();
        if (plan.options().contains(value)) {
            // When the plan already plays this quality, the current stream is kept and only the
            // track override is refreshed instead of re-preparing.
            boolean sequential = player != null && !value.equals("AUTO") && plan.quality().equals(value);
            abrTrack = value.equals("AUTO") ? "" : value;
            if (plan.choose(value)) {
                if (sequential) { plan.resumeAt(currentId, currentFormat); applyTrackMode(); updateQuality(); if (waiting || !firstFrame) arm(player); }
                else prepare();
            }
            return;
        }
        ExoPlayer instance = player;
        if (instance == null) return;
        TrackSelectionOverride selected = findTrack(value);
        if (selected == null) return;
        abrTrack = value;
        plan.pin(plan.source(), value);
        plan.resumeAt(currentId, currentFormat);
        applyTrackMode();
        updateQuality();
        if (waiting || !firstFrame) arm(instance);
    }

    /**
     * Returns the supported track with the highest bitrate for the label; with >= and a start of
     * -1, an unknown bitrate still matches and ties go to the later track.
     */
    private TrackSelectionOverride findTrack(String value) {
        if (player == null) return null;
        TrackSelectionOverride selected = null;
        int best = -1;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == C.TRACK_TYPE_VIDEO) for (int index = 0; index < group.length; index++) {
            Format format = group.getTrackFormat(index);
            if (group.isTrackSupported(index) && resolution(format).equals(value) && format.bitrate >= best) { best = format.bitrate; selected = new TrackSelectionOverride(group.getMediaTrackGroup(), index); }
        }
        return selected;
    }

    /**
     * abrTrack takes precedence over recoveryTrack. With neither set, video overrides are cleared
     * only if some override exists; with a label, an override is set only when it differs from the
     * current one, so parameters are not rebuilt on every track change.
     */
    private void applyTrackMode() {
        String mode = abrTrack.isEmpty() ? recoveryTrack : abrTrack;
        if (player == null) return;
        if (mode.isEmpty()) {
            if (!player.getTrackSelectionParameters().overrides.isEmpty())
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
            return;
        }
        TrackSelectionOverride selected = findTrack(mode);
        if (selected != null && !selected.equals(player.getTrackSelectionParameters().overrides.get(selected.mediaTrackGroup)))
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setOverrideForType(selected).build());
    }

    /**
     * Shows the mode plus the decoded height, for example "AUTO · 720p", or just the mode when the
     * height is unknown.
     */
    void updateQuality() { Format f = player == null ? null : player.getVideoFormat(); callback.quality(mode() + (f != null && f.height > 0 ? " · " + f.height + "p" : "")); }

    /**
     * Arms the watchdog through LivePolicy for this instance.
     */
    private void arm(ExoPlayer instance) { LivePolicy.arm(this, instance); }

    /**
     * Passes the instance that just rendered its first frame to LivePolicy.learn.
     */
    private void learn(ExoPlayer instance) { LivePolicy.learn(this, instance); }

    /**
     * Returns true when LivePolicy.recoverQuality handled the failure, which ends advance there.
     */
    private boolean recoverQuality() { return LivePolicy.recoverQuality(this); }

}
