/*
 * Shows the detail content items of one collection as swipeable pages, with a table-of-contents
 * list, an optional side drawer menu, action-bar buttons and full-screen web video. onCreate
 * copies the collection's settings from Realm into fields and builds the views. It then runs
 * fullReload for a root collection opened as detail, or reloadData otherwise; reloadData loads
 * items and tocItems and feeds the pager and TOC. Swipes (onPageScrolled) and direct jumps
 * (scrollToArticle) both update currentIndex, call configureForCurrentItem, log analytics and
 * prefetch the next two items. Offline state lives in isOffline and isDownloading, is written back
 * to the collection record, and is polled every 6000 ms until onStop.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.kits.TWXTimerKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;
import com.allalin.twixlreader.views.TOC.TWXTOCMenuAdapter;
import com.allalin.twixlreader.views.TOC.TWXTOCMenuItem;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.detail.TWXDetailPage;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.TWXDetailPageDelegate;
import com.allalin.twixlreader.views.detail.TWXDetailScrollView;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;
import com.allalin.twixlreader.views.menu.TWXMenuView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import needle.Needle;

/**
 * Acts as its own listener for pager page changes, TOC selections, drawer events and page-delegate
 * requests. It also observes the shared TWXObservableObject, whose notifications update passes to
 * the pager on the main thread.
 */
