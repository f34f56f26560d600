package com.allalin.twixlreader.callbacks;

/**
 * Completion of an asynchronous task: null means success, anything else is the error message.
 */
public interface TWXCallbackCompletion {
    /**
     * TWXAlerter.showOkCancel passes an answer here, "OK" or "CANCEL", rather than an error.
     */
    void complete(String errorMessage);
}
