/*
 * Builds a centred vertical column of title, message and button from string resources, with the
 * button calling the given callback. configureWithCollection can later recolour the background and
 * both texts from a collection's style.
 */
package com.allalin.twixlreader.views.error;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;

import io.realm.Realm;

/**
 * A title, a message and a button, shown in place of content that is not there.
 */
public class TWXErrorWithButtonView extends LinearLayout {

    private final TextView titleView;
    private final TextView messageView;

    public TWXErrorWithButtonView(Activity activity, @StringRes int title, @StringRes int message, @StringRes int buttonTitle, final TWXCallback onButton) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = TWXPixelKit.scaledPixel(24, activity);
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(activity);
        titleView.setText(title);
        // A float size is read as scaled pixels, so the title follows the user's font size
        // setting.
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView);

        messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView);

        Button button = new Button(activity);
        button.setText(buttonTitle);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onButton.callback();
            }
        });
        // Wrap-content width keeps the button its own size; a vertical LinearLayout's default
        // params would stretch it to the full width.
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    // Takes the colours of the collection's style
    public void configureWithCollection(String collectionId, Activity activity) {
        Realm realm = Realm.getDefaultInstance();
        TWXCollection collection = TWXContentRepository.collectionById(collectionId, activity, realm);
        TWXCollectionStyle style = collection == null ? null : collection.getCollectionStyle();
        // With no such collection or no style the view keeps its default colours; the button's
        // text is never recoloured.
        if (style != null) {
            setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
            titleView.setTextColor(TWXColorKit.parseColor(style.getTextColor()));
            messageView.setTextColor(TWXColorKit.parseColor(style.getTextColor()));
        }
        // Closed only after the style's colours are read, since objects of a closed Realm can no
        // longer be read.
        TWXContentRepository.closeRealm(realm);
    }
}
