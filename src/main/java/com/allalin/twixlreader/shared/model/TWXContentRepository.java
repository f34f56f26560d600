package com.allalin.twixlreader.shared.model;

import android.content.Context;

import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

/**
 * Lookups in the store; every Realm passed in stays the caller's to close.
 */
public final class TWXContentRepository {

    private TWXContentRepository() {
    }

    public static void closeRealm(Realm realm) {
        if (realm != null) {
            realm.close();
        }
    }

    public static TWXProject projectById(String projectId, Context context, Realm realm) {
        return realm.where(TWXProject.class).equalTo("id", projectId).findFirst();
    }

    public static TWXCollection collectionById(String collectionId, Context context, Realm realm) {
        return realm.where(TWXCollection.class).equalTo("id", collectionId).findFirst();
    }

    public static TWXCollection rootCollectionForProjectId(String projectId, Context context, Realm realm) {
        return realm.where(TWXCollection.class).equalTo("projectId", projectId).equalTo("root", true).findFirst();
    }

    public static TWXContentItem contentItemById(String contentItemId, Context context, Realm realm) {
        return realm.where(TWXContentItem.class).equalTo("id", contentItemId).findFirst();
    }
}
