package com.garvilin.x2img.adapter;

/**
 * Taps and long presses on the cells of the grid adapters.
 */
public interface PreviewItemListener {
    void onItemClick(int index);

    void onItemLongClick(int index);
}
