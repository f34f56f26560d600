/*
 * A single-line text field filled with the given text.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.widget.EditText;

public class TWXFormEditText extends EditText {

    public TWXFormEditText(Context context, String text) {
        super(context);
        setSingleLine(true);
        setText(text);
    }

    /**
     * Moves the caret after the last character, so typing continues the existing text.
     */
    public void focus() {
        requestFocus();
        setSelection(getText().length());
    }
}
