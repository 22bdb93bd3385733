/*
 * Full-screen video player for movies, episodes, catch-up and live channels. createInternal reads
 * the item, kind, start position, quality and variant list from the launching intent and builds
 * one of two control layouts. onResume then starts playback through prepare, along with a
 * one-second tick that updates the clock, seek bar and saved history and a fifteen-second
 * heartbeat. Live playback runs through LivePlayback, and the other kinds get a locally built
 * ExoPlayer. The active and finished flags, the captured player instance and request counters let
 * late callbacks see that the screen has moved on, and release saves progress before any player is
 * thrown away.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackActivity extends Activity {
    private FrameLayout root;
    private SurfaceView surface;
    FittedVideoView video;
    ExoPlayer player;
    private ApiClient api;
    Content.History history;
    JSONObject item;
    String kind;
    /**
     * Key under which EpisodeQueue stores the episode list; an empty string when the intent
     * carries none.
     */
    private String queueKey = "";
    /**
     * Ordered episodes used by offerNext and playNext; it stays empty until read from the intent
     * key or rebuilt by restoreQueue.
     */
    private JSONArray episodeQueue = new JSONArray();
    private AlertDialog nextDialog;
    private Runnable nextTick;
    /**
     * Non-null only while the live channel panel is open; it stops the auto-hide timer, takes key
     * events first and is closed by Back.
     */
    private LiveChannelPanel channelPanel;
    private List<Content.Channel> channels = new ArrayList<>();
    private List<JSONObject> liveCategories = new ArrayList<>();
    /**
     * True while a channel-list load is running, so that repeated requests only show the loading
     * state instead of starting another load.
     */
    private boolean channelsLoading = false;
    /**
     * Generation counter: each load captures it, and discardPanel bumps it, so results that arrive
     * after a newer request or a teardown are dropped.
     */
    private int channelRequest = 0;
    private ProfilePrefs preferences;
    private PlayerAnalytics analytics;
    private LivePlayback livePlayback;
    /**
     * Live quality mode, start source id and start format; release copies them from the stopping
     * LivePlayback so that the next startLive resumes the same choice.
     */
    private String liveQuality = "AUTO";
    private String liveStartId = "";
    private String liveStartFormat = "";

    private TextView subtitle;
    private LinearLayout controls;
    private LinearLayout transport;
    Button pause;
    private TextView clock;
    TextView message;
    private SeekBar seek;
    private TextView name;
    private TextView episodeLabel;
    private TextView endTime;
    /**
     * Fixed at creation from kind == "live" and decides the layout, the controls and whether
     * progress is saved.
     */
    private boolean live;
    /**
     * False after a specific video height is chosen in the quality dialog; switchChannel resets it
     * to true.
     */
    private boolean auto = true;
    /**
     * True from onResume until onPause; background callbacks check it before touching views or
     * starting work.
     */
    private boolean active = false;
    /**
     * Set while the seek bar thumb is held, so the tick does not overwrite the user's drag.
     */
    private boolean dragging = false;
    /**
     * Set only in onDestroy; after that every posted callback returns without acting.
     */
    private boolean finished = false;
    /**
     * Playback position in milliseconds, used as the seek target when the next player is built and
     * kept current by tick and release.
     */
    long position = 0;
    /**
     * Non-null once a heartbeat reports a minimum version code above the installed one; it blocks
     * prepareInternal, showChannels and switchChannel.
     */
    private JSONObject requiredConfig;
    private AlertDialog requiredDialog;
    /**
     * Elapsed-realtime of the last periodic history save, which limits saves to one every 10
     * seconds.
     */
    private long lastSaved = 0;
    /**
     * Alternative sources for the same title or channel; createInternal falls back to a
     * single-element list holding item.
     */
    private List<JSONObject> variants = new ArrayList<>();
    private String title;
    /**
     * Hides the control panel and, in the cinema theme, the wall clock; scheduleHide posts it and
     * several paths run it directly.
     */
    private final Runnable hide = () -> {
        if (controls != null) controls.setVisibility(View.GONE);
        if (ThemeOptions.cinema(this) && this.wallTime != null) this.wallTime.setVisibility(View.GONE);
    };
    private TextView wallTime;
    private TextView cinemaDescription;
    private ProgressBar cinemaEpgProgress;
    private TextView cinemaEpgTime;
    private TextView cinemaNext;
    private LinearLayout cinemaQualities;
    private JSONObject cinemaProgramme;
    /**
     * Option list plus current mode from the last time the quality buttons were built; a match
     * skips rebuilding them.
     */
    private String cinemaOptionsSignature = "";
    /**
     * Elapsed-realtime when the last EPG load started; 0 means none yet, which showControls and
     * switchChannel use to force a load.
     */
    private long cinemaEpgRefresh = 0L;
    private boolean cinemaEpgLoading = false;
    /**
     * One-second loop posted on main that updates the wall clock, EPG progress, seek bar and time
     * labels and saves history.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop; onResume removes and reposts it so only
            // one copy runs.
            if (finished || !active) return;
            if (ThemeOptions.cinema(PlaybackActivity.this) || live) {
                wallTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
                if (live) {
                    updateCinemaProgress();
                    // Reloads the live programme guide when 30 seconds have passed since the last
                    // load started, whether or not it succeeded.
                    if (SystemClock.elapsedRealtime() - cinemaEpgRefresh >= 30_000L) loadCinemaEpg();
                }
            }
            if (player != null) {
                long now = player.getCurrentPosition(), duration = player.getDuration();
                // Live streams have no meaningful duration, so only on-demand content updates
                // position, the seek bar and history.
                if (!live) {
                    position = now;
                    if (!dragging && duration > 0) {
                        // The seek bar runs from 0 to 1000: at 30 000 ms of a 120 000 ms title, 30
                        // 000 × 1000 / 120 000 gives 250, capped at 1000.
                        seek.setProgress((int) Math.min(1000, now * 1000 / duration));
                        clock.setText(time(now));
                        endTime.setText(time(duration));
                    }
                    // Saves history at most every 10 seconds, and only once both position and
                    // duration are known and positive.
                    if (now > 0 && duration > 0 && SystemClock.elapsedRealtime() - lastSaved >= 10_000) {
                        history.save(kind, item, now, duration); lastSaved = SystemClock.elapsedRealtime();
                    }
                }
                wallTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            }
            main.postDelayed(this, 1000);
        }
    };
    /**
     * Set when the on-demand player reaches STATE_ENDED; release then skips saving a position, and
     * playNext clears it.
     */
    boolean completed = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every 15 seconds this calls the "heartbeat" API on the IO executor and reacts on the main
     * thread to a forced-update config or a rejected session.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (finished || !active) return;
            Ui.IO.execute(() -> {
                try {
                    JSONObject response = api.call("heartbeat", null, null);
                    main.post(() -> {
                        if (!finished && !isFinishing() && active) {
                            JSONObject next = response.optJSONObject("config");
                            // A config without min_version_code defaults to 100; only a value
                            // above BuildInfo.code stops playback and shows the update dialog.
                            if (next != null && next.optInt("min_version_code", 100) > BuildInfo.code(PlaybackActivity.this)) {
                                requiredConfig = next;
                                // The player is released before the blocking dialog so that
                                // playback stops and its progress is saved first.
                                release();
                                showRequired();
                            }
                        }
                    });
                } catch (Exception exception) {
                    if (exception instanceof ApiClient.Failure) {
                        int status = ((ApiClient.Failure) exception).status;
                        // Only HTTP 401, 403 and 409 close the player, with a toast; other
                        // failures are ignored and the loop continues.
                        if (status == 401 || status == 403 || status == 409) {
                            main.post(() -> {
                                if (!finished) {
                                    Toast.makeText(PlaybackActivity.this, Ui.failure(exception), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
            // Reposted straight away, before the background request finishes, so the 15-second
            // interval does not depend on network latency.
            main.postDelayed(this, 15_000);
        }
    };
    /**
     * Sets up the window for keep-screen-on, immersive full screen and orientation, creates the
     * API client and per-profile helpers, reads the intent, then builds the UI.
     */
    private void createInternal(Bundle state) {
        super.onCreate(state); ChannelMode.bind(this); LetterSize.attach(this); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        PlayerWindow.orient(this);
        // Without a session the activity finishes at once; history, preferences and the rest of
        // the setup are never created.
        api = new ApiClient(this); if (api.session == null) { finish(); return; } history = new Content.History(this, api); preferences = new ProfilePrefs(this, api);
        queueKey = getIntent().getStringExtra("episode_queue"); if (queueKey == null) queueKey = ""; episodeQueue = EpisodeQueue.read(this, queueKey);
        try {
            // A missing "kind" extra throws here; the catch below passes it, like a malformed
            // "item" JSON, to PlayerWindow.failure.
            item = new JSONObject(getIntent().getStringExtra("item")); kind = getIntent().getStringExtra("kind"); live = kind.equals("live");
            // An explicit "quality" extra wins; otherwise the profile's saved quality is used.
            liveQuality = getIntent().getStringExtra("quality"); if (liveQuality == null) liveQuality = preferences.quality();
            liveStartId = getIntent().getStringExtra("start_stream_id"); liveStartFormat = getIntent().getStringExtra("start_format");
            title = getIntent().getStringExtra("title"); if (title == null) title = item.optString("name"); position = getIntent().getLongExtra("position", 0);
            // "variants" is an optional JSON array string; when it is absent or empty, the next
            // line makes item the only variant.
            String encoded = getIntent().getStringExtra("variants"); if (encoded != null) variants = Content.list(new JSONArray(encoded));
            // draw must run before restoreQueue and the later prepare because both go on to use
            // the views and fields it creates.
            if (variants.isEmpty()) variants.add(item); draw(); NinjaPlayer.install(this); restoreQueue();
        } catch (Exception exception) { PlayerWindow.failure(this, exception); }
    }
    /**
     * Wraps createInternal so that runtime exceptions and linkage errors end in
     * PlayerWindow.failure instead of an uncaught crash.
     */
    @Override public void onCreate(Bundle state) {
        try {
            createInternal(state);
        } catch (RuntimeException | LinkageError exception) { PlayerWindow.failure(this, exception); }
    }
    /**
     * Builds the standard layout: video surface, subtitle line, status message, and a bottom panel
     * with an info card, a scrollable button row and a seek row. Live content and the cinema theme
     * use drawCinema instead.
     */
    private void draw() {
        if (live || ThemeOptions.cinema(this)) { drawCinema(); return; }
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root); video = new FittedVideoView(this);
        surface = video.surface; root.addView(video, new FrameLayout.LayoutParams(-1, -1));
        subtitle = Ui.tvText(this, "", 27, Color.WHITE); subtitle.setGravity(Gravity.CENTER); subtitle.setShadowLayer(4, 2, 2, Color.BLACK);
        // Keeps subtitles 195 px above the bottom so they sit over the control panel rather than
        // under it.
        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); subtitleParams.bottomMargin = Ui.px(this, 195);
        root.addView(subtitle, subtitleParams); message = Ui.tvText(this, "Iniciando reprodução…", 24, Color.WHITE); message.setGravity(Gravity.CENTER);
        root.addView(message, new FrameLayout.LayoutParams(-1, -1));
        controls = Ui.column(this); controls.setPadding(Ui.px(this, 32), 0, Ui.px(this, 32), Ui.px(this, 12));
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); root.addView(controls, controlParams);
        FrameLayout info = new FrameLayout(this); GradientDrawable infoBackground = new GradientDrawable(); infoBackground.setColor(0xE0031825); infoBackground.setCornerRadius(Ui.px(this, 7));
        infoBackground.setStroke(Ui.px(this, 2), 0xFF26343E); info.setBackground(infoBackground);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, Ui.px(this, 118)); infoParams.leftMargin = Ui.px(this, 48); infoParams.rightMargin = Ui.px(this, 48); infoParams.bottomMargin = Ui.px(this, 10); controls.addView(info, infoParams);
        ImageView icon = new ImageView(this); icon.setImageResource(live ? R.drawable.tv_nav_tv_checked : R.drawable.tv_nav_films_checked); info.addView(icon, Ui.place(this, 49, 49, 22, 36));
        name = Ui.tvText(this, title, 27, 0xFFFFFFFF); name.setTypeface(null, Typeface.BOLD); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name, Ui.place(this, 875, 38, 98, 39));
        // Episodes show season and episode as two-digit numbers, so season 1 episode 5 gives
        // "S01E05"; live shows "Ao vivo" and everything else nothing.
        episodeLabel = Ui.tvText(this, kind.equals("episode") ? String.format(Locale.US, "S%02dE%02d", item.optInt("season", 1), item.optInt("episode_num", 1)) : live ? "Ao vivo" : "", 18, 0xFFCCCCCC); info.addView(episodeLabel, Ui.place(this, 600, 26, 99, 77));
        wallTime = Ui.tvText(this, "", 19, 0xFFFFFFFF); FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT); clockParams.setMargins(0, Ui.px(this, 10), Ui.px(this, 14), 0); info.addView(wallTime, clockParams);
        transport = Ui.row(this); transport.setGravity(Gravity.CENTER); HorizontalScrollView transportScroller = new HorizontalScrollView(this); transportScroller.setHorizontalScrollBarEnabled(false); transportScroller.addView(transport, new FrameLayout.LayoutParams(-2, -1));
        controls.addView(transportScroller, new LinearLayout.LayoutParams(-1, Ui.px(this, 47)));
        // The pause button goes through LivePlayback for live streams and through the ExoPlayer
        // otherwise, and its label shows the next action.
        pause = control(transport, "Pausar", () -> {
            if (live && livePlayback != null) { livePlayback.pauseOrPlay(); pause.setText(livePlayback.wantsPlay() ? "Pausar" : "Reproduzir"); }
            else if (player != null) { if (player.isPlaying()) { player.pause(); pause.setText("Reproduzir"); } else { player.play(); pause.setText(ThemeOptions.cinema(this) ? "Ⅱ" : "Pausar"); } }
            scheduleHide();
        });
        // On-demand content gets 30-second skip buttons; live gets channel list, guide and
        // favourite toggle buttons instead.
        if (!live) { control(transport, "−30s", () -> seekBy(-30_000)); control(transport, "+30s", () -> seekBy(30_000)); }
        else { control(transport, "Canais", this::showChannels); control(transport, "Programação", () -> GuideScreen.show(this, api, item)); control(transport, "Favoritar", () -> { Content.Channel channel = currentChannel(); Toast.makeText(this, history.toggleLive(channel) ? "Canal adicionado aos favoritos" : "Canal removido dos favoritos", Toast.LENGTH_SHORT).show(); scheduleHide(); }); }
        control(transport, "Qualidade", this::quality);
        control(transport, "Áudio", () -> tracks(C.TRACK_TYPE_AUDIO));
        control(transport, "Legendas", () -> tracks(C.TRACK_TYPE_TEXT));
        if (kind.equals("episode")) control(transport, "Próximo", this::playNext);
        // The button row stays hidden until showControls, so the first key press only reveals the
        // panel.
        control(transport, "Diagnóstico", this::premiumDiagnostics); control(transport, "Voltar", this::leavePlayer); transport.setVisibility(View.GONE);
        LinearLayout seekRow = Ui.row(this); controls.addView(seekRow, new LinearLayout.LayoutParams(-1, Ui.px(this, 48)));
        clock = Ui.tvText(this, "00:00", 21, Color.WHITE); seekRow.addView(clock, new LinearLayout.LayoutParams(Ui.px(this, 65), -2));
        // A range of 0 to 1000 gives one-per-mille seek resolution however long the video is.
        seek = new SeekBar(this); seek.setMax(1000); seek.setProgressTintList(ColorStateList.valueOf(0xFFEEEEEE)); seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF737373));
        seek.setThumbTintList(ColorStateList.valueOf(Color.WHITE)); seekRow.addView(seek, new LinearLayout.LayoutParams(0, -1, 1));
        endTime = Ui.tvText(this, "", 21, Color.WHITE); endTime.setGravity(Gravity.RIGHT); seekRow.addView(endTime, new LinearLayout.LayoutParams(Ui.px(this, 75), -2)); if (live) seekRow.setVisibility(View.GONE);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) { }
            // Cancels the pending hide while dragging so the panel does not vanish under the
            // user's finger.
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; main.removeCallbacks(hide); }
            // Converts the per-mille value back to time: progress 500 on a 120 000 ms video seeks
            // to 60 000 ms. Nothing happens while the duration is unknown.
            @Override public void onStopTrackingTouch(SeekBar bar) { if (player != null && player.getDuration() > 0) player.seekTo(player.getDuration() * bar.getProgress() / 1000); dragging = false; scheduleHide(); }
        });
        // A tap anywhere on the root brings the controls back.
        root.setOnClickListener(view -> showControls()); scheduleHide();
    }
    /**
     * Adds a standard-theme button with fixed height and right spacing to parent and runs action
     * on click.
     */
    private Button control(LinearLayout parent, String label, Runnable action) {
        Button result = Ui.tvButton(this, label, 19); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, Ui.px(this, 41));
        params.rightMargin = Ui.px(this, 9); parent.addView(result, params); result.setOnClickListener(view -> action.run()); return result;
    }

    /**
     * Cinema-theme layout, also used for every live stream: a bold wall clock and a gradient
     * bottom panel. For live streams it adds an EPG block with programme description, progress
     * bar, time range and next title, plus inline quality buttons.
     */
    private void drawCinema() {
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root); video = new FittedVideoView(this);
        surface = video.surface; root.addView(video, new FrameLayout.LayoutParams(-1, -1));
        subtitle = Ui.tvText(this, "", 27, Color.WHITE); subtitle.setGravity(Gravity.CENTER); subtitle.setShadowLayer(4, 2, 2, Color.BLACK);
        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); subtitleParams.bottomMargin = Ui.px(this, 275); root.addView(subtitle, subtitleParams);
        message = Ui.tvText(this, "Iniciando reprodução…", 24, Color.WHITE); message.setGravity(Gravity.CENTER); root.addView(message, new FrameLayout.LayoutParams(-1, -1));
        wallTime = Ui.tvText(this, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), 23, Color.WHITE); wallTime.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT); clockParams.setMargins(0, Ui.px(this, 18), Ui.px(this, 23), 0); root.addView(wallTime, clockParams);

        controls = Ui.column(this); controls.setPadding(Ui.px(this, 34), Ui.px(this, 27), Ui.px(this, 34), Ui.px(this, 28));
        // Fades from transparent to nearly opaque dark so the controls stay readable over bright
        // video.
        controls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.TRANSPARENT, 0xD9030710, 0xFA030710}));
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); root.addView(controls, controlParams);
        // The info block is taller for live content (173 vs 105 px) to fit the EPG description,
        // progress and next-programme line.
        FrameLayout info = new FrameLayout(this); controls.addView(info, new LinearLayout.LayoutParams(-1, Ui.px(this, live ? 173 : 105)));
        ImageView icon = new ImageView(this); icon.setImageResource(live ? R.drawable.tv_nav_tv_checked : R.drawable.tv_nav_films_checked); icon.setPadding(Ui.px(this, 14), Ui.px(this, 14), Ui.px(this, 14), Ui.px(this, 14));
        icon.setBackground(ThemeOptions.shape(this, 0xFF20242A, 40, 0xFF5E626A)); info.addView(icon, Ui.place(this, 65, 65, 0, 39));
        name = Ui.tvText(this, title, 29, Color.WHITE); name.setTypeface(null, Typeface.BOLD); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name, Ui.place(this, 1050, 36, 80, 4));
        episodeLabel = Ui.tvText(this, kind.equals("episode") ? String.format(Locale.US, "S%02dE%02d", item.optInt("season", 1), item.optInt("episode_num", 1)) : live ? "Ao vivo" : "", 17, 0xFFA9ADBA);
        info.addView(episodeLabel, Ui.place(this, 900, 25, 80, 49));
        if (live) {
            // For live content the "Ao vivo" label is hidden; the EPG description takes its place.
            episodeLabel.setVisibility(View.GONE);
            cinemaDescription = Ui.tvText(this, "Consultando programação…", 17, 0xFFA9ADBA); cinemaDescription.setMaxLines(2); cinemaDescription.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(cinemaDescription, Ui.place(this, 1070, 49, 80, 48));
            cinemaEpgProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); cinemaEpgProgress.setMax(1000);
            cinemaEpgProgress.setProgressTintList(ColorStateList.valueOf(0xFFE33A42)); cinemaEpgProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF5B5F66));
            info.addView(cinemaEpgProgress, Ui.place(this, 475, 5, 80, 116));
            cinemaEpgTime = Ui.tvText(this, "", 16, 0xFFA9ADBA); info.addView(cinemaEpgTime, Ui.place(this, 230, 24, 566, 106));
            cinemaNext = Ui.tvText(this, "", 16, 0xFFA9ADBA); cinemaNext.setSingleLine(); cinemaNext.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(cinemaNext, Ui.place(this, 1060, 27, 80, 145));
        }

        transport = Ui.row(this); transport.setGravity(Gravity.CENTER_VERTICAL); transport.setPadding(Ui.px(this, 12), Ui.px(this, 7), Ui.px(this, 12), Ui.px(this, 7));
        HorizontalScrollView transportScroller = new HorizontalScrollView(this); transportScroller.setHorizontalScrollBarEnabled(false); transportScroller.setBackground(ThemeOptions.shape(this, 0xC9030B18, 24, 0x25FFFFFF));
        transportScroller.addView(transport, new FrameLayout.LayoutParams(-2, -1));
        LinearLayout.LayoutParams transportParams = new LinearLayout.LayoutParams(-1, Ui.px(this, 56)); transportParams.leftMargin = Ui.px(this, 30); transportParams.rightMargin = Ui.px(this, 30); controls.addView(transportScroller, transportParams);
        // Same pause logic as the standard layout, but with symbol labels: "Ⅱ" while playing and
        // "▶" while paused.
        pause = cinemaControl("Ⅱ", () -> {
            if (live && livePlayback != null) { livePlayback.pauseOrPlay(); pause.setText(livePlayback.wantsPlay() ? "Ⅱ" : "▶"); }
            else if (player != null) { if (!player.isPlaying()) { player.play(); pause.setText("Ⅱ"); } else { player.pause(); pause.setText("▶"); } }
            scheduleHide();
        }); pause.setContentDescription("Pausar ou reproduzir");
        if (live) {
            cinemaControl("▤ Canais", this::showChannels);
            Button favorite = cinemaControl("☆", () -> { Content.Channel channel = currentChannel(); Toast.makeText(this, history.toggleLive(channel) ? "Canal adicionado aos favoritos" : "Canal removido dos favoritos", Toast.LENGTH_SHORT).show(); scheduleHide(); });
            // Quality buttons live in their own row inside transport so that updateCinemaQualities
            // can rebuild them without touching the other buttons.
            favorite.setContentDescription("Favoritar canal"); cinemaQualities = Ui.row(this); transport.addView(cinemaQualities); updateCinemaQualities();
            cinemaControl("EPG", () -> GuideScreen.show(this, api, item));
        } else { cinemaControl("−30s", () -> seekBy(-30_000)); cinemaControl("+30s", () -> seekBy(30_000)); }
        // Only the quality button depends on !live; "Mais" is added in every case.
        if (!live) cinemaControl("Qualidade", this::quality); cinemaControl("Mais", this::cinemaMore);
        // Created with empty actions and given their real listeners below, because each listener
        // needs to refer to both buttons.
        Button original = cinemaControl("Original", () -> {}); Button full = cinemaControl("Full Screen", () -> {});
        original.setSelected(true);
        // Switches the video between fitted and filled scaling and keeps exactly one of the two
        // buttons selected.
        original.setOnClickListener(view -> { video.fill(false); original.setSelected(true); full.setSelected(false); scheduleHide(); });
        full.setOnClickListener(view -> { video.fill(true); original.setSelected(false); full.setSelected(true); scheduleHide(); });
        // "Próximo" appears only for episodes; "Voltar" is always added last.
        if (kind.equals("episode")) cinemaControl("Próximo", this::playNext); cinemaControl("Voltar", this::leavePlayer);

        LinearLayout seekRow = Ui.row(this); controls.addView(seekRow, new LinearLayout.LayoutParams(-1, Ui.px(this, 45)));
        clock = Ui.tvText(this, "00:00", 20, Color.WHITE); seekRow.addView(clock, new LinearLayout.LayoutParams(Ui.px(this, 65), -2));
        seek = new SeekBar(this); seek.setMax(1000); seek.setProgressTintList(ColorStateList.valueOf(0xFFE5444B)); seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF686B74));
        seek.setThumbTintList(ColorStateList.valueOf(Color.WHITE)); seekRow.addView(seek, new LinearLayout.LayoutParams(0, -1, 1));
        endTime = Ui.tvText(this, "", 20, Color.WHITE); endTime.setGravity(Gravity.RIGHT); seekRow.addView(endTime, new LinearLayout.LayoutParams(Ui.px(this, 75), -2));
        if (live) seekRow.setVisibility(View.GONE);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) { }
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; main.removeCallbacks(hide); }
            @Override public void onStopTrackingTouch(SeekBar bar) { if (player != null && player.getDuration() > 0) player.seekTo(player.getDuration() * bar.getProgress() / 1000); dragging = false; scheduleHide(); }
        });
        root.setOnClickListener(view -> showControls()); scheduleHide();
    }

    /**
     * Adds a cinema-style button to transport, so drawCinema must assign transport before calling
     * it.
     */
    private Button cinemaControl(String label, Runnable action) {
        Button result = ThemeOptions.button(this, label, 0); result.setBackground(ThemeOptions.focus(this, Color.TRANSPARENT, 0xFF464F5B, 10, true));
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(this, 18)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, Ui.px(this, 37)); params.rightMargin = Ui.px(this, 8);
        transport.addView(result, params); result.setOnClickListener(view -> action.run()); return result;
    }

    /**
     * Opens a menu with quality, audio, subtitles and diagnostics; the auto-hide stays cancelled
     * until the dialog is dismissed.
     */
    private void cinemaMore() {
        main.removeCallbacks(hide);
        new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Opções de reprodução").setItems(new String[] {"Qualidade", "Áudio", "Legendas", "Diagnóstico"},
                (dialog, which) -> {
                    if (which == 0) quality();
                    else if (which == 1) tracks(C.TRACK_TYPE_AUDIO);
                    else if (which == 2) tracks(C.TRACK_TYPE_TEXT);
                    else Diagnostics.show(this, player);
                }).setOnDismissListener(dialog -> scheduleHide()).setNegativeButton("Fechar", null).show();
    }

    /**
     * Rebuilds the cinema quality buttons from LivePlayback's options, or otherwise from AUTO plus
     * the distinct variant qualities. It returns early when the options and current mode have not
     * changed.
     */
    private void updateCinemaQualities() {
        // The standard layout has no quality row, so only the refresh call runs.
        if (cinemaQualities == null) { NinjaPlayer.refresh(this); return; }
        List<String> options = new ArrayList<>();
        if (livePlayback != null) options.addAll(livePlayback.options());
        else {
            options.add("AUTO"); Set<String> available = new HashSet<>();
            for (JSONObject variant : variants) available.add(Content.quality(variant));
            // Fixed order: "4K", "H265", "FHDR", "FHD", "HD", "SD"; a quality of a variant not in
            // this list never becomes a button.
            for (String quality : new String[] {"4K", "H265", "FHDR", "FHD", "HD", "SD"}) if (available.contains(quality)) options.add(quality);
        }
        String current = livePlayback == null ? liveQuality : livePlayback.mode();
        // For example "[AUTO, FHD, HD]FHD"; a change in either the list or the selected mode
        // forces a rebuild.
        String signature = options.toString() + current;
        if (signature.equals(cinemaOptionsSignature)) { NinjaPlayer.refresh(this); return; }
        cinemaOptionsSignature = signature; cinemaQualities.removeAllViews();
        for (String option : options) {
            Button result = ThemeOptions.button(this, option, 0);
            result.setBackground(ThemeOptions.focus(this, Color.TRANSPARENT, 0xFF414A58, 10, true));
            result.setSelected(option.equals(current));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, Ui.px(this, 35)); params.rightMargin = Ui.px(this, 5);
            cinemaQualities.addView(result, params);
            // Only live playback reacts to a choice; without LivePlayback a click only restarts
            // the hide timer.
            result.setOnClickListener(view -> { if (livePlayback != null) { livePlayback.choose(option); updateCinemaQualities(); } scheduleHide(); });
        }
        NinjaPlayer.refresh(this);
    }

    /**
     * Fetches the EPG for the current live stream on the IO executor, picks the programme airing
     * now and the one after it, and shows them on the main thread.
     */
    private void loadCinemaEpg() {
        // Skips when paused, destroyed, not live, already loading, or when the layout has no EPG
        // views.
        if (!active || finished || !live || cinemaEpgLoading || cinemaDescription == null) return;
        // The refresh time is stamped before the request, so a failing server is retried at most
        // every 30 seconds by tick.
        cinemaEpgLoading = true; cinemaEpgRefresh = SystemClock.elapsedRealtime();
        // The stream id and an API snapshot are captured now, so the background work and the later
        // staleness check use the values from this moment.
        String stream = Content.id(item, "live"); ApiClient snapshot = api.snapshot();
        Ui.IO.execute(() -> {
            JSONObject current = null, next = null;
            try {
                List<JSONObject> listings = Content.list(((JSONObject) snapshot.data("epg", "id", stream)).optJSONArray("epg_listings"));
                // Listings are sorted by start time so that a missing stop time can be taken from
                // the next entry.
                Collections.sort(listings, (one, two) -> Long.compare(MediaData.epoch(one, "start_timestamp", "start"), MediaData.epoch(two, "start_timestamp", "start")));
                // EPG timestamps are compared in epoch seconds.
                long now = System.currentTimeMillis() / 1000;
                for (int index = 0; index < listings.size(); index++) {
                    JSONObject candidate = listings.get(index);
                    long started = MediaData.epoch(candidate, "start_timestamp", "start");
                    long stopped = MediaData.epoch(candidate, "stop_timestamp", "end_timestamp", "end");
                    // A listing with no stop time ends when the next listing starts; the last
                    // listing has no such fallback and can never match.
                    if (stopped <= 0 && index + 1 < listings.size()) stopped = MediaData.epoch(listings.get(index + 1), "start_timestamp", "start");
                    // A programme is current when start ≤ now < stop: one from 1000 to 4600
                    // matches at now 2800 but not at now 4600.
                    if (started > 0 && started <= now && stopped > now) {
                        // A copy carries the resolved bounds as five_start and five_end, so
                        // updateCinemaProgress does not need to recompute them.
                        current = new JSONObject(candidate.toString()).put("five_start", started).put("five_end", stopped);
                        if (index + 1 < listings.size()) next = listings.get(index + 1);
                        break;
                    }
                }
            } catch (Exception ignored) { }
            JSONObject shownCurrent = current, shownNext = next;
            main.post(() -> {
                cinemaEpgLoading = false;
                // Drops the result if the channel changed while loading, by comparing the stream
                // id captured before the request.
                if (finished || !active || !Content.id(item, "live").equals(stream)) return;
                NinjaPlayer.next(this, shownNext);
                // The programme title replaces the channel name while a programme is known.
                cinemaProgramme = shownCurrent; name.setText(shownCurrent == null ? title : decodeProgramme(shownCurrent.optString("title", title)));
                cinemaDescription.setText(shownCurrent == null ? "Programação não informada pelo servidor." : decodeProgramme(shownCurrent.optString("description")));
                cinemaNext.setText(shownNext == null ? "" : "A seguir: " + decodeProgramme(shownNext.optString("title"))); updateCinemaProgress();
            });
        });
    }

    /**
     * Fills the EPG bar and time range from the stored programme bounds; with no programme it
     * clears them.
     */
    private void updateCinemaProgress() {
        if (cinemaEpgProgress == null) { NinjaPlayer.refresh(this); return; }
        if (cinemaProgramme == null) { cinemaEpgProgress.setProgress(0); cinemaEpgTime.setText(""); NinjaPlayer.refresh(this); return; }
        long start = cinemaProgramme.optLong("five_start"), stop = cinemaProgramme.optLong("five_end"), now = System.currentTimeMillis() / 1000;
        // Per-mille progress clamped to 0..1000: start 1000, stop 4600, now 2800 gives 1800 × 1000
        // / 3600 = 500. A zero or negative length shows 0.
        cinemaEpgProgress.setProgress(stop > start ? (int) Math.max(0, Math.min(1000, (now - start) * 1000 / (stop - start))) : 0);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        cinemaEpgTime.setText(format.format(new Date(start * 1000)) + " - " + format.format(new Date(stop * 1000)));
        NinjaPlayer.refresh(this);
    }
    /**
     * Returns input decoded from Base64 only when it looks like Base64 and decodes to valid,
     * printable UTF-8 text; in every other case it returns input unchanged.
     */
    private static String decodeProgramme(String input) {
        try {
            // Length must be a multiple of four and use only the Base64 alphabet with trailing '='
            // padding; a six-letter word such as "Jornal" fails the length test and is returned
            // unchanged.
            if (input.length() % 4 != 0 || !input.matches("[A-Za-z0-9+/]+=*")) return input;
            String decoded = new String(Base64.decode(input, Base64.DEFAULT), StandardCharsets.UTF_8);
            // U+FFFD appears when the bytes were not valid UTF-8, which means the text was plain
            // and only looked like Base64.
            if (decoded.contains("\uFFFD")) return input;
            // Control characters other than whitespace also mean the decoded bytes are not
            // readable text.
            for (int index = 0; index < decoded.length(); index++) if (Character.isISOControl(decoded.charAt(index)) && !Character.isWhitespace(decoded.charAt(index))) return input;
            return decoded;
        } catch (Exception ignored) { return input; }
    }

    /**
     * Builds a channel description from the current title and variants; ChannelName supplies the
     * display name and the key used for favourites and switch detection.
     */
    private Content.Channel currentChannel() {
        Content.Channel channel = new Content.Channel(); channel.name = ChannelName.display(title);
        channel.key = ChannelName.key(title); channel.variants = new ArrayList<>(variants);
        for (JSONObject variant : variants) channel.categories.add(variant.optString("category_id"));
        ChannelMode.current(channel); return channel;
    }

    /**
     * Joins all cue texts with newlines; an empty group clears the subtitle line.
     */
    final void cues(CueGroup group) { StringBuilder builder = new StringBuilder(); for (Cue cue : group.cues) if (cue.text != null) builder.append(cue.text).append('\n'); subtitle.setText(builder.toString().trim()); }

    /**
     * Releases the old player and starts new playback: live goes to startLive, and other kinds
     * build an ExoPlayer for the movie, episode or catch-up URL, resuming at position.
     */
    private void prepareInternal() {
        // Does nothing while paused, destroyed, or blocked by a required update.
        if (finished || !active || requiredConfig != null) return;
        release(); if (live) { startLive(); return; }
        try {
            // Decoder fallback lets the player try another decoder when the preferred one fails to
            // start.
            player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setEnableDecoderFallback(true)).build();
            analytics = new PlayerAnalytics(this, player, api, kind, "AUTO", item.optString("container_extension", "mp4"));
            // Each listener compares this captured instance with the current player, so events
            // from a replaced player are ignored.
            ExoPlayer current = player;
            preferences.apply(current); Diagnostics.attach(player, "AUTO", item.optString("container_extension", "mp4"));
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            player.setHandleAudioBecomingNoisy(true);
            player.setVideoSurfaceView(surface);
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // Catch-up uses the replay URL; episodes use the "series" media path and other kinds
            // the "movie" path, with "mp4" as the default container.
            player.setMediaItem(MediaItem.fromUri(kind.equals("catchup")
                    ? api.replay(item)
                    : api.media(kind.equals("episode") ? "series" : "movie", Content.id(item, kind), item.optString("container_extension", "mp4"))));
            if (position > 0) player.seekTo(position); message.setText("Iniciando reprodução…"); message.setVisibility(View.VISIBLE);
            player.addListener(new Player.Listener() {
                @Override public void onVideoSizeChanged(VideoSize size) { if (PlaybackActivity.this.player == current) video.size(size); }
                @Override public void onPlaybackStateChanged(int state) {
                    if (PlaybackActivity.this.player != current) return;
                    if (state == Player.STATE_BUFFERING) { message.setText("Carregando…"); message.setVisibility(View.VISIBLE); }
                    else if (state == Player.STATE_READY) message.setVisibility(View.GONE);
                    else if (state == Player.STATE_ENDED) { completed = true; position = 0; history.save(kind, item, 0, current.getDuration()); showControls(); pause.setText("Reproduzir"); offerNext(); }
                }
                @Override public void onCues(CueGroup group) { if (PlaybackActivity.this.player == current) cues(group); }
                @Override public void onPlayerError(PlaybackException exception) {
                    if (PlaybackActivity.this.player != current) return;
                    message.setText("O servidor não conseguiu reproduzir este conteúdo."); message.setVisibility(View.VISIBLE); showControls();
                }
            });
            // The pause label is reset because the previous player may have left it showing
            // "Reproduzir".
            player.prepare(); player.play(); pause.setText(ThemeOptions.cinema(this) ? "Ⅱ" : "Pausar");
        } catch (Exception exception) { PlayerWindow.failure(this, exception); }
    }

    /**
     * Hands live playback to LivePlayback, starting with the remembered quality, source and
     * format. Its listener updates player, the status message and the quality buttons.
     */
    private void startLive() {
        livePlayback = new LivePlayback(this, api, video, variants, new LivePlayback.Listener() {
            // Each new ExoPlayer from LivePlayback becomes player, and its cues are shown only
            // while it is still current.
            @Override public void player(ExoPlayer next) { player = next; if (next != null) next.addListener(new Player.Listener() {
                @Override public void onCues(CueGroup group) { if (PlaybackActivity.this.player == next) cues(group); }
            }); }
            @Override public void message(String text) { if (!finished) { message.setText(text); message.setVisibility(View.VISIBLE); } }
            // Keeps the diagnostics mode in line with the active live mode and refreshes the
            // cinema quality row.
            @Override public void quality(String mode) { Diagnostics.mode = livePlayback == null ? liveQuality : livePlayback.mode(); if (ThemeOptions.cinema(PlaybackActivity.this)) updateCinemaQualities(); }
            @Override public void ready() { if (!finished) message.setVisibility(View.GONE); }
        });
        // Live channels go into history with zero position and duration, which records the
        // channel.
        livePlayback.start(liveQuality, liveStartId, liveStartFormat); history.save("live", item, 0, 0);
        pause.setText(ThemeOptions.cinema(this) ? "Ⅱ" : "Pausar");
    }
    /**
     * Ends analytics, stops live playback after copying its mode, source and format, and saves the
     * on-demand position before releasing the player.
     */
    private void release() {
        if (analytics != null) { analytics.finish(0); analytics = null; }
        if (livePlayback != null) {
            LivePlayback stopping = livePlayback;
            // The source id is remembered only if LivePlayback had a running player; otherwise the
            // next start begins with an empty id.
            liveQuality = stopping.mode(); liveStartId = stopping.player() == null ? "" : stopping.sourceId();
            liveStartFormat = stopping.format(); livePlayback = null; stopping.stop(); player = null;
        }
        // Finished or unstarted playback is not saved, so a completed title keeps the 0 position
        // written on STATE_ENDED.
        if (player != null) { if (!live && !completed && player.getCurrentPosition() > 0) { position = player.getCurrentPosition(); history.save(kind, item, position, Math.max(0, player.getDuration())); } player.release(); player = null; }
    }

    /**
     * Shows the control panel and button row, refreshes live extras, focuses pause and restarts
     * the auto-hide.
     */
    final void showControls() {
        // In mini or kept picture-in-picture mode the controls are not shown; only focus is
        // handled.
        if (PlaybackTools.isMini(this) || PlaybackTools.keepPip(this)) { NinjaPlayer.focus(this); return; }

        if (channelPanel != null) { NinjaPlayer.focus(this); return; }
        // The fade runs only when the panel was hidden, so repeated presses do not restart the
        // animation.
        boolean wasHidden = controls.getVisibility() != View.VISIBLE; controls.setVisibility(View.VISIBLE);
        transport.setVisibility(View.VISIBLE); if (ThemeOptions.cinema(this) || live) { wallTime.setVisibility(View.VISIBLE); updateCinemaQualities();
            // The first reveal on a live channel starts the EPG load if tick has not done so yet.
            if (live && cinemaEpgRefresh == 0) loadCinemaEpg(); }
        if (wasHidden) ScreenMotion.fade(controls); pause.requestFocus(); scheduleHide();
        NinjaPlayer.focus(this);
    }
    /**
     * Hides the controls 8 seconds after the last interaction, but never while the channel panel
     * is open.
     */
    private void scheduleHide() { main.removeCallbacks(hide); if (channelPanel == null) main.postDelayed(hide, 8_000); }
    /**
     * Clamps the target to 0..duration: at 10 000 ms, −30 000 seeks to 0. Live streams and unknown
     * durations are ignored.
     */
    private void seekBy(long delta) { if (player != null && !live && player.getDuration() > 0) { player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + delta))); scheduleHide(); } }
    /**
     * Minutes are not wrapped into hours, so 3 725 000 ms gives "62:05".
     */
    private static String time(long milliseconds) { return String.format(Locale.US, "%02d:%02d", milliseconds / 60_000, milliseconds / 1000 % 60); }

    /**
     * Live streams choose among LivePlayback modes. On-demand content lists the supported video
     * tracks by height and applies a track selection override. Returns at once when
     * ChannelMode.sourceInfo reports it handled the request.
     */
    private void quality() { if (ChannelMode.sourceInfo(this)) return; main.removeCallbacks(hide); if (live && livePlayback != null) { List<String> options = livePlayback.options(); LivePlayback active = livePlayback;
        // The choice applies only if the same LivePlayback is still running when the item is
        // picked.
        new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Qualidade do canal").setSingleChoiceItems(options.toArray(new String[0]), options.indexOf(livePlayback.mode()), (dialog, which) -> { if (livePlayback == active) livePlayback.choose(options.get(which)); dialog.dismiss(); scheduleHide(); })
                .setNegativeButton("Fechar", (dialog, which) -> scheduleHide()).show(); return; } if (player == null) return;
        List<String> labels = new ArrayList<>(); List<TrackSelectionOverride> overrides = new ArrayList<>();
        // Index 0 is AUTO with a null override, so overrides lines up with labels by index.
        labels.add("AUTO"); overrides.add(null);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == C.TRACK_TYPE_VIDEO) for (int index = 0; index < group.length; index++) {
            // Only supported tracks with a known height are listed, for example "1080p".
            Format format = group.getTrackFormat(index); if (group.isTrackSupported(index) && format.height > 0) { labels.add(format.height + "p"); overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), index)); }
        }
        new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Qualidade disponível").setItems(labels.toArray(new String[0]), (dialog, which) -> {
            ExoPlayer current = player; if (current == null) return;
            // Earlier video overrides are cleared first, so picking AUTO removes the override and
            // lets adaptive selection decide.
            TrackSelectionParameters.Builder selection = current.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            if (overrides.get(which) != null) selection.setOverrideForType(overrides.get(which)); current.setTrackSelectionParameters(selection.build());
            // The diagnostics mode shows the chosen label, such as "720p", or "AUTO".
            auto = which == 0; Diagnostics.mode = auto ? "AUTO" : labels.get(which); scheduleHide();
        }).setNegativeButton("Fechar", (dialog, which) -> scheduleHide()).show();
    }

    /**
     * Lists the supported tracks of the given type, and for subtitles an extra first entry that
     * turns them off. The choice is applied as an override or a disable and stored in the profile
     * preferences.
     */
    private void tracks(int type) {
        if (player == null) return; main.removeCallbacks(hide);
        List<String> labels = new ArrayList<>(); List<TrackSelectionOverride> overrides = new ArrayList<>();
        // The subtitle list always holds this entry, so the empty-list toast below can only appear
        // for audio.
        if (type == C.TRACK_TYPE_TEXT) { labels.add("Desativar legendas"); overrides.add(null); }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == type) for (int index = 0; index < group.length; index++) if (group.isTrackSupported(index)) {
            // Label order: the track's own label, then the display name of its language, then a
            // 1-based "Faixa N".
            Format format = group.getTrackFormat(index); labels.add(format.label != null ? format.label : format.language != null ? new Locale(format.language).getDisplayLanguage() : "Faixa " + (index + 1));
            overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), index));
        }
        if (labels.isEmpty()) { Toast.makeText(this, "O servidor não disponibilizou outras faixas.", Toast.LENGTH_SHORT).show(); scheduleHide(); return; }
        new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle(type == C.TRACK_TYPE_TEXT ? "Legendas" : "Áudio").setItems(labels.toArray(new String[0]), (dialog, which) -> {
            ExoPlayer current = player; if (current == null) return;
            TrackSelectionParameters.Builder selection = current.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type);
            // The null entry disables the track type; any other choice enables it again before
            // applying its override.
            if (overrides.get(which) == null) selection.setTrackTypeDisabled(type, true);
            else { selection.setTrackTypeDisabled(type, false); selection.setOverrideForType(overrides.get(which)); }
            current.setTrackSelectionParameters(selection.build());
            // Stores the language of the chosen track, or an empty string when subtitles were
            // turned off.
            String language = overrides.get(which) == null ? "" : overrides.get(which).mediaTrackGroup.getFormat(overrides.get(which).trackIndices.get(0)).language;
            preferences.track(type, language, overrides.get(which) == null); scheduleHide();
        }).setNegativeButton("Fechar", (dialog, which) -> scheduleHide()).show();
    }
    /**
     * Opens the live channel panel over the video, filled with cached channels; it loads them when
     * none are cached.
     */
    private void showChannels() {
        if (!live || !active || finished || isFinishing() || requiredConfig != null || api.session == null || channelPanel != null) return;
        // The controls are hidden straight away, and the root is made focusable so focus can
        // return there when the panel closes.
        main.removeCallbacks(hide); hide.run(); root.setFocusableInTouchMode(true);
        channelPanel = new LiveChannelPanel(this, api, history, currentChannel().key, title,
                new LiveChannelPanel.Listener() {
                    public void select(Content.Channel channel) { switchChannel(channel); }
                    public void closed(LiveChannelPanel current) {
                        // Ignores the close of a panel that was already replaced or discarded.
                        if (channelPanel != current) return; channelPanel = null;
                        if (active && !finished) { hide.run(); root.requestFocus(); }
                    }
                    public void retry() { loadPanelChannels(); }
                });
        root.addView(channelPanel, new FrameLayout.LayoutParams(-1, -1));
        channelPanel.setData(channels, liveCategories); channelPanel.show();
        if (channels.isEmpty()) loadPanelChannels();
    }

    /**
     * Loads live channels and categories from the catalog store in the background and hands them
     * to the open panel, ignoring stale or cross-account results.
     */
    private void loadPanelChannels() {
        if (channelPanel == null || !channelPanel.isOpen() || api.session == null) return;
        // The loading state shows even when a load is already running; only the network work is
        // skipped.
        channelPanel.loading(true); if (channelsLoading) return;
        channelsLoading = true; int requested = ++channelRequest; ApiClient snapshot = api.snapshot();
        // The access scope captured here is checked in the result handler, so a profile or account
        // change drops the result.
        String access = PlaybackNavigation.scope(api);
        Ui.IO.execute(() -> {
            try {
                CatalogStore store = new CatalogStore(this, snapshot);
                List<Content.Channel> loaded = Content.channels(store.list("live", false));
                // Categories are optional; when they fail, an empty list is used and the channels
                // still load.
                List<JSONObject> categories; try { categories = store.list("live", true); } catch (Exception ignored) { categories = new ArrayList<>(); }
                List<JSONObject> shownCategories = categories;
                main.post(() -> {
                    // Only the newest request clears the loading flag; older ones return early.
                    if (requested != channelRequest) return; channelsLoading = false;
                    if (!active || finished || isFinishing() || !PlaybackNavigation.sameAccess(api, access)) return;
                    channels = loaded; liveCategories = shownCategories;
                    NinjaPlayer.channelsReady(this);
                    if (channelPanel != null && channelPanel.isOpen()) channelPanel.setData(channels, liveCategories);
                });
            } catch (Exception exception) { main.post(() -> {
                if (requested != channelRequest) return; channelsLoading = false; if (active && !finished && channelPanel != null
                        && channelPanel.isOpen() && PlaybackNavigation.sameAccess(api, access)) channelPanel.failed(Ui.failure(exception));
            }); }
        });
    }

    /**
     * After the parental gate, swaps in the chosen channel's variants, item and title, resets EPG
     * and quality state, and restarts playback.
     */
    private void switchChannel(Content.Channel candidate) {
        LiveChannelPanel current = channelPanel; if (current == null || !current.isOpen() || !active || finished || requiredConfig != null) return;
        ParentGate.require(this, api, candidate.selected(), "live", () -> {
            // The checks run again in case the panel was replaced, closed or the screen paused
            // while the gate was open.
            if (channelPanel != current || !current.isOpen() || !active || finished || requiredConfig != null) return;
            // Picking the channel already playing only closes the panel.
            current.close(); if (candidate.key.equals(currentChannel().key)) return;
            release(); variants = new ArrayList<>(candidate.variants); item = candidate.selected(); title = candidate.name;
            name.setText(title); cinemaProgramme = null; cinemaEpgRefresh = 0; cinemaOptionsSignature = "";
            if (cinemaDescription != null) { cinemaDescription.setText("Consultando programação…"); cinemaNext.setText(""); cinemaEpgTime.setText(""); cinemaEpgProgress.setProgress(0); }
            // A new channel starts from the profile's default quality and no remembered source.
            liveQuality = preferences.quality(); liveStartId = ""; liveStartFormat = ""; auto = true; prepare();
        });
    }

    /**
     * Closes and disposes the panel and bumps channelRequest so that pending channel loads are
     * ignored.
     */
    private void discardPanel() {
        LiveChannelPanel current = channelPanel;
        if (current != null) {
            channelPanel = null;
            current.dispose();
        }
        channelRequest++;
        channelsLoading = false;
    }

    /**
     * Clears back-press state, the next-episode offer and the panel, sets a result for the caller
     * when a session exists, then finishes.
     */
    private void leavePlayer() {
        BackPressSequence.reset(); cancelNext(); discardPanel();
        if (api != null && api.session != null && kind != null) setResult(RESULT_OK, PlaybackNavigation.result(kind, api));
        finish();
    }

    /**
     * Every finish path resets the back-press sequence.
     */
    @Override public void finish() { BackPressSequence.reset(); super.finish(); ScreenMotion.returned(this); }

    /**
     * For an episode opened without a queue, builds one in the background from the series info and
     * stores it through EpisodeQueue.
     */
    private void restoreQueue() {
        // Runs only for episodes with an empty queue and a series id.
        if (!kind.equals("episode") || episodeQueue.length() > 0 || item.optString("series_id").isEmpty()) return;
        String series = item.optString("series_id"); ApiClient snapshot = api.snapshot();
        Ui.IO.execute(() -> {
            try {
                JSONObject seriesInfo = (JSONObject) new CatalogStore(this, snapshot).data("series_info", "id", series);
                JSONObject info = seriesInfo.optJSONObject("info");
                String key = EpisodeQueue.save(this, snapshot, new JSONObject().put("series_id", series)
                        .put("name", info == null ? title : info.optString("name", title))
                        .put("parental_adult", ParentGate.adult(item)), seriesInfo);
                JSONArray episodes = EpisodeQueue.read(this, key);
                main.post(() -> {
                    // The queue is kept only if the same session token is still active, so a
                    // logout or account switch drops it.
                    if (!finished && api.session != null && api.session.token.equals(snapshot.session.token)) {
                        queueKey = key; episodeQueue = episodes;
                    }
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Stops the countdown and closes the next-episode dialog; safe to call when neither exists.
     */
    private void cancelNext() { if (nextTick != null) main.removeCallbacks(nextTick); nextTick = null; if (nextDialog != null) { nextDialog.dismiss(); nextDialog = null; } }
    /**
     * For episodes with autoplay on and a following episode in the queue, shows a 10-second
     * countdown dialog that plays the next episode at zero.
     */
    final void offerNext() {
        if (!active || !kind.equals("episode") || !preferences.autoplay() || EpisodeQueue.next(episodeQueue, Content.id(item, kind)) == null) return;
        cancelNext(); countdown = 10; nextDialog = new PremiumDialogs.Builder(this).setTitle("Próximo episódio")
                .setMessage("Reprodução automática em 10 segundos.")
                .setPositiveButton("Assistir agora", (dialog, which) -> playNext())
                .setNegativeButton("Cancelar", (dialog, which) -> cancelNext()).setOnCancelListener(dialog -> cancelNext()).create();
        nextDialog.show(); FocusIndicator.dialog(nextDialog);
        nextTick = new Runnable() { @Override public void run() {
            // Starting from 10, the first nine ticks show 9 down to 1, and the tenth tick, about
            // 10 seconds in, plays the next episode.
            if (!active || finished || nextDialog == null) return; if (--countdown <= 0) { playNext(); return; }
            nextDialog.setMessage("Reprodução automática em " + countdown + " segundos."); main.postDelayed(this, 1000);
        } }; main.postDelayed(nextTick, 1000);
    }
    private int countdown;
    /**
     * Moves to the next queued episode through the parental gate, resetting completion and
     * position so that it starts from the beginning.
     */
    private void playNext() {
        JSONObject next = EpisodeQueue.next(episodeQueue, Content.id(item, kind));
        if (next == null) { Toast.makeText(this, "Não há próximo episódio nesta série.", Toast.LENGTH_SHORT).show(); return; }
        ParentGate.require(this, api, next, "episode", () -> {
            cancelNext(); release(); item = next; title = item.optString("name"); name.setText(title);
            episodeLabel.setText(String.format(Locale.US, "S%02dE%02d", item.optInt("season", 1), item.optInt("episode_num", 1)));
            completed = false; position = 0; prepare(); showControls();
        });
    }
    /**
     * Shows the blocking update dialog once; it cannot be cancelled and only offers updating or
     * leaving.
     */
    private void showRequired() {
        // Skipped while paused, finishing, while an update install is running, or while the dialog
        // is already showing.
        if (!active || isFinishing() || ApkUpdater.isBusy() || requiredDialog != null && requiredDialog.isShowing()) return;
        requiredDialog = new PremiumDialogs.Builder(this).setOnKeyListener(Ui.backKey(this)).setTitle("Atualização necessária").setMessage("Instale a nova versão para continuar.")
                .setCancelable(false).setPositiveButton("Atualizar", (dialog, which) -> ApkUpdater.start(this, requiredConfig, true))
                .setNegativeButton("Sair", (dialog, which) -> finish()).create();
        requiredDialog.show(); FocusIndicator.dialog(requiredDialog);
    }
    /**
     * Key order: PlaybackTools first, then mini mode, then the channel panel, then shortcuts while
     * the controls are hidden.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (PlaybackTools.key(this, event)) return true;

        if (PlaybackTools.isMini(this)) return super.dispatchKeyEvent(event);

        // Any key other than Back breaks a sequence of back presses.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK)
            BackPressSequence.reset();
        if (channelPanel != null) return channelPanel.key(event) || super.dispatchKeyEvent(event);

        // Shortcuts apply only while the panel or button row is hidden; once visible, keys
        // navigate the buttons normally.
        if (event.getAction() == KeyEvent.ACTION_DOWN && controls != null && (controls.getVisibility() != View.VISIBLE || transport.getVisibility() != View.VISIBLE)) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { showControls(); return true; }
            // Left opens the channel list on live and skips back 30 seconds otherwise; right skips
            // forward only on on-demand content.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) { if (live) showChannels(); else seekBy(-30_000); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && !live) { seekBy(30_000); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP) { showControls(); return true; }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes, in order: a restorable mini state, the channel panel, the visible live
     * controls, then the player itself.
     */
    @Override public void onBackPressed() {
        if (PlaybackTools.restore(this)) return;

        BackPressSequence.reset(); if (channelPanel != null) { channelPanel.close(); return; }
        if (live && controls != null && controls.getVisibility() == View.VISIBLE) { hide.run(); return; } leavePlayer();
    }
    @Override public void onResume() {
        // If PlayerWindow.canResume refuses, resume does nothing beyond the framework call.
        super.onResume(); if (!PlayerWindow.canResume(this)) return; try {
            if (PlaybackTools.resumePip(this)) return;
            active = true; BackPressSequence.reset(); Enhancements.resume(this, api);
            ApkUpdater.resumeInstall(this);
            // While an update is required, the dialog is shown again and playback is not
            // restarted.
            if (requiredConfig != null) { showRequired(); Premium.player(this); return; }
            // Removing before posting makes sure only one tick loop and one heartbeat loop run
            // after repeated resumes.
            if (item != null) { prepare(); main.removeCallbacks(tick); main.post(tick); main.removeCallbacks(heartbeat); main.post(heartbeat); }
            Premium.player(this);
        } catch (RuntimeException | LinkageError exception) { PlayerWindow.failure(this, exception); }
    }
    /**
     * Unless picture-in-picture is kept, pausing stops every loop and dialog, releases the player
     * (saving progress) and flushes profile and report data.
     */
    @Override public void onPause() {
        if (PlaybackTools.keepPip(this)) { super.onPause(); return; } PlaybackTools.restore(this);
        Enhancements.pause(this);
        active = false; discardPanel(); cancelNext(); main.removeCallbacks(hide); main.removeCallbacks(tick); main.removeCallbacks(heartbeat); release();
        ProfileSync.run(getApplicationContext(), api, null, null);
        SupportReports.flushAsync(getApplicationContext(), api);
        super.onPause();
    }
    @Override public void onDestroy() {
        // finished is set before release, so late callbacks from background work see the screen as
        // gone; all main-handler messages are dropped.
        PlayerWindow.clear(this); PlaybackTools.cleanup(this); Enhancements.pause(this); finished = true; discardPanel(); main.removeCallbacksAndMessages(null); release(); super.onDestroy();
    }
    private void premiumDiagnostics() { Diagnostics.show(this, player); }
    /**
     * Playback setup is delegated to PlayerWindow.prepare.
     */
    private void prepare() { PlayerWindow.prepare(this); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Activity results are forwarded to PlaybackTools together with the request code.
        super.onActivityResult(request, result, data); PlaybackTools.result(this, request, data);
    }
    @Override public void onPictureInPictureModeChanged(boolean entering, Configuration configuration) {
        // Picture-in-picture changes are passed to PipPlayback.
        super.onPictureInPictureModeChanged(entering, configuration); PipPlayback.changed(this, entering);
    }
    @Override public void onStop() {
        super.onStop();
        // PlaybackTools.stopPip runs after the framework's stop handling.
        PlaybackTools.stopPip(this);
    }
}
