/*
 * The host's part of a run under Robolectric, which stands in for the device here: the keystore
 * provider, a validated network, TV or phone mode, an ANDROID_ID, the ABI that the retro bridge
 * stand-in is built and labelled for (the 64-bit ARM label, see pom.xml), and the panel stand-in
 * with the app's host settings pointed at it. Used by the start command and the tests; the app never names it.
 */
package com.rennozo.five.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    private static PanelStandIn panel;

    private Host() {}

    /** Sets up the host before an activity starts; tv chooses the TV's UI mode and leanback. */
    public static PanelStandIn prepare(boolean tv) throws Exception {
        // The main thread is the first to hand native graphics a buffer: done first on an app worker
        // thread (a logo or artwork decoded there), it cannot find java.nio classes and aborts the run.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        KeyStoreStandIn.install();
        if (panel == null) panel = new PanelStandIn("stubs/panel/data.json");
        else panel.reset();
        panel.point();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9d81e04b7a");
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        app.getSharedPreferences("five_options", Context.MODE_PRIVATE).edit().putString("layout", tv ? "tv" : "phone").putInt("layout_policy", 141).commit();
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        return panel;
    }

    /** The panel stand-in that prepare started. */
    public static PanelStandIn panel() { return panel; }

    /** Lets the app's worker threads answer and runs what they post, for about the given time. */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** settle, for callers that declare no exception. */
    public static void settleQuietly(long millis) {
        try { settle(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The visible text of a view tree, one line a view. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
