/*
 * Finds projects, collections, collection styles and content items in Realm by id, name, project
 * or collection. Single lookups return the first match or null. List lookups return live
 * RealmResults in ascending sortOrder, which can only be read while the caller's Realm stays open.
 * Two helpers open and close their own default Realm instead, and localPath gives the folder under
 * the app's files where content items keep their downloads.
 */
package com.allalin.twixlreader.shared.model;

import android.content.Context;

import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.Date;

/**
 * Lookups in the store; every Realm passed in stays the caller's to close.
 */
public final class TWXContentRepository {

    private TWXContentRepository() {
    }

    /**
     * Null is accepted, so callers can close in a cleanup step without checking first.
     */
    public static void closeRealm(Realm realm) {
        if (realm != null) {
            realm.close();
        }
    }

    public static TWXProject projectById(String projectId, Context context, Realm realm) {
        // id is the primary key of TWXProject, so at most one project can match.
        return realm.where(TWXProject.class).equalTo("id", projectId).findFirst();
    }

    public static TWXCollection collectionById(String collectionId, Context context, Realm realm) {
        return realm.where(TWXCollection.class).equalTo("id", collectionId).findFirst();
    }

    public static TWXCollection rootCollectionForProjectId(String projectId, Context context, Realm realm) {
        // If several collections of a project are marked root, the first one Realm finds is
        // returned.
        return realm.where(TWXCollection.class).equalTo("projectId", projectId).equalTo("root", true).findFirst();
    }

    public static TWXCollectionStyle collectionStyleById(String collectionStyleId, Context context, Realm realm) {
        return realm.where(TWXCollectionStyle.class).equalTo("id", collectionStyleId).findFirst();
    }

    public static TWXContentItem contentItemById(String contentItemId, Context context, Realm realm) {
        return realm.where(TWXContentItem.class).equalTo("id", contentItemId).findFirst();
    }

    public static TWXContentItem contentItemByNamed(String name, Context context, Realm realm) {
        return realm.where(TWXContentItem.class).equalTo("name", name).findFirst();
    }

    // By name within the project first, then by id
    public static TWXContentItem contentItemByNameOrId(String nameOrId, String collectionId, String projectId, Context context, Realm realm) {
        // The name match is limited to the project but the id fallback is not. For example, a
        // value that is no item's name in this project but is the id of an item elsewhere returns
        // that item.
        TWXContentItem contentItem = realm.where(TWXContentItem.class).equalTo("projectId", projectId).equalTo("name", nameOrId).findFirst();
        return contentItem != null ? contentItem : contentItemById(nameOrId, context, realm);
    }

    public static RealmResults<TWXContentItem> allContentItemsForCollectionId(String collectionId, Context context, Realm realm) {
        return realm.where(TWXContentItem.class).equalTo("collectionId", collectionId).findAllSorted("sortOrder");
    }

    public static RealmResults<TWXContentItem> allBrowseContentItemsForCollectionId(String collectionId, Context context, Realm realm) {
        return realm.where(TWXContentItem.class).equalTo("collectionId", collectionId).equalTo("showInBrowse", true).findAllSorted("sortOrder");
    }

    public static RealmResults<TWXContentItem> allDetailContentItemsForCollectionId(String collectionId, Context context, Realm realm) {
        return realm.where(TWXContentItem.class).equalTo("collectionId", collectionId).equalTo("showInDetail", true).findAllSorted("sortOrder");
    }

    public static RealmResults<TWXContentItem> allTocContentItemsForCollectionId(String collectionId, Context context, Realm realm) {
        return realm.where(TWXContentItem.class).equalTo("collectionId", collectionId).equalTo("showInToc", true).findAllSorted("sortOrder");
    }

    public static RealmResults<TWXContentItem> searchContentItems(String query, String projectId, Context context, Realm realm) {
        // Matches titles that contain the query anywhere, ignoring case, so "sport" finds "Sports
        // Weekly".
        return realm.where(TWXContentItem.class).equalTo("projectId", projectId).contains("titleText", query, Case.INSENSITIVE).findAllSorted("sortOrder");
    }

    // The collection the project's hamburger menu shows, or null
    public static String getHamburgerCollection(String projectId) {
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = projectById(projectId, null, realm);
        // The id is read before the Realm closes, because a managed object can't be read once its
        // Realm is closed.
        String collectionId = project == null ? null : project.getHamburgerCollectionId();
        closeRealm(realm);
        return collectionId;
    }

    // Downloaded content lives below this folder, one folder per content item
    public static File localPath(Context context) {
        File path = new File(context.getFilesDir(), "content");
        // The folder is created on every call, so callers can write into it straight away. An
        // existing folder is left as it is.
        path.mkdirs();
        return path;
    }

    public static void updateLastVisitDateForContentItemId(String contentItemId, Context context) {
        Realm realm = Realm.getDefaultInstance();
        // Nothing is written when no item has this id.
        TWXContentItem contentItem = contentItemById(contentItemId, context, realm);
        if (contentItem != null) {
            realm.beginTransaction();
            // Realm only accepts the change inside a transaction, and the Realm is closed whether
            // or not an item was found.
            contentItem.setLastVisitDate(new Date());
            realm.commitTransaction();
        }
        closeRealm(realm);
    }
}
