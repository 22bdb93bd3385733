/*
 * Robolectric tests drive MainActivity on a landscape TV configuration through the shell reached
 * after AccessTest.start and Screens.shell. They press labelled controls and dialog list entries,
 * then check the on-screen text, the latest dialog, stored settings and the actions and data
 * recorded by Host.panel(). Each test starts a fresh activity, and close runs Screens.closeAll
 * after every test. Host.settle and idling the main looper let posted and delayed work run before
 * each assertion. The helpers move to Ajustes, find a profile card by its tag and hold OK on it,
 * or fill the latest dialog's text fields and confirm.
 */
package com.rennozo.five;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;

import com.rennozo.five.stubs.Host;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rest of the TV shell: leaving, the expiry notice, Ajustes, the personalised home and Perfis. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ShellTest {
    /**
     * Runs after every test so that screens opened by one test do not carry over into the next.
     */
    @After public void close() { Screens.closeAll(); }

    /** The shell behind the licence check, at Ajustes. */
    private static MainActivity ajustes() throws Exception {
        MainActivity activity = AccessTest.start();
        // The shell has to be reached before a tab can be chosen, because the tabs belong to the
        // shell behind the licence check.
        Screens.shell(activity);
        Screens.tab(activity, "Ajustes");
        return activity;
    }

    /**
     * From a tab other than Início, the first Back returns to Início, which is recognised by its
     * "Top 10 filmes" row. A second Back opens the "Sair do aplicativo?" dialog, and its "Sair"
     * button finishes the activity.
     */
    @Test public void backStepsToInicioThenAsksToLeave() throws Exception {
        MainActivity activity = AccessTest.start();
        Screens.shell(activity);
        Screens.tab(activity, "Filmes");
        activity.onBackPressed();
        Screens.ready(activity);
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Top 10 filmes"));
        activity.onBackPressed();
        // Gives the exit dialog time to show before the latest dialog is read.
        Host.settle(800);
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Sair do aplicativo?"));
        // The button is searched for in the dialog's own decor view, since it lives in the dialog
        // window and not in the activity's.
        Screens.exact(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sair").performClick();
        // Idles the main looper for one simulated second so the click's posted work runs before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test public void expiryNoticeShowsWhenTheAccessEndsInTwoDays() throws Exception {
        MainActivity activity = AccessTest.start();
        Screens.shell(activity);
        ((ApiClient) Screens.field(activity, "api")).session.expires = System.currentTimeMillis() / 1000 + 2 * 86400 + 60;
        // Returning to Início after the change is what brings up the notice here.
        Screens.tab(activity, "Início");
        Host.settle(1000);
        // The notice is found by ExpiryNotice.TAG inside the latest dialog. Its first child
        // carries the message in its content description.
        View notice = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(ExpiryNotice.TAG);
        assertTrue(notice != null && ((ViewGroup) notice).getChildAt(0).getContentDescription().toString().startsWith("Seu acesso expira em 2 dias."));
    }

    @Test public void ajustesLettersChannelsLightModeRefreshAndLayout() throws Exception {
        MainActivity activity = ajustes();
        Screens.press(activity, "Tamanho das letras");
        SportsTest.pressInDialog("Grande");
        // Each chosen value is checked through the Ajustes row summary, in the form "label ·
        // value".
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Tamanho das letras · Grande"));
        Screens.press(activity, "Modo dos canais");
        SportsTest.pressInDialog("Lista do servidor");
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Modo dos canais · Lista do servidor"));
        Screens.press(activity, "Modo leve");
        // Modo leve asks for confirmation, and the settle then lets it apply before
        // LightMode.enabled is read.
        Screens.confirm();
        Host.settle(800);
        assertTrue(LightMode.enabled(activity));
        // The number of recorded panel actions before the refresh marks a start point. Only the
        // actions asked after it are searched for "catalog 200".
        int asked = Host.panel().actions.size();
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Atualizar conteúdo");
        assertTrue(Host.panel().actions.subList(asked, Host.panel().actions.size()).contains("catalog 200"));
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Modo TV / celular");
        SportsTest.pressInDialog("Celular em retrato");
        // Choosing the phone portrait layout stores it and finishes this activity. The next line
        // checks that a new MainActivity was started.
        assertTrue(DeviceLayout.phone(activity) && activity.isFinishing());
        assertTrue(Screens.started(activity, MainActivity.class) != null);
    }

    @Test public void homeRowHiddenAndSeriesFollowed() throws Exception {
        MainActivity activity = ajustes();
        Screens.press(activity, "Organizar minha Home");
        SportsTest.pressInDialog("Top 10 filmes");
        SportsTest.pressInDialog("Ocultar faixa");
        // The hidden row is checked in the panel's stored evolution JSON, under home.hidden, by
        // its key "top_movies".
        assertTrue(Host.panel().evolution.toString(), Host.panel().evolution.getJSONObject("home").getJSONArray("hidden").toString().contains("top_movies"));
        // The option dialog is dismissed by hand so the next tab press reaches the activity.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        Screens.tab(activity, "Início");
        // Only the hidden row leaves Início; "Top 10 séries" is still shown.
        assertTrue(Screens.text(activity), !Screens.text(activity).contains("Top 10 filmes") && Screens.text(activity).contains("Top 10 séries"));
        Screens.tab(activity, "Séries");
        Screens.press(activity, "Vale das Sombras");
        // "Minha Home" on a series' page offers "Acompanhar série". The followed series must then
        // appear in Ajustes under "Séries que acompanho".
        Screens.press(activity, "Minha Home");
        SportsTest.pressInDialog("Acompanhar série");
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Séries que acompanho");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Vale das Sombras"));
    }

    /**
     * Searches the view tree depth first for a ProfileActions.Card whose tag equals the boxed id,
     * and returns the first match in child order, or null. A null tag, or a tag of another type,
     * does not match because Integer.equals returns false. Views that are not ViewGroups end the
     * loop at once.
     */
    private static ProfileActions.Card card(View root, int id) {
        if (root instanceof ProfileActions.Card && Integer.valueOf(id).equals(root.getTag())) return (ProfileActions.Card) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ProfileActions.Card found = card(((ViewGroup) root).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Holds OK on a profile card until its options open. */
    private static void hold(MainActivity activity, int id) {
        ProfileActions.Card card = card(activity.getWindow().getDecorView(), id);
        // The card takes focus first so the key event acts on it.
        card.requestFocus();
        card.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        // Only ACTION_DOWN is sent, with no ACTION_UP. Idling 1600 ms lets the press count as held
        // rather than as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    @Test public void perfisListsTheRefusedProfilesChangesAnAvatarAndDeletesOne() throws Exception {
        MainActivity activity = ajustes();
        Screens.press(activity, "Perfis de acesso / Adicionar acesso");
        // The access poll runs again, as it does whenever the activity resumes.
        ((AccessManager) Screens.field(activity, "access")).resume();
        Host.settle(1500);
        String text = Screens.text(activity);
        // Both profiles are listed, and the refused one is marked "INDISPONÍVEL" together with its
        // message.
        assertTrue(text, text.contains("Ana") && text.contains("Bruno") && text.contains("INDISPONÍVEL")
                && text.contains("Este acesso não está liberado para este aparelho."));
        ApiClient api = (ApiClient) Screens.field(activity, "api");
        // Profile 2 starts with avatar 2; choosing "Coruja" changes it to 6.
        assertTrue(ProfileAvatars.selected(activity, api, 2) == 2);
        hold(activity, 2);
        SportsTest.pressInDialog("Alterar avatar");
        Screens.press(activity, "Coruja");
        assertTrue(ProfileAvatars.selected(activity, api, 2) == 6);
        hold(activity, 2);
        SportsTest.pressInDialog("Excluir perfil");
        // Deleting asks for confirmation. After settling, the panel must have answered
        // device_profile_delete with 200, and Bruno must be gone while Ana remains.
        Screens.confirm();
        Host.settle(1500);
        assertTrue(Host.panel().actions.contains("device_profile_delete 200"));
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Ana") && !Screens.text(activity).contains("Bruno"));
    }

    /** Types a PIN in the open dialog's field and confirms it. */
    private static void pin(String value) throws Exception {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Every EditText in the dialog gets the same value, so this helper also fills name
        // prompts, as with "Lia" below.
        for (android.widget.EditText field : Screens.fields(dialog.getWindow().getDecorView())) field.setText(value);
        Screens.confirm();
        Host.settle(1500);
    }

    @Test public void parentalPinGuardsAdultFilmsAndKidsModeKeepsTheAllowedCategories() throws Exception {
        MainActivity activity = ajustes();
        Screens.press(activity, "Controle parental / PIN");
        SportsTest.pressInDialog("Criar PIN");
        pin("2468");
        Screens.tab(activity, "Filmes");
        Screens.press(activity, "ADULTOS");
        Screens.press(activity, "Sessão da Meia-Noite");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Controle parental"));
        // A wrong PIN keeps the film's description hidden, and the PIN created above then reveals
        // it.
        pin("1111");
        assertTrue(Screens.text(activity), !Screens.text(activity).contains("Um filme para maiores de 18 anos."));
        pin("2468");
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Um filme para maiores de 18 anos."));

        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Modo infantil");
        // Modo infantil asks for the PIN before showing its options.
        pin("2468");
        SportsTest.pressInDialog("Categorias permitidas");
        Host.settle(1000);
        // The list of allowed categories leaves "Adultos" out of the choices.
        assertTrue(AccessTest.dialog(), !AccessTest.dialog().contains("Adultos"));
        SportsTest.pressInDialog("Filmes · Comédia");
        Screens.confirm();
        Host.settle(500);
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Modo infantil");
        pin("2468");
        SportsTest.pressInDialog("Ativar modo infantil");
        Screens.tab(activity, "Filmes");
        // With kids mode on, only films in the allowed category are listed: "Riso Solto" is shown
        // and "Cartas ao Mar" is not.
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Riso Solto") && !Screens.text(activity).contains("Cartas ao Mar"));
    }

    @Test public void familyViewerAddedAndPreferencesSaved() throws Exception {
        MainActivity activity = ajustes();
        Screens.press(activity, "Família e preferências");
        SportsTest.pressInDialog("Perfis da família");
        Host.settle(800);
        SportsTest.pressInDialog("Adicionar pessoa");
        // The pin helper is reused here to type the new person's name.
        pin("Lia");
        SportsTest.pressInDialog("Adulto");
        Host.settle(1000);
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Quem vai assistir?") && AccessTest.dialog().contains("Lia"));
        assertTrue(Host.panel().family.toString().contains("Lia"));
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Família e preferências");
        SportsTest.pressInDialog("Áudio e legendas preferidos");
        SportsTest.pressInDialog("Áudio");
        SportsTest.pressInDialog("Português");
        Host.settle(1000);
        // Choosing Português for audio must store "audio":"pt" in the panel's preferences.
        assertTrue(Host.panel().preferences.toString(), Host.panel().preferences.toString().contains("\"audio\":\"pt\""));
    }
}
