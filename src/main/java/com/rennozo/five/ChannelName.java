/*
 * Cleans provider channel names by removing quality tags such as a leading "[FHD]" or a trailing
 * "HD 2" or "4K BACKUP". It then derives a grouping key, a quality label, its sort rank and a
 * display form from what is left. tokens and base run the same strip loop: tokens keeps the
 * removed tags and base keeps the remaining name.
 */
package com.rennozo.five;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChannelName {
  private static final String TOKEN =
      "(?:FULL[ ._-]*HD|FHDR|FHD|HDR|H[ ._-]*265|HEVC|UHD|4K|HD|SD|1080P?|720P?|480P?)";
  /**
   * Matches a trailing tag with optional separators, brackets, a one-to-three-digit number and a
   * BACKUP, BK, ALT or LINK marker, anchored at the end; in "ESPN HD 2" it matches " HD 2" with
   * group 1 "HD".
   */
  private static final Pattern SUFFIX = Pattern.compile(
      "(?i)(?:[\\s._|:/\u2013\u2014-]*[\\[(]?)(" + TOKEN + ")(?:[ ._-]*[0-9]{1,3})?[\\])]?"
          + "\\s*(?:(?:[|:/_-]\\s*)?(?:BACKUP|BK|ALT|LINK)\\s*[0-9]*)?\\s*$");
  /**
   * Only a bracketed tag at the start is removed, as in "[HD] Globo".
   */
  private static final Pattern PREFIX = Pattern.compile(
      "(?i)^\\s*\\[(" + TOKEN + ")(?:[ ._-]*[0-9]{1,3})?\\]\\s*");

  private ChannelName() {}

  private static String baseName(String raw) {
    // NFKC folds compatibility forms, such as full-width letters, into their plain forms before
    // matching.
    return Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFKC).trim();
  }

  private static List<String> tokens(String raw) {
    List<String> tokens = new ArrayList<>();
    String value = baseName(raw);
    Matcher prefix = PREFIX.matcher(value);
    if (prefix.find()) { tokens.add(prefix.group(1)); value = value.substring(prefix.end()); }
    // Matching again on the shortened text removes stacked tags one at a time, so "Globo FHD HEVC"
    // gives "HEVC" then "FHD". A match at index 0 stops the loop, so a name made only of a tag is
    // kept.
    for (Matcher suffix = SUFFIX.matcher(value); suffix.find(); suffix = SUFFIX.matcher(value)) {
      if (suffix.start() == 0) break;
      tokens.add(suffix.group(1));
      value = value.substring(0, suffix.start()).trim();
    }
    return tokens;
  }

  /** Remove etiquetas iniciais/finais sem destruir o nome que o provedor forneceu. */
  static String base(String raw) {
    String value = baseName(raw);
    Matcher prefix = PREFIX.matcher(value);
    if (prefix.find()) value = value.substring(prefix.end());
    for (Matcher suffix = SUFFIX.matcher(value); suffix.find(); suffix = SUFFIX.matcher(value)) {
      if (suffix.start() == 0) break;
      value = value.substring(0, suffix.start()).trim();
    }
    // Drops leftover trailing separators and collapses spaces; if nothing remains, the normalized
    // input is returned.
    value = value.replaceAll("[\\s._|:/\u2013\u2014-]+$", "").replaceAll("\\s+", " ").trim();
    return value.isEmpty() ? baseName(raw) : value;
  }

  /** NFD sem Locale implícito: a mesma transliteração vale em qualquer região. */
  static String key(String raw) {
    // NFD splits accented letters into a base letter plus a mark, and the marks are removed, so
    // "São Paulo HD" gives "sao paulo".
    return Normalizer.normalize(base(raw), Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }

  static String quality(String raw) {
    boolean fourK = false, uhd = false, h265 = false, fhdr = false,
        fhd = false, hd = false, sd = false;
    for (String token : tokens(raw)) {
      // Removing separators lets "FULL HD" and "H.265" match "FULLHD" and "H265".
      String coded = token.toUpperCase(Locale.ROOT).replaceAll("[ ._-]", "");
      fourK |= coded.equals("4K"); uhd |= coded.equals("UHD");
      h265 |= coded.equals("H265") || coded.equals("HEVC");
      fhdr |= coded.equals("FHDR") || coded.equals("HDR");
      fhd |= coded.equals("FHD") || coded.equals("FULLHD") || coded.startsWith("1080");
      hd |= coded.equals("HD") || coded.startsWith("720");
      sd |= coded.equals("SD") || coded.startsWith("480");
    }
    // Precedence is 4K or UHD, then H265, FHDR, FHD, HD and SD, else "Original", so "Canal FHD
    // H265" yields "H265".
    if (fourK || uhd) return "4K"; if (h265) return "H265";
    if (fhdr) return "FHDR"; if (fhd) return "FHD"; if (hd) return "HD";
    return sd ? "SD" : "Original";
  }

  static int rank(String quality) {
    // A lower index sorts first, so FHD variants come ahead of 4K ones; unknown labels get 7,
    // after all listed ones.
    String[] order = {"FHD", "HD", "SD", "Original", "FHDR", "H265", "4K"};
    for (int i = 0; i < order.length; i++) if (order[i].equals(quality)) return i;
    return order.length;
  }

  static String display(String raw) {
    String prepared = base(raw);
    // Names with any lowercase letter are returned as given; only all-uppercase names are recased.
    if (!prepared.equals(prepared.toUpperCase(Locale.ROOT))) return prepared;
    Set<String> small = new HashSet<>(Arrays.asList("HBO", "ESPN", "CNN", "SBT", "TV", "SP", "RJ",
        "MG", "RS", "BA", "DF", "AM", "SC", "MT", "MS", "GO", "PE", "FX", "TNT", "NBA", "UFC", "PPV", "USA"));
    StringBuilder out = new StringBuilder();
    // Listed abbreviations and digit-only words stay uppercase and the others are capitalized, so
    // "CANAL SPORTV 2" becomes "Canal SporTV 2".
    for (String word : prepared.split(" ")) {
      if (out.length() > 0) out.append(' ');
      if (!small.contains(word) && !word.matches("[0-9]+")) {
        word = word.equals("SPORTV") ? "SporTV" : word.equals("REDETV") ? "RedeTV"
            : word.toLowerCase(Locale.ROOT);
        if (!word.isEmpty()) word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
      }
      out.append(word);
    }
    return out.toString();
  }
}
