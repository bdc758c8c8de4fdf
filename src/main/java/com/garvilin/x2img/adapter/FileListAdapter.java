/*
 * Backs a file-picker list: entries are appended one at a time into a linked list, and each row
 * shows the entry's name with an icon chosen from its type. Rows are inflated once and then reused
 * through convertView.
 */
package com.garvilin.x2img.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvilin.x2img.R;
import com.garvilin.x2img.model.FileEntry;

import java.util.LinkedList;

public class FileListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final LinkedList<FileEntry> entries;

    public FileListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        this.entries = new LinkedList<>();
    }

    /**
     * Maps a file type to a drawable id; any type this switch does not handle yields 0.
     */
    private int iconFor(FileEntry.FileType type) {
        int resId = 0;

        switch (type) {
            case PARENT:
                resId = R.drawable.ic_folder_arrow_up;
                break;
            case DIR:
                resId = R.drawable.ic_folder_dir;
                break;
            case DOC:
                resId = R.drawable.ic_folder_doc;
                break;
        }

        return resId;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflates only when the list has no recycled row to hand back; otherwise the old row is
        // refilled below.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_pick_file, null);
        }

        FileEntry entry = entries.get(position);

        ((AppCompatTextView) view.findViewById(R.id.name)).setText(entry.name);
        ((AppCompatImageView) view.findViewById(R.id.icon)).setImageResource(iconFor(entry.type));
        return view;
    }

    /**
     * Clearing does not call notifyDataSetChanged, so the list view sees the change when the next
     * add notifies.
     */
    public void clear() {
        entries.clear();
    }

    public void add(FileEntry entry) {
        // Each add notifies on its own, so adding n entries redraws the list n times.
        entries.add(entry);
        notifyDataSetChanged();
    }
}
