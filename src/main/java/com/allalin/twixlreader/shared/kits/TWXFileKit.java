/*
 * Works on files and whole folder trees.
 */
package com.allalin.twixlreader.shared.kits;

import java.io.File;

public final class TWXFileKit {

    private TWXFileKit() {
    }

    // The size of a file, or of everything below a folder
    public static long fileSize(File file) {
        // Null or missing counts as 0 bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null for a folder that can't be read, which then adds nothing.
        if (children != null) {
            for (File child : children) {
                size += fileSize(child);
            }
        }
        return size;
    }

    public static void delete(File file) {
        // Children go first because a folder must be empty to be deleted; for a plain file
        // listFiles is null, and delete's result is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
