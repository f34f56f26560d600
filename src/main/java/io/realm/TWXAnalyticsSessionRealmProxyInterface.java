/*
 * Declares paired accessors for an analytics session record: each realmGet$ reads one field and
 * the matching realmSet$ writes it, covering ids, provider, project, entitlement token, start and
 * end times and a status.
 */
package io.realm;

import java.util.Date;

public interface TWXAnalyticsSessionRealmProxyInterface {
    String realmGet$id();

    void realmSet$id(String value);

    String realmGet$sessionId();

    void realmSet$sessionId(String value);

    String realmGet$provider();

    void realmSet$provider(String value);

    String realmGet$projectId();

    void realmSet$projectId(String value);

    String realmGet$entitlementToken();

    void realmSet$entitlementToken(String value);

    Date realmGet$startTime();

    void realmSet$startTime(Date value);

    Date realmGet$endTime();

    void realmSet$endTime(Date value);

    /**
     * Status is a primitive int, so it cannot be null, unlike the String and Date fields above.
     */
    int realmGet$status();

    void realmSet$status(int value);
}
