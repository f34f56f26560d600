/*
 * Builds a side menu that lists a collection's content in a RecyclerView above a bottom bar of
 * action buttons. The constructor lays out the list, an empty-state view in the same space, and
 * three button groups over the bar. configureWithCollection then paints the background from the
 * collection style and loads the items. loadCollection renders them into lines and shows either
 * the list or the empty view. configureActionBarBottom adds the buttons, and each button forwards
 * a named action to dismissAction on the hosting browse or detail activity.
 */
package com.allalin.twixlreader.views.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXLinesKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXLine;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.views.browse.TWXBrowseCollectionViewLayoutAdapter;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class TWXMenuView extends RelativeLayout {

    public RecyclerView layout;
    public TWXBrowseCollectionViewLayoutAdapter adapter;

    private LinearLayout bottomBar;
    private LinearLayout bottomBarLeft, bottomBarCenter, bottomBarRight;

    private Context context;
    private Activity mActivity;
    private float hamburgerMenuWidth;

    TWXErrorWithButtonView emptyView;

    /**
     * type "detail" reserves an action-bar-height margin at both top and bottom; any other value
     * reserves it only at the bottom, where the bar sits. hamburgerMenuWidth is kept for the
     * adapter that loadCollection builds later.
     */
    public TWXMenuView(final Activity activity, String type, float hamburgerMenuWidth) {

        super(activity);

        // Parent Layout
        setGravity(Gravity.END);
        this.context = activity;
        this.hamburgerMenuWidth = hamburgerMenuWidth;
        mActivity = activity;

        // Collection Layout
        layout = (RecyclerView) LayoutInflater.from(this.context).inflate(R.layout.vertical_recycler_view, null);
        LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Add layout
        if (type.equals("detail")) {
            // The bottom margin matches the bottom bar's height (same scaled action-bar value), so
            // the list ends where the bar begins instead of running under it.
            lParams.setMargins(0, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity), activity), 0, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity), activity));
        } else {
            lParams.setMargins(0, 0, 0, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity), activity));
        }

        // The list stays hidden until loadCollection finds at least one rendered line.
        layout.setVisibility(View.INVISIBLE);
        addView(layout, lParams);

        // Empty layout
        emptyView = new TWXErrorWithButtonView(activity, R.string.error_view_nothing_here, R.string.error_view_no_articles_in_collection, R.string.error_view_refresh, new TWXCallback() {
            // The refresh button asks the host activity to "reload"; hosts other than the two
            // activity types get no action.
            @Override
            public void callback() {
                if (mActivity instanceof TWXBrowseCollectionActivity) {
                    ((TWXBrowseCollectionActivity) mActivity).dismissAction("reload", null);
                } else if (mActivity instanceof TWXDetailCollectionActivity) {
                    ((TWXDetailCollectionActivity) mActivity).dismissAction("reload", null);
                }
            }
        });
        // Shares lParams with the list, so the empty view fills exactly the same area and the two
        // are swapped by visibility.
        addView(emptyView, lParams);

        // whole bottom bar
        final int actionBarHeight = TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity), activity); //dp conversion to pixel

        // The bar is only a coloured strip; the buttons live in the three separate groups added
        // after it as siblings, which draw over it at the same height.
        bottomBar = new LinearLayout(activity);

        LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, actionBarHeight);
        bottomParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottomBar, bottomParams);


        // Left buttons
        bottomBarLeft = new LinearLayout(activity);
        LayoutParams bottomParamsLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight);
        bottomParamsLeft.addRule(ALIGN_PARENT_BOTTOM);
        bottomParamsLeft.addRule(ALIGN_PARENT_LEFT);
        bottomParamsLeft.setMarginStart(TWXPixelKit.scaledPixel(5, context));
        addView(bottomBarLeft, bottomParamsLeft);

        // Center buttons
        bottomBarCenter = new LinearLayout(activity);
        LayoutParams bottomParamsCenter = new LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight);
        bottomParamsCenter.addRule(ALIGN_PARENT_BOTTOM);
        // Combined with ALIGN_PARENT_BOTTOM, this keeps the group on the bottom edge while
        // centring it across the width.
        bottomParamsCenter.addRule(CENTER_IN_PARENT);
        addView(bottomBarCenter, bottomParamsCenter);

        bottomBarRight = new LinearLayout(activity);
        LayoutParams bottomParamsRight = new LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight);
        bottomParamsRight.addRule(ALIGN_PARENT_BOTTOM);
        bottomParamsRight.addRule(ALIGN_PARENT_RIGHT);
        // Mirrors the left group's 5-unit start margin so the outermost buttons sit the same
        // distance from each edge.
        bottomParamsRight.setMarginEnd(TWXPixelKit.scaledPixel(5, context));
        addView(bottomBarRight, bottomParamsRight);

    }

    /**
     * Opens its own Realm instance for the colour and closes it before loadCollection opens
     * another; the collection is looked up by id with no null check, so the id is expected to
     * exist.
     */
    public void configureWithCollection(String collectionId) {

        // Get collection
        Realm realm = Realm.getDefaultInstance();
        final TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);

        // Get collection style and apply background color
        TWXCollectionStyle style = collection.getCollectionStyle();
        // A missing style or a style without a background colour both fall back to white.
        if ((style != null) && (style.getBackgroundColor() != null)) {
            setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        } else {
            setBackgroundColor(Color.WHITE);
        }

        // Close realm
        TWXContentRepository.closeRealm(realm);

        // Load collection
        loadCollection(collectionId);
    }

    /**
     * Each flag adds its button; settings goes to the right group, debug to the centre, and
     * offline, reload and share to the left in that order. Buttons are appended and none are
     * removed first, so each call adds another set.
     */
    public void configureActionBarBottom(final int backgroundColor, final int actionBarForegroundColor, final int tintColor, final boolean isShowingSettings,
                                         final boolean isShowingOffline, final boolean isOffline, final boolean isShowingReload, final boolean isShowingDebug, final boolean isActiveDebug,
                                         final boolean isShowingShare) {

        bottomBar.setBackgroundColor(backgroundColor);

        // Buttons are 100 by 100 raw pixels, not scaled like the other sizes here, and all share
        // this one params object.
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(100, 100);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;

        // Settings
        if (isShowingSettings) {
            // Each button's click handler passes an action name ("settings", "offline", "reload",
            // "debug", "share") to dismissAction on the host, cast to whichever of the two
            // activity types it is.
            final TWXMenuButton settingsButton = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_settings), tintColor);
            settingsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActivity instanceof TWXBrowseCollectionActivity) {
                        ((TWXBrowseCollectionActivity) mActivity).dismissAction("settings", null);
                    } else if (mActivity instanceof TWXDetailCollectionActivity) {
                        ((TWXDetailCollectionActivity) mActivity).dismissAction("settings", null);
                    }
                }
            });
            bottomBarRight.addView(settingsButton, buttonParams);
        }

        // Offline
        if (isShowingOffline) {
            // isOffline only chooses the icon, downloaded versus download; both variants send the
            // same "offline" action to the left group.
            if (isOffline) {
                final TWXMenuButton offlineButton = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_downloaded), tintColor);
                offlineButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mActivity instanceof TWXBrowseCollectionActivity) {
                            ((TWXBrowseCollectionActivity) mActivity).dismissAction("offline", null);
                        } else if (mActivity instanceof TWXDetailCollectionActivity) {
                            ((TWXDetailCollectionActivity) mActivity).dismissAction("offline", null);
                        }
                    }
                });
                bottomBarLeft.addView(offlineButton, buttonParams);
            } else {
                final TWXMenuButton offlineButton = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_download), tintColor);
                offlineButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mActivity instanceof TWXBrowseCollectionActivity) {
                            ((TWXBrowseCollectionActivity) mActivity).dismissAction("offline", null);
                        } else if (mActivity instanceof TWXDetailCollectionActivity) {
                            ((TWXDetailCollectionActivity) mActivity).dismissAction("offline", null);
                        }
                    }
                });
                bottomBarLeft.addView(offlineButton, buttonParams);
            }
        }

        // Reload
        if (isShowingReload) {
            final TWXMenuButton reloadButton = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_refresh), tintColor);
            reloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActivity instanceof TWXBrowseCollectionActivity) {
                        ((TWXBrowseCollectionActivity) mActivity).dismissAction("reload", null);
                    } else if (mActivity instanceof TWXDetailCollectionActivity) {
                        ((TWXDetailCollectionActivity) mActivity).dismissAction("reload", null);
                    }
                }
            });
            bottomBarLeft.addView(reloadButton, buttonParams);
        }

        // Debug
        if (isShowingDebug) {
            // isActiveDebug only chooses between the debug and no-debug icons; both variants send
            // "debug".
            if (isActiveDebug) {
                final TWXMenuButton debugButton = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_debug), tintColor);
                debugButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mActivity instanceof TWXBrowseCollectionActivity) {
                            ((TWXBrowseCollectionActivity) mActivity).dismissAction("debug", null);
                        } else if (mActivity instanceof TWXDetailCollectionActivity) {
                            ((TWXDetailCollectionActivity) mActivity).dismissAction("debug", null);
                        }
                    }
                });
                bottomBarCenter.addView(debugButton, buttonParams);
            } else {
                final TWXMenuButton debugButton = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_no_debug), tintColor);
                debugButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mActivity instanceof TWXBrowseCollectionActivity) {
                            ((TWXBrowseCollectionActivity) mActivity).dismissAction("debug", null);
                        } else if (mActivity instanceof TWXDetailCollectionActivity) {
                            ((TWXDetailCollectionActivity) mActivity).dismissAction("debug", null);
                        }
                    }
                });
                bottomBarCenter.addView(debugButton, buttonParams);
            }
        }

        // Share
        if (isShowingShare) {
            final TWXMenuButton shareButton = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_share), tintColor);
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mActivity instanceof TWXBrowseCollectionActivity) {
                        ((TWXBrowseCollectionActivity) mActivity).dismissAction("share", null);
                    } else if (mActivity instanceof TWXDetailCollectionActivity) {
                        ((TWXDetailCollectionActivity) mActivity).dismissAction("share", null);
                    }
                }
            });
            bottomBarLeft.addView(shareButton, buttonParams);
        }

    }

    // Collection
    private void loadCollection(String collectionId) {

        // Open DB
        Realm realm = Realm.getDefaultInstance();

        // Get all dynamic content items as POJO array list
        ArrayList<TWXContentItemPojo> contentItems = TWXRealmPojoAdapter.getPojoArrayFromContentItems(TWXContentRepository.allBrowseContentItemsForCollectionId(collectionId, getContext(), realm), 0);

        // Get collection & collection style
        final TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
        // All Realm reads for this load happen before either closeRealm call below.
        TWXCollectionStyle collectionStyle = collection.getCollectionStyle();

        // Check collection style
        if (collectionStyle == null) {
            // Without a style nothing is rendered; the list and the empty view keep whatever
            // visibility they already had.
            TWXContentRepository.closeRealm(realm);
        } else {
            // The adapter and line renderer get this converted style object rather than the
            // Realm-managed one.
            TWXCollectionStylePojo style = TWXRealmPojoAdapter.getPojoObjectFromCollectionStyleItem(collectionStyle);
            if (style.getBackgroundColor() == null) {
                layout.setBackgroundColor(Color.WHITE);
            } else {
                layout.setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
            }

            // One style flag drives both scrollbars.
            layout.setHorizontalScrollBarEnabled(style.getShowScrollbars());
            layout.setVerticalScrollBarEnabled(style.getShowScrollbars());

            // Collection contains rendered lines for elements on the screen
            List<TWXLine> columns = TWXLinesKit.renderLines(contentItems, style, null);

            // No rendered lines shows the empty view; one or more shows the list and replaces the
            // public adapter and layout manager with fresh ones on every load.
            if (columns.size() > 0) {
                layout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
                // hamburgerMenuWidth is cast to long, dropping any fraction (280.9 becomes 280);
                // the available screen height is read at load time.
                adapter = new TWXBrowseCollectionViewLayoutAdapter(columns, collection.getProject().getId(), context, mActivity, style, null, (long) hamburgerMenuWidth, TWXDeviceKit.getAvailableScreenHeight(context));
                layout.setAdapter(adapter);
                // Linear layout manager
                LinearLayoutManager llm = new LinearLayoutManager(context);
                // Orientation
                if (style.getScrollDirection().equals("horizontal")) {
                    // Only the exact string "horizontal" switches orientation; any other direction
                    // falls back to vertical.
                    llm.setOrientation(LinearLayoutManager.HORIZONTAL);
                } else {
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                }
                // Layoutmanager
                layout.setLayoutManager(llm);
            } else {
                layout.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }

            // Close realm
            TWXContentRepository.closeRealm(realm);

        }
    }
}
