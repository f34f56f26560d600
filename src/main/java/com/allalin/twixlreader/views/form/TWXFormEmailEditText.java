/*
 * A single-line form field whose input type asks the keyboard for an email address layout.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.text.InputType;

public class TWXFormEmailEditText extends TWXFormEditText {

    public TWXFormEmailEditText(Context context, String text) {
        super(context, text);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
}
