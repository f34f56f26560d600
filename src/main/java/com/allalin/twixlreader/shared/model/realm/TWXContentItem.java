/*
 * Realm model of one content item: where it sits (project, collection and sortOrder), how it is
 * shown, which lists include it, and what is known about its download. Downloads live in a folder
 * named after the item id below TWXContentRepository.localPath. Both the downloaded check and
 * clearing the cache work on that folder. The item also uses its collection's project to decide
 * whether it may be deleted, and picks the name that analytics record.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.util.Date;

/**
 * One content item of a collection: an article, an image, a pdf or a web link.
 */
public class TWXContentItem extends RealmObject {

    /**
     * Primary key, which also names the item's download folder.
     */
    @PrimaryKey
    private String id;
    private String projectId;
    private String collectionId;
    /**
     * Repository lists are sorted in ascending order of this value.
     */
    private int sortOrder;
    private String name;
    private String analyticsName;
    private String contentType;
    private String contentData;
    private String contentUrl;
    private long contentSize;
    private String articleUrl;
    private String titleText;
    private String tocTitleText;
    private String tocSubtitleText;
    private String tocImageUrl;
    private String coverImageUrl;
    /**
     * Set by TWXPicassoKit to the cover URL once Picasso has cached that image.
     */
    private String coverImageUrlOffline;
    private boolean hasContent;
    private boolean highlightable = true;
    /**
     * These three flags select the browse, detail and table-of-contents lists in
     * TWXContentRepository, and all of them start true.
     */
    private boolean showInBrowse = true;
    private boolean showInDetail = true;
    private boolean showInToc = true;
    /**
     * Set from outside through setDiskUsage; nothing here computes it.
     */
    private long diskUsage;
    /**
     * Set to the current time by TWXContentRepository.updateLastVisitDateForContentItemId.
     */
    private Date lastVisitDate;
    private TWXCollection collection;

    public String getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public TWXCollection getCollection() {
        return collection;
    }

    public void setCollection(TWXCollection collection) {
        this.collection = collection;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentData() {
        return contentData;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getTocTitleText() {
        return tocTitleText;
    }

    public String getTocSubtitleText() {
        return tocSubtitleText;
    }

    public String getTocImageUrl() {
        return tocImageUrl;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getCoverImageUrlOffline() {
        return coverImageUrlOffline;
    }

    public void setCoverImageUrlOffline(String coverImageUrlOffline) {
        this.coverImageUrlOffline = coverImageUrlOffline;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    public boolean isHighlightable() {
        return highlightable;
    }

    public boolean isShowInDetail() {
        return showInDetail;
    }

    public long getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(long diskUsage) {
        this.diskUsage = diskUsage;
    }

    // The folder that holds the downloaded content
    public File localFolder(Context context) {
        // For id "a1" this is files/content/a1. The call to localPath creates the content folder
        // if it is missing, but not this item's folder.
        return new File(TWXContentRepository.localPath(context), id);
    }

    public boolean isDownloaded(Context context) {
        // Only checks that the folder exists, not what it contains, so an empty folder counts as
        // downloaded.
        return localFolder(context).isDirectory();
    }

    // The size of the content as the platform reports it; 0 when there is none
    public long getRealContentSize(Context context) {
        // Nothing is read from disk here; the space used on disk is tracked separately in
        // diskUsage.
        return contentSize;
    }

    // Content of a project that keeps all its data offline stays on disk
    public boolean mayBeDeleted(Context context) {
        // The checks run in order: no collection, or a collection without a project, means the
        // item may be deleted. Only a project with keepAllDataOffline set keeps the item.
        return collection == null || collection.getProject() == null || !collection.getProject().getKeepAllDataOffline();
    }

    public void clearDiskCache(Context context) {
        // Hands the whole download folder to TWXFileKit.delete.
        TWXFileKit.delete(localFolder(context));
    }

    public void setLastVisitDate(Date lastVisitDate) {
        this.lastVisitDate = lastVisitDate;
    }

    public String analyticsName() {
        // An empty or null analyticsName falls back to name. For example, analyticsName "" and
        // name "cover-story" give "cover-story".
        return TextUtils.isEmpty(analyticsName) ? name : analyticsName;
    }
}
