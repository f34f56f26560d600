/*
 * Declares a realmGet$ and realmSet$ pair for each field of an analytics view record: its name,
 * provider, project, entitlement token, ids, display details, page and creation time.
 */
package io.realm;

import java.util.Date;

public interface TWXAnalyticsViewRealmProxyInterface {
    String realmGet$analyticsName();

    void realmSet$analyticsName(String value);

    String realmGet$provider();

    void realmSet$provider(String value);

    String realmGet$projectId();

    void realmSet$projectId(String value);

    String realmGet$entitlementToken();

    void realmSet$entitlementToken(String value);

    String realmGet$id();

    void realmSet$id(String value);

    /**
     * Both id and sessionId are String accessors with the same names as those on the session
     * interface.
     */
    String realmGet$sessionId();

    void realmSet$sessionId(String value);

    String realmGet$collectionId();

    void realmSet$collectionId(String value);

    String realmGet$contentItemId();

    void realmSet$contentItemId(String value);

    String realmGet$viewType();

    void realmSet$viewType(String value);

    String realmGet$viewMode();

    void realmSet$viewMode(String value);

    String realmGet$orientation();

    void realmSet$orientation(String value);

    /**
     * Page and status are primitive ints and always carry a value; every other field here is a
     * String or Date that may be null.
     */
    int realmGet$page();

    void realmSet$page(int value);

    Date realmGet$createdOn();

    void realmSet$createdOn(Date value);

    int realmGet$status();

    void realmSet$status(int value);
}
