/*
 * Builds the two sign-in screens: a device activation screen that shows the MAC, its QR code and
 * an activation code, and a username and password screen. Each screen comes in a phone layout and
 * a TV layout. Each entry point clears the root, sets the artwork background and fills a fresh
 * Form with the widgets it created. It then calls Form.refresh and passes the Form to
 * Premium.pairButton and an AccessPremium hook. Phone layouts stack views in a scrolling column
 * sized through Ui.dp, while TV layouts pin views at fixed spots with Ui.place and size them
 * through Ui.px.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.PasswordTransformationMethod;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds only static builders; the private constructor below keeps it from being instantiated.
 */
final class LoginScreens {

    /**
     * Widget references for one built screen. A field stays null when that screen never creates
     * the widget: activation leaves user, password and submit unset, and manual leaves mac,
     * identity and qr unset.
     */
    static final class Form {
        Activity activity;
        ApiClient api;
        TextView mac;
        TextView identity;
        TextView status;
        TextView tagline;
        EditText user;
        EditText password;
        Button submit;
        Button trial;
        ImageView qr;
        /**
         * MAC that the QR image currently encodes, so refresh can tell whether the bitmap must be
         * rebuilt.
         */
        private String displayedMac = "";

        /**
         * Re-reads the MAC, device key, tagline and trial state on every call and writes them into
         * whichever widgets exist, skipping any that are null.
         */
        void refresh() {
            if (mac != null) {
                String current = api.mac();
                mac.setText(current);
                // The QR bitmap is regenerated only when the MAC differs from the last one drawn,
                // so repeated refreshes with an unchanged MAC reuse the existing image.
                if (qr != null && !current.equals(displayedMac)) {
                    qr.setImageBitmap(MacQr.bitmap(current));
                    displayedMac = current;
                }
            }
            // Until the device key is non-empty the line shows a connecting placeholder instead of
            // the code.
            if (identity != null) identity.setText("Código de ativação · " + (api.deviceKey().isEmpty() ? "Conectando…" : api.deviceKey()));
            if (tagline != null) tagline.setText(Branding.tagline(activity));
            if (trial != null) {
                // While a trial request is busy the button keeps whatever label it has. Visibility
                // follows TrialAccess.enabled, and the button can be pressed only when trial is
                // available and no request is running.
                if (!TrialAccess.busy(trial)) trial.setText(TrialAccess.label(activity));
                trial.setVisibility(TrialAccess.enabled(activity) ? android.view.View.VISIBLE : android.view.View.GONE);
                trial.setEnabled(TrialAccess.available(activity) && !TrialAccess.busy(trial));
            }
        }
    }

    /**
     * Callback for the manual form; it receives the username with surrounding whitespace trimmed
     * and the password exactly as typed.
     */
    interface Submit {
        void login(String user, String password);
    }

    /**
     * Returns a new artwork drawable on each call, so each screen build gets its own instance.
     */
    static Drawable background() { return new LoginArtwork(); }

    /**
     * Phone sizes go through Ui.dp and TV sizes through Ui.px, so one numeric value serves both
     * layouts.
     */
    private static int size(Activity a, int value, boolean phone) {
        return phone ? Ui.dp(a, value) : Ui.px(a, value);
    }

    private static TextView text(Activity a, String value, int sp, int color, boolean phone) {
        return phone ? Ui.text(a, value, sp, color) : Ui.tvText(a, value, sp, color);
    }

    /**
     * Card background: a diagonal two-colour gradient with rounded corners and a thin border,
     * scaled for phone or TV.
     */
    private static GradientDrawable panel(Activity a, boolean phone) {
        GradientDrawable d = new GradientDrawable();
        d.setColors(new int[]{-233233864, -267643351});
        d.setOrientation(GradientDrawable.Orientation.TL_BR);
        d.setCornerRadius(size(a, 28, phone));
        d.setStroke(size(a, 1, phone), -12892830);
        return d;
    }

