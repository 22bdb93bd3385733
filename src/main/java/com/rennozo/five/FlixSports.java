/*
 * Small sports helpers: mount passes straight to FlixSportsPremium, time renders epoch seconds as
 * HH:mm in São Paulo time, and findAction finds a button by its content description.
 */
package com.rennozo.five;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class FlixSports {
	static void mount(Object source) { FlixSportsPremium.mount(source); }
	static String time(long seconds) { SimpleDateFormat format = new SimpleDateFormat("HH:mm", new Locale("pt", "BR")); format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo")); return format.format(new Date(seconds * 1000L)); }
	/**
	 * Depth-first search returning the first Button whose content description equals label (a null
	 * description counts as ""), or null if none matches.
	 */
	static Button findAction(View root, String label) {
		if (root instanceof Button && label.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) return (Button) root;
		if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
			Button child = findAction(((ViewGroup) root).getChildAt(index), label); if (child != null) return child;
		} return null; } }
