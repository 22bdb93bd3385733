/*
 * Turns free-form channel names into comparable keys and uses those keys, along with stream ids,
 * to pick the streams that belong to one channel entry. candidates gathers target keys and ids
 * from a JSON object. It then keeps each stream whose variant stream_id is one of the ids, or
 * whose normalized name equals a key or extends it after a space. key is the one normalizer used
 * on both sides, so targets and stream names are compared in the same form.
 */
package com.rennozo.five;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Channel name normalization and stream matching helpers. */
public final class FlixChannels {
    /**
     * Steps in order: lowercase the text, strip accents, strip quality and codec tags, and
     * collapse punctuation to single spaces. Then split letters from digits and repeatedly peel a
     * leading number, "br", "brasil" or "canal", and a trailing "br" or "brasil", until a pass
     * changes nothing. For example, "Disney+ HD BR" becomes "disney plus br" and then "disney
     * plus". "03 Canal Globo" loses "03" in one pass and "canal" in the next. Null gives "".
     */
    public static String key(String value) {
        String plus = "disney plus";
        String result = Normalizer.normalize(value == null
                ? ""
                : value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        result = result.replaceAll("disney\\s*(?:\\+|plus)", plus + " ");
        result = result.replaceAll("[\u00b9\u00b2\u00b3\u2070\u2074\u2075\u2076\u2077\u2078\u2079]", "");
        result = result.replaceAll("\\b(?:4k|8k|uhd|fhdr|fhd2?|full[ ._-]*hd|hd2?|" +
                "sd2?|h[ ._-]?26[45]|hevc)\\b", " ");
        result = result.replaceAll("[^a-z0-9]+", " ");
        result = result.replaceAll("([a-z])([0-9])", "$1 $2").trim();
        while (true) {
            String next = result.replaceFirst("^(?:[0-9]+|br|brasil|canal) +", "")
                    .replaceFirst(" +(?:br|brasil)$", "").trim();
            if (result.equals(next)) {
                result = result.replaceAll("\\bspor +tv\\b", "sportv")
                        .replaceAll(" +", " ");
                if (result.equals("premiere fc") ||
                        result.equals("premiere futebol clube")) {
                    result = "premiere";
                }
                // A bare "sportv" or "espn" gets " 1" appended, so "ESPN" and "ESPN 1" share the
                // key "espn 1".
                if (result.equals("sportv") || result.equals("espn")) {
                    result += " 1";
                }
                return result;
            }
            result = next;
        }
    }

    public static List<?> candidates(JSONObject data, List<?> streams) {
        Set<String> keys = new LinkedHashSet<>();
        Set<String> ids = new HashSet<>();
        // optString returns "" for a missing key, and add and id both skip empty values, so absent
        // fields contribute nothing.
        add(keys, data.optString("channel_name"));
        id(ids, data.optString("stream_id"));
        JSONArray list = data.optJSONArray("channels");
        if (list != null) {
            for (int index = 0; index < list.length(); index++) {
                Object item = list.opt(index);
                if (item instanceof JSONObject) {
                    JSONObject value = (JSONObject) item;
                    // An object entry takes its name from "name" and falls back to "nome".
                    add(keys, value.optString("name", value.optString("nome")));
                    id(ids, value.optString("stream_id"));
                } else if (item instanceof String) add(keys, (String) item);
            }
        }
        List<Object> matches = new ArrayList<>();
        for (Object stream : streams) {
            boolean matches_this = false;
            // A stream matches if any of its variants carries one of the collected stream ids.
            Object variants = Flix26.field(stream, "variants");
            if (variants instanceof List) for (Object variant :
                    (List<?>) variants) {
                if (variant instanceof JSONObject && ids.contains(
                        ((JSONObject) variant).optString("stream_id"))) {
                    matches_this = true;
                }
            }
            String streamKey = key(String.valueOf(Flix26.field(stream, "name")));
            // A prefix match needs a space after the target, so "premiere" matches "premiere 2"
            // but not "premiered".
            for (String target : keys) {
                if (streamKey.equals(target) ||
                        streamKey.startsWith(target + " ")) matches_this = true;
            }
            if (matches_this) matches.add(stream);
        }
        // Matches keep the order of the input streams, and each stream appears at most once.
        return matches;
    }

    static void add(Set<String> keys, String value) {
        // One value may list several names separated by commas, semicolons, pipes, slashes or line
        // breaks, and each name is keyed on its own.
        for (String part : value.split("[,;|/\\r\\n]+")) {
            String normalized = key(part);
            if (!normalized.isEmpty()) keys.add(normalized);
        }
    }

    static void id(Set<String> ids, String value) {
        if (!value.isEmpty()) ids.add(value);
    }
}
