/*
 * Runs a grid of up to four independent video tiles. Each tile is bound to its own account profile
 * and plays a live channel, movie or episode, and only one tile's audio is enabled at a time.
 * onCreate builds all tiles and seeds tile 0 from the launching intent. Each tile then moves
 * through chooseAccess, login (background profile login plus a connection-limit check), browse and
 * setContent, and finally start, which creates a LivePlayback or an ExoPlayer. Background calls
 * run on a two-thread pool and post their results back to the main handler. There, load
 * generations, player epochs, poll epochs and reservation tokens discard stale replies. A
 * one-second tick saves VOD positions, a periodic poll rechecks profiles and limits, and finish
 * reports the origin item's latest position to the caller.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the audio focus listener in activate and onResume, so focus changes pause,
 * duck or resume every tile's player at once.
 */
public final class MultiViewActivity extends Activity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Every callback that touches tiles, state or the fields below is posted to this main-thread
     * handler; apart from allowances, none of them is synchronized.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs profile queries, profile logins and allowance reads off the main thread; onDestroy
     * shuts it down with shutdownNow.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Holds reservations, account limits and the audible-tile selection, indexed by tile index 0
     * to 3; the activity consults it through reserve, accept, current, count and active.
     */
    private final MultiViewState state = new MultiViewState();
    /**
     * All four tiles are built in onCreate regardless of capacity, so loops over this array never
     * meet a null slot after onCreate completes.
     */
    private final Tile[] tiles = new Tile[4];
    /**
     * Keyed by profile id. login reuses an entry when its session revision matches, and
     * checkAccess drops an entry once its profile changes or disappears.
     */
    private final Map<Integer, ApiClient> clients = new HashMap<>();
    /**
     * Concurrent map because readAllowance writes it on io threads while chooseAccess reads it on
     * the main thread.
     */
    private final Map<String, CachedAllowance> allowances = new ConcurrentHashMap<>();
    private ApiClient base;
    private AudioManager audio;
    private FrameLayout root;
    private LinearLayout board;
    private Button add;
    private TextView summary;
    private Dialog dialog;
    /**
     * closed is set only by onDestroy; foreground is true between onResume and onPause; checking
     * blocks a second chooseAccess while a profile query is in flight.
     */
    private boolean closed;
    private boolean foreground;
    private boolean checking;
    /**
     * Elapsed-realtime timestamp of the last position save; tick saves again once 15 seconds have
     * passed.
     */
    private long lastHistory;
    /**
     * originKind, originId and originPosition describe the item the activity was opened with;
     * rememberPosition keeps originPosition current and finish returns all three.
     */
    private long originPosition;
    private String originKind = "live";
    private String originId = "";
    private JSONArray profiles = new JSONArray();
    /**
     * -1 shows the grid; any other value is the index of the single tile shown enlarged.
     */
    private int expanded = -1;
    /**
     * Number of grid slots laid out, from 2 to 4. Starting at 2 means the grid opens as a single
     * row of two tiles.
     */
    private int capacity = 2;
    /**
     * Incremented on every resume and pause. Background callbacks capture it and drop their result
     * when it has changed, so replies that arrive after a pause are ignored.
     */
    private int pollEpoch;
    /**
     * Prevents overlapping checkAccess runs. It is cleared when the posted result runs, and also
     * in onPause, where pollEpoch already discards the late reply.
     */
    private boolean pollBusy;
    /**
     * Volume given to the audible player: 1 normally, and 0.2 after a can-duck focus loss.
     */
    private float duck = 1f;

    /**
     * Not started directly. checkAccess schedules it 60 seconds after a successful check and 30
     * seconds after a failed one.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkAccess(false);
        }
    };
    /**
     * Runs once a second while foreground, refreshing progress and titles of VOD tiles and
     * periodically persisting their positions.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!foreground || closed) return;
            // The decision is made once per pass. For example, 14,000 ms since the last save gives
            // false, while 15,000 ms gives true for every VOD tile in this pass.
            boolean save = SystemClock.elapsedRealtime() - lastHistory >= 15_000L;
            for (Tile t : tiles) {
                // Live tiles have no position or progress bar, so only VOD tiles with a player are
                // touched.
                if (t == null || t.player == null || t.kind.equals("live")) continue;
                if (save) rememberPosition(t);
                t.updateTitle();
                if (t.duration > 0) {
                    // The bar's max is 1000, so a position of 30,000 ms in a 120,000 ms title
                    // gives 250. The min keeps a position reported past the duration at 1000.
                    t.progress.setProgress((int) Math.min(1000L,
                            t.player.getCurrentPosition() * 1000L / t.duration));
                }
            }
            // Stamped after the loop so that all tiles saved in this pass share one interval.
            if (save) lastHistory = SystemClock.elapsedRealtime();
            // Reschedules itself. onPause removes it, and onResume removes it before posting it
            // again, so only one chain ever runs.
            main.postDelayed(this, 1000L);
        }
    };

    /**
     * An allowance paired with the elapsed-realtime moment it was read. readAllowance reuses
     * entries younger than 20 seconds, while chooseAccess displays any known entry regardless of
     * age.
     */
    private static final class CachedAllowance {
        final ConnectionAllowance value;
        final long at;

        CachedAllowance(ConnectionAllowance value) {
            this.value = value;
            this.at = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Marks a failure whose message login shows unchanged, instead of its generic connection error
     * text.
     */
    private static final class ConnectionQueryFailure extends Exception {
        ConnectionQueryFailure(String message) {
            super(message);
        }
    }

    /**
     * View hierarchy and playback state of one grid slot. It is an inner class because it reads
     * the activity's state and uses its dp, border and action helpers.
     */
    private final class Tile {
        final int index;
        final LinearLayout frame;
        final FrameLayout videoBox;
        final FittedVideoView video;
        final TextView message, titleView, detail, typeBadge, audioBadge;
        final ProgressBar progress;
        final Button activate, channel, options;
        /**
         * api null means no access is bound, and profile -1 means no profile is reserved. revision
         * is compared with the server's profile list by login and checkAccess.
         */
        ApiClient api;
        int profile = -1;
        int revision;
        JSONObject item;
        List<JSONObject> variants = new ArrayList<>();
        String title = "Escolha seu conteúdo";
        String quality = "HD";
        String kind = "live";
        LivePlayback live;
        ExoPlayer player;
        PlayerAnalytics analytics;
        boolean loading;
        boolean paused;
        boolean completed;
        boolean hardwareFailure;
        long position;
        long duration;
        /**
         * loadGeneration is bumped whenever the tile's access or content changes, and async login
         * and browse results compare it. playerEpoch is bumped by release, so listeners of an
         * older player ignore their events.
         */
        int loadGeneration;
        int playerEpoch;
        JSONArray episodeQueue;
        Content.History history;

        Tile(int index) {
            this.index = index;
            frame = new LinearLayout(MultiViewActivity.this);
            frame.setOrientation(LinearLayout.VERTICAL);
            frame.setPadding(dp(3), dp(3), dp(3), dp(3));
            frame.setBackground(border(false, false));
            frame.setClipToOutline(true);

            videoBox = new FrameLayout(MultiViewActivity.this);
            // Height 0 with weight 1 lets the video area take all space left above the 51 dp
            // control bar.
            frame.addView(videoBox, new LinearLayout.LayoutParams(-1, 0, 1));
            video = new FittedVideoView(MultiViewActivity.this);
            videoBox.addView(video, new FrameLayout.LayoutParams(-1, -1));

            message = new TextView(MultiViewActivity.this);
            message.setTextColor(0xffa0b3ca);
            message.setTextSize(13);
            message.setMaxLines(4);
            message.setEllipsize(TextUtils.TruncateAt.END);
            message.setPadding(dp(12), dp(12), dp(12), dp(12));
            message.setGravity(Gravity.CENTER);
            message.setText("＋ Escolha seu conteúdo\nAo vivo · filmes · séries");
            message.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xff14283d, 0xff091420}));
            videoBox.addView(message, new FrameLayout.LayoutParams(-1, -1));

            typeBadge = MultiViewBrowser.text(MultiViewActivity.this, "", 9, 0xfff4f8ff, true);
            typeBadge.setGravity(Gravity.CENTER);
            typeBadge.setPadding(dp(7), dp(3), dp(7), dp(3));
            typeBadge.setBackground(MultiViewBrowser.shape(MultiViewActivity.this, 0xd91a2a3c, 0xff38526b, 6));
            FrameLayout.LayoutParams tb = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
            tb.setMargins(dp(8), dp(8), dp(8), 0);
            videoBox.addView(typeBadge, tb);

            audioBadge = MultiViewBrowser.text(MultiViewActivity.this, "♪ ÁUDIO", 9, 0xff061823, true);
            audioBadge.setPadding(dp(7), dp(3), dp(7), dp(3));
            audioBadge.setBackground(MultiViewBrowser.shape(MultiViewActivity.this, 0xff5fe4eb, 0xff5fe4eb, 6));
            FrameLayout.LayoutParams ab = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
            ab.setMargins(dp(8), dp(8), dp(8), 0);
            videoBox.addView(audioBadge, ab);

            progress = new ProgressBar(MultiViewActivity.this, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setMax(1000);
            progress.setProgressTintList(ColorStateList.valueOf(0xff5fe4eb));
            videoBox.addView(progress, new FrameLayout.LayoutParams(-1, dp(3), Gravity.BOTTOM));

            // A transparent button stretched over the whole video box, so the entire tile is
            // clickable and D-pad focusable. It is added last so it sits above the message and
            // badges.
            activate = new Button(MultiViewActivity.this);
            activate.setBackgroundColor(Color.TRANSPARENT);
            activate.setText("");
            activate.setFocusable(true);
            activate.setContentDescription("Tela " + (index + 1) + ": ativar áudio");
            activate.setOnClickListener(v -> {
                // Routes the click by progress: without access it opens the access chooser, with
                // access but no item it opens the browser, and otherwise it makes this tile
                // audible.
                if (api == null) chooseAccess(this);
                else if (item == null) browse(this);
                else activate(this);
            });
            // Redraws the border on focus change so the focused tile gets the white outline from
            // border.
            activate.setOnFocusChangeListener((v, f) ->
                    frame.setBackground(border(state.active() == index, f)));
            videoBox.addView(activate, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout bar = new LinearLayout(MultiViewActivity.this);
            bar.setPadding(dp(8), 0, dp(5), 0);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            frame.addView(bar, new LinearLayout.LayoutParams(-1, dp(51)));

            LinearLayout labels = new LinearLayout(MultiViewActivity.this);
            labels.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(0, 0, dp(7), 0);
            bar.addView(labels, lp);
            titleView = MultiViewBrowser.text(MultiViewActivity.this, "", 12, 0xfff4f8ff, true);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(titleView);
            detail = MultiViewBrowser.text(MultiViewActivity.this, "", 9, 0xffa0b3ca, false);
            detail.setSingleLine(true);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(detail);

            channel = button("＋ Conteúdo", () -> {
                if (api == null) chooseAccess(this);
                else browse(this);
            });
            bar.addView(channel, new LinearLayout.LayoutParams(dp(105), dp(33)));
            options = button("•••", () -> tileOptions(this));
            options.setContentDescription("Opções da tela " + (index + 1));
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(dp(40), dp(33));
            op.setMargins(dp(5), 0, 0, 0);
            bar.addView(options, op);
            // Runs last because it writes into titleView, activate, detail and the badges created
            // above.
            updateTitle();
        }

        /**
         * Rebuilds every label, badge and the accessibility description from the tile fields and
         * the state's active tile. It is cheap enough for tick to call each second.
         */
        void updateTitle() {
            // This local shadows the profile id field and holds only the session's display name,
            // empty when no session is bound.
            String profile = api == null || api.session == null ? "" : api.session.profileName;
            titleView.setText((index + 1) + " · " + title);
            activate.setContentDescription("Tela " + (index + 1) + ": " + title
                    + (state.active() == index ? ", áudio selecionado" : ", ativar áudio")
                    + (profile.isEmpty() ? "" : ", acesso " + profile));
            titleView.setTextColor(state.active() == index ? 0xff47e4ed : 0xffffffff);
            String type = kind.equals("live") ? "AO VIVO" :
                    kind.equals("episode") ? "SÉRIE" : "FILME";
            // Uses the live player position when a player exists, clamped at 0, and otherwise the
            // stored resume position.
            long p = player == null ? position : Math.max(0L, player.getCurrentPosition());
            // ExoPlayer reports an unknown duration as a negative value, so only positive
            // durations replace the cached one.
            if (player != null && player.getDuration() > 0) duration = player.getDuration();
            // Live tiles show the type and quality, for example "AO VIVO · HD". VOD tiles show the
            // type and position, followed by the duration only once it is known, and both kinds
            // append a paused marker.
            detail.setText(item == null ? "Explore por categoria" :
                    type + (kind.equals("live") ? " · " + quality :
                    " · " + MultiViewCatalog.clock(p)
                    + (duration > 0 ? " / " + MultiViewCatalog.clock(duration) : ""))
                    + (paused ? " · Pausado" : ""));
            typeBadge.setText(type);
            typeBadge.setVisibility(item == null ? View.GONE : View.VISIBLE);
            // The audio badge appears only on the tile that has content and is currently selected
            // as audible.
            audioBadge.setVisibility(item != null && state.active() == index
                    ? View.VISIBLE : View.GONE);
            progress.setVisibility(item == null || kind.equals("live")
                    ? View.GONE : View.VISIBLE);
        }

        /**
         * Order matters here. The position is saved while tile.player is still set, because
         * rememberPosition reads it. playerEpoch is then bumped so the old player's callbacks see
         * themselves as stale, and state.detach drops the audio callback that configure
         * registered.
         */
        void release() {
            rememberPosition(this);
            playerEpoch++;
            state.detach(index);
            ExoPlayer p = player;
            player = null;
            LivePlayback l = live;
            live = null;
            if (analytics != null) {
                analytics.finish(0);
                analytics = null;
            }
            // A live tile's player belongs to its LivePlayback, so stop is called on that object
            // instead of releasing the player directly.
            if (l != null) l.stop();
            else if (p != null) p.release();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LetterSize.attach(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Without a session the activity closes at once. onResume and finish both check
        // base.session, so they do nothing further in that case.
        base = new ApiClient(this).snapshot();
        if (base.session == null) {
            finish();
            return;
        }
        // Also closes immediately whenever Premium.blockChild returns true for the base client.
        if (Premium.blockChild(this, base)) {
            finish();
            return;
        }
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff14273d, 0xff080f1c, 0xff060b14}));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(8), 0, dp(8), dp(6));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(3), 0, dp(3), 0);
        col.addView(top, new LinearLayout.LayoutParams(-1, dp(56)));
        top.addView(button("‹ Voltar", this::onBackPressed),
                new LinearLayout.LayoutParams(dp(84), dp(36)));
        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, -2, 1);
        hp.setMargins(dp(14), 0, dp(8), 0);
        top.addView(heading, hp);
        summary = MultiViewBrowser.text(this, "", 18, 0xfff4f8ff, true);
        heading.addView(summary);
        heading.addView(MultiViewBrowser.text(this, "Toque no vídeo ou pressione OK para ouvir",
                10, 0xffa0b3ca, false));
        add = button("＋ Tela", this::addTile);
        top.addView(add, new LinearLayout.LayoutParams(dp(92), dp(36)));
        Button help = button("Ajuda", this::help);
        LinearLayout.LayoutParams helpP = new LinearLayout.LayoutParams(dp(74), dp(36));
        helpP.setMargins(dp(7), 0, 0, 0);
        top.addView(help, helpP);

        board = new LinearLayout(this);
        board.setOrientation(LinearLayout.VERTICAL);
        col.addView(board, new LinearLayout.LayoutParams(-1, 0, 1));
        // All four tiles are created up front; layout attaches only the first capacity of them to
        // the board.
        for (int i = 0; i < tiles.length; i++) tiles[i] = new Tile(i);
        setContentView(root);
        // Seeds tile 0 from the launching intent. Any failure here, including a refused
        // reservation or malformed JSON extras, falls to the catch block, which resets tile 0 to
        // an empty slot.
        try {
            Tile first = tiles[0];
            // Follows the same reserve-then-accept pair as login. A refused accept is turned into
            // an exception so that it takes the same cleanup path.
            long token = this.state.reserve(0, base.session.profileId);
            String account = MultiViewState.account(base.session.base, base.session.user);
            if (!this.state.accept(0, token, account)) throw new IllegalArgumentException();
            first.api = base.snapshot();
            first.profile = base.session.profileId;
            first.revision = base.session.profileRevision;
            clients.put(first.profile, first.api);
            String item = getIntent().getStringExtra("item");
            first.item = item == null ? null : new JSONObject(item);
            String list = getIntent().getStringExtra("variants");
            first.variants = list == null ? new ArrayList<JSONObject>() :
                    Content.list(new JSONArray(list));
            // When no variants are passed, the item itself becomes the only variant, so live
            // playback still has a source.
            if (first.item != null && first.variants.isEmpty()) first.variants.add(first.item);
            first.title = getIntent().getStringExtra("title");
            if (first.title == null) first.title = "Canal";
            String kind = getIntent().getStringExtra("kind");
            // Only "vod" and "episode" are kept as given; any other value, including a missing
            // extra, becomes "live".
            first.kind = "vod".equals(kind) || "episode".equals(kind)
                    ? kind : "live";
            // A negative position extra is clamped to 0.
            first.position = Math.max(0L, getIntent().getLongExtra("position", 0L));
            first.paused = getIntent().getBooleanExtra("paused", false);
            String queue = getIntent().getStringExtra("episode_queue");
            first.episodeQueue = queue == null ? new JSONArray()
                    : EpisodeQueue.read(this, queue);
            first.history = new Content.History(this, first.api);
            String quality = getIntent().getStringExtra("quality");
            first.quality = quality == null ? "HD" : quality;
            // Records the origin so that finish can hand back the up-to-date position for this
            // same item.
            originKind = first.kind;
            originId = first.item == null ? "" : Content.id(first.item, originKind);
            originPosition = first.position;
            first.updateTitle();
            // Makes tile 0 the audible tile once it has been seeded successfully.
            this.state.select(0);
        } catch (Exception ignored) {
            // Undoes the reservation and the cached client so that tile 0 starts blank and the
            // access chooser offers a fresh login.
            this.state.clear(0);
            clients.remove(tiles[0].profile);
            tiles[0].api = null;
            tiles[0].profile = -1;
            tiles[0].item = null;
            tiles[0].message.setText("Escolha seu conteúdo para começar.");
        }
        layout();
    }

    private int dp(float value) {
        return PlaybackTools.dp(this, value);
    }

    private Button button(String text, Runnable action) {
        return MultiViewBrowser.control(this, text, action);
    }

    private void toast(String text) {
        PlaybackTools.toast(this, text);
    }

    /**
     * True only while the activity is neither destroyed by onDestroy nor finishing in the
     * framework's sense.
     */
    private boolean alive() {
        return !closed && !isFinishing() && !isDestroyed();
    }

    /**
     * Keeps at most one dialog open. The dismiss listener clears the field only if it still points
     * at this dialog, because dismissing the previous dialog must not null out its replacement.
     */
    private void show(Dialog nextDialog) {
        if (dialog != null) dialog.dismiss();
        dialog = nextDialog;
        nextDialog.setOnDismissListener(d -> {
            if (dialog == nextDialog) dialog = null;
        });
        nextDialog.show();
        FocusIndicator.dialog(nextDialog);
    }

    private void actions(String title, String detail,
                         List<MultiViewBrowser.Action> list) {
        show(MultiViewBrowser.actions(this, title, detail, list));
    }

    /**
     * Every action here has an empty callback, so the list acts as read-only help text.
     */
    private void help() {
        actions("Do seu jeito, em várias telas",
                "Combine canais ao vivo, filmes e episódios na mesma grade.", Arrays.asList(
                new MultiViewBrowser.Action("Uma tela, um conteúdo",
                        "Em Conteúdo: tipo → categoria → canal, filme ou temporada.", () -> {
                }),
                new MultiViewBrowser.Action("Um áudio por vez",
                        "Toque no vídeo ou pressione OK para ouvir a tela escolhida.", () -> {
                }),
                new MultiViewBrowser.Action("Até quatro telas",
                        "O mesmo login pode ser usado conforme as conexões contratadas. "
                                + "Outros aparelhos também contam.", () -> {
                }),
                new MultiViewBrowser.Action("Controle seus filmes",
                        "Use ••• para pausar, avançar, ampliar ou escolher outro episódio. "
                                + "A posição fica salva.", () -> {
                })));
    }

    /**
     * The stroke is 3 dp and white when focused. Otherwise it is 1.5 dp, cyan for the audible tile
     * and dark blue for the rest.
     */
    private GradientDrawable border(boolean active, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xff000000);
        shape.setCornerRadius(dp(5));
        shape.setStroke(dp(focused ? 3 : 1.5f), focused ? 0xffffffff :
                active ? 0xff5fe4eb : 0xff293d56);
        shape.setCornerRadius(dp(12));
        return shape;
    }

    /**
     * Selects the tile before requesting focus so that the state switches audio to it. duck is
     * reset to full volume, and players are resumed only when focus is granted and the user has
     * not paused them.
     */
    private void activate(Tile selected) {
        state.select(selected.index);
        duck = 1f;
        int focus = audio == null ? AudioManager.AUDIOFOCUS_REQUEST_FAILED
                : audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        state.focus(focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        if (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            for (Tile tile : tiles) {
                if (tile != null && tile.player != null && !tile.paused) tile.player.play();
            }
        }
        drawAudio();
    }

    /**
     * Refreshes every tile, because changing the audible tile alters the borders, badges and
     * descriptions of the others as well.
     */
    private void drawAudio() {
        for (Tile tile : tiles) {
            tile.updateTitle();
            tile.frame.setBackground(border(state.active() == tile.index,
                    tile.activate.hasFocus()));
        }
    }

    /**
     * Each frame is detached from its old row first, because a View with a parent cannot be added
     * again without an IllegalStateException.
     */
    private void layout() {
        for (Tile tile : tiles) {
            if (tile.frame.getParent() instanceof ViewGroup) {
                ((ViewGroup) tile.frame.getParent()).removeView(tile.frame);
            }
        }
        board.removeAllViews();
        if (expanded >= 0) {
            board.addView(tiles[expanded].frame, new LinearLayout.LayoutParams(-1, -1));
        } else {
            // With capacity 2 there is one row of two tiles. With 3 there are two rows, and slot 3
            // becomes an add button. With 4 the grid is a full 2×2.
            int rows = capacity <= 2 ? 1 : 2;
            int visible = capacity;
            for (int row = 0; row < rows; row++) {
                LinearLayout line = new LinearLayout(this);
                board.addView(line, new LinearLayout.LayoutParams(-1, 0, 1));
                for (int column = 0; column < 2; column++) {
                    int index = row * 2 + column;
                    if (index < visible) {
                        LinearLayout.LayoutParams p =
                                new LinearLayout.LayoutParams(0, -1, 1);
                        p.setMargins(dp(3), dp(3), dp(3), dp(3));
                        line.addView(tiles[index].frame, p);
                    } else {
                        FrameLayout empty = new FrameLayout(this);
                        Button addSlot = button("＋ Adicionar tela\nMais uma história ao mesmo tempo",
                                this::addTile);
                        addSlot.setSingleLine(false);
                        addSlot.setTextSize(15);
                        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(-1, -1);
                        ep.setMargins(dp(8), dp(8), dp(8), dp(8));
                        empty.addView(addSlot, ep);
                        line.addView(empty, new LinearLayout.LayoutParams(0, -1, 1));
                    }
                }
            }
        }
        summary.setText(expanded >= 0 ? "Tela " + (expanded + 1) + " · ampliada" :
                "rennoZo Five  /  Multitelas");
        add.setVisibility(expanded >= 0 ? View.GONE : View.VISIBLE);
        // At four screens the add button is disabled, relabelled and dimmed, and it is hidden
        // entirely while a tile is expanded.
        add.setEnabled(capacity < 4);
        add.setText(capacity < 4 ? "＋ Tela" : "4 telas");
        add.setAlpha(capacity >= 4 ? .5f : 1f);
        drawAudio();
    }

    /**
     * capacity is raised before layout so the new tile's frame is attached and can take focus. For
     * example, capacity 2 becomes 3 and tile index 2 opens the access chooser.
     */
    private void addTile() {
        if (capacity >= 4) {
            toast("O limite é de quatro telas.");
            return;
        }
        capacity++;
        layout();
        Tile tile = tiles[capacity - 1];
        tile.activate.requestFocus();
        chooseAccess(tile);
    }

    /**
     * The menu is rebuilt from the tile's current state on each open. Content actions appear only
     * when an item is set, and browsing appears only when access is bound.
     */
    private void tileOptions(Tile tile) {
        List<MultiViewBrowser.Action> list = new ArrayList<>();
        if (tile.item != null) {
            list.add(new MultiViewBrowser.Action("♪ Ouvir esta tela",
                    "Silencia o áudio das outras posições", () -> activate(tile)));
            list.add(new MultiViewBrowser.Action(expanded == tile.index
                    ? "Voltar à grade" : "Ampliar esta tela",
                    "As outras telas continuam reproduzindo", () -> {
                // Toggles between enlarging this tile and returning to the grid. Either way the
                // tile also becomes audible.
                expanded = expanded == tile.index ? -1 : tile.index;
                activate(tile);
                layout();
                tile.activate.requestFocus();
            }));
            if (!tile.kind.equals("live")) {
                list.add(new MultiViewBrowser.Action(tile.paused ? "▶ Continuar" : "Ⅱ Pausar",
                        "Controla apenas este filme ou episódio", () -> {
                    tile.paused = !tile.paused;
                    if (tile.player != null) {
                        // Resuming after playback ended restarts from the beginning instead of
                        // staying at the end.
                        if (tile.completed && !tile.paused) {
                            tile.completed = false;
                            tile.position = 0L;
                            tile.player.seekTo(0L);
                        }
                        tile.player.setPlayWhenReady(!tile.paused);
                    }
                    tile.updateTitle();
                }));
                list.add(new MultiViewBrowser.Action("Voltar 10 segundos",
                        "Reveja um trecho sem mudar as outras telas",
                        () -> seek(tile, -10000L)));
                list.add(new MultiViewBrowser.Action("Avançar 30 segundos",
                        "Avance somente este conteúdo", () -> seek(tile, 30000L)));
                // Offered only when the episode queue has an entry after the current episode.
                if (tile.kind.equals("episode") && next(tile) != null) {
                    list.add(new MultiViewBrowser.Action("Próximo episódio",
                            "Continua nesta mesma posição", () -> playNext(tile)));
                }
            } else {
                list.add(new MultiViewBrowser.Action("Qualidade do canal", tile.quality,
                        () -> quality(tile)));
            }
            list.add(new MultiViewBrowser.Action("Tentar novamente",
                    "Reabre o conteúdo desta tela", () -> {
                // start refuses to run while hardwareFailure is set, so the flag must be cleared
                // before retrying.
                tile.hardwareFailure = false;
                start(tile);
            }));
        }
        if (tile.api != null) {
            list.add(new MultiViewBrowser.Action("Trocar conteúdo",
                    "Ao vivo, filmes e séries por categoria", () -> browse(tile)));
        }
        list.add(new MultiViewBrowser.Action("Escolher outro acesso",
                "Usa as conexões permitidas para a conta escolhida", () -> chooseAccess(tile)));
        list.add(new MultiViewBrowser.Action("Remover esta tela",
                "Encerra somente a reprodução desta posição", () -> remove(tile)));
        actions("Tela " + (tile.index + 1), tile.title, list);
    }

    /**
     * Lists the qualities offered by the tile's LivePlayback. Each action re-checks live because
     * the tile may have been released while the dialog was open.
     */
    private void quality(Tile tile) {
        if (tile.live == null) {
            toast("A qualidade está disponível para os canais ao vivo.");
            return;
        }
        List<String> names = tile.live.options();
        List<MultiViewBrowser.Action> list = new ArrayList<>();
        for (String name : names) {
            list.add(new MultiViewBrowser.Action(name,
                    name.equals(tile.quality) ? "Em uso" : "Disponível neste canal", () -> {
                if (tile.live == null) return;
                tile.quality = name;
                tile.live.choose(name);
                tile.updateTitle();
            }));
        }
        actions("Qualidade · tela " + (tile.index + 1),
                "Escolha entre as fontes disponíveis para este canal.", list);
    }

    /**
     * The generation bump invalidates any login or browse reply still in flight for this tile.
     * release runs before state.clear so the audio callback is detached first.
     */
    private void remove(Tile tile) {
        tile.loadGeneration++;
        tile.loading = false;
        tile.release();
        state.clear(tile.index);
        tile.api = null;
        tile.profile = -1;
        tile.item = null;
        tile.variants.clear();
        tile.title = "Escolha seu conteúdo";
        tile.position = 0L;
        tile.duration = 0L;
        tile.paused = false;
        tile.episodeQueue = null;
        tile.history = null;
        tile.message.setText("＋ Escolha seu conteúdo\nAo vivo · filmes · séries");
        tile.message.setVisibility(View.VISIBLE);
        if (expanded == tile.index) expanded = -1;
        // Trailing empty, non-loading slots are dropped, but never below 2. With tiles 2 and 3
        // empty, capacity 4 becomes 2; with only tile 2 empty it stays 4, because tile 3 is last.
        while (capacity > 2 && tiles[capacity - 1].api == null
                && !tiles[capacity - 1].loading) capacity--;
        // Audio moves to the lowest-index tile that still has access. If no tile has access, the
        // selection is left unchanged.
        for (Tile active : tiles) {
            if (active.api != null) {
                state.select(active.index);
                break;
            }
        }
        layout();
    }

    /**
     * Queries the profile list in the background and then logs in directly or offers a choice. It
     * refuses while this tile is loading or while another query is pending.
     */
    private void chooseAccess(Tile tile) {
        if (tile.loading) {
            toast("Aguarde o carregamento desta tela.");
            return;
        }
        if (checking) {
            toast("Conferindo os acessos cadastrados…");
            return;
        }
        checking = true;
        // The captured epoch drops the reply if the activity paused meanwhile. onPause itself
        // resets checking in that case.
        int epoch = pollEpoch;
        io.execute(() -> {
            try {
                JSONArray data = base.profiles().optJSONArray("profiles");
                main.post(() -> {
                    if (!alive() || !foreground || epoch != pollEpoch) return;
                    checking = false;
                    profiles = data == null ? new JSONArray() : data;
                    List<JSONObject> available = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < profiles.length(); i++) {
                        JSONObject profile = profiles.optJSONObject(i);
                        // Profiles not flagged as available are skipped entirely, so names and
                        // available stay aligned by index.
                        if (profile == null || !profile.optBoolean("available")) continue;
                        int id = profile.optInt("id");
                        available.add(profile);
                        String name = profile.optString("name",
                                profile.optString("profile_name", "Acesso " + id));
                        ApiClient client = clients.get(id);
                        if (client != null && client.session != null) {
                            String account = accountKey(client);
                            CachedAllowance cached = allowances.get(account);
                            // Shown only for profiles that have a cached client whose account has
                            // a known cached allowance. It displays the state's count for that
                            // account against the allowed slots.
                            if (cached != null && cached.value.known) {
                                name += " · " + state.count(account, tile.index)
                                        + "/" + cached.value.slots + " na grade";
                            }
                            // Marks the profile the activity was opened with.
                            if (id == base.session.profileId) name += " · atual";
                        }
                        names.add(name);
                    }
                    // No available profile shows an explanation, exactly one logs in without
                    // asking, and two or more open a chooser.
                    if (available.isEmpty()) {
                        new PremiumDialogs.Builder(this)
                                .setTitle("Nenhum acesso disponível")
                                .setMessage("Confira se a conta está cadastrada e liberada para "
                                        + "este dispositivo. O mesmo usuário "
                                        + "pode ser usado em mais de uma tela quando o servidor "
                                        + "permite múltiplas conexões.")
                                .setPositiveButton("Entendi", null)
                                .show();
                    } else if (available.size() == 1) {
                        login(tile, available.get(0));
                    } else {
                        List<MultiViewBrowser.Action> choices = new ArrayList<>();
                        for (int i = 0; i < available.size(); i++) {
                            JSONObject profile = available.get(i);
                            choices.add(new MultiViewBrowser.Action(names.get(i),
                                    "Selecionar este acesso",
                                    () -> login(tile, profile)));
                        }
                        actions("Acesso · tela " + (tile.index + 1),
                                "Você pode reutilizar a mesma conta dentro do limite contratado.",
                                choices);
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!alive() || !foreground || epoch != pollEpoch) return;
                    checking = false;
                    toast("Não foi possível consultar os acessos. Tente novamente.");
                });
            }
        });
    }

    /**
     * Binds a profile to the tile. It reserves the slot on the main thread, obtains a client and
     * its allowance in the background, then accepts or fails the tile.
     */
    private void login(Tile tile, JSONObject selected) {
        int profileId = selected.optInt("id");
        int revision = selected.optInt("revision");
        // The same profile at the same revision is already bound, so the tile skips re-login and
        // reservation and goes straight to browsing.
        if (tile.api != null && tile.profile == profileId && tile.revision == revision) {
            browse(tile);
            return;
        }
        long token;
        try {
            // The tile is released before reserving. reserve signals refusal with an
            // IllegalArgumentException whose message is shown as a toast.
            tile.release();
            token = state.reserve(tile.index, profileId);
        } catch (IllegalArgumentException error) {
            toast(error.getMessage());
            return;
        }
        // Bumping the generation and clearing content means the reply is checked against both this
        // generation and the reservation token in valid.
        tile.loadGeneration++;
        tile.loading = true;
        tile.profile = profileId;
        tile.revision = revision;
        tile.api = null;
        tile.item = null;
        tile.position = 0L;
        tile.duration = 0L;
        tile.paused = false;
        tile.episodeQueue = null;
        tile.history = null;
        tile.title = "Carregando acesso…";
        tile.updateTitle();
        tile.message.setText("Conectando ao acesso…");
        tile.message.setVisibility(View.VISIBLE);
        int generation = tile.loadGeneration;
        ApiClient cached = clients.get(profileId);
        // A cached client whose session revision differs from the selected one is ignored and a
        // new login follows. Otherwise the cached client is reused.
        ApiClient source = cached != null && cached.session != null
                && cached.session.profileRevision != revision ? null : cached;
        io.execute(() -> {
            try {
                ApiClient selectedClient;
                // There are three client sources: the activity's own profile at a matching
                // revision, a reusable cached client, or a fresh profileLogin call.
                if (profileId == base.session.profileId
                        && base.session.profileRevision == revision) {
                    selectedClient = base.snapshot();
                } else if (source != null) {
                    selectedClient = source.snapshot();
                } else {
                    JSONObject auth = base.profileLogin(profileId);
                    selectedClient = new ApiClient(this);
                    selectedClient.session = ApiClient.Session.from(auth);
                    JSONObject info = auth.optJSONObject("user_info");
                    if (info != null) selectedClient.session.expires = info.optLong("exp_date");
                    // A session for another profile, or one missing any credential field, is
                    // rejected. The IllegalStateException yields the generic failure text.
                    if (selectedClient.session.profileId != profileId
                            || selectedClient.session.user.isEmpty()
                            || selectedClient.session.password.isEmpty()
                            || selectedClient.session.base.isEmpty()
                            || selectedClient.session.token.isEmpty()) {
                        throw new IllegalStateException();
                    }
                }
                // Read on the worker thread. It may reach the network unless a result for this
                // account is less than 20 seconds old.
                ConnectionAllowance allowance = readAllowance(selectedClient);
                ApiClient acceptedClient = selectedClient;
                main.post(() -> {
                    if (!valid(tile, generation, token)) return;
                    String account = accountKey(acceptedClient);
                    // When the server gives no limit, the first tile on an account is allowed,
                    // while a further tile on the same account is refused here.
                    if (!allowance.known && state.count(account, tile.index) > 0) {
                        fail(tile, "O servidor não informou o limite de conexões. Não foi "
                                + "possível confirmar outra tela para esta conta; "
                                + "tente novamente ou confira esse dado no servidor.");
                        return;
                    }
                    // Applied before accept, so the state receives the latest limit and over-limit
                    // tiles are closed before this tile is admitted.
                    applyAllowance(account, allowance);
                    if (!state.accept(tile.index, token, account)) {
                        fail(tile, allowance.known ? "Esta conta permite "
                                + allowance.slots + " tela(s) nesta grade. Todas já estão "
                                + "ocupadas; use uma posição existente, remova uma tela ou "
                                + "escolha outra conta." : "O servidor não informou o limite de "
                                + "conexões desta conta. Para manter a reprodução, apenas uma "
                                + "tela foi liberada. Confira esse dado no servidor.");
                        return;
                    }
                    // The tile gets its client only after acceptance, so a refused tile never
                    // appears usable.
                    tile.api = acceptedClient;
                    tile.loading = false;
                    tile.history = new Content.History(this, acceptedClient);
                    clients.put(profileId, acceptedClient);
                    tile.title = "Escolha seu conteúdo";
                    tile.updateTitle();
                    browse(tile);
                });
            } catch (Exception error) {
                // A ConnectionQueryFailure message is shown unchanged; every other exception maps
                // to a generic message.
                String text = error instanceof ConnectionQueryFailure ? error.getMessage()
                        : "Não foi possível confirmar as conexões desta conta. "
                        + "Tente novamente e confira sua liberação no painel.";
                main.post(() -> {
                    if (valid(tile, generation, token)) fail(tile, text);
                });
            }
        });
    }

    /**
     * Built only from the session's server base and user name; the profile id plays no part, so
     * two profiles sharing them count as one account.
     */
    private static String accountKey(ApiClient client) {
        return MultiViewState.account(client.session.base, client.session.user);
    }

    /**
     * Results are cached per account for 20 seconds. Reads at 5 s and 18 s after caching reuse the
     * cached value, while a read at 21 s fetches again. Failures are never cached, and an HTTP 404
     * becomes a ConnectionQueryFailure with its own message.
     */
    private ConnectionAllowance readAllowance(ApiClient client) throws Exception {
        String account = accountKey(client);
        CachedAllowance cached = allowances.get(account);
        if (cached != null && SystemClock.elapsedRealtime() - cached.at < 20_000L) {
            return cached.value;
        }
        try {
            ConnectionAllowance fresh = ConnectionAllowance.read(client);
            allowances.put(account, new CachedAllowance(fresh));
            return fresh;
        } catch (Exception error) {
            if (error instanceof ApiClient.Failure
                    && ((ApiClient.Failure) error).status == 404) {
                throw new ConnectionQueryFailure("Atualize o painel com o patch de conexões "
                        + "1.3.17 para liberar várias telas no mesmo usuário e senha.");
            }
            throw error;
        }
    }

    /**
     * Unknown limits change nothing. Tiles are scanned in index order, so the lowest indices keep
     * their slots: with 1 slot and tiles 0 and 2 on the account, tile 2 is closed.
     */
    private void applyAllowance(String account, ConnectionAllowance allowance) {
        if (!allowance.known) return;
        state.limit(account, allowance.slots);
        int kept = 0;
        for (Tile tile : tiles) {
            if (!state.accountAt(tile.index, account)) continue;
            kept++;
            if (kept > allowance.slots) {
                // Bumping the generation cancels any pending login or browse reply for the tile
                // being closed.
                tile.loadGeneration++;
                fail(tile, "O limite desta conta foi reduzido no servidor. Esta tela "
                        + "foi fechada; as demais continuam dentro do limite permitido.");
            }
        }
    }

    /**
     * A reply counts only while the activity is alive and foreground, the tile's generation is
     * unchanged and the state still reports this reservation token as current.
     */
    private boolean valid(Tile tile, int generation, long token) {
        return alive() && foreground && tile.loadGeneration == generation
                && state.current(tile.index, token);
    }

    /**
     * Returns the tile to the no-access state and shows the reason both on the tile and as a
     * toast. The position and kind fields are left as they were.
     */
    private void fail(Tile tile, String text) {
        tile.loading = false;
        tile.release();
        state.clear(tile.index);
        tile.api = null;
        tile.profile = -1;
        tile.item = null;
        tile.episodeQueue = null;
        tile.message.setText(text);
        tile.message.setVisibility(View.VISIBLE);
        tile.title = "Acesso indisponível";
        drawAudio();
        toast(text);
    }

    /**
     * Opens the catalog dialog bound to the tile's current client. The listener's valid check
     * drops selections once the tile's client object or generation has changed.
     */
    private void browse(Tile tile) {
        if (!foreground || tile.api == null || tile.loading) return;
        ApiClient owner = tile.api;
        int generation = tile.loadGeneration;
        MultiViewBrowser browser = new MultiViewBrowser(this, owner, tile.index, io,
                new MultiViewBrowser.Listener() {
                    @Override
                    public boolean valid() {
                        return alive() && foreground && tile.api == owner
                                && tile.loadGeneration == generation;
                    }

                    @Override
                    public void selected(MultiViewCatalog.Entry entry, JSONArray queue) {
                        if (!valid()) return;
                        // The browser dialog is dismissed before the parental gate runs, so the
                        // gate is not stacked on top of it.
                        if (MultiViewActivity.this.dialog != null) MultiViewActivity.this.dialog.dismiss();
                        ParentGate.require(MultiViewActivity.this, owner,
                                entry.item, entry.kind, () -> {
                                    if (valid()) {
                                        // A resume position of -1 tells setContent to look up the
                                        // saved history position.
                                        setContent(tile, entry, queue, -1L);
                                        activate(tile);
                                        drawAudio();
                                    }
                                });
                    }
                });
        show(browser.dialog);
    }

    /**
     * Replaces the tile's content. release runs before the generation bump so the old position is
     * saved under the old item.
     */
    private void setContent(Tile tile, MultiViewCatalog.Entry entry,
                            JSONArray queue, long resumePosition) {
        tile.release();
        tile.loadGeneration++;
        tile.item = entry.item;
        tile.kind = entry.kind;
        tile.variants = new ArrayList<>(entry.variants);
        tile.title = entry.title;
        tile.paused = false;
        tile.completed = false;
        tile.duration = 0L;
        tile.position = 0L;
        tile.episodeQueue = queue;
        tile.hardwareFailure = false;
        // History is created lazily for tiles whose history was cleared by login or remove.
        if (tile.history == null) tile.history = new Content.History(this, tile.api);
        if (!tile.kind.equals("live")) {
            // A negative resumePosition loads the saved position; any other value is used as is,
            // so playNext's 0 starts an episode from the beginning.
            tile.position = resumePosition < 0 ? tile.history.position(tile.kind,
                    Content.id(tile.item, tile.kind)) : resumePosition;
        }
        start(tile);
        drawAudio();
    }

    /**
     * Only positive values overwrite the stored position, so a player that has not reached its
     * seek yet and reports 0 does not erase the resume point. A completed title is saved at its
     * full duration.
     */
    private void rememberPosition(Tile tile) {
        if (tile.kind.equals("live") || tile.item == null || tile.player == null) return;
        long position = tile.player.getCurrentPosition();
        long duration = tile.player.getDuration();
        if (duration > 0) tile.duration = duration;
        if (position > 0) tile.position = position;
        if (tile.completed && tile.duration > 0) tile.position = tile.duration;
        if (tile.position > 0 && tile.history != null) {
            tile.history.save(tile.kind, tile.item, tile.position, tile.duration);
        }
        // The origin position follows this tile only when it plays the origin item under the
        // activity's own profile.
        if (tile.api != null && tile.api.session != null
                && tile.api.session.profileId == base.session.profileId
                && tile.kind.equals(originKind)
                && Content.id(tile.item, tile.kind).equals(originId)) {
            originPosition = tile.position;
        }
    }

    /**
     * Clamps the result to the range from 0 to one second before the end. From 5,000 ms, -10,000
     * gives 0; from 55,000 ms in a 60,000 ms title, +30,000 gives 59,000.
     */
    private void seek(Tile tile, long delta) {
        if (tile.player == null || tile.kind.equals("live")) return;
        long position = Math.max(0L, tile.player.getCurrentPosition() + delta);
        long duration = tile.player.getDuration();
        if (duration > 0) position = Math.min(position, Math.max(0L, duration - 1000L));
        tile.completed = false;
        tile.player.seekTo(position);
        tile.position = position;
        tile.updateTitle();
    }

    private JSONObject next(Tile tile) {
        if (tile.item == null || tile.episodeQueue == null) return null;
        return EpisodeQueue.next(tile.episodeQueue, Content.id(tile.item, "episode"));
    }

    /**
     * Captures the client and generation before the parental gate, so an episode approved after
     * the tile changed is ignored.
     */
    private void playNext(Tile tile) {
        JSONObject episode = next(tile);
        if (episode == null) return;
        ApiClient owner = tile.api;
        int generation = tile.loadGeneration;
        JSONArray queue = tile.episodeQueue;
        ParentGate.require(this, owner, episode, "episode", () -> {
            if (!alive() || !foreground || tile.api != owner
                    || tile.loadGeneration != generation) return;
            setContent(tile, new MultiViewCatalog.Entry("episode",
                            Content.name(episode), "", Content.cover(episode), episode,
                            Collections.<JSONObject>emptyList(),
                            MultiViewCatalog.categoryIds(episode)),
                    queue, 0L);
        });
    }

    /**
     * Does nothing in the background, without access or content, or after a decoder failure.
     * release runs first so two players never share a tile, and the epoch is read after release
     * bumps it.
     */
    private void start(Tile tile) {
        if (!foreground || !alive() || tile.api == null || tile.item == null
                || tile.hardwareFailure) return;
        tile.release();
        int epoch = tile.playerEpoch;
        tile.message.setText("Preparando sua tela…");
        tile.message.setVisibility(View.VISIBLE);
        if (!tile.kind.equals("live")) {
            startVod(tile, epoch);
            return;
        }
        // For live content, LivePlayback creates and replaces its own players and reports them
        // through this listener.
        tile.live = new LivePlayback(this, tile.api, tile.video, tile.variants,
                new LivePlayback.Listener() {
            // Events count only while foreground and while this LivePlayback is still the one
            // started under this epoch.
            private boolean valid() {
                return foreground && tile.playerEpoch == epoch && tile.live != null;
            }

            @Override
            public void message(String text) {
                if (!valid()) return;
                tile.message.setText(text);
                tile.message.setVisibility(text == null || text.isEmpty()
                        ? View.GONE : View.VISIBLE);
            }

            @Override
            public void player(ExoPlayer created) {
                if (!valid()) return;
                tile.player = created;
                // A null player means the live source has none at the moment, so the tile's audio
                // callback is detached.
                if (created == null) {
                    state.detach(tile.index);
                    return;
                }
                created.addListener(new Player.Listener() {
                    @Override
                    public void onPlayerError(PlaybackException error) {
                        hardwareError(tile, created, error);
                    }
                });
            }

            @Override
            public void ready() {
                if (valid()) tile.message.setVisibility(View.GONE);
            }

            @Override
            public void quality(String name) {
                if (valid()) tile.updateTitle();
            }
        });
        tile.live.start(tile.quality, "", "");
        tile.updateTitle();
    }

    /**
     * Only decoder and audio-track initialization or decoding failures count as hardware limits;
     * all other errors are left to the caller.
     */
    private void hardwareError(Tile tile, ExoPlayer owner, PlaybackException error) {
        if (error.errorCode != PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                && error.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED
                && error.errorCode != PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED) return;
        // Posted so the player is released after the error callback returns. The owner check skips
        // the post if the tile has already moved to another player.
        main.post(() -> {
            if (tile.player != owner) return;
            // This flag blocks start, and therefore the restarts in onResume, until the user
            // chooses retry in the tile menu.
            tile.hardwareFailure = true;
            tile.release();
            tile.message.setText("Este aparelho não conseguiu reproduzir mais uma tela. "
                    + "Remova uma posição ou escolha uma qualidade menor.");
            tile.message.setVisibility(View.VISIBLE);
        });
    }

    private void startVod(Tile tile, int epoch) {
        try {
            // Decoder fallback is enabled. Because this is a MultiViewActivity, loadControl
            // returns the reduced multi-view buffer settings.
            ExoPlayer created = new ExoPlayer.Builder(this,
                    new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                    .setLoadControl(loadControl(this, null))
                    .build();
            // Must be assigned before configure, which locates the tile by comparing each tile's
            // player with this one.
            tile.player = created;
            new ProfilePrefs(this, tile.api).apply(created);
            created.setVideoSurfaceView(tile.video.surface);
            created.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            configure(created);
            tile.analytics = new PlayerAnalytics(this, created, tile.api,
                    tile.kind, "Original", tile.item.optString("container_extension", "mp4"));
            created.addListener(new Player.Listener() {
                private boolean valid() {
                    return foreground && tile.player == created && tile.playerEpoch == epoch;
                }

                @Override
                public void onVideoSizeChanged(VideoSize size) {
                    if (valid()) tile.video.size(size);
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (!valid()) return;
                    if (state == Player.STATE_READY) {
                        tile.message.setVisibility(View.GONE);
                        tile.updateTitle();
                    } else if (state == Player.STATE_BUFFERING) {
                        tile.message.setText("Carregando…");
                        tile.message.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_ENDED) {
                        tile.completed = true;
                        tile.paused = true;
                        rememberPosition(tile);
                        tile.message.setText("Reprodução concluída\nUse Conteúdo para escolher "
                                + "o que assistir.");
                        tile.message.setVisibility(View.VISIBLE);
                        tile.updateTitle();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (!valid()) return;
                    hardwareError(tile, created, error);
                    tile.message.setText("Não foi possível reproduzir. Use ••• para tentar "
                            + "novamente ou escolha outro conteúdo.");
                    tile.message.setVisibility(View.VISIBLE);
                }
            });
            // Episodes are requested under "series" and movies under "movie", using the item's
            // container extension with "mp4" as the default.
            created.setMediaItem(MediaItem.fromUri(tile.api.media(
                    tile.kind.equals("episode") ? "series" : "movie",
                    Content.id(tile.item, tile.kind),
                    tile.item.optString("container_extension", "mp4"))));
            // Seeking before prepare makes playback start at the resume point instead of at 0.
            if (tile.position > 0) created.seekTo(tile.position);
            created.prepare();
            // A tile saved as paused loads but does not start playing.
            created.setPlayWhenReady(!tile.paused);
            tile.updateTitle();
        } catch (Exception failure) {
            // Any setup exception releases whatever was created and leaves the tile showing an
            // error message.
            tile.release();
            tile.message.setText("Não foi possível abrir este conteúdo. Escolha outro título "
                    + "ou tente novamente em •••.");
            tile.message.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets code that holds only a Context apply the multi-view audio setup; it does nothing for
     * any other context.
     */
    public static void configurePlayer(Context context, ExoPlayer player) {
        if (context instanceof MultiViewActivity) {
            ((MultiViewActivity) context).configure(player);
        }
    }

    /**
     * Other contexts get the given control back unchanged. Here buffering is bounded to 6 to 20
     * seconds, starts after 1 second or 2 seconds after a rebuffer, targets 8 MiB and keeps no
     * back buffer.
     */
    public static LoadControl loadControl(Context context, LoadControl existing) {
        if (!(context instanceof MultiViewActivity)) return existing;
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(6_000, 20_000, 1_000, 2_000)
                .setTargetBufferBytes(8 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(0, false)
                .build();
    }

    /**
     * Players that belong to no tile are muted and not registered. Otherwise the tile registers a
     * callback with the state that enables audio only on the selected tile.
     */
    private void configure(ExoPlayer player) {
        int index = -1;
        for (Tile tile : tiles) if (tile != null && tile.player == player) index = tile.index;
        if (index < 0) {
            player.setVolume(0f);
            return;
        }
        player.setAudioAttributes(AudioAttributes.DEFAULT, false);
        player.setHandleAudioBecomingNoisy(true);
        player.setVolume(0f);
        int active = index;
        state.attach(active, on -> {
            // The callback ignores calls once the tile has moved to another player.
            if (tiles[active].player != player) return;
            // Muting before toggling the audio track means the only sound after the switch comes
            // from setting the duck volume on the enabled tile.
            player.setVolume(0f);
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !on)
                    .build());
            if (on) player.setVolume(duck);
        });
        // A player created while in the background is kept from starting.
        if (!foreground) player.setPlayWhenReady(false);
        drawAudio();
    }

    /**
     * The accounts are collected on the main thread, one client per account key, with later tiles
     * replacing earlier ones. The network reads then run on a worker thread.
     */
    private void checkAccess(boolean immediate) {
        if (!foreground || closed || pollBusy) return;
        pollBusy = true;
        int epoch = pollEpoch;
        Map<String, ApiClient> accounts = new HashMap<>();
        for (Tile tile : tiles) {
            if (tile.api != null && tile.api.session != null) {
                accounts.put(accountKey(tile.api), tile.api.snapshot());
            }
        }
        io.execute(() -> {
            try {
                JSONObject data = base.profiles();
                JSONArray profileData = data.optJSONArray("profiles");
                Map<String, ConnectionAllowance> freshLimits = new HashMap<>();
                for (Map.Entry<String, ApiClient> account : accounts.entrySet()) {
                    try {
                        // If reading one account fails, only that account's limit is skipped for
                        // this round.
                        freshLimits.put(account.getKey(), readAllowance(account.getValue()));
                    } catch (Exception ignored) {
                    }
                }
                main.post(() -> {
                    if (!alive() || !foreground || epoch != pollEpoch) return;
                    pollBusy = false;
                    profiles = profileData == null ? new JSONArray() : profileData;
                    for (Tile tile : tiles) {
                        // Tiles without a reserved profile are not checked.
                        if (tile.profile <= 0) continue;
                        JSONObject current = null;
                        for (int i = 0; i < profiles.length(); i++) {
                            JSONObject profile = profiles.optJSONObject(i);
                            if (profile != null && profile.optInt("id") == tile.profile) {
                                current = profile;
                                break;
                            }
                        }
                        // A profile that is missing, unavailable or at a new revision closes the
                        // tile and drops its cached client, so the next login fetches a fresh
                        // session.
                        if (current == null || !current.optBoolean("available")
                                || current.optInt("revision") != tile.revision) {
                            tile.loadGeneration++;
                            clients.remove(tile.profile);
                            fail(tile, "Este acesso foi alterado ou não está mais disponível. "
                                    + "Escolha um acesso liberado.");
                        }
                    }
                    for (Map.Entry<String, ConnectionAllowance> limit : freshLimits.entrySet()) {
                        applyAllowance(limit.getKey(), limit.getValue());
                    }
                    JSONObject config = data.optJSONObject("config");
                    // When the server demands a newer build, every tile is released, audio is
                    // dropped and a non-cancellable dialog is shown. The return stops the poll
                    // from being rescheduled.
                    if (config != null && config.optInt("min_version_code") > BuildInfo.code(this)) {
                        for (Tile tile : tiles) tile.release();
                        state.focus(false);
                        show(new PremiumDialogs.Builder(this)
                                .setTitle("Atualização necessária")
                                .setMessage("Instale a nova versão para continuar.")
                                .setCancelable(false)
                                .setPositiveButton("Atualizar", (dialog, which) -> {
                                    ApkUpdater.start(this, config, true);
                                    finish();
                                })
                                .setNegativeButton("Voltar", (dialog, which) -> finish())
                                .create());
                        return;
                    }
                    // Any pending poll is removed before re-posting, so at most one poll is ever
                    // queued.
                    main.removeCallbacks(poll);
                    main.postDelayed(poll, 60_000L);
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!alive() || !foreground || epoch != pollEpoch) return;
                    pollBusy = false;
                    main.removeCallbacks(poll);
                    main.postDelayed(poll, 30_000L);
                });
            }
        });
    }

    /**
     * Incrementing pollEpoch here makes replies requested before the last pause stale. Every tile
     * with content is restarted, then the tick and an immediate access check begin.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (base == null || base.session == null || closed) return;
        foreground = true;
        pollEpoch++;
        state.foreground(true);
        int focus = audio == null ? AudioManager.AUDIOFOCUS_REQUEST_FAILED
                : audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        state.focus(focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        for (Tile tile : tiles) if (tile != null && tile.item != null) start(tile);
        main.removeCallbacks(tick);
        main.post(tick);
        checkAccess(true);
    }

    /**
     * Releases every player and cancels every pending reply. Tiles that were still logging in,
     * with a profile but no client, give up their reservation; bound tiles keep their client and
     * item so onResume can restart them.
     */
    @Override
    public void onPause() {
        foreground = false;
        pollEpoch++;
        pollBusy = false;
        checking = false;
        state.foreground(false);
        state.focus(false);
        main.removeCallbacks(poll);
        main.removeCallbacks(tick);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        for (Tile tile : tiles) {
            if (tile == null) continue;
            tile.loadGeneration++;
            tile.loading = false;
            tile.release();
            if (tile.api == null && tile.profile >= 0) {
                state.clear(tile.index);
                tile.profile = -1;
            }
        }
        if (audio != null) audio.abandonAudioFocus(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Setting closed first makes alive return false for any callback that is still running.
        closed = true;
        main.removeCallbacksAndMessages(null);
        for (Tile tile : tiles) if (tile != null) tile.release();
        clients.clear();
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * The first Back press collapses an enlarged tile and returns focus to it; otherwise a
     * confirmation dialog is shown before leaving.
     */
    @Override
    public void onBackPressed() {
        if (expanded >= 0) {
            int previous = expanded;
            expanded = -1;
            layout();
            tiles[previous].activate.requestFocus();
            return;
        }
        actions("Sair das multitelas?",
                "As telas serão fechadas. Filmes e episódios guardam sua posição.",
                Arrays.asList(
                        new MultiViewBrowser.Action("Voltar ao player",
                                "Retorna ao conteúdo que abriu as multitelas", this::finish),
                        new MultiViewBrowser.Action("Continuar assistindo",
                                "Mantém a grade aberta", () -> {
                        })));
    }

    /**
     * Saves every tile's position first so originPosition is current, then returns the origin item
     * and its position as the result.
     */
    @Override
    public void finish() {
        if (base != null && base.session != null) {
            for (Tile tile : tiles) if (tile != null) rememberPosition(tile);
            Intent result = new Intent();
            result.putExtra("origin_kind", originKind);
            result.putExtra("origin_id", originId);
            result.putExtra("position", originPosition);
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public void onAudioFocusChange(int change) {
        // Focus changes that arrive while in the background are ignored.
        if (!foreground) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            // Regaining focus restores full volume and resumes only players the user did not
            // pause.
            duck = 1f;
            state.focus(true);
            for (Tile tile : tiles) {
                if (tile != null && tile.player != null && !tile.paused) tile.player.play();
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Stored for configure's callback, which uses duck as the volume when it switches a
            // tile's audio on.
            duck = .2f;
            state.focus(true);
        } else {
            // Any other loss pauses all players without touching their paused flags, so a later
            // focus gain resumes the same ones.
            state.focus(false);
            for (Tile tile : tiles) if (tile != null && tile.player != null) tile.player.pause();
        }
    }
}
