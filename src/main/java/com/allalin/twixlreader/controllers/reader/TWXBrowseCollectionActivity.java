/*
 * Shows one collection as a browse page inside a drawer layout, with a pull-to-refresh collection
 * view, an empty-state view and an optional hamburger menu, and routes taps on items to
 * navigation, the paywall or web-link handling. On resume, unless an activity result already
 * started one, fullReload either rebuilds from the local Realm store or first reloads the project
 * from the server. In both cases the page is rebuilt by reloadData. Collection settings are copied
 * into plain fields so no Realm object is held after its instance is closed. An offline toggle
 * sizes, confirms and queues downloads of item content and covers, while a six-second handler poll
 * watches for them to finish and redraws the menu.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.categories.TWXString;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXApplicationAPITask;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXClassKit;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDateKit;
import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXDiskUsageKit;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXPicassoKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.browse.TWXBrowseCollectionView;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;
import com.allalin.twixlreader.views.menu.TWXMenuView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import needle.Needle;

/**
 * Implements Observer to pass shared notifications on to the collection adapter, and
 * DrawerListener only to track whether the hamburger drawer is open.
 */
public final class TWXBrowseCollectionActivity extends TWXBaseActivity implements Observer, DrawerLayout.DrawerListener {

    /**
     * Set to this at the start of onCreate; used wherever an Activity context is needed, including
     * inside anonymous callbacks where this would name the callback.
     */
    private Activity context;
    /**
     * Starts from the "collectionId" intent extra and is then overwritten by
     * setPrivateSettingCollection; for a root collection it becomes the id of whatever
     * rootCollectionForProjectId returns.
     */
    private String collectionId;
    private String collectionTitle;
    /**
     * Decides whether reloadData looks the collection up as the project root, whether back exits a
     * plain app, whether the settings button is shown, and how paywall and navigation-stack
     * results are handled.
     */
    private boolean isRootCollection;
    private String collectionProjectId;
    /**
     * Snapshot of collection.isValid(); when false, reloadData only dismisses the HUD and builds
     * nothing.
     */
    private boolean collectionValid;
    /**
     * Compared with the previous value in reloadData; when the two differ the page redirects to
     * another view for this collection and finishes.
     */
    private String collectionOpenCollectionAs;
    private String collectionPreviousOpenCollectionAs;
    /**
     * Together with the token flag below, this shows the paywall even for a purchased collection
     * when entitlements are required but the project has no token.
     */
    private boolean collectionRequiresEntitlements;
    private boolean collectionPurchased;
    private boolean collectionProjectHasEntitlementsToken;
    /**
     * Shown by default, cleared only by a "showBackButton" extra equal to "N", and passed to every
     * configureWithProjectId call so the bar keeps the same back setting after each reload.
     */
    private boolean showBackButton = true;
    /**
     * Mirrors the collection's stored offline flag; while true the download poll keeps
     * rescheduling itself and checkOfflineAfterReload fetches missing content.
     */
    private boolean isOffline = false;
    /**
     * True while at least one item that has content is not downloaded yet; recomputed on creation
     * and by checkDownloadingState.
     */
    private boolean isDownloading = false;
    /**
     * When the project keeps all data offline, the offline/download menu button is hidden and
     * checkOfflineAfterReload downloads whatever isOffline says.
     */
    private boolean keepDataOffline = false;
    private boolean allowCollectionDownload = false;
    private boolean useHamburgerMenu = false;
    /**
     * Updated only by the drawer listener callbacks, so the hamburger item and item clicks know
     * whether the drawer must be closed.
     */
    private boolean drawerOpen = false;
    /**
     * Records whether the bar was visible before a video went full screen, so hideCustomView shows
     * it again only in that case.
     */
    private boolean actionBarShowing;
    private TWXMenuView twxMenuView;
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout hamburgerContainer;
    private TWXBrowseCollectionView collectionView;
    /**
     * Width in density-independent units from the project; multiplied by the device density before
     * it is used as pixels.
     */
    private float hamburgerMenuWidth;
    private DrawerLayout drawerLayout;
    private TWXErrorWithButtonView emptyView;
    /**
     * Wraps checkDownloadingState; the same instance is always posted and removed, so onStop's
     * removeCallbacks cancels every pending check.
     */
    private Runnable downloadStateCheck;
    /**
     * False until the first onResume: the first resume reloads as a creation (onCreate true, no
     * message), and later resumes reload with showMessage true.
     */
    private boolean fromBackground = false;
    /**
     * Set when onActivityResult has already started a reload; Android calls onActivityResult
     * before onResume, so onResume clears it and skips its own reload.
     */
    private boolean fromActivityResult = false;
    /**
     * True while an HTML5 video view is shown; onBackPressed closes the video first while it is
     * set.
     */
    private boolean fullScreenWebview = false;
    private View mCustomView;
    private WebView mCustomWebview;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private RelativeLayout mCustomViewContainer;
    /**
     * Created during construction on the main thread with the no-argument constructor, so posted
     * checks run on the main thread and may touch the menu.
     */
    private Handler refreshHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // The layout must provide the swipeRefreshLayout, menuDrawerLayout, hamburgerContainer and
        // content_frame ids looked up below.
        setContentView(R.layout.activity_browse);

        Intent myIntent = getIntent();
        collectionId = myIntent.getStringExtra("collectionId");

        //hide the back button when requested by the caller
        if (myIntent.hasExtra("showBackButton") && myIntent.getStringExtra("showBackButton").equals("N")) {
            showBackButton = false;
        }

