/*
 * Callback with no arguments, run once an event such as a dialog closing is over.
 */
package com.allalin.twixlreader.callbacks;

public interface TWXCallback {
    void callback();
}
