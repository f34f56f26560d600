/*
 * Reads article.json from the downloaded folder and builds a vertical scroll of pages, each an
 * image followed by any image sequence views and link buttons, and puts it over the cover, which
 * is then hidden. Page views and sequence views are kept in lists so goToPage can scroll to a
 * page's top and cleanup can stop every sequence. The content is built once per instance, and
 * later calls return early. A parse or file failure is logged and leaves the cover and title
 * showing.
 */
package com.allalin.twixlreader.views.detail;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.views.detail.article.TWXImageSequenceView;
import com.allalin.twixlreader.views.detail.article.model.TWXImageSequence;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * An article: its pages one below the other, each with its image sequences and links, as the
 * downloaded article.json describes them.
 */
public class TWXDetailPageArticle extends TWXDetailPage {

    /**
     * Non-null marks the content as built, so a second download notification cannot add the
     * article twice.
     */
    private ScrollView scrollView;
    private final List<View> pages = new ArrayList<>();
    private final List<TWXImageSequenceView> sequences = new ArrayList<>();

    @Override
    protected void showContent(File folder) {
        if (scrollView != null) {
            return;
        }
        try (Scanner scanner = new Scanner(new File(folder, "article.json"), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file; the file must be an object with a "pages" array.
            JSONArray pageList = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("pages");
            LinearLayout column = new LinearLayout(getActivity());
            column.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < pageList.length(); i++) {
                View page = page(pageList.getJSONObject(i), folder);
                pages.add(page);
                column.addView(page);
            }
            scrollView = new ScrollView(getActivity());
            scrollView.addView(column);
            // Index 1 puts the article above the cover image at index 0 and below the title bar
            // added after it, which stays on top.
            root.addView(scrollView, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setVisibility(View.GONE);
            // Applies the startup page, or a page set by goToPage before the content existed, now
            // that the page views are in place.
            goToPage(startPage);
            startAutoPlay(false);
        } catch (Exception e) {
            // A missing file, bad JSON or a missing required key all end here with nothing added,
            // since root.addView comes after all pages are built.
            TWXLogger.error("Could not show article " + contentItemId, e);
        }
    }

    private View page(JSONObject description, File folder) throws Exception {
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(getActivity());
        image.setAdjustViewBounds(true);
        // The required "image" key names a file inside the folder; decodeFile gives null for a
        // file it cannot read, leaving the image empty.
        image.setImageBitmap(BitmapFactory.decodeFile(new File(folder, description.getString("image")).getPath()));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.onDetailPageToggleNavigationTools();
            }
        });
        page.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        JSONArray sequenceList = description.optJSONArray("imageSequences");
        // The null check sits in the loop condition, so an absent "imageSequences" key means no
        // sequences.
        for (int i = 0; sequenceList != null && i < sequenceList.length(); i++) {
            TWXImageSequence sequence = imageSequence(sequenceList.getJSONObject(i));
            // Sequences that fail isValid are left out without a log.
            if (sequence.isValid(null, folder)) {
                TWXImageSequenceView view = new TWXImageSequenceView(getActivity(), sequence, folder, delegate);
                sequences.add(view);
                // Width and height come from the JSON and are scaled to pixels; optInt gives 0
                // when a key is absent.
                page.addView(view, new LinearLayout.LayoutParams(TWXPixelKit.scaledPixel(sequence.getWidth(), getActivity()), TWXPixelKit.scaledPixel(sequence.getHeight(), getActivity())));
            }
        }

        JSONArray links = description.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            final JSONObject link = links.getJSONObject(i);
            Button button = new Button(getActivity());
            button.setText(link.getString("title"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onLoadURL(link.optString("url"));
                }
            });
            page.addView(button);
        }
        return page;
    }

    /**
     * basepath, format and count are required and throw when missing; autoPlay, delay, interval,
     * allowSwiping and tapPlayPause fall back to a new TWXImageSequence's own values, loop and
     * reverse to false, analyticsName to "", and width and height to 0.
     */
    public static TWXImageSequence imageSequence(JSONObject description) throws Exception {
        TWXImageSequence sequence = new TWXImageSequence();
        sequence.setBasepath(description.getString("basepath"));
        sequence.setFormat(description.getString("format"));
        sequence.setCount(description.getInt("count"));
        sequence.setLoop(description.optBoolean("loop"));
        sequence.setReverse(description.optBoolean("reverse"));
        sequence.setAutoPlay(description.optBoolean("autoPlay", sequence.isAutoPlay()));
        sequence.setDelay((float) description.optDouble("delay", sequence.getDelay()));
        sequence.setInterval((float) description.optDouble("interval", sequence.getInterval()));
        sequence.setAllowSwiping(description.optBoolean("allowSwiping", sequence.isAllowSwiping()));
        sequence.setTapPlayPause(description.optBoolean("tapPlayPause", sequence.isTapPlayPause()));
        sequence.setAnalyticsName(description.optString("analyticsName"));
        sequence.setWidth(description.optInt("width"));
        sequence.setHeight(description.optInt("height"));
        return sequence;
    }

    // Starts the sequences marked autoPlay
    public void startAutoPlay(boolean fromFullScreen) {
        for (TWXImageSequenceView sequence : sequences) {
            sequence.startAutoPlay();
        }
    }

    @Override
    public void goToPage(final int page) {
        super.goToPage(page);
        // An out-of-range page, or one set before the content exists, is only recorded in
        // startPage, which showContent applies later.
        if (scrollView != null && page >= 0 && page < pages.size()) {
            // Posting waits until after layout, when getTop of the target page is known; before
            // layout it would read 0.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, pages.get(page).getTop());
                }
            });
        }
    }

    @Override
    public void cleanup() {
        for (TWXImageSequenceView sequence : sequences) {
            sequence.stop();
        }
    }
}
