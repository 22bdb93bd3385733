package com.rennozo.five;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennozo.five.stubs.Host;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Updates, branding and support reports, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class UpdateTest {
    /**
     * Captured when the class loads, before any test swaps the connector, so close() can restore
     * the app's own one. The field is static and would otherwise carry the swap into later tests.
     */
    private static final UpdateSecurity.Connector DIRECT = UpdateSecurity.connector;

    @After public void close() {
        Screens.closeAll();
        UpdateSecurity.connector = DIRECT;
    }

    /** Starts the app against a panel whose config carries these changes. */
    private static MainActivity start(JSONObject changes) throws Exception {
        Host.prepare(true);
        JSONObject config = Host.panel().data.getJSONObject("config");
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) { String key = keys.next(); config.put(key, changes.get(key)); }
        // The activity is built only after the merge, so its first requests already get the
        // changed config. The controller is kept in AccessTest.controller for the shared helpers.
        AccessTest.controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(2000);
        return AccessTest.controller.get();
    }

    private static String until(String text) throws Exception {
        // Waits at most 40 times 250 ms, ten seconds, and returns the dialog text either way, so a
        // failing assertion shows what the dialog said.
        for (int i = 0; i < 40 && !AccessTest.dialog().contains(text); i++) Host.settle(250);
        return AccessTest.dialog();
    }

    @Test public void newerVersionIsDownloadedFromTheUpdateHostAndEachBadDownloadRefused() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b & 0xff));
        MainActivity activity = start(new JSONObject().put("version_code", 101).put("version_name", "1.0.1")
                .put("apk_url", "https://updates.example/five/update.apk").put("apk_sha256", sha.toString()));
        // The update host, https://updates.example, is reached on the stand-in through the code's own connector.
        UpdateSecurity.connector = url -> (HttpURLConnection) new URL(Host.panel().base() + url.getFile()).openConnection();
        Screens.shell(activity);
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Verificar atualização do aplicativo");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Nova versão disponível") && AccessTest.dialog().contains("1.0.1"));
        Screens.press(activity, "Atualizar");
        // The hash matches; the build's resource package is this app, unsigned and of version 100.
        String refused = until("Não foi possível atualizar");
        assertTrue(refused, refused.contains("O APK deve usar o mesmo pacote e a mesma assinatura do aplicativo instalado."));
        File cache = activity.getCacheDir();
        assertFalse(new File(cache, "update.apk").exists() || new File(cache, "update.apk.part").exists());

        // replace(char, char) changes every occurrence of the first hex digit, a to b and anything
        // else to a, so the first digit always differs. For example, 3f3a... becomes afaa...
        Host.panel().data.getJSONObject("config").put("apk_sha256", sha.toString().replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'));
        Screens.press(activity, "Fechar");
        Screens.press(activity, "Verificar atualização do aplicativo");
        Screens.press(activity, "Atualizar");
        assertTrue(until("Não foi possível atualizar"), AccessTest.dialog().contains("Verificação do arquivo falhou."));

        Host.panel().data.getJSONObject("config").put("apk_url", Host.panel().base() + "/five/update.apk");
        Screens.press(activity, "Fechar");
        Screens.press(activity, "Verificar atualização do aplicativo");
        Screens.press(activity, "Atualizar");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("O administrador precisa publicar um APK válido no painel."));
        assertFalse(new File(cache, "update.apk").exists());
    }

    @Test public void requiredUpdateBlocksTheTabs() throws Exception {
        MainActivity activity = start(new JSONObject().put("min_version_code", 101).put("version_name", "1.0.1"));
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Atualize rennoZo Five para continuar. Versão 1.0.1"));
        Screens.shell(activity);
        Screens.tab(activity, "Filmes");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Atualização necessária"));
        assertFalse(Screens.text(activity), Screens.text(activity).contains("Cartas ao Mar"));
    }

    @Test public void brandingShowsOnActivationAndShell() throws Exception {
        MainActivity activity = start(new JSONObject().put("branding", new JSONObject().put("name", "Cine Lar").put("tagline", "Tudo em casa")
                .put("logo", "brand-" + "0123456789abcdef".repeat(4) + ".png")));
        Host.settle(1500);
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Tudo em casa"));
        String logo = Branding.logo(activity);
        assertEquals(Host.panel().base() + "/five/brand.php?file=brand-" + "0123456789abcdef".repeat(4) + ".png", logo);
        assertNotNull(BrandLogo.cache.get(logo));
        // The activation screen draws the amber logo that the brand host served, not the fallback.
        assertEquals(0xFFF5A623, logoColour(activity.getWindow().getDecorView()));
        Screens.shell(activity);
        assertNotNull(Screens.find(activity.getWindow().getDecorView(), "Cine Lar"));
    }

    /** The colour at the middle of the image that the first shown brand mark draws, or 0. */
    private static int logoColour(View view) throws Exception {
        // Searches depth first, and the first shown Branding.Mark wins. Its img field gives the
        // bitmap, and the centre pixel is read. A result of 0 also means that no mark was found.
        if (view instanceof Branding.Mark && view.isShown()) {
            Bitmap logo = ((BitmapDrawable) ((ImageView) Screens.field(view, "img")).getDrawable()).getBitmap();
            return logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            int colour = logoColour(((ViewGroup) view).getChildAt(i));
            if (colour != 0) return colour;
        }
        return 0;
    }

    @Test public void crashReachesThePanelWithTheDiagnostics() throws Exception {
        MainActivity activity = start(new JSONObject());
        Screens.shell(activity);
        // The current default handler is called directly, as for an uncaught exception, on a
        // thread that never ran, so nothing is thrown into the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new IllegalStateException("falha"));
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Enviar diagnóstico ao painel");
        Screens.confirm();
        Host.settle(1500);
        JSONArray reports = Host.panel().reports;
        assertTrue(reports.toString(), reports.toString().contains("\"error_class\":\"java.lang.IllegalStateException\"")
                && reports.toString().contains("\"type\":\"manual\""));
        Screens.tab(activity, "Ajustes");
        Screens.press(activity, "Diagnóstico");
        assertTrue(AccessTest.dialog(), AccessTest.dialog().contains("Erros nesta execução"));
        Screens.press(activity, "Copiar relatório");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Erros nesta execução"));
    }
}
