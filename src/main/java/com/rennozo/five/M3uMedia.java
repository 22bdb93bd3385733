/*
 * Keeps the full playback URLs of an M3U account, keyed by "live:", "movie:" or "series:" plus a
 * numeric id, both in a process-wide map and in an AES-GCM encrypted SharedPreferences entry.
 * Every account is identified by a scope, the SHA-256 hex of its session token. remember() fills
 * only the in-memory map from a server response. get() reads memory first, then the encrypted
 * copy. On a hit it writes the entry back to disk at the front of the list. forget() drops both
 * copies for the current scope. The public methods are synchronized on the class, so the shared
 * map is never touched concurrently.
 */
package com.rennozo.five;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Guarda os links M3U completos por conta, em memória e cifrados nas
 * preferências locais.
 */
public final class M3uMedia {
  private static final String PREFS = "five_m3u_media_v1";
  /**
   * Maps each scope to its itemKey→URL object. Iteration order is insertion order, which is what
   * remember() uses to evict the oldest scope once more than 8 are held.
   */
  private static final LinkedHashMap<String, JSONObject> memory = new LinkedHashMap<>();

  private M3uMedia() {}

  /**
   * Returns the session only when it belongs to an M3U account (base ending in "/m3u") with a
   * non-empty token; otherwise null, which makes every public method a no-op or a failure.
   */
  private static ApiClient.Session active(ApiClient api) {
    ApiClient.Session session = api == null ? null : api.session;
    return session != null && session.base != null && session.base.endsWith("/m3u") &&
        !session.token.isEmpty() ? session : null;
  }

