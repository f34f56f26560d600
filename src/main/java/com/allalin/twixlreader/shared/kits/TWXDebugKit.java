package com.allalin.twixlreader.shared.kits;

import android.os.Debug;

public final class TWXDebugKit {

    private TWXDebugKit() {
    }

    // Debug mode is on while a debugger is attached
    public static boolean isDebugMode() {
        // Checked anew on every call, so it can change while the app runs.
        return Debug.isDebuggerConnected();
    }
}
