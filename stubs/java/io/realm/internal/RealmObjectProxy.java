/* Stand-in for Realm's generated-proxy marker (stubs/): no proxies exist here, so nothing implements it. */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
