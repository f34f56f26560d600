/*
 * Turns Realm-managed content items and collection styles into plain copies, either one object at
 * a time or a whole result list with an optional cap.
 */
package com.allalin.twixlreader.shared.kits;

import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;

import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Copies store objects into plain objects that outlive their Realm.
 */
public final class TWXRealmPojoAdapter {

    private TWXRealmPojoAdapter() {
    }

    // A limit of 0 means all items
    public static ArrayList<TWXContentItemPojo> getPojoArrayFromContentItems(RealmResults<TWXContentItem> contentItems, int limit) {
        // The copies keep the results' order. The cap is checked before each add, so with limit 3
        // and five items the loop stops after three copies, and any limit of 0 or below copies
        // every item.
        ArrayList<TWXContentItemPojo> pojos = new ArrayList<>();
        for (TWXContentItem contentItem : contentItems) {
            if (limit > 0 && pojos.size() >= limit) {
                break;
            }
            pojos.add(new TWXContentItemPojo(contentItem));
        }
        return pojos;
    }

    public static TWXContentItemPojo getPojoObjectFromContentItem(TWXContentItem contentItem) {
        // A null item gives null instead of reaching the copy constructor, which would fail on it.
        return contentItem == null ? null : new TWXContentItemPojo(contentItem);
    }

    public static TWXCollectionStylePojo getPojoObjectFromCollectionStyleItem(TWXCollectionStyle collectionStyle) {
        return collectionStyle == null ? null : new TWXCollectionStylePojo(collectionStyle);
    }
}
