/*
 * Drives a drag-selectable grid of image folders, one cell per ImageFolder. Binding loads the
 * folder's cover image as a thumbnail through BitmapCacheManager, then fills in the title and
 * image count and paints the selection background. Taps and long presses go to the
 * PreviewItemListener with the cell's adapter position. setFolders swaps the backing list and
 * redraws every cell.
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
import com.garvilin.x2img.model.ImageFolder;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.BitmapCacheManager;
import com.garvilin.x2img.utils.BitmapLoader;

import java.util.ArrayList;

public class PreviewMainAdapter
    extends DragSelectRecyclerViewAdapter
{
    private final PreviewItemListener listener;

    /**
     * Folder list indexed by adapter position; setFolders keeps the caller's list itself.
     */
    ArrayList<ImageFolder> folders;

    public PreviewMainAdapter(PreviewItemListener l) {
        folders = new ArrayList<ImageFolder>();
        listener = l;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    @CallSuper
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemViewHolder, so this cast holds.
        bindItem((PreviewMainAdapter.FolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public PreviewMainAdapter.FolderViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.grid_item_preview_main, parent, false);
        return new PreviewMainAdapter.FolderViewHolder(v, listener);
    }
    
    @CallSuper
    public void bindItem(final PreviewMainAdapter.FolderViewHolder viewHolder, int position) {
        // Lets the drag-select base adapter do its own binding first.
        super.onBindViewHolder(viewHolder, position);

        // Shown before the null check; only onBitmapLoaded hides it, and that callback is
        // registered only for a non-null folder.
        viewHolder.progressView.setVisibility(View.VISIBLE);

        ImageFolder imageFolder = (ImageFolder) getItem(position);

        if (imageFolder != null) {

            // coverPath is both the cache key and the file decoded, here at 300 by 300 in RGB_565,
            // larger than the 200 used by the plain image grid.
            BitmapCacheManager.display(viewHolder.imageView,
                                       imageFolder.coverPath, new BitmapLoader.ImageCallback<String>() {

                        @Override
                        public Bitmap loadBitmap(String val) {
                            return AppUtils.decodeScaledBitmap(val, 300, 300, Bitmap.Config.RGB_565);
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, AppCompatImageView imageView) {
                            imageView.setImageBitmap(bitmap);
                            viewHolder.progressView.setVisibility(View.GONE);
                        }

                        @Override
                        public void showPlaceholder(AppCompatImageView imageView) {
                            // Clears a recycled cell's old cover while the new one loads.
                            imageView.setImageBitmap(null);
                        }
                    });

            viewHolder.nameText.setText(imageFolder.title);

            // Appending an empty string turns the int into text; passing the bare int would pick
            // setText's resource-id overload instead.
            viewHolder.countText.setText(imageFolder.imageCount + "");

            boolean isSelected = isIndexSelected(position);

            // Reset on every bind so a recycled cell does not keep another folder's highlight.
            viewHolder.parentLayout.setBackgroundResource(isSelected ? R.color.grid_selected_bg_color : R.drawable.item_selector);
        }
    }

    public void setFolders(ArrayList<ImageFolder> items) {
        this.folders = items;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return folders.get(position);
    }

    class FolderViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

        private final PreviewItemListener listener;

        public final AppCompatImageView imageView;
        public final AppCompatTextView  nameText, countText;
        private final RelativeLayout parentLayout;
        /**
         * Captured by the loader callback and hidden once the cover bitmap arrives.
         */
        public final AppCompatImageView progressView;

        public FolderViewHolder(View itemView, PreviewItemListener listener) {
            super(itemView);
            this.listener = listener;
            imageView = (AppCompatImageView) itemView.findViewById(R.id.imageFolderItemIv);
            nameText = (AppCompatTextView) itemView.findViewById(R.id.imageFolderName);
            countText = (AppCompatTextView) itemView.findViewById(R.id.imageFolderNum);
            progressView = (AppCompatImageView) itemView.findViewById(R.id.imageProgressItemIv);
            parentLayout = (RelativeLayout) itemView.findViewById(R.id.grid_item_parent);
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
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
