/*
 * Shows a single centred text message on a plain panel and can recolour it from a stored
 * collection style. Callers build it from a string or a string resource, then either swap the text
 * with configureWithMessage or call configureWithCollection. That method first applies
 * black-on-white defaults and then overrides the text and background colours when Realm holds a
 * style for the given id.
 */
package com.allalin.twixlreader.views.info;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.views.base.TWXLabel;

import io.realm.Realm;

public final class TWXInfoView extends RelativeLayout {

    private TWXLabel descriptionLabel;

    /**
     * ################ CONSTRUCTOR
     */

    public TWXInfoView(Context context, @StringRes int descriptionId) {
        // Resolves the resource id to text through the translation kit and delegates to the string
        // constructor, so both constructors build the same label.
        this(context, TWXTranslationKit.translate(context, descriptionId));
    }

    public TWXInfoView(Context context, String description) {

        super(context);

        // Layout
        LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(CENTER_HORIZONTAL);

        // Label
        this.descriptionLabel = new TWXLabel(context, description);
        this.descriptionLabel.setId(R.id.my_description);
        // Sets only top and bottom padding, 20 each, scaled for the device through the context;
        // both sides stay at 0.
        TWXPixelKit.setScaledPadding(this.descriptionLabel, 0, 20, 0, 20, context);
        addView(this.descriptionLabel, textLayoutParams);
    }

    /**
     * ################ INTERFACE
     */

    public void configureWithMessage(String error) {
        this.descriptionLabel.setText(error);
    }

    /**
     * Defaults go on first, so a null id, or an id with no stored style, still leaves black text
     * on a white background.
     */
    public void configureWithCollection(String collectionStyleId, Context context) {

        // Setup Style
        configureWithDefaults(context);

        // Select Style
        if (collectionStyleId != null) {

            // Load Collection style
            Realm realm = Realm.getDefaultInstance();
            TWXCollectionStyle collectionStyle = TWXContentRepository.collectionStyleById(collectionStyleId, context, realm);

            // Apply Style
            if (collectionStyle != null) {
                this.descriptionLabel.setTextColor(TWXColorKit.parseColor(collectionStyle.getTextColor()));
                setBackgroundColor(TWXColorKit.parseColor(collectionStyle.getBackgroundColor()));
            }

            // The Realm instance is opened and closed only inside this branch, and only after both
            // colours have been read from the style.
            TWXContentRepository.closeRealm(realm);
        }
    }

    private void configureWithDefaults(Context context) {
        this.descriptionLabel.setTextColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
    }
}
