package com.allalin.twixlreader.shared.model.realm;

import android.text.TextUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * One content item of a collection: an article, an image, a pdf or a web link.
 */
public class TWXContentItem extends RealmObject {

    @PrimaryKey
    private String id;
    private String projectId;
    private String collectionId;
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
    private String coverImageUrlOffline;
    private boolean hasContent;
    private boolean highlightable = true;
    private boolean showInBrowse = true;
    private boolean showInDetail = true;
    private boolean showInToc = true;
    private long diskUsage;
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

    public boolean isShowInBrowse() {
        return showInBrowse;
    }

    public boolean isShowInDetail() {
        return showInDetail;
    }

    public boolean isShowInToc() {
        return showInToc;
    }

    public long getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(long diskUsage) {
        this.diskUsage = diskUsage;
    }

    public void setLastVisitDate(Date lastVisitDate) {
        this.lastVisitDate = lastVisitDate;
    }

    public String analyticsName() {
        return TextUtils.isEmpty(analyticsName) ? name : analyticsName;
    }
}
