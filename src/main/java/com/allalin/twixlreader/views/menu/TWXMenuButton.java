package com.allalin.twixlreader.views.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.allalin.twixlreader.shared.kits.TWXDrawableKit;

/**
 * A button of the menu's bottom bar: its icon in the tint colour.
 */
public class TWXMenuButton extends ImageButton {

    public TWXMenuButton(Context context, Drawable icon, int tintColor) {
        super(context);
        // The tint is set on the drawable that is passed in.
        TWXDrawableKit.setTintColor(icon, tintColor);
        setImageDrawable(icon);
        // Replaces the platform button background so only the tinted icon shows.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
