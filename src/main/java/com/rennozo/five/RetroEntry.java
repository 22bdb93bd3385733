/*
 * Adds a "Games Retrô" entry to the host's settings, either as the first item of a Runnable map or
 * as a tagged button near the top of a layout. Both launch the catalog activity and pass the
 * host's session token when one is found.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

/** Entry points that open the retro games catalog from the host settings. */
public final class RetroEntry {
    static void open(Activity host) {
        // Walks api, then session, then token by field name through LoginNavigation.field; the
        // token is attached only when it is a String, and otherwise the catalog opens without it.
        Object api = LoginNavigation.field(host, "api");
        Object session = LoginNavigation.field(api, "session");
        Object token = LoginNavigation.field(session, "token");
        Intent intent = new Intent(host, RetroCatalogActivity.class);
        if (token instanceof String) intent.putExtra("session_token", (String) token);
        host.startActivity(intent);
    }

    /** Puts the retro games entry first in the given settings map. */
    public static void settings(Activity host, LinkedHashMap<String, Runnable> items) {
        LinkedHashMap<String, Runnable> retro = new LinkedHashMap<String, Runnable>();
        retro.put("Games Retrô", new Runnable() {
            @Override
            public void run() {
                open(host);
            }
        });
        // A LinkedHashMap cannot insert at the front, so the map is rebuilt with the retro entry
        // first. An existing "Games Retrô" key in items replaces the value but keeps the first
        // position.
        retro.putAll(items);
        items.clear();
        items.putAll(retro);
    }

    /** Inserts a retro games button near the top of the layout, once. */
    public static void phone(Activity host, LinearLayout content) {
        // The tag check keeps repeated calls on the same layout from adding a second button.
        if (content.findViewWithTag("retro-settings-entry") != null) return;
        Button button = RetroUi.button(host, "Games Retrô", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(host);
            }
        });
        button.setTag("retro-settings-entry");
        RetroUi.Gamepad icon = new RetroUi.Gamepad();
        icon.setBounds(0, 0, RetroUi.dp(host, 30), RetroUi.dp(host, 26));
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(RetroUi.dp(host, 12));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, RetroUi.dp(host, 54));
        layout.topMargin = RetroUi.dp(host, 8);
        layout.bottomMargin = RetroUi.dp(host, 8);
        // The index is 0 for an empty layout and 1 otherwise, so the button goes after the first
        // existing child.
        content.addView(button, Math.min(1, content.getChildCount()), layout);
    }
}