  /**
   * Hex-encodes the 32-byte digest of the token, giving a 64-character id. It doubles as the map
   * key and the preferences key. A different token therefore never sees another account's URLs.
   */
  private static String scope(ApiClient.Session session) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] sum = digest.digest(session.token.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (byte b : sum) out.append(String.format(Locale.US, "%02x", b & 255));
    return out.toString();
  }

  private static boolean valid(String url) {
    return url != null && url.length() <= 6144 &&
        url.indexOf('\r') < 0 && url.indexOf('\n') < 0 &&
        ("http".equals(Uri.parse(url).getScheme()) ||
         "https".equals(Uri.parse(url).getScheme())) &&
        Uri.parse(url).getHost() != null &&
        Uri.parse(url).getUserInfo() == null &&
        Uri.parse(url).getFragment() == null;
  }

  /**
   * The SHA-256 of the fixed prefix plus the password gives 32 bytes, so the cipher runs as
   * AES-256. If the password changes, the stored tag no longer verifies and decryption throws.
   */
  private static SecretKeySpec key(ApiClient.Session session) throws Exception {
    // A chave local deriva da senha da sessão ativa.
    String seed = "rennoZo-M3U-cache-v1\0" + session.password;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] aesKey = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(aesKey, "AES");
  }

  /**
   * Stored layout is a 12-byte IV followed by ciphertext with a 16-byte GCM tag, all Base64
   * without line wraps. An absent entry yields an empty object, while tampered data or a wrong key
   * throws.
   */
  private static JSONObject recent(Context context, ApiClient.Session session,
      String scope) throws Exception {
    SharedPreferences preferences = context.getSharedPreferences(PREFS,
        Context.MODE_PRIVATE);
    String encoded = preferences.getString(scope, "");
    if (encoded.isEmpty()) return new JSONObject();
    byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
    // At most 28 bytes could not hold IV, tag and any plaintext. Anything over 1 MiB is treated as
    // garbage rather than decrypted.
    if (blob.length <= 12 + 16 || blob.length > 1024 * 1024) return new JSONObject();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(session),
        new GCMParameterSpec(128, blob, 0, 12));
    byte[] raw = cipher.doFinal(blob, 12, blob.length - 12);
    return new JSONObject(new String(raw, StandardCharsets.UTF_8));
  }

  /**
   * Rewrites the scope's stored list with itemKey first, followed by up to 63 other old keys in
   * their previous order, so the list is most-recently-used first and capped at 64. An unreadable
   * old list is discarded instead of blocking the write.
   */
  private static void persist(Context context, ApiClient.Session session,
      String scope, String itemKey, String url) throws Exception {
    JSONObject old;
    try {
      old = recent(context, session, scope);
    } catch (Exception ignored) {
      old = new JSONObject();
    }
    JSONObject next = new JSONObject();
    next.put(itemKey, url);
    Iterator<String> iterator = old.keys();
    int kept = 1;
    while (iterator.hasNext() && kept < 64) {
      String old_key = iterator.next();
      if (!old_key.equals(itemKey)) {
        next.put(old_key, old.optString(old_key));
        kept += 1;
      }
    }

    // A new random IV is drawn on every write. GCM must never reuse an IV with the same key.
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(session), new GCMParameterSpec(128, iv));
    byte[] cipher_text = cipher.doFinal(next.toString().getBytes(StandardCharsets.UTF_8));
    byte[] blob = new byte[12 + cipher_text.length];
    System.arraycopy(iv, 0, blob, 0, 12);
    System.arraycopy(cipher_text, 0, blob, 12, cipher_text.length);
    SharedPreferences preferences = context.getSharedPreferences(PREFS,
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    // Holds at most 8 accounts on disk. A ninth new scope wipes all stored scopes before its own
    // entry is added, while rewriting an existing scope never clears.
    if (!preferences.contains(scope) && preferences.getAll().size() >= 8) editor.clear();
    editor.putString(scope, Base64.encodeToString(blob, Base64.NO_WRAP)).apply();
  }

  /**
   * Accepts the server's "m3u_media" object only when its "m3u_scope" equals the hash of the
   * current token. Keys must match kind:digits (1 to 10 digits) and URLs must pass valid();
   * anything else is silently dropped.
   */
  public static synchronized void remember(Context context, ApiClient api,
      JSONObject data) {
    ApiClient.Session session = active(api);
    if (session == null || data == null) return;
    try {
      JSONObject map = data.optJSONObject("m3u_media");
      if (map == null || map.length() > 50000) return;
      String scope = scope(session);
      if (!scope.equals(data.optString("m3u_scope"))) return;
      JSONObject current = memory.get(scope);
      if (current == null) {
        current = new JSONObject();
        memory.put(scope, current);
      }
      Iterator<String> iterator = map.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        String url = map.optString(key);
        if (key.matches("(live|movie|series):[0-9]{1,10}") && valid(url)) {
          current.put(key, url);
        }
      }
      // Re-putting an existing scope keeps its original position, so eviction removes whichever
      // scope was first inserted, not the least recently used.
      while (memory.size() > 8) {
        memory.remove(memory.keySet().iterator().next());
      }
    } catch (Exception ignored) {}
  }

  /**
   * Looks up memory first and falls back to disk when memory has no valid URL. Apart from the
   * account-changed exception, any exception raised inside the try, decryption failures included,
   * is swallowed, so callers otherwise only see the exception thrown at the end.
   */
  public static synchronized String get(Context context, ApiClient api, String kind,
      String id) {
    ApiClient.Session session = active(api);
    if (session == null || kind == null || id == null ||
        !kind.matches("live|movie|series") || !id.matches("[0-9]{1,10}")) return null;
    try {
      String scope = scope(session);
      String itemKey = kind + ":" + id;
      JSONObject current = memory.get(scope);
      String url = current == null ? "" : current.optString(itemKey);
      if (!valid(url)) url = recent(context, session, scope).optString(itemKey);
      if (valid(url)) {
        // Re-reads api.session so that an account switch during the lookup does not hand out the
        // old account's URL.
        if (api.session == null || !session.token.equals(api.session.token)) {
          throw new IllegalStateException("O acesso foi alterado. Abra o conteúdo novamente.");
        }
        // Persisting on every successful read moves the item to the front and makes URLs known
        // only in memory survive a restart.
        persist(context, session, scope, itemKey, url);
        return url;
      }
    } catch (IllegalStateException changed) {
      throw changed;
    } catch (Exception ignored) {}
    throw new IllegalStateException("Atualize o conteúdo desse acesso M3U antes de reproduzir.");
  }

  /**
   * Clears only the current scope, from memory and from preferences; other accounts' entries stay.
   */
  public static synchronized void forget(Context context, ApiClient api) {
    ApiClient.Session session = active(api);
    if (session == null) return;
    try {
      String scope = scope(session);
      memory.remove(scope);
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit().remove(scope).apply();
    } catch (Exception ignored) {}
  }
}
