/*
 * Hosts a landscape WebView that loads the app's YouTube page from ORIGIN and, once that page has
 * loaded, hands its script module a JSON boot object built from the intent and saved reading
 * settings. A session token from the intent must be valid before any WebView is created. URL
 * filtering keeps main-frame navigation on the own index page, sends pairing links to an external
 * browser and treats a close path as a request to finish. Fullscreen video views from the chrome
 * client cover the WebView inside root, and back presses are offered to the page module first. Any
 * failure replaces everything with an error screen offering retry through recreate.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import org.json.JSONObject;

public final class YouTubeActivity extends Activity {
    /**
     * ORIGIN comes from the system property "five.media" with a fallback, and own, closeUrl and
     * externalPair accept only this origin with paths under /five/youtube.
     */
    static final String ORIGIN = System.getProperty("five.media", "https://media.example");
    static final String BASE = ORIGIN + "/five";

    /**
     * Holds the WebView, a fullscreen view on top of it, or the error screen from fail.
     */
    FrameLayout root;
    /**
     * Set to null by fail and onDestroy, so callbacks compare it with their own WebView to detect
     * that it was discarded.
     */
    WebView web;
    /**
     * Set together with fullscreenCallback in onShowCustomView and cleared together in
     * closeFullscreen.
     */
    View fullscreen;
    WebChromeClient.CustomViewCallback fullscreenCallback;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B0D12);
        setContentView(root);
        // Computed once and captured by the client callbacks, so the load URL, overview mode and
        // boot mode stay consistent.
        boolean televisionTarget = television(this);
        String token = getIntent().getStringExtra("session_token");
        // The token must be exactly 64 lowercase hex digits. A missing, short or uppercase token
        // fails before the WebView exists, so fail finds web still null.
        if (token == null || !token.matches("[a-f0-9]{64}")) {
            fail("Volte ao início e abra o YouTube novamente."); return;
        }
        try {
            web = new WebView(this);
            root.addView(web, new FrameLayout.LayoutParams(-1, -1));
            web.setBackgroundColor(0xFF0B0D12);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            // Stays in effect until bootModule sees a successful boot.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setUseWideViewPort(true);
            // Fits the page to the screen only on the TV layout.
            settings.setLoadWithOverviewMode(televisionTarget);
            settings.setTextZoom(100);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Shows the player's controls when a touch ends; the touch itself still reaches the WebView.
            web.setOnTouchListener((view, event) -> touchPlayer((WebView) view, event.getActionMasked()));
            web.setWebViewClient(new WebViewClient() {
                // Newer callback that carries frame information, passed on to navigate.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return navigate(view, request.getUrl().toString(), request.isForMainFrame());
                }
                @SuppressWarnings("deprecation")
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (openPair(view, url)) return true;
                    if (closeUrl(url) && own(view.getUrl())) { finish(); return true; }
                    return !(own(url) || embeddedPlayer(url));
                }
                @Override public void onPageFinished(WebView view, String url) {
                    // Both the finished URL and the current URL must be the own index page, so a
                    // page that has already moved elsewhere is not booted.
                    if (!own(url) || !own(view.getUrl())) return;
                    try {
                        JSONObject boot = new JSONObject();
                        boot.put("token", token);
                        boot.put("endpoint", BASE + "/api.php");
                        String requestedViewer = getIntent().getStringExtra("youtube_viewer");
                        // Only "main" or 16 lowercase hex digits pass; anything else, including
                        // null, becomes "main".
                        boot.put("viewer", requestedViewer != null && requestedViewer.matches("(?:main|[a-f0-9]{16})")
                            ? requestedViewer : "main");
                        boot.put("platform", "android");
                        boot.put("mode", televisionTarget ? "tv" : "phone");
                        SharedPreferences reading = getSharedPreferences("five-reading", MODE_PRIVATE);
                        int prefs = reading.getInt("letters", 0);
                        // A stored 2 gives large and 1 gives medium; the default 0 or any other
                        // value gives small.
                        boot.put("letterSize", prefs == 2 ? "large" : prefs == 1 ? "medium" : "small");
                        // Attempt 0 starts the retry chain.
                        bootModule(view, boot.toString(), 0);
                    } catch (Exception ignored) { }
                }
                @Override public void onReceivedError(WebView v, int code, String desc, String failed) {
                    // Only a failure of the own index URL shows the error screen; failures of
                    // other URLs are ignored.
                    if (own(failed)) fail("Não foi possível abrir o YouTube. Confira se o patch de teste foi enviado à hospedagem e tente novamente.");
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                    // A second custom view is dismissed at once, so at most one fullscreen view
                    // exists.
                    if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                    fullscreen = view;
                    fullscreenCallback = callback;
                    root.addView(view, new FrameLayout.LayoutParams(-1, -1));
                    web.setVisibility(View.GONE);
                }
                @Override public void onHideCustomView() { closeFullscreen(); }
            });
            // The loader page is requested with caching disabled.
            web.loadUrl(BASE + "/youtube/index.html?v=1.3.53&build=213"
                + "&layout=" + (televisionTarget ? "tv" : "phone"),
                Collections.singletonMap("Cache-Control", "no-cache"));
        } catch (RuntimeException error) {
            // A RuntimeException anywhere in WebView setup or the initial load ends here, with web
            // possibly still set, which fail then destroys.
            fail("O componente de navegação deste aparelho não está disponível. Atualize o Android System WebView e tente novamente.");
        }
    }

    boolean touchPlayer(WebView view, int action) {
        // Acts only when a touch is released, the activity is not finishing and the page is the
        // own index page.
        if (action != MotionEvent.ACTION_UP || isFinishing() || !own(view.getUrl())) return false;
        view.evaluateJavascript("window.RennozoYouTube&&window.RennozoYouTube.showControls&&window.RennozoYouTube.showControls()", null);
        return false;
    }

    /**
     * The boot text is JSON and is pasted in as a literal object argument; the script evaluates to
     * true only after y.boot has run, and the callback receives that result as the string "true".
     */
    static String bootstrap(String boot) {
        // Boots the page module only if it exposes the expected protocol or a known version.
        return "(function(){var y=window.RennozoYouTube;if(!y||typeof y.boot!=='function'||"
            + "typeof y.back!=='function')return false;if(y.protocol!==1&&"
            + "!/^1\\.3\\.(50|51)$/.test(String(y.version)))return false;y.boot(" + boot + ");return true;}())";
    }

    void bootModule(WebView view, String boot, int attempt) {
        // Stops the chain if fail or onDestroy replaced web, the activity is finishing, or the
        // page navigated away.
        if (web != view || isFinishing() || !own(view.getUrl())) return;
        view.evaluateJavascript(bootstrap(boot), value -> {
            if (web != view || isFinishing()) return;
            if ("true".equals(value)) {
                // Restore normal caching once the module has booted.
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                return;
            }
            // Attempts 0 to 4 give five evaluations with four 350 ms waits, about 1.4 s, before
            // the error screen.
            if (attempt < 4) view.postDelayed(() -> bootModule(view, boot, attempt + 1), 350);
            else fail("Não foi possível carregar a tela do YouTube. Tente novamente. Confira também o patch 1.3.53 na pasta principal five da hospedagem.");
        });
    }

    static boolean television(Context context) {
        return YouTubeDevice.television(context);
    }

    static boolean closeUrl(String value) {
        // Rewriting the close path to the index path lets own check origin and user info, then the
        // exact path is checked. For example ORIGIN + "/five/youtube/close?x=1" passes both tests.
        return value != null && own(value.replace("/five/youtube/close", "/five/youtube/index.html"))
            && "/five/youtube/close".equals(Uri.parse(value).getPath());
    }

    // Scheme, host and port of ORIGIN; the default https port may also be written out.
    static boolean sameOrigin(Uri uri) {
        Uri origin = Uri.parse(ORIGIN);
        // For an ORIGIN with no port (-1), a URL with no port or with 443 matches; an ORIGIN with
        // an explicit port requires that same port.
        return origin.getScheme().equals(uri.getScheme()) && origin.getHost().equals(uri.getHost())
            && (uri.getPort() == origin.getPort() || origin.getPort() == -1 && uri.getPort() == 443);
    }

    // Pairing links are handed to an external browser.
    static boolean externalPair(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        // The query must be exactly "t=" plus 48 lowercase hex digits, with no other parameters,
        // no fragment and no user info.
        return sameOrigin(uri) && uri.getUserInfo() == null
            && "/five/youtube/connect.php".equals(uri.getPath()) && uri.getFragment() == null
            && uri.getQuery() != null && uri.getQuery().matches("t=[a-f0-9]{48}");
    }

    boolean openPair(WebView view, String value) {
        // Pairing is only honoured while the own index page is showing.
        if (!externalPair(value) || !own(view.getUrl())) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            // It still returns true, so the WebView never loads the pairing link itself.
            Toast.makeText(this, "Abra o QR Code no navegador do celular.", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Returns true to cancel the load in the WebView.
     */
    boolean navigate(WebView view, String value, boolean mainFrame) {
        if (mainFrame && openPair(view, value)) return true;
        if (mainFrame && closeUrl(value) && own(view.getUrl())) { finish(); return true; }
        // Main-frame navigation may only stay on the own page; subframes are not blocked.
        return mainFrame && !own(value);
    }

    /**
     * The query may vary, but the path must be exactly the index page and user info must be
     * absent.
     */
    static boolean own(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return sameOrigin(uri) && uri.getUserInfo() == null
            && "/five/youtube/index.html".equals(uri.getPath());
    }

    /**
     * Accepts only https on the two hosts, with the default port, no user info and an /embed/
     * path.
     */
    static boolean embeddedPlayer(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme())
            && ("www.youtube.com".equals(uri.getHost()) || "www.youtube-nocookie.com".equals(uri.getHost()))
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
            && uri.getPath() != null && uri.getPath().startsWith("/embed/");
    }

    void fail(String message) {
        // Destroying and nulling web makes pending callbacks and delayed boot attempts stop at
        // their web != view checks.
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        root.removeAllViews();
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(30, 40, 30, 30);
        TextView text = new TextView(this);
        text.setText(message); text.setTextColor(0xFFFFFFFF); text.setTextSize(19);
        screen.addView(text);
        Button retry = new Button(this); retry.setText("Tentar novamente");
        // recreate runs onCreate again with the same intent, so the same token is checked again.
        retry.setOnClickListener(v -> recreate()); FocusIndicator.backgroundFocus(retry); screen.addView(retry);
        Button back = new Button(this); back.setText("Voltar ao aplicativo");
        back.setOnClickListener(v -> finish()); screen.addView(back);
        // Focus goes to the retry button so D-pad devices start on it.
        root.addView(screen); FocusIndicator.backgroundFocus(back); retry.requestFocus();
    }

    void closeFullscreen() {
        if (fullscreen == null) return;
        // The custom view is removed and the WebView shown again before the chrome client is told
        // the view was hidden.
        root.removeView(fullscreen); fullscreen = null; if (web != null) web.setVisibility(View.VISIBLE);
        if (fullscreenCallback != null) { fullscreenCallback.onCustomViewHidden(); fullscreenCallback = null; }
    }

    @Override public void onBackPressed() {
        // Back first leaves fullscreen without asking the page.
        if (fullscreen != null) { closeFullscreen(); return; }
        if (web != null && own(web.getUrl())) {
            // The module's back returns true when it handled the press; false, a missing module or
            // any other result finishes the activity.
            web.evaluateJavascript("window.RennozoYouTube?window.RennozoYouTube.back():false",
                value -> { if (!"true".equals(value)) finish(); });
        } else finish();
    }
    @Override public void onPause() { if (web != null) web.onPause(); super.onPause(); }
    @Override public void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * Fullscreen is closed before the WebView is detached and destroyed, so the callback runs
     * while the WebView still exists.
     */
    @Override public void onDestroy() { closeFullscreen(); if (web != null) { root.removeView(web); web.stopLoading(); web.destroy(); web = null; } super.onDestroy(); }
}
