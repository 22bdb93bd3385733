/*
 * Starts playback activities for a result and lets the caller recognise the reply. result tags the
 * reply with the media kind and scope:profile, movie accepts only an OK reply to REQUEST with kind
 * vod, and sameAccess checks that the scope still matches.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Intent;

final class PlaybackNavigation {
    static final int REQUEST = 4701;
    static final String KIND = "playback_return_kind";
    static final String SCOPE = "playback_return_scope";

    static void launch(Activity activity, Intent intent) {
        BackPressSequence.reset();
        activity.startActivityForResult(intent, REQUEST);
        ScreenMotion.opened(activity);
    }

    static Intent result(String mediaKind, ApiClient api) {
        return new Intent().putExtra(KIND, mediaKind).putExtra(SCOPE, scope(api));
    }

    static boolean movie(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST && resultCode == Activity.RESULT_OK && data != null && "vod".equals(data.getStringExtra(KIND));
    }

    static boolean sameAccess(ApiClient api, String expectedScope) {
        return api != null && api.session != null && scope(api).equals(expectedScope);
    }

    static String scope(ApiClient api) {
        // Needs a non-null session; sameAccess checks for one before calling.
        return api.scope() + ":" + api.session.profileId;
    }

    private PlaybackNavigation() {
    }
}
