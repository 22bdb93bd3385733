/*
 * Rebuilds a live player's control area into its own bottom bar: channel up/down around a round
 * logo, a title, quality chips, round action buttons, a re-skinned progress bar and now/next
 * programme lines, plus a back button and an options dialog. It reaches the host activity's
 * private fields and methods by name through reflection, and it drives the activity's own buttons,
 * found by their visible text, with performClick. install builds one State and stores it as a tag
 * on the activity's root view. The other static entry points find it there and do nothing when it
 * is absent. A layout listener rebuilds the whole layout whenever the root's size changes.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Live playback overlay.
 * The base controls stay in charge; this overlay presents them in its own
 * layout and forwards its actions to them.
 */
public final class NinjaPlayer {
    /**
     * View tag key under which the State is stored on the activity's root view; a tag of another
     * type under this key makes state() fail its cast and return null.
     */
    private static final int KEY = 2131719461;
    /**
     * Accent fill shared by focused-and-selected and selected buttons, the "A SEGUIR" label and
     * the filled part of the progress bar.
     */
    private static final int GREEN = 0xFF139B00;

    /**
     * Never instantiated; every entry point is static and keeps its per-activity data in the
     * tagged State.
     */
    private NinjaPlayer() {}

    /**
     * Looks only at fields declared on the owner's exact runtime class, not its superclasses, so
     * an inherited or renamed field throws NoSuchFieldException, which every caller catches.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Resolves the method by name and exact parameter types on the runtime class only; an
     * exception thrown inside the target arrives wrapped in InvocationTargetException and reaches
     * the caller's catch.
     */
    private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /**
     * Shorthand for invoking a declared method that takes no arguments.
     */
    private static Object call(Object owner, String name) throws Exception {
        return call(owner, name, new Class<?>[0]);
    }

