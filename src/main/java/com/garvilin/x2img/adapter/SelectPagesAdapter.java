/*
 * Shows the pages of a document held by X2ImgCore as a drag-selectable grid of numbered
 * thumbnails. setCore must come before any binding, because it supplies the page count and resets
 * the thumbnail cache. Each bind renders its page on the calling thread, 100 pixels wide, on first
 * use and caches the result by position. The cell's preview button renders the same page 640 wide
 * into a dialog, and taps and long presses on the cell go to the PreviewItemListener.
 */
package com.garvilin.x2img.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.support.annotation.CallSuper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.garvilin.core.X2ImgCore;
import com.garvilin.x2img.R;

import java.util.HashMap;

public class SelectPagesAdapter
    extends DragSelectRecyclerViewAdapter
{
    private final PreviewItemListener listener;
    private X2ImgCore core;
    /**
     * Row count; it stays 0 until setCore supplies a core, so no row binds before then.
     */
    private int pageCount = 0;

    // page thumbnails keyed by page index
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    public SelectPagesAdapter(PreviewItemListener l) {
        listener = l;
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    @Override
    @CallSuper
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public PageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.grid_item_select_pages, parent, false);
        return new PageViewHolder(v, listener);
    }

    public void showPreview(Context context, int pageIndex) {
        // Height keeps the page's aspect ratio: pageSize.x is a float, so width / pageSize.x is
        // float division. A 612 by 792 page gives 640 / 612 * 792 = 828.2, truncated to 828.
        PointF pageSize = core.getPageSize(pageIndex);
        int width = 640;
        int height = (int) (pageSize.y * (width / pageSize.x));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Renders on the calling thread, so the dialog opens only after drawing finishes.
        core.drawPage(bitmap, pageIndex, width, height, 0, 0, width, height);

        if (bitmap != null) {
            AppCompatImageView imageView = new AppCompatImageView(context);
            imageView.setImageBitmap(bitmap);
            imageView.setAdjustViewBounds(true);

            // The title shows the 1-based page number, so pageIndex 0 reads as page 1.
            new AlertDialog.Builder(context)
                    .setView(imageView)
                    .setTitle((pageIndex + 1) + " " + context.getString(R.string.simple_preview))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    public void setCore(X2ImgCore core) {
        // A null core sets the count to zero, leaving no rows to bind.
        if (core != null) {
            this.core = core;
            pageCount = this.core.countPages();
        } else {
            pageCount = 0;
        }
        // A fresh cache, because thumbnails keyed by index would otherwise show pages from the
        // earlier document.
        bitmapCache = new HashMap<Integer, Bitmap>();
        notifyDataSetChanged();
    }
    
    @CallSuper
    public void bindItem(final PageViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);

        viewHolder.progressView.setVisibility(View.VISIBLE);

        // getItem gives the 1-based page number, so position 0 is labelled 1.
        viewHolder.numberText.setText(getItem(position).toString());


        boolean isSelected = isIndexSelected(position);
        viewHolder.parentLayout.setBackgroundResource(isSelected ? R.color.grid_selected_bg_color : R.drawable.item_selector);

        // Keyed by position, so scrolling back to a page reuses its render instead of drawing it
        // again.
        Bitmap bitmap = bitmapCache.get(position);

        if (bitmap == null) {
            PointF pageSize = core.getPageSize(position);
            int width = 100;
            // Same aspect-ratio scaling as the preview: a 612 by 792 page gives 100 / 612 * 792 =
            // 129.4, stored as 129.
            int height = (int) (pageSize.y * (width / pageSize.x));
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            core.drawPage(bitmap, position, width, height, 0, 0, width, height);
            bitmapCache.put(position, bitmap);
        }

        viewHolder.imageView.setImageBitmap(bitmap);
        // The render above is synchronous, so the progress view is hidden in the same bind that
        // showed it.
        viewHolder.progressView.setVisibility(View.GONE);

        // Set anew on every bind and capturing this bind's position, so a recycled cell previews
        // the page it now shows.
        viewHolder.previewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPreview(v.getContext(), position);
            }
        });
    }

    public Object getItem(int position) {
        // Boxed 1-based page number, used as the cell's label.
        return position + 1;
    }

    class PageViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

        private final PreviewItemListener listener;
        private final AppCompatImageView imageView;
        private final AppCompatTextView  numberText;
        private final AppCompatImageButton previewButton;
        private final RelativeLayout parentLayout;
        private final AppCompatImageView progressView;

        public PageViewHolder(View itemView, PreviewItemListener listener) {
            super(itemView);
            this.listener = listener;
            imageView = (AppCompatImageView) itemView.findViewById(R.id.imageGridItem);
            progressView = (AppCompatImageView) itemView.findViewById(R.id.imageGridItemProgressIv);
            numberText = (AppCompatTextView) itemView.findViewById(R.id.imageGridNum);
            previewButton = (AppCompatImageButton) itemView.findViewById(R.id.previewButton);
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