        // This realm serves the collection lookup and the pending-download scan, and is closed
        // once the scan is done.
        Realm realm = Realm.getDefaultInstance();
        TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);
        // With an unknown id the activity finishes, and none of the views, observers or polls
        // below are set up.
        if (collection == null) {
            finish();
        } else {
            // Copies every needed setting out of the live Realm collection before the realm is
            // closed.
            setPrivateSettingCollection(collection);

            isOffline = collection.isOffline();
            // Initial scan: for an offline collection, any item with content that is not
            // downloaded sets isDownloading; e.g. three items with one undownloaded item that has
            // content gives true.
            if (isOffline) {
                RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
                if (items.size() > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        TWXContentItem item = items.get(i);
                        if (item.isHasContent() && !item.isDownloaded(context)) {
                            isDownloading = true;
                        }
                    }
                }
            }
            TWXContentRepository.closeRealm(realm);

            // Uses the title copied from the stored collection; reloadData sets it again after
            // each rebuild.
            setBarTitle(collectionTitle);

            swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            // Pull-to-refresh goes through forceFullReload, which clears the next-reload date so
            // fullReload always contacts the server.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    forceFullReload();
                }
            });

            drawerLayout = (DrawerLayout) findViewById(R.id.menuDrawerLayout);
            // Registers this activity so onDrawerOpened and onDrawerClosed keep drawerOpen
            // current.
            drawerLayout.addDrawerListener(this);
            hamburgerContainer = (RelativeLayout) findViewById(R.id.hamburgerContainer);
            hamburgerContainer.setBackgroundColor(Color.WHITE);

            //create collection view and add it to the content area
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
            // Children stack in the FrameLayout in the order added: collection view at the bottom,
            // the video container above it, and the empty view on top.
            collectionView = new TWXBrowseCollectionView(context);
            collectionView.setBackgroundColor(Color.WHITE);

            //container for full size html5 videos
            mCustomViewContainer = new RelativeLayout(this);

            frameLayout.addView(collectionView);
            frameLayout.addView(mCustomViewContainer);

            //create empty view and add to the container
            emptyView = new TWXErrorWithButtonView(this, R.string.error_view_nothing_here, R.string.error_view_no_articles_in_collection, R.string.error_view_refresh, new TWXCallback() {
                @Override
                public void callback() {
                    forceFullReload();
                }
            });
            // Kept invisible until reloadData calls showEmptyViewIfNeeded with the number of
            // browse items.
            emptyView.setVisibility(View.INVISIBLE);
            frameLayout.addView(emptyView);

            //start analytics
            TWXAnalytics.sharedAnalytics(context).startSessionForProjectId(collectionProjectId);

            //track collection visit
            realm = Realm.getDefaultInstance();
            // The project's entitlement token is passed along with the collection visit to
            // analytics.
            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
            String entitlementToken = project.getEntitlementToken();
            TWXContentRepository.closeRealm(realm);
            TWXAnalytics.sharedAnalytics(context).trackCollectionIdView(collectionId, TWXAppConstants.kCollectionViewModeBrowse, entitlementToken);

            // Registers for shared notifications; update passes them to the adapter, and onDestroy
            // removes the registration.
            TWXObservableObject.getInstance().addObserver(this);

            downloadStateCheck = new Runnable() {

                @Override
                public void run() {
                    checkDownloadingState();
                }
            };

            // Starts the six-second poll only when an offline collection still has pending items;
            // onResume also schedules it on its own.
            if (isOffline && isDownloading) {
                refreshHandler.postDelayed(downloadStateCheck, 6 * 1000);
            }

        }
    }

    /**
     * Copies every setting the page uses from a live Realm collection into fields, so they stay
     * readable after closeRealm. When the collection has no project the token flag becomes false,
     * and keepDataOffline and allowCollectionDownload keep their previous values.
     */
    private void setPrivateSettingCollection(TWXCollection collection) {
        collectionId = collection.getId();
        isRootCollection = collection.isRoot();
        collectionTitle = collection.getTitle();
        collectionProjectId = collection.getProjectId();
        collectionValid = collection.isValid();
        collectionOpenCollectionAs = collection.getOpenCollectionAs();
        collectionPreviousOpenCollectionAs = collection.getPreviousOpenCollectionAs();
        // Purchase state is evaluated with the activity context and read once here; reloadData
        // checks it to decide on the paywall.
        collectionPurchased = collection.isPurchased(context);
        collectionRequiresEntitlements = collection.isRequiresEntitlements();
        collectionProjectHasEntitlementsToken = false;
        if (collection.getProject() != null) {
            collectionProjectHasEntitlementsToken = collection.getProject().hasEntitlementToken();
            keepDataOffline = collection.getProject().getKeepAllDataOffline();
            allowCollectionDownload = collection.getProject().allowCollectionDownload();
        }
    }

    /**
     * Body of the download poll. It rescans only while offline and downloading, and once a scan
     * finds no pending item isDownloading stays false. It reposts itself every six seconds while
     * either flag is true, so an offline collection keeps being polled. Each run redraws the menu
     * so the download button changes back to the offline button when done.
     */
    private void checkDownloadingState() {
        if (isOffline && isDownloading) {
            isDownloading = false;
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    if (item.isHasContent() && !item.isDownloaded(context)) {
                        // Any one pending item is enough to keep the download state; the loop does
                        // not stop early.
                        isDownloading = true;
                    }
                }
            }
            TWXContentRepository.closeRealm(realm);
        }
        // Both flags false, for example after offline was turned off, lets the poll end here.
        if (isOffline || isDownloading) { //Still undownloaded content
            refreshHandler.postDelayed(downloadStateCheck, 6 * 1000);
        }
        this.invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (fromActivityResult) { //Already reloaded from onActivityResult()
            fromActivityResult = false;
        } else {

            //start analytics
            TWXAnalytics.sharedAnalytics(this).startSessionForProjectId(collectionProjectId);

            //configure action bar
            configureWithProjectId(collectionProjectId, showBackButton);

            //reload project, the first resume is handled as the creation
            if (!fromBackground) {
                // First resume: the HUD appears only when the project has no next-reload date yet;
                // otherwise the reload runs in the background or only local data is rebuilt.
                fullReload(false, true);
                fromBackground = true;
            } else {
                // Later resumes pass showMessage true, so a server reload shows the HUD unless
                // pull-to-refresh is already spinning.
                fullReload(true, false);
            }

            // Re-reads the stored offline flag and redraws the menu so the offline button matches
            // the store.
            Realm realm = Realm.getDefaultInstance();
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);
            if (collection != null) {
                isOffline = collection.isOffline();
                this.invalidateOptionsMenu();
            }
            TWXContentRepository.closeRealm(realm);

            // Restarts the poll that onStop removed.
            if (isOffline || isDownloading) { //Still undownloaded content
                refreshHandler.postDelayed(downloadStateCheck, 6 * 1000);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the download poll while the activity is not visible; onResume posts it again.
        refreshHandler.removeCallbacks(downloadStateCheck);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addObserver call in onCreate.
        TWXObservableObject.getInstance().deleteObserver(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current position of the collection view; onRestoreInstanceState puts it back,
        // defaulting to item 0 when the key is missing.
        int currentItem = collectionView.getCurrentItem();
        outState.putInt("currentPosition", currentItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            int currentItem = savedInstanceState.getInt("currentPosition", 0);
            collectionView.setCurrentItem(currentItem);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications that arrive before the collection view or its adapter exist are dropped;
        // data must be a TWXNotification or the cast throws.
        if (collectionView != null && collectionView.adapter != null) {
            //communicate with adapter
            collectionView.adapter.sendNotifications((TWXNotification) data);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Kept in step with the drawer so the hamburger toggle knows which way to go.
        drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerOpen = true;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The hamburger layout gets only the offline/download and menu or loading buttons; debug,
        // reload and settings are reached through the menu view and dismissAction instead.
        if (useHamburgerMenu) {
            // The offline control appears only when the project allows collection download and
            // does not already keep all data offline; while downloading it is a download
            // indicator, otherwise a toggle that reflects isOffline.
            if (!keepDataOffline && allowCollectionDownload) {
                if (isOffline && isDownloading) {
                    installDownloadButton(menu, collectionProjectId);
                } else {
                    installOfflineButton(menu, collectionProjectId, isOffline);
                }
            }
            // isLoadingBackground is an inherited flag that fullReload sets while a server reload
            // runs without the HUD; during that time the loading indicator takes the place of the
            // menu button.
            if (isLoadingBackground) {
                installLoadingButton(menu, null);
            } else {
                installMenuButton(menu, collectionProjectId);
            }
        } else {
            if (!keepDataOffline && allowCollectionDownload) {
                if (isOffline && isDownloading) {
                    installDownloadButton(menu, collectionProjectId);
                } else {
                    installOfflineButton(menu, collectionProjectId, isOffline);
                }
            }
            if (isLoadingBackground) {
                installLoadingButton(menu, null);
            } else {
                // Debug button only for users who can access customer apps or in debug mode; the
                // inherited mustAddDebugInfo flag is passed so the button shows the current state.
                if (TWXUserSession.canAccessCustomerApps() || TWXDebugKit.isDebugMode()) {
                    installDebugButton(menu, collectionProjectId, mustAddDebugInfo);
                }
                installReloadButton(menu, collectionProjectId);
            }
            // Settings button only for a plain app on its root collection.
            if ((TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypePlain) && this.isRootCollection) {
                installSettingsButton(menu, collectionProjectId);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hamburger, debug and offline items are handled here; every other item goes to
        // TWXActivityKit with the project id, and its result is returned.
        boolean ret = true;

        //handle configuration menu
        if (item.getItemId() == TWXActivityKit.kHamburgerMenuId) {
            // toggle menu drawer
            if (drawerOpen) {
                drawerLayout.closeDrawers();
            } else {
                // Gravity.END opens the drawer from the trailing edge, where hamburgerContainer is
                // placed.
                drawerLayout.openDrawer(Gravity.END);
            }

        } else if (item.getItemId() == TWXActivityKit.kDebugMenuId) {
            this.toggleDebugOption();

        } else if (item.getItemId() == TWXActivityKit.kOfflineMenuId) {
            this.toggleOfflineOption();

        } else {
            ret = TWXActivityKit.onOptionsItemSelected(this, item, collectionProjectId, null);
        }

        return ret;
    }

    /**
     * Flips the inherited debug flag, redraws the menu, then forces a full server reload so the
     * page is rebuilt with or without debug info.
     */
    private void toggleDebugOption() {
        mustAddDebugInfo = !mustAddDebugInfo;
        invalidateOptionsMenu();
        forceFullReload();
    }

    /**
     * Switches the collection's offline mode. newOffline is the state stored at the end; the two
     * dialog branches set it to the current isOffline so the tail changes nothing, and the dialog
     * callback stores the change itself if the user confirms.
     */
    private void toggleOfflineOption() {
        boolean newOffline;
        if (isOffline) { //Was offline, now turn off
            // Turning off: sums the recorded disk usage of all items to decide whether there is
            // anything to delete and to show its size in the dialog.
            long totalNewSize = 0;
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    totalNewSize += item.getDiskUsage();
                }
            }
            TWXContentRepository.closeRealm(realm);

            // Zero recorded usage switches offline off directly through the tail below, with no
            // dialog.
            if (totalNewSize == 0) { //nothing to remove, skip the removal dialog
                newOffline = false;
            } else { //ask user for deletion of files
                newOffline = isOffline;
                TWXAlerter.showOkCancel(getResources().getString(R.string.offline_dialog_delete_title), getResources().getString(R.string.offline_dialog_delete_text, TWXDiskUsageKit.readableFileSize(totalNewSize)), context, getResources().getString(R.string.offline_button_delete), getResources().getString(R.string.offline_button_cancel), new TWXCallbackCompletion() {
                    @Override
                    public void complete(String errorMessage) {
                        // "OK" is the result string for the confirm button; cancel leaves
                        // everything unchanged.
                        if (errorMessage.equals("OK")) { //start deletion
                            Realm realm = Realm.getDefaultInstance();
                            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
                            if (items.size() > 0) {
                                for (int i = 0; i < items.size(); i++) {
                                    TWXContentItem item = items.get(i);
                                    // Files are removed only where mayBeDeleted allows, but the
                                    // recorded usage is reset to 0 for every item that had any; a
                                    // later turn-off with only such items therefore skips the
                                    // dialog.
                                    if (item.getDiskUsage() > 0) {
                                        if (item.mayBeDeleted(context)) {
                                            //delete files off the disk
                                            item.clearDiskCache(context);
                                        }
                                        // Each item's reset runs in its own short transaction on
                                        // the same realm that the collection update below uses.
                                        realm.beginTransaction();
                                        item.setDiskUsage(0);
                                        realm.commitTransaction();
                                    }
                                }
                            }

                            //set isOffline status
                            isOffline = false;
                            // Clearing both flags lets the next poll run end without rescheduling.
                            isDownloading = false;
                            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
                            realm.beginTransaction();
                            collection.setIsOffline(isOffline);
                            realm.commitTransaction();

                            //close realm
                            TWXContentRepository.closeRealm(realm);

                            //redraw menu
                            invalidateOptionsMenu();
                        }
                    }
                });
            }

        } else { //was not offline, go offline?
            // A maximum of 0 or less means no limit, because the check below requires maxSize > 0.
            long maxSize = TWXReaderSettings.maxCacheSize(context);
            // Current usage is the size of the local content directory plus the size still queued
            // by the offline download queue.
            long totalSize = TWXFileKit.fileSize(TWXContentRepository.localPath(context)) + TWXOfflineDownloadQueue.fileSize;

            long totalNewSize = 0;
            int imageCount = 0;
            ArrayList<String> contentItems = new ArrayList<>();
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    // An item is listed if its content is not downloaded or its cover URL differs
                    // from the offline copy. Only undownloaded content adds to the size, and only
                    // a differing cover adds to the image count. E.g. A undownloaded at 10 MB with
                    // a matching cover, and B downloaded with a new cover, give the list [A, B],
                    // 10 MB and 1 image.
                    if (!item.isDownloaded(context) || !item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                        contentItems.add(item.getId());
                        if (!item.isDownloaded(context)) {
                            totalNewSize += item.getRealContentSize(context);
                        }
                        if (!item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                            imageCount++;
                        }
                    }
                }
            }
            TWXContentRepository.closeRealm(realm);

            totalSize += totalNewSize; //totalsize is size on disk (file + cache), plus this collection size to be downloaded
            final int imageCountFinal = imageCount; //Can not access imageCount in callback, because its modified in for loop above. So copy to a final
            // E.g. a 500 MB limit, 450 MB in use and 80 MB new gives 530 > 500: an error naming
            // the 80 MB, and offline stays off.
            if (maxSize > 0 && totalSize > maxSize) {
                TWXAlerter.showError(getResources().getString(R.string.offline_no_space, TWXDiskUsageKit.readableFileSize(totalNewSize)), context);
                newOffline = false;

            } else if (contentItems.size() == 0) { //Already all downloaded, enable downloading for refresh
                // Nothing left to fetch, so offline is turned on without asking, and later reloads
                // keep it up to date through checkOfflineAfterReload.
                newOffline = true;

            } else { //ask user for downloading
                // The dialog decides; until the user confirms, the tail below leaves the state
                // unchanged.
                newOffline = isOffline;
                TWXAlerter.showOkCancel(getResources().getString(R.string.offline_dialog_title), getResources().getString(R.string.offline_dialog_text, TWXDiskUsageKit.readableFileSize(totalNewSize)), context, getResources().getString(R.string.offline_button_download), getResources().getString(R.string.offline_button_cancel), new TWXCallbackCompletion() {
                    @Override
                    public void complete(String errorMessage) {
                        if (errorMessage.equals("OK")) { //download now
                            isOffline = true;
                            isDownloading = true;
                            // Starts the poll, which clears isDownloading once every item with
                            // content reports downloaded.
                            refreshHandler.postDelayed(downloadStateCheck, 6 * 1000);

                            //set offline status
                            Realm realm = Realm.getDefaultInstance();
                            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
                            realm.beginTransaction();
                            collection.setIsOffline(isOffline);
                            realm.commitTransaction();
                            TWXContentRepository.closeRealm(realm);

                            //redraw menu
                            invalidateOptionsMenu();

                            if (contentItems.size() > 0) {
                                //add images to the queue
                                TWXOfflineDownloadQueue.addImages(context, imageCountFinal);

                                //fetch the assets and covers for the content items, one by one
                                for (int i = 0; i < contentItems.size(); i++) {
                                    // The list holds only ids because the scan's realm is closed;
                                    // each item is read again in its own short-lived realm.
                                    Realm itemRealm = Realm.getDefaultInstance();
                                    TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItems.get(i), context, itemRealm);
                                    // Content and cover are checked again at confirm time, so only
                                    // what is still missing is requested.
                                    if (!contentItem.isDownloaded(context)) {
                                        TWXDownloadAPITask.reloadContentItem(contentItems.get(i), TWXDownloadManager.kDownloadTypeOffline, context, true);
                                    }
                                    if (!contentItem.getCoverImageUrl().equals(contentItem.getCoverImageUrlOffline())) {
                                        String coverUrl = contentItem.getCoverImageUrl();
                                        TWXPicassoKit.fetchImageForOffline(context, coverUrl, contentItems.get(i));
                                    }
                                    TWXContentRepository.closeRealm(itemRealm);
                                }
                            }
                        }
                    }
                });
            }
        }

        // Stores and applies the decided state only when it differs, then redraws the offline
        // button.
        if (isOffline != newOffline) { //changed
            isOffline = newOffline;
            Realm realm = Realm.getDefaultInstance();
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);
            realm.beginTransaction();
            collection.setIsOffline(isOffline);
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);

            //redraw menu
            this.invalidateOptionsMenu();
        }
    }

    /**
     * Silent counterpart of turning offline on, run after every server reload: no dialog and no
     * error. It skips when over the cache limit or when nothing is missing, and runs only with
     * network access.
     */
    private void checkOfflineAfterReload() {
        //start offline process when the data is kept offline and the network is reachable
        if ((isOffline || keepDataOffline) && TWXHttpKit.isReachable(context)) {
            long maxSize = TWXReaderSettings.maxCacheSize(context);
            long totalSize = TWXFileKit.fileSize(TWXContentRepository.localPath(context)) + TWXOfflineDownloadQueue.fileSize;

            long totalNewSize = 0;
            int imageCount = 0;
            ArrayList<String> contentItems = new ArrayList<>();
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    // Unlike the toggle, undownloaded items with a real content size of 0 are
                    // listed only when their cover differs, and add nothing to the size.
                    if ((!item.isDownloaded(context) && (item.getRealContentSize(context) > 0)) || !item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                        contentItems.add(item.getId());
                        if (!item.isDownloaded(context) && (item.getRealContentSize(context) > 0)) {
                            totalNewSize += item.getRealContentSize(context);
                        }
                        if (!item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                            imageCount++;
                        }
                    }
                }
            }
            TWXContentRepository.closeRealm(realm);

            //check to see if we have offline status and enough space to download
            totalSize += totalNewSize; //totalsize is size on disk (file + cache), plus this collection size to be downloaded
            final int imageCountFinal = imageCount;
            boolean handleDownloads = true;
            // Over the limit the downloads are skipped quietly, with no message, unlike
            // toggleOfflineOption.
            if (maxSize > 0 && totalSize > maxSize) {
                handleDownloads = false;
            }
            else if (contentItems.size() == 0) { //nothing to download
                handleDownloads = false;
            }

            if (handleDownloads) {
                //add images to the queue
                TWXOfflineDownloadQueue.addImages(context, imageCountFinal);

                //fetch the assets and covers for the content items, one by one
                for (int i = 0; i < contentItems.size(); i++) {
                    Realm itemRealm = Realm.getDefaultInstance();
                    TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItems.get(i), context, itemRealm);

                    if (!contentItem.isDownloaded(context) && contentItem.getRealContentSize(context) > 0) {
                        TWXDownloadAPITask.reloadContentItem(contentItems.get(i), TWXDownloadManager.kDownloadTypeOffline, context, true);
                    }
                    if (!contentItem.getCoverImageUrl().equals(contentItem.getCoverImageUrlOffline())) {
                        String coverUrl = contentItem.getCoverImageUrl();
                        TWXPicassoKit.fetchImageForOffline(context, coverUrl, contentItems.get(i));
                    }
                    TWXContentRepository.closeRealm(itemRealm);
                }
            }
        }
    }

    public boolean showDebugInfo() {
        return mustAddDebugInfo;
    }

    /**
     * Clears the project's next-reload date so fullReload cannot skip the server, then reloads
     * with showMessage and onCreate false, so only the loading menu button or the pull spinner
     * shows progress.
     */
    public void forceFullReload() {
        if (collectionProjectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
            if (project != null) {
                realm.beginTransaction();
                project.setNextFullReload(null, context);
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);
        }

        fullReload(false, false);
    }

    /**
     * Same as forceFullReload but with showMessage true, so the HUD shows unless pull-to-refresh
     * is spinning; dismissAction reaches this method by name through TWXClassKit.callMethod, so
     * renaming it breaks the menu's reload action.
     */
    public void forceFullReloadWithHUD() {
        if (collectionProjectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
            if (project != null) {
                realm.beginTransaction();
                project.setNextFullReload(null, context);
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);
        }

        fullReload(true, false);
    }

    /**
     * Reload is skipped when a next-reload date exists and it is still in the future or the
     * network is unreachable; then only local data is rebuilt. E.g. a date one hour ahead rebuilds
     * from the store; a past date with no network also rebuilds from the store; a null date always
     * calls the server.
     */
    private void fullReload(boolean showMessage, boolean onCreate) {
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
        // Captured before anything changes, so the creation HUD check below sees whether the
        // project had a date at all.
        Date nextFullReload = project.getNextFullReload();

        //check reload allowed
        if ((project.getNextFullReload() != null) && (TWXDateKit.twxIsInTheFuture(project.getNextFullReload()) || !TWXHttpKit.isReachable(context))) {
            TWXLogger.info("Collection doesn't need reload, next reload at " + project.getNextFullReload());
            TWXContentRepository.closeRealm(realm);

            this.reloadData();

        } else { //full reload project
            TWXContentRepository.closeRealm(realm);

            boolean progressShowed = false;
            // HUD rule: with the pull spinner running no HUD is shown even when showMessage is
            // true; on the first resume with no stored date the HUD is shown anyway; every other
            // case marks a background load.
            if ((!swipeContainer.isRefreshing() && showMessage) || (onCreate && nextFullReload == null)) {
                TWXProgressHUD.showMessage(translate(R.string.loading), this.context);
                progressShowed = true;
            } else {
                this.isLoadingBackground = true;
            }
            // Redraws the menu so the loading indicator replaces the menu or reload button during
            // a background reload.
            invalidateOptionsMenu();

            final boolean progressShowedFinal = progressShowed;
            TWXApplicationAPITask.reloadProject(collectionProjectId, context, new TWXCallbackCompletion() {
                @Override
                public void complete(final String errorMessage) {
                    // The completion may arrive off the main thread; all Realm, view and menu work
                    // is moved to the main thread.
                    Needle.onMainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            Realm realm = Realm.getDefaultInstance();
                            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);

                            // The next-reload date is written whether the reload failed or not.
                            if (project != null) {
                                realm.beginTransaction();
                                project.setNextFullReload(context);
                                realm.commitTransaction();
                            }
                            TWXContentRepository.closeRealm(realm);
                            // Stops the pull spinner in every case, then undoes whichever
                            // indicator was chosen before the reload.
                            swipeContainer.setRefreshing(false);

                            if (progressShowedFinal) {
                                TWXProgressHUD.dismiss();
                            } else {
                                isLoadingBackground = false;
                            }
                            invalidateOptionsMenu();
                            // The offline download check runs after every server reload,
                            // successful or not, before the page is rebuilt.
                            checkOfflineAfterReload();

                            // The browse page is rebuilt after a successful reload; on failure the
                            // error is shown and the current content stays, or on the first
                            // reload the stored content is shown.
                            if (errorMessage == null) {
                                reloadData();
                            } else {
                                TWXAlerter.showError(errorMessage, context);
                                if (onCreate) {
                                    reloadData();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Rebuilds the page from the local store: it re-reads the collection (by project root or by
     * id), refreshes the copied settings and rebuilds the hamburger menu. It then either redirects
     * when the open-as mode changed, or shows the paywall if needed, configures the collection
     * view and toggles the empty view. Each path dismisses the HUD.
     */
    private void reloadData() {
        if (!collectionValid) {
            TWXProgressHUD.dismiss();
        } else {
            TWXLogger.info("Reloading browse page: " + collectionId);

            TWXCollection collection;
            Realm realm = Realm.getDefaultInstance();
            if (isRootCollection) {
                // A root collection is looked up through its project, so the root the project
                // currently reports is shown even if collectionId pointed elsewhere.
                collection = TWXContentRepository.rootCollectionForProjectId(collectionProjectId, context, realm);
            } else {
                collection = TWXContentRepository.collectionById(collectionId, context, realm);
            }
            setPrivateSettingCollection(collection);
            useHamburgerMenu = collection.getProject().isUseHamburgerMenu();

            if (useHamburgerMenu) {

                hamburgerMenuWidth = collection.getProject().getHamburgerMenuWidth();
                int navBarBackgroundColor = TWXColorKit.parseColor(collection.getProject().getNavBarBackgroundColor());
                int navBarForegroundColor = TWXColorKit.parseColor(collection.getProject().getNavBarForegroundColor());
                int navBarTintColor = TWXColorKit.parseColor(collection.getProject().getNavBarTintColor());
                // always and never are plain aliases for true and false that label the boolean
                // arguments of configureActionBarBottom.
                boolean always = true;
                boolean never = false;

                boolean onReviewDebug = never;
                // Reviewer app type or debug mode turns on the two review/debug arguments of the
                // bottom bar.
                if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer || TWXDebugKit.isDebugMode()) {
                    onReviewDebug = always;
                }

                twxMenuView = new TWXMenuView(this, "browse", hamburgerMenuWidth);
                String hamburgerCollection = TWXContentRepository.getHamburgerCollection(collectionProjectId);
                if (hamburgerCollection != null) {
                    // The menu is bound to the project's hamburger collection only when the
                    // repository returns one.
                    twxMenuView.configureWithCollection(hamburgerCollection);
                }

                twxMenuView.configureActionBarBottom(navBarBackgroundColor, navBarForegroundColor, navBarTintColor, always, never, isOffline, onReviewDebug, onReviewDebug, mustAddDebugInfo, never);
            }
            TWXContentRepository.closeRealm(realm);

            if (useHamburgerMenu) {
                // E.g. a width of 280 on a density 2.0 device gives 560 pixels, used both for the
                // drawer width and for the menu view inside it.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (hamburgerMenuWidth * TWXDeviceKit.getDensity(this)), RelativeLayout.LayoutParams.MATCH_PARENT);

                //update the menu width
                DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) hamburgerContainer.getLayoutParams();
                drawerParams.width = (int) (hamburgerMenuWidth * TWXDeviceKit.getDensity(this));
                hamburgerContainer.setLayoutParams(drawerParams);
                // Removes the previous menu view first, so repeated reloads leave one menu in the
                // drawer.
                hamburgerContainer.removeAllViews();
                hamburgerContainer.addView(twxMenuView, params);
            }
            setBarTitle(collectionTitle);
            configureWithProjectId(collectionProjectId, showBackButton);
            // Binds the empty view to the collection so its text and refresh action refer to it.
            emptyView.configureWithCollection(collectionId, context);

            //check the "Open Collection As" logic
            if (!collectionOpenCollectionAs.equals(collectionPreviousOpenCollectionAs)) { //something has changed
                //update the value
                realm = Realm.getDefaultInstance();
                TWXCollection storedCollection = TWXContentRepository.collectionById(collectionId, context, realm);
                realm.beginTransaction();
                storedCollection.setPreviousOpenCollectionAs(collectionOpenCollectionAs);
                realm.commitTransaction();
                TWXContentRepository.closeRealm(realm);

                //cleanup the progress bar
                TWXProgressHUD.dismiss();

                //redirect
                TWXNavigator.navigateToViewControllerForCollection(collectionId, null, this, collectionOpenCollectionAs, true, 0);
                // Finishes this page after the redirect, so back does not return to the outdated
                // browse view.
                finish();

            } else { //continue showing browse page

                //check if payment is needed
                if (!collectionPurchased) {
                    //show pay wall
                    swipeContainer.setEnabled(false);
                    // An unpurchased collection disables pull-to-refresh while the paywall is
                    // shown; onActivityResult enables it again for OK, root, JUSTCLOSE and
                    // settings results.
                    TWXNavigator.navigateToPayWall("collection", collectionId, collectionTitle, false, false, false, null, this);

                } else if (collectionRequiresEntitlements && !collectionProjectHasEntitlementsToken) {
                    // Purchased but requiring entitlements without a project token: the same
                    // paywall, but pull-to-refresh stays enabled.
                    TWXNavigator.navigateToPayWall("collection", collectionId, collectionTitle, false, false, false, null, this);
                }

                //configure the collection
                collectionView.configureWithCollection(collectionId, this);

                //show empty view if needed
                realm = Realm.getDefaultInstance();
                // The number of browse items decides the empty view; e.g. 0 items makes
                // showEmptyViewIfNeeded show the "nothing here" view with its refresh button.
                int size = TWXContentRepository.allBrowseContentItemsForCollectionId(collectionId, context, realm).size();
                TWXContentRepository.closeRealm(realm);
                this.showEmptyViewIfNeeded(size, emptyView);

                //finished
                TWXProgressHUD.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; any other result code leaves the page as it is.
        super.onActivityResult(requestCode, resultCode, data);

        //Check if it is a fully successful request
        if (resultCode == RESULT_OK) {

            if (requestCode == TWXActivityKit.kPaywallRequestCode) { //calling paywall is done
                String message = data.getStringExtra("message");
                // For the root collection every paywall message takes this path, so FINISH and
                // JUSTCLOSE never close or leave the root page. fromActivityResult stops the
                // following onResume from reloading a second time.
                if (message.equalsIgnoreCase("OK") || isRootCollection) { //OK = user package is valid now, thus try to open the page again
                    fromActivityResult = true;
                    swipeContainer.setEnabled(true);
                    configureWithProjectId(collectionProjectId, showBackButton);
                    forceFullReloadWithHUD();

                } else if (message.equals("FINISH")) { //FINISH = close this page
                    // FINISH closes this browse page.
                    finish();

                } else if (message.equals("JUSTCLOSE")) {
                    swipeContainer.setEnabled(true);

                }

            } else if (requestCode == TWXActivityKit.kEntitlementsRequestCode) {
                // Entitlement results always trigger a reload with HUD, and the next onResume
                // skips its own reload.
                fromActivityResult = true;
                forceFullReloadWithHUD();

            } else if (requestCode == TWXActivityKit.kSettingsRequestCode) {
                fromActivityResult = true;
                // Returning from settings enables pull-to-refresh again, reconfigures the bar and
                // reloads without HUD.
                swipeContainer.setEnabled(true);
                configureWithProjectId(collectionProjectId, showBackButton);
                forceFullReload();

            } else if (requestCode == TWXActivityKit.kNavigationStackCode && !isRootCollection) {
                if (data.hasExtra("stack")) {
                    // The stack count says how many pages still have to close: e.g. "3" finishes
                    // this page and passes "2" to the one below, while "1" leaves this page open.
                    // The root collection never takes part.
                    int stack = Integer.parseInt(data.getStringExtra("stack"));
                    if (stack > 1) {
                        stack--;
                        Intent returnIntent = getIntent();
                        returnIntent.putExtra("stack", Integer.toString(stack));
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Ignores items that are not highlightable and closes an open drawer first. Weblinks are
     * handled by scheme: paywall, restore purchases (nothing), page links, or general URLs. Other
     * items open at page 0 in this collection. Errors while parsing a link are shown to the user;
     * any other exception is only logged.
     */
    public void contentItemClicked(TWXContentItemPojo contentItem) {
        try {
            if (contentItem.isHighlightable()) {

                if (drawerOpen) {
                    drawerLayout.closeDrawers();
                }

                if (contentItem.getContentType().equals("weblink")) {
                    try {
                        Uri linkUri = Uri.parse(contentItem.getContentData());

                        if (linkUri.getScheme().equalsIgnoreCase("tp-paywall") && linkUri.getHost().equalsIgnoreCase("show")) {
                            swipeContainer.setEnabled(false);
                            TWXNavigator.navigateToPayWall("collection", collectionId, collectionTitle, true, false, false, null, this);

                        } else if (linkUri.getScheme().equalsIgnoreCase("tp-restore-purchases")) {
                            //nothing, browse collections can't do anything

                        } else if (linkUri.getScheme().equalsIgnoreCase("tp-pagelink") || linkUri.getScheme().equalsIgnoreCase("navto")) {
                            int page = 0;
                            try {
                                if (linkUri.getScheme().equalsIgnoreCase("tp-pagelink")) {
                                    String path = TWXString.trimStringByString(linkUri.getPath(), "/");
                                    page = Integer.valueOf(path);
                                    page--; //content items count from 0

                                } else if (linkUri.getScheme().equalsIgnoreCase("navto")) {
                                    String fragment = TWXString.trimStringByString(linkUri.getFragment(), "#");
                                    page = Integer.valueOf(fragment);
                                }
                            } catch (Exception ex) {
                                //do nothing, handle as page 0
                            }

                            //look up the content item by name
                            Realm realm = Realm.getDefaultInstance();
                            String openId = null;
                            String openProjectId = null;
                            String openCollectionId = null;
                            boolean ok = false;
                            // Looks the item up by the host name through the repository; the id,
                            // project and collection are read before the realm is closed.
                            TWXContentItem namedItem = TWXContentRepository.contentItemByNamed(linkUri.getHost(), context, realm);
                            if (namedItem != null) {
                                ok = true;
                                openId = namedItem.getId();
                                openProjectId = namedItem.getProjectId();
                                openCollectionId = namedItem.getCollectionId();
                            }
                            TWXContentRepository.closeRealm(realm);

                            if (ok) {
                                // Opens the named item in its own collection and project, at the
                                // computed page.
                                TWXNavigator.navigateToContentItem(openId, openCollectionId, openProjectId, page, this.context);
                            } else {
                                String errorMessage = "Content item with name \"" + linkUri.getHost() + "\" doesn't exist in this collection";
                                TWXAlerter.showError(errorMessage, context);
                            }

                        } else { //default, try normal url browsing
                            // Any other scheme goes to onLoadUrl with the raw content data; a
                            // false return shows the unsupported-URL error with the parsed link.
                            if (!TWXNavigator.onLoadUrl(contentItem.getContentData(), collectionProjectId, collectionTitle, this)) {
                                TWXAlerter.showError(translate(R.string.error_unsupported_url) + ": " + linkUri.toString(), context);
                            }
                        }

                    } catch (Exception e) {
                        TWXAlerter.showError(e.toString(), context);
                    }

                } else {
                    // Ordinary items open at the first page within this collection and project.
                    TWXNavigator.navigateToContentItem(contentItem.getId(), this.collectionId, this.collectionProjectId, 0, this.context);
                }

            }
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    /**
     * Handles actions from the hamburger menu view; the drawer is closed before every action.
     * "reload" calls forceFullReloadWithHUD by its name through reflection, so that method name
     * must not change. Unknown actions only close the drawer.
     */
    public void dismissAction(String action, String value) {
        drawerLayout.closeDrawers();

        if (action.equals("settings")) {
            //Open project settings
            TWXNavigator.navigateToSettingsForProject(collectionProjectId, this);

        } else if (action.equals("offline")) {
            // Menu offline action uses the same sizing and dialog logic as the action bar button.
            toggleOfflineOption();

        } else if (action.equals("reload")) {
            //Reload
            TWXClassKit.callMethod(this, "forceFullReloadWithHUD");

        } else if (action.equals("debug")) {
            //Toggle debugging
            toggleDebugOption();

        } else if (action.equals("contentItem")) {
            //Open content item by id
            Realm realm = Realm.getDefaultInstance();
            // Builds the pojo while the realm is still open, then passes it to contentItemClicked
            // after closing the realm.
            final TWXContentItem contentItem = TWXContentRepository.contentItemById(value, this, realm);
            final TWXContentItemPojo contentItemObj = TWXRealmPojoAdapter.getPojoObjectFromContentItem(contentItem);
            TWXContentRepository.closeRealm(realm);
            contentItemClicked(contentItemObj);

        }
    }

    //----------------------------------------------------------------------------------------------
    // Support for full size html5 video
    //----------------------------------------------------------------------------------------------

    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView wv) {

        //Support rotation on video
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        //Hide navigation bar to set fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //hide actionbar
        if (getSupportActionBar().isShowing()) {
            // Records that the bar was visible before hiding it, so hideCustomView shows it again.
            actionBarShowing = true;
            getSupportActionBar().hide();
        } else if (mCustomView == null) {
            // Bar already hidden and no video open: hideCustomView will leave it hidden.
            actionBarShowing = false;
        }

        // The web view is stored even when the request is rejected below.
        mCustomWebview = wv;

        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            // A second request while a video is shown is ended at once through its callback, and
            // the first video stays.
            callback.onCustomViewHidden();
            return;
        }

        mCustomView = view;
        // The web view is hidden while its video fills the overlay container above the collection
        // view.
        mCustomWebview.setVisibility(View.GONE);
        mCustomViewContainer.addView(view);
        mCustomViewCallback = callback;
        fullScreenWebview = true;
    }

    /**
     * Reverses showCustomView: reconfigures and, if it was visible, shows the action bar, and
     * leaves full screen. When a video is open it restores the web view, removes the video, tells
     * the web view through the stored callback and clears the full-screen state. With no video
     * open only the bar and window steps run.
     */
    public void hideCustomView() {
        // Restore action bar configuration
        this.configureWithProjectId(this.collectionProjectId, showBackButton);

        //Disable fullscreen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Show action bar
        if (actionBarShowing) {
            getSupportActionBar().show();
        }

        if (mCustomView != null) {
            mCustomWebview.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            fullScreenWebview = false;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Trigger back to cause the exit
    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back first closes a full size video, and only that.
        if (fullScreenWebview) { //first close full screen
            // Back only closes the full-screen video here and does not leave the page.
            hideCustomView();
            return;

        } else if ((TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypePlain) && this.isRootCollection) { //exit the app from the root collection
            // On the root collection of a plain app, back sends the task to the background, then
            // kills the process and exits, so super.onBackPressed is never reached.
            moveTaskToBack(true);
            Process.killProcess(Process.myPid());
            System.exit(0);
            return;
        }
        super.onBackPressed();
    }
}
