/*
 * Draws eight built-in avatar illustrations as a resolution-independent Drawable and records which
 * one each profile uses. Choices live in one SharedPreferences file per device value, under a key
 * per profile, beside a "revision" counter that every write increments. `selected` resolves an
 * index from the stored id, then from the active profile's own preferences, then from a default
 * derived from the profile id. Local picks go through `save`, while `importActive` and
 * `importProfiles` store server values. The picker dialog opened by `choose` draws each option
 * with `Art`, saves the click, then runs an optional refresh callback.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileAvatars {
    /**
     * `IDS` and `NAMES` are parallel: position i is both the stored id and the label of avatar i,
     * and it also selects the drawing branch in `Art.draw`.
     */
    static final String[] IDS = {"aurora","explorer","lion","fox","robot","penguin","owl","cat"};
    static final String[] NAMES = {"Aurora","Explorador","Leão","Raposa","Robô","Pinguim","Coruja","Gato"};

    static final class Art extends Drawable {
        /**
         * One gradient start colour per avatar index; every gradient ends at the same dark colour.
         */
        static final int[] COLORS = {0xFF2676C7,0xFF47399B,0xFFE69225,0xFF238F78,0xFFAE417D,0xFF4879AC,0xFF9067BC,0xFF328BA6};
        final int index; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); int alpha = 255;
        /**
         * The double modulo maps any int into 0..7, so negative input wraps: -1 gives ((-1 % 8) +
         * 8) % 8 = 7 (cat), and 9 gives 1.
         */
        Art(int index) { this.index = ((index % IDS.length) + IDS.length) % IDS.length; }
        // All shapes are drawn on a 100x100 canvas scaled to the bounds.
        @Override public void draw(Canvas c) {
            // Empty bounds would also give a zero scale, so nothing is drawn.
            Rect b = getBounds(); if (b.isEmpty()) return;
            int save = c.save(); c.translate(b.left, b.top); c.scale(b.width() / 100f, b.height() / 100f);
            // Shapes are drawn opaque inside this layer, and the whole picture is faded once when
            // the layer is restored, so overlapping parts do not show through each other.
            int layer = c.saveLayerAlpha(0, 0, 100, 100, alpha);
            // Full alpha again, or a redraw would fill the gradient with the last shape's alpha.
            p.setAlpha(255);
            p.setShader(new LinearGradient(0, 0, 100, 100, COLORS[index], 0xFF111F38,
                    Shader.TileMode.CLAMP));
            c.drawRoundRect(0, 0, 100, 100, 20, 20, p);
            // The translucent corner circle is drawn for every avatar; it reaches past the top and
            // right edges and is cut off at the layer bounds.
            p.setShader(null); circle(c, 84, 18, 24, 0x22FFFFFF);
            // After normalisation in the constructor the only index left for the final else is 7.
            if (index == 0) human(c); else if (index == 1) explorer(c);
            else if (index == 2) lion(c); else if (index == 3) fox(c);
            else if (index == 4) robot(c); else if (index == 5) penguin(c);
            else if (index == 6) owl(c); else cat(c); c.restoreToCount(layer); c.restoreToCount(save);
        }
        /**
         * Setting the full ARGB colour also resets the paint alpha, which is why `setAlpha` works
         * through the layer instead of the paint.
         */
        void color(int color) { p.setColor(color); p.setStyle(Paint.Style.FILL); }
        void circle(Canvas c, float x, float y, float r, int color) { color(color); c.drawCircle(x, y, r, p); }
        void oval(Canvas c, float l, float t, float r, float b, int color) { color(color); c.drawOval(l, t, r, b, p); }
        void round(Canvas c, float l, float t, float r, float b, float radius, int color) { color(color); c.drawRoundRect(l, t, r, b, radius, radius, p); }
        void triangle(Canvas c, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
            color(color); Path path = new Path(); path.moveTo(x1, y1); path.lineTo(x2, y2);
            path.lineTo(x3, y3); path.close(); c.drawPath(path, p);
        }
        /**
         * Pupils sit 11 units either side of the centre line, each with a small white highlight
         * one unit up and to the left.
         */
        void eyes(Canvas c, float y, int color) {
            circle(c, 39, y, 3, color); circle(c, 61, y, 3, color);
            circle(c, 38, y - 1, 1, 0xFFFFFFFF); circle(c, 60, y - 1, 1, 0xFFFFFFFF);
        }
        /**
         * Android arc angles run clockwise from three o'clock, so sweeping 160 degrees from 10
         * traces the lower edge of the oval. The paint goes back to FILL afterwards, but its
         * stroke width and round cap stay set.
         */
        void smile(Canvas c, float y, int color) {
            color(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f);
            p.setStrokeCap(Paint.Cap.ROUND); c.drawArc(43, y - 4, 57, y + 5, 10, 160, false, p);
            p.setStyle(Paint.Style.FILL);
        }
        /**
         * Later calls paint over earlier ones, so hair and background pieces come first and the
         * face details last; the body rectangle runs past the bottom edge and is clipped.
         */
        void human(Canvas c) {
            round(c, 14, 77, 86, 112, 28, 0xFF90D3EE); oval(c, 21, 18, 79, 86, 0xFF17273F);
            round(c, 31, 29, 69, 79, 20, 0xFFF4BF9B); circle(c, 29, 50, 5, 0xFFF4BF9B);
            circle(c, 71, 50, 5, 0xFFF4BF9B); oval(c, 25, 20, 65, 40, 0xFF17273F);
            triangle(c, 57, 26, 77, 53, 73, 28, 0xFF17273F); eyes(c, 52, 0xFF253146);
            smile(c, 65, 0xFF9D4D53); circle(c, 34, 61, 3, 0x55E17375);
            circle(c, 66, 61, 3, 0x55E17375);
        }
        void explorer(Canvas c) {
            round(c, 21, 72, 79, 107, 20, 0xFFB9D8ED); circle(c, 50, 45, 34, 0xFFD9E6F5);
            oval(c, 24, 20, 76, 75, 0xFF182C4E); oval(c, 32, 30, 68, 68, 0xFFF0C39F);
            round(c, 33, 26, 68, 40, 9, 0xFF3B425D); eyes(c, 49, 0xFF253146);
            smile(c, 60, 0xFF9D4D53); round(c, 27, 79, 73, 90, 5, 0xFF5687B7);
            circle(c, 42, 84, 3, 0xFF5FE7CF); circle(c, 58, 84, 3, 0xFFF49EA9);
        }
        void lion(Canvas c) {
            round(c, 19, 76, 81, 110, 26, 0xFFE9AD4D); circle(c, 50, 48, 35, 0xFF8B451F);
            circle(c, 27, 29, 10, 0xFFE9AD4D); circle(c, 73, 29, 10, 0xFFE9AD4D);
            circle(c, 50, 48, 25, 0xFFFFD98F); oval(c, 36, 52, 64, 72, 0xFFFFEDD0);
            eyes(c, 45, 0xFF452C27); triangle(c, 44, 56, 56, 56, 50, 62, 0xFF5B352E);
            smile(c, 66, 0xFF5B352E);
        }
        void fox(Canvas c) {
            round(c, 19, 73, 81, 110, 25, 0xFFE7A35B); triangle(c, 21, 16, 24, 52, 47, 35, 0xFFE7A35B);
            triangle(c, 79, 16, 76, 52, 53, 35, 0xFFE7A35B); triangle(c, 27, 27, 29, 43, 39, 36, 0xFF663744);
            triangle(c, 73, 27, 71, 43, 61, 36, 0xFF663744); oval(c, 23, 32, 77, 78, 0xFFEFAD64);
            triangle(c, 23, 45, 50, 73, 50, 51, 0xFFFFEEDC); triangle(c, 77, 45, 50, 73, 50, 51, 0xFFFFEEDC);
            eyes(c, 48, 0xFF3B2B36); circle(c, 50, 65, 4, 0xFF3B2B36);
        }
        void robot(Canvas c) {
            round(c, 18, 77, 82, 109, 16, 0xFFBDCCE7); round(c, 21, 27, 79, 76, 14, 0xFFB5C7E7);
            round(c, 26, 34, 74, 66, 11, 0xFF23364D); round(c, 31, 44, 43, 53, 4, 0xFF68EFDC);
            round(c, 57, 44, 69, 53, 4, 0xFF68EFDC); round(c, 40, 59, 60, 62, 2, 0xFFB5C7E7);
            round(c, 47, 15, 53, 28, 3, 0xFFB5C7E7); circle(c, 50, 15, 6, 0xFFF99DAD);
            circle(c, 50, 89, 6, 0xFF68EFDC);
        }
        void penguin(Canvas c) {
            oval(c, 23, 21, 77, 108, 0xFF182C49); oval(c, 28, 40, 72, 101, 0xFFEAF2FD);
            circle(c, 38, 43, 12, 0xFFEAF2FD); circle(c, 62, 43, 12, 0xFFEAF2FD);
            eyes(c, 45, 0xFF172C43); triangle(c, 43, 53, 57, 53, 50, 63, 0xFFF7BD5D);
            round(c, 25, 72, 75, 81, 5, 0xFFF18C88); round(c, 35, 76, 45, 101, 4, 0xFFF18C88);
        }
        void owl(Canvas c) {
            oval(c, 21, 25, 79, 108, 0xFFDBB2E6); triangle(c, 23, 20, 24, 44, 44, 29, 0xFFDBB2E6);
            triangle(c, 77, 20, 76, 44, 56, 29, 0xFFDBB2E6); circle(c, 36, 47, 17, 0xFFFFEADC);
            circle(c, 64, 47, 17, 0xFFFFEADC); circle(c, 37, 47, 7, 0xFF494366);
            circle(c, 63, 47, 7, 0xFF494366); circle(c, 35, 44, 2, 0xFFFFFFFF);
            circle(c, 61, 44, 2, 0xFFFFFFFF); triangle(c, 44, 59, 56, 59, 50, 70, 0xFFE7A553);
            oval(c, 35, 78, 65, 100, 0xFFFFEADC);
        }
        void cat(Canvas c) {
            round(c, 18, 77, 82, 109, 26, 0xFFA7CCD2); triangle(c, 22, 17, 24, 50, 47, 33, 0xFFA7CCD2);
            triangle(c, 78, 17, 76, 50, 53, 33, 0xFFA7CCD2); triangle(c, 29, 27, 30, 42, 40, 35, 0xFFEFB9C0);
            triangle(c, 71, 27, 70, 42, 60, 35, 0xFFEFB9C0); oval(c, 23, 33, 77, 80, 0xFFC6E2E5);
            eyes(c, 52, 0xFF263B53); triangle(c, 45, 63, 55, 63, 50, 68, 0xFFCC8E9C);
            // `color` switches back to FILL, but `drawLine` always strokes, so the whiskers use
            // the width set here and the round cap left by `smile`.
            smile(c, 71, 0xFF466079); color(0xFF466079); p.setStrokeWidth(2);
            c.drawLine(21, 61, 36, 64, p); c.drawLine(21, 69, 36, 68, p);
            c.drawLine(64, 64, 79, 61, p); c.drawLine(64, 68, 79, 69, p);
        }
        /**
         * The value is used only as the layer alpha on the next draw.
         */
        @Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
        /**
         * Every shape, including the gradient background, shares this one paint, so the filter
         * applies to the whole avatar.
         */
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
        @Override public int getIntrinsicWidth() { return 100; }
        @Override public int getIntrinsicHeight() { return 100; }
        /**
         * The rounded corners leave transparent pixels, and the alpha can be lowered.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * The file name depends only on the device value, so every scope on that device shares this
     * file.
     */
    private static SharedPreferences prefs(Context c, ApiClient api) {
        return c.getSharedPreferences("five_avatars_" + DiskStore.hash(api.device()), Context.MODE_PRIVATE);
    }
    private static String key(ApiClient api, int profileId) {
        // A positive profile id gets its own key; zero or a negative id falls back to one key per
        // scope.
        return profileId > 0 ? "profile_" + profileId : "legacy_" + DiskStore.hash(api.scope());
    }
    static int revision(Context c, ApiClient api) { return prefs(c, api).getInt("revision", 0); }
    static int selected(Context c, ApiClient api, int profileId) {
        // The empty default matches no id, so a missing entry falls through to the fallbacks.
        String id = prefs(c, api).getString(key(api, profileId), "");
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        // For the active profile, fall back to its own preferences, stored either as an id or as a legacy symbol.
        if (api.session != null && api.session.profileId == profileId) {
            String legacy = new ProfilePrefs(c, api).prefs.getString("avatar", "");
            for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(legacy)) return i;
            // Legacy symbols map by position, so the fifth symbol means index 4.
            String[] initials = {"A","B","C","D","★","●","◆","♛"};
            for (int i = 0; i < initials.length; i++) if (initials[i].equals(legacy)) return i;
        }
        // Profile ids cycle through the avatars: id 1 gives 0, id 10 gives 9 % 8 = 1. A zero or
        // negative id gives 0.
        return profileId > 0 ? (profileId - 1) % IDS.length : 0;
    }
    static void save(Context c, ApiClient api, int profileId, int index) {
        // The check runs before anything is written, so an out-of-range index leaves the
        // preferences and revision untouched.
        if (index < 0 || index >= IDS.length) throw new IllegalArgumentException("Avatar inválido");
        SharedPreferences p = prefs(c, api);
        // The id and the incremented revision go in one synchronous commit before the sync call.
        p.edit().putString(key(api, profileId), IDS[index])
                .putInt("revision", p.getInt("revision", 0) + 1).commit();
        ProfileSync.avatar(c, api, profileId, IDS[index]);
    }
    static void importActive(Context c, ApiClient api, String value) {
        if (api.session == null) return;
        int match = -1;
        // A null or unknown value matches nothing and returns without writing.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(value)) match = i;
        if (match < 0) return;
        SharedPreferences p = prefs(c, api), local = p;
        // Writing only on change keeps the revision steady when the server echoes the current
        // value.
        if (!value.equals(p.getString(key(api, api.session.profileId), ""))) {
            local.edit().putString(key(api, api.session.profileId), value).putInt("revision", local.getInt("revision", 0) + 1).commit();
        }
    }
    static void importProfiles(Context c, ApiClient api, JSONArray profiles) {
        for (JSONObject p : Content.list(profiles)) {
            // A missing "id" reads as 0, which `key` turns into the scope-wide legacy key.
            int id = p.optInt("id"); String server = p.optString("avatar");
            // Profiles with an entry "<device>:<id>" in the "five_avatar_dirty" preferences are
            // skipped, so their stored choice is not replaced by the server value.
            if (c.getSharedPreferences("five_avatar_dirty", 0).contains(api.device() + ":" + id)) continue;
            // Only a server value equal to a known id is stored, and only when it differs from the
            // current entry.
            for (String valid : IDS) if (valid.equals(server)) {
                SharedPreferences p2 = prefs(c, api);
                if (!valid.equals(p2.getString(key(api, id), ""))) {
                    p2.edit().putString(key(api, id), valid).putInt("revision", p2.getInt("revision", 0) + 1).commit();
                }
            }
        }
    }
    static ImageView view(Context c, ApiClient api, int profileId) {
        ImageView image = new ImageView(c); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int index = selected(c, api, profileId);
        image.setImageDrawable(new Art(index));
        // `selected` always returns 0..7, so the `NAMES` lookup stays in range.
        image.setContentDescription("Avatar: " + NAMES[index]); return image;
    }
    static void active(Activity a, ApiClient api) {
        // Without a session nothing opens; the picker gets no refresh callback.
        if (api.session != null) choose(a, api, api.session.profileId, api.session.profileName, null);
    }
    static void profiles(Activity a, ApiClient api, JSONArray profiles, Runnable refresh) {
        List<JSONObject> items = Content.list(profiles);
        // An empty list opens no dialog.
        if (items.isEmpty()) return;
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject p = items.get(i);
            labels[i] = p.optString("name") + " · " + p.optString("server_name");
        }
        new PremiumDialogs.Builder(a).setOnKeyListener(Ui.backKey(a))
                .setTitle("Avatar de qual perfil?")
                .setItems(labels, (d, which) -> {
                    // `which` is the row of the tapped label, which lines up with `items` because
                    // labels were built in the same order.
                    JSONObject p = items.get(which);
                    choose(a, api, p.optInt("id"), p.optString("name"), refresh);
                }).setNegativeButton("Fechar", null).show();
    }
    static void choose(Activity a, ApiClient api, int profileId, String name, Runnable refresh) {
        // A square screen counts as landscape and gets four columns.
        boolean portrait = a.getResources().getDisplayMetrics().heightPixels > a.getResources().getDisplayMetrics().widthPixels;
        int columns = portrait ? 2 : 4;
        GridView grid = new GridView(a); grid.setNumColumns(columns);
        grid.setHorizontalSpacing(Ui.dp(a, 8)); grid.setVerticalSpacing(Ui.dp(a, 8));
        grid.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));
        grid.setSelector(ThemeOptions.focus(a, 0, 0xFF316D96, 8, false));
        // Read once when the dialog opens; it marks the current tile and sets the initial grid
        // selection, and it is not updated while the dialog stays open.
        int selected = selected(a, api, profileId);
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return IDS.length; } @Override public Object getItem(int p) { return IDS[p]; }
            @Override public long getItemId(int p) { return p; }
            // The recycled view is ignored, so every call builds a new tile.
            @Override public View getView(int p, View v, ViewGroup parent) {
                LinearLayout col = Ui.column(a); col.setGravity(Gravity.CENTER);
                col.setBackground(ThemeOptions.focus(a, p == selected ? 0xFF223D59 : 0xFF0D1423, 0xFF316D96, 8, false));
                ImageView img = new ImageView(a); img.setImageDrawable(new Art(p));
                img.setContentDescription("Avatar: " + NAMES[p]);
                col.addView(img, new LinearLayout.LayoutParams(Ui.dp(a, 68), Ui.dp(a, 68)));
                TextView label = Ui.text(a, NAMES[p], 14, 0xFFFFFFFF); label.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(a, 26)); lp.topMargin = Ui.dp(a, 6);
                col.addView(label, lp); col.setLayoutParams(new AbsListView.LayoutParams(-1, Ui.dp(a, 118))); return col;
            }
        });
        FrameLayout frame = new FrameLayout(a);
        // The fixed grid height is 520dp in portrait and 280dp otherwise; taller content scrolls
        // inside the grid.
        frame.addView(grid, new FrameLayout.LayoutParams(-1, Ui.dp(a, portrait ? 520 : 280)));
        // `create` rather than `show`, because the click listener below needs the dialog reference
        // to dismiss it.
        AlertDialog dialog = new PremiumDialogs.Builder(a).setOnKeyListener(Ui.backKey(a))
                .setTitle("Escolha o avatar · " + (name == null ? "Perfil" : name))
                .setView(frame).setNegativeButton("Fechar", null).create();
        grid.setOnItemClickListener((p, v, row, id) -> {
            // The clicked row is the avatar index, and `save` rejects anything outside 0..7. The
            // refresh runs only while the activity is not finishing.
            save(a, api, profileId, row); dialog.dismiss(); if (refresh != null && !a.isFinishing()) refresh.run();
        });
        dialog.show();
        FocusIndicator.dialog(dialog);
        // The focus is moved to the current avatar after the dialog is shown.
        grid.setSelection(selected); grid.requestFocus();
    }
    private ProfileAvatars() {}
}
