/*
 * Turns raw JSON rows into a searchable list of channels, films, series or episodes grouped by
 * category. The static helpers items, seasons, categoryIds and cover build Entry values from JSON
 * objects. The constructor then counts how many entries fall under each category id and builds the
 * Category list: an ALL row first, then the named categories that have entries, then ids with no
 * name and an UNFILED row when needed. entries(categoryId, search) and categories(search) filter
 * those fixed lists by substring matching, after fold has removed accents and case.
 */
package com.rennozo.five;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiViewCatalog {
    /**
     * Pseudo category ids. ALL selects every entry and UNFILED selects entries whose categoryIds
     * set is empty. entries() tests for both before treating a value as an ordinary id.
     */
    public static final String ALL = "@all";
    public static final String UNFILED = "@unfiled";

    public static final class Category {
        public final String id;
        public final String name;
        /**
         * Number of entries filed under this id. An entry with several ids is counted once under
         * each, so the counts can add up to more than entries.size().
         */
        public final int count;

        Category(String id, String name, int count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }
    }

    public static final class Entry {
        public final String kind;
        public final String title;
        public final String subtitle;
        public final String cover;
        public final JSONObject item;
        /**
         * Folded title plus subtitle, so a search also matches subtitle text such as the year or
         * the rating.
         */
        final String searchKey;
        public final List<JSONObject> variants;
        public final Set<String> categoryIds;

        public Entry(String kind, String title, String subtitle, String cover,
                     JSONObject item, List<JSONObject> variants, Set<String> categoryIds) {
            this.kind = kind;
            this.title = title;
            this.subtitle = subtitle;
            this.cover = cover;
            this.item = item;
            this.searchKey = fold(title + " " + subtitle);
            // Both collections are copied before wrapping, so later changes to the caller's list
            // or set do not reach the entry; the LinkedHashSet keeps the given order and drops
            // duplicate ids.
            this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
            this.categoryIds = Collections.unmodifiableSet(new LinkedHashSet<>(categoryIds));
        }
    }

    public final List<Category> categories;
    public final List<Entry> entries;
    public final String kind;

    public MultiViewCatalog(String kind, List<JSONObject> rawCategories, List<Entry> rawEntries) {
        this.kind = kind;
        entries = Collections.unmodifiableList(new ArrayList<>(rawEntries));
        // Trimmed ids mapped to their names, in raw order; blank or "null" ids are skipped. A
        // repeated id keeps its first position but takes the later name.
        Map<String, String> names = new LinkedHashMap<>();
        for (JSONObject category : rawCategories) {
            String id = clean(category.optString("category_id"));
            if (!id.isEmpty()) names.put(id, first(category, "category_name", "name"));
        }
        // Entries with no category ids are counted under UNFILED instead.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry.categoryIds.isEmpty()) {
                counts.put(UNFILED, counts.containsKey(UNFILED) ? counts.get(UNFILED) + 1 : 1);
            } else {
                for (String id : entry.categoryIds) {
                    counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
                }
            }
        }
        List<Category> rows = new ArrayList<>();
        // The label depends on kind: "live" gives channels, "vod" gives films, and any other kind
        // gives series. The count is every entry.
        rows.add(new Category(ALL, kind.equals("live") ? "Todos os canais"
                : kind.equals("vod") ? "Todos os filmes" : "Todas as séries", entries.size()));
        // Named categories with no entries are left out. counts.remove takes the value, so the
        // next loop sees only ids that were never named; an empty name becomes "Categoria <id>".
        for (Map.Entry<String, String> name : names.entrySet()) {
            if (counts.containsKey(name.getKey())) {
                rows.add(new Category(name.getKey(), name.getValue().isEmpty()
                        ? "Categoria " + name.getKey() : name.getValue(), counts.remove(name.getKey())));
            }
        }
        // Leftovers appear in the order they were first met among the entries. For example, an
        // entry in id "7" that is absent from rawCategories produces a row named "Categoria 7".
        for (Map.Entry<String, Integer> leftover : counts.entrySet()) {
            rows.add(new Category(leftover.getKey(), leftover.getKey().equals(UNFILED)
                    ? "Sem categoria" : "Categoria " + leftover.getKey(), leftover.getValue()));
        }
        categories = Collections.unmodifiableList(rows);
    }

    /**
     * A null or empty search folds to "", which every searchKey contains, so only the category
     * test applies. An unknown or null categoryId yields an empty list.
     */
    public List<Entry> entries(String categoryId, String search) {
        List<Entry> rows = new ArrayList<>();
        String query = fold(search);
        for (Entry entry : entries) {
            boolean category = ALL.equals(categoryId)
                    || (UNFILED.equals(categoryId) ? entry.categoryIds.isEmpty()
                    : entry.categoryIds.contains(categoryId));
            if (category && entry.searchKey.contains(query)) rows.add(entry);
        }
        return rows;
    }

    /**
     * Matches on the folded category name only, never on the id; returns a new list each call.
     */
    public List<Category> categories(String search) {
        List<Category> rows = new ArrayList<>();
        String query = fold(search);
        for (Category category : categories) {
            if (fold(category.name).contains(query)) rows.add(category);
        }
        return rows;
    }

    /**
     * Series rows take their id from series_id and all other types from stream_id, falling back to
     * "id". Rows whose id is not all ASCII digits, including an empty id, are dropped. Any type
     * other than "series" is labelled as a film.
     */
    public static List<Entry> items(String type, List<JSONObject> rawItems) {
        List<Entry> rows = new ArrayList<>();
        for (JSONObject item : rawItems) {
            String id = first(item, type.equals("series") ? "series_id" : "stream_id", "id");
            if (!id.matches("[0-9]+")) continue;
            String title = first(item, "name", "title");
            if (title.isEmpty()) title = type.equals("series") ? "Série" : "Filme";
            // A full date keeps only its first four characters; for example "2019-05-01" becomes
            // "2019", which gives a subtitle like "FILME · 2019 · ★ 7.5".
            String year = first(item, "year", "releaseDate", "release_date");
            if (year.length() > 4) year = year.substring(0, 4);
            String rating = first(item, "rating");
            String subtitle = (type.equals("series") ? "SÉRIE" : "FILME")
                    + (year.isEmpty() ? "" : " · " + year)
                    + (rating.isEmpty() ? "" : " · ★ " + rating);
            rows.add(new Entry(type, title, subtitle, cover(item), item,
                    Collections.<JSONObject>emptyList(), categoryIds(item)));
        }
        return rows;
    }

    /**
     * Union of the single category_id and the category_ids array, with the single id first and
     * duplicates removed. Non-string array elements are read through optString, so the number 12
     * becomes "12".
     */
    public static Set<String> categoryIds(JSONObject item) {
        Set<String> values = new LinkedHashSet<>();
        String single = clean(item.optString("category_id"));
        if (!single.isEmpty()) values.add(single);
        JSONArray array = item.optJSONArray("category_ids");
        if (array != null) for (int index = 0; index < array.length(); index++) {
            String value = clean(array.optString(index));
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    /**
     * Groups episode objects by season, and the TreeMap orders the seasons in ascending order. A
     * null array gives an empty map. Elements that are not objects, or that lack a numeric id, are
     * skipped.
     */
    public static SortedMap<Integer, List<Entry>> seasons(JSONArray episodes) {
        SortedMap<Integer, List<Entry>> result = new TreeMap<>();
        if (episodes == null) return result;
        for (int index = 0; index < episodes.length(); index++) {
            JSONObject item = episodes.optJSONObject(index);
            if (item == null) continue;
            String id = first(item, "stream_id", "id");
            if (!id.matches("[0-9]+")) continue;
            // A missing season defaults to 1 and a negative one becomes 0. A missing episode
            // number falls back to the position plus one and is never below 1, so season 2 episode
            // 5 reads "T02 · E05".
            int season = Math.max(0, item.optInt("season", 1));
            int episode = Math.max(1, item.optInt("episode_num", index + 1));
            String title = first(item, "name", "title");
            if (title.isEmpty()) title = "Episódio " + episode;
            Entry entry = new Entry("episode", title,
                    String.format(Locale.ROOT, "T%02d · E%02d", season, episode),
                    cover(item), item, Collections.<JSONObject>emptyList(),
                    categoryIds(item));
            if (!result.containsKey(season)) result.put(season, new ArrayList<>());
            result.get(season).add(entry);
        }
        // Sorting uses the raw episode_num, so episodes without one sort as 0 at the front;
        // Collections.sort is stable, so they keep their array order.
        for (List<Entry> values : result.values()) {
            Collections.sort(values, (left, right) -> Integer.compare(
                    left.item.optInt("episode_num"), right.item.optInt("episode_num")));
        }
        return result;
    }

    /**
     * Tries the top-level image keys first, then movie_image or cover_big inside a nested "info"
     * object; returns "" when none is present.
     */
    public static String cover(JSONObject item) {
        String value = first(item, "stream_icon", "cover", "movie_image", "cover_big");
        return value.isEmpty() && item.optJSONObject("info") != null
                ? first(item.optJSONObject("info"), "movie_image", "cover_big") : value;
    }

    /**
     * Returns the first key whose cleaned value is non-empty. A missing key reads as "" through
     * optString and is passed over.
     */
    static String first(JSONObject item, String... keys) {
        for (String key : keys) {
            String value = clean(item.optString(key));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Treats the literal text "null", in any case, as absent, because optString turns a JSON null
     * into that string.
     */
    private static String clean(String value) {
        return value == null || "null".equalsIgnoreCase(value) ? "" : value.trim();
    }

    /**
     * NFD splits accented letters into a base letter and combining marks, \p{M} strips the marks,
     * and the text is lowercased in the root locale, so "Séries" folds to "series".
     */
    static String fold(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Negative input becomes zero and milliseconds are truncated. Under an hour the result is
     * mm:ss, so 65000 gives "01:05"; from an hour up it is h:mm:ss, so 3725000 gives "1:02:05".
     */
    public static String clock(long milliseconds) {
        long seconds = Math.max(0L, milliseconds) / 1000L;
        return seconds >= 3600L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L,
                seconds / 60L % 60L, seconds % 60L)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }
}
