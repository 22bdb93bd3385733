/*
 * Runs device sign-in on the Android main thread. A 5-second poll registers the device or reloads
 * profiles through ApiClient on Ui.IO, and route() passes them to AccessChoice.decide, then keeps,
 * renews, enters, lists or waits. Each background call captures the epoch as a token and posts its
 * result back to the main handler, and every page change, pause or new request bumps epoch so
 * stale results are dropped. refresh, restore, enter and login set busy; a login or profile choice
 * made meanwhile is parked in pending fields and replayed by endWork. A false return from
 * listener.config halts the current flow.
 */
package com.rennozo.five;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccessManager {
    interface Listener {
        void loading(String message);
        void waiting(String message);
        void profiles(JSONArray rows, String reason);
        void loginNeeded(String message);
        void loginError(String message);
        boolean config(JSONObject config);
        void ready();
    }

    private final ApiClient api;
    private final Listener listener;
    /**
     * All fields are read and written only from posts to this main-looper handler; the network
     * calls themselves run on Ui.IO.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AccessChoice.Page page = AccessChoice.Page.ACTIVATION;
    private JSONArray profiles = new JSONArray();
    private boolean active;
    private boolean closed;
    private boolean busy;
    private boolean registered;
    /**
     * Passed to decide as the menu flag, and lets ENTER restore the saved session through a
     * heartbeat instead of a new profile login; any explicit page choice clears it.
     */
    private boolean startup = true;
    /**
     * Generation counter compared by valid(); incrementing it invalidates every reply still in
     * flight.
     */
    private int epoch;
    /**
     * failedId, failedRevision and retryAt form a 30-second back-off that stops route() from
     * re-entering a profile whose login just failed; retry() and a successful accept reset it.
     */
    private int failedId;
    private int failedRevision;
    private long retryAt;
    /**
     * At most one of pendingChoice and pendingUser is set, because each queuing path calls
     * clearPending first.
     */
    private int pendingChoice;
    private String pendingUser;
    private String pendingPassword;

    /**
     * Reschedules itself every 5 s while active and not closed, and skips refresh while a call is
     * in flight, so at most one refresh runs at a time.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!active || closed) return;
            if (!busy) refresh();
            main.postDelayed(this, 5_000L);
        }
    };

    AccessManager(ApiClient api, Listener listener) {
        this.api = api;
        this.listener = listener;
    }

    boolean busy() {
        return busy;
    }

    void resume() {
        active = true;
        // Removing first keeps repeated resume calls from starting parallel poll chains.
        main.removeCallbacks(poll);
        main.post(poll);
    }

    void pause() {
        active = false;
        epoch++;
        clearPending();
        main.removeCallbacks(poll);
    }

    void close() {
        closed = true;
        pause();
        // Also drops result lambdas already posted by background work.
        main.removeCallbacksAndMessages(null);
    }

    void loginPage() {
        clearPending();
        page = AccessChoice.Page.LOGIN;
        epoch++;
    }

    void contentPage() {
        page = AccessChoice.Page.CONTENT;
        startup = false;
    }

    void activationPage() {
        epoch++;
        clearPending();
        page = AccessChoice.Page.ACTIVATION;
        startup = false;
    }

    void choosePage() {
        epoch++;
        clearPending();
        page = AccessChoice.Page.PROFILES;
        startup = false;
        listener.profiles(profiles, profiles.length() == 0
                ? "Nenhum acesso vinculado. Adicione um acesso ou aguarde a ativação no painel."
                : "");
        // Clears the back-off and polls immediately instead of waiting up to 5 s.
        retry();
    }

    boolean canReturn() {
        // True only when the session's profile is in the last loaded list, is available, and still
        // has the session's revision.
        JSONObject row = api.session == null ? null : profile(api.session.profileId);
        return row != null && row.optBoolean("available")
                && row.optInt("revision") == api.session.profileRevision;
    }

    void continueCurrent() {
        if (!canReturn()) return;
        page = AccessChoice.Page.ACTIVATION;
        startup = false;
        restore();
    }

    void retry() {
        retryAt = 0L;
        failedId = 0;
        main.removeCallbacks(poll);
        main.post(poll);
    }

    private JSONObject profile(int id) {
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject row = profiles.optJSONObject(i);
            if (row != null && row.optInt("id") == id) return row;
        }
        return null;
    }

    private boolean valid(int token) {
        return !closed && active && token == epoch;
    }

    private void clearPending() {
        pendingChoice = 0;
        pendingUser = pendingPassword = null;
    }

    /**
     * Always clears busy first, so even a stale reply frees the manager. A queued login takes
     * effect before a queued choice; returning true tells the caller its own result is obsolete.
     */
    private boolean endWork() {
        busy = false;
        if (closed || !active) return false;
        if (pendingUser != null) {
            String user = pendingUser, password = pendingPassword;
            clearPending();
            login(user, password);
            return true;
        }
        if (pendingChoice > 0) {
            int id = pendingChoice;
            clearPending();
            enter(id);
            return true;
        }
        return false;
    }

    private void refresh() {
        busy = true;
        int token = epoch;
        Ui.IO.execute(() -> {
            try {
                JSONObject fresh = null;
                JSONObject config;
                if (!registered) {
                    // A stored session with profileId 0 is re-logged with its credentials before
                    // the device is registered.
                    if (api.session != null && api.session.profileId == 0) {
                        fresh = api.login(api.session.user, api.session.password);
                    }
                    config = api.registerDevice();
                } else {
                    config = api.profiles();
                }
                JSONObject loginRows = fresh, loaded = config;
                main.post(() -> {
                    // endWork runs before the token check, so busy is released even when the reply
                    // is discarded.
                    if (endWork() || !valid(token)) return;
                    if (loginRows != null) {
                        try {
                            api.acceptSession(loginRows, api.session == null ? "" : api.session.user,
                                    api.session == null ? "" : api.session.password);
                        } catch (Exception e) {
                            listener.loginNeeded(Ui.failure(e));
                            page = AccessChoice.Page.LOGIN;
                            return;
                        }
                    }
                    // Set only once the login reply was accepted; later polls call api.profiles
                    // instead of registerDevice.
                    registered = true;
                    if (!listener.config(loaded.optJSONObject("config"))) return;
                    JSONArray rows = loaded.optJSONArray("profiles");
                    profiles = rows != null ? rows : new JSONArray();
                    route();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (endWork() || !valid(token)) return;
                    if (e instanceof ApiClient.Failure) {
                        ApiClient.Failure failure = (ApiClient.Failure) e;
                        // A 404 status or the legacy_login_required kind moves to the login page,
                        // with a fixed message for 404.
                        if (failure.kind.equals("legacy_login_required") || failure.status == 404) {
                            page = AccessChoice.Page.LOGIN;
                            listener.loginNeeded(failure.status == 404 ? "Atualize o painel para usar a ativação por MAC." : failure.getMessage());
                            return;
                        }
                        // Resetting registered makes the next poll register the device again;
                        // nothing is shown to the user.
                        if (failure.kind.equals("device_mismatch") && registered) {
                            registered = false;
                            return;
                        }
                        if (failure.kind.equals("blocked")) {
                            api.clear();
                            page = AccessChoice.Page.ACTIVATION;
                            listener.waiting(failure.getMessage());
                            return;
                        }
                    }
                    // Other errors are shown only on the activation page; elsewhere they stay
                    // silent and the poll tries again.
                    if (page == AccessChoice.Page.ACTIVATION) {
                        listener.waiting(Ui.failure(e));
                    }
                });
            }
        });
    }

    private void route() {
        List<AccessChoice.Row> rows = new ArrayList<>();
        // Non-object entries are skipped; missing fields become 0 or false.
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject row = profiles.optJSONObject(i);
            if (row == null) continue;
            rows.add(new AccessChoice.Row(row.optInt("id"), row.optInt("revision"),
                    row.optBoolean("available")));
        }
        ApiClient.Session saved = api.session;
        AccessChoice.Route decision = AccessChoice.decide(rows, saved == null ? 0 : saved.profileId,
                saved == null ? 0 : saved.profileRevision, page, startup);
        switch (decision.action) {
            // KEEP changes nothing but the saved expiry, and only writes when it differs from the
            // row's expires_at.
            case KEEP:
                JSONObject current = profile(saved.profileId);
                if (current != null && saved.expires != current.optLong("expires_at")) {
                    saved.expires = current.optLong("expires_at");
                    api.save();
                }
                break;
            case ENTER:
                JSONObject selected = profile(decision.id);
                // Skips auto-entry of the same id and revision within 30 s of a failed login; a
                // new revision of that profile bypasses the back-off.
                if (decision.id == failedId && selected != null
                        && selected.optInt("revision") == failedRevision
                        && SystemClock.elapsedRealtime() < retryAt) {
                    break;
                }
                // Only at startup with the saved profile and revision unchanged is the session
                // restored through a heartbeat instead of a fresh profile login.
                if (startup && saved != null && saved.profileId == decision.id
                        && selected != null && saved.profileRevision == selected.optInt("revision")) {
                    restore();
                } else {
                    enter(decision.id);
                }
                break;
            case RENEW:
                enter(decision.id);
                break;
            case LIST:
                page = AccessChoice.Page.PROFILES;
                startup = false;
                listener.profiles(profiles, "");
                break;
            case WAIT:
                // An empty list drops any stored session, and the epoch bump discards replies tied
                // to it.
                if (saved != null) {
                    api.clear();
                    epoch++;
                }
                page = AccessChoice.Page.ACTIVATION;
                listener.waiting("Aguardando seu acesso ser ativado no painel…");
                break;
            default:
                break;
        }
    }

    private void restore() {
        if (busy || api.session == null) return;
        busy = true;
        // restore claims its own epoch, so results of earlier calls are ignored from here on.
        int token = ++epoch;
        listener.loading("Restaurando seu acesso…");
        Ui.IO.execute(() -> {
            try {
                JSONObject response = api.call("heartbeat", null, null);
                main.post(() -> {
                    if (endWork() || !valid(token)) return;
                    if (!listener.config(response.optJSONObject("config"))) return;
                    // Keeps the current base and server name when the response lacks those fields.
                    api.session.base = response.optString("base_url", api.session.base);
                    api.session.serverName = response.optString("server_name", api.session.serverName);
                    api.save();
                    page = AccessChoice.Page.CONTENT;
                    startup = false;
                    listener.ready();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (endWork() || !valid(token)) return;
                    startup = false;
                    page = AccessChoice.Page.ACTIVATION;
                    // On heartbeat failure it falls back to a full profile login when the saved
                    // profile is still available, else lets route() decide again.
                    JSONObject selected = api.session == null ? null : profile(api.session.profileId);
                    if (selected != null && selected.optBoolean("available")) {
                        enter(selected.optInt("id"));
                    } else {
                        route();
                    }
                });
            }
        });
    }

    /**
     * Ignored when inactive or when the profile is missing or unavailable. While busy it queues
     * the id and bumps epoch, so the running call's result is dropped and endWork then starts this
     * entry.
     */
    void enter(int id) {
        if (closed || !active) return;
        JSONObject row = profile(id);
        if (row == null || !row.optBoolean("available")) return;
        if (busy) {
            clearPending();
            pendingChoice = id;
            epoch++;
            page = AccessChoice.Page.ACTIVATION;
            startup = false;
            listener.loading("Entrando em " + row.optString("name", "seu acesso") + "…");
            return;
        }
        busy = true;
        startup = false;
        page = AccessChoice.Page.ACTIVATION;
        int token = ++epoch;
        listener.loading("Entrando em " + row.optString("name", "seu acesso") + "…");
        Ui.IO.execute(() -> {
            try {
                JSONObject response = api.profileLogin(id);
                main.post(() -> accept(token, response, "", ""));
            } catch (Exception e) {
                main.post(() -> {
                    if (endWork() || !valid(token)) return;
                    failedId = id;
                    failedRevision = row.optInt("revision");
                    // Arms the back-off: route() will not retry this id and revision for 30 s of
                    // elapsed realtime.
                    retryAt = SystemClock.elapsedRealtime() + 30_000L;
                    // With several profiles the user is returned to the list with the error; with
                    // one or none the waiting screen shows it.
                    if (profiles.length() > 1) {
                        page = AccessChoice.Page.PROFILES;
                        listener.profiles(profiles, Ui.failure(e));
                    } else {
                        listener.waiting(Ui.failure(e));
                    }
                });
            }
        });
    }

    void login(String user, String password) {
        if (closed || !active) return;
        // Like enter, a login made while busy is queued and the running call's result invalidated.
        if (busy) {
            clearPending();
            pendingUser = user;
            pendingPassword = password;
            epoch++;
            page = AccessChoice.Page.LOGIN;
            return;
        }
        busy = true;
        page = AccessChoice.Page.LOGIN;
        int token = ++epoch;
        Ui.IO.execute(() -> {
            try {
                JSONObject response = api.login(user, password);
                main.post(() -> accept(token, response, user, password));
            } catch (Exception e) {
                main.post(() -> {
                    if (endWork()) return;
                    // Failure only reports the error and leaves the page on LOGIN; busy was
                    // already cleared by endWork.
                    if (valid(token)) {
                        listener.loginError(Ui.failure(e));
                    }
                });
            }
        });
    }

    /**
     * Shared success path for enter and login. config is checked before acceptSession, so a
     * rejected config leaves the old session untouched; registered becomes true only for a session
     * bound to a profile.
     */
    private void accept(int token, JSONObject response, String user, String password) {
        if (endWork() || !valid(token)) return;
        try {
            if (!listener.config(response.optJSONObject("config"))) return;
            api.acceptSession(response, user, password);
            registered = api.session.profileId > 0;
            failedId = 0;
            retryAt = 0L;
            page = AccessChoice.Page.CONTENT;
            startup = false;
            listener.ready();
        } catch (Exception e) {
            page = AccessChoice.Page.LOGIN;
            listener.loginNeeded(Ui.failure(e));
        }
    }

    void reconnect() {
        if (closed || !active) return;
        // Re-enters the saved profile if it is still listed and available; otherwise clears the
        // session and polls at once.
        JSONObject row = api.session == null ? null : profile(api.session.profileId);
        if (row != null && row.optBoolean("available")) {
            enter(row.optInt("id"));
        } else {
            api.clear();
            epoch++;
            page = AccessChoice.Page.ACTIVATION;
            listener.waiting("Atualizando seus acessos…");
            retry();
        }
    }

    void leave() {
        epoch++;
        clearPending();
        // The logout request goes through the snapshot taken before api.clear(), runs on Ui.IO,
        // and its errors are ignored.
        ApiClient client = api.snapshot();
        Ui.IO.execute(() -> {
            try {
                client.call("logout", null, new JSONObject());
            } catch (Exception ignored) {
            }
        });
        api.clear();
        startup = false;
        page = AccessChoice.Page.PROFILES;
        listener.profiles(profiles, "");
    }
}
