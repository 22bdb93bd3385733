/*
 * Forwards long presses on one view to the stored source view, returning its result.
 */
package com.rennozo.five;

import android.view.View;

class LongPressForwarder implements View.OnLongClickListener {
    final View source;
    LongPressForwarder(View source) { this.source = source; }
    public boolean onLongClick(View ignored) { return source.performLongClick(); }
}
