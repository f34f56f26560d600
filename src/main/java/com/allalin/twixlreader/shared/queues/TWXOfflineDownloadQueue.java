package com.allalin.twixlreader.shared.queues;

import android.content.Context;

/**
 * What the offline downloads still have to fetch, in bytes: queued content plus an estimate for
 * each queued cover image.
 */
public final class TWXOfflineDownloadQueue {

    /**
     * 100 KiB per image, so addImages(context, 3) adds 307200 bytes.
     */
    public static final long kEstimatedImageSize = 100 * 1024;

    public static volatile long fileSize = 0;

    private TWXOfflineDownloadQueue() {
    }

    public static void addImages(Context context, int count) {
        // The count is widened to long before multiplying, so large counts do not overflow int.
        addFileSize(count * kEstimatedImageSize);
    }

    public static synchronized void addFileSize(long size) {
        // Clamped so that subtracting more than was added leaves zero, never a negative total.
        fileSize = Math.max(0, fileSize + size);
    }
}
