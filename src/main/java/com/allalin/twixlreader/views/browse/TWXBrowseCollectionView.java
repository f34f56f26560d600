/*
 * Reads a collection and its browse items from Realm, copies them into plain objects, and hands
 * them with the collection style to a line-based adapter in a vertical or horizontal list.
 * configureWithCollection is the entry point; show applies the style and builds a new adapter. The
 * current item is the index of the first visible line, not of a content item.
 */
package com.allalin.twixlreader.views.browse;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXLinesKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;

import io.realm.Realm;

import java.util.ArrayList;

/**
 * A collection's browse items, laid out in lines by the collection's style.
 */
public class TWXBrowseCollectionView extends RecyclerView {

    /**
     * Null until show runs, then replaced by each call to show.
     */
    public TWXBrowseCollectionViewLayoutAdapter adapter;
    protected final Activity activity;

    public TWXBrowseCollectionView(Activity activity) {
        super(activity);
        this.activity = activity;
        setLayoutManager(new LinearLayoutManager(activity));
    }

    public void configureWithCollection(String collectionId, TWXBrowseCollectionActivity activity) {
        Realm realm = Realm.getDefaultInstance();
        TWXCollection collection = TWXContentRepository.collectionById(collectionId, activity, realm);
        ArrayList<TWXContentItemPojo> items = TWXRealmPojoAdapter.getPojoArrayFromContentItems(TWXContentRepository.allBrowseContentItemsForCollectionId(collectionId, activity, realm), 0);
        // collectionById must find the collection, since its style is read with no null check.
        TWXCollectionStylePojo style = stylePojo(collection.getCollectionStyle());
        // Realm is closed only after items and style are both copied to plain objects; managed
        // Realm objects cannot be read once their instance is closed.
        TWXContentRepository.closeRealm(realm);
        show(items, style);
    }

    protected static TWXCollectionStylePojo stylePojo(TWXCollectionStyle style) {
        // A collection without a style gets a default-constructed one, so show never receives a
        // null style.
        return TWXRealmPojoAdapter.getPojoObjectFromCollectionStyleItem(style == null ? new TWXCollectionStyle() : style);
    }

    protected void show(ArrayList<TWXContentItemPojo> items, TWXCollectionStylePojo style) {
        if (style.getBackgroundColor() != null) {
            setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        }
        ((LinearLayoutManager) getLayoutManager()).setOrientation("horizontal".equals(style.getScrollDirection()) ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);
        setVerticalScrollBarEnabled(style.getShowScrollbars());
        // The width goes to the adapter in density-independent units: 1080 pixels at density 3
        // give 360.
        adapter = new TWXBrowseCollectionViewLayoutAdapter(TWXLinesKit.renderLines(items, style, null), null, getContext(), activity, style, null,
                (long) (getResources().getDisplayMetrics().widthPixels / TWXDeviceKit.getDensity(getContext())), TWXDeviceKit.getAvailableScreenHeight(getContext()));
        setAdapter(adapter);
    }

    // The first visible line
    public int getCurrentItem() {
        // findFirstVisibleItemPosition gives -1 when nothing is laid out, which becomes 0.
        return Math.max(0, ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition());
    }

    public void setCurrentItem(int position) {
        scrollToPosition(position);
    }
}
