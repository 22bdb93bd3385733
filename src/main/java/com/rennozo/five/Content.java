/*
 * Reads loosely typed provider JSON items for ids, covers, names and quality, groups live streams
 * into Channel objects, and keeps per-scope recent and favorite lists. Channel variants are sorted
 * by ChannelName.rank so selected() returns the preferred quality. History stores each list as a
 * JSON string in shared preferences under "scope:part" and matches live entries by id or name key.
 * It passes each favorites or recent write to ProfileSync with the lists before and after.
 */
package com.rennozo.five;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Normalização e estado local compartilhado. */
final class Content {
  /**
   * Anything other than a JSONArray gives an empty list, and non-object elements are skipped.
   */
  static List<JSONObject> list(Object value) {
    List<JSONObject> out = new ArrayList<>();
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.optJSONObject(i);
        if (item != null) out.add(item);
      }
    }
    return out;
  }

  /**
   * Series items use series_id and other kinds stream_id, falling back to "id" and then to an
   * empty string, so a non-null item never yields null.
   */
  static String id(JSONObject item, String kind) {
    return item.optString(kind.equals("series") ? "series_id" : "stream_id", item.optString("id"));
  }

  static String cover(JSONObject item) {
    return MediaData.first(item, "stream_icon", "cover", "movie_image", "cover_big");
  }

  /**
   * Prefers "added", then "last_modified", then 0.
   */
  static long added(JSONObject item) {
    return item.optLong("added", item.optLong("last_modified", 0));
  }

  /**
   * key groups a channel's variants, and the first element of variants is the one selected()
   * returns.
   */
  static final class Channel {
    String key, name;
    List<JSONObject> variants = new ArrayList<>();
    Set<String> categories = new HashSet<>();

    /**
     * Compares live ids only.
     */
    boolean containsId(String item) {
      for (JSONObject variant : variants) if (Content.id(variant, "live").equals(item)) return true;
      return false;
    }

    JSONObject selected() { return variants.get(0); }
  }

  static String name(JSONObject item) {
    return ChannelName.display(item.optString("name", "Sem título"));
  }

  static String quality(JSONObject item) {
    return ChannelName.quality(item.optString("name"));
  }

  /**
   * Groups items by ChannelName.key in order of first appearance, naming each channel from its
   * first item. Items with non-numeric ids or an empty key are dropped, and a repeated id within a
   * key is kept once. "Globo HD" (id 1) and "Globo FHD" (id 2) become one channel "globo" with the
   * FHD item first, because the stable sort orders variants by rank and keeps source order on
   * ties.
   */
  static List<Channel> channelsAdaptive(List<JSONObject> source) {
    Map<String, Channel> grouped = new LinkedHashMap<>();
    Map<String, Set<String>> ids = new HashMap<>();
    for (JSONObject item : source) {
      String id = id(item, "live");
      if (!id.matches("[0-9]+")) continue;
      String key = ChannelName.key(item.optString("name"));
      if (key.isEmpty()) continue;
      Channel channel = grouped.get(key);
      if (channel == null) {
        channel = new Channel();
        channel.key = key;
        channel.name = name(item);
        grouped.put(key, channel);
        ids.put(key, new HashSet<String>());
      }
      channel.categories.add(item.optString("category_id"));
      if (ids.get(key).add(id)) channel.variants.add(item);
    }
    for (Channel channel : grouped.values()) {
      Collections.sort(channel.variants, (left, right) -> Integer.compare(rank(left), rank(right)));
    }
    return new ArrayList<>(grouped.values());
  }

  static int rank(JSONObject item) {
    return ChannelName.rank(quality(item));
  }

  /**
   * Emits the first variant of each quality in rank order, then the rest in list order until 96
   * entries, skipping ids already emitted; every item is reduced by compact.
   */
  static JSONArray variants(Channel channel) {
    JSONArray output = new JSONArray();
    Set<String> added = new HashSet<>();
    for (String wanted : new String[] {"FHD", "HD", "SD", "Original", "FHDR", "H265", "4K"}) {
      for (JSONObject item : channel.variants) if (quality(item).equals(wanted)) {
        output.put(compact(item)); added.add(id(item, "live")); break;
      }
    }
    for (JSONObject item : channel.variants) {
      if (output.length() >= 96) break;
      if (added.add(id(item, "live"))) output.put(compact(item));
    }
    return output;
  }

  /**
   * Copies only the listed keys that are present; an exception stops copying and returns what was
   * copied so far.
   */
  static JSONObject compact(JSONObject item) {
    JSONObject out = new JSONObject();
    try {
      for (String key : new String[] {"stream_id", "series_id", "id", "num", "name", "category_id",
          "stream_icon", "cover", "container_extension", "is_adult", "parental_adult",
          "tv_archive", "tv_archive_duration"}) if (item.has(key)) out.put(key, item.get(key));
    } catch (Exception ignored) {}
    return out;
  }

  static List channels(List source) {
    return CatalogReady.channels(source);
  }

  /** Histórico e favoritos locais, separados por escopo. */
  static final class History {
    final Context context;
    final SharedPreferences prefs;
    final String scope;
    final ApiClient api;

    /**
     * Scope comes from the client, and read() filters by kids mode only when a client is present.
     */
    History(Context value, ApiClient api) {
      context = value.getApplicationContext();
      prefs = value.getSharedPreferences("five_history", Context.MODE_PRIVATE);
      scope = api.scope();
      this.api = api;
    }

    /**
     * With no client, read() returns stored entries unfiltered.
     */
    History(Context value, String scope) {
      context = value.getApplicationContext();
      prefs = value.getSharedPreferences("five_history", Context.MODE_PRIVATE);
      this.scope = scope; api = null;
    }

    JSONArray raw(String part) {
      // Unreadable stored text reads as an empty array.
      try { return new JSONArray(prefs.getString(scope + ":" + part, "[]")); }
      catch (Exception ignored) { return new JSONArray(); }
    }

    JSONArray read(String part) {
      JSONArray source = raw(part);
      // When kids mode is on, keeps only entries whose item and kind KidsMode.allowed accepts;
      // raw() stays unfiltered, so writes start from the full stored list.
      if (api == null || !KidsMode.enabled(context, api)) return source;
      JSONArray output = new JSONArray();
      for (JSONObject entry : Content.list(source)) {
        if (KidsMode.allowed(context, api, entry.optJSONObject("item"), entry.optString("kind"))) {
          output.put(entry);
        }
      }
      return output;
    }

    void write(String part, JSONArray value) {
      // Read before saving so ProfileSync receives both the previous and the new arrays; other
      // parts are stored without that call.
      JSONArray before = raw(part);
      prefs.edit().putString(scope + ":" + part, value.toString()).apply();
      if (part.equals("favorites") || part.equals("recent")) {
        ProfileSync.history(context, scope, part, before, value);
      }
    }

    void save(String kind, JSONObject item, long position, long duration) {
      try {
        String selected = id(item, kind);
        JSONArray existing = raw("recent");
        JSONArray output = new JSONArray();
        // The new entry goes first, earlier entries with the same kind and id are dropped, and the
        // list stops at 80 entries; any exception leaves the stored list unchanged.
        output.put(new JSONObject().put("kind", kind).put("item", item)
            .put("position", position).put("duration", duration)
            .put("time", System.currentTimeMillis()));
        for (int i = 0; i < existing.length() && output.length() < 80; i++) {
          JSONObject old = existing.optJSONObject(i);
          if (old == null || old.optJSONObject("item") == null) continue;
          if (!old.optString("kind").equals(kind)
              || !id(old.optJSONObject("item"), kind).equals(selected)) output.put(old);
        }
        write("recent", output);
      } catch (Exception ignored) {}
    }

    long position(String kind, String target) {
      JSONArray recent = raw("recent");
      for (int i = 0; i < recent.length(); i++) {
        JSONObject entry = recent.optJSONObject(i);
        if (entry == null || entry.optJSONObject("item") == null) continue;
        if (entry.optString("kind").equals(kind)
            && id(entry.optJSONObject("item"), kind).equals(target)) {
          long current = entry.optLong("position"), duration = entry.optLong("duration");
          // Resumes only if the duration is unknown or at least 90,000 ms remain; a stored
          // 3,550,000 of 3,600,000 leaves 50,000 and returns 0.
          return duration <= 0 || duration - current >= 90_000 ? current : 0;
        }
      }
      return 0;
    }

    boolean favorite(String kind, String target) {
      JSONArray favorites = raw("favorites");
      for (int i = 0; i < favorites.length(); i++) {
        JSONObject entry = favorites.optJSONObject(i);
        if (entry != null && entry.optJSONObject("item") != null
            && entry.optString("kind").equals(kind)
            && id(entry.optJSONObject("item"), kind).equals(target)) return true;
      }
      return false;
    }

    /**
     * Matching by id or by name key lets a favorite stored from one variant mark the whole
     * channel.
     */
    boolean favoriteLive(Channel channel) {
      JSONArray favorites = raw("favorites");
      for (int i = 0; i < favorites.length(); i++) {
        JSONObject entry = favorites.optJSONObject(i);
        if (entry == null || !entry.optString("kind").equals("live")
            || entry.optJSONObject("item") == null) continue;
        JSONObject item = entry.optJSONObject("item");
        if (channel.containsId(id(item, "live"))
            || ChannelName.key(item.optString("name")).equals(channel.key)) return true;
      }
      return false;
    }

    /**
     * Removes every live favorite matching by id or name key; when none matched, the selected
     * variant is added, and the result is true only when it was added.
     */
    boolean toggleLive(Channel channel) {
      JSONArray favorites = raw("favorites");
      JSONArray output = new JSONArray();
      boolean removed = false;
      for (int i = 0; i < favorites.length(); i++) {
        JSONObject entry = favorites.optJSONObject(i);
        if (entry == null) continue;
        JSONObject item = entry.optJSONObject("item");
        if (item != null && entry.optString("kind").equals("live")
            && (channel.containsId(id(item, "live"))
            || ChannelName.key(item.optString("name")).equals(channel.key))) removed = true;
        else output.put(entry);
      }
      if (!removed) {
        try { output.put(new JSONObject().put("kind", "live").put("item", channel.selected())); }
        catch (Exception ignored) {}
      }
      write("favorites", output);
      return !removed;
    }

    /**
     * Toggles a favorite of any kind, matched by kind and id only. Entries without an item are
     * dropped from the rewritten list, and any exception returns false.
     */
    boolean toggle(String kind, JSONObject item) {
      try {
        String selected = id(item, kind);
        JSONArray favorites = raw("favorites");
        JSONArray output = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < favorites.length(); i++) {
          JSONObject old = favorites.optJSONObject(i);
          if (old == null || old.optJSONObject("item") == null) continue;
          if (old.optString("kind").equals(kind)
              && id(old.optJSONObject("item"), kind).equals(selected)) removed = true;
          else output.put(old);
        }
        if (!removed) output.put(new JSONObject().put("kind", kind).put("item", item));
        write("favorites", output);
        return !removed;
      } catch (Exception error) { return false; }
    }
  }
}
