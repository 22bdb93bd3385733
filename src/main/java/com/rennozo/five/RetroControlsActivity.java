/*
 * Builds a landscape screen where a connected controller can be tested live or have one key
 * remapped, with both modes driven by fields shared between the click listeners and the key and
 * motion overrides. Clicking a "Mapear" button stores a logical button in learning; the next fresh
 * key press is saved to shared preferences under a device-plus-keycode key, and that key's release
 * is swallowed through capturedKey. Key and axis events are merged per source into a RetroInput,
 * and the combined mask is shown as button names. In test mode, Back or START plus SELECT ends the
 * test; outside it, mapped keys can close the screen, confirm, or be consumed.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Screen for testing controllers and remapping their buttons. */
public final class RetroControlsActivity extends Activity {
    /**
     * True while test mode is active; the click handlers keep it and a pending mapping from being
     * active at the same time.
     */
    boolean testing;
    /**
     * Logical button id waiting for a physical key to be pressed, or -1 when no mapping is
     * pending.
     */
    int learning = -1;
    /**
     * Keycode of the press that just completed a mapping, so its matching ACTION_UP can be
     * swallowed; -1 means nothing is pending.
     */
    int capturedKey = -1;
    /**
     * Collects one mask per input source and combines them into the mask shown and checked for
     * START plus SELECT.
     */
    RetroInput inputs = new RetroInput();
    TextView status;
    TextView pressed;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        RetroUi.fullscreen(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = RetroUi.dp(this, 20);
        page.setPadding(pad, pad, pad, pad);
        page.setBackgroundColor(0xff090f1c);
        scroll.addView(page);
        setContentView(scroll);

        Button back = RetroUi.button(this, "‹ Voltar aos games", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        page.addView(back);
        page.addView(RetroUi.button(this, "Testar controle", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testing = true;
                learning = -1;
                // Clearing drops buttons still held from before, so they neither show up nor
                // complete the START plus SELECT exit right away.
                inputs.clear();
                status.setText("Modo teste ativo. Pressione os botões e mova os direcionais. Voltar ou START + SELECT encerra o teste.");
            }
        }));
        page.addView(RetroUi.text(this, "Controles USB, Bluetooth e toque", 23, 0xfff5f7ff));
        status = RetroUi.text(this, "Conecte o controle e pressione um botão ou mova as setas para testar. Para ajustar um botão, escolha Mapear e pressione o botão do controle.", 15, 0xffa8b5cd);
        status.setPadding(0, pad / 2, 0, pad / 2);
        page.addView(status);
        pressed = RetroUi.text(this, "Aguardando controle…", 18, 0xffffd33d);
        pressed.setPadding(0, pad / 2, 0, pad / 2);
        page.addView(pressed);

