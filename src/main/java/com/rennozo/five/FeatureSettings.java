/*
 * Lists five preferences for the current access, with labels read from ProfilePrefs. Each choice
 * writes back to the same SharedPreferences or opens the avatar or parental-control screens.
 */
package com.rennozo.five;

import android.app.Activity;

// Preferences dialog for the current access.
final class FeatureSettings {
    static void show(final Activity activity,final ApiClient api){
        final ProfilePrefs prefs=new ProfilePrefs(activity,api);
        String[] items={
            "Próximo episódio automático: "+(prefs.autoplay()?"ligado":"desligado"),
            "Formato inicial: "+prefs.prefs.getString("live_format","ts"),
            "Avatar do perfil",
            "Qualidade inicial: "+prefs.quality(),
            "Controle parental / PIN"
        };
        new PremiumDialogs.Builder(activity).setTitle("Preferências deste acesso").setItems(items,(d,w)->{
            // Autoplay flips in place, and show is called again so the list label reflects the new
            // value.
            if(w==0){ prefs.prefs.edit().putBoolean("autoplay",!prefs.autoplay()).apply(); show(activity,api); }
            else if(w==1)new PremiumDialogs.Builder(activity).setTitle("Formato inicial").setItems(new String[]{"TS","HLS"},(x,y)->prefs.prefs.edit().putString("live_format",y==0?"ts":"m3u8").apply()).show();
            else if(w==2){ ProfileAvatars.active(activity,api); return; }
            else if(w==3)new PremiumDialogs.Builder(activity).setTitle("Qualidade inicial quando disponível").setItems(new String[]{"AUTO","SD","HD","FHD","FHDR","H265","4K"},(x,y)->prefs.prefs.edit().putString("quality",new String[]{"AUTO","SD","HD","FHD","FHDR","H265","4K"}[y]).apply()).show();
            else ParentGate.settings(activity,api);
        }).setNegativeButton("Fechar",null).show();
    }
}
