/*
 * Runs one emulated game, from checking the ROM path given in the launch intent to shutting the
 * engine down. onCreate stacks the picture, a touch overlay and a pause button that hides itself,
 * then starts a daemon core thread that creates, drives, saves and closes the Engine. The UI
 * thread and the core thread share volatile flags: the pause conditions plus save and reset
 * requests. wake() notifies the signal monitor so that a waiting core thread checks those flags
 * again. Key, joystick and touch input collect in RetroInput, which the core reads once per frame,
 * and any fatal error replaces the whole screen through fatal().
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class RetroGameActivity extends Activity implements InputManager.InputDeviceListener {
    /**
     * Contract the core loop relies on. A negative frame() result ends the game, 1 means argb
     * holds a new image, and any other value counts toward the blank-frame limit. audio() returns
     * how many samples it filled, save() reports success, and fps() paces the loop only within 20
     * to 240.
     */
    interface Engine {
        /**
         * Pixels are read back with a row stride of 1024, so the 786432-int buffer in runGame
         * holds 768 such rows.
         */
        int frame(int[] argb);

        int audio(short[] pcm);

        void input(int mask);

        void analog(int[] buttons, int[] pointer);

        void reset();

        boolean save();

        int width();

        int height();

        float aspect();

        int rate();

        double fps();

        void close();
    }

    // When set, replaces the built-in RetroEngine.
    interface Factory {
        Engine open(Context context, RetroRepository.Game game, File rom)
                throws Exception;
    }

    /**
     * When non-null, runGame builds its engine through this instead of constructing RetroEngine.
     */
    static Factory testFactory;

    final RetroInput input = new RetroInput();
    /**
     * Monitor the core thread waits on while paused; wake() notifies it.
     */
    final Object signal = new Object();
    final Handler ui = new Handler(Looper.getMainLooper());
    RetroRepository.Game game;
    File rom;
    Screen screen;
    RetroTouch touch;
    Button pause;
    Dialog menu;
    InputManager devices;
    AudioManager manager;
    volatile AudioTrack audio;
    Thread thread;
    volatile boolean running = true;
    volatile boolean resumed = false;
    volatile boolean menuPaused = false;
    volatile boolean windowFocused = true;
    volatile boolean saveRequested = false;
    volatile boolean manualSave = false;
    volatile boolean resetRequested = false;
    volatile boolean audioFocus = true;
    /**
     * Read and written only on the UI thread, so it is not volatile.
     */
    boolean destroyed;

    final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int change) {
            // Any change other than a full gain pauses the core.
            audioFocus = change == AudioManager.AUDIOFOCUS_GAIN;
            // Held buttons are dropped so nothing stays pressed when play resumes, and wake lets a
            // waiting core see the new focus state.
            input.clear();
            wake();
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        RetroUi.fullscreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Intent extras are untrusted: the ROM must resolve to a file
            // under the private ROM root.
            game = new RetroRepository.Game(new JSONObject(getIntent().getStringExtra("game")));
            // Canonical paths resolve ".." and symbolic links before the prefix test, and the
            // appended separator stops a sibling directory such as "roms-x" from passing as inside
            // the root.
            File root = new File(getFilesDir(), "retro/roms").getCanonicalFile();
            rom = new File(getIntent().getStringExtra("rom")).getCanonicalFile();
            if (!rom.getPath().startsWith(root.getPath() + File.separator) || !rom.isFile()) {
                throw new IOException("O arquivo do jogo não foi encontrado.");
            }
        } catch (Exception e) {
            // The method returns before any view or the core thread exists, and with running false
            // the Back key simply finishes the activity.
            running = false;
            fatal("Volte ao catálogo e abra o jogo novamente.");
            return;
        }
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(0xFF000000);
        screen = new Screen(this);
        layout.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        touch = new RetroTouch(this, input);
        // Touch controls default to hidden on TVs.
        SharedPreferences prefs = getSharedPreferences("five-retro-controls", MODE_PRIVATE);
        touch.setVisibility(prefs.getBoolean("touch", !YouTubeDevice.television(this))
                ? View.VISIBLE : View.GONE);
        layout.addView(touch, new FrameLayout.LayoutParams(-1, -1));

        // Only for this category does the overlay forward pointer positions, which pointerAt maps
        // into the drawn image.
        if ("nds".equals(game.category)) {
            touch.pointer = new RetroTouch.Pointer() {
                public void update(float x, float y, boolean down) {
                    screen.pointerAt(x, y, down);
                }
            };
        }
        pause = RetroUi.button(this, "Ⅱ Pausa", new View.OnClickListener() {
            public void onClick(View v) {
                showMenu();
            }
        });
        // Wraps its content in width, is 42 dp tall and is pinned to the top-right corner.
        FrameLayout.LayoutParams pauseLp = new FrameLayout.LayoutParams(-2, RetroUi.dp(this, 42), Gravity.TOP | Gravity.RIGHT);
        pauseLp.setMargins(12, 12, 12, 0);
        layout.addView(pause, pauseLp);
        setContentView(layout);
        // Tapping the screen only reveals the pause button; the screen never
        // takes key focus.
        screen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPauseButton();
            }
        });
        screen.setFocusable(false);

        devices = (InputManager) getSystemService(INPUT_SERVICE);
        if (devices != null) {
            // Device callbacks arrive on the main thread through the ui handler.
            devices.registerInputDeviceListener(this, ui);
        }
        manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Shows the button now and schedules the 4-second auto-hide.
        showPauseButton();
        thread = new Thread(new Runnable() {
            public void run() {
                runGame();
            }
        }, "rennoZo-Retro-Core");
        // As a daemon thread, the core cannot keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    void wake() {
        // Wakes a core thread blocked in the paused branch of runGame; without a wake it only
        // rechecks every 100 ms.
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    boolean paused() {
        // Any one of the four conditions holds the core. For example, an open menu pauses play
        // even while the activity is resumed and focused.
        return !resumed || menuPaused || !windowFocused || !audioFocus;
    }

    void silence() {
        // audio is read once into a local because the core thread may set it to null and release
        // the track at any moment. Pausing and flushing together throws away queued samples so no
        // stale sound plays on resume.
        AudioTrack current = audio;
        if (current != null) {
            try {
                current.pause();
                current.flush();
            } catch (IllegalStateException ignored) {
                // The core thread may already have released the track.
            }
        }
    }

    void showPauseButton() {
        if (pause == null) {
            return;
        }
        // Removing the pending hide first means repeated taps restart the 4-second timer instead
        // of stacking several hides.
        ui.removeCallbacks(hidePause);
        pause.setVisibility(View.VISIBLE);
        ui.postDelayed(hidePause, 4000L);
    }

    final Runnable hidePause = new Runnable() {
        public void run() {
            // The button stays visible while the menu holds the game paused.
            if (!destroyed && !menuPaused && pause != null) {
                pause.setVisibility(View.GONE);
            }
        }
    };

    void showMenu() {
        // Blocks a second menu while one is open, and does nothing after a failed start or after
        // destroy.
        if (menu != null || game == null || destroyed) {
            return;
        }
        menuPaused = true;
        input.clear();
        // The core thread performs this autosave on its next pass, even while paused, because it
        // checks saveRequested before the hold branch.
        saveRequested = true;
        silence();
        wake();
        showPauseButton();
        // The handler's which values match the positions of these entries, so reordering the array
        // changes what each entry does.
        RetroMenu.Action[] actions = new RetroMenu.Action[] {
                new RetroMenu.Action("Continuar", "Voltar à partida", 0),
                new RetroMenu.Action("Salvar progresso", "Guardar o ponto atual", 3),
                new RetroMenu.Action(touch.getVisibility() == View.VISIBLE
                        ? "Ocultar controle por toque" : "Mostrar controle por toque",
                        "Ajustar os botões na tela", 4),
                new RetroMenu.Action("Configurar controle", "Mapear e testar os botões", 2),
                new RetroMenu.Action("Reiniciar jogo", "Começar a partida do início", 5),
                new RetroMenu.Action("Sair para os games", "Retornar ao catálogo", 6)
        };
        final RetroMenu dialog = new RetroMenu(this, "GAMES RETRÔ · JOGO PAUSADO", game.name,
                "Sua partida continua de onde parou", actions, false,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            saveRequested = true;
                            manualSave = true;
                            wake();
                        } else if (which == 2) {
                            // The preference saved here is the one onCreate reads to set the
                            // overlay's initial visibility.
                            boolean show = touch.getVisibility() != View.VISIBLE;
                            touch.setVisibility(show ? View.VISIBLE : View.GONE);
                            getSharedPreferences("five-retro-controls", MODE_PRIVATE).edit()
                                    .putBoolean("touch", show).apply();
                            // Release any buttons still held through the touch overlay.
                            input.source("touch", 0);
                        } else if (which == 3) {
                            startActivity(new Intent(RetroGameActivity.this, RetroControlsActivity.class));
                        } else if (which == 4) {
                            confirmReset();
                        } else if (which == 5) {
                            // Ending the loop makes the core's finally block save and close the
                            // engine on its own thread.
                            stopGame();
                            finish();
                        }
                    }
                });
        menu = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // confirmReset replaces menu with its own dialog, so a stale dismissal here must
                // neither clear that reference nor unpause the core.
                if (menu != dialog) {
                    return;
                }
                menu = null;
                // After destroy or a stopped core there is nothing to resume.
                if (!destroyed && running) {
                    menuPaused = false;
                    input.clear();
                    wake();
                    showPauseButton();
                }
            }
        });
        dialog.show();
    }

    void confirmReset() {
        // Keeps the core held while the confirmation is on screen, since menu now points at this
        // dialog.
        menuPaused = true;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Reiniciar o jogo?")
                .setMessage("O jogo voltará ao início. O progresso salvo será substituído quando você salvar novamente.")
                .setPositiveButton("Reiniciar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The core applies the reset on its next pass; that check comes before the
                        // hold branch, so it runs even while paused.
                        resetRequested = true;
                        wake();
                    }
                }).setNegativeButton("Cancelar", null).create();
        menu = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // Both Reiniciar and Cancelar end here, so play resumes either way.
                menu = null;
                menuPaused = false;
                wake();
            }
        });
        dialog.show();
        RetroUi.focus(dialog);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Back, menu and the gamepad mode key are never passed to the core;
        // they open the pause menu instead.
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU
                || key == KeyEvent.KEYCODE_BUTTON_MODE) {
            // Only the release acts, so one press opens one menu; the matching down event is still
            // consumed.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (game != null && running) {
                    showMenu();
                } else {
                    finish();
                }
            }
            return true;
        }
        // While paused, mapped keys fall through to normal dispatch so dialogs and focus
        // navigation receive them.
        if (!paused()) {
            int bit = RetroControls.key(this, event);
            if (bit >= 0) {
                // Every device and key code gets its own source name; ACTION_UP writes 0 for that
                // source, and any other action writes the mapped bit.
                input.source("device:" + event.getDeviceId() + ":key:" + event.getKeyCode(),
                        event.getAction() == KeyEvent.ACTION_UP ? 0 : RetroInput.bit(bit));
                // Holding START and SELECT together opens the pause menu.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (input.mask() & (RetroInput.bit(RetroInput.START) | RetroInput.bit(RetroInput.SELECT)))
                        == (RetroInput.bit(RetroInput.START) | RetroInput.bit(RetroInput.SELECT))) {
                    // Clearing stops START and SELECT from still reading as held once the menu
                    // closes.
                    input.clear();
                    showMenu();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!paused() && RetroControls.joystick(event)) {
            // The joystick's digital directions form one source per device, replaced on every
            // motion event.
            input.source("device:" + event.getDeviceId() + ":axes", RetroControls.motion(this, event));
            float rx = event.getAxisValue(MotionEvent.AXIS_Z);
            float ry = event.getAxisValue(MotionEvent.AXIS_RZ);
            // The right stick is read from Z/RZ first and falls back to RX/RY only where those
            // read exactly zero, covering controllers that report it on either axis pair.
            if (rx == 0f) {
                rx = event.getAxisValue(MotionEvent.AXIS_RX);
            }
            if (ry == 0f) {
                ry = event.getAxisValue(MotionEvent.AXIS_RY);
            }
            // Analog state is tracked per device.
            input.stick(event.getDeviceId(), event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y), rx, ry);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    public void onInputDeviceAdded(int id) {
    }

    public void onInputDeviceChanged(int id) {
        // A changed device is treated like a removed one: its held buttons and stick state are
        // dropped.
        input.disconnect(id);
    }

    public void onInputDeviceRemoved(int id) {
        input.disconnect(id);
        // Brings the pause button back when a controller goes away.
        showPauseButton();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the Back-key path in dispatchKeyEvent.
        if (game != null && running) {
            showMenu();
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        windowFocused = focused;
        // Losing focus to an overlay or dialog pauses through windowFocused and cuts held input
        // and sound at once.
        if (!focused) {
            input.clear();
            silence();
        }
        wake();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (manager != null) {
            // Play resumes only when focus is granted. Without an AudioManager, audioFocus keeps
            // its previous value, which starts out true.
            audioFocus = manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        wake();
    }

    @Override
    protected void onPause() {
        resumed = false;
        input.clear();
        // Requests a save that the core performs before it parks in the hold branch.
        saveRequested = true;
        silence();
        if (manager != null) {
            manager.abandonAudioFocus(focusListener);
        }
        wake();
        super.onPause();
    }

    void stopGame() {
        // Clearing running ends the core loop, and the wake lets a waiting core exit at once
        // instead of after its 100 ms timeout.
        running = false;
        input.clear();
        silence();
        wake();
    }

    @Override
    protected void onDestroy() {
        // Set first, so hidePause, fatal and the save toast all see it and do nothing.
        destroyed = true;
        stopGame();
        if (devices != null) {
            devices.unregisterInputDeviceListener(this);
        }
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
        // Drops any pending auto-hide, error screen or toast posted to the main looper.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    void fatal(final String message) {
        // Posted because the core thread calls this too, and views may only change on the UI
        // thread. The error layout replaces the whole content view.
        ui.post(new Runnable() {
            public void run() {
                if (!isFinishing() && !destroyed) {
                    LinearLayout error = new LinearLayout(RetroGameActivity.this);
                    error.setOrientation(LinearLayout.VERTICAL);
                    int pad = RetroUi.dp(RetroGameActivity.this, 30);
                    error.setPadding(pad, pad, pad, pad);
                    error.setBackgroundColor(0xFF090F1C);
                    error.addView(RetroUi.text(RetroGameActivity.this, "Não foi possível iniciar o jogo",
                            22, 0xFFF5F7FF));
                    error.addView(RetroUi.text(RetroGameActivity.this, message, 16, 0xFFA8B5CD));
                    Button back = RetroUi.button(RetroGameActivity.this, "Voltar aos games",
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    stopGame();
                                    finish();
                                }
                            });
                    error.addView(back);
                    setContentView(error);
                    back.requestFocus();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    AudioTrack createAudio(int rate) {
        try {
            // A non-positive minimum buffer means the format is unsupported.
            int minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) {
                return null;
            }
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, 16384), AudioTrack.MODE_STREAM);
            // A track that failed to initialise is released at once, not kept.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                return track;
            }
            track.release();
        } catch (RuntimeException ignored) {
            // Audio remains optional. Video and autosave must keep working
            // when a device refuses the stream.
        }
        return null;
    }

    void runGame() {
        Engine emulator = null;
        // The lock is held for the whole run, close included, so a second core thread in this
        // process blocks until this engine is closed.
        synchronized (RetroEngine.CORE_LOCK) {
            try {
                // Checked after taking the lock, because the activity may have stopped while this
                // thread waited for it.
                if (!running) {
                    return;
                }
                emulator = testFactory == null ? new RetroEngine(this, game, rom)
                        : testFactory.open(this, game, rom);
                // Checked again after construction; if the game was stopped meanwhile, the finally
                // block saves and closes the new engine.
                if (running) {
                    int[] frame = new int[786432];
                    // 16384 shorts hold 8192 stereo sample pairs per frame.
                    short[] sound = new short[16384];
                    audio = createAudio(emulator.rate());
                    long deadline = System.nanoTime();
                    long nextSave = System.nanoTime();
                    // idle means the track is paused and must be played again before the next
                    // write. It starts true, so the first running frame starts the audio.
                    boolean idle = true;
                    int blankFrames = 0;
                    while (running) {
                        boolean hold = paused();
                        if (saveRequested) {
                            saveRequested = false;
                            // Releases all buttons before the engine saves.
                            emulator.input(0);
                            final boolean saved = emulator.save();
                            // Only a save from the menu shows a toast, posted to the UI thread;
                            // autosaves stay silent.
                            if (manualSave) {
                                manualSave = false;
                                ui.post(new Runnable() {
                                    public void run() {
                                        if (!destroyed) {
                                            Toast.makeText(RetroGameActivity.this, saved
                                                    ? "Progresso salvo"
                                                    : "Este emulador não conseguiu salvar o estado agora.",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                        if (resetRequested) {
                            resetRequested = false;
                            emulator.input(0);
                            emulator.reset();
                        }
                        if (hold) {
                            // Only the first paused pass releases input and silences the track;
                            // later passes just wait.
                            if (!idle) {
                                emulator.input(0);
                                silence();
                            }
                            synchronized (signal) {
                                if (running) {
                                    // The timed wait lets the loop recheck the flags even if no
                                    // wake arrives.
                                    signal.wait(100L);
                                }
                            }
                            idle = true;
                            // Resetting the deadline stops the first frame after a pause from
                            // seeing a large negative wait.
                            deadline = System.nanoTime();
                            continue;
                        }
                        AudioTrack output = audio;
                        if (idle && output != null) {
                            try {
                                output.play();
                            } catch (IllegalStateException ignored) {
                            }
                        }
                        idle = false;
                        emulator.input(input.mask());
                        emulator.analog(input.analog(), input.pointer());
                        int state = emulator.frame(frame);
                        // A negative state reaches the catch block and is shown as an error
                        // screen.
                        if (state < 0) {
                            throw new IOException("O jogo foi encerrado pelo emulador.");
                        }
                        if (state == 1) {
                            screen.frame(frame, emulator.width(), emulator.height(), emulator.aspect());
                            blankFrames = 0;
                        } else if (++blankFrames > 1200) {
                            throw new IOException("O emulador não enviou uma imagem. Volte e tente outro jogo.");
                        }
                        int filled = emulator.audio(sound);
                        if (output != null && filled > 0) {
                            int sent = 0;
                            // Stops writing once paused, so audio is not pushed after silence()
                            // has flushed the track.
                            while (sent < filled && running && !paused()) {
                                int write;
                                // On API 23 and later, writes do not block: 0 means the buffer is
                                // full, so the loop sleeps 2 ms and retries. A negative error code
                                // drops the rest of this chunk.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    write = output.write(sound, sent, filled - sent,
                                            AudioTrack.WRITE_NON_BLOCKING);
                                } else {
                                    write = output.write(sound, sent, filled - sent);
                                }
                                if (write < 0) {
                                    break;
                                }
                                if (write == 0) {
                                    Thread.sleep(2L);
                                    continue;
                                }
                                sent += write;
                            }
                        }
                        // Autosaves every 60 seconds. nanoTime also counts paused time, so the
                        // first frame after a long pause saves right away.
                        if (System.nanoTime() - nextSave > 60L * 1000000000L) {
                            emulator.save();
                            nextSave = System.nanoTime();
                        }
                        double cadence = emulator.fps();
                        // The deadline moves forward one frame period, so a late frame is made up
                        // by shorter sleeps after it. A rate of 50 gives 20,000,000 ns, and a rate
                        // outside 20 to 240 falls back to 16,666,667 ns, which is 60 Hz.
                        deadline += cadence >= 20d && cadence <= 240d
                                ? (long) (1000000000d / cadence) : 16666667L;
                        long wait = deadline - System.nanoTime();
                        if (wait > 0) {
                            // The wait is split into whole milliseconds and the nanosecond
                            // remainder that Thread.sleep accepts.
                            Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                        } else if (wait < -100000000L) {
                            // A long pause or process stall must not cause the
                            // emulator to run flat-out to consume lost time.
                            deadline = System.nanoTime();
                        }
                    }
                }
            } catch (Throwable error) {
                // Catching Throwable also covers OutOfMemoryError and interruption, and each is
                // turned into a message on the error screen.
                running = false;
                fatal(error instanceof OutOfMemoryError ? "O aparelho ficou sem memória para este jogo."
                        : error.getMessage() == null ? "Confira se este jogo é compatível com o aparelho."
                        : error.getMessage());
            } finally {
                AudioTrack output = audio;
                // audio is cleared before release, so later silence() calls find nothing. A call
                // already holding the track is covered by its ignored IllegalStateException.
                audio = null;
                if (output != null) {
                    try {
                        output.pause();
                        output.flush();
                        output.release();
                    } catch (RuntimeException ignored) {
                    }
                }
                if (emulator != null) {
                    // Save and close on the core thread that owns the engine.
                    try {
                        emulator.input(0);
                        emulator.save();
                    } catch (Throwable ignored) {
                    }
                    try {
                        emulator.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    final class Screen extends View {
        /**
         * Guards image, aspect and dest, which the core thread writes in frame() and the UI thread
         * uses in onDraw and pointerAt.
         */
        final Object frameLock = new Object();
        Bitmap image;
        float aspect = 4f / 3f;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        final RectF dest = new RectF();

        Screen(Context context) {
            super(context);
            setClickable(true);
            paint.setColor(-1);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(RetroUi.dp(context, 18));
        }

        void frame(int[] pixels, int width, int height, float nativeAspect) {
            synchronized (frameLock) {
                // A new bitmap is allocated only when the core's output size changes.
                if (image == null || image.getWidth() != width || image.getHeight() != height) {
                    image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                // The stride of 1024 matches the engine buffer, so width must not exceed 1024.
                image.setPixels(pixels, 0, 1024, 0, 0, width, height);
                // A non-positive aspect from the engine falls back to the pixel ratio; 256 by 224
                // gives about 1.143.
                aspect = nativeAspect > 0f ? nativeAspect : (float) width / (float) height;
            }
            // Safe to call from the core thread, and schedules a redraw on the next animation
            // frame.
            postInvalidateOnAnimation();
        }

        void pointerAt(float x, float y, boolean touching) {
            // Maps a view position in the drawn image onto -32767..32767 on each axis. With
            // dest.left at 100 and a width of 800, x = 500 gives 400 * 65534 / 800 - 32767 = 0.
            // dest is empty until the first draw, so earlier touches are ignored.
            synchronized (frameLock) {
                if (dest.width() > 0 && dest.height() > 0) {
                    int rawX = Math.round((x - dest.left) * 65534f / dest.width() - 32767f);
                    int rawY = Math.round((y - dest.top) * 65534f / dest.height() - 32767f);
                    // Touches outside the drawn image are reported as not pressed.
                    input.pointer(rawX, rawY, touching && dest.contains(x, y));
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (game != null && "nds".equals(game.category)) {
                // For this category the screen itself is the pointer; every event except UP and
                // CANCEL reports a press.
                pointerAt(event.getX(), event.getY(), event.getActionMasked()
                        != MotionEvent.ACTION_UP && event.getActionMasked()
                        != MotionEvent.ACTION_CANCEL);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap still counts as a click, so it shows the pause button as on other
                    // screens.
                    performClick();
                }
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFF000000);
            synchronized (frameLock) {
                if (image == null) {
                    canvas.drawText("Iniciando o jogo…", getWidth() / 2f, getHeight() / 2f, paint);
                    return;
                }
                // Fits the image in the view at its aspect ratio and centres it. In a 1920 by 1080
                // view at 4/3, 1920 / 1.333 = 1440 is taller than 1080, so the height is 1080, the
                // width 1440 and dest spans 240 to 1680. pointerAt reads the same dest.
                float height = Math.min(getHeight(), getWidth() / aspect);
                float width = aspect * height;
                dest.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                        (getWidth() + width) / 2f, (getHeight() + height) / 2f);
                canvas.drawBitmap(image, null, dest, paint);
            }
        }
    }
}
