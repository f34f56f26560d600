/*
 * Stand-in for the app store's billing service (stubs/): billing can't be had here, so every
 * product is unpaid. Only a test's own call may mark a product as bought.
 */
package store;

import java.util.HashSet;
import java.util.Set;

public final class PlayStore {

    private static final Set<String> purchased = new HashSet<>();

    private PlayStore() {
    }

    public static synchronized boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    public static synchronized void setPurchasedForTest(String productId, boolean isPurchased) {
        if (isPurchased) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }
}