    /**
     * Returns null in every failure case: no "root" field, a null root, no tag, or a tag that is
     * not a State. Callers therefore read null as "overlay not installed".
     */
    private static State state(Activity activity) {
        try { return (State)((View)field(activity, "root")).getTag(KEY); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Builds the overlay over the live player's controls, once per activity.
     */
    public static void install(final Activity activity) {
        // Only live playback gets the overlay; a null or false "live" field returns without
        // touching anything.
        try {
            if (!Boolean.TRUE.equals(field(activity, "live"))) return;
            // A second install for the same activity is a no-op because the tag is already
            // present.
            if (state(activity) != null) return;
            // If the constructor throws (missing base buttons or fields), the tag is never set, so
            // later static calls stay no-ops and a later install can try again.
            final State state = new State(activity);
            state.compose();
            // The tag is set only after compose succeeds, so state() never returns a half-built
            // overlay.
            state.root.setTag(KEY, state);
            state.refresh();
            focus(activity);
            // Rotation or window resizing changes the root's bounds. For example, a change from
            // 1920x1080 to 1080x1920 rebuilds the layout in portrait form.
            state.root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                     int ol, int ot, int orr, int ob) {
                    // Sizes come from the new and old bounds; any other layout pass that keeps the
                    // same size is ignored.
                    int w = r - l, h = b - t;
                    int oldW = orr - ol, oldH = ob - ot;
                    if (w != oldW || h != oldH) {
                        // The State is looked up again instead of captured, so a listener whose
                        // tag was cleared does nothing.
                        State s = state(activity);
                        if (s != null) s.resize(w, h);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure is logged and the activity keeps whatever control layout existed at that
            // point.
            Log.e("rennoZoNinjaPlayer", "Mantendo os controles existentes", e);
        }
    }

    /** Updates the overlay's channel and programme information. */
    public static void refresh(Activity activity) {
        // Re-reads title, favourite, logo, programme text and quality chips from the activity; a
        // no-op before install.
        State state = state(activity);
        if (state != null) state.refresh();
    }

    /** Sets the upcoming programme shown in the overlay. */
    public static void next(Activity activity, JSONObject programme) {
        // Syncing first matters. If the channel changed, syncChannel clears next before the new
        // programme is stored. Otherwise the syncChannel inside refresh would detect the change
        // afterwards and discard the value just assigned.
        State state = state(activity);
        if (state != null) {
            state.syncChannel();
            state.next = programme;
            state.refresh();
        }
    }

    /** Continues a pending zap request once the channel list is available. */
    public static void channelsReady(Activity activity) {
        // Resumes a zap that zap() postponed because the channel list was still empty.
        State state = state(activity);
        if (state != null) state.channelsReady();
    }

    /** Gives the remote control a consistent place to start when the overlay becomes visible. */
    public static void focus(Activity activity) {
        // While the options dialog is open, focus stays inside it.
        State state = state(activity);
        if (state == null || (state.menuDialog != null && state.menuDialog.isShowing())) return;
        try {
            // No focus is claimed while the base channel panel is open or while a mini or
            // picture-in-picture mode reported by PlaybackTools is active.
            if (field(activity, "channelPanel") != null
                    || PlaybackTools.isMini(activity) || PlaybackTools.keepPip(activity)) return;
            state.refresh();
            // The first quality chip is preferred as the starting point; with no chips, the
            // channel-list button takes focus.
            if (state.qualities.getChildCount() > 0) state.qualities.getChildAt(0).requestFocus();
            else state.channels.requestFocus();
        } catch (Exception ignored) {}
    }

    /**
     * A view that already has a parent cannot be added elsewhere (addView throws
     * IllegalStateException), so base views are removed from their current parent before being
     * moved into the new layout.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup)view.getParent()).removeView(view);
    }

    /**
     * Depth-first walk that appends every Button in layout order, so find() returns the first
     * match in that order.
     */
    private static void collect(View view, List<Button> out) {
        if (view instanceof Button) out.add((Button)view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Matching is by substring of the visible text. For example, "EPG" matches any button whose
     * label contains it, and the first such button in layout order wins; returns null when none
     * matches.
     */
    private static Button find(List<Button> buttons, String text) {
        for (Button button : buttons) if (button.getText().toString().contains(text)) return button;
        return null;
    }

    /**
     * Per-activity overlay data: references to the base views read once by reflection, the views
     * rebuilt by compose, and the programme and zap state that refresh, zap and the menus share.
     */
    private static final class State {
        final Activity activity;
        final FrameLayout root;
        final LinearLayout controls, transport, qualities;
        final ProgressBar progress;
        final TextView nowName, nowTime;
        final Button oldPause, oldChannels, oldFavorite, oldGuide, oldMore, oldOriginal, oldFull;

        /**
         * Cache of reflected fields by name so refresh does not repeat the getDeclaredField
         * lookup.
         */
        final Map<String, Field> fields = new HashMap<String, Field>();
        /**
         * Snapshot of the base controls' children and their layout params, taken before compose
         * removes them.
         */
        final List<View> originalChildren = new ArrayList<View>();
        final List<ViewGroup.LayoutParams> originalParams = new ArrayList<ViewGroup.LayoutParams>();
        /**
         * Quality buttons already re-skinned; refresh skips these, and the list is cleared when
         * compose rebuilds or the chips are replaced.
         */
        final List<Button> qualityStyled = new ArrayList<Button>();
        Button channels, favorite;
        HorizontalScrollView qualityScroll;

        FrameLayout stage;
        ImageView logo;
        TextView nowDisplay, nextName, title;
        JSONObject next;
        /**
         * lastChannel is the title seen by the last syncChannel; logoUrl is the icon URL currently
         * shown, reset to empty so a rebuilt logo view gets its image again.
         */
        String lastChannel = "", logoUrl = "";
        Dialog menuDialog;
        /**
         * pendingDirection holds -1, 1 or 0 (nothing pending). width and height are the root size
         * the current layout was built for.
         */
        int pendingDirection, width, height;
        /**
         * Pixels per layout unit; set by compose and used by px for every size, margin and text
         * size.
         */
        float scale;
        boolean portrait;

        /**
         * All reflection reads here run before any view is changed, so a missing field or wrong
         * type aborts install with the base UI intact.
         */
        State(Activity activity) throws Exception {
            this.activity = activity;
            root = (FrameLayout)get("root");
            controls = (LinearLayout)get("controls");
            transport = (LinearLayout)get("transport");
            qualities = (LinearLayout)get("cinemaQualities");
            progress = (ProgressBar)get("cinemaEpgProgress");
            nowName = (TextView)get("name");
            nowTime = (TextView)get("cinemaEpgTime");

            List<Button> buttons = new ArrayList<Button>();
            NinjaPlayer.collect(transport, buttons);
            oldPause = (Button)get("pause");
            // Base buttons are located by their visible labels, with the favourite button matched
            // by its star symbol.
            oldChannels = find(buttons, "Canais"); oldFavorite = find(buttons, "\u2606");
            oldGuide = find(buttons, "EPG"); oldMore = find(buttons, "Mais");
            oldOriginal = find(buttons, "Original"); oldFull = find(buttons, "Full Screen");
            // Channels, favourite, guide, more and the progress bar are required. Pause, original
            // and full screen may be null, and the image menu checks original and full screen
            // before use.
            if (oldChannels == null || oldFavorite == null || oldGuide == null || oldMore == null || progress == null)
                throw new IllegalStateException("Controles da base incompletos");
            // Records the base control children in order before compose empties the container.
            for (int i = 0; i < controls.getChildCount(); i++) {
                View child = controls.getChildAt(i);
                originalChildren.add(child);
                originalParams.add(child.getLayoutParams());
            }
            // The display size seeds the first layout before the root has bounds; resize replaces
            // it with the root's real size.
            width = activity.getResources().getDisplayMetrics().widthPixels;
            height = activity.getResources().getDisplayMetrics().heightPixels;
        }

        /**
         * Looks only at fields declared on the activity's own class; a missing name throws
         * NoSuchFieldException to the caller.
         */
        Object get(String name) throws Exception {
            Field field = fields.get(name);
            if (field == null) {
                field = activity.getClass().getDeclaredField(name);
                field.setAccessible(true);
                fields.put(name, field);
            }
            return field.get(activity);
        }

        /**
         * Scales and rounds with a floor of 1 pixel. For example, with scale 1.5, px(24) is 36,
         * and px(0.2) at scale 1 becomes 1 rather than 0.
         */
        int px(float dp) { return Math.max(1, Math.round(dp * scale)); }

        /**
         * The size is applied as raw pixels via px, so text follows the same scale as the layout
         * and ignores the user's font-size setting.
         */
        TextView text(String value, float sp) {
            TextView view = new TextView(activity);
            view.setText(value); view.setTextColor(0xFFFFFFFF);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sp));
            view.setIncludeFontPadding(false); view.setSingleLine();
            view.setEllipsize(TextUtils.TruncateAt.END); view.setGravity(Gravity.CENTER_VERTICAL);
            return view;
        }

        LinearLayout row() {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            return row;
        }

        LinearLayout col() {
            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            return col;
        }

        /**
         * Zero sizes and repeats of the current size are ignored. An open menu is dismissed
         * because its size was computed from the old dimensions.
         */
        void resize(int newWidth, int newHeight) {
            if (newWidth < 1 || newHeight < 1 || (newWidth == width && newHeight == height)) return;
            if (menuDialog != null) menuDialog.dismiss();
            width = newWidth; height = newHeight;
            compose(); refresh();
        }

        /**
         * Builds a fresh stage each call and replaces the controls' contents with it. Quality
         * chips and the progress bar are moved in from wherever they currently sit, including a
         * previous stage.
         */
        void compose() {
            portrait = height > width;
            // Landscape scales a 1280x720 design to fit. For example, 1920x1080 gives min(1.5,
            // 1.5) = 1.5, and 1920x1200 gives min(1.5, 1.667) = 1.5, so the height never
            // overflows. Portrait uses the screen density instead.
            scale = portrait
                    ? activity.getResources().getDisplayMetrics().density
                    : Math.min(width / 1280f, height / 720f);

            FrameLayout stage = new FrameLayout(activity);
            LinearLayout bar = row();
            // Landscape reserves extra bottom padding (100 units) below the bar's content.
            bar.setPadding(px(portrait ? 10 : 30), px(24), px(portrait ? 14 : 30), px(portrait ? 24 : 100));
            // A gradient from transparent to mostly-opaque black keeps the white text readable
            // over video.
            bar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0xD9000000}));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the bar spans the width and hugs the
            // bottom.
            stage.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

            // Vertical tuner column: previous-channel button, logo, next-channel button.
            LinearLayout tuner = col(); tuner.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tw = new LinearLayout.LayoutParams(px(portrait ? 54 : 112), -2);
            tw.rightMargin = px(portrait ? 10 : 26); bar.addView(tuner, tw);
            // Direction -1 moves to the previous entry in the activity's channel list, wrapping at
            // the start.
            tuner.addView(round("up", "Canal anterior", new Runnable() { @Override public void run() { zap(-1); } }),
                    new LinearLayout.LayoutParams(px(36), px(28)));

            // The logo is clipped to a circle by ChannelLogo over a round dark backdrop.
            logo = new ChannelLogo(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setBackgroundDrawable(shape(0xAA232323, 0, true));
            LinearLayout.LayoutParams lw = new LinearLayout.LayoutParams(px(portrait ? 50 : 80), px(portrait ? 50 : 80));
            lw.topMargin = lw.bottomMargin = px(4); tuner.addView(logo, lw);
            tuner.addView(round("down", "Próximo canal", new Runnable() { @Override public void run() { zap(1); } }),
                    new LinearLayout.LayoutParams(px(36), px(28)));

            LinearLayout content = col();
            // Weight 1 with zero width lets the content column take all width left after the
            // tuner.
            bar.addView(content, new LinearLayout.LayoutParams(0, -2, 1));

            // Portrait stacks title, chips and actions vertically; landscape puts them in one row.
            LinearLayout header = portrait ? col() : row();
            content.addView(header, new LinearLayout.LayoutParams(-1, -2));
            title = text("", portrait ? 20 : 25);
            // String tags let views be found with findViewWithTag; the dismiss listener in
            // showMenu uses "ninja-player-more" this way.
            title.setTag("ninja-player-name");
            if (portrait) {
                LinearLayout.LayoutParams tw2 = new LinearLayout.LayoutParams(-1, px(34));
                tw2.bottomMargin = px(8); header.addView(title, tw2);
            } else header.addView(title, new LinearLayout.LayoutParams(0, px(46), 1));
            qualityScroll = new HorizontalScrollView(activity);
            qualityScroll.setHorizontalScrollBarEnabled(false);
            // The activity's quality container is moved into a horizontal scroller so many chips
            // can scroll instead of squeezing the title.
            detach(qualities);
            qualityScroll.addView(qualities, new FrameLayout.LayoutParams(-2, -1));
            // Landscape width is a third of the screen clamped to 160–400 units. For example, 1920
            // wide at scale 1.5 gives 640, capped to px(400) = 600; refresh later shrinks it to
            // fit the chips.
            int qWidth = portrait ? -1
                    : Math.min(px(400), Math.max(px(160), width / 3));
            LinearLayout.LayoutParams qw = new LinearLayout.LayoutParams(qWidth, px(portrait ? 36 : 46));
            if (portrait) qw.bottomMargin = px(8); header.addView(qualityScroll, qw);
            LinearLayout actionRow = row();
            LinearLayout.LayoutParams arw = new LinearLayout.LayoutParams(-2, px(portrait ? 38 : 46));
            arw.leftMargin = portrait ? 0 : px(14);
            header.addView(actionRow, arw);
            // Clicks the base favourite button, then refreshes so the star's selected state
            // matches the stored favourites.
            favorite = round("star", "Favoritar canal", new Runnable() { @Override public void run() { oldFavorite.performClick(); refresh(); } });
            addRound(actionRow, favorite);
            channels = round("list", "Lista de canais", new Runnable() { @Override public void run() { oldChannels.performClick(); } });
            addRound(actionRow, channels);
            addRound(actionRow, round("epg", "Programação do canal", new Runnable() { @Override public void run() { oldGuide.performClick(); } }));
            addRound(actionRow, round("more", "Mais opções", new Runnable() { @Override public void run() { more(); } }));

            // The base progress bar is reused, so the activity keeps updating its value while it
            // shows the new skin.
            detach(progress); progress.setTag("ninja-player-progress");
            progress.setProgressDrawable(progressDrawable());
            LinearLayout.LayoutParams plw = new LinearLayout.LayoutParams(-1, px(6));
            plw.topMargin = px(18); plw.bottomMargin = px(15); content.addView(progress, plw);

            // Live and next lines sit side by side with equal weight in landscape, and stacked in
            // portrait.
            LinearLayout info = portrait ? col() : row(); content.addView(info, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout liveInfo = row();
            LinearLayout next = row();
            LinearLayout.LayoutParams lw2 = new LinearLayout.LayoutParams(portrait ? -1 : 0, -2, portrait ? 0 : 1);
            lw2.rightMargin = portrait ? 0 : px(18); lw2.bottomMargin = portrait ? px(10) : 0;
            info.addView(liveInfo, lw2);
            info.addView(next, new LinearLayout.LayoutParams(portrait ? -1 : 0, -2, portrait ? 0 : 1));
            liveInfo.addView(label("AO VIVO", 0xFFE83939));
            next.addView(label("A SEGUIR", GREEN));
            nowDisplay = text("", portrait ? 12 : 15); nowDisplay.setTag("ninja-player-now");
            liveInfo.addView(nowDisplay, new LinearLayout.LayoutParams(0, -2, 1));
            nextName = text("", portrait ? 12 : 15); nextName.setTag("ninja-player-next");
            next.addView(nextName, new LinearLayout.LayoutParams(0, -2, 1));

            // Asks the activity to leave the player; if that method cannot be invoked, the
            // activity is finished instead.
            Button back = round("back", "Voltar à grade", new Runnable() { @Override public void run() {
                try { call(activity, "leavePlayer"); } catch (Exception ignored) { activity.finish(); }
            }});
            FrameLayout.LayoutParams bw = new FrameLayout.LayoutParams(px(portrait ? 40 : 54), px(portrait ? 40 : 54), Gravity.TOP | Gravity.LEFT);
            bw.leftMargin = px(portrait ? 14 : 28); bw.topMargin = px(portrait ? 14 : 24);
            stage.addView(back, bw);

            // The base children are removed but stay referenced, so their click handlers can still
            // be driven with performClick.
            controls.removeAllViews();
            controls.setPadding(0, 0, 0, 0);
            controls.setBackgroundDrawable(null);
            controls.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            controls.addView(stage, new LinearLayout.LayoutParams(-1, -1));
            this.stage = stage;
            // Clearing logoUrl forces refresh to load the logo into the new ImageView; clearing
            // qualityStyled makes chips get re-skinned at the new scale.
            logoUrl = ""; qualityStyled.clear();
        }

        /**
         * Small coloured tag such as "AO VIVO" with a square-ish 5-unit corner; the caller adds
         * it, since its layout params are already set.
         */
        TextView label(String value, int color) {
            TextView label = text(value, portrait ? 9 : 11);
            label.setPadding(px(8), px(7), px(8), px(7));
            label.setBackgroundDrawable(shape(color, 0, false));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.rightMargin = px(9); label.setLayoutParams(params); return label;
        }

        /**
         * A 6-unit gap goes before every button except the first in the row.
         */
        void addRound(LinearLayout parent, Button button) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(portrait ? 34 : 46), px(portrait ? 34 : 46));
            if (parent.getChildCount() > 0) params.leftMargin = px(6);
            parent.addView(button, params);
        }

        /**
         * Round icon-only button: the label stays empty, the drawn Icon is the left compound
         * drawable, and equal side padding centres it.
         */
        Button round(String id, String description, final Runnable action) {
            Button button = new Button(activity);
            button.setText(""); button.setGravity(Gravity.CENTER); button.setContentDescription(description);
            button.setTag("ninja-player-" + id); button.setFocusable(true);
            button.setMinWidth(0); button.setMinHeight(0); button.setMinimumWidth(0); button.setMinimumHeight(0);
            button.setPadding(0, 0, 0, 0);
            button.setBackgroundDrawable(buttonBackground(true));
            Icon icon = new Icon(id, px(portrait ? 18 : 24));
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            button.setCompoundDrawables(icon, null, null, null);
            // These sizes match the layout params the callers use, so the inset is exact. For
            // example, in landscape at scale 1.5 a 46-unit button is 69 px, the icon is px(24) =
            // 36, and the inset is (69-36)/2 = 16.
            int buttonSize = id.equals("back") ? (portrait ? 40 : 54)
                    : (id.equals("up") || id.equals("down")) ? 36 : (portrait ? 34 : 46);
            int inset = (px(buttonSize) - icon.size) / 2;
            button.setPadding(inset, 0, inset, 0);
            // After the action runs, the controls' auto-hide is rescheduled unless the action
            // opened the options menu, so controls stay up behind the menu; failures are logged.
            button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                try { action.run(); if (menuDialog == null || !menuDialog.isShowing()) call(activity, "scheduleHide"); }
                catch (Exception e) { Log.e("rennoZoNinjaPlayer", "Controle indisponível", e); }
            }});
            return button;
        }

        /**
         * StateListDrawable uses the first entry whose states all match. Focused-and-selected
         * therefore comes before focused alone and selected alone, and the empty state set comes
         * last as the default.
         */
        Drawable buttonBackground(boolean round) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_selected}, shape(GREEN, 0xFFFFFFFF, round));
            drawable.addState(new int[]{android.R.attr.state_focused}, shape(0xFF444444, 0xFFFFFFFF, round));
            drawable.addState(new int[]{android.R.attr.state_pressed}, shape(0xFF555555, 0xFFFFFFFF, round));
            drawable.addState(new int[]{android.R.attr.state_selected}, shape(GREEN, 0, round));
            // Round buttons get a dark translucent default; quality chips (round false) stay
            // transparent until focused, pressed or selected.
            drawable.addState(new int[0], shape(round ? 0xDD373737 : 0x00000000, 0, round));
            return drawable;
        }

        /**
         * A corner radius of 80 units turns any button up to 160 units tall into a circle or pill;
         * a border of 0 means no stroke.
         */
        GradientDrawable shape(int fill, int border, boolean round) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(fill);
            drawable.setCornerRadius(px(round ? 80 : 5));
            if (border != 0) drawable.setStroke(px(2), border);
            return drawable;
        }

        /**
         * The layers are tagged with the background and progress ids so ProgressBar clips only the
         * second layer to its current level.
         */
        Drawable progressDrawable() {
            LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                    shape(0xFF444444, 0, false), new ClipDrawable(shape(GREEN, 0, false), Gravity.LEFT, ClipDrawable.HORIZONTAL)});
            drawable.setId(0, android.R.id.background); drawable.setId(1, android.R.id.progress); return drawable;
        }

        /**
         * Nothing changes until the activity has a current "item". Any reflection or cast failure
         * stops the update at that point and is logged.
         */
        void refresh() {
            try {
                JSONObject item = (JSONObject)get("item");
                if (item == null) return;
                syncChannel();
                String itemTitle = String.valueOf(get("title"));
                // Removes quality markers and a trailing separator. For example, "News HD -"
                // becomes "News  -" and then "News"; if nothing remains, as with a title of just
                // "HD", the raw title is used.
                String cleanTitle = itemTitle
                        .replaceAll("(?i)\\b(4K|UHD|FHDR|FHD2?|HD2?|SD2?|H265|HEVC)\\b", "")
                        .replaceAll("\\s*[-|]\\s*$", "").trim();
                title.setText(cleanTitle.length() > 0 ? cleanTitle : itemTitle);
                // The star is selected when the activity's history marks the current channel as a
                // live favourite.
                favorite.setSelected(((Content.History)get("history")).favoriteLive((Content.Channel)call(activity, "currentChannel")));
                String icon = item.optString("stream_icon", item.optString("logo", ""));
                // The logo is reloaded only when the icon URL changes; with no URL, the Icon
                // fallback shape named "tv" is drawn.
                if (!icon.equals(logoUrl)) {
                    logoUrl = icon; logo.setImageDrawable(null);
                    if (icon.length() > 0) Ui.image(logo, icon);
                    else logo.setImageDrawable(new Icon("tv", px(32)));
                }

                // With no current programme, a fixed "not informed" text is shown instead of time
                // range and title.
                JSONObject programme = (JSONObject)get("cinemaProgramme");
                nowDisplay.setText(programme == null ? "Programação não informada"
                        : range(programme) + decode(programme.optString("title")));
                // The activity's "wallTime" view is hidden on every refresh.
                View patchedTime = (View)get("wallTime");
                if (patchedTime != null) patchedTime.setVisibility(View.GONE);
                // If the first styled chip is no longer inside the quality container, the chips
                // were replaced, so the whole styled list is dropped and the new buttons are
                // styled.
                if (!qualityStyled.isEmpty() && qualityStyled.get(0).getParent() != qualities) qualityStyled.clear();
                nextName.setText(next != null ? range(next) + decode(next.optString("title")) : "Programação não informada");
                for (int i = 0; i < qualities.getChildCount(); i++) {
                    if (!(qualities.getChildAt(i) instanceof Button)) continue;
                    Button quality = (Button)qualities.getChildAt(i);
                    if (qualityStyled.contains(quality)) continue;
                    quality.setBackgroundDrawable(buttonBackground(false));
                    quality.setTextColor(0xFFFFFFFF); quality.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(portrait ? 12 : 15));
                    quality.setAllCaps(false); quality.setPadding(px(8), 0, px(8), 0);
                    quality.setMinWidth(px(38)); quality.setMinimumWidth(px(38)); quality.setMinHeight(0); quality.setMinimumHeight(0);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, px(portrait ? 34 : 40));
                    params.rightMargin = px(4); quality.setLayoutParams(params);
                    qualityStyled.add(quality);
                }
                // Estimates the chips' natural width. For example, at scale 1, labels measuring 20
                // px and 35 px give max(38, 36)+4 = 42 and max(38, 51)+4 = 55, so natural is 97.
                // That is clamped between 44 units and the third-of-screen maximum, and the title
                // gets the rest.
                if (!portrait) {
                    int natural = 0;
                    for (int child = 0; child < qualities.getChildCount(); child++) {
                        if (!(qualities.getChildAt(child) instanceof Button)) continue;
                        Button quality = (Button)qualities.getChildAt(child);
                        natural += Math.max(px(38), (int)Math.ceil(quality.getPaint().measureText(
                                quality.getText().toString())) + px(16)) + px(4);
                    }
                    int maximum = Math.min(px(400), Math.max(px(160), width / 3));
                    ViewGroup.LayoutParams params = qualityScroll.getLayoutParams();
                    int target = Math.min(maximum, Math.max(px(44), natural));
                    // Layout params are reapplied only on a real change, so repeated refreshes do
                    // not trigger extra layout passes.
                    if (params.width != target) { params.width = target; qualityScroll.setLayoutParams(params); }
                }
            } catch (Exception e) {
                Log.e("rennoZoNinjaPlayer", "Atualização de informação", e);
            }
        }

        /**
         * Times are epoch seconds; "five_start" and "five_end" take precedence over the standard
         * timestamp keys. A missing, zero or non-increasing range yields an empty prefix.
         */
        String range(JSONObject programme) {
            long start = programme.optLong("five_start", programme.optLong("start_timestamp"));
            long end = programme.optLong("five_end", programme.optLong("stop_timestamp", programme.optLong("end_timestamp")));
            if (start <= 0 || end <= start) return "";
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Formats both ends as hours:minutes in the device's default time zone, with two
            // trailing spaces to separate the range from the title.
            return format.format(new Date(start * 1000L)) + "–" + format.format(new Date(end * 1000L)) + "  ";
        }

        /**
         * Uses the activity's decoder for programme titles; if that call fails, the text is shown
         * as received.
         */
        String decode(String source) {
            try { return String.valueOf(call(activity, "decodeProgramme", new Class<?>[]{String.class}, source)); }
            catch (Exception ignored) { return source; }
        }

        /**
         * A change of channel title discards the stored next programme so it is never shown for
         * the wrong channel.
         */
        void syncChannel() {
            try {
                String current = String.valueOf(get("title"));
                if (!current.equals(lastChannel)) { lastChannel = current; next = null; }
            } catch (Exception ignored) {}
        }

        /**
         * The pending direction is consumed exactly once. The zap runs only if the channel panel
         * exists and reports itself open.
         */
        void channelsReady() {
            int direction = pendingDirection; pendingDirection = 0;
            if (direction == 0) return;
            try {
                Object panel = get("channelPanel");
                if (panel != null && Boolean.TRUE.equals(call(panel, "isOpen"))) zap(direction);
            } catch (Exception ignored) {}
        }

        /**
         * Moves one step through the activity's channel list with wrap-around and switches to that
         * channel through the activity's private method.
         */
        void zap(int direction) {
            try {
                @SuppressWarnings("unchecked")
                List<Object> stations = (List<Object>)get("channels");
                // An empty list means channels are not loaded yet. The direction is remembered,
                // the base channel button is clicked, and channelsReady later completes the zap.
                if (stations == null || stations.isEmpty()) { pendingDirection = direction; oldChannels.performClick(); return; }
                Object current = call(activity, "currentChannel");
                int at = -1;
                for (int i = 0; i < stations.size(); i++) {
                    Object candidate = stations.get(i);
                    // The current channel is matched by identity or by equal name; a null current
                    // channel throws here and ends in the catch, which clicks the channel button.
                    if (candidate == current || String.valueOf(field(candidate, "name"))
                            .equals(String.valueOf(field(current, "name")))) { at = i; break; }
                }
                if (at < 0) { oldChannels.performClick(); return; }
                // Adding the size keeps the index non-negative. For example, with 5 channels,
                // position 0 and direction -1 give (0-1+5) % 5 = 4, and position 4 and direction
                // +1 give 0.
                int target = (at + direction + stations.size()) % stations.size();
                Object channel = stations.get(target);
                // next is cleared before switching so the old channel's upcoming programme is not
                // shown for the new one.
                next = null;
                oldChannels.performClick();
                call(activity, "switchChannel", new Class<?>[]{channel.getClass()}, channel);
                refresh();
            } catch (Exception ignored) {
                oldChannels.performClick();
            }
        }

        /**
         * Builds the options list in a fixed order: pause, image, audio, subtitles, then any extra
         * modes reported by PlaybackTools, then diagnostics.
         */
        void more() {
            List<MenuItem> actions = new ArrayList<MenuItem>();
            actions.add(new MenuItem("pause", "Pausar / continuar", "Controle a reprodução do canal", "pause",
                    new Runnable() { @Override public void run() { oldPause.performClick(); } }));
            actions.add(new MenuItem("image", "Ajuste de imagem", "Original ou preencher a tela", "image",
                    new Runnable() { @Override public void run() { imageOptions(); } }));
            actions.add(new MenuItem("audio", "Áudio", "Escolha a faixa disponível", "sound",
                    new Runnable() { @Override public void run() { trackOptions(1); } }));
            actions.add(new MenuItem("subs", "Legendas", "Escolha ou desative as legendas", "subs",
                    new Runnable() { @Override public void run() { trackOptions(3); } }));

            final List<String> premium = new ArrayList<String>();
            PlaybackTools.options(activity, premium);
            for (final String name : premium) {
                // The name's prefix picks the entry's id, text and icon: "Multitelas" gives multi,
                // "Janela" gives pip with the mini icon, and anything else gives mini.
                boolean multi = name.startsWith("Multitelas");
                boolean pip = name.startsWith("Janela");
                actions.add(new MenuItem(multi ? "multi" : (pip ? "pip" : "mini"), name,
                        multi ? "Combine seus conteúdos na mesma tela"
                                : pip ? "Continue assistindo fora do aplicativo" : "Continue assistindo enquanto navega",
                        multi ? "multi" : "mini",
                        new Runnable() { @Override public void run() { PlaybackTools.selected(activity, name); } }));
            }
            actions.add(new MenuItem("diagnostics", "Diagnóstico", "Informações da reprodução e conexão", "info",
                    new Runnable() { @Override public void run() {
                        // Diagnostics prefer the activity's own method and fall back to the base
                        // "more" button.
                        try { call(activity, "premiumDiagnostics"); }
                        catch (Exception ignored) { oldMore.performClick(); }
                    }}));
            showMenu("Mais opções", "Personalize sua experiência", actions);
        }

        /**
         * The int is passed straight to the activity's "tracks" method; callers pass 1 for the
         * audio entry and 3 for the subtitle entry. A failed call falls back to the base "more"
         * button.
         */
        void trackOptions(final int type) {
            try { call(activity, "tracks", new Class<?>[]{int.class}, Integer.valueOf(type)); }
            catch (Exception ignored) { oldMore.performClick(); }
        }

        /**
         * Lists only the entries whose base buttons were found, so the menu can have one, two or
         * no entries.
         */
        void imageOptions() {
            List<MenuItem> actions = new ArrayList<MenuItem>();
            if (oldOriginal != null) actions.add(new MenuItem("original", "Imagem original", "Preserve a proporção do conteúdo", "image",
                    new Runnable() { @Override public void run() { oldOriginal.performClick(); } }));
            if (oldFull != null) actions.add(new MenuItem("fill", "Preencher tela", "Ocupe toda a área do vídeo", "image",
                    new Runnable() { @Override public void run() { oldFull.performClick(); } }));
            showMenu("Ajuste de imagem", "Escolha como prefere assistir", actions);
        }

        /**
         * Option tiles look the same when focused or pressed, with a teal border, and use a dark
         * blue default.
         */
        Drawable menuBackground() {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_focused}, menuShape(0xFF233D3B, 0xFF91E5C2, 14));
            drawable.addState(new int[]{android.R.attr.state_pressed}, menuShape(0xFF233D3B, 0xFF91E5C2, 14));
            drawable.addState(new int[0], menuShape(0xFF19222D, 0xFF303D4A, 14));
            return drawable;
        }

        GradientDrawable menuShape(int fill, int border, int radius) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(fill); shape.setCornerRadius(px(radius));
            if (border != 0) shape.setStroke(px(1), border);
            return shape;
        }

        /**
         * Only one menu exists at a time: any open one is dismissed before the new dialog becomes
         * menuDialog.
         */
        void showMenu(String titleText, String subtitleText, List<MenuItem> actions) {
            if (menuDialog != null) menuDialog.dismiss();
            // Removing the pending "hide" runnable from the "main" handler keeps the controls from
            // auto-hiding while the menu is open.
            try { ((Handler)get("main")).removeCallbacks((Runnable)get("hide")); } catch (Exception ignored) {}
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            menuDialog = dialog;
            LinearLayout menu = col();
            menu.setTag("premium-player-menu");
            menu.setPadding(px(26), px(22), px(26), px(18));
            menu.setBackgroundDrawable(menuShape(0xF510171F, 0xFF445361, 22));

            TextView eyebrow = text("CONTROLES DO PLAYER", 10);
            eyebrow.setTextColor(0xFF91E5C2); eyebrow.setTypeface(Typeface.DEFAULT_BOLD);
            menu.addView(eyebrow, new LinearLayout.LayoutParams(-1, px(20)));
            LinearLayout titleRow = row();
            menu.addView(titleRow, new LinearLayout.LayoutParams(-1, px(42)));
            TextView heading = text(titleText, 27); heading.setTypeface(Typeface.DEFAULT_BOLD);
            titleRow.addView(heading, new LinearLayout.LayoutParams(0, -1, 1));
            TextView live = text("AO VIVO", 10); live.setTextColor(0xFF91E5C2);
            live.setPadding(px(10), px(6), px(10), px(6));
            live.setBackgroundDrawable(menuShape(0xFF1E3430, 0, 20));
            titleRow.addView(live, new LinearLayout.LayoutParams(-2, -2));
            // The subtitle appends the current channel title shown in the bar.
            TextView subtitle = text(subtitleText + " · " + title.getText(), 12);
            subtitle.setTextColor(0xFFA7B8C8);
            menu.addView(subtitle, new LinearLayout.LayoutParams(-1, px(30)));

            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(false);
            scroll.setHorizontalScrollBarEnabled(false); scroll.setVerticalScrollBarEnabled(false);
            menu.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout list = col();
            scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));

            // Portrait uses one column; landscape lays options in rows of two.
            final int columns = portrait ? 1 : 2;
            final List<View> optionButtons = new ArrayList<View>();
            for (int start = 0; start < actions.size(); start += columns) {
                LinearLayout grid = row();
                list.addView(grid, new LinearLayout.LayoutParams(-1, -2));
                for (int i = start; i < Math.min(start + columns, actions.size()); i++) {
                    final MenuItem action = actions.get(i);
                    LinearLayout option = row();
                    // Each option gets a distinct id (base plus index) so the focus links below
                    // can refer to it.
                    option.setId(0x5F100000 + i);
                    option.setTag("premium-option-" + action.id);
                    option.setPadding(px(14), px(12), px(12), px(12));
                    option.setBackgroundDrawable(menuBackground());
                    option.setFocusable(true); option.setClickable(true);
                    option.setContentDescription(action.title + ". " + action.detail);
                    LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(0, px(80), 1);
                    optionParams.setMargins(px(4), px(5), px(4), px(5));
                    grid.addView(option, optionParams);

                    ImageView iconView = new ImageView(activity);
                    iconView.setImageDrawable(new Icon(action.icon, px(24)));
                    iconView.setPadding(px(8), px(8), px(8), px(8));
                    iconView.setBackgroundDrawable(menuShape(0xFF2B3E43, 0, 12));
                    option.addView(iconView, new LinearLayout.LayoutParams(px(40), px(40)));

                    LinearLayout copy = col();
                    LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
                    copyParams.leftMargin = px(12); option.addView(copy, copyParams);
                    TextView itemTitle = text(action.title, 15); itemTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    copy.addView(itemTitle, new LinearLayout.LayoutParams(-1, px(22)));
                    TextView detail = text(action.detail, 11); detail.setTextColor(0xFFB0C0CF);
                    copy.addView(detail, new LinearLayout.LayoutParams(-1, px(20)));
                    TextView chevron = text("›", 23); chevron.setTextColor(0xFF91E5C2);
                    option.addView(chevron, new LinearLayout.LayoutParams(px(14), -2));
                    option.setOnClickListener(new View.OnClickListener() {
                        // The dialog closes before the action runs, so an action that opens
                        // another menu does so after this one is dismissed.
                        @Override public void onClick(View v) { dialog.dismiss(); action.action.run(); }
                    });
                    optionButtons.add(option);
                }
                // When the last row of a two-column grid holds a single option, an empty weighted
                // view fills the second slot so that option stays half width.
                if (columns == 2 && start + 1 >= actions.size()) {
                    grid.addView(new View(activity), new LinearLayout.LayoutParams(0, px(80), 1));
                }
            }

            LinearLayout footer = row();
            LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(-1, px(54));
            footParams.topMargin = px(8); menu.addView(footer, footParams);
            TextView hint = text(portrait ? "Toque para escolher" : "Use as setas e OK para escolher", 11);
            hint.setTextColor(0xFFA7B8C8); footer.addView(hint, new LinearLayout.LayoutParams(0, -1, 1));
            final Button close = new Button(activity);
            close.setId(0x5F100100); close.setTag("premium-menu-close");
            close.setText("Voltar ao vídeo"); close.setTextColor(0xFFFFFFFF);
            close.setAllCaps(false); close.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12));
            close.setPadding(px(16), 0, px(16), 0);
            close.setMinHeight(0); close.setMinimumHeight(0);
            close.setBackgroundDrawable(menuBackground());
            footer.addView(close, new LinearLayout.LayoutParams(-2, px(40)));
            close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } });

            // Builds a grid for a remote control. For example, with 5 options in 2 columns, option
            // 4 moves up to option 2, down to the close button, and left and right to itself.
            // Edges point to the option itself so focus never leaves the grid sideways.
            for (int i = 0; i < optionButtons.size(); i++) {
                View child = optionButtons.get(i);
                child.setNextFocusUpId(i >= columns ? optionButtons.get(i - columns).getId() : child.getId());
                child.setNextFocusDownId(i + columns < optionButtons.size()
                        ? optionButtons.get(i + columns).getId() : close.getId());
                child.setNextFocusLeftId(i % columns > 0 ? optionButtons.get(i - 1).getId() : child.getId());
                child.setNextFocusRightId(i % columns < columns - 1 && i + 1 < optionButtons.size()
                        ? optionButtons.get(i + 1).getId() : child.getId());
            }
            // Up from the close button returns to the last option.
            if (!optionButtons.isEmpty())
                close.setNextFocusUpId(optionButtons.get(optionButtons.size() - 1).getId());

            // Width leaves a margin and is capped at 920 units. Height is 90 units per row plus
            // 200 for header and footer. For example, 7 options in 2 columns make 4 rows, so 560
            // units, capped by the screen height.
            int dialogWidth = Math.min(width - px(portrait ? 24 : 70), px(920));
            int rows = (actions.size() + columns - 1) / columns;
            int contentHeight = px(rows * 90 + 146 + 54);
            int dialogHeight = Math.min(height - px(portrait ? 48 : 40), contentHeight);
            dialog.setContentView(menu, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface d) {
                    // A dialog that has already been replaced by a newer menu returns here, so it
                    // cannot clear or reschedule for the newer one.
                    if (menuDialog != dialog) return; menuDialog = null;
                    try { call(activity, "scheduleHide"); } catch (Exception ignored) {}
                    // Focus returns to the "more" button in the current stage after the menu
                    // closes.
                    View more = stage.findViewWithTag("ninja-player-more");
                    if (more != null) more.requestFocus();
                }
            });
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            params.dimAmount = 0.68f; dialogWindow.setAttributes(params);
            // Copies the activity's system UI flags so the dialog window keeps the same hidden
            // bars.
            dialogWindow.getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
            dialog.show(); FocusIndicator.dialog(dialog);
            // The window size is applied again after show, with the same computed width and
            // height.
            dialogWindow.setLayout(dialogWidth, dialogHeight);
            if (!optionButtons.isEmpty()) optionButtons.get(0).requestFocus();
        }

        /**
         * One menu entry: id becomes part of the option's tag, and icon names the shape Icon
         * draws.
         */
        final class MenuItem {
            final String id, title, detail, icon; final Runnable action;
            MenuItem(String id, String title, String detail, String icon, Runnable action) {
                this.id = id; this.title = title; this.detail = detail; this.icon = icon; this.action = action;
            }
        }
    }

    /**
     * Draws the image clipped to a circle centred in the view, with a diameter equal to the
     * shorter side.
     */
    private static final class ChannelLogo extends ImageView {
        final Path clip = new Path();
        ChannelLogo(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) {
            int save = canvas.save(); clip.reset();
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
            canvas.clipPath(clip); super.onDraw(canvas); canvas.restoreToCount(save);
        }
    }

    /**
     * White line icons drawn on a 24-unit grid scaled to the bounds; the name selects the shape.
     */
    private static final class Icon extends Drawable {
        final String name; final int size; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(String name, int size) { this.name = name; this.size = size; setBounds(0, 0, size, size); }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Translating and then scaling maps grid coordinates 0–24 onto the bounds, so a 36 px icon
         * draws each grid unit as 1.5 px, including the stroke width.
         */
        @Override public void draw(Canvas canvas) {
            canvas.save(); canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(0xFFFFFFFF); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            // Each name draws its own shape on the grid. The star alternates outer radius 10 and
            // inner radius 4.5 every 36 degrees, starting straight up. Any unrecognised name, such
            // as "tv", falls through to the final rectangle-with-stand shape.
            if (name.equals("back")) { path.moveTo(20,12); path.lineTo(4,12); path.lineTo(11,5); path.moveTo(4,12); path.lineTo(11,19); canvas.drawPath(path,paint); }
            else if (name.equals("up") || name.equals("down")) { float y = name.equals("up") ? 15 : 9; float p = name.equals("up") ? 9 : 15; path.moveTo(6,y); path.lineTo(12,p); path.lineTo(18,y); canvas.drawPath(path,paint); }
            else if (name.equals("star")) { for (int i=0;i<10;i++) { double a=(i*36-90)*Math.PI/180.0; float r=(i%2==0)?10:4.5f; float x=12+(float)Math.cos(a)*r; float y=12+(float)Math.sin(a)*r; if (i==0) path.moveTo(x,y); else path.lineTo(x,y); } path.close(); canvas.drawPath(path,paint); }
            else if (name.equals("list")) { for (int y=6;y<=18;y+=6) { canvas.drawLine(3,y,5,y,paint); canvas.drawLine(9,y,21,y,paint); } }
            else if (name.equals("epg")) { paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(8); canvas.drawText("EPG",12,15,paint); }
            else if (name.equals("pause")) { canvas.drawLine(8,5,8,19,paint); canvas.drawLine(16,5,16,19,paint); }
            else if (name.equals("image")) { canvas.drawRect(3,5,21,19,paint); path.moveTo(5,17); path.lineTo(10,12); path.lineTo(14,16); path.lineTo(18,11); path.lineTo(21,14); canvas.drawPath(path,paint); }
            else if (name.equals("sound")) { path.moveTo(3,9); path.lineTo(7,9); path.lineTo(12,5); path.lineTo(12,19); path.lineTo(7,15); path.lineTo(3,15); path.close(); canvas.drawPath(path,paint); canvas.drawArc(new RectF(11,6,21,18),-60,120,false,paint); }
            else if (name.equals("subs")) { canvas.drawRect(2,5,22,19,paint); canvas.drawLine(5,11,10,11,paint); canvas.drawLine(14,11,19,11,paint); canvas.drawLine(5,15,10,15,paint); canvas.drawLine(14,15,19,15,paint); }
            else if (name.equals("mini")) { canvas.drawRect(2,4,22,20,paint); canvas.drawRect(12,12,20,18,paint); }
            else if (name.equals("multi")) { canvas.drawRect(2,4,22,20,paint); canvas.drawLine(12,4,12,20,paint); canvas.drawLine(2,12,22,12,paint); }
            else if (name.equals("info")) { canvas.drawCircle(12,12,10,paint); canvas.drawLine(12,10,12,17,paint); canvas.drawPoint(12,6,paint); }
            else if (name.equals("more")) { paint.setStyle(Paint.Style.FILL); for (int x=4;x<=20;x+=8) canvas.drawCircle(x,12,1.7f,paint); }
            else { canvas.drawRect(3,5,21,19,paint); canvas.drawLine(8,22,16,22,paint); }
            // Restores the translation and scale applied at the start of draw.
            canvas.restore();
        }
        /**
         * Alpha and colour filter act on the shared paint used for every shape.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reports translucent because only the strokes are painted and the rest of the bounds
         * stays clear.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
