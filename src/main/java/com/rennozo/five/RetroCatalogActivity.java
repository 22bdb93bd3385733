package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The retro games catalogue: tabs, search, favourites, and preparing a game before it starts. */
public final class RetroCatalogActivity extends Activity {
    RetroRepository repo;
    List<RetroRepository.Game> games = new ArrayList<>();
    String tab = "all";
    String query = "";
    LinearLayout list;
    TextView status;
    /** Set by the progress dialog's cancel; read by the preparing thread. */
    volatile boolean cancelled;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        RetroUi.fullscreen(this);
        repo = new RetroRepository(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = RetroUi.dp(this, 20);
        page.setPadding(pad, pad, pad, pad);
        page.setBackground(RetroUi.background(this));
        scroll.addView(page);
        setContentView(scroll);

        LinearLayout top = new LinearLayout(this);
        top.addView(RetroUi.text(this, "Games Retrô", 26, RetroUi.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(RetroUi.button(this, "Controles", v -> startActivity(new Intent(this, RetroControlsActivity.class))));
        page.addView(top);
        EditText search = new EditText(this);
        search.setHint("Buscar jogo");
        search.setSingleLine(true);
        search.setTextColor(RetroUi.TEXT);
        search.setHintTextColor(RetroUi.MUTED);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { query = s.toString(); show(); }
        });
        page.addView(search);

        HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
        LinearLayout tabs = new LinearLayout(this);
        tabsScroll.addView(tabs);
        page.addView(tabsScroll);
        List<String> keys = new ArrayList<>();
        keys.add("all"); keys.add("favorites"); keys.add("recent");
        for (String category : RetroRepository.CATEGORIES) keys.add(category);
        for (String key : keys) {
            String label = key.equals("all") ? "Todos" : key.equals("favorites") ? "★ Favoritos" : key.equals("recent") ? "Recentes" : RetroRepository.title(key);
            tabs.addView(RetroUi.button(this, label, v -> { tab = key; show(); }));
        }
        status = RetroUi.text(this, "Carregando catálogo…", 15, RetroUi.MUTED);
        page.addView(status);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);

        try { games = repo.load(); show(); } catch (Exception e) { status.setText(e.getMessage()); }
        String token = getIntent().getStringExtra("session_token");
        if (token != null) {
            new Thread(() -> {
                try {
                    List<RetroRepository.Game> fresh = repo.update(token);
                    runOnUiThread(() -> { games = fresh; show(); });
                } catch (Exception ignored) {
                    // The stored or bundled catalogue stays on screen.
                }
            }, "retro-catalog").start();
        }
    }

    void show() {
        list.removeAllViews();
        List<RetroRepository.Game> shown = repo.filter(games, tab, query);
        status.setText(shown.isEmpty() ? "Nenhum jogo encontrado." : shown.size() + " jogos");
        for (RetroRepository.Game game : shown) {
            LinearLayout row = new LinearLayout(this);
            String size = game.size > 0 ? " · " + (game.size >> 20) + " MB" : "";
            Button play = RetroUi.button(this, (repo.favorite(game) ? "★ " : "") + game.name + " · " + RetroRepository.title(game.category) + size, v -> start(game));
            row.addView(play, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(RetroUi.button(this, repo.favorite(game) ? "Desfavoritar" : "Favoritar", v -> { repo.toggle(game); show(); }));
            list.addView(row);
        }
    }

    /** Copies or downloads the game with its progress shown, then starts it; the catalogue stays behind. */
    void start(RetroRepository.Game game) {
        cancelled = false;
        AlertDialog progress = new AlertDialog.Builder(this).setTitle(game.name).setMessage("Preparando o jogo…")
                .setNegativeButton("Cancelar", (d, w) -> cancelled = true).setCancelable(false).create();
        progress.show();
        RetroUi.focus(progress);
        new Thread(() -> {
            try {
                File rom = repo.prepare(game, new RetroFiles.Progress() {
                    public void update(long done, long total) {
                        String text = total > 0 ? "Baixando… " + (done * 100 / total) + "%" : "Baixando… " + (done >> 10) + " KB";
                        runOnUiThread(() -> progress.setMessage(text));
                    }
                    public boolean cancelled() { return cancelled; }
                });
                runOnUiThread(() -> {
                    progress.dismiss();
                    if (cancelled) return;
                    repo.played(game);
                    startActivity(new Intent(this, RetroGameActivity.class)
                            .putExtra("game", game.json().toString()).putExtra("rom", rom.getAbsolutePath()));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.dismiss();
                    if (!cancelled) RetroUi.info(this, "Não foi possível abrir o jogo", e.getMessage());
                });
            }
        }, "retro-prepare").start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (RetroUi.confirm(this, event)) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
            if (event.getAction() == KeyEvent.ACTION_UP) finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
