/*
 * Shows a keyboard dialog at the bottom of the screen, built from button rows instead of the
 * system input method. Every edit to the text field is forwarded to the Search callback, so
 * callers can filter as the user types. The shift and 123/ABC keys flip the caps or numbers flag
 * and rebuild all keys through drawKeys, which needs the field and key container that onCreate
 * creates.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

final class TvKeyboard extends Dialog {
    /**
     * Receives the full field text after each change.
     */
    interface Search { void changed(String value); }
    private final Activity activity;
    private final String initial;
    private final Search callback;
    private EditText input;
    private LinearLayout keys;
    /**
     * Toggled by the shift keys; only single-character labels are upper-cased.
     */
    private boolean caps = false;
    /**
     * Selects the digit and symbol layout instead of letters.
     */
    private boolean numbers = false;

    TvKeyboard(Activity activity, String initial, Search callback) {
        super(activity);
        this.activity = activity;
        this.initial = initial;
        this.callback = callback;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Hidden soft input together with setShowSoftInputOnFocus(false) keeps the system keyboard
        // away while the field still holds focus and a cursor.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LinearLayout root = Ui.column(activity);
        input = new EditText(activity);
        input.setSingleLine();
        input.setTextColor(Color.WHITE);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(activity, 25));
        input.setPadding(Ui.px(activity, 18), 0, Ui.px(activity, 18), 0);
        input.setBackground(Ui.states(activity, Color.BLACK, Color.BLACK, 8, true));
        input.setShowSoftInputOnFocus(false);
        input.setText(initial);
        input.setSelection(input.length());
        root.addView(input, new LinearLayout.LayoutParams(-1, Ui.px(activity, 42)));
        // The watcher is attached after the initial text is set, so the callback fires only for
        // later edits, including Clean, which reports "".
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                callback.changed(value.toString());
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        keys = Ui.column(activity);
        LinearLayout.LayoutParams keysParams = new LinearLayout.LayoutParams(-1, -2);
        keysParams.topMargin = Ui.px(activity, 24);
        root.addView(keys, keysParams);
        drawKeys();
        setContentView(root);
        getWindow().setLayout(Ui.px(activity, 714), ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // With bottom gravity, y lifts the window this far above the screen's bottom edge.
        attributes.y = Ui.px(activity, 18);
        getWindow().setAttributes(attributes);
        input.requestFocus();
    }

    private void drawKeys() {
        // All rows are rebuilt from scratch on each toggle, replacing the old buttons and their
        // listeners.
        keys.removeAllViews();
        String[][] layout = numbers ? new String[][]{
                {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "/", "\\", "⌫"},
                {"@", "#", "$", "%", "&", "*", "(", ")", "-", ".", ":", "Done"},
                {"⇧", "+", "=", "_", "!", ";", "'", "\"", ",", "?", "Clean", "⇧"},
                {"ABC", " ", "ABC"}
        } : new String[][]{
                {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "/", "\\", "⌫"},
                {"a", "s", "d", "f", "g", "h", "j", "k", "l", ".", ":", "Done"},
                {"⇧", "z", "x", "c", "v", "b", "n", "m", ",", "?", "Clean", "⇧"},
                {"123", " ", "123"}
        };
        for (String[] row : layout) {
            LinearLayout line = Ui.row(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    -1, Ui.px(activity, 52));
            params.topMargin = Ui.px(activity, 4);
            keys.addView(line, params);
            for (String key : row) {
                // Labels such as "Done" or "Clean" keep their case, and the label captured here is
                // what gets inserted, so typed letters follow the caps flag.
                String label = caps && key.length() == 1
                        ? key.toUpperCase(Locale.ROOT) : key;
                Button button = Ui.tvButton(activity, label, 25);
                button.setTypeface(null, android.graphics.Typeface.BOLD);
                button.setBackground(ThemeOptions.cinema(activity)
                        ? ThemeOptions.focus(activity, 0xff0d1423,
                        0xff36445a, 3, true)
                        : Ui.states(activity,
                                Ui.ACCENT, Color.BLACK, 0, true));
                // Every row sums to a weight of 13; the bottom row is 2 + 9 + 2, so the space bar
                // takes 9/13 of the width, while each key of the 13-key top row takes 1/13.
                float weight = key.equals(" ") ? 9 : key.equals("Done")
                        || key.equals("Clean") || key.equals("123")
                        || key.equals("ABC") ? 2 : 1;
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        0, -1, weight);
                buttonParams.rightMargin = Ui.px(activity, 4);
                line.addView(button, buttonParams);
                button.setOnClickListener(item -> {
                    if (key.equals("Done")) {
                        dismiss();
                    } else if (key.equals("Clean")) {
                        input.setText("");
                    } else if (key.equals("⌫")) {
                        // Deletes one character before the selection start; at position 0, or -1
                        // with no selection, nothing happens.
                        int position = input.getSelectionStart();
                        if (position > 0) input.getText().delete(position - 1, position);
                    } else if (key.equals("⇧")) {
                        caps = !caps;
                        drawKeys();
                    } else if (key.equals("123") || key.equals("ABC")) {
                        numbers = !numbers;
                        drawKeys();
                    } else {
                        // A negative selection start is clamped to 0, so the text then goes to the
                        // front.
                        input.getText().insert(Math.max(0, input.getSelectionStart()), label);
                    }
                });
            }
        }
    }
}
