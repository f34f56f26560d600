/*
 * A ViewPager whose adapter makes one detail page per content item and tracks the live pages by
 * position, so the screen can forward notifications to them, render, clean up or jump within one.
 * Only the page whose item id equals initialContentItemId starts processing when made, opening at
 * the startup page number; the others open at 0 and wait for renderItem. Swipe paging is switched
 * off through both touch hooks. Until reloadData has run, every lookup returns null.
 */
package com.allalin.twixlreader.views.detail;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;

import java.util.ArrayList;

/**
 * The detail pager: one TWXDetailPage per content item. Paging by swipe can be switched off.
 */
public class TWXDetailScrollView extends ViewPager {

    // The item whose page starts processing as soon as it is made; kept when the pager is rebuilt
    public String initialContentItemId;
    /**
     * Null before the first reloadData, then replaced by each call.
     */
    public Adapter adapter;
    private TWXDetailPageDelegate pageDelegate;
    private boolean pagingEnabled = true;

    public TWXDetailScrollView(Activity activity, String contentItemId) {
        super(activity);
        this.initialContentItemId = contentItemId;
    }

    public class Adapter extends FragmentStatePagerAdapter {

        /**
         * Copied from the pager's field in reloadData; compared with equals, so a null id matches
         * no item.
         */
        public String initialContentItemId;
        private final ArrayList<TWXContentItemPojo> items;
        private final int startupPageNumber;
        /**
         * Holds only pages currently instantiated; destroyItem removes them, so a lookup for a
         * discarded position returns null.
         */
        private final SparseArray<TWXDetailPage> registeredFragments = new SparseArray<>();

        Adapter(FragmentManager fragmentManager, ArrayList<TWXContentItemPojo> items, int startupPageNumber) {
            super(fragmentManager);
            this.items = items;
            this.startupPageNumber = startupPageNumber;
        }

        @Override
        public Fragment getItem(int position) {
            TWXContentItemPojo item = items.get(position);
            boolean initial = item.getId().equals(initialContentItemId);
            // A non-initial page gets start page 0 and process false, so it only shows its cover
            // until renderItem is called.
            return TWXDetailPage.newInstance(item, initial, initial ? startupPageNumber : 0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TWXDetailPage page = (TWXDetailPage) super.instantiateItem(container, position);
            // Set here and not in getItem, so pages the framework restores without calling getItem
            // get the delegate too.
            page.setDelegate(pageDelegate);
            registeredFragments.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // null for a page not made yet
        public TWXDetailPage getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    public void setPageDelegate(TWXDetailPageDelegate pageDelegate) {
        this.pageDelegate = pageDelegate;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public void setDefaultPagingEnabled(boolean pagingEnabled) {
        setPagingEnabled(pagingEnabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, touches go to the pages and swipes cannot change pages; setCurrentItem
        // still can.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void reloadData(FragmentManager fragmentManager, ArrayList<TWXContentItemPojo> items, int startupPageNumber) {
        adapter = new Adapter(fragmentManager, items, startupPageNumber);
        // Set before setAdapter so the first getItem calls already see it.
        adapter.initialContentItemId = initialContentItemId;
        setAdapter(adapter);
    }

    public void sendNotification(TWXNotification notification) {
        // The adapter check in the loop condition makes this do nothing before reloadData.
        for (int i = 0; adapter != null && i < adapter.registeredFragments.size(); i++) {
            adapter.registeredFragments.valueAt(i).onNotification(notification);
        }
    }

    public TWXDetailPage getDetailPage(int position) {
        return adapter == null ? null : adapter.getRegisteredFragment(position);
    }

    // Positions without a page, such as -1, are skipped
    public void cleanupItem(int position) {
        TWXDetailPage page = getDetailPage(position);
        if (page != null) {
            page.cleanup();
        }
    }

    public void renderItem(int position) {
        TWXDetailPage page = getDetailPage(position);
        if (page != null) {
            page.startProcessingContentItem();
        }
    }

    public void goToCurrentItem(int articleIndex, int pageIndex) {
        // false jumps without the paging animation; the page looked up next may not be made yet,
        // and then pageIndex is not applied.
        setCurrentItem(articleIndex, false);
        TWXDetailPage page = getDetailPage(articleIndex);
        if (page != null) {
            page.goToPage(pageIndex);
        }
    }
}
