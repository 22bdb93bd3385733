/*
 * Drives the TV shell through Robolectric tests. Each test opens MainActivity past the licence
 * check with AccessTest.start and Screens.shell, moves between tabs and presses views by their
 * labels. It then asserts on the flattened screen text, or on the intents and panel requests the
 * presses produced. Playback is checked by building PlaybackActivity from the captured intent,
 * jumping inside it and stopping it, so resume positions, history and next-episode requests can be
 * read back. The class qualifiers give a landscape television screen, and one test overrides them
 * for a phone.
 */
package com.rennozo.five;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.rennozo.five.stubs.Host;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Films, series, search and the rest of the shell, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CatalogTest {
    /**
     * Runs after every test so the player controller and AccessTest's main activity are destroyed,
     * and their threads stop before the next test builds new ones.
     */
    @After public void close() { Screens.closeAll(); }

    /**
     * Set by shell() and read by text() and watchUntil(), so each test calls shell() before using
     * either.
     */
    MainActivity activity;

    /**
     * Starts the main activity past the licence check, then puts a session in place and dismisses
     * the startup overlay, leaving the home tab showing.
     */
    MainActivity shell() throws Exception {
        activity = AccessTest.start();
        Screens.shell(activity);
        return activity;
    }

    String text() { return Screens.text(activity); }

    /** Plays the title from its detail, stops at the given second and leaves the player. */
    PlaybackActivity watchUntil(String button, String time) throws Exception {
        Screens.press(activity, button);
        // Takes the last PlaybackActivity intent that the press recorded and builds the player
        // from it with its heartbeat held back.
        PlaybackActivity player = Screens.player(Screens.started(activity, PlaybackActivity.class));
        Screens.jump(player, time);
        // The player runs through pause, stop and destroy before the caller reopens the detail or
        // the Ajustes lists, which then read back what was watched; the settle gives background
        // work half a second.
        Screens.controller.pause().stop().destroy();
        Host.settle(500);
        return player;
    }

    /**
     * The home must show the hero label, both top-ten rows, the two recommendation rows and the
     * featured title, all found in one flattened text.
     */
    @Test public void inicioShowsHeroTopTenAndRows() throws Exception {
        shell();
        String home = text();
        assertTrue(home, home.contains("EM DESTAQUE · FILME") && home.contains("Top 10 filmes recém-lançados") && home.contains("Top 10 séries recém-lançadas")
                && home.contains("Filmes para você") && home.contains("Séries para descobrir") && home.contains("Vale das Sombras"));
    }

    /**
     * Overrides the TV qualifiers with a portrait phone, so PhoneActivity is used; the greeting
     * name comes from the profile_name Ana that Screens.shell puts in the session.
     */
    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phoneHomeGreetsTheProfile() throws Exception {
        PhoneActivity phone = LiveTest.phone();
        assertTrue(Screens.text(phone), Screens.text(phone).contains("Olá, Ana") && Screens.text(phone).contains("O Último Farol"));
    }

    @Test public void filmesSeriesAndNovelasByCategory() throws Exception {
        shell();
        Screens.tab(activity, "Filmes");
        // Filtering Filmes by DRAMA keeps Cartas ao Mar and drops Riso Solto.
        Screens.press(activity, "DRAMA");
        assertTrue(text(), text().contains("Cartas ao Mar") && !text().contains("Riso Solto"));
        Screens.tab(activity, "Séries");
        assertTrue(text(), text().contains("Cidade Alta") && text().contains("Amor no Cerrado"));
        Screens.tab(activity, "Novelas");
        // Séries lists both Cidade Alta and Amor no Cerrado, while Novelas lists only Amor no
        // Cerrado.
        assertTrue(text(), text().contains("TODAS AS NOVELAS") && text().contains("Amor no Cerrado") && !text().contains("Cidade Alta"));
    }

    @Test public void filmDetailPlaysAndResumes() throws Exception {
        shell();
        Screens.tab(activity, "Filmes");
        Screens.press(activity, "Cartas ao Mar");
        assertTrue(text(), text().contains("Uma pescadora encontra cartas de um amor esquecido."));
        // Stops at 1:00, so the resume intent should carry about 60000 ms; the delta of 1000 lets
        // anything from 59000 to 61000 pass.
        watchUntil("▶ Assistir", "1:00");
        Screens.tab(activity, "Filmes");
        Screens.press(activity, "Cartas ao Mar");
        Screens.press(activity, "▶ Continuar");
        Intent resume = Screens.started(activity, PlaybackActivity.class);
        assertEquals(60_000, resume.getLongExtra("position", 0), 1_000);
        Screens.tab(activity, "Início");
        // The watched film also brings the Continue assistindo row onto the home.
        assertTrue(text(), text().contains("Continue assistindo"));
    }

    @Test public void seriesEpisodesNextAndAutomaticNext() throws Exception {
        shell();
        Screens.tab(activity, "Séries");
        Screens.press(activity, "Vale das Sombras");
        Screens.press(activity, "▤ Episódios e mais");
        assertTrue(text(), text().contains("T01:E01 · Vale das Sombras - T1E1") && text().contains("Temporada 2"));
        Screens.press(activity, "T01:E01");
        Intent episode = Screens.started(activity, PlaybackActivity.class);
        assertEquals("episode", episode.getStringExtra("kind"));
        // Counts the panel's recorded requests so far, so the later checks look only at what this
        // playback asked for.
        int from = Host.panel().actions.size();
        PlaybackActivity player = Screens.player(episode);
        // OK shows the player controls, where Próximo is found; pressing it must request episode
        // 60112.
        LiveTest.key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        Screens.press(player, "Próximo");
        assertTrue(Host.panel().actions.subList(from, Host.panel().actions.size()).contains("/series/teste/senha/60112.mp4"));
        // Jumping to 1:59:59 brings playback near its end; the loop advances the looper clock by
        // 500 ms up to 60 times, 30 seconds in all, until the Próximo episódio dialog shows.
        Screens.jump(player, "1:59:59");
        for (int i = 0; i < 60 && !AccessTest.dialog().contains("Próximo episódio"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Host.settle(250);
        }
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Próximo episódio"));
        // Eleven seconds on the looper clock let the dialog run out with no press, after which the
        // next episode, 60113, must be requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        for (int i = 0; i < 40 && !Host.panel().actions.contains("/series/teste/senha/60113.mp4"); i++) {
            // The player's own thread also waits on the looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Host.settle(100);
        }
        assertTrue(Host.panel().actions.subList(from, Host.panel().actions.size()).contains("/series/teste/senha/60113.mp4"));
    }

    @Test public void favouritesRecentesAndClearing() throws Exception {
        shell();
        Screens.tab(activity, "Filmes");
        Screens.press(activity, "Riso Solto");
        Screens.press(activity, "Adicionar aos Favoritos");
        Screens.tab(activity, "Filmes");
        // ★ FAVORITOS narrows Filmes to the favourite just added, so Cartas ao Mar is absent.
        Screens.press(activity, "★ FAVORITOS");
        assertTrue(text(), text().contains("Riso Solto") && !text().contains("Cartas ao Mar"));
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Favoritos");
        assertTrue(text(), text().contains("Riso Solto"));
        Screens.tab(activity, "Filmes");
        Screens.press(activity, "TODOS OS FILMES");
        Screens.press(activity, "Cartas ao Mar");
        watchUntil("▶ Assistir", "1:00");
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Recentes");
        assertTrue(text(), text().contains("Cartas ao Mar"));
        Screens.tab(activity, "Ajustes");
        // After clearing, pressing Recentes again must no longer list the film watched above.
        Screens.press(activity, "Limpar histórico");
        Screens.press(activity, "Recentes");
        assertTrue(text(), !text().contains("Cartas ao Mar"));
    }

    @Test public void searchFindsChannelsFilmsAndSeries() throws Exception {
        shell();
        Screens.press(activity, "Buscar canais, filmes e séries");
        // The keyboard reports every edit, and the search runs once the query has two letters.
        for (String letter : new String[]{"d", "e"}) Screens.press(activity, letter);
        // Waits up to 20 settles of 250 ms for the results dialog, which shows channels, films and
        // series with their kind as a prefix.
        for (int i = 0; i < 20 && !AccessTest.dialog().contains("Resultados da busca"); i++) Host.settle(250);
        String results = AccessTest.dialog();
        assertTrue(results, results.contains("Canal · Rede Aurora HD") && results.contains("Filme · Rota de Fuga") && results.contains("Série · Cidade Alta"));
        // Pressing a film result opens its detail, recognised by its synopsis.
        SportsTest.pressInDialog("Filme · Rota de Fuga");
        assertTrue(text(), text().contains("Dois irmãos atravessam o país fugindo de uma dívida antiga."));
    }

    @Test public void castMemberPageListsTheirTitles() throws Exception {
        shell();
        Screens.tab(activity, "Filmes");
        Screens.press(activity, "Rota de Fuga");
        // Gives the detail a second before its cast member is pressed.
        Host.settle(1000);
        Screens.press(activity, "Lúcia Prado");
        Intent actor = Screens.started(activity, ActorActivity.class);
        // Robolectric only records started activities, so the actor page is built from the
        // captured intent and given two seconds to list her film and her series.
        ActorActivity page = Robolectric.buildActivity(ActorActivity.class, actor).setup().get();
        Host.settle(2000);
        String titles = Screens.text(page);
        assertTrue(titles, titles.contains("Lúcia Prado") && titles.contains("Cartas ao Mar") && titles.contains("Cidade Alta"));
    }

    @Test public void youTubeOpensThePageTheSettingPointsAt() throws Exception {
        shell();
        Screens.press(activity, "YouTube");
        Intent open = Screens.started(activity, YouTubeActivity.class);
        // The page gets the token of the current shell, which Screens.shell makes afresh for each
        // test.
        assertEquals(Screens.token, open.getStringExtra("session_token"));
        YouTubeActivity page = Robolectric.buildActivity(YouTubeActivity.class, open).setup().get();
        // The WebView comes from the page's private web field; its last loaded URL must begin with
        // the panel base and the fixed page path and query.
        String url = shadowOf((android.webkit.WebView) Screens.field(page, "web")).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Host.panel().base() + "/five/youtube/index.html?v=1.3.53&build=213"));
    }
}
