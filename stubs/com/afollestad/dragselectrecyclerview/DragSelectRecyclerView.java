// Stand-in for the drag-select library's RecyclerView: after setDragSelectActive(true, index),
// moving the finger selects the range from that item to the one under the finger until it lifts.
package com.afollestad.dragselectrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DragSelectRecyclerView extends RecyclerView {

    private boolean dragSelectActive;
    private int dragStart;
    private int lastIndex;

    public DragSelectRecyclerView(Context context) {
        super(context);
    }

    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragSelectActive(boolean active, int index) {
        DragSelectRecyclerViewAdapter adapter = dragAdapter();
        if (!active || adapter == null || index < 0 || index >= adapter.getItemCount()) {
            dragSelectActive = false;
            return;
        }
        adapter.setSelected(index, true);
        dragStart = index;
        lastIndex = index;
        dragSelectActive = true;
    }

    /**
     * Unlike the library, this stub does not scroll the list when the finger nears its top or
     * bottom edge, so a drag can only reach items already on screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dragSelectActive) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                // Moves are kept from the list while dragging, so it does not scroll.
                View child = findChildViewUnder(event.getX(), event.getY());
                int index = child == null ? NO_POSITION : getChildAdapterPosition(child);
                DragSelectRecyclerViewAdapter adapter = dragAdapter();
                if (adapter != null && index != NO_POSITION && index != lastIndex) {
                    adapter.selectRange(dragStart, lastIndex, index);
                    lastIndex = index;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragSelectActive = false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private DragSelectRecyclerViewAdapter dragAdapter() {
        Adapter adapter = getAdapter();
        return adapter instanceof DragSelectRecyclerViewAdapter ? (DragSelectRecyclerViewAdapter) adapter : null;
    }
}
