/*
 * Holds the last view that TWXAnalytics tracked, so that sign-in can record it again. Which fields
 * matter depends on viewType: the collection id and view mode for COLLECTION, the item id and page
 * for CONTENT_ITEM, and the entitlement token for both.
 */
package com.allalin.twixlreader.shared.analytics;

public class TWXAnalyticsViewData {

  public enum Type {
    COLLECTION,
    CONTENT_ITEM;
  }

  private Type viewType;
  private String collectionId;
  private String collectionViewMode;
  private String contentItemId;
  /**
   * Stays 0 for collection views, because only content-item tracking sets it.
   */
  private int contentItemPage;
  private String entitlementToken;

  //region Getters and Setters

  public Type getViewType() {
    return viewType;
  }

  public void setViewType(Type viewType) {
    this.viewType = viewType;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  public String getCollectionViewMode() {
    return collectionViewMode;
  }

  public void setCollectionViewMode(String collectionViewMode) {
    this.collectionViewMode = collectionViewMode;
  }

  public String getContentItemId() {
    return contentItemId;
  }

  public void setContentItemId(String contentItemId) {
    this.contentItemId = contentItemId;
  }

  public int getContentItemPage() {
    return contentItemPage;
  }

  public void setContentItemPage(int contentItemPage) {
    this.contentItemPage = contentItemPage;
  }

  public String getEntitlementToken() {
    return entitlementToken;
  }

  public void setEntitlementToken(String entitlementToken) {
    this.entitlementToken = entitlementToken;
  }

  //endregion
}
