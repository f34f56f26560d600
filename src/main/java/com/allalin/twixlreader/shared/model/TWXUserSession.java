package com.allalin.twixlreader.shared.model;

/**
 * The reviewer who signed in, if any, with the admin API key the platform handed out.
 */
public final class TWXUserSession {

    public static class TWXUser {
        private final String username;

        public TWXUser(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    public static volatile TWXUser user = null;
    public static volatile String adminApiKey = null;

    private TWXUserSession() {
    }

    public static boolean canAccessCustomerApps() {
        return user != null && adminApiKey != null;
    }
}
