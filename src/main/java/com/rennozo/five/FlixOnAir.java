/*
 * Fetches what is airing now on a row of live-channel cards and draws it onto them. load joins the
 * cards' live ids, shows any guide cached on the activity's Flix26.State at once, and when that
 * cache is stale runs the "home_on_air" call on a background pool. The result is posted back to
 * the main thread, where apply matches guide items to cards by id and Card.bind updates the title,
 * channel line, progress bar and artwork. The state fields onAirScope, onAirIds, onAirPending,
 * onAirUntil and onAir are shared by every load call for that activity.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class FlixOnAir {
	/**
	 * Two daemon threads, so guide requests still running do not keep the process alive.
	 */
	static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "flix26-guide"); t.setDaemon(true); return t; });
	/**
	 * Case-insensitively removes bracketed tags and quality or codec tokens (with an optional
	 * trailing "+"), collapses whitespace, then strips leading and trailing spaces, dashes and
	 * pipes; "[BR] Canal X HD+" becomes "Canal X".
	 */
	static String name(String value) { return value.replaceAll("(?i)\\[[^\\]]*\\]|\\b(?:SD|HD|FHD|FHDR|UHD|4K|8K|H[ ._-]?26[45]|HEVC|FULL\\s*HD)\\b\\+?", " ").replaceAll("\\s+", " ").replaceAll("^[ \\-|]+|[ \\-|]+$", "").trim(); }
	/**
	 * Keeps the first row for each normalized cleaned name, skips rows whose key is empty, and
	 * stops at six rows.
	 */
	static List<JSONObject> unique(List<JSONObject> source) { List<JSONObject> out = new ArrayList<>(); Set<String> seen = new HashSet<>(); for (JSONObject row : source) { String key = Flix26.norm(name(Content.name(row))); if (!key.isEmpty() && seen.add(key)) { out.add(row); if (out.size() == 6) break; } } return out; }
	static void load(FlixHome home, List<Card> cards) {
		// With no cards nothing is applied and no request is made.
		if (cards.isEmpty()) return; Activity activity = home.a; Flix26.State state = Flix26.state(activity); String scope = String.valueOf(Flix26.invoke(home.api, "scope"));
		// The id string keeps card order, so the same cards in a different order count as a
		// different request.
		StringBuilder ids = new StringBuilder(); for (Card card : cards) { if (ids.length() > 0) ids.append(','); ids.append(Content.id(card.item, "live")); } String guideIds = ids.toString();
		// A cached guide for the same scope and ids is painted right away; a new fetch is skipped
		// while one is in flight or before onAirUntil, and otherwise goes ahead with the cached
		// data already shown.
		if (scope.equals(state.onAirScope) && guideIds.equals(state.onAirIds)) { apply(cards, state.onAir); if (state.onAirPending || state.onAirUntil > System.currentTimeMillis()) return; }
		// Marking the request before it starts means repeated load calls within 30 seconds do not
		// send duplicates; if the reply is not a JSONObject, this 30-second window is what delays
		// the retry.
		state.onAirScope = scope; state.onAirIds = guideIds; state.onAirPending = true; state.onAirUntil = System.currentTimeMillis() + 30_000L;
		IO.execute(() -> { Object value = Flix26.invoke(home.api, "data", "home_on_air", new String[]{"ids", guideIds}); new Handler(Looper.getMainLooper()).post(() -> {
			// The reply is dropped if a later load changed scope or ids, or if the api scope moved
			// while the request ran.
			if (!state.onAirScope.equals(scope) || !state.onAirIds.equals(guideIds) || !scope.equals(String.valueOf(Flix26.invoke(home.api, "scope")))) return;
			// expires_at is in seconds and defaults to 120 seconds from now, and the cache
			// lifetime is capped at two minutes: expiry 30 s ahead gives now+30 s, and 10 min
			// ahead gives now+120 s. The data is cached even when the home or activity is gone,
			// but only applied while both are live.
			state.onAirPending = false; if (!(value instanceof JSONObject)) return; state.onAir = (JSONObject) value; long expires = state.onAir.optLong("expires_at", System.currentTimeMillis() / 1000L + 120L); state.onAirUntil = Math.min(System.currentTimeMillis() + 120_000L, expires * 1000L); if (!home.valid() || activity.isFinishing()) return; apply(cards, state.onAir); }); });
	}
	/**
	 * Binds each card to the first item whose id equals the card's live id; cards with no match
	 * keep what they show, and null data or a missing "items" array changes nothing.
	 */
	static void apply(List<Card> cards, JSONObject data) {
		if (data == null) return; JSONArray items = data.optJSONArray("items");
		if (items == null) return; for (Card card : cards) for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i);
			if (item == null || !Content.id(card.item, "live").equals(item.optString("id"))) continue; card.bind(item); break; }
	}
	/**
	 * Tile for one live channel, with layers in FrameLayout z-order: art, a gradient scrim, the
	 * logo, then the title, channel line and progress bar at the bottom.
	 */
	static final class Card extends FrameLayout {
		final Activity activity; final JSONObject item; final ImageView art; final ImageView logo; final TextView title; final TextView channel; final ProgressBar progress;
		/**
		 * imageUrl holds the last art URL requested so bind does not reload it; artwork records
		 * whether the logo is in its small badge position.
		 */
		String imageUrl = ""; boolean artwork;
		Card(Activity context, JSONObject data, CinemaScreens.Actions actions) {
			super(context); activity = context; item = data; Flix26.selectable(this); setClipToOutline(true); setBackground(Flix26.focus(activity, 0xFF172127, 12)); setForeground(Flix26.outline(activity));
			art = new ImageView(activity); art.setScaleType(ImageView.ScaleType.CENTER_CROP); addView(art, new FrameLayout.LayoutParams(-1, -1));
			View scrim = new View(activity); scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00071113,0x55071113,0xF5071113})); addView(scrim, new FrameLayout.LayoutParams(-1, -1));
			// fallbackLogo adds the logo view before the cover image is requested.
			logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); fallbackLogo(); FlixImages.load(logo, Content.cover(item), false);
			title = Flix26.text(activity, name(Content.name(item)), 18, 0xFFF3F5F5); title.setMaxLines(2); title.setGravity(Gravity.BOTTOM); title.setEllipsize(TextUtils.TruncateAt.END);
			// The title's bottom margin of 31 sits it above the 23-high channel line, whose margin
			// is 7.
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, Flix26.px(activity, 64), Gravity.BOTTOM); p.setMargins(Flix26.px(activity, 13), 0, Flix26.px(activity, 13), Flix26.px(activity, 31)); addView(title, p);
			channel = Flix26.text(activity, "Assista agora", 13, 0xFFD1DDDF); channel.setSingleLine(); channel.setEllipsize(TextUtils.TruncateAt.END); p = new FrameLayout.LayoutParams(-1, Flix26.px(activity, 23), Gravity.BOTTOM); p.setMargins(Flix26.px(activity, 13), 0, Flix26.px(activity, 13), Flix26.px(activity, 7)); addView(channel, p);
			// Hidden until bind sees a programme with a valid time range.
			progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(0xFF00E3C2)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF59666A)); addView(progress, new FrameLayout.LayoutParams(-1, Flix26.px(activity, 4), Gravity.BOTTOM)); progress.setVisibility(GONE);
			// Clicking plays the item as "live" from position 0.
			setTag("flix26-live-" + Content.id(item, "live")); setContentDescription(name(Content.name(item))); setOnClickListener(v -> actions.play(item, "live", 0L)); }
		/**
		 * Places the logo as a 76 square centered 16 from the top; the view is added on the first
		 * call and only given new layout params after that.
		 */
		void fallbackLogo() { FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Flix26.px(activity, 76), Flix26.px(activity, 76), Gravity.TOP | Gravity.CENTER_HORIZONTAL); p.topMargin = Flix26.px(activity, 16); if (logo.getParent() == null) addView(logo, p); else logo.setLayoutParams(p); }
		/**
		 * A programme counts as current only if its "end" (in seconds) is after now; otherwise
		 * title and art are blanked, so the card shows the cleaned channel name over "Assista
		 * agora". For a current programme the channel line is the item's "channel" in upper case,
		 * or the cleaned name when that is absent.
		 */
		void bind(JSONObject data) { long now = System.currentTimeMillis() / 1000L; boolean current = data.optLong("end") > now; String nextTitle = current ? data.optString("title") : ""; String nextArt = current ? data.optString("artwork") : ""; String nextTitleText = nextTitle.isEmpty() ? name(Content.name(item)) : nextTitle; String nextChannel = nextTitle.isEmpty() ? "Assista agora" : data.optString("channel", name(Content.name(item))).toUpperCase(Locale.ROOT);
			// Text is set only when it changes; the description reads "Programme. Channel", or
			// just the channel.
			if (!TextUtils.equals(title.getText(), nextTitleText)) title.setText(nextTitleText); if (!TextUtils.equals(channel.getText(), nextChannel)) channel.setText(nextChannel); setContentDescription((nextTitle.isEmpty() ? "" : nextTitle + ". ") + name(Content.name(item)));
			// Percent elapsed is clamped to 0–100: with start 1000, end 4600 and now 2800,
			// (1800·100)/3600 = 50. If end is not after start the bar shows 0 and stays hidden.
			long start = data.optLong("start"); long end = data.optLong("end"); progress.setVisibility(current && end > start ? VISIBLE : GONE); progress.setProgress(end > start ? (int) Math.max(0, Math.min(100, (now - start) * 100L / (end - start))) : 0);
			if (!nextArt.equals(imageUrl)) { imageUrl = nextArt; FlixImages.load(art, nextArt, false); }
			// With artwork shown the logo moves to a small top-left badge; without it, back to the centered fallback.
			if (!nextArt.isEmpty() && !artwork) { artwork = true; FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Flix26.px(activity, 39), Flix26.px(activity, 39), Gravity.TOP | Gravity.LEFT); p.leftMargin = Flix26.px(activity, 12); p.topMargin = Flix26.px(activity, 12); logo.setLayoutParams(p); }
			else if (nextArt.isEmpty() && artwork) { artwork = false; fallbackLogo(); } } } }
