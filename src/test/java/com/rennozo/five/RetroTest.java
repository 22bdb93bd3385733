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
    @Test public void catalogueFromAjustesListsSearchesFavouritesAndStartsAGame() throws Exception {
        MainActivity main = AccessTest.start();
        Screens.shell(main);
        Screens.press(main, "Ajustes");
        Screens.press(main, "Games Retrô");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RetroCatalogActivity.class.getName(), open.getComponent().getClassName());
        RetroCatalogActivity catalogue = Robolectric.buildActivity(RetroCatalogActivity.class, open).setup().get();
        Host.settle(1500);
        String text = Screens.text(catalogue);
        assertTrue(text, text.contains("Sonic Wings 2 · Neo Geo") && !text.contains("Broken entry"));
        Screens.fields(catalogue.getWindow().getDecorView()).get(0).setText("wings");
        Screens.press(catalogue, "Favoritar");
        Screens.press(catalogue, "★ Favoritos");
        assertTrue(Screens.text(catalogue).contains("★ Sonic Wings 2"));
        Screens.press(catalogue, "★ Sonic Wings 2");
        Host.settle(1500);
        Intent game = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(RetroGameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getStringExtra("rom").endsWith("sonicwi2.zip"));
        Screens.press(catalogue, "Recentes");
        assertTrue(Screens.text(catalogue).contains("Sonic Wings 2"));
    }

    @Test public void aSavedMappingWinsOverTheDefaultAndRestaurarClearsIt() throws Exception {
        RetroControlsActivity controls = Robolectric.buildActivity(RetroControlsActivity.class).setup().get();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(RetroInput.A, RetroControls.key(controls, key));
        controls.getSharedPreferences("five-retro-controls", 0).edit().putInt("default:key:" + KeyEvent.KEYCODE_BUTTON_A, RetroInput.START).commit();
        assertEquals(RetroInput.START, RetroControls.key(controls, key));
        Screens.press(controls, "Restaurar");
        assertEquals(RetroInput.A, RetroControls.key(controls, key));
        assertEquals(-1, RetroControls.key(controls, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
    }
}
