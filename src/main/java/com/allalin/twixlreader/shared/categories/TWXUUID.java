package com.allalin.twixlreader.shared.categories;

import java.util.UUID;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class TWXUUID {

    private TWXUUID() {
    }

    // A fresh random id on every call
    public static String UUIDString() {
        return UUID.randomUUID().toString();
    }
}
