/*
 * Stores playback preferences in one SharedPreferences file per scope and active profile:
 * autoplay, quality, preferred audio and text languages, and whether subtitles are off. `apply`
 * loads them into a Media3 player, while `track` records a user's track choice.
 */
package com.rennozo.five;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;

final class ProfilePrefs {
    final SharedPreferences prefs;
    ProfilePrefs(Context c, ApiClient api) {
        Premium.bindPrefs(this, c, api);
        // Without a session the profile part is 0.
        prefs = c.getSharedPreferences("profile_" + DiskStore.hash(api.scope() + ":" +
                (api.session == null ? 0 : api.session.profileId)), Context.MODE_PRIVATE);
    }
    boolean autoplay() { return prefs.getBoolean("autoplay", true); }
    String quality() { return prefs.getString("quality", "AUTO"); }
    void apply(Player p) {
        TrackSelectionParameters.Builder b = p.getTrackSelectionParameters().buildUpon();
        String a = prefs.getString("audio", ""), t = prefs.getString("text", "");
        // An empty language means no preference, and the player's existing setting stays.
        if (!a.isEmpty()) b.setPreferredAudioLanguage(a);
        if (!t.isEmpty()) b.setPreferredTextLanguage(t);
        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, prefs.getBoolean("text_off", false));
        p.setTrackSelectionParameters(b.build());
    }
    void track(int type, String language, boolean disabled) {
        // Any type other than audio is stored as "text". "text_off" changes only for text tracks,
        // and a null language is stored as empty.
        prefs.edit().putString(type == C.TRACK_TYPE_AUDIO ? "audio" : "text", language == null ? "" : language)
                .putBoolean("text_off", type == C.TRACK_TYPE_TEXT ? disabled : prefs.getBoolean("text_off", false)).apply();
        Premium.trackChanged(this);
    }
}
