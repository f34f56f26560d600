package com.allalin.twixlreader.shared.model;

/**
 * The reviewer who signed in, if any, with the admin API key the platform handed out.
 */
public final class TWXUserSession {

    public static class TWXUser {
        private final String username;
        private final String owner;

        public TWXUser(String username, String owner) {
            this.username = username;
            this.owner = owner;
        }

        public String getUsername() {
            return username;
        }

        // The customer whose apps the reviewer sees
        public String getOwner() {
            return owner;
        }
    }

    /**
     * Volatile, so a value set on one thread is seen by the others.
     */
    public static volatile TWXUser user = null;
    public static volatile String adminApiKey = null;

    private TWXUserSession() {
    }

    /**
     * Needs both a signed-in user and a key.
     */
    public static boolean canAccessCustomerApps() {
        return user != null && adminApiKey != null;
    }
}
