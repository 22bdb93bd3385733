/*
 * Runs screen motion and the exit confirmation for activities, and turns every animation off when
 * LightMode is on or the system animator scale is zero. enter and fade animate a single view in,
 * opened and returned pick activity transition resources, and requestExit builds a confirmation
 * panel whose "Sair" button calls exit, which saves, fades the root out and finishes the activity.
 * Two weakly keyed maps hold per-activity state: exits holds the dialog on screen and closing
 * marks an exit under way, and dispose clears both.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

final class ScreenMotion {
    /**
     * Holds at most one exit dialog per activity; the entry is dropped when the dialog is
     * dismissed or by dispose.
     */
    private static final WeakHashMap<Activity, Dialog> exits = new WeakHashMap<>();
    /**
     * Set to true by exit and removed when the finish step runs or by dispose; a missing entry
     * reads as false in closing().
     */
    private static final WeakHashMap<Activity, Boolean> closing = new WeakHashMap<>();

    private ScreenMotion() {
    }

    /**
     * Returns false whenever LightMode is on; otherwise returns true when the global animator
     * duration scale is above zero. An unset value counts as 1 and any lookup failure counts as
     * enabled, so a scale of 0 from system settings is the only case that gives false.
     */
    static boolean enabled(Context context) {
        if (LightMode.enabled(context)) return false;
        try {
            return Settings.Global.getFloat(
                    context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
            ) > 0f;
        } catch (Exception ignored) {
            return true;
        }
    }

    static void enter(View view) {
        enter(view, true);
    }

    static void fade(View view) {
        enter(view, false);
    }

    /**
     * Any running animation is cleared first, so a repeated call restarts cleanly and the view is
     * left fully shown when motion is off. The scaled form grows from 98.5% to full size around
     * the view's centre while alpha rises from 0 to 1, over 220 ms.
     */
    private static void enter(View view, boolean scaled) {
        if (view == null) return;
        view.clearAnimation();
        if (!enabled(view.getContext())) return;

        // The true argument makes both child animations share the set's decelerate interpolator.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0f, 1f));
        if (scaled) {
            set.addAnimation(new ScaleAnimation(
                    .985f,
                    1f,
                    .985f,
                    1f,
                    Animation.RELATIVE_TO_SELF,
                    .5f,
                    Animation.RELATIVE_TO_SELF,
                    .5f
            ));
        }
        set.setDuration(220L);
        set.setInterpolator(new DecelerateInterpolator(1.4f));
        view.startAnimation(set);
    }

    /**
     * overridePendingTransition only takes effect when called right after startActivity or finish;
     * 0, 0 suppresses the default window animation when motion is off.
     */
    static void opened(Activity activity) {
        if (enabled(activity)) {
            activity.overridePendingTransition(
                    R.anim.player_enter,
                    R.anim.player_hold
            );
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }

    static void returned(Activity activity) {
        if (enabled(activity)) {
            activity.overridePendingTransition(
                    R.anim.player_return,
                    R.anim.player_exit
            );
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }

    static boolean closing(Activity activity) {
        return Boolean.TRUE.equals(closing.get(activity));
    }

    /**
     * Does nothing while the activity is finishing, an exit is under way, or its dialog is already
     * showing, so repeated back presses show a single dialog. compact chooses phone sizing through
     * Ui.dp, and larger screens use Ui.px values.
     */
    static void requestExit(
            Activity activity,
            View root,
            Runnable save
    ) {
        if (activity.isFinishing() || closing(activity)) return;
        Dialog current = exits.get(activity);
        if (current != null && current.isShowing()) return;

        boolean compact = DeviceLayout.phone(activity);
        Dialog dialog = new Dialog(activity);
        // Registered before show so a second request made meanwhile finds this dialog.
        exits.put(activity, dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = Ui.column(activity);
        int pad = compact
                ? Ui.dp(activity, 24)
                : Ui.px(activity, 30);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(ThemeOptions.shape(
                activity,
                0xFF0D1423,
                18,
                0x35FFFFFF
        ));

        panel.addView(
                Branding.mark(activity, compact ? 26 : 30, compact),
                new LinearLayout.LayoutParams(
                        -1,
                        compact
                                ? Ui.dp(activity, 48)
                                : Ui.px(activity, 52)
                )
        );

        TextView title = compact
                ? Ui.text(
                activity,
                "Sair do aplicativo?",
                23,
                Color.WHITE
        )
                : Ui.tvText(
                activity,
                "Sair do aplicativo?",
                28,
                Color.WHITE
        );
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                -1,
                -2
        );
        titleParams.topMargin = compact
                ? Ui.dp(activity, 18)
                : Ui.px(activity, 20);
        panel.addView(title, titleParams);

        TextView message = compact
                ? Ui.text(
                activity,
                "Seu progresso fica salvo para a próxima vez.",
                15,
                0xFFA9ADBA
        )
                : Ui.tvText(
                activity,
                "Seu progresso fica salvo para a próxima vez.",
                18,
                0xFFA9ADBA
        );
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                -1,
                -2
        );
        messageParams.topMargin = compact
                ? Ui.dp(activity, 10)
                : Ui.px(activity, 10);
        panel.addView(message, messageParams);

        LinearLayout buttons = Ui.row(activity);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                -1,
                compact
                        ? Ui.dp(activity, 49)
                        : Ui.px(activity, 49)
        );
        buttonsParams.topMargin = compact
                ? Ui.dp(activity, 25)
                : Ui.px(activity, 30);
        panel.addView(buttons, buttonsParams);

        Button cancel = compact
                ? Ui.button(activity, "Continuar")
                : ThemeOptions.button(activity, "Continuar", 0xFF273449);
        buttons.addView(
                cancel,
                new LinearLayout.LayoutParams(0, -1, 1)
        );
        // Dismissing fires the dismiss listener, which removes the map entry.
        cancel.setOnClickListener(view -> dialog.dismiss());

        Button exit = compact
                ? Ui.button(activity, "Sair")
                : ThemeOptions.button(activity, "Sair", 0xFF422034);
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(
                0,
                -1,
                1
        );
        exitParams.leftMargin = compact
                ? Ui.dp(activity, 10)
                : Ui.px(activity, 14);
        buttons.addView(exit, exitParams);
        exit.setOnClickListener(view -> {
            // The dialog is dismissed before exit starts, so it does not stay above the fading
            // root.
            dialog.dismiss();
            exit(activity, root, save);
        });

        dialog.setContentView(panel);
        // Each way the dialog closes passes through here, which keeps exits free of dialogs no
        // longer shown.
        dialog.setOnDismissListener(any -> exits.remove(activity));
        // Back is consumed on both press and release so the dialog's default back handling never
        // runs, and the dialog is dismissed only once, on release.
        dialog.setOnKeyListener((any, code, event) -> {
            if (code == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return true;
            }
            return false;
        });
        dialog.show();
        FocusIndicator.dialog(dialog);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded panel shape visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
            int maxWidth = compact
                    ? Ui.dp(activity, 520)
                    : Ui.px(activity, 560);
            // Fits the window inside the screen with pad on each side. For example, at density 3 a
            // 1080 px wide phone gives 1080 - 2 × 72 = 936 px, below the 1560 px cap of 520 dp.
            int width = Math.min(
                    activity.getResources().getDisplayMetrics().widthPixels
                            - pad * 2,
                    maxWidth
            );
            window.setLayout(width, -2);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .72f;
            window.setAttributes(params);
        }
        // Focus starts on "Continuar", so a remote's confirm key keeps the app open unless the
        // user moves to "Sair".
        cancel.requestFocus();
        enter(panel);
    }

    /**
     * Meant for activity teardown: it closes a dialog still showing and forgets any closing flag.
     */
    static void dispose(Activity activity) {
        Dialog dialog = exits.remove(activity);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        closing.remove(activity);
    }

    /**
     * The flag is set before save runs, so a second call made during the fade returns at once.
     */
    private static void exit(Activity activity, View root, Runnable save) {
        if (closing(activity)) return;
        closing.put(activity, true);
        save.run();

        Runnable done = () -> {
            // finish is skipped if something else already finished the activity, but the flag is
            // cleared in either case.
            if (!activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(
                        0,
                        android.R.anim.fade_out
                );
            }
            closing.remove(activity);
        };

        // Without a root or with motion off, the activity finishes immediately with no fade.
        if (root == null || !enabled(activity)) {
            done.run();
            return;
        }

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.addAnimation(new ScaleAnimation(
                1f,
                .97f,
                1f,
                .97f,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f
        ));
        set.setDuration(200L);
        // fillAfter keeps the root faded and shrunk to 97% until finish, so the full view does not
        // flash back between the animation's end and the delayed finish.
        set.setFillAfter(true);
        set.setInterpolator(new AccelerateInterpolator());
        root.startAnimation(set);
        // The 210 ms delay gives the 200 ms animation a 10 ms margin before finishing.
        root.postDelayed(done, 210L);
    }
}
