/*
 * Downloads a cover image into Picasso's cache without showing it. On success it records the
 * cached URL on the content item in Realm and posts a kCoverImageDownloaded notification to
 * observers. Success and failure both take the estimated image size off the offline download
 * queue's running total.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;

import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

public final class TWXPicassoKit {

    private TWXPicassoKit() {
    }

    /**
     * Puts a cover into Picasso's cache for offline use; once there, the item remembers which
     * cover it has offline.
     */
    public static void fetchImageForOffline(final Context context, final String coverUrl, final String contentItemId) {
        // fetch has no target view, so the image only lands in the cache, and the callback runs
        // when the load ends.
        Picasso.with(context).load(coverUrl).fetch(new Callback() {
            @Override
            public void onSuccess() {
                // This runs on both outcomes, so the queue's total drops exactly once per fetch
                // whether or not the image arrived.
                TWXOfflineDownloadQueue.addFileSize(-TWXOfflineDownloadQueue.kEstimatedImageSize);
                // The callback opens its own default Realm and closes it before the notification
                // is posted.
                Realm realm = Realm.getDefaultInstance();
                TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
                if (contentItem != null) {
                    // Realm only accepts writes inside a transaction. An item that is no longer in
                    // the store is skipped.
                    realm.beginTransaction();
                    contentItem.setCoverImageUrlOffline(coverUrl);
                    realm.commitTransaction();
                }
                TWXContentRepository.closeRealm(realm);
                // This is posted even when no item with this id was found.
                TWXObservableObject.getInstance().postNotification(new TWXNotification(TWXNotification.kCoverImageDownloaded, contentItemId));
            }

            @Override
            public void onError() {
                TWXOfflineDownloadQueue.addFileSize(-TWXOfflineDownloadQueue.kEstimatedImageSize);
            }
        });
    }
}
