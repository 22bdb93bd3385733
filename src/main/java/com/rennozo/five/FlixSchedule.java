/*
 * Filters and orders event rows by their "state" and "starts_at" (seconds), and sorts catalog rows
 * newest-first by an added timestamp. active sorts an event into upcoming or past, rows splits and
 * orders a list on that, and home trims the upcoming side to at most twelve rows for one section.
 * catalog keeps sorted copies of up to four source lists, matched by identity and size, and added
 * takes a timestamp from the first usable of several keys.
 */
package com.rennozo.five;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class FlixSchedule {
	/**
	 * "live" is always active, "finished" and "cancelled" never are; any other row is active if it
	 * has no start time or started at most 900 seconds ago, so with now=10000 a start of 9000 is
	 * past.
	 */
	static boolean active(JSONObject item, long now) {
		String state = item.optString("state");
		if (state.equals("live")) return true;
		if (state.equals("finished") || state.equals("cancelled")) return false;
		long start = item.optLong("starts_at");
		return start <= 0 || start >= now - 900;
	}
	/**
	 * Past rows are ordered latest start first. Active rows put live ones first (latest start
	 * first), then the rest by soonest start, with a missing start (<=0) last.
	 */
	static List<JSONObject> rows(List<JSONObject> source, boolean past, long now) {
		List<JSONObject> out = new ArrayList<>(); if (source != null) for (JSONObject item : source) if (active(item, now) != past) out.add(item);
		Collections.sort(out, (left, right) -> {
			long a = left.optLong("starts_at"); long b = right.optLong("starts_at");
			if (past) return Long.compare(b, a);
			boolean lp = left.optString("state").equals("live"); boolean rp = right.optString("state").equals("live");
			if (lp != rp) return lp ? -1 : 1;
			if (lp) return Long.compare(b, a);
			return Long.compare(a <= 0 ? Long.MAX_VALUE : a, b <= 0 ? Long.MAX_VALUE : b);
		});
		return out; }
	/**
	 * kind "live" keeps only live rows, "upcoming" keeps scheduled rows starting after now, and
	 * any other kind keeps every active row, up to twelve.
	 */
	public static List<JSONObject> home(JSONObject payload, String kind, long now) {
		List<JSONObject> source = rows(payload == null ? Collections.emptyList() : Content.list(payload.optJSONArray("items")), false, now);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject item : source) { String state = item.optString("state"); if ("live".equals(kind) && !state.equals("live") || "upcoming".equals(kind) && (!state.equals("scheduled") || item.optLong("starts_at") <= now)) continue; out.add(item); if (out.size() == 12) break; }
		return out; }
	/**
	 * Entries are in insertion order; a hit does not move an entry, and the oldest is dropped once
	 * there are more than four.
	 */
	static final LinkedList<CatalogCache> catalogs = new LinkedList<>();
	static final class CatalogCache { final List<JSONObject> source; final List<JSONObject> sorted; final int size; CatalogCache(List<JSONObject> source, List<JSONObject> sorted) { this.source = source; this.sorted = sorted; size = source.size(); }
	}
	/**
	 * Synchronized because the static cache is shared. A hit needs the same list instance at the
	 * same size, so a list edited in place without changing size gets its earlier order back.
	 */
	static synchronized List<JSONObject> catalog(List<JSONObject> source) {
		if (source == null) return Collections.emptyList();
		for (CatalogCache entry : catalogs) if (entry.source == source && entry.size == source.size()) return entry.sorted;
		// Each timestamp is computed once into an identity map so the comparator does not parse
		// again; the sort is stable, so equal or missing (0) timestamps keep source order.
		List<JSONObject> sorted = new ArrayList<>(source); IdentityHashMap<JSONObject, Long> added = new IdentityHashMap<>(); for (JSONObject row : source) added.put(row, added(row));
		Collections.sort(sorted, (a, b) -> Long.compare(added.get(b), added.get(a))); catalogs.add(new CatalogCache(source, sorted));
		if (catalogs.size() > 4) catalogs.removeFirst(); return sorted; }
	/**
	 * Keys are tried in order and the first that yields a positive number or a parsable date wins;
	 * 0 means no usable timestamp.
	 */
	static long added(JSONObject item) {
		for (String key : new String[]{"added", "last_modified", "created_at", "date_added"}) {
			Object value = item.opt(key); if (value == null || value == JSONObject.NULL) continue; String raw = String.valueOf(value);
			// Numeric values above 1e12 are treated as milliseconds.
			try { double stamp = Double.parseDouble(raw); if (stamp > 1_000_000_000_000D) stamp /= 1000D; if (stamp > 0 && !Double.isInfinite(stamp) && !Double.isNaN(stamp)) return (long) stamp; } catch (Exception ignored) {}
			// Strings without a yyyy-MM-dd prefix, and numbers that were not positive, go on to
			// the next key; matching dates are tried with the most specific pattern first, in São
			// Paulo time.
			if (!raw.matches("^\\d{4}-\\d{2}-\\d{2}.*")) continue;
			for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) try { SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US); f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo")); return f.parse(raw).getTime() / 1000L; } catch (Exception ignored) {}
		} return 0L; } }
