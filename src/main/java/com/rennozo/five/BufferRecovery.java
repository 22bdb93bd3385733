package com.rennozo.five;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Recuperação ordenada: primeiro acima da qualidade inicial, depois abaixo, e por fim a inicial. */
final class BufferRecovery {
    private static final List<String> ORDER =
        Arrays.asList("SD", "HD", "FHD", "FHDR", "4K");
    private int base = -1, stage = 0; private boolean raised = false;
    static int rank(String quality) {
        if (quality.equals("UHD")) quality = "4K";
        return ORDER.indexOf(quality);
    }

    /** Retorna a próxima variante ainda não tentada, ou null ao esgotar a escada. */
    String next(String current, Collection<String> available) {
        // The base is fixed on the first call; an unknown quality returns null every time.
        if (base < 0) base = rank(current);
        if (base < 0) return null;
        // Each direction is tried once: nearest higher, then nearest lower, then the base only
        // after moving up. Base HD with SD and FHD available gives FHD, SD, then null.
        if (stage == 0) {
            stage = 1;
            for (int i = base + 1; i < ORDER.size(); i++)
                if (available.contains(ORDER.get(i))) { raised = true; return ORDER.get(i); }
        }
        if (stage == 1) {
            stage = 2;
            for (int i = base - 1; i >= 0; i--)
                if (available.contains(ORDER.get(i))) return ORDER.get(i);
            if (raised && available.contains(ORDER.get(base))) return ORDER.get(base);
        }
        return null;
    }

    /**
     * Clears base and stage so the next call starts a new ladder.
     */
    void reset() { base = -1; stage = 0; raised = false; }
}
