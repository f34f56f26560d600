/*
 * Reads two collection styles by id: one for the result cells, which is kept for later, and one
 * whose background colour the view takes. loadCollection then hands the results and the kept cell
 * style to the inherited show.
 */
package com.allalin.twixlreader.views.search;

import android.app.Activity;

import com.allalin.twixlreader.controllers.reader.TWXSearchActivity;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.views.browse.TWXBrowseCollectionView;

import io.realm.Realm;

import java.util.ArrayList;

/**
 * Search results: cells in the project's search cell style on its search collection style.
 */
public class TWXSearchCollectionView extends TWXBrowseCollectionView {

    private TWXCollectionStylePojo cellStyle;

    public TWXSearchCollectionView(Activity activity) {
        super(activity);
    }

    public void configureWithCollection(String searchCellStyleId, String searchCollectionStyleId, TWXSearchActivity activity) {
        Realm realm = Realm.getDefaultInstance();
        // Converted with stylePojo while the store is open; calling loadCollection before this
        // passes a null style to show.
        cellStyle = stylePojo(TWXContentRepository.collectionStyleById(searchCellStyleId, activity, realm));
        TWXCollectionStyle collectionStyle = TWXContentRepository.collectionStyleById(searchCollectionStyleId, activity, realm);
        // A missing collection style leaves the background unchanged.
        if (collectionStyle != null) {
            setBackgroundColor(TWXColorKit.parseColor(collectionStyle.getBackgroundColor()));
        }
        TWXContentRepository.closeRealm(realm);
    }

    public void loadCollection(ArrayList<TWXContentItemPojo> contentItems) {
        show(contentItems, cellStyle);
    }
}