public final class TWXDetailCollectionActivity extends TWXBaseActivity
        implements TWXTOCMenuAdapter.MenuItemSelectedListener, ViewPager.OnPageChangeListener, Observer,
        TWXDetailPageDelegate, DrawerLayout.DrawerListener {

    //  configuration
    public static boolean fromFullScreen = false;
    /**
     * Set by showCustomView before it hides the action bar, so that hideCustomView shows the bar
     * again only when it was visible before full-screen video started.
     */
    private boolean actionBarShowing;
    //  private
    private Activity context;
    //  collection
    private String collectionId;
    /**
     * Compared with collectionPreviousOpenCollectionAs in reloadData. When the two differ, the new
     * value is stored as the previous one and the activity hands over to the screen for that mode
     * and finishes. The value detail also gates the paywall, the settings button and the
     * back-press rule.
     */
    private String collectionOpenCollectionAs;
    private String collectionPreviousOpenCollectionAs;
    /**
     * These collection and project flags are refreshed by setPrivateSettingCollection on every
     * reload, so menu building and the paywall check always read the values of the last load.
     */
    private boolean collectionProjectAllowSocialSharing;
    private boolean collectionProjectHasEntitlementsToken;
    private String collectionProjectId;
    private boolean collectionPurchased;
    private boolean collectionRequiresEntitlements;
    private boolean collectionStyleAllowSwipingInDetailView;
    private String collectionTitle;
    /**
     * Chooses fullReload at startup and makes reloadData read the project's root collection
     * instead of looking up collectionId. It also changes how paywall results, stack results and
     * back presses are handled.
     */
    private boolean isRootCollection;
    private String contentItemId;
    /**
     * Item to show after the next reload. onCreate sets it only when the intent's contentItemId
     * resolves to a stored item, and configureForCurrentItem overwrites it with the page on
     * screen. reloadData falls back to the first item when it is still null.
     */
    private String initialContentItemId;
    /**
     * Detail pages in pager order, so an index here is a pager position. It is replaced on each
     * reloadData and used by every scroll, prefetch and current-item lookup.
     */
    ArrayList<TWXContentItemPojo> items;
    /**
     * Entries for the TOC list, loaded separately from items. The TOC button and list entries are
     * offered only when it holds more than one entry.
     */
    ArrayList<TWXContentItemPojo> tocItems;
    //  components
    private TWXDetailScrollView twxDetailScrollView;
    /**
     * Made visible by showEmptyViewIfNeeded when the collection has no detail items; its button
     * runs forceFullReload.
     */
    private TWXErrorWithButtonView emptyView;
    /**
     * TOC list laid over the pager's right edge. It is hidden after an item is chosen, when the
     * navigation tools are hidden, and by back presses in non-plain apps.
     */
    private RecyclerView menuListview;
    //  webviews
    private View mCustomView;
    /**
     * Full-screen video state: the container placed above the pager, the callback to notify on
     * leaving, and the web view hidden meanwhile. A non-null mCustomView marks an active
     * full-screen view.
     */
    private RelativeLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private WebView mCustomWebview;

    //  variables
    private TWXTOCMenuAdapter tocMenuAdapter;
    private DrawerLayout drawerLayout;
    private RelativeLayout hamburgerContainer;
    /**
     * Index in items of the page treated as current. onPageScrolled changes it only when a swipe
     * settles on another page, and scrollToArticle sets it before moving the pager.
     */
    private int currentIndex = 0;
    /**
     * These make sure each neighbour of the settled page is pre-rendered at most once while
     * dragging; both are cleared when a new page settles.
     */
    private boolean leftItemRendered = false;
    private boolean rightItemRendered = false;
    /**
     * Cleared only by a showBackButton extra equal to N, and passed to every
     * configureWithProjectId call.
     */
    private boolean showBackButton = true;
    /**
     * Page within the opened item to start at, taken from the pageNumber extra (0 when absent) and
     * passed to the pager on every reloadData.
     */
    private int startupPageNumber = 0;

    //  hamburger menu
    private boolean useHamburgerMenu = false;
    /**
     * Drawer menu built by reloadData when the project uses a hamburger menu, and built anew on
     * each reload.
     */
    private TWXMenuView twxMenuView;
    /**
     * Drawer width in density-independent units; reloadData multiplies it by the screen density to
     * get pixels.
     */
    private float hamburgerMenuWidth;

    //  offline
    private boolean isOffline = false;
    /**
     * True while offline mode is on and at least one item with content still lacks its download.
     * It decides between the download button and the offline toggle and keeps the polling going.
     */
    private boolean isDownloading = false;
    /**
     * When the project keeps all data offline, the offline toggle is not offered at all.
     */
    private boolean keepDataOffline = false;
    /**
     * Project permission to download the collection; without it the offline toggle is not offered.
     */
    private boolean allowCollectionDownload = false;
    /**
     * Polling step run through refreshHandler. Each run of checkDownloadingState reschedules it,
     * so removing it from the handler ends the loop.
     */
    private Runnable downloadStateCheck;
    /**
     * Created together with the activity, so the handler is bound to the main thread's looper and
     * the posted check runs on the UI thread.
     */
    private Handler refreshHandler = new Handler();

    /**
     * Kept in step by onDrawerOpened and onDrawerClosed. The hamburger button and item clicks use
     * it to decide whether to close or open the drawer.
     */
    private boolean drawerOpen = false;

    /**
     * True while a full-screen video view is shown; back then leaves full screen instead of the
     * activity.
     */
    private boolean fullScreenWebview = false;

    //  lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar overlays the pages. Window features must be requested before any content
        // is attached, so this comes before super.onCreate.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // Starts a timer whose elapsed time is logged by printElapsed at the end of onCreate.
        TWXTimerKit.startTimer();
        context = this;
        setContentView(R.layout.activity_detail);
        Intent myIntent = getIntent(); // gets the previously created intent
        // setPrivateSettingCollection later overwrites this with the id of the collection actually
        // loaded.
        collectionId = myIntent.getStringExtra("collectionId");
        contentItemId = myIntent.getStringExtra("contentItemId");
        startupPageNumber = myIntent.getIntExtra("pageNumber", 0);
        // Only an extra equal to N hides the back button; a missing extra or any other value keeps
        // it.
        if (myIntent.hasExtra("showBackButton") && myIntent.getStringExtra("showBackButton").equals("N"))
            showBackButton = false;

        //  setup (is) offline state
        Realm realm = Realm.getDefaultInstance();
        // One Realm instance serves every read until the closeRealm call below. The collection
        // flags, style values and initial item id are copied into fields before it is closed.
        TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
        isOffline = collection.isOffline();
        // Example: an offline collection with three items, one of which has content but is not
        // downloaded, gives isDownloading true. If all three are downloaded or have no content, it
        // stays false.
        if (isOffline) {
            //  check if anything is being downloaded for this collection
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

        //  setup private settings for this collection
        setPrivateSettingCollection(collection);

        //  populate settings
        if (collection.getProject() != null) {
            // Stays false when the collection has no project, which leaves the offline toggle
            // depending only on allowCollectionDownload.
            keepDataOffline = collection.getProject().getKeepAllDataOffline();
        }
        // Without a collection style these stay false or null and the style block below is
        // skipped. onResetSwiping then turns swiping off, because its flag is false.
        boolean collectionStyleAvailable = false;
        String collectionStyleBackgroundColor = null;
        collectionStyleAllowSwipingInDetailView = false;
        boolean collectionStyleShowScrollbars = false;
        if (collection.getCollectionStyle() != null) {
            collectionStyleAvailable = true;
            collectionStyleBackgroundColor = collection.getCollectionStyle().getBackgroundColor();
            collectionStyleAllowSwipingInDetailView = collection.getCollectionStyle().getAllowSwipingInDetailView();
            collectionStyleShowScrollbars = collection.getCollectionStyle().getShowScrollbars();
        }

        //  setup initial content item
        if (!TextUtils.isEmpty(contentItemId)) {
            // A contentItemId that matches no stored item leaves initialContentItemId null, so
            // reloadData starts at the first item.
            TWXContentItem initialContentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
            if (initialContentItem != null) {
                initialContentItemId = initialContentItem.getId();
            }
        }
        TWXContentRepository.closeRealm(realm);

        //  set the title
        setBarTitle(collectionTitle);

        //  configure actionbar
        configureWithProjectId(collectionProjectId, showBackButton);

        //  setup hamburger menu view
        drawerLayout = (DrawerLayout) findViewById(R.id.menuDrawerLayout);
        // The activity listens to the drawer so that drawerOpen tracks its state.
        drawerLayout.addDrawerListener(this);
        hamburgerContainer = (RelativeLayout) findViewById(R.id.hamburgerContainer);

        // Children of content_frame stack in the order they are added: the pager and TOC container
        // first, then the full-screen video container above it, then the empty view on top.
        FrameLayout containerFrame = (FrameLayout) findViewById(R.id.content_frame);

        RelativeLayout container = new RelativeLayout(this);
        mCustomViewContainer = new RelativeLayout(this);

        containerFrame.addView(container);
        containerFrame.addView(mCustomViewContainer);

        //  configure components
        twxDetailScrollView = new TWXDetailScrollView(context, contentItemId);
        // The pager is filled with fragments through the support fragment manager in reloadData,
        // which needs the pager to carry a view id.
        twxDetailScrollView.setId(R.id.my_viewpager);
        // Registering the activity routes swipes to onPageScrolled and onPageSelected. Page
        // requests such as links, TOC and share reach the delegate methods below.
        twxDetailScrollView.addOnPageChangeListener(this);
        twxDetailScrollView.setPageDelegate(this);

        //  apply collection styles
        if (collectionStyleAvailable) {
            twxDetailScrollView.setBackgroundColor(TWXColorKit.parseColor(collectionStyleBackgroundColor));
            twxDetailScrollView.setPagingEnabled(collectionStyleAllowSwipingInDetailView);
            twxDetailScrollView.setDefaultPagingEnabled(collectionStyleAllowSwipingInDetailView);
            twxDetailScrollView.setHorizontalScrollBarEnabled(collectionStyleShowScrollbars);
        }
        twxDetailScrollView.setVerticalScrollBarEnabled(false);

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        twxDetailScrollView.setLayoutParams(lParams);
        container.addView(twxDetailScrollView);

        //  add empty view
        emptyView = new TWXErrorWithButtonView(this, R.string.error_view_nothing_here, R.string.error_view_no_articles_in_collection, R.string.error_view_refresh, new TWXCallback() {
            // The empty view's button clears the stored next-reload time before reloading, so
            // fullReload's time check cannot skip the server request.
            @Override
            public void callback() {
                //  try reloading
                forceFullReload();
            }
        });
        // Stays invisible until reloadData decides whether the collection is empty.
        emptyView.setVisibility(View.INVISIBLE);
        containerFrame.addView(emptyView);

        //  load if this is the root/first collection
        if (isRootCollection && collectionOpenCollectionAs.equals("detail")) {
            // Passing onCreate as true shows the HUD when no next-reload time is stored yet. A
            // failed server reload still falls back to showing stored data.
            fullReload(false, true);
        } else {
            // Other collections show what is already stored, without contacting the server.
            reloadData();
        }

        //  add toc menu listview
        menuListview = new RecyclerView(context);
        // Tablets get 380 units scaled by TWXPixelKit, while phones use the full width. The list
        // sits below the action bar at the right edge and starts hidden.
        int width = TWXPixelKit.scaledPixel(380, context);
        if (TWXDeviceKit.isPhone(context)) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        TWXPixelKit.setScaledMargins(listViewParams, 0, TWXDeviceKit.getActionBarHeight(context), 0, 0, context);
        listViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuListview.setVisibility(View.INVISIBLE);
        menuListview.setLayoutParams(listViewParams);
        menuListview.setLayoutManager(new LinearLayoutManager(this));
        menuListview.setItemAnimator(new DefaultItemAnimator());
        // The adapter exists only from here on. reloadData above ran while it was null, so its own
        // setMenuItems call was skipped on that first pass.
        tocMenuAdapter = new TWXTOCMenuAdapter(this);
        menuListview.setAdapter(tocMenuAdapter);
        menuListview.setBackgroundColor(Color.WHITE);
        container.addView(menuListview);
        // Fills the TOC from the tocItems reloadData just loaded. If fullReload is still waiting
        // on the server, tocItems is null and the list starts empty until the reload completes.
        tocMenuAdapter.setMenuItems(getMenuItems(), this);
        // Paired with deleteObserver in onStop; onResume adds it again.
        TWXObservableObject.getInstance().addObserver(this);

        //  log to analytics
        TWXAnalytics.sharedAnalytics(context).startSessionForProjectId(collectionProjectId);
        // A second Realm instance is opened only to read the project's entitlement token for the
        // collection-view analytics event.
        realm = Realm.getDefaultInstance();
        String entitlementToken = TWXContentRepository.projectById(collectionProjectId, context, realm).getEntitlementToken();
        TWXContentRepository.closeRealm(realm);
        TWXAnalytics.sharedAnalytics(context).trackCollectionIdView(collectionId, TWXAppConstants.kCollectionViewModeDetail, entitlementToken);
        TWXTimerKit.printElapsed("Detail collection view startup", context);

        // Wrapping the check in one Runnable instance lets the same object be posted repeatedly
        // and later removed from refreshHandler.
        downloadStateCheck = new Runnable() {
            @Override
            public void run() {
                checkDownloadingState();
            }
        };
        if (isOffline && isDownloading) {
            // Polling starts 6000 ms after startup only when a download is already under way for
            // this offline collection.
            refreshHandler.postDelayed(downloadStateCheck, 6000);
        }
    }

    //  private methods
    private void setPrivateSettingCollection(TWXCollection collection) {
        // Called from onCreate and from every reloadData. For a root collection, reloadData passes
        // the project's root collection, so collectionId is replaced by that collection's id here.
        // onCreate calls it before setting the title and action bar, which read collectionTitle
        // and collectionProjectId.
        collectionId = collection.getId();
        isRootCollection = collection.isRoot();
        collectionTitle = collection.getTitle();
        collectionProjectId = collection.getProjectId();
        // Without a project, the sharing and download flags keep the values they already had.
        if (collection.getProject() != null) {
            collectionProjectAllowSocialSharing = collection.getProject().getAllowSocialSharing();
            allowCollectionDownload = collection.getProject().allowCollectionDownload();
        }
        collectionOpenCollectionAs = collection.getOpenCollectionAs();
        collectionPreviousOpenCollectionAs = collection.getPreviousOpenCollectionAs();
        // Purchase state is read with this activity's context; reloadData opens the paywall when
        // it is false.
        collectionPurchased = collection.isPurchased(context);
        collectionRequiresEntitlements = collection.isRequiresEntitlements();
        collectionProjectHasEntitlementsToken = collection.getProject().hasEntitlementToken();
    }

    /**
     * Rescans the collection on each poll: isDownloading is cleared, then set again if any item
     * with content is still not downloaded. Example: once the last pending item finishes, the scan
     * finds none and isDownloading turns false. The rebuilt menu then swaps the download button
     * for the offline toggle.
     */
    private void checkDownloadingState() {
        if (isOffline && isDownloading) {
            //  check if anything is being downloaded for this collection
            isDownloading = false;
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    if (item.isHasContent() && !item.isDownloaded(context)) {
                        isDownloading = true;
                    }
                }
            }
            TWXContentRepository.closeRealm(realm);
        }

        //  repost the check while offline or downloading
        if (isOffline || isDownloading) {
            // The check keeps rescheduling while offline mode is on, even after downloads finish.
            // It stops only when both flags are false or onStop removes it.
            refreshHandler.postDelayed(downloadStateCheck, 6000);
        }
        // Rebuilds the action bar so the download or offline button matches the new state.
        this.invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // java.util.Observable ignores an observer that is already registered, so this call
        // together with the one in onCreate leaves a single registration.
        TWXObservableObject.getInstance().addObserver(this);

        TWXAnalytics.sharedAnalytics(this).startSessionForProjectId(collectionProjectId);
        configureWithProjectId(collectionProjectId, showBackButton);
        // fromFullScreen is a static flag read once here and passed on to startAutoPlay of an
        // article page. It is then cleared so that later resumes start normally.
        configureForCurrentItem(fromFullScreen);
        fromFullScreen = false;

        //  start timer again
        if (isOffline || isDownloading) {
            // Restarts the polling that onStop removed.
            refreshHandler.postDelayed(downloadStateCheck, 6000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with the addObserver calls in onCreate and onResume.
        TWXObservableObject.getInstance().deleteObserver(this);

        //  stop timer
        refreshHandler.removeCallbacks(downloadStateCheck);
    }

    //  TOC
    @Override
    public void menuItemSelected(String title, String contentItemId) {
        // Setting the adapter's initial id lets a page fragment that does not exist yet open on
        // the chosen item. moveToContentItem then scrolls there, or opens the item in its own
        // collection when it belongs elsewhere.
        twxDetailScrollView.adapter.initialContentItemId = contentItemId;
        moveToContentItem(contentItemId, 0);
        menuListview.setVisibility(View.INVISIBLE);
    }

    //  hamburger menu
    @Override
    public void onDrawerClosed(View drawerView) {
        drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerOpen = true;
    }

    /**
     * Intermediate drawer states are not needed; only open and closed are tracked.
     */
    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    //  actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With a hamburger menu, the bar holds offline, share, and then either a loading indicator
        // or the TOC and menu buttons; reload and settings are left out. Without it, the bar holds
        // loading or reload, then offline, share, TOC and, for a plain app's root collection in
        // detail mode, settings.
        if (useHamburgerMenu) {
            //  OFFLINE
            if (!keepDataOffline && allowCollectionDownload) {
                // While offline mode is downloading, the bar shows the download button instead of
                // the offline toggle; otherwise the toggle reflects isOffline.
                if (isOffline && isDownloading) {
                    installDownloadButton(menu, collectionProjectId);
                } else {
                    installOfflineButton(menu, collectionProjectId, isOffline);
                }
            }
            //  SHARE
            if (getCurrentContentItem() != null && !TextUtils.isEmpty(getCurrentContentItem().getArticleUrl())) {
                // Share is offered only when the page on screen has an article URL.
                installShareButton(menu, collectionProjectId, collectionProjectAllowSocialSharing);
            }
            // isLoadingBackground is set by fullReload while a background reload runs and cleared
            // in its completion callback.
            if (isLoadingBackground) {
                //  loading
                installLoadingButton(menu, null);
            } else {
                //  TOC
                if (tocItems != null && tocItems.size() > 1) {
                    // The TOC button needs more than one TOC entry, the same rule getMenuItems
                    // uses.
                    installTocButton(menu, collectionId, collectionProjectId);
                }
                //  HAMBURGER MENU
                installMenuButton(menu, collectionProjectId);
            }
        } else {
            if (isLoadingBackground) {
                //  loading
                installLoadingButton(menu, null);
            } else {
                //  RELOAD
                installReloadButton(menu, collectionProjectId);
            }
            //  OFFLINE
            if (!keepDataOffline && allowCollectionDownload) {
                if (isOffline && isDownloading) {
                    installDownloadButton(menu, collectionProjectId);
                } else {
                    installOfflineButton(menu, collectionProjectId, isOffline);
                }
            }
            //  SHARE
            if (getCurrentContentItem() != null && !TextUtils.isEmpty(getCurrentContentItem().getArticleUrl())) {
                installShareButton(menu, collectionProjectId, collectionProjectAllowSocialSharing);
            }
            //  TOC
            if (tocItems != null && tocItems.size() > 1) {
                installTocButton(menu, collectionId, collectionProjectId);
            }

            //  SETTINGS
            if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypePlain &&
                    isRootCollection && collectionOpenCollectionAs.equalsIgnoreCase("detail")) {
                // Covers the same case in which onBackPressed ignores back.
                installSettingsButton(menu, collectionProjectId);
            }
        }

        // Returning true makes the built menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //  first, check if we can handle the item click
        if (item.getItemId() == TWXActivityKit.kHamburgerMenuId) {
            // The drawer is attached at the END edge and is toggled there using the drawerOpen
            // flag.
            if (drawerOpen) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }
            return true;
        } else if (item.getItemId() == TWXActivityKit.kOfflineMenuId) {
            //  offline
            toggleOfflineOption();
            return true;
        } else {
            //  then pass it to the parent
            TWXContentItemPojo contentItem = getCurrentContentItem();
            // Every other item goes to TWXActivityKit with the current page's id, or null when no
            // page is current.
            try {
                if (contentItem != null) {
                    String contentItemId = contentItem.getId();
                    return TWXActivityKit.onOptionsItemSelected(this, item, collectionProjectId, contentItemId);
                } else {
                    return TWXActivityKit.onOptionsItemSelected(this, item, collectionProjectId, null);
                }
            } catch (Exception ex) {
                // A failure is logged and the click is reported as unhandled.
                TWXLogger.error(ex);
            }
        }
        return false; // to let others handle the click further
    }

    /**
     * Switches the collection between online and offline. newOffline holds the state to apply at
     * the end. In the branches that open a dialog it is set to the current isOffline, so the
     * closing block changes nothing and the dialog's OK callback writes the new state itself.
     */
    private void toggleOfflineOption() {
        boolean newOffline;
        if (isOffline) {
            //  warn for deleting
            long totalNewSize = 0;
            // The total disk use of all items decides whether a delete confirmation is needed.
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    totalNewSize += item.getDiskUsage();
                }
            }
            TWXContentRepository.closeRealm(realm);
            // With nothing stored the collection goes online straight away, without a dialog.
            if (totalNewSize == 0) {
                //  nothing is downloaded, so don't show a dialog
                newOffline = false;
            } else {
                newOffline = isOffline;
                // Example: with 35 MB stored, the dialog names that readable size. On OK the
                // stored data is cleared and offline turns off; on cancel nothing changes.
                TWXAlerter.showOkCancel(getResources().getString(R.string.offline_dialog_delete_title), getResources().getString(R.string.offline_dialog_delete_text, TWXDiskUsageKit.readableFileSize(totalNewSize)), context, getResources().getString(R.string.offline_button_delete), getResources().getString(R.string.offline_button_cancel), new TWXCallbackCompletion() {
                    @Override
                    public void complete(String message) {
                        if (message.equals("OK")) {
                            //  delete offline data
                            Realm realm = Realm.getDefaultInstance();
                            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
                            if (items.size() > 0) {
                                for (int i = 0; i < items.size(); i++) {
                                    TWXContentItem item = items.get(i);
                                    // Only items with recorded disk use are touched. Files are
                                    // cleared only when mayBeDeleted allows it, but the recorded
                                    // disk use is reset to 0 either way, so the item no longer
                                    // counts as stored.
                                    if (item.getDiskUsage() > 0) {
                                        if (item.mayBeDeleted(context)) {
                                            item.clearDiskCache(context);
                                        }
                                        realm.beginTransaction();
                                        item.setDiskUsage(0);
                                        realm.commitTransaction();
                                    }
                                }
                            }
                            // Both flags drop together, so the menu shows the plain offline toggle
                            // and the next poll stops.
                            isOffline = false;
                            isDownloading = false;
                            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
                            realm.beginTransaction();
                            collection.setIsOffline(isOffline);
                            realm.commitTransaction();
                            TWXContentRepository.closeRealm(realm);
                            invalidateOptionsMenu();
                        }
                    }
                });
            }
        } else {
            //  warn for downloading
            long maxSize = TWXReaderSettings.maxCacheSize(context);
            // Space already used by local content plus what the offline queue holds, before this
            // collection's new downloads are added.
            long totalSize = TWXFileKit.fileSize(TWXContentRepository.localPath(context)) + TWXOfflineDownloadQueue.fileSize;
            long totalNewSize = 0;
            int imageCount = 0;
            final ArrayList<String> contentItems = new ArrayList<>();
            Realm realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    // An item is queued when its content is not downloaded or its offline cover
                    // URL differs from the current cover URL. Only missing content adds to
                    // totalNewSize; a stale cover only raises imageCount.
                    if (!item.isDownloaded(context) || !item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                        contentItems.add(item.getId());
                        if (!item.isDownloaded(context)) {
                            totalNewSize += item.getRealContentSize(context);
                        }
                        if (!item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                            imageCount += 1;
                        }
                    }
                }
            }
            TWXContentRepository.closeRealm(realm);
            totalSize += totalNewSize;
            final int imageCountFinal = imageCount;

            // Example: a 500 MB limit with 450 MB used and 80 MB new gives 530 MB, which exceeds
            // the limit, so an error shows and offline stays off. A limit of 0 or less skips this
            // check.
            if (maxSize > 0 && totalSize > maxSize) {
                TWXAlerter.showError(getResources().getString(R.string.offline_no_space, TWXDiskUsageKit.readableFileSize(totalNewSize)), context);
                newOffline = false;
            } else if (contentItems.size() == 0) {
                // Nothing is missing, so the collection goes offline straight away without a
                // dialog.
                newOffline = true;
            } else {
                newOffline = isOffline;
                TWXAlerter.showOkCancel(getResources().getString(R.string.offline_dialog_title), getResources().getString(R.string.offline_dialog_text, TWXDiskUsageKit.readableFileSize(totalNewSize)), context, getResources().getString(R.string.offline_button_download), getResources().getString(R.string.offline_button_cancel), new TWXCallbackCompletion() {
                    @Override
                    public void complete(String message) {
                        if (message.equals("OK")) {
                            // start timer
                            isOffline = true;
                            isDownloading = true;
                            // Offline mode with a download under way starts the 6000 ms polling
                            // that later detects completion.
                            refreshHandler.postDelayed(downloadStateCheck, 6000);
                            Realm realm = Realm.getDefaultInstance();
                            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
                            realm.beginTransaction();
                            collection.setIsOffline(isOffline);
                            realm.commitTransaction();
                            TWXContentRepository.closeRealm(realm);
                            invalidateOptionsMenu();
                            //  download offline data
                            if (contentItems.size() > 0) {
                                // The queue is told how many cover images to expect before any
                                // image fetch starts.
                                TWXOfflineDownloadQueue.addImages(context, imageCountFinal);
                                for (int i = 0; i < contentItems.size(); i++) {
                                    // Each item is read through its own Realm instance, which is
                                    // closed after its content download and cover fetch are
                                    // queued.
                                    Realm itemRealm = Realm.getDefaultInstance();
                                    TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItems.get(i), context, itemRealm);

                                    if (!contentItem.isDownloaded(context)) {
                                        // Content downloads use the offline download type; covers
                                        // are fetched separately and tagged with the item id.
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
        // Applies a state chosen without a dialog: it is persisted on the collection and the menu
        // is rebuilt.
        if (isOffline != newOffline) {
            isOffline = newOffline;
            //  Sync to Realm
            Realm realm = Realm.getDefaultInstance();
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);
            realm.beginTransaction();
            collection.setIsOffline(isOffline);
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);
            invalidateOptionsMenu();
        }
    }

    //  notifications
    @Override
    public void update(Observable observable, final Object data) {
        // Observable may notify from any thread, so the notification reaches the pager only on the
        // main thread. The data is cast to TWXNotification.
        Needle.onMainThread().execute(new Runnable() {
            @Override
            public void run() {
                twxDetailScrollView.sendNotification((TWXNotification) data);
            }
        });
    }

    //  reloading

    public void forceFullReload() {
        //  normal full reload
        if (collectionProjectId != null) {
            //  reset next reload
            Realm realm = Realm.getDefaultInstance();
            // Clearing the project's next reload time makes fullReload skip its time and network
            // check and ask the server.
            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
            if (project != null) {
                realm.beginTransaction();
                project.setNextFullReload(null, context);
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);
        }
        // Both flags false: the reload runs in the background, with the loading button in the
        // action bar.
        fullReload(false, false);
    }

    public void forceFullReloadWithHUD() {
        //  normal full reload
        if (collectionProjectId != null) {
            //  reset next reload
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
            if (project != null) {
                realm.beginTransaction();
                project.setNextFullReload(null, context);
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);
        }
        // Passing showMessage as true shows the loading HUD during the reload.
        fullReload(true, false);
    }

    private void fullReload(boolean showMessage, boolean onCreate) {
        //  full reload
        Realm realm = Realm.getDefaultInstance();
        // Reloads the project from the server unless a reload is not yet due. Example: a stored
        // next reload time one hour ahead, or no network, only reloads stored data. A null time,
        // or a past one with network, starts the server request.
        TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
        final String projectId = project.getId();
        final Date nextFullReload = project.getNextFullReload();
        if (project.getNextFullReload() != null && (TWXDateKit.twxIsInTheFuture(project.getNextFullReload()) || !TWXHttpKit.isReachable(context))) {
            TWXLogger.info("Collection doesn't need reload, next reload at " + project.getNextFullReload());
            TWXContentRepository.closeRealm(realm);
            reloadData();
        } else {
            TWXContentRepository.closeRealm(realm);
            boolean progressShowed = false;
            // The background indicator is used when no message is wanted and this is either a
            // reload outside startup or a startup with a stored time; the HUD is used otherwise.
            // Example: a first startup with no stored time shows the HUD.
            if (!showMessage && (!onCreate || nextFullReload != null)) {
                isLoadingBackground = true;
                invalidateOptionsMenu();
            } else {
                TWXProgressHUD.showMessage(translate(R.string.loading), context);
                progressShowed = true;
            }
            // Copied to a final local for the callback, which must dismiss the same kind of
            // indicator that was started.
            final boolean progressShowedFinal = progressShowed;
            // Runs asynchronously; the completion receives null on success or an error message.
            TWXApplicationAPITask.reloadProject(projectId, context, new TWXCallbackCompletion() {
                @Override
                public void complete(String error) {
                    //  set next full reload
                    Realm realm = Realm.getDefaultInstance();
                    // The project is read again because the instance opened before the request was
                    // closed.
                    TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
                    if (project != null) {
                        realm.beginTransaction();
                        // The next reload time is stored whether or not the request failed.
                        project.setNextFullReload(context);
                        realm.commitTransaction();
                    }
                    TWXContentRepository.closeRealm(realm);
                    if (progressShowedFinal) {
                        TWXProgressHUD.dismiss();
                    } else {
                        isLoadingBackground = false;
                        invalidateOptionsMenu();
                    }
                    if (error == null) {
                        reloadData();
                    } else {
                        TWXAlerter.showError(error, context);
                        // A failure during startup still shows the stored data; a failed reload at
                        // any other time keeps the current pages.
                        if (onCreate) {
                            reloadData();
                        }
                    }

                }
            });

        }
    }

    private void reloadData() {
        // Rebuilds the screen from stored data: collection settings, drawer menu, title and action
        // bar. It then either hands over to another view mode or fills the pager and TOC.
        Realm realm = Realm.getDefaultInstance();
        TWXCollection shownCollection;
        if (isRootCollection) {
            // A root collection is always read as the project's root collection, which may replace
            // collectionId.
            shownCollection = TWXContentRepository.rootCollectionForProjectId(collectionProjectId, context, realm);
        } else {
            shownCollection = TWXContentRepository.collectionById(collectionId, context, realm);
        }

        //  setup private settings
        setPrivateSettingCollection(shownCollection);

        //	hamburger menu
        useHamburgerMenu = shownCollection.getProject().isUseHamburgerMenu();
        if (useHamburgerMenu) {
            hamburgerMenuWidth = shownCollection.getProject().getHamburgerMenuWidth();

            int backgroundColor = TWXColorKit.parseColor(shownCollection.getProject().getNavBarBackgroundColor());
            int foregroundColor = TWXColorKit.parseColor(shownCollection.getProject().getNavBarForegroundColor());
            int appTintColor = TWXColorKit.parseColor(shownCollection.getProject().getNavBarTintColor());
            // The drawer's bottom bar always has the settings icon. Reload appears only in
            // TWXAppTypeReviewer apps or in debug mode, while the offline, debug and share icons
            // stay off.
            boolean settingsIcon = true;
            boolean offlineIcon = false;
            boolean reloadIcon = false;
            boolean debugIcon = false;
            boolean shareIcon = false;
            if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer || TWXDebugKit.isDebugMode()) {
                reloadIcon = true;
            }

            twxMenuView = new TWXMenuView(this, "detail", hamburgerMenuWidth);
            // The drawer lists a collection only when the repository names one for this project.
            String hamburgerCollectionId = TWXContentRepository.getHamburgerCollection(collectionProjectId);
            if (hamburgerCollectionId != null) {
                twxMenuView.configureWithCollection(hamburgerCollectionId);
            }
            twxMenuView.configureActionBarBottom(backgroundColor, foregroundColor, appTintColor, settingsIcon, offlineIcon, isOffline, reloadIcon, debugIcon, mustAddDebugInfo, shareIcon);
        }
        TWXContentRepository.closeRealm(realm);

        if (useHamburgerMenu) {
            // Example: a width of 300 at a density of 2.0 gives a 600 px drawer and menu view.
            RelativeLayout.LayoutParams menuViewParams = new RelativeLayout.LayoutParams((int) (hamburgerMenuWidth * TWXDeviceKit.getDensity(this)), RelativeLayout.LayoutParams.MATCH_PARENT);
            DrawerLayout.LayoutParams drawerViewParams = (DrawerLayout.LayoutParams) hamburgerContainer.getLayoutParams();
            drawerViewParams.width = (int) (hamburgerMenuWidth * TWXDeviceKit.getDensity(this));
            hamburgerContainer.setLayoutParams(drawerViewParams);
            // Removing the previous menu view keeps repeated reloads from stacking menus in the
            // container.
            hamburgerContainer.removeAllViews();
            hamburgerContainer.addView(twxMenuView, menuViewParams);
        }

        //  set the title
        setBarTitle(collectionTitle);

        //  configure actionbar
        configureWithProjectId(collectionProjectId, showBackButton);

        //  configure empty view
        emptyView.configureWithCollection(collectionId, context);

        //  check for changes in the open collection as
        if (!collectionOpenCollectionAs.equals(collectionPreviousOpenCollectionAs)) {
            //  set the new previous
            realm = Realm.getDefaultInstance();
            // The new mode is stored as the previous one before handing over, so the next screen
            // sees no change and does not redirect again.
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
            realm.beginTransaction();
            collection.setPreviousOpenCollectionAs(collectionOpenCollectionAs);
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);
            //  prepare for changing to a new view
            TWXProgressHUD.dismiss();
            // Opens the view for the new mode and finishes this one; items and tocItems are not
            // loaded on this path.
            TWXNavigator.navigateToViewControllerForCollection(collectionId, null, this, collectionOpenCollectionAs, true, 0);
            finish();
        } else {
            //  all in detail

            //  add detail content items to scrollview
            realm = Realm.getDefaultInstance();
            // Detail items and TOC items are queried separately and converted with
            // TWXRealmPojoAdapter before the instance is closed.
            RealmResults<TWXContentItem> detailContentItems = TWXContentRepository.allDetailContentItemsForCollectionId(collectionId, context, realm);
            items = TWXRealmPojoAdapter.getPojoArrayFromContentItems(detailContentItems, 0);
            RealmResults<TWXContentItem> tocContentItems = TWXContentRepository.allTocContentItemsForCollectionId(collectionId, context, realm);
            tocItems = TWXRealmPojoAdapter.getPojoArrayFromContentItems(tocContentItems, 0);
            TWXContentRepository.closeRealm(realm);
            //  invalidate menu
            supportInvalidateOptionsMenu();

            //  reload scrollview data
            twxDetailScrollView.reloadData(getSupportFragmentManager(), items, startupPageNumber);

            //  check for a page request
            if (items != null && items.size() > 0) {
                // Without a requested item, the first page is treated as requested.
                if (initialContentItemId == null) {
                    try {
                        initialContentItemId = items.get(0).getId();
                    } catch (Exception ex) {
                        TWXLogger.error(ex);
                    }
                }
                // moveToContentItem scrolls here only when the item belongs to this collection.
                moveToContentItem(initialContentItemId, 0);
            }

            //  show the empty view if needed
            showEmptyViewIfNeeded(items.size(), emptyView);

            if (emptyView.getParent() != null) {
                //  show toolbar when empty so you can navigate to hamburger
                onDetailPageShowNavigationTools();
            }

            if (tocMenuAdapter != null && tocItems != null && tocItems.size() > 1) {
                tocMenuAdapter.setMenuItems(getMenuItems(), this);
            }
            //  auto-open paywall
            if (!collectionPurchased) {
                // An unpurchased collection opens the paywall without a close option. A purchased
                // one does too when it requires entitlements and the project has no entitlement
                // token.
                actionShowPaywall(false);
            } else {
                //  maybe show paywall
                if (collectionRequiresEntitlements && !collectionProjectHasEntitlementsToken) {
                    actionShowPaywall(false);
                }
            }
            TWXProgressHUD.dismiss();
        }
    }

    /**
     * allowClose is true only when a page link asks for the paywall; the automatic openings from
     * reloadData pass false.
     */
    private void actionShowPaywall(boolean allowClose) {
        //  only auto-open when the collection is open in detail view
        if (this.collectionOpenCollectionAs.equalsIgnoreCase("detail")) {
            TWXNavigator.navigateToPayWall("collection", collectionId, collectionTitle, allowClose, false, false, null, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Paywall result: a root collection always reloads with the HUD. Another collection
            // finishes on FINISH, stays as it is on JUSTCLOSE, and reloads for any other message.
            if (requestCode == TWXActivityKit.kPaywallRequestCode) {
                String message = data.getStringExtra("message");
                if (isRootCollection) {
                    //  reload the collection
                    configureForCurrentItem(false);
                    forceFullReloadWithHUD();
                } else {
                    if (message.equals("FINISH")) {
                        //  close this collection
                        finish();
                    } else if (message.equals("JUSTCLOSE")) {
                        //  don't do anything
                    } else {
                        //  reload the collection
                        configureForCurrentItem(false);
                        forceFullReloadWithHUD();
                    }
                }
            } else if (requestCode == TWXActivityKit.kEntitlementsRequestCode) {
                //  reload the collection
                forceFullReloadWithHUD();
            } else if (requestCode == TWXActivityKit.kSettingsRequestCode) {
                //  reload the collection
                configureForCurrentItem(false);
                // After settings, the reload runs in the background without the HUD.
                forceFullReload();
            } else if (requestCode == TWXActivityKit.kNavigationStackCode && !isRootCollection && data.hasExtra("stack")) {
                // Each non-root detail collection lowers the count by one, returns it in its own
                // intent and finishes. Example: a stack of 3 becomes 2, is returned to the caller,
                // and this activity closes; a stack of 1 leaves it open.
                int stack = Integer.parseInt(data.getStringExtra("stack"));
                //  only lower the stack once (the previous item), and not for the source
                if (stack > 1) {
                    stack -= 1;
                    Intent intent = getIntent(); //  give the same one
                    intent.putExtra("stack", Integer.toString(stack));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    //  collection state and item management
    public void contentItemClicked(TWXContentItemPojo contentItem) {
        // Only highlightable items react. Web links open through onLoadURL with the item's content
        // data as URL; other types open through the navigator at page 0. Any failure is logged.
        try {
            if (contentItem.isHighlightable()) {
                if (drawerOpen) drawerLayout.closeDrawers(); //  close drawers
                if (contentItem.getContentType().equals("weblink")) {
                    //  view web link internally
                    onLoadURL(contentItem.getContentData());
                } else {
                    TWXNavigator.navigateToContentItem(contentItem.getId(), collectionId, collectionProjectId, 0, context);
                }
            }
        } catch (Exception ex) {
            TWXLogger.error(ex);
        }
    }

    //  private methods
    private List<TWXTOCMenuItem> getMenuItems() {
        // Returns an empty list unless there is more than one TOC item. Each entry uses the TOC
        // image, or the cover image when the TOC image is empty; an item that fails is logged and
        // left out.
        List<TWXTOCMenuItem> menuItems = new ArrayList<TWXTOCMenuItem>();
        if (tocItems != null && tocItems.size() > 1) {
            for (int i = 0; i < tocItems.size(); i++) {
                try {
                    TWXContentItemPojo tocItem = tocItems.get(i);
                    String coverUrl = tocItem.getTocImageUrl();
                    if (TextUtils.isEmpty(coverUrl)) {
                        coverUrl = tocItem.getCoverImageUrl();
                    }
                    menuItems.add(new TWXTOCMenuItem(tocItem.getTocTitleText(), tocItem.getTocSubtitleText(), coverUrl, tocItem.getId()));
                } catch (Exception ex) {
                    TWXLogger.error(ex);
                }
            }
        }
        return menuItems;
    }

    private TWXContentItemPojo getCurrentContentItem() {
        // Returns null when items are not loaded or the pager position is beyond the list.
        try {
            if (items != null) {
                int currentItem = twxDetailScrollView.getCurrentItem();
                if (items.size() > currentItem) {
                    return items.get(currentItem);
                }
            }
        } catch (Exception ex) {
            TWXLogger.error(ex);
        }
        return null;
    }

    private TWXContentItemPojo getContentItemByName(String contentItemName, Realm realm) {
        //  search by name in this collection first, otherwise by name or id
        contentItemName = contentItemName.trim();
        // Looks for a case-insensitive name match among the loaded pages first. Otherwise it asks
        // the repository for an item matching the name or id, passing this collection and project.
        if (items != null && !TextUtils.isEmpty(contentItemName)) {
            for (int i = 0; i < items.size(); i++) {
                try {
                    TWXContentItemPojo pojo = items.get(i);
                    if (pojo.getName().equalsIgnoreCase(contentItemName)) {
                        return pojo;
                    }
                } catch (Exception ex) {
                    TWXLogger.error(ex);
                }
            }
        }
        return TWXRealmPojoAdapter.getPojoObjectFromContentItem(TWXContentRepository.contentItemByNameOrId(contentItemName, collectionId, collectionProjectId, context, realm));
    }

    //  page view delegate
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int page) {
        //  download next 2 pages in advance
        int nextArticleIndex = page + 1;
        // Example: with 6 items (indexes 0 to 5), selecting page 4 queues item 5 at low priority
        // and skips index 6, which is out of range. Downloads use the application context.
        int nextNextArticleIndex = page + 2;
        try {
            if (nextArticleIndex < items.size()) {
                TWXDownloadAPITask.reloadContentItem(items.get(nextArticleIndex).getId(), TWXDownloadManager.kDownloadTypeLow, context.getApplicationContext(), false);
            }

            if (nextNextArticleIndex < items.size()) {
                TWXDownloadAPITask.reloadContentItem(items.get(nextNextArticleIndex).getId(), TWXDownloadManager.kDownloadTypeLow, context.getApplicationContext(), false);
            }
        } catch (Exception ex) {
            TWXLogger.error(ex);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //  avoid double onPageScrolled calls
        //  not navigating
        if (position != currentIndex && positionOffsetPixels == 0) {
            // A new position with no pixel offset means a swipe has come to rest on another page.
            // Example: swiping from 2 to 3 ends with position 3 and offset 0, so currentIndex
            // becomes 3 and pages 2 and 4 are cleaned up.
            currentIndex = position;
            //  release other fragment
            twxDetailScrollView.cleanupItem(currentIndex - 1);
            twxDetailScrollView.cleanupItem(currentIndex + 1);
            //  reset item rendering flags
            rightItemRendered = false;
            leftItemRendered = false;
            //  this fires when scrolling is done,
            //  not when the position changes
            //  configure for the current article
            configureForCurrentItem(false);
            try {
                String titleText = items.get(position).getTocTitleText();
                if (TextUtils.isEmpty(titleText)) {
                    titleText = items.get(position).getTitleText();
                }
                // Analytics receives page 1 for an item reached by swiping.
                handleActionBarAndAnalytics(items.get(position).getId(), titleText, 1);
            } catch (Exception ex) {
                TWXLogger.error(ex);
            }
        } else {
            //  preload left or right items when scrolling in that direction
            if (position == currentIndex && positionOffset > 0) {
                // Dragging forward reports the current position with a positive offset, so the
                // next item is rendered once. Dragging backward reports the previous position,
                // which falls into the else branch and renders the previous item once.
                if (!rightItemRendered && currentIndex < items.size() - 1) {
                    rightItemRendered = true;
                    twxDetailScrollView.renderItem(currentIndex + 1);
                }
            } else {
                if (!leftItemRendered && positionOffset > 0 && currentIndex > 0) {
                    leftItemRendered = true;
                    twxDetailScrollView.renderItem(currentIndex - 1);
                }
            }
        }
    }

    /**
     * Applies the page at currentIndex and records it as the item to return to. Bars are hidden
     * for indesign-article and image pages and shown otherwise. It also updates the last visit
     * date, starts autoplay on article pages and rebuilds the menu so share matches the page;
     * exceptions are logged.
     */
    private void configureForCurrentItem(boolean fromFullScreen) {
        try {
            if (items != null) {
                if (currentIndex < items.size()) {
                    //  set as initial for rewind
                    TWXContentItemPojo item = items.get(currentIndex);
                    twxDetailScrollView.initialContentItemId = item.getId();
                    initialContentItemId = item.getId();
                    String contentType = item.getContentType();

                    //  hide/shows bars
                    if (contentType.equalsIgnoreCase("indesign-article") || contentType.equalsIgnoreCase("image")) {
                        onDetailPageHideNavigationTools();
                    } else {
                        onDetailPageShowNavigationTools();
                    }

                    TWXContentRepository.updateLastVisitDateForContentItemId(item.getId(), context);
                }
            }
            TWXDetailPage detailPage = twxDetailScrollView.getDetailPage(currentIndex);
            if (detailPage instanceof TWXDetailPageArticle) {
                ((TWXDetailPageArticle) detailPage).startAutoPlay(fromFullScreen);
            }
            this.supportInvalidateOptionsMenu();
        } catch (Exception ex) {
            TWXLogger.error(ex);
        }
    }

    private void moveToContentItem(String contentItemId, int page) {
        // A null id does nothing. The item's collection decides the path: in this collection the
        // matching page is scrolled to, otherwise the navigator opens the item in its own
        // collection at the given page.
        if (contentItemId != null) {
            Realm realm = null;
            try {
                //  we need the content id so we can check if the article is in this collection or not
                realm = Realm.getDefaultInstance();
                TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, getApplicationContext(), realm);
                String contentItemCollectionId = contentItem.getCollectionId();
                // The Realm instance is closed before scrolling; the catch also closes it when the
                // lookup fails.
                TWXContentRepository.closeRealm(realm);

                //  check if the article is in this collection
                if (contentItemCollectionId.equals(collectionId)) {
                    //  loop all articles and activate the correct one
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            try {
                                TWXContentItemPojo item = items.get(i);
                                if (item.getId().equals(contentItemId)) {
                                    //  this is the one, scroll and fetch the details
                                    TWXLogger.debug("Scrolling to page: " + i);
                                    scrollToArticle(i, page);
                                }
                            } catch (Exception ex) {
                                TWXLogger.error(ex);
                            }
                        }
                    }
                } else {
                    TWXNavigator.navigateToContentItem(contentItemId, contentItemCollectionId, collectionProjectId, page, context);
                }
            } catch (Exception ex) {
                TWXLogger.error(ex);
                TWXContentRepository.closeRealm(realm);
            }
        }
    }

    private void handleActionBarAndAnalytics(String contentItemId, String titleText, int page) {
        setBarTitle(titleText);

        //  configure actionbar
        configureWithProjectId(collectionProjectId, showBackButton);

        // The view event carries the entitlement token of the item's own project.
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, getApplicationContext(), realm);
        String projectId = contentItem.getProjectId();
        TWXProject project = TWXContentRepository.projectById(projectId, getApplicationContext(), realm);
        String entitlementToken = project.getEntitlementToken();
        TWXContentRepository.closeRealm(realm);

        TWXAnalytics.sharedAnalytics(context).trackContentItemIdView(contentItemId, page, entitlementToken);
    }

    //  scrolling
    public void previous() {
        // scrollToArticle ignores out-of-range indexes, so previous on the first page and next on
        // the last page do nothing.
        int index = currentIndex - 1;
        scrollToArticle(index);
    }

    public void next() {
        int index = currentIndex + 1;
        scrollToArticle(index);
    }

    public void first() {
        scrollToFirstArticle();
    }

    public void last() {
        scrollToLastArticle();
    }

    private void scrollToFirstArticle() {
        scrollToArticle(0);
    }

    private void scrollToLastArticle() {
        // With no items this asks for index -1, which is ignored.
        scrollToArticle(items.size() - 1);
    }

    private void scrollToArticle(int articleIndex) {
        // Opens the item at its first page.
        scrollToArticle(articleIndex, 0);
    }

    private void scrollToArticle(int articleIndex, int pageIndex) {
        // Indexes outside items are ignored. currentIndex is set before the pager moves, so the
        // onPageScrolled calls that follow see position equal to currentIndex and do not repeat
        // the settle work done here.
        if (articleIndex >= 0 && articleIndex < items.size()) {
            currentIndex = articleIndex;
            //  get the right details
            if (twxDetailScrollView.adapter.getRegisteredFragment(articleIndex) != null) {
                // When the page fragment already exists, it is told to start processing its item.
                // Otherwise the adapter's initial id makes the fragment open on this item when it
                // is created.
                TWXDetailPage detailPage = twxDetailScrollView.getDetailPage(articleIndex);
                if (detailPage != null) {
                    detailPage.startProcessingContentItem();
                }
            } else {
                try {
                    twxDetailScrollView.adapter.initialContentItemId = items.get(articleIndex).getId();
                } catch (Exception ex) {
                    TWXLogger.error(ex);
                }
            }

            //  this fires for navigating directly to a specific item
            twxDetailScrollView.goToCurrentItem(articleIndex, pageIndex);
            //  configure for the current article
            configureForCurrentItem(false);
            try {
                String titleText = items.get(articleIndex).getTocTitleText();
                if (TextUtils.isEmpty(titleText)) {
                    titleText = items.get(articleIndex).getTitleText();
                }
                // Analytics pages are 1-based: pageIndex 0 is sent as page 1.
                handleActionBarAndAnalytics(items.get(articleIndex).getId(), titleText, pageIndex + 1);
            } catch (Exception ex) {
                TWXLogger.error(ex);
            }

            //  download next 2 pages in advance
            int nextArticleIndex = articleIndex + 1;
            // Same two-item look-ahead as onPageSelected.
            int nextNextArticleIndex = articleIndex + 2;
            try {
                if (nextArticleIndex < items.size()) {
                    TWXDownloadAPITask.reloadContentItem(items.get(nextArticleIndex).getId(), TWXDownloadManager.kDownloadTypeLow, context.getApplicationContext(), false);
                }

                if (nextNextArticleIndex < items.size()) {
                    TWXDownloadAPITask.reloadContentItem(items.get(nextNextArticleIndex).getId(), TWXDownloadManager.kDownloadTypeLow, context.getApplicationContext(), false);
                }
            } catch (Exception ex) {
                TWXLogger.error(ex);
            }
        }
    }

    //  bars
    @Override
    public void onDetailPageShowNavigationTools() {
        showNavigationTools();
    }

    @Override
    public void onDetailPageHideNavigationTools() {
        // Hiding the tools also hides the TOC list, which sits below the action bar.
        if (menuListview != null) {
            menuListview.setVisibility(View.INVISIBLE);
        }
        hideNavigationTools();
    }

    @Override
    public void onDetailPageToggleNavigationTools() {
        // Without a support action bar nothing changes.
        if (getSupportActionBar() != null) {
            if (getSupportActionBar().isShowing()) {
                onDetailPageHideNavigationTools();
            } else {
                onDetailPageShowNavigationTools();
            }
        }
    }

    /**
     * Shares the page on screen; nothing happens when no page is loaded.
     */
    @Override
    public void onDetailPageShowShare() {
        TWXContentItemPojo contentItem = getCurrentContentItem();
        if (contentItem != null) {
            // The TOC is closed by a call made by name through TWXClassKit before the share screen
            // opens.
            TWXClassKit.callMethod(this, "onDetailPageHideTOC");
            TWXNavigator.navigateToShare(contentItem.getId(), this, contentItem.getCoverImageUrl());
        }
    }

    @Override
    public void onDetailPageShowTOC() {
        // Tools are shown first, because the TOC list is placed under the action bar.
        onDetailPageShowNavigationTools();
        menuListview.setVisibility(View.VISIBLE);
    }

    public void onDetailPageHideTOC() {
        menuListview.setVisibility(View.INVISIBLE);
    }

    public void onDetailPageToggleTOC() {
        if (menuListview.getVisibility() == View.VISIBLE) {
            menuListview.setVisibility(View.INVISIBLE);
        } else {
            menuListview.setVisibility(View.VISIBLE);
        }
    }

    //  other
    @Override
    public void onDisableSwiping() {
        // Pages can suspend swiping. onResetSwiping restores the collection style value, which is
        // false when there is no style.
        twxDetailScrollView.setPagingEnabled(false);
    }

    @Override
    public void onResetSwiping() {
        twxDetailScrollView.setPagingEnabled(collectionStyleAllowSwipingInDetailView);
    }

    //  navigation
    @Override
    public boolean onLoadURL(String url) {
        boolean handled = false;
        //  split scheme and host
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme.equalsIgnoreCase("tp-paywall") && host.equalsIgnoreCase("show")) {
            actionShowPaywall(true);
            //  return yes to avoid loading this URL as a view
            handled = true;
        } else if (scheme.equalsIgnoreCase("tp-restore-purchases")) {
            //	empty
            handled = true;
        } else if (url.equalsIgnoreCase("tp-toolbar://toggle")) {
            onDetailPageToggleNavigationTools();
            handled = true;
        } else if (url.equalsIgnoreCase("tp-toolbar://show")) {
            onDetailPageShowNavigationTools();
            handled = true;
        } else if (url.equalsIgnoreCase("tp-toolbar://hide")) {
            onDetailPageHideNavigationTools();
            handled = true;
        } else if (url.equalsIgnoreCase("tp-toc://show")) {
            onDetailPageShowTOC();
            handled = true;
        } else if (url.equalsIgnoreCase("tp-share://show")) {
            onDetailPageShowShare();
            handled = true;
        } else if (scheme.equalsIgnoreCase("tp-next-article")) {
            next();
            handled = true;
        } else if (scheme.equalsIgnoreCase("tp-previous-article")) {
            previous();
            handled = true;
        } else if (scheme.equalsIgnoreCase("tp-first-article")) {
            first();
            handled = true;
        } else if (scheme.equalsIgnoreCase("tp-last-article")) {
            last();
            handled = true;
        } else if (scheme.equalsIgnoreCase("tp-share")) {
            onDetailPageShowShare();
            handled = true;
        } else if (scheme.equalsIgnoreCase("tp-pagelink") || scheme.equalsIgnoreCase("navto")) {
            //  jump to the requested page if possible, go to first page if not
            int pageNumber = 0;
            // tp-pagelink takes a 1-based page from the path and lowers it by one, while navto
            // takes the fragment as given. A value that fails to parse leaves page 0.
            try {
                if (scheme.equalsIgnoreCase("tp-pagelink")) {
                    String page = TWXString.trimStringByString(uri.getPath(), "/");
                    pageNumber = Integer.valueOf(page) - 1;
                } else if (scheme.equalsIgnoreCase("navto")) {
                    String page = TWXString.trimStringByString(uri.getFragment(), "#");
                    pageNumber = Integer.valueOf(page);
                }
            } catch (Exception ex) {
                //  pagenumber stays zero;
            }

            Realm realm = Realm.getDefaultInstance();
            boolean contentItemAvailable = false;
            boolean contentItemShowInDetail = false;
            String contentItemId = null;
            String contentItemContentType = null;
            // The link's host is used as the item's name.
            TWXContentItemPojo namedItem = getContentItemByName(host, realm);

            if (namedItem != null) {
                contentItemAvailable = true;
                try {
                    contentItemShowInDetail = namedItem.isShowInDetail();
                    contentItemId = namedItem.getId();
                    contentItemContentType = namedItem.getContentType();
                } catch (Exception ex) {
                    TWXLogger.error(ex);
                }
            }
            TWXContentRepository.closeRealm(realm);

            // A found item shown in detail is scrolled to. One not shown in detail is opened only
            // when it is a pdf; other types do nothing. A missing item shows an error, and the
            // link counts as handled in every case.
            if (contentItemAvailable) {
                //  navigate to item

                if (contentItemShowInDetail) {
                    //  show in detail
                    moveToContentItem(contentItemId, pageNumber);
                } else {
                    //  custom navigation

                    if (contentItemContentType.equalsIgnoreCase("pdf")) {
                        TWXNavigator.navigateToContentItem(contentItemId, collectionId, collectionProjectId, pageNumber, context);
                    }
                }
            } else {
                String errorMessage = "Content item with name \"" + host + "\" doesn't exist in this collection";
                TWXAlerter.showError(errorMessage, context);
            }
            handled = true;
        } else {
            handled = TWXNavigator.onLoadUrl(url, collectionProjectId, collectionTitle, this);
        }
        return handled;
    }

    //  SLIDING MENU ACTION
    public void dismissAction(String type, String extra) {
        // The drawer closes before any action. The type selects settings, the offline toggle, a
        // reload with HUD, share, or opening the item whose id is in extra.
        drawerLayout.closeDrawers();  //  close drawers

        if (type.equals("settings")) {
            TWXNavigator.navigateToSettingsForProject(collectionProjectId, this);
        } else if (type.equals("offline")) {
            toggleOfflineOption();
        } else if (type.equals("reload")) {
            TWXClassKit.callMethod(this, "forceFullReloadWithHUD");
        } else if (type.equals("share")) {
            onDetailPageShowShare();
        } else if (type.equals("contentItem")) {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem contentItem = TWXContentRepository.contentItemById(extra, this, realm);
            TWXContentItemPojo contentItemObj = TWXRealmPojoAdapter.getPojoObjectFromContentItem(contentItem);
            TWXContentRepository.closeRealm(realm);
            // The item is converted before the Realm instance closes and then handled like a
            // click.
            contentItemClicked(contentItemObj);
        }
    }

    //  FULLSCREEN VIDEO
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView wv) {
        // Lets the video rotate freely and fill the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A visible bar is recorded and hidden. A hidden bar records false only when no
        // full-screen view is active, so a repeat call keeps the earlier value.
        if (getSupportActionBar().isShowing()) {
            actionBarShowing = true;
            getSupportActionBar().hide();
        } else if (mCustomView == null) {
            actionBarShowing = false;
        }

        mCustomWebview = wv;
        // Only one full-screen view is allowed at a time, so a second one is declined through its
        // callback's onCustomViewHidden. Otherwise the web view is hidden and the video view goes
        // into the container above the pager.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
        } else {
            mCustomView = view;
            mCustomWebview.setVisibility(View.GONE);
            mCustomViewContainer.addView(view);
            mCustomViewCallback = callback;
            fullScreenWebview = true;
        }
    }

    public void hideCustomView() {
        // Reverses showCustomView: it restores the action bar setup and window, and shows the bar
        // only if it was visible before. When a view is active, it removes it, shows the web view
        // again and notifies the page through the stored callback.
        configureWithProjectId(collectionProjectId, showBackButton);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (actionBarShowing) {
            getSupportActionBar().show();
        }
        if (mCustomView != null) {
            mCustomWebview.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            fullScreenWebview = false;
        }
    }

    @Override
    public void onBackPressed() {
        // While a full-screen video is showing, back only leaves full screen.
        if (fullScreenWebview) {
            hideCustomView();
        } else if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypePlain) {
            // A plain app's root collection in detail mode ignores back.
            if (isRootCollection && collectionOpenCollectionAs.equalsIgnoreCase("detail")) {
                //  do nothing for the root collection when it is opened in detail view
            } else {
                super.onBackPressed();
            }
        } else {
            // Other app types first close a visible TOC list and leave only on the next back.
            if (menuListview.getVisibility() == View.VISIBLE) {
                menuListview.setVisibility(View.INVISIBLE);
            } else {
                super.onBackPressed();
            }
        }
    }
}
