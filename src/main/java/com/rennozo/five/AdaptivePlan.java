/*
 * Picks which stream variant and container format to play, and which pair to fall back to.
 * Variants are deduplicated by id and sorted by ChannelName.rank of their quality. A mode, AUTO or
 * one quality, narrows them to the eligible list, and tried records each id:format pair already
 * used so none repeats until the list is rebuilt. select alone moves current and format; the other
 * methods only choose which pair to request.
 */
package com.rennozo.five;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AdaptivePlan {
    static final class Variant {
        final String id;
        final String quality;
        final int source;

        Variant(String id, String quality, int source) {
            this.id = id;
            this.quality = quality;
            this.source = source;
        }
    }

    private final List<Variant> all = new ArrayList<>();
    private final List<Variant> eligible = new ArrayList<>();
    private final Set<String> tried = new HashSet<>();
    /**
     * m3u8 only when the file format says so; any other value, including null, gives ts.
     */
    private final String preferred;
    private String mode = "AUTO";
    private Variant current;
    private String format;

    AdaptivePlan(List<Variant> variants, String fileFormat) {
        Set<String> seen = new HashSet<>();
        for (Variant item : variants) {
            if (item.id != null && !item.id.isEmpty() && seen.add(item.id)) all.add(item);
        }
        // Collections.sort is stable, so variants of equal rank keep their input order; choose
        // then starts from the first, lowest-ranked entry.
        Collections.sort(all, (left, right) -> Integer.compare(
                ChannelName.rank(left.quality), ChannelName.rank(right.quality)));
        preferred = "m3u8".equals(fileFormat) ? "m3u8" : "ts";
        choose("AUTO");
    }

    String format() {
        return format;
    }

    String mode() {
        return mode;
    }

    String quality() {
        return current == null ? "Original" : current.quality;
    }

    int source() {
        return current == null ? -1 : current.source;
    }

    List<String> options() {
        List<String> values = new ArrayList<>();
        values.add("AUTO");
        // Lists only qualities that have at least one variant, in this fixed order after AUTO.
        String[] order = {"SD", "HD", "FHD", "FHDR", "H265", "4K", "Original"};
        for (String quality : order) {
            for (Variant item : all) {
                if (item.quality.equals(quality)) {
                    values.add(quality);
                    break;
                }
            }
        }
        return values;
    }

    boolean choose(String wantedMode) {
        List<Variant> set = new ArrayList<>();
        for (Variant item : all) {
            if (wantedMode.equals("AUTO") || item.quality.equals(wantedMode)) set.add(item);
        }
        // An unknown quality returns false and leaves mode, eligible and current as they were.
        if (set.isEmpty()) return false;
        mode = wantedMode;
        eligible.clear();
        eligible.addAll(set);
        tried.clear();
        return select(eligible.get(0), preferred);
    }

    boolean pin(int quality, String wantedMode) {
        for (Variant item : all) {
            // Matches on the numeric source, not on the quality string, and narrows eligible to
            // that single variant.
            if (item.source != quality) continue;
            eligible.clear();
            eligible.add(item);
            mode = wantedMode;
            tried.clear();
            return select(item, preferred);
        }
        return false;
    }

    boolean resumeAt(String id, String currentFormat) {
        for (Variant item : eligible) {
            if (!item.id.equals(id)) continue;
            tried.clear();
            // Keeps the format already playing when it is ts or m3u8, else falls back to
            // preferred; tried is cleared so the pair can be chosen again.
            return select(item, "m3u8".equals(currentFormat) ? "m3u8"
                    : "ts".equals(currentFormat) ? "ts" : preferred);
        }
        return false;
    }

    boolean recoverQuality(String quality) {
        for (Variant item : eligible) {
            if (item.quality.equals(quality) && untried(item)) return selectUntried(item);
        }
        return false;
    }

    private boolean select(Variant item, String requestedFormat) {
        String key = item.id + ":" + requestedFormat;
        if (!tried.add(key)) return false;
        current = item;
        format = requestedFormat;
        return true;
    }

    private boolean untried(Variant item) {
        // True while either format of the variant is still unused.
        return !tried.contains(item.id + ":" + preferred)
                || !tried.contains(item.id + ":" + other(preferred));
    }

    private boolean selectUntried(Variant item) {
        return select(item, preferred) || select(item, other(preferred));
    }

    private static String other(String formatName) {
        return formatName.equals("ts") ? "m3u8" : "ts";
    }

    /**
     * Fallback order: in AUTO moving up, the first higher-ranked untried variant; moving down, the
     * other format of the current one; then another variant of the same quality, then any untried
     * one, then the other format. With A(HD) and B(FHD), preferred ts and A:ts playing,
     * next(false) gives A:m3u8, and the next call gives B:ts; false means every pair was tried.
     */
    boolean next(boolean movingUp) {
        if (current == null) return false;
        if (movingUp && mode.equals("AUTO")) {
            int rank = ChannelName.rank(current.quality);
            for (Variant item : eligible) {
                if (ChannelName.rank(item.quality) > rank && untried(item)) return selectUntried(item);
            }
        }
        if (!movingUp && select(current, other(format))) return true;
        for (Variant item : eligible) {
            if (item != current && item.quality.equals(current.quality) && untried(item)) {
                return selectUntried(item);
            }
        }
        for (Variant item : eligible) {
            if (item != current && untried(item)) return selectUntried(item);
        }
        return select(current, other(format));
    }
}
