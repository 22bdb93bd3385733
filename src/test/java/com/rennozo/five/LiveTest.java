/*
 * Exercises live channels and the player, mostly on a television screen and in some tests on a
 * phone. canais() opens the shell on the Canais tab and records how many requests the panel has
 * logged; asked() returns only those logged since, so stream and guide requests are checked per
 * test. full() and Screens.player build PlaybackActivity from captured intents with its heartbeat
 * replaced, and key() sends a whole key press. Reflection reads private fields such as
 * previewPlayback, livePlayback and tiles to check state that the screen does not show. phone(),
 * key() and played() are static so the other test classes share them.
 */
package com.rennozo.five;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.rennozo.five.stubs.Host;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Live TV and the player, behind the licence check, with the real ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveTest {
    @After public void close() { Screens.closeAll(); }

    MainActivity activity;
    /**
     * Size of Host.panel().actions at the moment the channels opened; asked() starts its sublist
     * here.
     */
    int from;

    MainActivity canais() throws Exception {
        activity = AccessTest.start();
        Screens.shell(activity);
        Screens.tab(activity, "Canais");
        // Marked after the shell has loaded, so requests made while starting are left out of
        // asked().
        from = Host.panel().actions.size();
        return activity;
    }

    /** The panel actions and stream paths asked since canais(). */
    List<String> asked() throws Exception {
        // Called afresh for each check, since a subList view is no longer valid once its backing
        // list grows.
        List<String> all = Host.panel().actions;
        return all.subList(from, all.size());
    }

    PlaybackActivity full(String channel) throws Exception {
        // The first press on a channel starts its preview and the second opens it full screen, so
        // the latest PlaybackActivity intent is the one built.
        Screens.press(activity, channel);
        Screens.press(activity, channel);
        return Screens.player(Screens.started(activity, PlaybackActivity.class));
    }

    static void key(android.app.Activity activity, int code) {
        // A down and an up event make one press; the quiet settle then waits 800 ms for the screen
        // to react.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.settleQuietly(800);
    }

    @Test public void canaisGroupsPreviewFullScreenAndQuality() throws Exception {
        canais();
        Screens.press(activity, "Todos os Canais");
        String groups = Screens.text(activity);
        assertTrue(groups, groups.contains("Favoritos") && groups.contains("Recentes") && groups.contains("Esportes"));
        Screens.press(activity, "Esportes");
        assertTrue(Screens.text(activity).contains("Bola TV") && !Screens.text(activity).contains("Canal Norte"));
        Screens.press(activity, "Arena Esportes");
        // A single press starts the preview, which asks the panel for stream 202 in TS.
        assertTrue(asked().toString(), asked().contains("/live/teste/senha/202.ts"));
        Screens.press(activity, "⚙");
        // Choosing HD in the quality dialog moves the preview to stream 201.
        SportsTest.pressInDialog("HD");
        assertTrue(asked().toString(), asked().contains("/live/teste/senha/201.ts"));
        // The same preview started again in automatic mode leaves the fixed HD behind.
        LivePlayback preview = (LivePlayback) Screens.field(activity, "previewPlayback");
        preview.start();
        assertEquals("AUTO", preview.mode());
        Screens.press(activity, "Arena Esportes");
        Intent full = Screens.started(activity, PlaybackActivity.class);
        // The second press on the same channel opens the full-screen player with kind live.
        assertEquals("live", full.getStringExtra("kind"));
    }

    @Test public void hlsChosenInAjustesPlaysFromThePanelsPlaylist() throws Exception {
        activity = AccessTest.start();
        Screens.shell(activity);
        Screens.tab(activity, "Ajustes");
        // The format is changed before from is set, so only requests made after the switch to HLS
        // are counted.
        Screens.press(activity, "Formato dos canais: TS / HLS");
        SportsTest.pressInDialog("HLS (.m3u8)");
        from = Host.panel().actions.size();
        Screens.tab(activity, "Canais");
        Screens.press(activity, "Rede Aurora");
        // Ready in HLS: the format that last played.
        assertEquals("m3u8", played(Screens.field(activity, "previewPlayback")));
        // HLS shows as the playlist, the init segment and at least one numbered .m4s segment, with
        // no .ts request for the same channel.
        assertTrue(asked().toString(), asked().contains("/live/teste/senha/101.m3u8") && asked().contains("/live/teste/senha/101/init.mp4")
                && asked().stream().anyMatch(p -> p.matches("/live/teste/senha/101/[0-9]+\\.m4s")) && !asked().contains("/live/teste/senha/101.ts"));
        // The full-screen player's own playback must also settle on m3u8.
        assertEquals("m3u8", played(Screens.field(full("Rede Aurora"), "livePlayback")));
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Diagnóstico");
        // Diagnóstico reports the format in use.
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Formato: m3u8"));
    }

    static Object played(Object playback) throws Exception {
        // Polls up to 40 rounds of 100 ms settling plus 100 ms of looper clock while workingFormat
        // still equals "", then returns whatever it holds, so on timeout the assert sees the
        // unchanged value.
        for (int i = 0; i < 40 && "".equals(Screens.field(playback, "workingFormat")); i++) {
            Host.settle(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return Screens.field(playback, "workingFormat");
    }

    @Test public void fullScreenLiveUnderTheOriginalThemeAsksTheGuideAgainEveryHalfMinute() throws Exception {
        canais();
        // commit writes synchronously, so the original theme is stored before full() opens the
        // player.
        activity.getSharedPreferences("five_options", 0).edit().putString("theme", "original").commit();
        full("Rede Aurora");
        // The home behind the player stops, as it does when the player covers it.
        AccessTest.controller.pause().stop();
        // Guide requests are logged with an "epg " prefix; their count before the clock moves is
        // the baseline.
        long guides = asked().stream().filter(p -> p.startsWith("epg ")).count();
        // 31 seconds on the looper clock pass one 30-second interval, so at least one more guide
        // request must follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Host.settle(1000);
        assertTrue(asked().toString(), asked().stream().filter(p -> p.startsWith("epg ")).count() > guides);
    }

    @Test public void guideDaysProgrammeAndCatchUp() throws Exception {
        canais();
        Screens.press(activity, "Rede Aurora");
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);
        // A day is pressed by a label starting with its two-digit day of month and a newline; for
        // the 5th the prefix is "05\n".
        Screens.press(activity, String.format(java.util.Locale.US, "%02d\n", yesterday.get(java.util.Calendar.DAY_OF_MONTH)));
        Host.settle(1000);
        Screens.press(activity, "Jornal da Noite");
        String programme = AccessTest.dialog();
        assertTrue(programme, programme.contains("Jornal da Noite") && programme.contains("Assistir replay"));
        Screens.press(activity, "Assistir replay");
        Intent replay = Screens.started(activity, PlaybackActivity.class);
        assertEquals("catchup", replay.getStringExtra("kind"));
        Screens.player(replay);
        // The replay intent has kind catchup, and once built the player requests a timeshift path
        // with 60 after the credentials and channel 101 at the end.
        assertTrue(asked().toString(), asked().stream().anyMatch(p -> p.matches("/timeshift/teste/senha/60/.*/101\\.ts")));
    }

    @Test public void fullScreenZapPanelSearchStripAndTheRefusedHeartbeat() throws Exception {
        canais();
        PlaybackActivity player = full("Rede Aurora");
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        Host.settle(500);
        String strip = Screens.text(player);
        // OK opens the info strip, which must show AO VIVO and must not show the unknown-programme
        // text just before A SEGUIR.
        assertTrue(strip + asked(), strip.contains("AO VIVO") && !strip.contains("Programação não informada\nA SEGUIR"));
        Screens.press(player, "Próximo canal");
        // Próximo canal moves from channel 101 to 103.
        assertTrue(asked().toString(), asked().contains("/live/teste/senha/103.ts"));
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        Screens.press(player, "Canal anterior");
        // A request for 101 after the first request for 103 shows that Canal anterior went back.
        assertTrue(asked().toString(), asked().lastIndexOf("/live/teste/senha/101.ts") > asked().indexOf("/live/teste/senha/103.ts"));
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(Screens.text(player).contains("Canais ao vivo"));
        Screens.press(player, "⌕  Buscar canais");
        // Left opened the channel panel; typing b, o, l, a and Done in its search narrows the list
        // to Bola TV.
        for (String letter : new String[]{"b", "o", "l", "a", "Done"}) Screens.press(player, letter);
        String found = Screens.text(player);
        assertTrue(found, found.contains("Bola TV") && !found.contains("Canal Norte"));

        Screens.press(activity, "Rede Aurora");
        // Built without Screens.player, this player keeps its real heartbeat, which the panel
        // refuses, so it must be finishing within 1500 ms.
        PlaybackActivity refused = Robolectric.buildActivity(PlaybackActivity.class, Screens.started(activity, PlaybackActivity.class)).setup().get();
        Host.settle(1500);
        assertTrue(refused.isFinishing());
    }

    /**
     * Prepares Host with false, builds PhoneActivity, waits two seconds, then gives it a session
     * with the overlay dismissed.
     */
    static PhoneActivity phone() throws Exception {
        Host.prepare(false);
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        Host.settle(2000);
        Screens.shell(phone);
        return phone;
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phoneCanaisFamiliesPlayFavouriteAndCategory() throws Exception {
        PhoneActivity phone = phone();
        Screens.press(phone, "Canais");
        Host.settle(1500);
        assertTrue(Screens.text(phone), Screens.text(phone).contains("Rede Aurora") && Screens.text(phone).contains("Arena Esportes"));
        Screens.press(phone, "Rede Aurora");
        Intent play = Screens.started(phone, PlaybackActivity.class);
        assertEquals("live", play.getStringExtra("kind"));
        android.widget.ListView list = (android.widget.ListView) Screens.field(phone, "channelList");
        // The long-press listener is called directly for position 0, after which the favourites
        // read from history must include Rede Aurora.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(((Content.History) Screens.field(phone, "history")).read("favorites").toString().contains("Rede Aurora"));
        Screens.press(phone, "Categoria / busca");
        // Choosing Esportes in the category dialog leaves Bola TV and drops Rede Aurora.
        SportsTest.pressInDialog("Esportes");
        Host.settle(1000);
        assertTrue(Screens.text(phone), Screens.text(phone).contains("Bola TV") && !Screens.text(phone).contains("Rede Aurora"));
    }

    @Test public void multiViewPlaysTwoChannelsAndAudioFollowsTheChosenTile() throws Exception {
        canais();
        PlaybackActivity player = full("Rede Aurora");
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        Screens.press(player, "Mais opções");
        Screens.press(player, "Multitelas");
        Intent next = shadowOf(player).getNextStartedActivity();
        // Multitelas starts MultiViewActivity, read as the next intent the player started.
        assertEquals(MultiViewActivity.class.getName(), next.getComponent().getClassName());
        // Behind the licence check: the grid's access poll is held back, as the player's heartbeat is.
        org.robolectric.android.controller.ActivityController<MultiViewActivity> grid = Robolectric.buildActivity(MultiViewActivity.class, next).create();
        MultiViewActivity multi = grid.get();
        // Set between create() and start(), so it is already true when the rest of the lifecycle
        // runs.
        Screens.set(multi, "pollBusy", true);
        grid.start().postCreate(null).resume().visible();
        Host.settle(2000);
        // A second tile asks the licence stand-in for an access and is refused ...
        Screens.press(multi, "＋ Tela");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Nenhum acesso disponível"));
        // ... so the test gives it the launching access, as a passing answer would.
        Object[] tiles = (Object[]) Screens.field(multi, "tiles");
        // login is private and takes a tile and a JSON access; the second tile gets id 1, revision
        // 1 and available true.
        java.lang.reflect.Method login = MultiViewActivity.class.getDeclaredMethod("login", tiles[1].getClass(), org.json.JSONObject.class);
        login.setAccessible(true);
        login.invoke(multi, tiles[1], new org.json.JSONObject().put("id", 1).put("revision", 1).put("available", true));
        Host.settle(1500);
        Screens.press(multi, "Notícias");
        Screens.press(multi, "Canal Norte");
        Host.settle(1500);
        // The second tile picks Canal Norte from the Notícias group, which requests stream 103.
        assertTrue(asked().toString(), asked().contains("/live/teste/senha/103.ts"));
        assertTrue(Screens.text(multi), Screens.text(multi).contains("1 · Rede Aurora") && Screens.text(multi).contains("2 · Canal Norte"));
        androidx.media3.exoplayer.ExoPlayer one = (androidx.media3.exoplayer.ExoPlayer) Screens.field(tiles[0], "player");
        androidx.media3.exoplayer.ExoPlayer two = (androidx.media3.exoplayer.ExoPlayer) Screens.field(tiles[1], "player");
        // Once the second tile plays, it has the sound at volume 1 and the first tile is at 0.
        assertTrue(one.getVolume() == 0f && two.getVolume() == 1f);
        ((android.view.View) Screens.field(tiles[0], "activate")).performClick();
        Host.settle(500);
        assertTrue(one.getVolume() == 1f && two.getVolume() == 0f);
        // The grid was built by hand and is not covered by Screens.closeAll, so it is closed here.
        Screens.close(grid);
    }

    @Test public void miniPlayerAndBack() throws Exception {
        canais();
        PlaybackActivity player = full("Rede Aurora");
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        Screens.press(player, "Mais opções");
        Screens.press(player, "Mini player");
        assertTrue(PlaybackTools.isMini(player));
        Screens.press(player, "Canal Norte");
        // In mini mode a channel can still be pressed; Canal Norte switches the stream to 103, and
        // Tela inteira leaves mini mode.
        assertTrue(asked().toString(), asked().contains("/live/teste/senha/103.ts"));
        Screens.press(player, "Tela inteira");
        assertTrue(!PlaybackTools.isMini(player));
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phonePictureInPicture() throws Exception {
        PhoneActivity phone = phone();
        // The picture-in-picture feature is turned on in the shadow package manager before the
        // channel is opened.
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Screens.press(phone, "Canais");
        Host.settle(1500);
        Screens.press(phone, "Rede Aurora");
        PlaybackActivity player = Screens.player(Screens.started(phone, PlaybackActivity.class));
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        Screens.press(player, "Mais opções");
        Screens.press(player, "Janela flutuante do Android");
        assertTrue(player.isInPictureInPictureMode());
    }

    @Test public void playerExtrasSleepJumpAndTicket() throws Exception {
        activity = AccessTest.start();
        Screens.shell(activity);
        // On the home, ▶ Assistir plays the featured title.
        Screens.press(activity, "▶ Assistir");
        PlaybackActivity player = Screens.player(Screens.started(activity, PlaybackActivity.class));
        // One second of looper clock and of settling lets the player start before the jump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle(1000);
        Screens.jump(player, "1:00");
        androidx.media3.exoplayer.ExoPlayer exo = (androidx.media3.exoplayer.ExoPlayer) Screens.field(player, "player");
        // The private ExoPlayer's position must be within 500 ms of 60000 right after the jump.
        assertEquals(60_000, exo.getCurrentPosition(), 500);

        Screens.press(player, "Mais opções");
        SportsTest.pressInDialog("Ajuda e meus chamados");
        Host.settle(1000);
        SportsTest.pressInDialog("Preciso de ajuda");
        SportsTest.pressInDialog("Sem som");
        Screens.answer("O áudio some depois de um minuto.");
        Host.settle(1000);
        // The help flow files a ticket, and the panel's newest ticket must carry the category
        // sem_som chosen as Sem som.
        assertEquals("sem_som", Host.panel().tickets.getJSONObject(Host.panel().tickets.length() - 1).getString("category"));

        Screens.press(player, "Mais opções");
        SportsTest.pressInDialog("Temporizador");
        SportsTest.pressInDialog("15 minutos");
        // Fifteen minutes and one second on the looper clock run past the sleep timer, after which
        // the player must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1));
        assertTrue(player.isFinishing());
    }
}
