/*
 * Copies the fields that views need from a managed content item into final fields, once, at
 * construction, and exposes them through plain getters. Nothing here refers back to Realm, so
 * instances can be kept in lists such as a TWXLine after the store closes. In exchange, they don't
 * see later changes to the item.
 */
package com.allalin.twixlreader.shared.model.pojo;

import com.allalin.twixlreader.shared.model.realm.TWXContentItem;

/**
 * A content item detached from the store, safe to keep after its Realm is closed.
 */
public class TWXContentItemPojo {

    private final String id;
    private final boolean highlightable;
    private final String contentType;
    private final String contentData;
    private final String articleUrl;
    private final String name;
    private final String titleText;
    private final String tocTitleText;
    private final String tocSubtitleText;
    private final String tocImageUrl;
    private final String coverImageUrl;
    private final boolean showInDetail;

    /**
     * Every getter on a managed item reads from its Realm, so build the copy while that Realm is
     * open. A null item throws here.
     */
    public TWXContentItemPojo(TWXContentItem item) {
        id = item.getId();
        highlightable = item.isHighlightable();
        contentType = item.getContentType();
        contentData = item.getContentData();
        articleUrl = item.getArticleUrl();
        name = item.getName();
        titleText = item.getTitleText();
        tocTitleText = item.getTocTitleText();
        tocSubtitleText = item.getTocSubtitleText();
        tocImageUrl = item.getTocImageUrl();
        coverImageUrl = item.getCoverImageUrl();
        showInDetail = item.isShowInDetail();
    }

    public String getId() {
        return id;
    }

    public boolean isHighlightable() {
        return highlightable;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentData() {
        return contentData;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getName() {
        return name;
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

    public boolean isShowInDetail() {
        return showInDetail;
    }
}
