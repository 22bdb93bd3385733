package com.rennozo.five;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rennozo.five.stubs.Host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The themes and the screens that are reached by name, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ThemeTest {
    @After public void close() { Screens.closeAll(); }

    /**
     * Picks the named theme from the Tema dialog in Ajustes, then switches back to Início so the
     * caller finds that theme's home on screen. Each call begins with its own AccessTest.start, so
     * callers use the activity it returns.
     */
    static MainActivity theme(String name) throws Exception {
        MainActivity activity = AccessTest.start();
        Screens.shell(activity);
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Tema");
        SportsTest.pressInDialog(name);
        Screens.tab(activity, "Início");
        return activity;
    }

    @Test public void eachThemeRebuildsTheShellWithThePanelsTitles() throws Exception {
        MainActivity flix = theme("Flix 26");
        String home = Screens.text(flix);
        // The channel is matched in upper case, so the check holds whether the theme prints it as
        // Rede Aurora or in capitals.
        assertTrue(home, home.contains("INÍCIO") && home.contains("TV AO VIVO") && home.contains("O Último Farol") && home.toUpperCase().contains("REDE AURORA"));
        Screens.press(flix, "FILMES");
        Host.settle(1500);
        assertTrue(Screens.text(flix), Screens.text(flix).contains("Cartas ao Mar"));
        Screens.press(flix, "Cartas ao Mar");
        Host.settle(1500);
        assertTrue(Screens.text(flix), Screens.text(flix).contains("Uma pescadora encontra cartas de um amor esquecido."));

        MainActivity ninja = theme("Ninja");
        assertTrue(Screens.text(ninja), Screens.text(ninja).contains("Top 10 filmes recém-lançados") && Screens.text(ninja).contains("Escolha o próximo filme"));
        Screens.press(ninja, "Configurações");
        assertTrue(Screens.text(ninja), Screens.text(ninja).contains("Tema: Ninja"));

        MainActivity dream = theme("Dream");
        assertTrue(Screens.text(dream), Screens.text(dream).contains("Escolha o que deseja assistir") && Screens.text(dream).contains("Novelas"));
    }

    @Test public void ninjaHomeShowsTheLocalWeather() throws Exception {
        MainActivity ninja = theme("Ninja");
        AccessTest.controller.windowFocusChanged(true);
        Screens.tab(ninja, "Início");
        for (int i = 0; i < 30 && !Screens.text(ninja).contains("27°C"); i++) Host.settle(200);
        assertTrue(Screens.text(ninja), Screens.text(ninja).contains("27°C  São Paulo"));
    }

    @Test public void infantilOpensTheKidsCatalogue() throws Exception {
        MainActivity flix = theme("Flix 26");
        Screens.press(flix, "INFANTIL");
        Host.settle(1500);
        // Host.text puts each view's text on its own line, so Infantil is accepted only on a line
        // of its own or at the very start of the screen.
        assertTrue(Screens.text(flix), Screens.text(flix).startsWith("Infantil") || Screens.text(flix).contains("\nInfantil\n"));
        assertTrue(Flix26.state(flix).kids);
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phoneInfantilCardAndLiveFromThePersonalHome() throws Exception {
        Host.prepare(false);
        // The comedies are family films here: the TV's Infantil keeps only them, the adult film not.
        Host.panel().data.getJSONObject("categories").getJSONArray("vod").getJSONObject(1).put("category_name", "Comédia infantil");
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        Host.settle(2000);
        Screens.shell(phone);
        // commit() writes synchronously, so the theme is already stored when open is invoked just
        // below.
        phone.getSharedPreferences("five_options", 0).edit().putString("theme", "ninja").commit();
        Method open = PhoneActivity.class.getDeclaredMethod("open", String.class);
        open.setAccessible(true);
        open.invoke(phone, "home");
        Host.settle(2000);
        Screens.press(phone, "Infantil");
        assertEquals("vod", Screens.field(phone, "kind"));
        Host.settle(1500);
        List<String> kids = new ArrayList<>();
        for (Object item : (List<?>) Screens.field(phone, "items")) kids.add(((JSONObject) item).optString("name"));
        assertEquals("[Riso Solto, Férias em Família]", kids.toString());
        // Back on the home, the next plain "Filmes" lists every film again.
        open.invoke(phone, "home");
        Host.settle(2000);
        Screens.press(phone, "Filmes");
        Host.settle(1500);
        // Seven is the whole film list here, so nothing of the Infantil filter is left on this
        // plain Filmes.
        assertEquals(7, ((List<?>) Screens.field(phone, "items")).size());

        Method live = Evolution.class.getDeclaredMethod("open", android.app.Activity.class, JSONObject.class, String.class);
        live.setAccessible(true);
        live.invoke(null, phone, new JSONObject().put("stream_id", 101).put("name", "Rede Aurora HD"), "live");
        Host.settle(2000);
        Intent started = Screens.started(phone, PlaybackActivity.class);
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void firstHighlightFollowsTheSetting() throws Exception {
        MainActivity activity = AccessTest.start();
        Screens.shell(activity);
        assertTrue(Screens.text(activity).contains("EM DESTAQUE · FILME"));
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Sua tela inicial");
        SportsTest.pressInDialog("Tipo do primeiro destaque");
        SportsTest.pressInDialog("Série");
        MainActivity again = AccessTest.start();
        Screens.shell(again, false);
        assertTrue(Screens.text(again), Screens.text(again).contains("EM DESTAQUE · SÉRIE"));
    }

    @Test public void liveChannelPlaysWithTheFormatUnset() throws Exception {
        MainActivity activity = AccessTest.start();
        Screens.shell(activity);
        // from is the log's length before the press, so only the requests made for this channel
        // are checked.
        int from = Host.panel().actions.size();
        Screens.tab(activity, "Canais");
        Screens.press(activity, "Rede Aurora");
        Host.settle(2000);
        assertTrue(Host.panel().actions.subList(from, Host.panel().actions.size()).toString(),
                Host.panel().actions.subList(from, Host.panel().actions.size()).stream().anyMatch(p -> p.matches("/live/teste/senha/10[12]\\.ts")));
    }
}
