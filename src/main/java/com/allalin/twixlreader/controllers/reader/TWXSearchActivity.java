/*
 * Shows a search screen for one project: a search field on top, and below it a result list and an
 * info view that share the same space. onCreate reads the "projectId" and optional "search" extras
 * and loads the project's search cell and collection style ids from Realm. It then builds the
 * layout in code and runs a first search if a query was passed in. Each text change calls
 * reloadData, which queries the repository only for three or more characters and shows one of the
 * two lower views. contentItemClicked resolves a picked item's collection and project before
 * navigating to it.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.info.TWXInfoView;
import com.allalin.twixlreader.views.search.TWXSearchCollectionView;

import io.realm.Realm;

import java.util.ArrayList;

public class TWXSearchActivity extends AppCompatActivity {

    // * Views '

    private TWXSearchCollectionView collectionView;
    /**
     * Sits in the same area as collectionView; after reloadData runs, exactly one of the two is
     * visible.
     */
    private TWXInfoView emptyView;

    // * Private properties '

    private Activity mContext;
    /**
     * Taken from the intent and reused by every search; configureWithProjectId turns an empty
     * value into null.
     */
    private String mProjectId;

    // --------------------------------------------------
    // # Lifecycle
    // --------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProjectId = getIntent().getStringExtra("projectId");
        mContext = this;

        String search = getIntent().getStringExtra("search");
        if (search == null) {
            search = "";
        }

        // This Realm is used only to read the two style ids and is closed before any view is
        // built.
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
        String searchCellStyleId = project.getSearchCellStyleId();
        String searchCollectionStyleId = project.getSearchCollectionStyleId();
        TWXContentRepository.closeRealm(realm);

        // main container
        RelativeLayout mainContainer = new RelativeLayout(this);
        mainContainer.setBackgroundColor(Color.WHITE);

        // set navigation title
        setBarTitle("Search");
        configureWithProjectId(mProjectId, true);

        // * Search view '

        SearchView searchView = new SearchView(this);
        searchView.setQuery(search, false);
        // A prefilled query must not grab focus, so the field is made unfocusable and focus is
        // cleared; the empty-query branch below undoes this.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because results already follow every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke reruns the search, so results track the field as the user types.
                reloadData(newText);
                return false;
            }
        });

        RelativeLayout.LayoutParams lParamsSearchView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The id is what the BELOW rules for the result list and the empty view point at, keeping
        // both under the field.
        searchView.setId(R.id.my_search_view);

        // With no query passed in, the field takes focus and the keyboard opens so the user can
        // type at once.
        if (search.equals("")) {
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
        }

        mainContainer.addView(searchView, lParamsSearchView);

        if (search.equals("")) {
            TWXActivityKit.showKeyboard(this);
        }

        // collection view
        collectionView = new TWXSearchCollectionView(this);
        collectionView.configureWithCollection(searchCellStyleId, searchCollectionStyleId, this);
        RelativeLayout.LayoutParams lParamsCollectionView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lParamsCollectionView.addRule(RelativeLayout.BELOW, R.id.my_search_view);
        mainContainer.addView(collectionView, lParamsCollectionView);

        // empty view
        RelativeLayout.LayoutParams lParamsEmptyView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lParamsEmptyView.addRule(RelativeLayout.BELOW, R.id.my_search_view);
        emptyView = new TWXInfoView(this, "");
        emptyView.configureWithMessage("Nothing found");
        emptyView.configureWithCollection(searchCollectionStyleId, this);
        // Starts hidden, so before the first text change only an empty result list shows under the
        // field.
        emptyView.setVisibility(View.INVISIBLE);
        mainContainer.addView(emptyView, lParamsEmptyView);

        this.setContentView(mainContainer);

        // search
        if (!search.equals("")) {
            // setQuery ran before the listener was attached, so it fired no change event; the
            // first search is run here once both lower views exist.
            reloadData(search);
        }
    }

    /**
     * Queries of one or two characters never reach the repository. For example, "ab" shows the
     * empty view with no message, "abc" with no hits shows the nothing-found string, and "abc"
     * with hits loads and shows the list.
     */
    private void reloadData(String search) {
        ArrayList<TWXContentItemPojo> contentItems = null;

        // results
        if (search.length() > 2) {
            Realm realm = Realm.getDefaultInstance();
            contentItems = TWXRealmPojoAdapter.getPojoArrayFromContentItems(TWXContentRepository.searchContentItems(search, mProjectId, this, realm), 200);
            TWXContentRepository.closeRealm(realm);

            // An empty result is turned into null so the single check below covers both the
            // too-short and the no-hit case.
            if (contentItems.size() == 0) {
                contentItems = null;
            } else {
                collectionView.loadCollection(contentItems);
            }
        }

        // load content
        if (contentItems == null) {
            emptyView.setVisibility(View.VISIBLE);
            // Uses the same three-character boundary as the check above, so short queries show a
            // blank message.
            if (search.length() < 3) {
                emptyView.configureWithMessage("");
            } else {
                emptyView.configureWithMessage(getResources().getString(R.string.contentitems_nothing_found));
            }
            collectionView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            collectionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The item passed in is only used for its id; the collection and project ids come from the
     * stored Realm record. Any exception during lookup or navigation is logged, the Realm is
     * closed and no navigation happens.
     */
    public void contentItemClicked(TWXContentItemPojo contentItem) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            TWXContentItem storedItem = TWXContentRepository.contentItemById(contentItem.getId(), this, realm);
            String collectionId = storedItem.getCollectionId();
            String projectId = storedItem.getProjectId();
            // Closed before navigating, since only the two id strings are needed afterwards.
            TWXContentRepository.closeRealm(realm);

            TWXNavigator.navigateToContentItem(contentItem.getId(), collectionId, projectId, 0, mContext);
        } catch (Exception e) {
            TWXLogger.error(e);
            TWXContentRepository.closeRealm(realm);
        }
    }

    ///////////////////////////////////
    // Private methods               //
    ///////////////////////////////////

    private void dismiss() {
        finish();
    }

    // --------------------------------------------------
    // # Actionbar
    // --------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back always finishes the activity.
        dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is routed to back; the method still returns false in every case.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return false;
    }

    /**
     * An empty project id is passed on as null; otherwise the id is handed through unchanged.
     */
    private void configureWithProjectId(String projectId, boolean showBackButton) {
        ActionBar ab = this.getSupportActionBar();
        if (TextUtils.isEmpty(projectId)) {
            TWXActivityKit.configureWithProjectId(this, ab, null, null, showBackButton);
        } else {
            TWXActivityKit.configureWithProjectId(this, ab, null, projectId, showBackButton);
        }
    }

    private void setBarTitle(CharSequence title) {
        ActionBar ab = this.getSupportActionBar();
        TWXActivityKit.setBarTitle(this, ab, title);
    }

    private void setBarTitle(@StringRes int resId) {
        ActionBar ab = this.getSupportActionBar();
        TWXActivityKit.setBarTitle(this, ab, resId);
    }
}
