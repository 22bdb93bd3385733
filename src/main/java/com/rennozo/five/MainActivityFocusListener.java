/*
 * Adapts a focus change on a home-screen card into a call back into MainActivity. It captures the
 * card's views, its two JSON objects and its key at construction, and hands them over together
 * with the focused view and flag. The listener keeps no state of its own beyond these references.
 */
package com.rennozo.five;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainActivityFocusListener implements android.view.View.OnFocusChangeListener {
    public final MainActivity activity;
    public final TextView titleView;
    public final org.json.JSONObject info;
    public final android.widget.ImageView posterView;
    public final TextView subtitleView;
    public final org.json.JSONObject extra;
    public final TextView durationView;
    public final TextView statusView;
    public final String key;
    public final android.widget.ImageView thumbView;

    public MainActivityFocusListener(
        MainActivity activity,
        TextView titleView,
        org.json.JSONObject info,
        android.widget.ImageView posterView,
        TextView subtitleView,
        org.json.JSONObject extra,
        TextView durationView,
        TextView statusView,
        String key,
        android.widget.ImageView thumbView
    ) {
        this.activity = activity;
        this.titleView = titleView;
        this.info = info;
        this.posterView = posterView;
        this.subtitleView = subtitleView;
        this.extra = extra;
        this.durationView = durationView;
        this.statusView = statusView;
        this.key = key;
        this.thumbView = thumbView;
    }

    @Override
    public final void onFocusChange(android.view.View view, boolean focused) {
        // Arguments follow the activity method's parameter order, captured fields first and the
        // view and focus flag last. Reordering here would silently pass the wrong views.
        activity.focusHero(
            titleView,
            info,
            posterView,
            subtitleView,
            extra,
            durationView,
            statusView,
            key,
            thumbView,
            view,
            focused
        );
    }
}