        // Fourteen logical buttons are laid out four per row, giving rows of 4, 4, 4 and 2.
        int[] bits = new int[]{RetroInput.UP, RetroInput.DOWN, RetroInput.LEFT, RetroInput.RIGHT, RetroInput.A, RetroInput.B,
                RetroInput.X, RetroInput.Y, RetroInput.L, RetroInput.R, RetroInput.L2, RetroInput.R2, RetroInput.START, RetroInput.SELECT};
        LinearLayout row = null;
        for (int i = 0; i < bits.length; i++) {
            // A final copy is needed so that each anonymous listener captures its own button id.
            final int bit = bits[i];
            // A new row starts on the first button and whenever the current row already holds
            // four, for example at i = 4, 8 and 12.
            if (row == null || row.getChildCount() == 4) {
                row = new LinearLayout(this);
                page.addView(row, new LinearLayout.LayoutParams(-1, RetroUi.dp(this, 52)));
            }
            Button map = RetroUi.button(this, "Mapear " + RetroInput.name(bit), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    learning = bit;
                    testing = false;
                    // Clearing here ensures that stale held buttons are not shown while waiting
                    // for the key to map.
                    inputs.clear();
                    status.setText("Pressione agora o botão para “" + RetroInput.name(bit) + "”. Voltar cancela.");
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
            lp.setMargins(3, 3, 3, 3);
            row.addView(map, lp);
        }
        page.addView(RetroUi.button(this, "Restaurar mapeamento padrão", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preferences file name must match the one written in dispatchKeyEvent, or the
                // reset would miss the saved mappings.
                SharedPreferences prefs = getSharedPreferences("five-retro-controls", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // Only entries containing ":key:", the form written when a mapping is learned, are
                // removed. The editor collects the removals and commits them together on apply.
                for (String key : prefs.getAll().keySet()) {
                    if (key.contains(":key:")) {
                        edit.remove(key);
                    }
                }
                edit.apply();
                status.setText("Mapeamento padrão restaurado.");
            }
        }));
        page.addView(RetroUi.text(this, "No jogo: Voltar ou START + SELECT abre o menu de pausa. START e SELECT são os botões do próprio jogo. No celular, o controle por toque aparece automaticamente e aceita vários dedos ao mesmo tempo.", 14, 0xffa8b5cd));
        back.requestFocus();
    }

    void display(String name) {
        // A device with no name is labelled "Controle"; a mask of zero prints "solto" in place of
        // button names.
        StringBuilder line = new StringBuilder(name == null ? "Controle" : name).append(" · ");
        int mask = inputs.mask();
        if (mask == 0) {
            line.append("solto");
        }
        // Scans all 16 mask bits in index order, so a mask holding A and START lists their names
        // in bit order, each followed by a space.
        for (int bit = 0; bit < 16; bit++) {
            if ((mask & (1 << bit)) != 0) {
                line.append(RetroInput.name(bit)).append(' ');
            }
        }
        pressed.setText(line.toString());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The release of the key that just completed a mapping is consumed here. Otherwise it
        // would fall through to the handling below, where a release of B, for instance, would
        // close the screen.
        if (event.getKeyCode() == capturedKey && event.getAction() == KeyEvent.ACTION_UP) {
            capturedKey = -1;
            return true;
        }
        // Back is consumed on both down and up while testing or mapping, and acts only on release.
        // Without this, the down event could reach the default handling and close the screen.
        // Outside both modes, Back goes to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (testing) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    testing = false;
                    inputs.clear();
                    status.setText("Teste encerrado. Escolha um botão para ajustar ou volte aos games.");
                }
                return true;
            }
            if (learning >= 0) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    learning = -1;
                    status.setText("Ajuste cancelado.");
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // True only when the event's source includes every bit of SOURCE_GAMEPAD.
        boolean game = (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        // Repeat count 0 ignores auto-repeat. The value saved is the logical button, under a key
        // built from RetroControls.device, ":key:" and the keycode, so a mapping applies per
        // device string and keycode.
        if (learning >= 0 && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            getSharedPreferences("five-retro-controls", MODE_PRIVATE).edit()
                    .putInt(RetroControls.device(event.getDevice()) + ":key:" + event.getKeyCode(), learning)
                    .apply();
            status.setText(RetroInput.name(learning) + " configurado. Você pode testar abaixo ou mapear outro botão.");
            learning = -1;
            capturedKey = event.getKeyCode();
            return true;
        }
        // Negative when RetroControls.key maps the event to no button; such events go straight to
        // the default handling.
        int bit = RetroControls.key(this, event);
        if (bit >= 0) {
            // Each device and keycode pair is its own source, so two devices or keys holding the
            // same button stay independent. A release sets that source to 0, while a down or
            // repeat sets the button's bit.
            inputs.source("device:" + event.getDeviceId() + ":key:" + event.getKeyCode(),
                    event.getAction() == KeyEvent.ACTION_UP ? 0 : RetroInput.bit(bit));
            display(event.getDevice() == null ? null : event.getDevice().getName());
            if (testing) {
                // START + SELECT held together ends the test
                if ((inputs.mask() & (RetroInput.bit(RetroInput.START) | RetroInput.bit(RetroInput.SELECT)))
                        == (RetroInput.bit(RetroInput.START) | RetroInput.bit(RetroInput.SELECT))) {
                    testing = false;
                    inputs.clear();
                    status.setText("Teste encerrado. Escolha um botão para ajustar ou volte aos games.");
                }
                return true;
            }
            // Compares the raw keycode, and only for keys that RetroControls.key maps to a button;
            // the screen closes on release, and the down event is consumed as well.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                }
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
                return RetroUi.confirm(this, event);
            }
            // Gamepad keys outside the D-pad range from DPAD_UP to DPAD_CENTER are consumed so
            // they get no default handling, while D-pad keys still move focus between buttons.
            if (game && (event.getKeyCode() < KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() > KeyEvent.KEYCODE_DPAD_CENTER)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // All axes of one device share a single source, so each joystick event replaces that
        // device's previous axis mask.
        if (RetroControls.joystick(event)) {
            inputs.source("device:" + event.getDeviceId() + ":axes", RetroControls.motion(this, event));
            display(event.getDevice() == null ? null : event.getDevice().getName());
            if (testing) {
                // START + SELECT held together ends the test
                if ((inputs.mask() & (RetroInput.bit(RetroInput.START) | RetroInput.bit(RetroInput.SELECT)))
                        == (RetroInput.bit(RetroInput.START) | RetroInput.bit(RetroInput.SELECT))) {
                    testing = false;
                    inputs.clear();
                    status.setText("Teste encerrado. Escolha um botão para ajustar ou volte aos games.");
                }
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void onPause() {
        // Clearing on pause keeps buttons held when the screen was left from staying in the shown
        // mask afterwards.
        inputs.clear();
        super.onPause();
    }
}
