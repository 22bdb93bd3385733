/*
 * Stores one "light_mode" flag in the "five_options" preferences and offers a dialog that toggles
 * it.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;

final class LightMode {
    static boolean enabled(Context context) {
        return context.getSharedPreferences("five_options", Context.MODE_PRIVATE).getBoolean("light_mode", false);
    }
    static void choose(Activity activity, Runnable changed) {
        new PremiumDialogs.Builder(activity)
            .setTitle("Modo leve")
            .setMessage("Reduz a resolução das imagens e as animações para aparelhos com pouca memória. A reprodução mantém a qualidade selecionada.")
            .setPositiveButton(enabled(activity) ? "Desativar" : "Ativar", (dialog, which) -> {
                // The click inverts the value read at that moment, not the one shown when the
                // dialog opened.
                activity.getSharedPreferences("five_options", Context.MODE_PRIVATE).edit().putBoolean("light_mode", !enabled(activity)).apply();
                // Images are cleared through Ui.clearImages before the optional changed callback
                // runs.
                Ui.clearImages(activity); if (changed != null) changed.run();
            }).setNegativeButton("Fechar", null).show();
    }
    private LightMode() {}
}
