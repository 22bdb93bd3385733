/*
 * Stores the app layout choice, "tv" or "phone", in the five_options preferences. phone() reads
 * it, and choose() lets the user pick a layout in a dialog, saves it, restarts MainActivity and
 * finishes the calling activity.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class DeviceLayout {
    static boolean phone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("five_options", Context.MODE_PRIVATE);
        // A missing layout_policy reads as 0, so on first run, or whenever the stored policy is
        // below 141, the layout is reset to tv once. commit writes synchronously, so the read
        // below sees the new value.
        if (prefs.getInt("layout_policy", 0) < 141) {
            prefs.edit().putString("layout", "tv").putInt("layout_policy", 141).commit();
        }
        return "phone".equals(prefs.getString("layout", "tv"));
    }

    static void choose(Activity activity) {
        int selected = phone(activity) ? 1 : 0;
        new PremiumDialogs.Builder(activity)
                .setTitle("Layout do aplicativo")
                .setSingleChoiceItems(new String[]{"Original em paisagem", "Celular em retrato"},
                        selected,
                        (dialog, which) -> {
                            activity.getSharedPreferences("five_options", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("layout", which == 1 ? "phone" : "tv")
                                    .putInt("layout_policy", 141)
                                    .apply();
                            dialog.dismiss();
                            activity.startActivity(new Intent(activity, MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            activity.finish();
                        })
                .setNegativeButton("Fechar", null)
                .show();
    }
}
