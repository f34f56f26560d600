/*
 * A pager page for one content item, built in code: a full-size cover with a title bar, until
 * showContent shows the item's downloaded folder. Processing is asked for either by the "process"
 * argument or by startProcessingContentItem; when the folder is missing, a low-priority download
 * is requested and a kContentItemDownloaded notification for this id makes the page try again.
 * newInstance picks the article subclass for InDesign articles.
 */
package com.allalin.twixlreader.views.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;

/**
 * One content item of the detail pager: its cover and title until its content is downloaded,
 * then the content. A tap toggles the navigation tools.
 */
public class TWXDetailPage extends Fragment {

    /**
     * Set by the pager when it instantiates the page, after newInstance has built it.
     */
    protected TWXDetailPageDelegate delegate;
    protected String contentItemId;
    protected FrameLayout root;
    protected ImageView imageView;
    protected int startPage;
    /**
     * Once true it stays true, so a request made before the view exists is honoured when
     * onCreateView runs.
     */
    private boolean processing;

    public static TWXDetailPage newInstance(TWXContentItemPojo contentItem, boolean process, int startPage) {
        // The content type is compared ignoring case, so "InDesign-Article" also gets the article
        // page.
        TWXDetailPage page = "indesign-article".equalsIgnoreCase(contentItem.getContentType()) ? new TWXDetailPageArticle() : new TWXDetailPage();
        // Fragment state goes in arguments so a fragment recreated by the system shows the same
        // item.
        Bundle arguments = new Bundle();
        arguments.putString("contentItemId", contentItem.getId());
        arguments.putString("contentType", contentItem.getContentType());
        arguments.putString("title", contentItem.getTitleText());
        arguments.putString("coverImageUrl", contentItem.getCoverImageUrl());
        arguments.putBoolean("process", process);
        arguments.putInt("startPage", startPage);
        page.setArguments(arguments);
        return page;
    }

    public void setDelegate(TWXDetailPageDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentItemId = getArguments().getString("contentItemId");
        startPage = getArguments().getInt("startPage");
        // The OR keeps a request that came through startProcessingContentItem before the view was
        // created.
        processing = processing || getArguments().getBoolean("process");
        root = new FrameLayout(getActivity());
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String coverImageUrl = getArguments().getString("coverImageUrl");
        if (!TextUtils.isEmpty(coverImageUrl)) {
            Picasso.with(getActivity()).load(coverImageUrl).into(imageView);
        }
        TextView title = new TextView(getActivity());
        title.setText(getArguments().getString("title"));
        title.setTextColor(Color.WHITE);
        // Black at half alpha, so the cover shows through the title bar.
        title.setBackgroundColor(0x80000000);
        title.setPadding(24, 12, 24, 12);
        // Gravity.BOTTOM lays the title over the lower edge of the cover.
        root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.onDetailPageToggleNavigationTools();
                }
            }
        });
        if (processing) {
            startProcessingContentItem();
        }
        return root;
    }

    /**
     * Shows the content when it is on disk, else fetches it; the page shows it when the download
     * notification arrives.
     */
    public void startProcessingContentItem() {
        processing = true;
        // Before onCreateView there is no root to show into; only the flag is recorded, and
        // onCreateView picks it up.
        if (root == null) {
            return;
        }
        File folder = localFolder();
        // Only an existing directory counts as downloaded; otherwise the reload is asked for with
        // the application context, which outlives this fragment.
        if (folder != null && folder.isDirectory()) {
            showContent(folder);
        } else if (getActivity() != null) {
            TWXDownloadAPITask.reloadContentItem(contentItemId, TWXDownloadManager.kDownloadTypeLow, getActivity().getApplicationContext(), false);
        }
    }

    /**
     * Realm is opened and closed here; the returned File is a plain java.io.File that does not
     * depend on the Realm instance.
     */
    private File localFolder() {
        if (getActivity() == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, getActivity(), realm);
        File folder = contentItem == null ? null : contentItem.localFolder(getActivity());
        TWXContentRepository.closeRealm(realm);
        return folder;
    }

    // An image item shows its downloaded image; other items keep their cover
    protected void showContent(File folder) {
        // Only a file named image.png at the top of the folder is shown.
        File image = new File(folder, "image.png");
        if (image.isFile()) {
            Picasso.with(getActivity()).load(image).into(imageView);
        }
    }

    public void onNotification(TWXNotification notification) {
        // Only a download of this page's own item, and only after processing was asked for,
        // triggers another try.
        if (processing && TWXNotification.kContentItemDownloaded.equals(notification.getName()) && notification.getContentItemId().equals(contentItemId)) {
            startProcessingContentItem();
        }
    }

    public void goToPage(int page) {
        // The base page only records the page number; the article subclass also scrolls to it.
        startPage = page;
    }

    // Called when the page is no longer on screen
    public void cleanup() {
    }
}
