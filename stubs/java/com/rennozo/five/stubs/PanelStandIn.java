/*
 * Stand-in for the rennoZo panel (five/api.php), which can't be had here. A small HTTP server on
 * this machine that answers every action the app calls, computed from stubs/panel/data.json and
 * from what the app sends, and serves the streams as PCM WAV, or live channels as HLS with PCM in
 * fragmented MP4, that it makes itself.
 * As the licence server it always refuses: no profile is ever available, and login,
 * profile_login, trial_claim and heartbeat are refused with a message; pair_poll never says
 * "ready". Host side only: the start command and the tests run it and point the app's settings
 * (system properties five.panel and the others, see README) at it.
 */
package com.rennozo.five.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelStandIn {
    public final JSONObject data;
    /** What the app stored: personal_sync state, preferences, family, tickets, evolution, reports. */
    public final Map<String, JSONObject> synced = new LinkedHashMap<>();
    public final JSONObject preferences = new JSONObject();
    public final JSONArray family = new JSONArray(), tickets = new JSONArray(), reports = new JSONArray();
    public JSONObject evolution;
    private final java.util.Set<Integer> deleted = new java.util.HashSet<>();
    /** Each action asked with its reply's status, and each stream path served, in order. */
    public final List<String> actions = new ArrayList<>();
    private final HttpServer server;
    /** The data file's text: reset() brings every list back to it. */
    private final String original;
    /** What the update host serves as update.apk: the build's own resource package, an unsigned APK of this app. */
    private static final java.nio.file.Path UPDATE = Paths.get("target/resources.ap_");

    public PanelStandIn(String dataFile) throws Exception {
        original = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        data = new JSONObject(original);
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "panel-stand-in"); t.setDaemon(true); return t; }));
        server.start();
    }

    /** Forgets what the app stored and asked, as a new panel would. */
    public synchronized void reset() throws Exception {
        synced.clear();
        deleted.clear();
        JSONObject fresh = new JSONObject(original);
        for (Iterator<String> keys = fresh.keys(); keys.hasNext(); ) { String key = keys.next(); data.put(key, fresh.get(key)); }
        for (JSONArray list : new JSONArray[]{family, tickets, reports}) while (list.length() > 0) list.remove(0);
        for (java.util.Iterator<String> keys = preferences.keys(); keys.hasNext(); ) { keys.next(); keys.remove(); }
        actions.clear();
        evolution = new JSONObject().put("home", new JSONObject().put("order", new JSONArray()).put("hidden", new JSONArray()).put("pins", new JSONArray()))
                .put("followed", new JSONArray())
                .put("notices", new JSONArray().put(new JSONObject().put("id", 1).put("title", "Bem-vindo").put("body", "Organize sua Home em Ajustes.").put("read", false)));
    }

    /** http://127.0.0.1:port, the root of every URL this stand-in serves. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Points the app's fixed hosts at this stand-in. */
    public void point() {
        System.setProperty("five.panel", base() + "/five/api.php");
        System.setProperty("five.retro", base() + "/five/api.php");
        System.setProperty("five.brand", base() + "/five");
        System.setProperty("five.media", base());
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            java.nio.file.Path rom = path.matches("/five/roms/[a-z0-9]+\\.zip") ? rom(path.substring(11, path.length() - 4)) : null;
            if (path.endsWith("/api.php")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                byte[] raw = read(exchange.getRequestBody());
                JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
                String action = query.getOrDefault("action", "");
                Object[] reply = answer(action, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
                synchronized (this) { actions.add(action + " " + reply[0]); }
                send(exchange, (Integer) reply[0], "application/json", reply[1].toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/five/brand.php") && query(exchange.getRequestURI().getRawQuery()).getOrDefault("file", "").matches("brand-[a-f0-9]{64}\\.png")) {
                send(exchange, 200, "image/png", logo());
            } else if (rom != null) {
                send(exchange, 200, "application/zip", Files.readAllBytes(rom));
            } else if (path.equals("/five/update.apk") && Files.isRegularFile(UPDATE)) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(UPDATE));
            } else if (path.matches("/live/[^/]+/[^/]+/[0-9]+(\\.m3u8|/init\\.mp4|/[0-9]+\\.m4s)")) {
                String[] parts = path.split("/");
                String id = parts[4].replace(".m3u8", "");
                if (find("live", id) == null) send(exchange, 404, "text/plain", new byte[0]);
                else {
                    synchronized (this) { actions.add(path); }
                    hls(exchange, id, parts.length > 5 ? parts[5] : "");
                }
            } else if (path.matches("/(live|movie|series|timeshift)/.+\\.[A-Za-z0-9]+")) {
                String id = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*", "");
                if (find(path.startsWith("/movie") ? "vod" : path.startsWith("/series") ? "episode" : "live", id) == null) send(exchange, 404, "text/plain", new byte[0]);
                else {
                    synchronized (this) { actions.add(path); }
                    wav(exchange);
                }
            } else send(exchange, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            send(exchange, 500, "application/json", ("{\"ok\":false,\"error\":\"stand_in\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Object[] answer(String action, Map<String, String> q, JSONObject body, String auth) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject config = branded(data.getJSONObject("config"));
        switch (action) {
            case "device_register": {
                String mac = body.optString("mac");
                return ok(new JSONObject().put("mac", mac).put("device_key", code(body.optString("device_id")))
                        .put("config", config).put("profiles", new JSONArray()));
            }
            case "device_status":
                return ok(new JSONObject().put("profiles", profiles(auth)).put("config", config));
            case "device_profile_delete":
                if (session(auth)) deleted.add(body.optInt("profile_id"));
                return ok(new JSONObject().put("profiles", profiles(auth)).put("config", config));
            case "login":
                return refuse(403, "invalid_login", "Usuário ou senha não conferem com um acesso ativo neste painel.");
            case "profile_login":
                return refuse(403, "profile_unavailable", "Este acesso não está liberado para este aparelho.");
            case "trial_claim":
                return refuse(403, "trial_unavailable", "O teste grátis não está disponível para este aparelho.");
            case "heartbeat":
                return refuse(401, "session_invalid", "Sessão não reconhecida pelo painel.");
            case "logout": case "family_save": case "home_save": case "follow_series": case "read_series": case "notice_read": case "support_report":
                return ok(store(action, body));
            case "config":
                return ok(new JSONObject().put("config", config));
            case "pair_create": {
                String key = sha("pair:" + body.optString("device_id"));
                return ok(new JSONObject().put("pair_key", key).put("code", code(key)).put("url", base() + "/five/pair?code=" + code(key)));
            }
            case "pair_poll":
                return ok(new JSONObject().put("state", "waiting"));
            case "categories":
                return data(data.getJSONObject("categories").optJSONArray(q.getOrDefault("type", "")));
            case "catalog":
                return data(catalog(q.getOrDefault("type", "")));
            case "catalog_page": {
                List<JSONObject> all = new ArrayList<>();
                String category = q.getOrDefault("category_id", ""), term = fold(q.getOrDefault("q", ""));
                JSONArray items = catalog(q.getOrDefault("type", ""));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if ((category.isEmpty() || category.equals(item.optString("category_id"))) && fold(item.optString("name")).contains(term)) all.add(item);
                }
                int offset = Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0"))), limit = Math.max(1, Math.min(120, Integer.parseInt(q.getOrDefault("limit", "60"))));
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.put(all.get(i));
                return data(new JSONObject().put("items", page).put("total", all.size()).put("offset", offset).put("next", offset + limit < all.size() ? (Object) (offset + limit) : JSONObject.NULL));
            }
            case "vod_info": {
                JSONObject film = find("vod", q.get("id"));
                if (film == null) return refuse(404, "not_found", "Filme não encontrado.");
                return data(new JSONObject().put("info", info(film).put("duration_secs", 180).put("duration", "00:03:00"))
                        .put("movie_data", new JSONObject().put("stream_id", film.getInt("stream_id")).put("name", film.getString("name")).put("container_extension", "mp4")));
            }
            case "series_info": {
                JSONObject show = find("series", q.get("id"));
                if (show == null) return refuse(404, "not_found", "Série não encontrada.");
                JSONArray seasons = new JSONArray();
                JSONObject episodes = new JSONObject();
                JSONArray counts = show.getJSONArray("seasons");
                for (int s = 1; s <= counts.length(); s++) {
                    seasons.put(new JSONObject().put("season_number", s).put("name", "Temporada " + s));
                    JSONArray list = new JSONArray();
                    for (int e = 1; e <= counts.getInt(s - 1); e++)
                        list.put(new JSONObject().put("id", String.valueOf(show.getInt("series_id") * 100 + s * 10 + e)).put("episode_num", e).put("season", s)
                                .put("title", show.getString("name") + " - T" + s + "E" + e).put("container_extension", "mp4")
                                .put("info", new JSONObject().put("duration_secs", 180).put("duration", "00:03:00").put("plot", "Episódio " + e + " da temporada " + s + ".")));
                    episodes.put(String.valueOf(s), list);
                }
                return data(new JSONObject().put("info", info(show)).put("seasons", seasons).put("episodes", episodes));
            }
            case "epg":
                return data(new JSONObject().put("epg_listings", guide(q.getOrDefault("id", ""), now)));
            case "home_on_air": {
                JSONArray items = new JSONArray();
                for (String id : q.getOrDefault("ids", "").split(",")) {
                    JSONObject channel = find("live", id);
                    if (channel == null) continue;
                    long start = now - now % 3600;
                    items.put(new JSONObject().put("id", id).put("channel", channel.getString("name")).put("title", programme(id, start)).put("artwork", "").put("start", start).put("end", start + 3600));
                }
                return data(new JSONObject().put("expires_at", now + 300).put("items", items));
            }
            case "search": {
                String term = fold(q.getOrDefault("q", ""));
                if (term.length() < 2) return refuse(400, "short_query", "Digite ao menos 2 letras.");
                JSONArray found = new JSONArray();
                for (String kind : new String[]{"live", "vod", "series"}) {
                    JSONArray items = catalog(kind);
                    for (int i = 0; i < items.length(); i++)
                        if (fold(items.getJSONObject(i).optString("name")).contains(term)) found.put(new JSONObject(items.getJSONObject(i).toString()).put("kind", kind));
                }
                return data(found);
            }
            case "home_highlights":
                return data(new JSONObject().put("source", "panel").put("message", "").put("movies", highlights("vod")).put("series", highlights("series")));
            case "sports":
                return data(sports(q.getOrDefault("type", "today"), now));
            case "cast": {
                JSONObject title = find(q.getOrDefault("type", "vod").equals("series") ? "series" : "vod", q.get("id"));
                JSONArray cast = new JSONArray();
                if (title != null) for (int i = 0; i < title.getJSONArray("cast").length(); i++)
                    cast.put(new JSONObject().put("name", actor(title.getJSONArray("cast").getInt(i)).getString("name")).put("photo", ""));
                return data(new JSONObject().put("cast", cast).put("retry", false).put("source", "panel"));
            }
            case "actor": {
                String name = q.getOrDefault("name", "");
                JSONArray available = new JSONArray(), credits = new JSONArray();
                for (String kind : new String[]{"vod", "series"}) {
                    JSONArray titles = data.getJSONArray(kind);
                    for (int i = 0; i < titles.length(); i++) {
                        JSONObject title = titles.getJSONObject(i);
                        JSONArray cast = title.getJSONArray("cast");
                        for (int c = 0; c < cast.length(); c++) if (actor(cast.getInt(c)).getString("name").equals(name)) {
                            available.put(new JSONObject().put("kind", kind).put("item", item(kind, title)));
                            credits.put(new JSONObject().put("kind", kind).put("name", title.getString("name")).put("year", title.optString("year")).put("poster", ""));
                        }
                    }
                }
                return data(new JSONObject().put("actor", new JSONObject().put("name", name).put("photo", "")).put("available", available).put("credits", credits)
                        .put("catalogue_available", available.length()).put("partial", false));
            }
            case "account_connections":
                return data(new JSONObject().put("account_active", true).put("limit_known", true).put("max_connections", 4).put("unlimited", false).put("active_cons", 0));
            case "weather":
                return data(data.getJSONObject("weather"));
            case "personal_sync": {
                JSONArray ops = body.optJSONArray("ops");
                for (int i = 0; ops != null && i < ops.length(); i++) {
                    JSONObject op = ops.getJSONObject(i);
                    JSONObject old = synced.get(op.getString("key"));
                    if (old == null || old.optLong("stamp") <= op.optLong("stamp")) synced.put(op.getString("key"), op);
                }
                return ok(new JSONObject().put("server_time", System.currentTimeMillis()).put("featured", new JSONArray().put("vod:501").put("series:601"))
                        .put("state", new JSONArray(synced.values())));
            }
            case "preferences_get":
                return ok(new JSONObject().put("preferences", preferences));
            case "preferences_save": {
                JSONObject patch = body.optJSONObject("patch");
                for (Iterator<String> keys = patch == null ? new ArrayList<String>().iterator() : patch.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    preferences.put(key, patch.get(key));
                }
                return ok(new JSONObject().put("preferences", preferences));
            }
            case "family_list": {
                JSONArray members = new JSONArray();
                for (int i = 0; i < family.length(); i++) {
                    JSONObject m = family.getJSONObject(i);
                    members.put(new JSONObject().put("id", m.get("id")).put("name", m.get("name")).put("kids", m.optBoolean("kids")).put("avatar", m.optString("avatar")));
                }
                return ok(new JSONObject().put("members", members).put("parent_pin", preferences.has("_parent_pin")));
            }
            case "family_select": {
                for (int i = 0; i < family.length(); i++) {
                    JSONObject m = family.getJSONObject(i);
                    if (!m.getString("id").equals(body.optString("id"))) continue;
                    if (!m.optString("pin").isEmpty() && !m.optString("pin").equals(body.optString("pin"))) return refuse(403, "wrong_pin", "PIN incorreto.");
                    return ok(new JSONObject().put("member", new JSONObject().put("id", m.get("id")).put("name", m.get("name")).put("kids", m.optBoolean("kids"))).put("preferences", preferences));
                }
                return refuse(404, "not_found", "Pessoa não encontrada.");
            }
            case "tickets":
                return ok(new JSONObject().put("tickets", tickets));
            case "ticket_create": {
                int id = tickets.length() + 1;
                tickets.put(new JSONObject().put("id", id).put("category", body.optString("category")).put("status", "aberto").put("message", body.optString("message")).put("reply", ""));
                return ok(new JSONObject().put("ticket_id", id));
            }
            case "evolution":
                return ok(new JSONObject(evolution.toString()));
            case "refresh_series":
                return ok(new JSONObject().put("checked", true));
            case "retro_catalog":
                if (!session(auth)) return refuse(401, "session_invalid", "Sessão ausente.");
                return data(new JSONObject().put("games", games()));
            default:
                return refuse(404, "unknown_action", "Ação desconhecida.");
        }
    }

    /** The personal actions whose reply is only ok: each keeps what the app sent. */
    private JSONObject store(String action, JSONObject body) throws Exception {
        switch (action) {
            case "family_save":
                if (body.optString("op").equals("pin")) preferences.put("_parent_pin", body.optString("new_pin"));
                else if (body.optString("op").equals("delete")) {
                    for (int i = family.length() - 1; i >= 0; i--) if (family.getJSONObject(i).getString("id").equals(body.optString("id"))) family.remove(i);
                } else family.put(new JSONObject(body.toString()).put("id", sha("member:" + family.length() + body.optString("name")).substring(0, 16)));
                break;
            case "home_save": {
                JSONObject home = evolution.getJSONObject("home");
                for (String key : new String[]{"order", "hidden", "pins"}) if (body.has(key)) home.put(key, body.get(key));
                break;
            }
            case "follow_series": {
                JSONArray followed = evolution.getJSONArray("followed");
                for (int i = followed.length() - 1; i >= 0; i--) if (followed.getJSONObject(i).optString("id").equals(body.optString("id"))) followed.remove(i);
                JSONObject show = find("series", body.optString("id"));
                if (body.optBoolean("follow") && show != null) followed.put(new JSONObject().put("id", body.optString("id")).put("item", item("series", show)).put("new_count", 0).put("refresh_due", false));
                break;
            }
            case "notice_read": {
                JSONArray notices = evolution.getJSONArray("notices");
                for (int i = 0; i < notices.length(); i++) if (notices.getJSONObject(i).optInt("id") == body.optInt("id")) notices.getJSONObject(i).put("read", true);
                break;
            }
            case "support_report": {
                JSONArray list = body.optJSONArray("reports");
                for (int i = 0; list != null && i < list.length(); i++) reports.put(list.get(i));
                break;
            }
            default:
                break;
        }
        return new JSONObject();
    }

    /** Whether a request presents a session: a bearer token of 64 hex digits. */
    private static boolean session(String auth) {
        return auth != null && auth.matches("Bearer [a-f0-9]{64}");
    }

    /**
     * The account's profiles, to a request that presents a session; with none, nothing is bound to
     * this device. As the licence server, none is ever available.
     */
    private JSONArray profiles(String auth) throws Exception {
        JSONArray out = new JSONArray(), all = data.getJSONArray("profiles");
        for (int i = 0; session(auth) && i < all.length(); i++)
            if (!deleted.contains(all.getJSONObject(i).getInt("id")))
                out.put(new JSONObject(all.getJSONObject(i).toString()).put("available", false).put("message", "Este acesso não está liberado para este aparelho."));
        return out;
    }

    /** The retro catalogue as served: a game that names a ROM file is downloaded from this stand-in. */
    private JSONArray games() throws Exception {
        JSONArray out = new JSONArray(), all = data.getJSONArray("retro");
        for (int i = 0; i < all.length(); i++) {
            JSONObject game = new JSONObject(all.getJSONObject(i).toString());
            if (game.remove("rom") != null) game.put("url", base() + "/five/roms/" + game.getString("romName") + ".zip");
            out.put(game);
        }
        return out;
    }

    /** The file under src/main/assets/retro/roms that the game of this ROM name is served from. */
    private synchronized java.nio.file.Path rom(String romName) throws Exception {
        JSONArray all = data.getJSONArray("retro");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).has("rom") && all.getJSONObject(i).optString("romName").equals(romName)) return Paths.get("src/main/assets/retro/roms", all.getJSONObject(i).getString("rom"));
        return null;
    }

    /** The config as served: its branding's logo file becomes a URL on this stand-in's brand host. */
    private JSONObject branded(JSONObject config) throws Exception {
        JSONObject out = new JSONObject(config.toString()), branding = out.optJSONObject("branding");
        if (branding != null && branding.has("logo")) branding.put("logo_url", base() + "/five/brand.php?file=" + branding.remove("logo"));
        return out;
    }

    /** The brand logo file: a plain placeholder, a solid amber bar, made here as a PNG. */
    private static byte[] logo() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(96, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, 0xF5A623);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONArray catalog(String type) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray source = data.optJSONArray(type);
        for (int i = 0; source != null && i < source.length(); i++) out.put(item(type, source.getJSONObject(i)));
        return out;
    }

    /** The catalogue row the app reads, without the data file's own keys. */
    private JSONObject item(String type, JSONObject entry) throws Exception {
        JSONObject item = new JSONObject().put("name", entry.getString("name")).put("category_id", entry.getString("category_id"));
        if (type.equals("series")) {
            item.put("series_id", entry.getInt("series_id")).put("cover", "").put("last_modified", 1_700_000_000L + entry.getInt("series_id"));
        } else {
            item.put("stream_id", entry.getInt("stream_id")).put("stream_icon", "");
        }
        if (type.equals("vod")) item.put("container_extension", "mp4").put("added", 1_700_000_000L + entry.getInt("stream_id"));
        if (type.equals("live")) item.put("num", entry.getInt("num")).put("tv_archive", entry.optInt("tv_archive")).put("tv_archive_duration", entry.optInt("tv_archive_duration"));
        for (String key : new String[]{"rating", "year", "genre", "plot"}) if (entry.has(key)) item.put(key, entry.get(key));
        return item;
    }

    private JSONObject info(JSONObject entry) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray cast = entry.getJSONArray("cast");
        for (int i = 0; i < cast.length(); i++) names.add(actor(cast.getInt(i)).getString("name"));
        return new JSONObject().put("name", entry.getString("name")).put("plot", entry.optString("plot")).put("genre", entry.optString("genre"))
                .put("rating", entry.optString("rating")).put("releasedate", entry.optString("year") + "-01-01").put("cast", String.join(", ", names));
    }

    private JSONObject actor(int id) throws Exception {
        JSONArray actors = data.getJSONArray("actors");
        for (int i = 0; i < actors.length(); i++) if (actors.getJSONObject(i).getInt("id") == id) return actors.getJSONObject(i);
        throw new IllegalArgumentException("actor " + id);
    }

    /** A live channel, film or series by its id, or an episode by the id that series_info gives it. */
    public JSONObject find(String kind, String id) throws Exception {
        if (id == null || !id.matches("[0-9]+")) return null;
        if (kind.equals("episode")) {
            int value = Integer.parseInt(id);
            JSONObject show = find("series", String.valueOf(value / 100));
            if (show == null) return null;
            int season = value % 100 / 10, episode = value % 10;
            JSONArray counts = show.getJSONArray("seasons");
            return season >= 1 && season <= counts.length() && episode >= 1 && episode <= counts.getInt(season - 1) ? show : null;
        }
        JSONArray list = data.getJSONArray(kind);
        String key = kind.equals("series") ? "series_id" : "stream_id";
        for (int i = 0; i < list.length(); i++) if (String.valueOf(list.getJSONObject(i).getInt(key)).equals(id)) return list.getJSONObject(i);
        return null;
    }

    /** Hourly programmes from two days back to two days ahead; titles in Base64, as panels send them. */
    private JSONArray guide(String id, long now) throws Exception {
        JSONArray out = new JSONArray();
        if (find("live", id) == null) return out;
        long hour = now - now % 3600;
        for (long start = hour - 48 * 3600; start < hour + 48 * 3600; start += 3600) {
            String title = programme(id, start);
            out.put(new JSONObject().put("title", b64(title)).put("description", b64(title + " na programação do canal."))
                    .put("start_timestamp", start).put("stop_timestamp", start + 3600));
        }
        return out;
    }

    private String programme(String id, long start) throws Exception {
        JSONArray titles = data.getJSONArray("programmes");
        return titles.getString((int) ((start / 3600 + Long.parseLong(id)) % titles.length()));
    }

    private JSONArray highlights(String type) throws Exception {
        JSONArray out = new JSONArray(), source = data.getJSONArray(type);
        for (int i = 0; i < source.length(); i++) {
            JSONObject entry = source.getJSONObject(i);
            out.put(item(type, entry).put("_highlight", new JSONObject().put("title", entry.getString("name")).put("overview", entry.optString("plot"))
                    .put("release_date", entry.optString("year")).put("rating", entry.optString("rating")).put("backdrop", "").put("genre", entry.optString("genre"))));
        }
        return out;
    }

    /** Fixtures of the asked list, their start times counted from now. */
    private JSONObject sports(String type, long now) throws Exception {
        JSONArray items = new JSONArray(), source = data.getJSONArray("sports");
        for (int i = 0; i < source.length(); i++) {
            JSONObject entry = source.getJSONObject(i);
            if (!entry.getString("type").equals(type)) continue;
            JSONObject event = new JSONObject(entry.toString());
            event.remove("type");
            event.remove("minutes");
            event.put("starts_at", now + entry.getLong("minutes") * 60);
            event.put("status", entry.getString("state").equals("live") ? "Ao vivo" : clock(now + entry.getLong("minutes") * 60));
            if (!event.has("score_home")) event.put("score_home", JSONObject.NULL).put("score_away", JSONObject.NULL);
            // Football items also carry the feed's "Home x Away" title.
            if (type.equals("today") || type.equals("tomorrow")) event.put("title", entry.getString("home") + " x " + entry.getString("away"));
            items.put(event);
        }
        return new JSONObject().put("schema", 143).put("server_time", now).put("updated_at", now).put("stale", false).put("message", "").put("items", items);
    }

    private static String clock(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return f.format(new Date(seconds * 1000));
    }

    /** The streams' sound: 8 kHz mono 16-bit PCM. */
    private static final int RATE = 8000;

    /** Sample i of a tone of hz hertz. */
    private static short tone(double hz, long i) { return (short) (Math.sin(2 * Math.PI * hz * i / RATE) * 6000); }

    /**
     * Two hours of a 440 Hz tone, 8 kHz mono 16-bit PCM in a WAV file, made as it is sent, from
     * the byte that a Range header asks for. The player reads it as it plays, so most of it is
     * never made.
     */
    private static void wav(HttpExchange exchange) throws IOException {
        int samples = RATE * 7200;
        long size = 44L + samples * 2L, from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=[0-9]+-[0-9]*")) from = Math.min(size, Long.parseLong(range.substring(6, range.indexOf('-'))));
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 16384).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        exchange.sendResponseHeaders(range != null ? 206 : 200, size - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // Bytes from, to the end: the header's rest, then samples from the one that byte is in.
            long first = Math.max(0, (from - 44) / 2);
            int skip = (int) (from < 44 ? from : 44 + (from - 44) % 2);
            for (long i = first; i < samples; i++) {
                if (b.remaining() < 2) { out.write(b.array(), skip, b.position() - skip); b.clear(); skip = 0; }
                b.putShort(tone(440, i));
            }
            out.write(b.array(), skip, b.position() - skip);
        }
    }

    /** HLS segments: 2 s each, 800 frames a sample. */
    private static final int SEGMENT = 2, FRAMES = 800;

    /**
     * A live channel in HLS, as a streaming server answers it: the media playlist of the last five
     * segments, numbered by the time; the init segment (fragmented MP4 with a `sowt` PCM track); a
     * segment, a fragment of that track with the channel's tone from the time its number gives.
     */
    private static void hls(HttpExchange exchange, String id, String part) throws IOException {
        if (part.isEmpty()) {
            long last = System.currentTimeMillis() / 1000 / SEGMENT;
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n#EXT-X-MEDIA-SEQUENCE:" + (last - 4)
                    + "\n#EXT-X-MAP:URI=\"" + id + "/init.mp4\"\n");
            for (long n = last - 4; n <= last; n++) list.append("#EXTINF:").append(SEGMENT).append(".0,\n").append(id).append('/').append(n).append(".m4s\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", list.toString().getBytes(StandardCharsets.US_ASCII));
        } else if (part.equals("init.mp4")) {
            int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
            java.nio.ByteBuffer mvhd = java.nio.ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(0).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
            java.nio.ByteBuffer tkhd = java.nio.ByteBuffer.allocate(84).putInt(7).putInt(0).putInt(0).putInt(1).putInt(0).putInt(0).put(new byte[8]).putInt(0).putShort((short) 0x100).putShort((short) 0);
            for (int m : matrix) { mvhd.putInt(m); tkhd.putInt(m); }
            mvhd.put(new byte[24]).putInt(2);
            byte[] sowt = java.nio.ByteBuffer.allocate(28).put(new byte[6]).putShort((short) 1).put(new byte[8]).putShort((short) 1).putShort((short) 16).putInt(0).putInt(RATE << 16).array();
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("sowt", sowt)), box("stts", ints(0, 0)), box("stsc", ints(0, 0)), box("stsz", ints(0, 2, 0)), box("stco", ints(0, 0)));
            byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, RATE, 0, 0x55c40000)), box("hdlr", ints(0, 0), "soun".getBytes(StandardCharsets.US_ASCII), new byte[13]), minf);
            send(exchange, 200, "video/mp4", concat(box("ftyp", "iso6".getBytes(StandardCharsets.US_ASCII), ints(0), "iso6mp41".getBytes(StandardCharsets.US_ASCII)),
                    box("moov", box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array()), mdia), box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))))));
        } else {
            long n = Long.parseLong(part.replace(".m4s", "")), first = n * SEGMENT * RATE;
            int frames = SEGMENT * RATE;
            double hz = 220 + 55 * (Integer.parseInt(id) % 8);
            java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(frames * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (long i = first; i < first + frames; i++) pcm.putShort(tone(hz, i));
            java.util.function.IntFunction<byte[]> moof = offset -> box("moof", box("mfhd", ints(0, (int) n + 1)), box("traf", box("tfhd", ints(0x020038, 1, FRAMES, FRAMES * 2, 0)),
                    box("tfdt", ints(0x01000000, (int) (first >>> 32), (int) first)), box("trun", ints(1, frames / FRAMES, offset))));
            // The data offset counts from the moof's first byte (default-base-is-moof) past the mdat's header to the samples.
            send(exchange, 200, "video/iso.segment", concat(moof.apply(moof.apply(0).length + 8), box("mdat", pcm.array())));
        }
    }

    /** An ISO base media file format box: its size, its type and its contents. */
    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(java.nio.ByteBuffer.allocate(8).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).array(), body);
    }

    private static byte[] ints(int... values) {
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(values.length * 4);
        for (int v : values) out.putInt(v);
        return out.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static Object[] ok(JSONObject reply) throws Exception { return new Object[]{200, reply.put("ok", true)}; }

    private static Object[] data(Object value) throws Exception { return ok(new JSONObject().put("data", value == null ? new JSONArray() : value)); }

    private static Object[] refuse(int status, String error, String message) throws Exception {
        return new Object[]{status, new JSONObject().put("ok", false).put("error", error).put("message", message)};
    }

    static String code(String seed) throws Exception { return sha(seed).substring(0, 8).toUpperCase(Locale.ROOT); }

    static String sha(String value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String b64(String value) { return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)); }

    static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
