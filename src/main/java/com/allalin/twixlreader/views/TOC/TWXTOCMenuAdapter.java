/*
 * Feeds table-of-contents entries into a RecyclerView, one row per TWXTOCMenuItem showing a title,
 * a subtitle and a thumbnail loaded with Picasso. setMenuItems swaps in the list and a selection
 * listener and triggers a full rebind. Each MenuViewHolder keeps the listener it was created with.
 * On a tap it reports the title and content item id last bound to its row.
 */
package com.allalin.twixlreader.views.TOC;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.base.TWXTopCropImageView;

import java.util.ArrayList;
import java.util.List;

public final class TWXTOCMenuAdapter extends RecyclerView.Adapter<TWXTOCMenuAdapter.MenuViewHolder>{

    /**
     * Starts empty, so getItemCount returns 0 and no holder is requested before setMenuItems
     * supplies a listener.
     */
    private List<TWXTOCMenuItem> menuItems = new ArrayList<>();
    private Context context;
    private MenuItemSelectedListener menuItemSelectedListener;

    public TWXTOCMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list reference, not a copy, so later edits to that list only show after
     * another notify call.
     */
    public void setMenuItems(List<TWXTOCMenuItem> menuItems, MenuItemSelectedListener menuItemSelectedListener) {
        this.menuItems = menuItems;
        this.menuItemSelectedListener = menuItemSelectedListener;
        notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The current listener is captured here; holders built before a later setMenuItems call
        // keep the earlier listener.
        return new MenuViewHolder(menuItemSelectedListener, LayoutInflater.from(context).inflate(R.layout.menu_toc_item_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {

        TWXTOCMenuItem menuItem = menuItems.get(position);
        holder.textView.setText(menuItem.getTitle());
        // The content item id rides on the title view as a tag, so the click handler can read it
        // back for whichever item was last bound to this recycled row.
        holder.textView.setTag(R.integer.TAG_POSITION_ID, position);
        holder.textView.setTag(R.integer.TAG_CONTENTITEM_ID, menuItem.getContentItemId());
        holder.subtitleView.setText(menuItem.getSubTitle());
        TWXLogger.info("Loading TOC thumbnail: " + menuItem.getImageUrl());
        // Picasso loads asynchronously and ties the request to this image view, so a recycled
        // row's earlier load is replaced by this one.
        Picasso.with(context).load(menuItem.getImageUrl()).into(holder.imageView);

    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relLayout;
        public TextView textView;
        public TextView subtitleView;
        public TWXTopCropImageView imageView;
        public View divider;


        public MenuViewHolder(final MenuItemSelectedListener menuItemSelectedListener, View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Reads the title and content id from the view at click time rather than from
                    // a position, so the values match the current binding; toString() requires a
                    // non-null content item id tag.
                    menuItemSelectedListener.menuItemSelected(textView.getText().toString(), textView.getTag(R.integer.TAG_CONTENTITEM_ID).toString());
                }
            });
            relLayout = (RelativeLayout) itemView.findViewById(R.id.menuRelativeLayout);

            textView = (TextView) itemView.findViewById(R.id.menuTextview);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(null, Typeface.BOLD);

            subtitleView = (TextView) itemView.findViewById(R.id.menuSubtitleview);
            subtitleView.setTextColor(Color.rgb(127, 127, 127));
            subtitleView.setTypeface(null, Typeface.NORMAL);

            imageView = (TWXTopCropImageView) itemView.findViewById(R.id.menuImage);
            imageView.setBackgroundColor(Color.WHITE);

            divider = itemView.findViewById(R.id.menuDivider);
            divider.setBackgroundColor(Color.rgb(227, 227, 229));
            divider.setAlpha(0.25f);

        }
    }

    public interface MenuItemSelectedListener {
        void menuItemSelected(String tocItemTitle, String tocItemContentId);
    }
}
