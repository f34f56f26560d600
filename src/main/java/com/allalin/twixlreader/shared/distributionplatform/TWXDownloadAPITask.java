/*
 * reloadContentItem reads the item's url, size and downloaded state from Realm on the calling
 * thread, skips items already in flight or already on disk, and queues the work on a single
 * background thread. The worker unpacks the zip via a temporary folder, records the folder size as
 * the item's disk usage, and posts a downloaded or failed notification on the main thread. The
 * pending set is shared by caller and worker under its own lock and keeps one item from being
 * queued twice.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import needle.Needle;

/**
 * Downloads a content item's content (a zip) into its own folder below the local path, one item
 * after another, and tells the observers when it is there.
 */
public final class TWXDownloadAPITask extends TWXAPITask {

    /**
     * One worker thread, so downloads and their Realm writes never overlap.
     */
    private static final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Ids queued or running; guarded by synchronizing on the set itself.
     */
    private static final Set<String> pending = new HashSet<>();

    private TWXDownloadAPITask() {
    }

    public static void reloadContentItem(final String contentItemId, final int downloadType, final Context context, final boolean offline) {
        synchronized (pending) {
            // add returns false for an id already present, so a second call while it is pending
            // does nothing.
            if (!pending.add(contentItemId)) {
                return;
            }
        }
        // The needed values are copied out before closing, because a managed object can't be read
        // after its Realm is closed or used on the worker thread.
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem item = TWXContentRepository.contentItemById(contentItemId, context, realm);
        final String contentUrl = item == null ? null : item.getContentUrl();
        final long contentSize = item == null ? 0 : item.getRealContentSize(context);
        final boolean downloaded = item != null && item.isDownloaded(context);
        TWXContentRepository.closeRealm(realm);

        // Also covers a missing item; the id is released right away so a later call can try again.
        if (contentUrl == null || downloaded) {
            synchronized (pending) {
                pending.remove(contentItemId);
            }
            return;
        }
        // Offline downloads add their size to the offline total now and subtract it when finished,
        // whether the download worked or not.
        if (offline) {
            TWXOfflineDownloadQueue.addFileSize(contentSize);
        }
        downloads.execute(new Runnable() {
            @Override
            public void run() {
                String notification = TWXNotification.kContentItemDownloaded;
                try {
                    // Network read and unzip; any failure here skips the disk usage update.
                    File folder = download(contentUrl, contentItemId, context);
                    Realm realm = Realm.getDefaultInstance();
                    // Looked up again in a Realm of the worker thread; if the item was removed
                    // meanwhile, only the notification is sent.
                    TWXContentItem item = TWXContentRepository.contentItemById(contentItemId, context, realm);
                    if (item != null) {
                        realm.beginTransaction();
                        // The summed size of all unpacked files, e.g. two files of 1000 and 500
                        // bytes give 1500.
                        item.setDiskUsage(TWXFileKit.fileSize(folder));
                        realm.commitTransaction();
                    }
                    TWXContentRepository.closeRealm(realm);
                    TWXLogger.info("Downloaded content item " + contentItemId + " (type " + downloadType + ")");
                } catch (Exception exception) {
                    TWXLogger.error("Failed to download content item " + contentItemId, exception);
                    notification = TWXNotification.kContentItemDownloadFailed;
                } finally {
                    // Released in finally so a failed download can be retried.
                    synchronized (pending) {
                        pending.remove(contentItemId);
                    }
                    if (offline) {
                        TWXOfflineDownloadQueue.addFileSize(-contentSize);
                    }
                }
                final TWXNotification done = new TWXNotification(notification, contentItemId);
                // Observers are told on the main thread after pending is cleared, so a listener
                // that starts the download again is not ignored.
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        TWXObservableObject.getInstance().postNotification(done);
                    }
                });
            }
        });
    }

    // Unzips into a temporary folder first, so a half download never counts as downloaded
    private static File download(String contentUrl, String contentItemId, Context context) throws Exception {
        Response response = new OkHttpClient().newCall(new Request.Builder().url(contentUrl).build()).execute();
        // A non-2xx status closes the body and throws, which ends in the failure notification.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IllegalStateException(response.code() + " " + response.message());
        }
        File root = TWXContentRepository.localPath(context);
        File temp = new File(root, contentItemId + ".download");
        File folder = new File(root, contentItemId);
        // A leftover temp folder from an earlier attempt is removed first so its files don't mix
        // in.
        TWXFileKit.delete(temp);
        temp.mkdirs();
        byte[] buffer = new byte[8192];
        try (InputStream body = response.body().byteStream(); ZipInputStream zip = new ZipInputStream(body)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entry names are paths relative to the temp folder; folders may come as their own
                // entries or only be implied by file paths, hence the parent mkdirs below.
                File file = new File(temp, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, which ends this loop.
                    for (int read = zip.read(buffer); read > 0; read = zip.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        // The old folder is removed only after the whole zip unpacked, so a failed download leaves
        // the previous content in place.
        TWXFileKit.delete(folder);
        // If the move fails the old content is already gone and the call throws, reporting the
        // item as failed.
        if (!temp.renameTo(folder)) {
            throw new IllegalStateException("Could not store " + folder);
        }
        return folder;
    }
}
