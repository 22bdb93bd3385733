/*
 * Robolectric tests cover Esportes on a TV configuration behind the licence check: its lists,
 * following games, the alarms and notifications this creates, and guide reminders. sports() opens
 * the shell, keeps the activity and its ApiClient in fields, and opens Esportes. rows and star
 * read the games list, and alarms, notifications and alert read the shadow AlarmManager and
 * NotificationManager. Tests follow games through long presses or SportsAlerts.watch, start
 * SportsTrackingService or SportsBackgroundJob directly, and call Host.settle in loops until
 * notifications or panel actions appear. PanelActions counts the panel actions asked after a
 * point, and pressInDialog, which ShellTest also uses, picks a list entry in the latest dialog.
 */
package com.rennozo.five;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.rennozo.five.stubs.Host;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Esportes, followed games and their alerts, and programme reminders, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SportsTest {
    @After public void close() { Screens.closeAll(); }

    /**
     * Set by sports() and read by rows and star. A test that calls AccessTest.start itself sets
     * only activity.
     */
    MainActivity activity;
    ApiClient api;

    MainActivity sports() throws Exception {
        activity = AccessTest.start();
        Screens.shell(activity);
        api = (ApiClient) Screens.field(activity, "api");
        Screens.press(activity, "Esportes");
        Host.settle(1500);
        return activity;
    }

    /**
     * Reads the "rows" ListView held by the activity's sportsScreen field, fetching it afresh on
     * each call.
     */
    ListView rows() throws Exception { return (ListView) Screens.field(Screens.field(activity, "sportsScreen"), "rows"); }

    boolean star() throws Exception {
        // Renders row 0 through the adapter with no recycled view, and checks for the "★ Norte EC"
        // marker that following a game adds.
        return Host.text(rows().getAdapter().getView(0, null, rows())).contains("★ Norte EC");
    }

    static int alarms() {
        // Counts the alarms scheduled through the application's AlarmManager. Following and
        // unfollowing are checked by how this count changes.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The latest notification on the sports alerts' channel, or null. */
    static Notification alert() {
        Notification alert = null;
        // The loop keeps the last match, so the result is the last notification in the list on
        // SportsAlerts.CHANNEL.
        for (Notification n : notifications()) if (SportsAlerts.CHANNEL.equals(n.getChannelId())) alert = n;
        return alert;
    }

    @Test public void listsTodayTomorrowNbaAndUfc() throws Exception {
        sports();
        assertTrue(Screens.text(activity).contains("Aurora FC"));
        // Each pair is a tab label and a name expected in that tab's list.
        for (String[] tab : new String[][]{{"Amanhã", "Norte EC"}, {"NBA", "Lakers"}, {"UFC", "UFC Noite de Lutas"}}) {
            Screens.press(activity, tab[0]);
            Host.settle(1500);
            assertTrue(tab[0] + ":\n" + Screens.text(activity), Screens.text(activity).contains(tab[1]));
        }
    }

    @Test public void aGameWithoutACompetitionIsListedUnderOutros() throws Exception {
        activity = AccessTest.start();
        // Entry 1 of the panel's sports feed gets an empty competition before the shell loads, so
        // Esportes reads the edited feed.
        Host.panel().data.getJSONArray("sports").getJSONObject(1).put("competition", "");
        Screens.shell(activity);
        Screens.press(activity, "Esportes");
        Host.settle(1500);
        ListView leagues = (ListView) Screens.field(Screens.field(activity, "sportsScreen"), "leagues");
        // Clicks the "Outros" league by its position, found by matching item text.
        for (int i = 0; i < leagues.getAdapter().getCount(); i++) if ("Outros".equals(leagues.getAdapter().getItem(i))) leagues.performItemClick(null, i, i);
        Host.settle(500);
        // Only the edited game is filed under Outros: one row, with home team "Sertão SC".
        assertEquals(1, rows().getAdapter().getCount());
        assertEquals("Sertão SC", ((JSONObject) rows().getAdapter().getItem(0)).optString("home"));
    }

    @Test public void tappingAGameOpensItsChannelsAndAChannelPlays() throws Exception {
        sports();
        // Clicking row 0 opens a picker of the game's channels. Pressing one must start
        // PlaybackActivity.
        rows().performItemClick(null, 0, 0);
        Host.settle(2000);
        String picker = AccessTest.dialog();
        assertTrue(picker, picker.contains("Arena Esportes"));
        Screens.press(activity, "Arena Esportes");
        Intent started = Screens.started(activity, PlaybackActivity.class);
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void longPressFollowsAndSchedulesThenUnfollowsAndCancels() throws Exception {
        sports();
        Screens.press(activity, "Amanhã");
        Host.settle(1500);
        // The alarm count before following is the baseline. A follow must add exactly one alarm,
        // and the unfollow must take it away again.
        int before = alarms();
        // The long-click listener is called directly for position 0 with a null view. The second
        // call on the same row toggles the follow back off.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), null, 0, 0);
        Host.settle(500);
        assertTrue(star());
        assertEquals(before + 1, alarms());
        rows().getOnItemLongClickListener().onItemLongClick(rows(), null, 0, 0);
        Host.settle(500);
        assertFalse(star());
        assertEquals(before, alarms());
    }

    @Test public void settingsTurnAlertsAndTrackingOnAndOffAndUnfollow() throws Exception {
        sports();
        rows().getOnItemLongClickListener().onItemLongClick(rows(), null, 0, 0);
        Host.settle(300);
        Screens.exact(activity.getWindow().getDecorView(), "Avisos").performClick();
        Host.settle(300);
        assertTrue(AccessTest.dialog().contains("Avisos: ligados") && AccessTest.dialog().contains("Aurora FC x Norte EC"));
        // Dialog entries show the current state. Pressing "…: não" turns tracking on and starts
        // SportsTrackingService, and "…: sim" turns it off and stops the service.
        pressInDialog("Acompanhar em segundo plano: não");
        assertTrue(SportsAlerts.prefs(activity, api).getBoolean("tracking", false));
        assertEquals(SportsTrackingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        pressInDialog("Acompanhar em segundo plano: sim");
        assertEquals(SportsTrackingService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        pressInDialog("Avisos: ligados");
        assertFalse(SportsAlerts.enabled(activity, api));
        // Unfollowing the only game leaves followed empty. Ajustes' "Avisos de esportes" then
        // shows the alerts switched off.
        pressInDialog("★ Aurora FC x Norte EC · deixar de acompanhar");
        assertTrue(SportsAlerts.followed(activity, api).isEmpty());
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Avisos de esportes");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Avisos: desligados"));
    }

    @Test public void trackingPollsFollowedGamesAndTheNotificationOpensTheGameOnTvAndPhone() throws Exception {
        sports();
        ListView rows = rows();
        // A copy of row 0 is marked "scheduled" before it is followed. When the service polls and
        // finds a different state in the feed, it posts a "Começou:" alert, as change shows below.
        JSONObject game = new JSONObject(((JSONObject) rows.getAdapter().getItem(0)).toString()).put("state", "scheduled");
        SportsAlerts.watch(activity, api, game, () -> {});
        // The service is built and started directly, with no intent.
        Robolectric.buildService(SportsTrackingService.class).create().startCommand(0, 1);
        // Waits up to 40 settles of 100 ms until at least two notifications exist. The alert is
        // then picked out by its channel.
        for (int i = 0; i < 40 && notifications().size() < 2; i++) Host.settle(100);
        Notification alert = alert();
        assertTrue(String.valueOf(alert == null ? null : alert.extras), alert != null && alert.extras.getString(Notification.EXTRA_TEXT).startsWith("Começou: Aurora FC x Norte EC"));
        // The saved intent behind the notification's PendingIntent is fed to onNewIntent, the way
        // a tap would deliver it, and must reopen the game's channel picker.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        activity.onNewIntent(new Intent(open));
        Host.settle(2500);
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Arena Esportes"));

        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // With the phone layout set, the TV activity hands the game on to the phone's Esportes.
        activity.getSharedPreferences("five_options", 0).edit().putString("layout", "phone").commit();
        // A fresh MainActivity gets the same intent with layout "phone" stored in five_options. It
        // starts PhoneActivity, which is then built from that started intent.
        MainActivity redirect = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, Screens.started(redirect, PhoneActivity.class)).setup().get();
        Host.settle(2000);
        Screens.shell(phone);
        Host.settle(2500);
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Arena Esportes"));
        // The phone's settings open the same alerts.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        Screens.press(phone, "Configurações");
        Screens.press(phone, "Avisos de esportes");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Avisos: ligados"));
    }

    @Test public void trackingPollsGamesFollowedFromTheNbaAndUfcLists() throws Exception {
        sports();
        JSONArray sports = Host.panel().data.getJSONArray("sports");
        // Two feed entries are switched to live with negative minutes before they are followed, so
        // the next poll sees them as started.
        sports.getJSONObject(4).put("state", "live").put("minutes", -5);
        sports.getJSONObject(5).put("state", "live").put("minutes", -5);
        // Followed from the NBA and UFC lists while still scheduled; Esportes then shows today's list.
        for (String list : new String[]{"NBA", "UFC"}) {
            Screens.press(activity, list);
            Host.settle(1500);
            // watch gets a copy of the list's first row marked "scheduled", so the live state in
            // the feed reads as a start.
            SportsAlerts.watch(activity, api, new JSONObject(((JSONObject) rows().getAdapter().getItem(0)).toString()).put("state", "scheduled"), () -> {});
        }
        Screens.press(activity, "Hoje");
        Host.settle(1500);
        Robolectric.buildService(SportsTrackingService.class).create().startCommand(0, 1);
        StringBuilder texts = new StringBuilder();
        // Rebuilds the text of every notification on each pass, stopping once a UFC text appears
        // or after 40 passes.
        for (int i = 0; i < 40 && texts.indexOf("UFC") < 0; i++) {
            Host.settle(100);
            texts.setLength(0);
            for (Notification n : notifications()) texts.append(n.extras.getString(Notification.EXTRA_TEXT)).append('\n');
        }
        // Each text is followed by '\n' in the builder, so these matches check the whole
        // notification text.
        assertTrue(texts.toString(), texts.indexOf("Começou: Lakers x Celtics\n") >= 0 && texts.indexOf("Começou: UFC Noite de Lutas\n") >= 0);
        // An event with only a title is listed by its title alone.
        SportsAlerts.settings(activity, api);
        Host.settle(300);
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("★ UFC Noite de Lutas · deixar de acompanhar"));
    }

    @Test public void yourTeamsTodayListsTheSavedTeamsGames() throws Exception {
        sports();
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Família e preferências");
        pressInDialog("Seus times hoje");
        Host.settle(1000);
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Nenhuma partida encontrada no feed de hoje."));
        Screens.press(activity, "Família e preferências");
        pressInDialog("Minha página inicial");
        pressInDialog("Seus times");
        Screens.answer("Tubarão FC, Norte EC");
        Host.settle(1000);
        Screens.press(activity, "Família e preferências");
        pressInDialog("Seus times hoje");
        Host.settle(1000);
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Seus times hoje\nAurora FC x Norte EC · Ao vivo\n"));
    }

    @Test public void guideReminderRingsWithChannelAndProgramme() throws Exception {
        sports();
        // A device zone other than Brasília's: the reminder names the time as the guide listed it.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try { reminder(); } finally { TimeZone.setDefault(zone); }
    }

    void reminder() throws Exception {
        // Epoch seconds one hour from now; the programme lasts one more hour.
        long start = System.currentTimeMillis() / 1000 + 3600;
        GuideActions.show(activity, api, new JSONObject().put("name", "Rede Aurora HD").put("stream_id", 101),
                new JSONObject().put("title", "Jornal da Noite"), start, start + 3600);
        // Captures the time the dialog lists in "dd/MM HH:mm" form. The reminder must repeat that
        // same time while the default zone is UTC.
        java.util.regex.Matcher listed = java.util.regex.Pattern.compile("\\d\\d/\\d\\d (\\d\\d:\\d\\d)").matcher(AccessTest.dialog());
        assertTrue(AccessTest.dialog(), listed.find());
        Screens.press(activity, "Lembrar");
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(manager).peekNextScheduledAlarm();
        // The alarm fires 300 s before the start, in milliseconds. For example, start = 1000 gives
        // (1000 − 300) × 1000 = 700000.
        assertEquals((start - 300) * 1000, alarm.getTriggerAtMs());
        shadowOf(manager).fireAlarm(alarm);
        Host.settle(300);
        Notification reminder = notifications().get(notifications().size() - 1);
        assertEquals("Jornal da Noite", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The text pairs "Rede Aurora" with the listed time; the channel was given as "Rede Aurora
        // HD".
        assertEquals("Rede Aurora · " + listed.group(1), reminder.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void changesUnfollowedGamesAndMovedStarts() throws Exception {
        // A live game with a score of 1 to 0, used as the previous state.
        JSONObject old = new JSONObject().put("id", "g").put("home", "A").put("away", "B").put("state", "live").put("score_home", "1").put("score_away", "0");
        // change returns null for a null score, an empty state or no difference. A new score gives
        // "A x B · 2 : 0", and a move from scheduled to live gives "Começou: A x B".
        assertNull(SportsAlerts.change(old, new JSONObject(old.toString()).put("score_home", JSONObject.NULL), 0));
        assertNull(SportsAlerts.change(old, new JSONObject(old.toString()).put("state", ""), 0));
        assertNull(SportsAlerts.change(old, new JSONObject(old.toString()), 0));
        assertEquals("A x B · 2 : 0", SportsAlerts.change(old, new JSONObject(old.toString()).put("score_home", "2"), 0));
        assertEquals("Começou: A x B", SportsAlerts.change(new JSONObject(old.toString()).put("state", "scheduled"), old, 0));

        sports();
        // Marks the panel actions before pollNow, which is called before this test follows any
        // game and must not ask for the sports feed.
        PanelActions actions = new PanelActions();
        SportsAlerts.pollNow(activity, api);
        assertFalse(actions.since().contains("sports 200"));
        // The background job polls only after the licence heartbeat, which the stand-in refuses.
        SportsAlerts.watch(activity, api, (JSONObject) rows().getAdapter().getItem(0), () -> {});
        // onStartJob is called directly with null parameters.
        Robolectric.buildService(SportsBackgroundJob.class).create().get().onStartJob(null);
        // Waits up to 20 × 100 ms for the heartbeat. The extra 500 ms gives any later sports
        // request time to show before the check.
        for (int i = 0; i < 20 && !actions.since().toString().contains("heartbeat"); i++) Host.settle(100);
        Host.settle(500);
        assertTrue(actions.since().toString(), actions.since().toString().contains("heartbeat") && !actions.since().contains("sports 200"));

        long later = System.currentTimeMillis() / 1000 + 7200;
        JSONObject game = new JSONObject().put("id", "f9").put("home", "A").put("away", "B").put("state", "scheduled").put("starts_at", later);
        SportsAlerts.watch(activity, api, game, () -> {});
        // The alarm key of the game at its first start time.
        String first = UpcomingAlarmManager.id(api, game);
        JSONObject moved = new JSONObject(game.toString()).put("starts_at", later + 1800);
        // Feeding the game back with a start 1800 s later must remove the first key and store "at"
        // as the new start in ms minus LEAD. For example, later = 10000 gives 11800 × 1000 − LEAD.
        SportsAlerts.update(activity, api, new JSONObject().put("items", new JSONArray().put(moved)), false);
        android.content.SharedPreferences stored = activity.getSharedPreferences("five_sports_alarms", 0);
        assertFalse(stored.contains(first));
        assertEquals((later + 1800) * 1000 - SportsAlerts.LEAD, new JSONObject(stored.getString(UpcomingAlarmManager.id(api, moved), "{}")).getLong("at"));
    }

    /** The panel actions asked from here on. */
    static final class PanelActions {
        /**
         * The size of the panel's action list when constructed. since returns a subList view of
         * the entries added after it.
         */
        final int from;
        PanelActions() throws Exception { from = Host.panel().actions.size(); }
        List<String> since() throws Exception { List<String> all = Host.panel().actions; return all.subList(from, all.size()); }
    }

    /**
     * Clicks the first entry in the latest AlertDialog's list whose text starts with label, then
     * settles 300 ms. If none matches, it throws an AssertionError naming the label. Matching on
     * the start of the text lets entries with trailing detail be chosen by their leading words.
     */
    static void pressInDialog(String label) throws Exception {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) if (String.valueOf(list.getItemAtPosition(i)).startsWith(label)) {
            list.performItemClick(null, i, i);
            Host.settle(300);
            return;
        }
        throw new AssertionError("no " + label);
    }
}
