/*
 * Loads the retro game catalog from a cached copy under the app files directory, or else from the
 * bundled asset, and can refresh it from an authenticated server endpoint, replacing the cache
 * only after the new data parses. Each entry becomes an immutable Game whose id comes from its
 * category and URL. That id keys both the favorites set and the recent list kept in private
 * preferences. filter combines catalog, favorites and recents for display, while rom and prepare
 * map a Game to its file on disk, fill it from the bundled asset or a download, and unpack it.
 */
package com.rennozo.five;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RetroRepository {
    /**
     * Parallel to TITLES: title() shows the category at index i with the title at the same index,
     * and the Game constructor rejects any category not listed here.
     */
    static final String[] CATEGORIES = {"snes", "megadrive", "gba", "gbc", "ps1", "neogeo", "nds"};
    static final String[] TITLES = {"Super Nintendo", "Mega Drive", "Game Boy Advance", "Game Boy Color", "PlayStation", "Neo Geo", "Nintendo DS"};

    public static final class Game {
        public final String id;
        public final String name;
        public final String category;
        public final String url;
        public final String cover;
        public final String ext;
        public final String romName;
        public final String asset;
        public final long size;

        Game(JSONObject o) throws JSONException {
            category = o.getString("category");
            url = o.getString("url");
            name = o.getString("name");
            // Deriving the id from category and URL means the same URL under two categories gives
            // two games, while exact repeats share one id that parse deduplicates.
            id = RetroFiles.key(category + "|" + url);
            cover = o.optString("cover", "");
            // Keeps only ASCII letters and digits, lowercased, so ".ZIP" becomes "zip" before
            // rom() uses it as a file suffix.
            ext = o.optString("ext", "").replaceAll("[^a-zA-Z0-9]", "").toLowerCase(Locale.ROOT);
            romName = o.optString("romName", name);
            // Only this one bundled path is accepted; any other value becomes empty, so prepare()
            // downloads from url instead.
            asset = "retro/roms/sonicwi2.zip".equals(o.optString("asset")) ? "retro/roms/sonicwi2.zip" : "";
            size = o.optLong("size", 0);
            // 3L << 30 is 3,221,225,472 bytes; a size outside 0 to that, an unknown category, a
            // URL rejected by RetroFiles.webUrl or a blank name throws, and parse then skips the
            // entry.
            if (!Arrays.asList(CATEGORIES).contains(category) || !RetroFiles.webUrl(url) || name.trim().isEmpty() || size < 0 || size > 3L << 30)
                throw new JSONException("Jogo inválido");
        }

        public JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("name", name).put("category", category).put("url", url).put("cover", cover).put("ext", ext).put("romName", romName).put("size", size).put("asset", asset);
                return o;
            } catch (JSONException e) {
                // Rethrown unchecked so callers of json() need no checked-exception handling.
                throw new IllegalStateException(e);
            }
        }
    }

    private final Context context;
    private final SharedPreferences prefs;

    public RetroRepository(Context context) {
        this.context = context.getApplicationContext();
        // Favorites are a string set and recents a JSON array string in this file, both holding
        // Game.id values.
        prefs = this.context.getSharedPreferences("five-retro", Context.MODE_PRIVATE);
    }

    static String normal(String s) {
        // Decomposes accented letters and strips the combining marks before lowercasing, so "Ação"
        // becomes "acao" and a query typed without accents still matches.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    // Uma entrada malformada não pode ocultar o restante do catálogo remoto.
    static List<Game> parse(byte[] data) throws Exception {
        JSONArray items = new JSONObject(new String(data, "UTF-8")).getJSONArray("games");
        // An oversized array is rejected as a whole rather than truncated.
        if (items.length() > 20000) throw new JSONException("Catálogo muito grande");
        List<Game> games = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                Game game = new Game(items.getJSONObject(i));
                // HashSet.add returns false for an id already seen, so the first entry with a
                // given id wins.
                if (seen.add(game.id)) games.add(game);
            } catch (JSONException ignored) {
            }
        }
        // Throwing on an empty result lets load() fall back to the bundled catalog and keeps
        // update() from caching a catalog with no usable games.
        if (games.isEmpty()) throw new JSONException("Catálogo vazio");
        return games;
    }

    public List<Game> load() throws Exception {
        File cached = new File(context.getFilesDir(), "retro/catalog.json");
        // The cache written by update() wins; if reading or parsing it fails, the error is
        // swallowed and the bundled asset is used.
        if (cached.isFile()) {
            try {
                return parse(RetroFiles.read(new FileInputStream(cached), 8 << 20));
            } catch (Exception ignored) {
            }
        }
        return parse(RetroFiles.read(context.getAssets().open("retro/catalog.json"), 8 << 20));
    }

    public List<Game> update(String token) throws Exception {
        // Anything other than exactly 64 lowercase hex characters fails before any network access.
        if (token == null || !token.matches("[a-f0-9]{64}")) throw new IOException("Sessão ausente");
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("five.retro", "https://api.example/five/api.php") + "?action=retro_catalog").openConnection();
        try {
            // O bearer token não deve ser reenviado por redirecionamentos.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(6000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Authorization", "Bearer " + token);
            // Any status other than 200, including an unfollowed 3xx, counts as unavailable.
            if (c.getResponseCode() != 200) throw new IOException("Catálogo remoto indisponível");
            JSONObject root = new JSONObject(new String(RetroFiles.read(c.getInputStream(), 8 << 20), "UTF-8"));
            // The server wraps the catalog in an envelope with an ok flag and a data object; data
            // is re-serialized so the cached file has the shape parse expects.
            if (!root.optBoolean("ok")) throw new IOException("Catálogo remoto indisponível");
            byte[] payload = root.getJSONObject("data").toString().getBytes("UTF-8");
            // Parsing before the write means a payload that parse rejects never replaces the
            // cached catalog.
            List<Game> games = parse(payload);
            RetroFiles.atomic(new File(context.getFilesDir(), "retro/catalog.json"), payload);
            return games;
        } finally {
            c.disconnect();
        }
    }

    /**
     * category is a catalog category or one of the views "all", "favorites" or "recent"; the query
     * matches as an accent- and case-insensitive substring of the name, and an empty query matches
     * every game.
     */
    public List<Game> filter(List<Game> base, String category, String query) {
        String q = normal(query);
        Set<String> favorites = prefs.getStringSet("favorites", Collections.<String>emptySet());
        final List<String> recent = recentIds();
        List<Game> result = new ArrayList<>();
        for (Game game : base) {
            if (!"all".equals(category) && !"favorites".equals(category) && !"recent".equals(category) && !game.category.equals(category)) continue;
            if ("favorites".equals(category) && !favorites.contains(game.id)) continue;
            if ("recent".equals(category) && !recent.contains(game.id)) continue;
            if (!q.isEmpty() && !normal(game.name).contains(q)) continue;
            result.add(game);
        }
        if ("recent".equals(category)) {
            // played() inserts at index 0, so sorting by position in the recent list puts the
            // last-played game first; every game kept here is in that list, so indexOf never
            // returns -1.
            Collections.sort(result, new Comparator<Game>() {
                public int compare(Game left, Game right) {
                    return recent.indexOf(left.id) - recent.indexOf(right.id);
                }
            });
        }
        return result;
    }

    public boolean favorite(Game game) {
        return prefs.getStringSet("favorites", Collections.<String>emptySet()).contains(game.id);
    }

    public void toggle(Game game) {
        // The set returned by getStringSet must not be modified, so a copy is edited and stored
        // back.
        Set<String> set = new HashSet<>(prefs.getStringSet("favorites", Collections.<String>emptySet()));
        if (!set.remove(game.id)) set.add(game.id);
        prefs.edit().putStringSet("favorites", set).apply();
    }

    List<String> recentIds() {
        List<String> result = new ArrayList<>();
        try {
            // A missing or malformed stored value yields an empty or partial list instead of an
            // error.
            JSONArray array = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        } catch (Exception ignored) {
        }
        return result;
    }

    public void played(Game game) {
        List<String> recent = recentIds();
        // Removing before inserting at the front moves a replayed game to the top without
        // duplicating it; the loop then keeps only the 50 newest ids.
        recent.remove(game.id);
        recent.add(0, game.id);
        while (recent.size() > 50) recent.remove(recent.size() - 1);
        prefs.edit().putString("recent", new JSONArray(recent).toString()).apply();
    }

    public File rom(Game game) {
        // Disallowed characters become underscores: romName "Ação 2" with ext "zip" gives "A__o
        // 2", then "A__o 2.zip"; the 100-character cut happens before the extension is added.
        String safe = game.romName.replaceAll("[^a-zA-Z0-9._() -]", "_");
        if (safe.isEmpty()) safe = "game";
        if (safe.length() > 100) safe = safe.substring(0, 100);
        String file = safe.toLowerCase(Locale.ROOT).endsWith("." + game.ext) ? safe : safe + "." + (game.ext.isEmpty() ? "rom" : game.ext);
        // Each game gets its own directory named by its id, so equal romNames of different games
        // do not collide.
        return new File(new File(context.getFilesDir(), "retro/roms/" + game.id), file);
    }

    public File prepare(Game game, RetroFiles.Progress progress) throws Exception {
        File source = rom(game);
        // A file that RetroFiles.valid accepts for the declared size is reused without copying or
        // downloading.
        if (!RetroFiles.valid(source, game.size)) {
            if (!game.asset.isEmpty()) {
                if (progress.cancelled()) throw new InterruptedIOException("Download cancelado.");
                RetroFiles.atomic(source, RetroFiles.read(context.getAssets().open(game.asset), 16 << 20));
                // The copy is checked again and deleted on failure so a bad copy is not reused on
                // the next call.
                if (!RetroFiles.valid(source, game.size)) {
                    source.delete();
                    throw new IOException("O jogo incluído está incompleto.");
                }
            } else RetroFiles.download(game.url, source, game.size, progress);
        }
        // Unpacks into an "unpacked" directory beside the ROM file.
        return RetroFiles.unpack(source, new File(source.getParentFile(), "unpacked"), game.category, progress);
    }

    public static String title(String category) {
        int i = Arrays.asList(CATEGORIES).indexOf(category);
        // Unknown categories, including the views "all", "favorites" and "recent", get the generic
        // heading.
        return i < 0 ? "Games Retrô" : TITLES[i];
    }
}
