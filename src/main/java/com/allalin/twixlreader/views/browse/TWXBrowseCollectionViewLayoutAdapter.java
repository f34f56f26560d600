/*
 * Turns each rendered TWXLine into one horizontal row of equal-width cells, one per style column,
 * where each cell stacks a cover loaded with Picasso over its title. Every row has the same
 * height, computed once in the constructor. A tap is routed by the hosting activity's type: browse
 * and detail screens are dismissed with the item's id, the search screen receives the item itself.
 * Each call to sendNotifications rebinds every row.
 */
package com.allalin.twixlreader.views.browse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXSearchActivity;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXLine;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows rendered lines of content items, each item as its cover and title; a tap opens the item
 * through the screen that shows the list.
 */
public class TWXBrowseCollectionViewLayoutAdapter extends RecyclerView.Adapter<TWXBrowseCollectionViewLayoutAdapter.LineHolder> {

    private final List<TWXLine> lines;
    private final Context context;
    private final Activity activity;
    private final TWXCollectionStylePojo style;
    /**
     * Row height in pixels, shared by every line for the adapter's lifetime.
     */
    private final int lineHeight;

    public TWXBrowseCollectionViewLayoutAdapter(List<TWXLine> lines, String projectId, Context context, Activity activity, TWXCollectionStylePojo style, Object options, long availableWidth, int availableHeight) {
        this.lines = lines;
        this.context = context;
        this.activity = activity;
        this.style = style;
        // A style without a cell height gives each line the whole available height
        this.lineHeight = TWXPixelKit.scaledPixel(style.getCellHeight() > 0 ? style.getCellHeight() : availableHeight, context);
    }

    static class LineHolder extends RecyclerView.ViewHolder {
        LineHolder(LinearLayout line) {
            super(line);
        }
    }

    @Override
    public LineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        // The row fills the list's width and takes the fixed lineHeight.
        line.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
        return new LineHolder(line);
    }

    @Override
    public void onBindViewHolder(LineHolder holder, int position) {
        LinearLayout line = (LinearLayout) holder.itemView;
        // Rows are recycled, so the previous line's cells must be removed before new ones are
        // added.
        line.removeAllViews();
        List<TWXContentItemPojo> items = lines.get(position).getItems();
        // At least one column is laid out even when the style gives zero or less. Columns past the
        // last item get an empty View, so a short line keeps equal widths: 3 columns and 2 items
        // give two cells and a blank third, each a third wide; items past the column count are not
        // shown.
        for (int column = 0; column < Math.max(1, style.getColumns()); column++) {
            // Width 0 with weight 1 splits the row equally among the columns.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            line.addView(column < items.size() ? cell(items.get(column)) : new View(context), params);
        }
    }

    private View cell(final TWXContentItemPojo item) {
        int padding = TWXPixelKit.scaledPixel(4, context);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(padding, padding, padding, padding);

        ImageView cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The gray shows while Picasso loads and stays when the item has no cover URL.
        cover.setBackgroundColor(Color.LTGRAY);
        if (!TextUtils.isEmpty(item.getCoverImageUrl())) {
            Picasso.with(context).load(item.getCoverImageUrl()).into(cover);
        }
        // Height 0 with weight 1 gives the cover all the height the title leaves.
        cell.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView title = new TextView(context);
        String text = item.getTitleText();
        // On a browse screen that asks for debug info, the id and content type go on a second line
        // under the title.
        if (activity instanceof TWXBrowseCollectionActivity && ((TWXBrowseCollectionActivity) activity).showDebugInfo()) {
            text = text + "\n" + item.getId() + " (" + item.getContentType() + ")";
        }
        title.setText(text);
        if (style.getTextColor() != null) {
            title.setTextColor(TWXColorKit.parseColor(style.getTextColor()));
        }
        cell.addView(title);

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked(item);
            }
        });
        return cell;
    }

    private void clicked(TWXContentItemPojo item) {
        // A tap on any other kind of activity does nothing.
        if (activity instanceof TWXBrowseCollectionActivity) {
            ((TWXBrowseCollectionActivity) activity).dismissAction("contentItem", item.getId());
        } else if (activity instanceof TWXDetailCollectionActivity) {
            ((TWXDetailCollectionActivity) activity).dismissAction("contentItem", item.getId());
        } else if (activity instanceof TWXSearchActivity) {
            ((TWXSearchActivity) activity).contentItemClicked(item);
        }
    }

    @Override
    public int getItemCount() {
        // Counts lines, not content items.
        return lines.size();
    }

    // Covers and downloads that finished show on the next bind
    public void sendNotifications(TWXNotification notification) {
        // Rebinding rebuilds every cell and reloads every cover.
        notifyDataSetChanged();
    }
}
