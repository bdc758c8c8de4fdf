// Stand-in for the drag-select library's adapter base: keeps the set of selected positions and
// tells a SelectionListener the selected count after each change.
package com.afollestad.dragselectrecyclerview;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.TreeSet;

public abstract class DragSelectRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SelectionListener {
        void onDragSelectionChanged(int count);
    }

    private static final String KEY_SELECTED = "drag_select_selected_indices";

    private final TreeSet<Integer> selected = new TreeSet<>();
    private SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses call this from their own bind: the item view is marked activated when selected.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setActivated(isIndexSelected(position));
    }

    public boolean isIndexSelected(int index) {
        return selected.contains(index);
    }

    public void setSelected(int index, boolean select) {
        if (changeSelection(index, select)) {
            notifyItemChanged(index);
            notifyListener();
        }
    }

    public void toggleSelection(int index) {
        setSelected(index, !isIndexSelected(index));
    }

    /**
     * A drag anchored at start moved its end from oldEnd to newEnd: positions between start and
     * oldEnd that fall outside start..newEnd are deselected, start..newEnd is selected. The
     * listener is told once.
     */
    public void selectRange(int start, int oldEnd, int newEnd) {
        int from = Math.min(start, Math.min(oldEnd, newEnd));
        int to = Math.max(start, Math.max(oldEnd, newEnd));
        boolean changed = false;
        for (int i = from; i <= to; i++) {
            boolean inNew = i >= Math.min(start, newEnd) && i <= Math.max(start, newEnd);
            boolean inOld = i >= Math.min(start, oldEnd) && i <= Math.max(start, oldEnd);
            if (inNew || inOld) {
                if (changeSelection(i, inNew)) {
                    notifyItemChanged(i);
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyListener();
        }
    }

    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            selected.add(i);
        }
        notifyDataSetChanged();
        notifyListener();
    }

    /**
     * Always tells the listener, so a screen learns the count is 0 even when nothing was selected.
     */
    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
        notifyListener();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Selected positions in ascending order.
     */
    public Integer[] getSelectedPositions() {
        return selected.toArray(new Integer[selected.size()]);
    }

    public void saveState(Bundle out) {
        if (out != null) {
            out.putIntegerArrayList(KEY_SELECTED, new ArrayList<>(selected));
        }
    }

    /**
     * Puts back the saved positions. The listener is not told: the screens restore their bar from
     * the same bundle with MaterialCab.restoreState.
     */
    public void restoreState(Bundle in) {
        if (in == null) {
            return;
        }
        ArrayList<Integer> saved = in.getIntegerArrayList(KEY_SELECTED);
        if (saved == null) {
            return;
        }
        selected.clear();
        selected.addAll(saved);
        notifyDataSetChanged();
    }

    private boolean changeSelection(int index, boolean select) {
        if (index < 0 || index >= getItemCount()) {
            return false;
        }
        return select ? selected.add(index) : selected.remove(index);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onDragSelectionChanged(selected.size());
        }
    }
}
