/*
 * Builds a scrolling form in code. onCreate makes a padded vertical LinearLayout inside a white
 * ScrollView and sets it as the content view. The add helpers then append headers, views and
 * spacers in the order they are called, so a subclass must call super.onCreate before adding
 * anything. Home presses go through TWXActivityKit.
 */
package com.allalin.twixlreader.controllers.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;

/**
 * A screen holding a form: headers, fields and buttons one below the other.
 */
public class TWXBaseFormActivity extends TWXBaseActivity {

    /**
     * Alias for this, so inner listeners in subclasses can reach the activity.
     */
    protected Activity context;
    private LinearLayout form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // The 16 is scaled for the display by TWXPixelKit before it is used as padding.
        int padding = TWXPixelKit.scaledPixel(16, this);
        form.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(form);
        setContentView(scrollView);
    }

    // Home goes back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the kit does not handle the item, the framework's handling applies.
        return TWXActivityKit.onOptionsItemSelected(this, item, null, null) || super.onOptionsItemSelected(item);
    }

    public void addHeader(@StringRes int titleId) {
        TextView header = new TextView(this);
        header.setText(titleId);
        header.setTextColor(Color.DKGRAY);
        header.setPadding(0, TWXPixelKit.scaledPixel(12, this), 0, TWXPixelKit.scaledPixel(4, this));
        form.addView(header);
    }

    public void addView(View view) {
        // Each view takes the full form width and its own height.
        form.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void addSpacer() {
        // An empty view 1 pixel wide that only adds fixed vertical space.
        form.addView(new View(this), new LinearLayout.LayoutParams(1, TWXPixelKit.scaledPixel(16, this)));
    }
}