    /**
     * StateListDrawable returns the first state that matches, so the focused and pressed entries
     * are added before the wildcard. If the wildcard came first, the white focus outline would
     * never show.
     */
    private static Drawable action(Activity a, boolean primary, boolean phone) {
        StateListDrawable states = new StateListDrawable();
        // Each state gets its own GradientDrawable instance rather than one shared object.
        for (int s : new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}) {
            GradientDrawable focused = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{-6855937, -12284417});
            focused.setCornerRadius(size(a, 14, phone));
            focused.setStroke(size(a, 3, phone), 0xFFFFFFFF);
            states.addState(new int[]{s}, focused);
        }
        // Primary buttons get a left-to-right gradient, while secondary buttons get a flat colour
        // set just below.
        GradientDrawable normal = primary
                ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-8235543, -13145125})
                : new GradientDrawable();
        if (!primary) normal.setColor(-14997184);
        normal.setCornerRadius(size(a, 14, phone));
        states.addState(StateSet.WILD_CARD, normal);
        return states;
    }

    /**
     * Clearing the state list animator and both minimum heights lets the height given in the
     * layout params take effect exactly. The generated id is what the focus links in manual refer
     * to.
     */
    private static Button button(Activity a, String value, boolean primary, boolean phone) {
        Button b = phone ? Ui.button(a, value) : Ui.tvButton(a, value, 17);
        b.setStateListAnimator(null);
        b.setBackground(action(a, primary, phone));
        b.setTextColor(0xFFFFFFFF);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setId(android.view.View.generateViewId());
        return b;
    }

    /**
     * Invisible 1-pixel-wide spacer that adds vertical space to a column.
     */
    private static void gap(Activity a, LinearLayout root, int height, boolean phone) {
        android.view.View v = new android.view.View(a);
        root.addView(v, new LinearLayout.LayoutParams(1, size(a, height, phone)));
    }

    /**
     * Negative heights are passed through unchanged as LayoutParams constants, such as -2 for wrap
     * content. Positive values are scaled: a height of 54 on a phone becomes Ui.dp(a, 54), and on
     * a TV it becomes Ui.px(a, 54).
     */
    private static void add(Activity a, LinearLayout root, android.view.View child, int height, boolean phone) {
        int h = height < 0 ? height : size(a, height, phone);
        root.addView(child, new LinearLayout.LayoutParams(-1, h));
    }

    /**
     * fillViewport lets the column stretch to the screen height, so CENTER_VERTICAL centres short
     * content while taller content still scrolls.
     */
    private static LinearLayout phoneColumn(Activity a, FrameLayout root) {
        ScrollView s = new ScrollView(a);
        s.setFillViewport(true);
        root.addView(s, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout c = Ui.column(a);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setPadding(Ui.dp(a, 20), Ui.dp(a, 28), Ui.dp(a, 20), Ui.dp(a, 28));
        s.addView(c, new FrameLayout.LayoutParams(-1, -2));
        return c;
    }

    /**
     * TV-only branding block on the left half of the screen, placed at fixed positions. It stores
     * the tagline in the Form so refresh can update it later.
     */
    private static void brand(Activity a, FrameLayout root, Form f) {
        TextView k = text(a, "BEM-VINDO AO SEU ENTRETENIMENTO", 12, -5594898, false);
        k.setLetterSpacing(0.12f);
        k.setGravity(Gravity.CENTER);
        root.addView(k, Ui.place(a, 528, 28, 62, 86));
        root.addView(Branding.mark(a, 58, false), Ui.place(a, 528, 182, 62, 129));
        f.tagline = text(a, Branding.tagline(a), 25, -1183236, false);
        f.tagline.setMaxLines(2);
        f.tagline.setGravity(Gravity.CENTER);
        root.addView(f.tagline, Ui.place(a, 512, 78, 70, 328));
        TextView p = text(a, "Sua programação, em um só lugar.\nEscolha como deseja acessar e aproveite.", 18, -5654576, false);
        p.setGravity(Gravity.CENTER);
        p.setLineSpacing(Ui.px(a, 6), 1f);
        root.addView(p, Ui.place(a, 512, 70, 70, 421));
        LinearLayout tags = Ui.row(a);
        tags.setGravity(Gravity.CENTER);
        String[] labels = {"Canais", "Esportes", "Filmes", "Séries"};
        int[] icons = {R.drawable.cinema_nav_live, R.drawable.tv_nav_sports, R.drawable.cinema_nav_films, R.drawable.cinema_nav_series};
        // labels and icons are parallel arrays of equal length; index i pairs a label with its
        // icon. Only the first tag has no left margin.
        for (int i = 0; i < labels.length; i++) {
            LinearLayout tag = Ui.row(a);
            tag.setGravity(Gravity.CENTER);
            GradientDrawable tb = new GradientDrawable();
            tb.setColor(1076113227);
            tb.setCornerRadius(Ui.px(a, 18));
            tb.setStroke(Ui.px(a, 1), 1615946113);
            tag.setBackground(tb);
            ImageView dot = new ImageView(a);
            dot.setImageResource(icons[i]);
            dot.setImageTintList(ColorStateList.valueOf(-3621386));
            dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tag.addView(dot, new LinearLayout.LayoutParams(Ui.px(a, 19), Ui.px(a, 19)));
            TextView tv = text(a, labels[i], 14, -2300941, false);
            tv.setPadding(Ui.px(a, 7), 0, 0, 0);
            tag.addView(tv);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(a, 114), Ui.px(a, 38));
            lp.leftMargin = Ui.px(a, i == 0 ? 0 : 10);
            tags.addView(tag, lp);
        }
        root.addView(tags, Ui.place(a, 528, 42, 62, 534));
    }

    /**
     * Text field background with a brighter, thicker border while focused. As in action, the
     * focused state is added before the wildcard.
     */
    private static Drawable input(Activity a, boolean phone) {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(-15721423);
        focus.setCornerRadius(size(a, 14, phone));
        focus.setStroke(size(a, 2, phone), -5335041);
        s.addState(new int[]{android.R.attr.state_focused}, focus);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(-16051163);
        normal.setCornerRadius(size(a, 14, phone));
        normal.setStroke(size(a, 1, phone), -13221027);
        s.addState(StateSet.WILD_CARD, normal);
        return s;
    }

    /**
     * Activation screen. The login runnable is tied to the username and password button, and
     * verify is tied to the check-now button and passed as the trial completion callback.
     */
    static Form activation(Activity a, FrameLayout root, ApiClient api, String status, boolean phone,
                           Runnable login, Runnable verify) {
        // Clearing the root means a rebuild replaces the previous screen instead of stacking on
        // top of it.
        root.removeAllViews();
        root.setBackground(background());
        Form f = new Form();
        f.activity = a;
        f.api = api;
        if (phone) {
            LinearLayout c = phoneColumn(a, root);
            add(a, c, Branding.mark(a, 34, true), 128, true);
            f.tagline = text(a, Branding.tagline(a), 16, Ui.MUTED, true);
            f.tagline.setGravity(Gravity.CENTER);
            add(a, c, f.tagline, -2, true);
            gap(a, c, 24, true);
            LinearLayout card = Ui.column(a);
            Ui.pad(card, 22);
            card.setBackground(panel(a, true));
            add(a, c, card, -2, true);
            TextView t = text(a, "Ative seu acesso", 26, 0xFFFFFFFF, true);
            t.setTypeface(null, Typeface.BOLD);
            t.setGravity(Gravity.CENTER);
            add(a, card, t, -2, true);
            gap(a, card, 18, true);
            // The initial MAC is set here, and refresh rewrites it and draws the QR once the form
            // is complete.
            f.mac = text(a, api.mac(), 24, 0xFFFFFFFF, true);
            f.mac.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            f.mac.setGravity(Gravity.CENTER);
            add(a, card, f.mac, 36, true);
            f.identity = text(a, "", 14, -6641468, true);
            f.identity.setGravity(Gravity.CENTER);
            add(a, card, f.identity, 28, true);
            f.qr = new ImageView(a);
            f.qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams ql = new LinearLayout.LayoutParams(
                    Ui.dp(a, 148), Ui.dp(a, 148));
            ql.gravity = Gravity.CENTER_HORIZONTAL;
            ql.topMargin = Ui.dp(a, 12);
            ql.bottomMargin = Ui.dp(a, 16);
            card.addView(f.qr, ql);
            // Tapping the QR hands off to MacQr.show with the same ApiClient.
            f.qr.setOnClickListener(v -> MacQr.show(a, api));
            f.qr.setContentDescription("Copiar ou mostrar MAC");
            TextView note = text(a, "Informe o MAC ao provedor. Seu acesso entra automaticamente após a ativação.", 15, Ui.MUTED, true);
            note.setGravity(Gravity.CENTER);
            add(a, card, note, -2, true);
            gap(a, card, 18, true);
            f.status = text(a, status, 15, -5784600, true);
            f.status.setGravity(Gravity.CENTER);
            add(a, card, f.status, 54, true);
            gap(a, card, 8, true);
            Button e = button(a, "Entrar com usuário e senha", true, true);
            add(a, card, e, 50, true);
            e.setOnClickListener(v -> login.run());
            gap(a, card, 10, true);
            Button vr = button(a, "Verificar agora", false, true);
            add(a, card, vr, 48, true);
            vr.setOnClickListener(v -> verify.run());
            gap(a, card, 10, true);
            f.trial = button(a, "Experimentar grátis", false, true);
            add(a, card, f.trial, 50, true);
            // Starting the trial passes the button itself, which is how refresh can later see its
            // busy state through TrialAccess.busy.
            f.trial.setOnClickListener(v -> TrialAccess.start(a, api, f.trial, verify));
            gap(a, c, 16, true);
            TextView hint = text(a, "Ativação automática · não precisa reiniciar.", 12, Ui.MUTED, true);
            hint.setGravity(Gravity.CENTER);
            add(a, c, hint, 30, true);
        } else {
            brand(a, root, f);
            FrameLayout card = new FrameLayout(a);
            card.setBackground(panel(a, false));
            // The card sits on the right of the TV screen, beside the branding placed by brand.
            root.addView(card, Ui.place(a, 542, 478, 674, 126));
            TextView t = text(a, "Ative seu acesso", 30, 0xFFFFFFFF, false);
            t.setTypeface(null, Typeface.BOLD);
            card.addView(t, Ui.place(a, 460, 44, 30, 25));
            card.addView(text(a, "Seu acesso, sem precisar digitar.", 17, Ui.MUTED, false),
                    Ui.place(a, 460, 30, 30, 75));
            card.addView(text(a, "MAC DO DISPOSITIVO", 13, -7232828, false),
                    Ui.place(a, 310, 24, 30, 125));
            f.mac = text(a, api.mac(), 27, 0xFFFFFFFF, false);
            f.mac.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            card.addView(f.mac, Ui.place(a, 310, 43, 30, 152));
            f.identity = text(a, "", 15, Ui.MUTED, false);
            card.addView(f.identity, Ui.place(a, 310, 26, 30, 201));
            f.qr = new ImageView(a);
            f.qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(f.qr, Ui.place(a, 112, 112, 378, 120));
            // Only the TV branch makes the QR focusable, so the remote's D-pad can reach it.
            f.qr.setFocusable(true);
            f.qr.setContentDescription("Copiar ou mostrar MAC");
            f.qr.setOnClickListener(v -> MacQr.show(a, api));
            f.status = text(a, status, 17, -5784600, false);
            f.status.setGravity(Gravity.CENTER);
            f.status.setMaxLines(2);
            card.addView(f.status, Ui.place(a, 460, 52, 30, 245));
            Button e = button(a, "Entrar com usuário e senha", true, false);
            card.addView(e, Ui.place(a, 283, 50, 30, 310));
            e.setOnClickListener(v -> login.run());
            Button vr = button(a, "Verificar agora", false, false);
            card.addView(vr, Ui.place(a, 165, 50, 325, 310));
            vr.setOnClickListener(v -> verify.run());
            // On TV, long-pressing the login button also opens the MAC view.
            e.setOnLongClickListener(v -> {
                MacQr.show(a, api);
                return true;
            });
            f.trial = button(a, "Experimentar grátis", false, false);
            card.addView(f.trial, Ui.place(a, 460, 50, 30, 374));
            f.trial.setOnClickListener(v -> TrialAccess.start(a, api, f.trial, verify));
            TextView hint = text(a, "Ativação automática · não precisa reiniciar", 13, Ui.MUTED, false);
            hint.setGravity(Gravity.CENTER);
            card.addView(hint, Ui.place(a, 460, 26, 30, 437));
            // Gives the remote a starting point on the login button.
            e.requestFocus();
        }
        // Called after every widget exists, so the MAC, QR, activation code and trial state are
        // filled in before the premium hooks receive the Form.
        f.refresh();
        Premium.pairButton(f);
        AccessPremium.form(f);
        return f;
    }

    /**
     * Username and password screen. The mac and qr runnables switch to other screens, and
     * trialDone runs after a trial start in place of verify.
     */
    static Form manual(Activity a, FrameLayout root, ApiClient api, String status, boolean phone,
                       Submit submit, Runnable mac, Runnable qr, Runnable trialDone) {
        root.removeAllViews();
        root.setBackground(background());
        Form f = new Form();
        f.activity = a;
        f.api = api;
        // Both branches assign this column, and everything after the if-else appends to it in the
        // same order for phone and TV.
        LinearLayout card;
        if (phone) {
            LinearLayout c = phoneColumn(a, root);
            add(a, c, Branding.mark(a, 34, true), 128, true);
            f.tagline = text(a, Branding.tagline(a), 16, Ui.MUTED, true);
            f.tagline.setGravity(Gravity.CENTER);
            add(a, c, f.tagline, -2, true);
            gap(a, c, 24, true);
            card = Ui.column(a);
            Ui.pad(card, 22);
            card.setBackground(panel(a, true));
            add(a, c, card, -2, true);
        } else {
            brand(a, root, f);
            card = Ui.column(a);
            int pad = Ui.px(a, 26);
            card.setPadding(pad, pad, pad, pad);
            card.setBackground(panel(a, false));
            root.addView(card, Ui.place(a, 542, 564, 674, 82));
        }
        TextView t = text(a, "Bem-vindo de volta", phone ? 25 : 29, 0xFFFFFFFF, phone);
        t.setTypeface(null, Typeface.BOLD);
        add(a, card, t, 44, phone);
        add(a, card, text(a, "Entre e encontre o que você gosta.", phone ? 15 : 17, Ui.MUTED, phone), 35, phone);
        f.user = Ui.field(a, "Usuário", false);
        f.password = Ui.field(a, "Senha", true);
        EditText[] fields = {f.user, f.password};
        for (EditText x : fields) {
            x.setBackground(input(a, phone));
            x.setHintTextColor(-7824455);
            // On TV the field text size is set in raw pixels from Ui.px so it scales like the rest
            // of the fixed layout.
            if (!phone) x.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(a, 21));
            x.setPadding(size(a, 16, phone), 0, size(a, 16, phone), 0);
            x.setId(android.view.View.generateViewId());
        }
        // Pre-fills the username from an existing session, if there is one; the password always
        // starts empty.
        if (api.session != null) f.user.setText(api.session.user);
        add(a, card, f.user, 54, phone);
        gap(a, card, 12, phone);
        FrameLayout passwordRow = new FrameLayout(a);
        add(a, card, passwordRow, 54, phone);
        FrameLayout.LayoutParams passwordParams = new FrameLayout.LayoutParams(-1, -1);
        // The right margin leaves room for the 44-unit eye button, which is pinned to the right
        // edge of the same row.
        passwordParams.rightMargin = size(a, 50, phone);
        passwordRow.addView(f.password, passwordParams);
        ImageButton eye = new ImageButton(a);
        eye.setImageDrawable(new LoginArtwork.Eye());
        eye.setContentDescription("Mostrar senha");
        eye.setBackground(action(a, false, phone));
        int eyePad = size(a, 13, phone);
        eye.setPadding(eyePad, eyePad, eyePad, eyePad);
        eye.setId(android.view.View.generateViewId());
        passwordRow.addView(eye, new FrameLayout.LayoutParams(size(a, 44, phone), -1, Gravity.RIGHT));
        // Toggles password visibility while keeping the cursor position.
        eye.setOnClickListener(v -> {
            // A non-null transformation method means the password is masked. The selection is read
            // before swapping, because changing the method can move the cursor, and it is then
            // restored clamped to the text length.
            boolean hidden = f.password.getTransformationMethod() != null;
            int selection = f.password.getSelectionStart();
            f.password.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            if (selection >= 0) f.password.setSelection(Math.min(selection, f.password.length()));
            eye.setContentDescription(hidden ? "Ocultar senha" : "Mostrar senha");
        });
        // Links the field and the eye button for left and right D-pad movement, which works
        // because both have generated ids.
        f.password.setNextFocusRightId(eye.getId());
        eye.setNextFocusLeftId(f.password.getId());
        gap(a, card, 16, phone);
        f.submit = button(a, "Entrar", true, phone);
        add(a, card, f.submit, 52, phone);
        // Only the username is trimmed, so spaces inside or around a password are sent unchanged.
        f.submit.setOnClickListener(v -> submit.login(f.user.getText().toString().trim(), f.password.getText().toString()));
        f.password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard Done action goes through performClick, so it follows the same path as
        // tapping Entrar.
        f.password.setOnEditorActionListener((v, action, e) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                f.submit.performClick();
                return true;
            }
            return false;
        });
        // Down-focus chain from username to password to the submit button, plus an up link from
        // submit back to password.
        f.user.setNextFocusDownId(f.password.getId());
        f.password.setNextFocusDownId(f.submit.getId());
        f.submit.setNextFocusUpId(f.password.getId());
        f.status = text(a, status, phone ? 14 : 16, -5784600, phone);
        f.status.setGravity(Gravity.CENTER);
        f.status.setMaxLines(2);
        add(a, card, f.status, 44, phone);
        TextView other = text(a, "OUTRAS FORMAS DE ACESSO", 11, -7364418, phone);
        other.setLetterSpacing(0.1f);
        other.setGravity(Gravity.CENTER);
        add(a, card, other, 22, phone);
        LinearLayout row = Ui.row(a);
        add(a, card, row, 48, phone);
        Button mc = button(a, "Ativar pelo MAC", false, phone);
        // Zero width with weight 1 on both buttons splits the row evenly, with a 12-unit gap
        // before the second button.
        row.addView(mc, new LinearLayout.LayoutParams(0, -1, 1));
        mc.setOnClickListener(v -> mac.run());
        Button qc = button(a, "Perfis", false, phone);
        LinearLayout.LayoutParams ql = new LinearLayout.LayoutParams(0, -1, 1);
        ql.leftMargin = size(a, 12, phone);
        row.addView(qc, ql);
        qc.setOnClickListener(v -> qr.run());
        gap(a, card, 12, phone);
        f.trial = button(a, "Experimentar grátis", false, phone);
        add(a, card, f.trial, 50, phone);
        // Here a trial start reports to trialDone instead of a verify callback.
        f.trial.setOnClickListener(v -> TrialAccess.start(a, api, f.trial, trialDone));
        f.refresh();
        // TV screens start focus on the username field; phones leave focus alone.
        if (!phone) f.user.requestFocus();
        Premium.pairButton(f);
        AccessPremium.manual(f);
        return f;
    }

    /**
     * Blocks instantiation; every member is static.
     */
    private LoginScreens() {}
}
