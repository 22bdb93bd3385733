package com.rennozo.five;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.rennozo.five.stubs.Host;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The access screens against the refusing panel stand-in, and the shell behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AccessTest {
    @After public void close() { Screens.closeAll(); }

    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    static MainActivity start() throws Exception {
        Host.prepare(true);
        Screens.close(controller);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.settle(2000);
        return activity;
    }

    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : Host.text(dialog.getWindow().getDecorView());
    }

    @Test public void activationShowsMacAndCodeAndKeepsWaiting() throws Exception {
        MainActivity activity = start();
        Screens.press(activity, "Verificar agora");
        String text = Screens.text(activity);
        String key = activity.getSharedPreferences("five_device", 0).getString("device_key", "");
        assertTrue(text, key.matches("[0-9A-F]{8}") && text.contains("Código de ativação · " + key));
        assertTrue(text, text.contains("Aguardando seu acesso ser ativado no painel…"));
    }

    @Test public void loginShowsTheFormsMessageThenThePanelsRefusal() throws Exception {
        MainActivity activity = start();
        Screens.press(activity, "Entrar com usuário e senha");
        Screens.press(activity, "Entrar");
        assertTrue(Screens.text(activity).contains("Preencha usuário e senha."));
        List<EditText> fields = Screens.fields(activity.getWindow().getDecorView());
        fields.get(0).setText("maria");
        fields.get(1).setText("123456");
        Screens.press(activity, "Entrar");
        Host.settle(1500);
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Usuário ou senha não conferem com um acesso ativo neste painel."));
    }

    @Test public void pairingShowsQrAndCode() throws Exception {
        MainActivity activity = start();
        Screens.press(activity, "Entrar pelo celular");
        Host.settle(1500);
        assertTrue(dialog(), dialog().matches("(?s).*Confira no celular: [0-9A-F]{8}\n.*"));
        assertTrue(Host.panel().actions.contains("pair_create 200"));
    }

    @Test public void trialShowsTheRefusal() throws Exception {
        MainActivity activity = start();
        Screens.press(activity, "Experimentar grátis");
        Host.settle(2500);
        assertTrue(dialog(), dialog().contains("O teste grátis não está disponível para este aparelho."));
    }

    @Test public void homeBehindTheCheckShowsThePanelsTitlesAndChannels() throws Exception {
        MainActivity activity = start();
        Screens.shell(activity);
        String home = Screens.text(activity);
        assertTrue(home, home.contains("O Último Farol") && home.contains("Vale das Sombras"));
        Screens.press(activity, "Canais");
        Host.settle(1500);
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Rede Aurora"));
    }
}
