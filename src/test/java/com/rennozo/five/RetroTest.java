/*
 * Covers the retro games: catalogue() opens them from the TV Ajustes tab and builds
 * RetroCatalogActivity from the started intent. The tests check the list, search, favourites and
 * recents, the controller mappings kept in five-retro-controls, a game running on the bridge, and
 * remote downloads. In the play test, square() reads pixels from the game's screen image under its
 * frameLock to find a square's x and colour. key() and stick() send button holds and left-stick
 * moves, so movement is measured in pixels between frames. play() builds RetroGameActivity and
 * gives it window focus, and each controller a test builds is closed with Screens.close.
 */
package com.rennozo.five;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.rennozo.five.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class RetroTest {
    /** Opens Games Retrô from TV Ajustes, behind the licence check. */
    private static RetroCatalogActivity catalogue() throws Exception {
        MainActivity main = AccessTest.start();
        Screens.shell(main);
        Screens.press(main, "Ajustes");
        Screens.press(main, "Games Retrô");
        // The press only records the intent, so the catalogue is built from it and given 1.5
        // seconds to load.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RetroCatalogActivity.class.getName(), open.getComponent().getClassName());
        RetroCatalogActivity catalogue = Robolectric.buildActivity(RetroCatalogActivity.class, open).setup().get();
        Host.settle(1500);
        return catalogue;
    }

    @Test public void catalogueFromAjustesListsSearchesFavouritesAndStartsAGame() throws Exception {
        RetroCatalogActivity catalogue = catalogue();
        String text = Screens.text(catalogue);
        // Sonic Wings 2 is listed with its system after a middle dot, and the entry named Broken
        // entry is not listed.
        assertTrue(text, text.contains("Sonic Wings 2 · Neo Geo") && !text.contains("Broken entry"));
        // With the search narrowed to wings, Favoritar marks the game, and ★ Favoritos then lists
        // it as ★ Sonic Wings 2.
        Screens.fields(catalogue.getWindow().getDecorView()).get(0).setText("wings");
        Screens.press(catalogue, "Favoritar");
        Screens.press(catalogue, "★ Favoritos");
        assertTrue(Screens.text(catalogue).contains("★ Sonic Wings 2"));
        Screens.press(catalogue, "★ Sonic Wings 2");
        Host.settle(1500);
        Intent game = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(RetroGameActivity.class.getName(), game.getComponent().getClassName());
        // Starting a game passes the ROM path in the rom extra, ending with the game's zip name.
        assertTrue(game.getStringExtra("rom").endsWith("sonicwi2.zip"));
        Screens.press(catalogue, "Recentes");
        assertTrue(Screens.text(catalogue).contains("Sonic Wings 2"));
    }

    @Test public void aSavedMappingWinsOverTheDefaultAndRestaurarClearsIt() throws Exception {
        RetroControlsActivity controls = Robolectric.buildActivity(RetroControlsActivity.class).setup().get();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // With nothing saved, BUTTON_A maps to RetroInput.A.
        assertEquals(RetroInput.A, RetroControls.key(controls, key));
        // Saved mappings are keyed as default:key: plus the key code; this one makes BUTTON_A give
        // START.
        controls.getSharedPreferences("five-retro-controls", 0).edit().putInt("default:key:" + KeyEvent.KEYCODE_BUTTON_A, RetroInput.START).commit();
        assertEquals(RetroInput.START, RetroControls.key(controls, key));
        // Restaurar clears the saved key, so A returns; an unmapped key such as Q gives -1.
        Screens.press(controls, "Restaurar");
        assertEquals(RetroInput.A, RetroControls.key(controls, key));
        assertEquals(-1, RetroControls.key(controls, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
        // A mapping begun and then left for Testar controle: the next press is tested, not mapped.
        Screens.press(controls, "Mapear START");
        Screens.press(controls, "Testar controle");
        KeyEvent x = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        // X sent while testing still maps to RetroInput.X, so the pending START mapping did not
        // take it.
        controls.dispatchKeyEvent(x);
        assertEquals(RetroInput.X, RetroControls.key(controls, x));
    }

    /** The x of the square that the bridge stand-in draws on row 112, and its colour, once a frame shows. */
    private static int[] square(RetroGameActivity play) throws Exception {
        // Waits up to 100 times 50 ms for the first frame, then 150 ms more so the image reflects
        // recent input.
        for (int i = 0; i < 100 && play.screen.image == null; i++) Thread.sleep(50);
        Thread.sleep(150);
        // Holding frameLock keeps the frame from changing while row 112 is scanned.
        synchronized (play.screen.frameLock) {
            for (int x = 0; x < play.screen.image.getWidth(); x++) {
                int colour = play.screen.image.getPixel(x, 112);
                // A match is a pixel whose red, green and blue each have the top bit set, or one
                // of four fixed colours; the first match from the left gives x.
                if ((colour & 0x808080) == 0x808080 || colour == 0xFFFFD400 || colour == 0xFFE0303A || colour == 0xFF2E7CF6 || colour == 0xFF2BC46A) return new int[]{x, colour};
            }
        }
        throw new AssertionError("no square");
    }

    private static void key(RetroGameActivity play, int code, long millis) throws Exception {
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // The key is held for millis between down and up, so the distance moved grows with the
        // hold.
        Thread.sleep(millis);
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A gamepad's left stick, pushed along x. */
    private static void stick(RetroGameActivity play, float x) {
        android.view.MotionEvent.PointerProperties[] properties = {new android.view.MotionEvent.PointerProperties()};
        android.view.MotionEvent.PointerCoords[] coords = {new android.view.MotionEvent.PointerCoords()};
        coords[0].setAxisValue(android.view.MotionEvent.AXIS_X, x);
        // A single-pointer ACTION_MOVE from a joystick source with only AXIS_X set, where -1
        // pushes fully left and 0 centres the stick.
        play.onGenericMotionEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_JOYSTICK, 0));
    }

    private static org.robolectric.android.controller.ActivityController<RetroGameActivity> play(Intent game) {
        org.robolectric.android.controller.ActivityController<RetroGameActivity> controller = Robolectric.buildActivity(RetroGameActivity.class, game).setup();
        // onWindowFocusChanged(true) is called after setup, so the game sees itself focused before
        // any input.
        controller.get().onWindowFocusChanged(true);
        return controller;
    }

    @Test public void aGamePlaysOnTheBridgeAndItsMenuSavesResetsAndTheStateLoadsAgain() throws Exception {
        RetroCatalogActivity catalogue = catalogue();
        Screens.press(catalogue, "Sonic Wings 2");
        Host.settle(1500);
        Intent game = shadowOf(catalogue).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<RetroGameActivity> controller = play(game);
        RetroGameActivity play = controller.get();
        int[] start = square(play);
        // A fresh game draws the square at x 148.
        assertEquals(148, start[0]);
        key(play, KeyEvent.KEYCODE_DPAD_RIGHT, 300);
        int moved = square(play)[0];
        // Holding right for 300 ms must move it more than 10 px.
        assertTrue(moved + " after " + start[0], moved > start[0] + 10);
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // While A is held, the square takes the colour 0xFFFFD400.
        assertEquals(0xFFFFD400, square(play)[1]);
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        stick(play, -1f);
        Thread.sleep(300);
        stick(play, 0f);
        // The stick pushed left for 300 ms and then centred moves it more than 10 px back.
        assertTrue(square(play)[0] < moved - 10);

        Screens.press(play, "Ⅱ Pausa");
        Screens.press(play, "Salvar progresso");
        // A toast confirms the save; the loop waits up to 20 times 100 ms for it.
        for (int i = 0; i < 20 && !"Progresso salvo".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) Host.settle(100);
        assertEquals("Progresso salvo", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Screens.press(play, "Ⅱ Pausa");
        Screens.press(play, "Reiniciar jogo");
        // Reiniciar jogo asks for confirmation, and once confirmed the square is back at 148.
        Screens.confirm();
        Host.settle(300);
        assertEquals(148, square(play)[0]);

        key(play, KeyEvent.KEYCODE_DPAD_LEFT, 300);
        int left = square(play)[0];
        // Moving left from 148 ends below 138, away from both the start and the saved point, so
        // the value found after reopening can be told apart.
        assertTrue(left + "", left < 138);
        Screens.press(play, "Ⅱ Pausa");
        Screens.press(play, "Mostrar controle por toque");
        assertEquals(android.view.View.VISIBLE, play.touch.getVisibility());
        Screens.press(play, "Ⅱ Pausa");
        Screens.press(play, "Sair para os games");
        assertTrue(play.isFinishing());
        Screens.close(controller);
        controller = play(game);
        // Reopened from the same intent, the game shows the square where it was on leaving.
        assertEquals(left, square(controller.get())[0]);
        Screens.close(controller);
    }

    @Test public void aRemoteGameDownloadsAndOneOfAnotherSizeIsRefused() throws Exception {
        RetroCatalogActivity catalogue = catalogue();
        Screens.press(catalogue, "Corrida Noturna");
        Host.settle(1500);
        Intent game = shadowOf(catalogue).getNextStartedActivity();
        // Corrida Noturna downloads and starts with corrida.zip as its ROM.
        assertTrue(game.getStringExtra("rom").endsWith("corrida.zip"));
        Screens.press(catalogue, "Salto Duplo");
        Host.settle(1500);
        // Salto Duplo is refused with a dialog, because the size the server reports differs from
        // the catalogue's.
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("O tamanho informado pelo servidor não corresponde ao catálogo."));
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phoneSettingsOpenTheCatalogue() throws Exception {
        PhoneActivity phone = LiveTest.phone();
        Screens.press(phone, "Configurações");
        Screens.press(phone, "Games Retrô");
        // On the phone, Configurações leads to the same catalogue, started with the current
        // session token.
        assertEquals(Screens.token, Screens.started(phone, RetroCatalogActivity.class).getStringExtra("session_token"));
    }
}
