/*
 * Tracks LIMIT screens, each with a reserved profile, an admitted account, a generation counter
 * and an audio output. reserve and clear bump the generation, so callers holding an older
 * generation fail current and accept and can drop stale work. accept enforces a per-account screen
 * capacity, set through limit. Every change ends in apply, which mutes all outputs and then
 * unmutes only the active screen while the app is both in the foreground and focused.
 */
package com.rennozo.five;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MultiViewState {
    public static final int LIMIT = 4;

    public interface Audio {
        void audible(boolean active);
    }

    /**
     * Arrays indexed by screen number 0 to LIMIT-1; a profile of -1 marks a free screen.
     */
    private final long[] generations = new long[LIMIT];
    private final int[] profiles = new int[LIMIT];
    private final String[] accounts = new String[LIMIT];
    private final Audio[] audio = new Audio[LIMIT];
    private final Map<String, Integer> limits = new HashMap<>();
    /**
     * -1 means no screen is active.
     */
    private int active = -1;
    private boolean foreground;
    private boolean focus;

    public MultiViewState() {
        for (int index = 0; index < LIMIT; index++) profiles[index] = -1;
    }

    private void check(int screen) {
        if (screen < 0 || screen >= LIMIT) {
            throw new IllegalArgumentException("Tela inválida");
        }
    }

    /**
     * exceptScreen lets a caller ignore the screen being reassigned; an index outside 0..LIMIT-1
     * checks all screens.
     */
    public boolean used(int profile, int exceptScreen) {
        for (int index = 0; index < LIMIT; index++) if (index != exceptScreen && profiles[index] == profile) return true;
        return false;
    }

    /**
     * Clearing first mutes the old output, drops the account and bumps the generation, so the
     * returned value is new and any earlier generation for this screen stops being current.
     */
    public long reserve(int screen, int profile) {
        check(screen);
        if (profile < 0) throw new IllegalArgumentException("Acesso inválido.");
        clear(screen);
        profiles[screen] = profile;
        return generations[screen];
    }

    /**
     * False after clear, or for a screen that has never been reserved.
     */
    public boolean current(int screen, long generation) {
        check(screen);
        return generations[screen] == generation && profiles[screen] >= 0;
    }

    public boolean accept(int screen, long generation, String account) {
        if (!current(screen, generation) || account == null || account.isEmpty()) return false;
        // The screen's own account is excluded from the count. With capacity 1 and the account
        // already on screen 0, accepting it on screen 2 fails, but accepting it again on screen 0
        // succeeds.
        if (count(account, screen) >= capacity(account)) return false;
        accounts[screen] = account;
        return true;
    }

    /**
     * Accounts with no limit set default to one screen.
     */
    public int capacity(String account) {
        Integer value = limits.get(account);
        return value == null ? 1 : value;
    }

    public void limit(String account, int value) {
        if (account == null || account.isEmpty()) throw new IllegalArgumentException("Conta inválida");
        // Clamped to 1..LIMIT, so a value of 0 stores 1 and a value of 9 stores 4.
        limits.put(account, Math.max(1, Math.min(LIMIT, value)));
    }

    public int count(String account, int exceptScreen) {
        int result = 0;
        for (int index = 0; index < LIMIT; index++) {
            if (index != exceptScreen && account != null && account.equals(accounts[index])) result++;
        }
        return result;
    }

    public boolean accountAt(int screen, String account) {
        check(screen);
        return account != null && account.equals(accounts[screen]);
    }

    public void clear(int screen) {
        check(screen);
        if (audio[screen] != null) audio[screen].audible(false);
        audio[screen] = null;
        profiles[screen] = -1;
        accounts[screen] = null;
        // Bumping the generation invalidates any pending work that still holds the old value.
        generations[screen]++;
        if (active == screen) active = -1;
        apply();
    }

    public void attach(int screen, Audio output) {
        check(screen);
        if (audio[screen] != null) audio[screen].audible(false);
        audio[screen] = output;
        // The first screen to attach audio becomes active when none is.
        if (active < 0) active = screen;
        apply();
    }

    public void detach(int screen) {
        check(screen);
        if (audio[screen] != null) audio[screen].audible(false);
        audio[screen] = null;
        apply();
    }

    public void select(int screen) {
        check(screen);
        // Screens without a reserved profile cannot become active, but apply still runs.
        if (profiles[screen] >= 0) active = screen;
        apply();
    }

    public int active() {
        return active;
    }

    public int profile(int screen) {
        check(screen);
        return profiles[screen];
    }

    public void foreground(boolean value) {
        foreground = value;
        apply();
    }

    public void focus(boolean value) {
        focus = value;
        apply();
    }

    private void apply() {
        // Muting every output first means at most one output is ever left audible.
        for (Audio output : audio) if (output != null) output.audible(false);
        if (foreground && focus && active >= 0 && audio[active] != null) {
            audio[active].audible(true);
        }
    }

    /**
     * Builds an account key from the lowercased host, the port, the path without trailing slashes,
     * and the username. The default port is dropped (80 for http, 443 for https), so a server with
     * an explicit default port gives the same key as one without. A missing host, a blank username
     * or a parse error yields "".
     */
    public static String account(String server, String username) {
        if (server == null || username == null || username.trim().isEmpty()) return "";
        try {
            URI uri = new URI(server);
            String host = uri.getHost();
            if (host == null) return "";
            int port = uri.getPort();
            if (port == 80 && "http".equalsIgnoreCase(uri.getScheme())) port = -1;
            if (port == 443 && "https".equalsIgnoreCase(uri.getScheme())) port = -1;
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
            return host.toLowerCase(Locale.ROOT) + (port < 0 ? "" : ":" + port)
                    + path + "|" + username;
        } catch (Exception ignored) {
            return "";
        }
    }
}
