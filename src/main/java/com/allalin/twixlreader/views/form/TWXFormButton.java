/*
 * A plain button whose only set-up is its title, taken from a string resource.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Button;

public class TWXFormButton extends Button {

    public TWXFormButton(Context context, @StringRes int title) {
        super(context);
        setText(title);
    }
}
