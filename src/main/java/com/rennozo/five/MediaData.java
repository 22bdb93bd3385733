/*
 * Static helpers that pull display values out of loosely shaped catalogue JSON. first() is the
 * core lookup: it tries several alternative field names and turns array or JSON-text values into
 * their first http(s) link. The field helpers (backdrop, logo, plot, year, rating, trailer, cast)
 * build on it. Other helpers group a series' episodes by season, build playable episode items,
 * find a resumable history entry and parse timestamps into epoch seconds. Missing data
 * consistently yields "", 0, null or an empty object rather than an exception.
 */
package com.rennozo.five;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaData {
  private MediaData() {}

  /**
   * Checks names in order and stops at the first usable one. Only String and JSONArray values
   * count, so a numeric field such as a year stored as 2021 is skipped. A JSON-text string without
   * any URL inside is returned as its raw trimmed text, while "", "null" and "[]" are passed over.
   */
  static String first(JSONObject object, String... names) {
    if (object == null) return "";
    for (String name : names) {
      Object value = object.opt(name);
      if (value instanceof JSONArray) {
        for (int i = 0; i < ((JSONArray) value).length(); i++) {
          if (url(((JSONArray) value).optString(i))) return ((JSONArray) value).optString(i);
        }
      }
      if (value instanceof String) {
        String text = ((String) value).trim();
        if (text.startsWith("[")) {
          try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
              if (url(array.optString(i))) return array.optString(i);
            }
          } catch (Exception ignored) {}
        }
        if (!text.isEmpty() && !text.equals("null") && !text.equals("[]")) return text;
      }
    }
    return "";
  }

  static boolean url(String value) {
    return value != null && (value.startsWith("http://") || value.startsWith("https://"));
  }

  static String backdrop(JSONObject item, JSONObject series) {
    String value = first(item, "backdrop_path", "backdrop", "background", "fanart");
    return url(value) ? value : Content.cover(series);
  }

  static String logo(JSONObject item) {
    String value = first(item, "title_logo", "tmdb_logo", "logo", "logo_path");
    return url(value) ? value : "";
  }

  static String plot(JSONObject item) {
    return first(item, "plot", "description", "overview");
  }

  static String year(JSONObject item) {
    String value = first(item, "releaseDate", "release_date", "releasedate", "year");
    // Keeps the first four characters of a date, so "2021-05-03" becomes "2021". Shorter values
    // pass unchanged.
    return value.length() > 4 ? value.substring(0, 4) : value;
  }

  static String rating(JSONObject item, JSONObject series) {
    String value = first(item, "rating");
    return value.isEmpty() ? first(series, "rating") : value;
  }

  static String normalized(String value) {
    // Decomposes accents and strips the marks before lower-casing, so "Novéla" and "NOVELA" both
    // become "novela".
    return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }

  static boolean soap(String value) { return normalized(value).contains("novela"); }

  static Map<String, JSONArray> seasons(JSONObject series) {
    // Orders season keys numerically, so "10" sorts after "2". Keys that are not integers fall
    // back to string order.
    Map<String, JSONArray> result = new TreeMap<>((a, b) -> {
      try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
      catch (Exception error) { return a.compareTo(b); }
    });
    JSONObject episodes = series.optJSONObject("episodes");
    if (episodes == null) return result;
    Iterator<String> keys = episodes.keys();
    while (keys.hasNext()) {
      String season = keys.next();
      JSONArray list = episodes.optJSONArray(season);
      if (list != null && list.length() > 0) result.put(season, list);
    }
    return result;
  }

  static int count(Map<String, JSONArray> seasons) {
    int total = 0;
    for (JSONArray list : seasons.values()) total += list.length();
    return total;
  }

  /**
   * Builds a playable episode item from a raw episode. The id comes from "id" or else "stream_id".
   * A missing title becomes the series name plus " · Episódio " and index + 1, so index 2 gives
   * "Episódio 3". Any JSON error returns an empty object.
   */
  static JSONObject episode(JSONObject raw, JSONObject series, String season, int index) {
    try {
      JSONObject info = raw.optJSONObject("info");
      return new JSONObject()
          .put("stream_id", raw.optString("id", raw.optString("stream_id")))
          .put("name", raw.optString("title", series.optString("name") + " · Episódio " + (index + 1)))
          .put("container_extension", raw.optString("container_extension", "mp4"))
          .put("stream_icon", info != null ? info.optString("movie_image", Content.cover(series)) : Content.cover(series))
          .put("series_id", Content.id(series, "series"))
          .put("series_parent", Content.compact(series))
          .put("parental_adult", ParentGate.adult(series))
          .put("season", season)
          .put("episode_num", raw.optInt("episode_num", index + 1));
    } catch (Exception error) { return new JSONObject(); }
  }

  /**
   * Returns the first recent episode entry of the same series whose position is past 30000 and
   * that either has no known duration or still has more than 90000 left; otherwise null.
   */
  static JSONObject resume(Content.History history, JSONObject item) {
    JSONArray recent = history.read("recent");
    for (int i = 0; i < recent.length(); i++) {
      JSONObject old = recent.optJSONObject(i);
      if (old != null && old.optString("kind").equals("episode") && old.optJSONObject("item") != null &&
          old.optJSONObject("item").optString("series_id").equals(Content.id(item, "series")) &&
          old.optLong("position") > 30000 &&
          (old.optLong("duration") <= 0 || old.optLong("duration") - old.optLong("position") > 90000)) return old;
    }
    return null;
  }

  /**
   * For each name in turn: a pure digit string above 100000000000 is taken as milliseconds and
   * divided by 1000, so 1700000000000 gives 1700000000. Other text is parsed as "yyyy-MM-dd
   * HH:mm:ss" in the default time zone. Unparseable values move on to the next name, and 0 means
   * nothing matched.
   */
  static long epoch(JSONObject object, String... names) {
    for (String name : names) {
      String raw = object.optString(name, "");
      try {
        if (raw.matches("[0-9]+")) {
          long value = Long.parseLong(raw);
          return value > 100000000000L ? value / 1000 : value;
        }
        if (!raw.isEmpty()) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw).getTime() / 1000;
      } catch (Exception ignored) {}
    }
    return 0;
  }

  /**
   * Matches season_number as text, so a numeric 1 in the JSON still equals "1". The result is an
   * empty object when the season is not listed.
   */
  static JSONObject season(JSONObject series, String number) {
    JSONArray seasons = series.optJSONArray("seasons");
    if (seasons != null) {
      for (int i = 0; i < seasons.length(); i++) {
        JSONObject item = seasons.optJSONObject(i);
        if (item != null && item.optString("season_number").equals(number)) return item;
      }
    }
    return new JSONObject();
  }

  static String trailer(JSONObject item) {
    // Full links pass through. A bare 11-character id is turned into a YouTube watch link, and
    // anything else yields "".
    String value = first(item, "trailer_url", "youtube_trailer", "trailer");
    if (url(value)) return value;
    if (value.matches("[A-Za-z0-9_-]{11}")) return "https://www.youtube.com/watch?v=" + value;
    return "";
  }

  /**
   * Takes the list from "cast", else "actors", else "credits.cast", accepting JSON-array text.
   * Only the first 40 entries are examined, and entries without a non-blank name are dropped.
   */
  static List<JSONObject> cast(JSONObject item) {
    List<JSONObject> result = new ArrayList<>();
    Object value = item.opt("cast");
    if (value instanceof String && ((String) value).trim().startsWith("[")) {
      try { value = new JSONArray((String) value); } catch (Exception ignored) {}
    }
    if (!(value instanceof JSONArray)) value = item.opt("actors");
    JSONObject credits = item.optJSONObject("credits");
    if (!(value instanceof JSONArray) && credits != null) value = credits.opt("cast");
    if (value instanceof String && ((String) value).trim().startsWith("[")) {
      try { value = new JSONArray((String) value); } catch (Exception ignored) {}
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < Math.min(40, array.length()); i++) {
        JSONObject person = array.optJSONObject(i);
        if (person != null && !person.optString("name").trim().isEmpty()) result.add(person);
      }
    }
    return result;
  }

  /** Elenco em texto simples, quando o campo não é uma lista JSON. */
  static String castNames(JSONObject item) {
    Object value = item.opt("cast");
    if (!(value instanceof String)) return "";
    String names = (String) value;
    // A string that starts with "[" is left to cast(), so both helpers never report the same list.
    return names.trim().startsWith("[") ? "" : names;
  }
}
