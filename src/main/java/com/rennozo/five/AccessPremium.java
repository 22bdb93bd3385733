/*
 * Rebuilds three already-populated screens (an activation screen showing the app MAC, a
 * user/password login, and a profile chooser) into a scaled, card-based layout inside the
 * activity's "body" frame. Each public entry point reads the views it needs through
 * StartupReady.field by field name and collects the body's buttons. It then detaches everything it
 * will reuse and lets Layout clear the body and install a tagged ScrollView. Finally it re-adds
 * the same view objects with new sizes, colors and positions. The ScrollView tag makes a second
 * call for the same screen return early. Any exception is swallowed, so a failure leaves whatever
 * had been built up to that point.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessPremium {
    /**
     * Packed ARGB colors shared by all three screens for main text, secondary text and accent
     * labels.
     */
    static final int TEXT = -1182215;
    static final int MUTED = -6309945;
    static final int MINT = -6429229;

    static Object field(Object target, String name) { return StartupReady.field(target, name); }

    /**
     * Depth-first pre-order walk: the root comes first, then each child's whole subtree in child
     * order. Callers rely on this order, for example to pick the first buttons or the last
     * ImageButton.
     */
    static List<View> all(View root) {
        List<View> out = new ArrayList<View>(); out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }
    /**
     * Does nothing when the view is null or its parent is not a ViewGroup. This makes it safe to
     * call on optional fields that were never found.
     */
    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }
    /**
     * Diagonal gradient from top-left to bottom-right. A stroke color of 0 means no border; any
     * other value draws a 1-pixel border in that color.
     */
    static GradientDrawable bg(int top, int bottom, float radius, int stroke) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        d.setCornerRadius(radius); if (stroke != 0) d.setStroke(1, stroke); return d;
    }
    /**
     * Focused and pressed share one highlighted look whose stroke is at least 2 pixels thick. For
     * example, at scale 1.5 the stroke is 3 pixels, and at scale 0.8 the floor of 2 applies. The
     * empty state set matches every state, so it must be added last. A StateListDrawable uses the
     * first set that matches, and adding it earlier would hide the focus and press looks.
     */
    static Drawable states(float scale, boolean primary) {
        StateListDrawable out = new StateListDrawable();
        for (int state : new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}) {
            GradientDrawable d = bg(-14334383, -15258566, 12 * scale, -4591133);
            d.setStroke(Math.max(2, Math.round(2f * scale)), -4591133);
            out.addState(new int[]{state}, d);
        }
        out.addState(new int[0], primary ? bg(-7611960, -5117475, 12 * scale, 0)
            : bg(-15061955, -15391435, 12 * scale, -12823709));
        return out;
    }

    /**
     * Holds one screen's scale and root containers. Every size passes through dp so the whole
     * screen grows or shrinks together.
     */
    static class Layout {
        final Activity activity; final FrameLayout body; final boolean wide; final float scale;
        final int width; final ScrollView scroll; final LinearLayout content;

        /**
         * Landscape 1920x1080: 1920 > 1080*1.25 = 1350, so wide, and scale = max(0.45, min(1.5,
         * 1.5)) = 1.5. Portrait 1080x2340 at density 3: not wide, and scale = min(3, 1080/360 = 3)
         * = 3. Building a Layout removes all current children of body, so callers must first pull
         * out the views they want to keep.
         */
        Layout(Activity activity, FrameLayout body, String tag) {
            this.activity = activity; this.body = body; int widthPixels = this.activity.getResources().getDisplayMetrics().widthPixels; int heightPixels = this.activity.getResources().getDisplayMetrics().heightPixels;
            wide = widthPixels > heightPixels * 1.25f; scale = wide ? Math.max(0.45f, Math.min(widthPixels / 1280f, heightPixels / 720f))
                : Math.min(this.activity.getResources().getDisplayMetrics().density, widthPixels / 360f);
            width = widthPixels; body.removeAllViews(); body.setBackground(bg(-16249319, -15520971, 0, 0));
            // This tag is what the findViewWithTag guards in form, manual and profiles look for
            // when deciding whether their screen already exists.
            scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setTag(tag);
            body.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); content = col();
            content.setGravity(Gravity.CENTER); int pad = dp(wide ? 32 : 20);
            content.setPadding(pad, dp(wide ? 44 : 24), pad, dp(24)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        }

        LinearLayout col() { LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL); return out; }
        /**
         * Multiplies by this screen's own scale, not the system density. For example, dp(15) at
         * scale 1.5 gives Math.round(22.5) = 23 pixels.
         */
        int dp(float value) { return Math.round(value * scale); }
        LinearLayout row() { LinearLayout out = new LinearLayout(activity); out.setGravity(Gravity.CENTER_VERTICAL); return out; }
        /**
         * Font size is set in raw pixels through dp, so text follows the layout scale rather than
         * the user's font-size setting.
         */
        TextView text(String value, float sp, int color, boolean bold) {
            TextView out = new TextView(activity); out.setText(value); out.setTextColor(color); out.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sp));
            out.setIncludeFontPadding(false); if (bold) out.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return out;
        }
        /**
         * Detaching first lets a view still held by an old parent be moved here; addView throws
         * when a view already has a parent. Width and height are raw layout values, where -1 means
         * MATCH_PARENT and -2 means WRAP_CONTENT.
         */
        void add(LinearLayout parent, View child, int width, int height, float topDp) {
            AccessPremium.detach(child); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.topMargin = dp(topDp); parent.addView(child, params);
        }
        void label(LinearLayout parent, String value, float sp, int color, boolean bold, float topDp) {
            add(parent, text(value, sp, color, bold), -1, -2, topDp);
        }
        /**
         * Looks up Branding.mark by reflection. Wide screens get size 58 and false as the last
         * argument, narrow ones 36 and true. If the lookup or the call fails for any reason, a
         * plain bold text mark is shown instead.
         */
        View brand() {
            try {
                Method m = Class.forName("com.rennozo.five.Branding")
                    .getDeclaredMethod("mark", Context.class, int.class, boolean.class);
                m.setAccessible(true);
                return (View) m.invoke(null, activity, wide ? 58 : 36, !wide);
            } catch (Exception ignored) { return text("rennoZo Five", 25, TEXT, true); }
        }
        /**
         * Allows up to two centered lines and clears the minimum heights, so a button's height
         * comes from its padding and text.
         */
        void style(final Button button, final boolean primary) {
            button.setSingleLine(false); button.setAllCaps(false); button.setMaxLines(2); button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15)); button.setIncludeFontPadding(false);
            button.setTextColor(primary ? -15717335 : TEXT); button.setPadding(dp(12), dp(9), dp(12), dp(9));
            button.setMinHeight(0); button.setMinimumHeight(0); button.setBackground(states(scale, primary));
            // While focused, every button shows TEXT. When focus leaves, a primary button switches
            // back to the dark color that suits its light default background. The listener learns
            // which kind it is from the tag set below.
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean focused) { ((TextView) v).setTextColor(!focused && Boolean.TRUE.equals(v.getTag(0x7e000001))
                    ? -15717335 : TEXT); }
            });
            // remembers whether the button uses the primary style for the focus listener
            button.setTag(0x7e000001, primary);
        }
    }

    /**
     * Expects the target to hold "activity", "mac" and optionally "identity", "status", "tagline",
     * "qr" and "trial", and the activity to hold "body". Without activity, body or mac it returns
     * and changes nothing.
     */
    public static void form(Object target) {
        try {
            Activity activity = (Activity) field(target, "activity");
            FrameLayout body = (FrameLayout) field(activity, "body"); TextView mac = (TextView) field(target, "mac");
            if (activity == null || body == null || mac == null || body.findViewWithTag("access-activation-screen") != null) return;
            // Buttons are gathered before anything is detached, while they can still be found
            // under body.
            List<Button> buttons = new ArrayList<Button>(); for (View view : all(body))
                if (view instanceof Button) buttons.add((Button) view);
            TextView identity = (TextView) field(target, "identity"), status = (TextView) field(target, "status");
            TextView tagline = (TextView) field(target, "tagline"); ImageView qr = (ImageView) field(target, "qr");
            // The fallback tagline text is used only on wide screens when no tagline view exists.
            Button trial = (Button) field(target, "trial"); String tag = tagline == null ? "Seu entretenimento, do seu jeito." : tagline.getText().toString();
            // These views are detached before Layout clears body, because body.removeAllViews
            // drops only direct children. Views nested deeper would otherwise keep their old
            // parents, and qr is later added with data.addView, which does not detach.
            for (View view : new View[]{mac, identity, status, qr, trial}) detach(view);
            for (Button button : buttons) detach(button);
            Layout page = new Layout(activity, body, "access-activation-screen");
            // Narrow screens put the brand and tagline above the panel. Wide screens put them in
            // the left column built below.
            if (!page.wide) { page.add(page.content, page.brand(), -1, page.dp(64), 0f);
                if (tagline != null) { tagline.setTextSize(TypedValue.COMPLEX_UNIT_PX, page.dp(14)); tagline.setTextColor(MUTED);
                    tagline.setGravity(Gravity.CENTER); page.add(page.content, tagline, -1, -2, 10f); } }
            LinearLayout panel = page.wide ? page.row() : page.col(); panel.setGravity(Gravity.CENTER);
            // For example, width 1920 at scale 1.5 gives min(1920 - 60, 1710) = 1710 pixels.
            page.add(page.content, panel, Math.min(page.width - page.dp(40), page.dp(page.wide ? 1140 : 490)), -2, 0f);
            if (page.wide) {
                // With weight 1 and zero width, the text column takes whatever room the
                // fixed-width card on its right leaves.
                LinearLayout copy = page.col(); copy.setPadding(page.dp(20), 0, page.dp(64), 0); panel.addView(copy,
                    new LinearLayout.LayoutParams(0, -2, 1)); page.add(copy, page.brand(), -1, page.dp(146), 0f);
                page.label(copy, "SEU PRÓXIMO PLAY", 11, MINT, true, 28f); page.label(copy, "Tudo o que você gosta.\nEm um só lugar.", 38, TEXT, true, 16f);
                if (tagline != null) { tagline.setTextSize(TypedValue.COMPLEX_UNIT_PX, page.dp(17)); tagline.setTextColor(MUTED);
                    tagline.setGravity(Gravity.LEFT); page.add(copy, tagline, -1, -2, 22f); }
                else page.label(copy, tag, 17, MUTED, false, 22f);
                page.label(copy, "Canais ao vivo  ·  Esportes\nFilmes  ·  Séries", 14, MUTED, false, 28f);
            }
            LinearLayout card = page.col(); card.setPadding(page.dp(28), page.dp(26), page.dp(28), page.dp(24));
            card.setBackground(bg(-15128261, -15720914, page.dp(24), -12691609));
            panel.addView(card, page.wide ? new LinearLayout.LayoutParams(page.dp(516), -2) : new LinearLayout.LayoutParams(-1, -2));
            page.label(card, "CONECTE SEU APARELHO", 10, MINT, true, 0f); page.label(card, "Ative seu acesso", 29, TEXT, true, 13f);
            page.label(card, "Envie os dados abaixo ao seu provedor.", 14, MUTED, false, 8f);
            // Wide screens place the MAC column and the QR code side by side; narrow screens stack
            // them, with the QR centered beneath.
            LinearLayout data = page.wide ? page.row() : page.col(); data.setPadding(page.dp(16), page.dp(18), page.dp(16), page.dp(18));
            data.setBackground(bg(-15984859, -15984859, page.dp(14), -13613226)); page.add(card, data, -1, -2, 23f);
            LinearLayout macCol = page.col(); data.addView(macCol, new LinearLayout.LayoutParams(page.wide ? 0 : -1, -2, page.wide ? 1 : 0));
            page.label(macCol, "MAC DO APLICATIVO", 9, MUTED, true, 0f);
            mac.setTextSize(TypedValue.COMPLEX_UNIT_PX, page.dp(page.wide ? 20 : 17)); mac.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            mac.setTextColor(TEXT); mac.setMaxLines(1); mac.setPadding(0, 0, 0, 0); page.add(macCol, mac, -1, -2, 10f);
            if (identity != null) { identity.setTextSize(TypedValue.COMPLEX_UNIT_PX, page.dp(13)); identity.setTextColor(MINT);
                identity.setMaxLines(3); identity.setPadding(0, 0, 0, 0); page.add(macCol, identity, -1, -2, 18f); }
            // The white fill and 6-unit padding give the QR image a light border regardless of the
            // dark card behind it.
            if (qr != null) { qr.setBackgroundColor(0xffffffff); qr.setPadding(page.dp(6), page.dp(6), page.dp(6), page.dp(6));
                LinearLayout.LayoutParams q = new LinearLayout.LayoutParams(page.dp(page.wide ? 118 : 92), page.dp(page.wide ? 118 : 92));
                q.leftMargin = page.dp(page.wide ? 12 : 0); q.topMargin = page.dp(page.wide ? 0 : 14); q.gravity = Gravity.CENTER_HORIZONTAL;
                data.addView(qr, q); }
            if (status != null) { status.setTextSize(TypedValue.COMPLEX_UNIT_PX, page.dp(12)); status.setTextColor(-5191212);
                status.setMaxLines(Integer.MAX_VALUE); status.setGravity(Gravity.LEFT); status.setPadding(0, 0, 0, 0);
                page.add(card, status, -1, -2, 18f); }
            Button primary = null;
            // The first button other than trial gets the primary style and receives focus at the
            // end. All later buttons get the secondary style, in the order the tree walk found
            // them.
            for (Button button : buttons) { if (button == trial) continue; page.style(button, primary == null);
                page.add(card, button, -1, -2, 12f); if (primary == null) primary = button; }
            // Trial is skipped in the loop above so it always lands last, after every other
            // button.
            if (trial != null) { page.style(trial, false); page.add(card, trial, -1, -2, 12f); }
            page.label(card, "A ativação aparece automaticamente, sem reiniciar.", 11, MUTED, false, 18f);
            if (primary != null) primary.requestFocus();
        } catch (Exception ignored) {}
    }

    /**
     * Needs "user" and "password" edit fields plus a "submit" button from the target. "trial",
     * "status" and a show-password ImageButton are optional.
     */
    public static void manual(Object target) {
        try {
            Activity activity = (Activity) field(target, "activity"); FrameLayout body = (FrameLayout) field(activity, "body");
            EditText user = (EditText) field(target, "user"), password = (EditText) field(target, "password");
            Button submit = (Button) field(target, "submit"), trial = (Button) field(target, "trial");
            TextView status = (TextView) field(target, "status"); if (body == null || user == null || password == null
                || body.findViewWithTag("access-login-screen") != null) return;
            List<Button> others = new ArrayList<Button>(); ImageButton eye = null;
            for (View view : all(body)) {
                // Every Button other than submit and trial becomes an alternative access action.
                // ImageButton is not a Button subclass, so the eye icon is never counted here.
                if (view instanceof Button && view != submit && view != trial) others.add((Button) view);
                // If several ImageButtons exist, the last one in tree order is kept as the eye
                // toggle.
                if (view instanceof ImageButton) eye = (ImageButton) view; }
            for (View view : new View[]{user, password, submit, trial, status, eye}) detach(view);
            for (View view : others) detach(view); Layout page = new Layout(activity, body, "access-login-screen");
            LinearLayout panel = page.wide ? page.row() : page.col(); panel.setGravity(Gravity.CENTER);
            page.add(page.content, panel, Math.min(page.width - page.dp(40), page.dp(1120)), -2, 0f);
            if (page.wide) {
                LinearLayout copy = page.col(); copy.setPadding(page.dp(16), 0, page.dp(62), 0); panel.addView(copy,
                    new LinearLayout.LayoutParams(0, -2, 1)); page.add(copy, page.brand(), -1, page.dp(96), 0f);
                page.label(copy, "SEU PRÓXIMO PLAY", 11, MINT, true, 30f); page.label(copy, "O seu mundo.\nNo seu tempo.", 42, TEXT, true, 17f);
                page.label(copy, "Canais, filmes, séries e esportes.\nTudo o que você gosta, em um só lugar.", 16, MUTED, false, 24f);
                page.label(copy, "rennoZo Five  ·  Seu entretenimento, do seu jeito.", 11, MUTED, false, 36f);
            } else page.add(panel, page.brand(), -1, page.dp(52), 0f); LinearLayout card = page.col();
            card.setPadding(page.dp(28), page.dp(27), page.dp(28), page.dp(24)); card.setBackground(bg(-15128261, -15720914, page.dp(24), -12691609));
            LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(page.wide ? page.dp(490) : -1, -2);
            if (!page.wide) cardLayout.topMargin = page.dp(20); panel.addView(card, cardLayout);
            page.label(card, "BEM-VINDO AO SEU ACESSO", 10, MINT, true, 0f); page.label(card, "Bem-vindo de volta", 29, TEXT, true, 12f);
            page.label(card, "Entre com os dados do seu acesso.", 14, MUTED, false, 9f);
            page.label(card, "Usuário", 12, MUTED, true, 22f); input(page, user); page.add(card, user, -1, page.dp(48), 8f);
            page.label(card, "Senha", 12, MUTED, true, 16f); LinearLayout password_row = page.row();
            // The password field takes the remaining row width through weight 1, leaving a fixed
            // 46-unit slot for the eye button.
            page.add(card, password_row, -1, page.dp(48), 8f); input(page, password); password_row.addView(password,
                new LinearLayout.LayoutParams(0, -1, 1)); if (eye != null) { eye.setBackground(states(page.scale, false));
                LinearLayout.LayoutParams show = new LinearLayout.LayoutParams(page.dp(46), -1); show.leftMargin = page.dp(8);
                password_row.addView(eye, show); }
            page.style(submit, true); submit.setMinimumHeight(page.dp(48)); page.add(card, submit, -1, -2, 20f);
            if (status != null) { status.setTextSize(TypedValue.COMPLEX_UNIT_PX, page.dp(12)); status.setTextColor(-3557454);
                status.setGravity(Gravity.LEFT); status.setMaxLines(5); status.setPadding(0, 0, 0, 0);
                page.add(card, status, -1, -2, 10f); }
            page.label(card, "OUTRAS FORMAS DE ACESSO", 9, MUTED, true, 20f); LinearLayout secondary = page.row();
            // The first two alternative buttons share one row at equal widths, the second with a
            // 10-unit gap. A third or later button is stacked full width below the row. With three
            // buttons, for example, indices 0 and 1 share the row and index 2 goes under it.
            page.add(card, secondary, -1, -2, 12f); for (int i = 0; i < others.size(); i++) { Button button = others.get(i);
                page.style(button, false); if (i < 2) { button.setMinimumHeight(page.dp(44));
                    LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(0, -2, 1);
                    if (i == 1) item.leftMargin = page.dp(10); secondary.addView(button, item);
                } else { button.setMinimumHeight(page.dp(44)); page.add(card, button, -1, -2, 10f); } }
            if (trial != null) { page.style(trial, false); trial.setMinimumHeight(page.dp(44)); page.add(card, trial, -1, -2, 10f); }
            // Only wide screens move focus to the user field.
            if (page.wide) user.requestFocus();
        } catch (Exception ignored) {}
    }

    /**
     * Gives the edit field the same state background as a secondary button, so it is outlined
     * while focused. Its height comes from the 48-unit row or slot it is placed in.
     */
    static void input(Layout page, EditText view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, page.dp(16)); view.setTextColor(TEXT); view.setHintTextColor(MUTED);
        view.setSingleLine(true); view.setPadding(page.dp(15), 0, page.dp(15), 0); view.setBackground(states(page.scale, false));
        view.setMinimumHeight(0);
    }

    /**
     * Calls the first declared method named "view" with three parameters found on ProfileAvatars.
     * It returns null when no such method exists or the call fails, and the caller then draws an
     * initial letter instead.
     */
    static View avatar(Activity activity, Object api, int id) {
        try {
            for (Method method : Class.forName("com.rennozo.five.ProfileAvatars").getDeclaredMethods()) {
                if (method.getName().equals("view") && method.getParameterTypes().length == 3) {
                    method.setAccessible(true); return (View) method.invoke(null, activity, api, id);
                }
            }
        } catch (Exception ignored) { } return null;
    }

    /**
     * Replaces the profile list already in body with one card per profile. Each card forwards a
     * click to the view it replaces.
     */
    public static void profiles(final Activity activity, final JSONArray profiles) {
        try {
            FrameLayout body = (FrameLayout) field(activity, "body"); if (body == null
                || body.findViewWithTag("access-profile-screen") != null) return;
            final Object api = field(activity, "api"); List<View> all = all(body);
            List<View> cards = new ArrayList<View>(); List<Button> actions = new ArrayList<Button>();
            // Profile views are recognised as FrameLayouts whose tag is an Integer.
            for (View view : all) if (view instanceof FrameLayout && view.getTag() instanceof Integer) cards.add(view);
            List<Button> buttons = new ArrayList<Button>();
            for (View view : all) if (view instanceof Button) buttons.add((Button) view);
            // If none are tagged, the first buttons stand in for profiles, one per JSON entry. For
            // example, with 2 profiles and 4 buttons, buttons 0 and 1 become cards and 2 and 3
            // stay as actions.
            if (cards.isEmpty()) for (int i = 0; i < Math.min(profiles.length(), buttons.size()); i++) cards.add(buttons.get(i));
            for (Button button : buttons) if (!cards.contains(button)) actions.add(button);
            // Any count mismatch leaves the old screen untouched, since card i is paired with
            // profiles entry i.
            if (cards.size() != profiles.length()) return; View focused = activity.getCurrentFocus();
            // The focused view's tag is read before detaching so that focus can be given back to
            // the matching new card.
            Object focusedTag = focused == null ? null : focused.getTag(); for (View view : cards) detach(view);
            for (View view : actions) detach(view); Layout page = new Layout(activity, body, "access-profile-screen");
            LinearLayout content = page.col(); content.setGravity(Gravity.CENTER_HORIZONTAL);
            page.add(page.content, content, Math.min(page.width - page.dp(40), page.dp(1120)), -2, 0f);
            TextView title = page.text("SEUS PERFIS", 11, MINT, true); title.setGravity(Gravity.CENTER);
            page.add(content, title, -1, -2, 0f); TextView heading = page.text("Escolha seu acesso", 34, TEXT, true);
            heading.setGravity(Gravity.CENTER); page.add(content, heading, -1, -2, 15f);
            TextView sub = page.text("Selecione um dos acessos deste aparelho.", 15, MUTED, false);
            sub.setGravity(Gravity.CENTER); page.add(content, sub, -1, -2, 12f);
            if (cards.isEmpty()) page.label(content, "Adicione um acesso ou aguarde a ativação pelo MAC.", 16, MUTED, false, 36f);
            // Wide screens use up to three columns. For example, 5 cards give 3 columns, with new
            // rows starting at i = 0 and i = 3. Narrow screens use one card per row.
            int columns = page.wide ? Math.min(3, Math.max(1, cards.size())) : 1; LinearLayout row = null; View firstCard = null, selectedCard = null;
            for (int i = 0; i < cards.size(); i++) {
                if (i % columns == 0) { row = page.row(); row.setGravity(Gravity.CENTER); page.add(content, row, -1, -2, 24f); }
                // A null entry produces no card, but the row opened for that index is still added.
                final View source = cards.get(i); final JSONObject profile = profiles.optJSONObject(i); if (profile == null) continue;
                // The new card carries the profile id as its tag and reuses the source view's id.
                final ProfileActions.Card card = new ProfileActions.Card(activity); card.setTag(profile.optInt("id")); card.setId(source.getId());
                final boolean available = profile.optBoolean("available"); card.setFocusable(true); card.setClickable(true);
                card.setEnabled(true); card.setAlpha(available ? 1f : .68f); card.setBackground(states(page.scale, false));
                card.setContentDescription(source.getContentDescription());
                // Only available profiles pass the click on to the original view. Others just show
                // a hint toast.
                card.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) {
                    if (profile.optBoolean("available")) source.performClick();
                    else Toast.makeText(activity, "Toque e segure o perfil ou segure OK para excluir.", Toast.LENGTH_SHORT).show();
                } });
                ProfileActions.bind(activity, api, profile, source, card);
                // Two cards on a wide screen are drawn wider (310) than three or more (280).
                int cardWidth = page.wide ? page.dp(cards.size() == 2 ? 310 : 280) : Math.min(page.width - page.dp(40), page.dp(360));
                LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(cardWidth, -2); cardLayout.leftMargin = page.dp(9); cardLayout.rightMargin = page.dp(9);
                row.addView(card, cardLayout); LinearLayout body_col = page.col(); body_col.setGravity(Gravity.CENTER_HORIZONTAL);
                body_col.setPadding(page.dp(20), page.dp(18), page.dp(20), page.dp(18)); card.addView(body_col, new FrameLayout.LayoutParams(-1, -2));
                TextView badge = page.text(available ? "DISPONÍVEL" : "INDISPONÍVEL", 9, available ? MINT : -2970713, true);
                badge.setGravity(Gravity.RIGHT); page.add(body_col, badge, -1, -2, 0f); View image = avatar(activity, api, profile.optInt("id"));
                if (image == null) { String name = profile.optString("name", "P");
                    // The fallback avatar is the first character of the name, or "P" when the name
                    // is empty or missing.
                    image = page.text(name.length() > 0 ? name.substring(0, 1) : "P", 32, MINT, true); }
                page.add(body_col, image, page.dp(68), page.dp(68), 13f); TextView name = page.text(profile.optString("name", profile.optString("username", "Seu acesso")), 23, TEXT, true);
                name.setGravity(Gravity.CENTER); name.setMaxLines(2); page.add(body_col, name, -1, -2, 15f);
                TextView server = page.text(profile.optString("server_name"), 12, MUTED, false); server.setGravity(Gravity.CENTER); page.add(body_col, server, -1, -2, 8f);
                long expiry = profile.optLong("expires_at"); String validity;
                // The expiry value is taken as seconds and multiplied by 1000 for Date. A value of
                // 0 or below shows availability text instead.
                if (expiry > 0) validity = "Validade · " + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expiry * 1000));
                else validity = available ? "Acesso disponível" : profile.optString("message", "Confira com seu provedor");
                TextView date = page.text(validity, 11, MUTED, false); date.setGravity(Gravity.CENTER); date.setMaxLines(3); page.add(body_col, date, -1, -2, 12f);
                TextView hint = page.text(available ? "Entrar no acesso   ›" : profile.optString("message", "Fale com seu provedor"), 12, available ? MINT : MUTED, true);
                // The focus match compares the saved tag with the new card's Integer profile id by
                // equals.
                hint.setGravity(Gravity.CENTER); page.add(body_col, hint, -1, -2, 20f); if (firstCard == null) firstCard = card; if(focusedTag!=null&&focusedTag.equals(card.getTag()))selectedCard=card; }
            // Wide screens spread the remaining action buttons evenly in one row; narrow screens
            // stack them full width.
            LinearLayout adminRow = page.wide ? page.row() : page.col(); adminRow.setGravity(Gravity.CENTER);
            page.add(content, adminRow, -1, -2, 28f);
            for (final Button button : actions) {
                page.style(button, false); LinearLayout.LayoutParams adminButton = new LinearLayout.LayoutParams(page.wide ? 0 : -1, -2, page.wide ? 1 : 0);
                adminButton.leftMargin = page.dp(page.wide ? 6 : 0);
                adminButton.rightMargin = page.dp(page.wide ? 6 : 0);
                adminButton.topMargin = page.dp(page.wide ? 0 : 10); adminRow.addView(button, adminButton); }
            TextView mode = page.text("Toque ou OK para entrar · Segure o perfil ou OK para opções", 11, MUTED, false);
            mode.setGravity(Gravity.CENTER); page.add(content, mode, -1, -2, 22f);
            // Focus goes first to the card that matches the previous focus, then to the first
            // card, then to the first action button.
            if (selectedCard != null) selectedCard.requestFocus();
            else if (firstCard != null) firstCard.requestFocus();
            else if (!actions.isEmpty()) actions.get(0).requestFocus();
        } catch (Exception ignored) {}
    }
}
