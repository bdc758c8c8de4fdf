/*
 * Supplies a drag-selectable RecyclerView grid of image files, where each item is a path string.
 * Creating a cell inflates the grid layout and wires taps and long presses to the shared
 * PreviewItemListener. Binding loads a thumbnail through BitmapCacheManager, shows the file name
 * and paints the cell with the selected colour or the normal selector, depending on the base
 * class's selection state. setItems swaps the whole list and redraws.
 */
package com.garvilin.x2img.adapter;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.garvilin.x2img.R;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.BitmapCacheManager;
import com.garvilin.x2img.utils.BitmapLoader;

import java.util.ArrayList;

public class ImageGridAdapter
    extends DragSelectRecyclerViewAdapter
{
    private final PreviewItemListener listener;

    /**
     * Image file paths indexed by adapter position; setItems stores the caller's list itself
     * rather than a copy.
     */
    ArrayList<String> items;

    public ImageGridAdapter(PreviewItemListener l) {
        items = new ArrayList<String>();
        listener = l;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @CallSuper
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemViewHolder, so the cast to ImageViewHolder holds.
        bindItem((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.grid_item_preview_image, parent, false);
        return new ImageViewHolder(v, listener);
    }
    
    @CallSuper
    public void bindItem(final ImageViewHolder viewHolder, int position) {
        // Lets the drag-select base adapter do its own binding before this cell is filled in.
        super.onBindViewHolder(viewHolder, position);

        // The progress indicator stays up until the loader's onBitmapLoaded callback hides it.
        viewHolder.progressView.setVisibility(View.VISIBLE);

        // The path serves as the cache key and as the value handed to loadBitmap, which asks for a
        // 200 by 200 decode in RGB_565, two bytes per pixel instead of ARGB_8888's four.
        BitmapCacheManager.display(viewHolder.imageView,
                                   getItem(position) + "", //$NON-NLS-1$
                                   new BitmapLoader.ImageCallback<String>() {

            @Override
            public Bitmap loadBitmap(String val) {
                return AppUtils.decodeScaledBitmap(val, 200, 200, Bitmap.Config.RGB_565);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, AppCompatImageView imageView) {
                imageView.setImageBitmap(bitmap);
                viewHolder.progressView.setVisibility(View.GONE);
            }

            @Override
            public void showPlaceholder(AppCompatImageView imageView) {
                // Clears any bitmap left from a recycled cell while the real one loads.
                imageView.setImageBitmap(null);
            }
        });

        viewHolder.nameText.setText(AppUtils.getFileName((String) getItem(position)));

        // Selection is held by the base adapter, so the background is set on every bind; otherwise
        // a recycled cell would keep its old highlight.
        boolean isSelected = isIndexSelected(position);

        viewHolder.parentLayout.setBackgroundResource(isSelected ? R.color.grid_selected_bg_color : R.drawable.item_selector);
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    class ImageViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

        private final PreviewItemListener listener;
        private final AppCompatImageView imageView;
        private final AppCompatTextView  nameText;
        private final RelativeLayout parentLayout;
        private final AppCompatImageView progressView;

        public ImageViewHolder(View itemView, PreviewItemListener listener) {
            super(itemView);
            this.listener = listener;
            imageView = (AppCompatImageView) itemView.findViewById(R.id.imageGridItem);
            progressView = (AppCompatImageView) itemView.findViewById(R.id.imageGridItemProgressIv);
            nameText = (AppCompatTextView) itemView.findViewById(R.id.imageGridNum);
            parentLayout = (RelativeLayout) itemView.findViewById(R.id.grid_item_parent);
            // Both listeners sit on the whole cell; taps report the adapter position at click
            // time, not the position the cell was bound with.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onItemLongClick(getAdapterPosition());
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true;
        }
    }
}
