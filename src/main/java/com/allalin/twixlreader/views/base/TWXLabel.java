/*
 * A plain TextView whose text is set once, at construction, from a string.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.widget.TextView;

public class TWXLabel extends TextView {

    public TWXLabel(Context context, String text) {
        super(context);
        setText(text);
    }
}
