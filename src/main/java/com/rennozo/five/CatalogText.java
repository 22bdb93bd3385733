/*
 * Tests whether an item's normalized name contains the normalized filter, reusing the last
 * normalization on the same thread while the raw filter text is unchanged.
 */
package com.rennozo.five;

import org.json.JSONObject;

/** Name matcher that caches the normalized filter term per thread. */
public final class CatalogText {
    static final ThreadLocal<String[]> terms = new ThreadLocal<>();

    public static boolean matches(JSONObject item, String filter) {
        // A null or empty filter matches every item.
        if (filter == null || filter.isEmpty()) return true;
        String[] cached = terms.get();
        if (cached == null || !filter.equals(cached[0])) {
            cached = new String[]{filter, MediaData.normalized(filter)};
            terms.set(cached);
        }
        return MediaData.normalized(item.optString("name")).contains(cached[1]);
    }
}
