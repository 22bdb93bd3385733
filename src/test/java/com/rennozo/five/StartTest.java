package com.rennozo.five;

import static org.junit.Assert.assertTrue;

import com.rennozo.five.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartTest {
    @Test public void launcherShowsActivation() throws Exception {
        Host.prepare(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(2000);
        String text = Host.text(activity.getWindow().getDecorView());
        String mac = activity.getSharedPreferences("five_device", 0).getString("mac", "");
        assertTrue(text, text.contains("Ative seu acesso") && text.contains("Entrar com usuário e senha") && text.contains("Verificar agora"));
        // The MAC must be 02 followed by five colon-separated upper-case hex pairs, and must
        // appear on screen.
        assertTrue(text, mac.matches("02(:[0-9A-F]{2}){5}") && text.contains(mac));
    }
}
