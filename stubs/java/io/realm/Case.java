/* Stand-in for Realm's string-comparison mode (stubs/: in-memory replacement of Realm). */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
