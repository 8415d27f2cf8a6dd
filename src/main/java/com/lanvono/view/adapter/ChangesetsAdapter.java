/*
 * Backs a list of changesets with an in-memory copy that callers replace through setAdapterList or
 * empty through clearAdapter, and each of these refreshes the attached list view. getView recycles
 * row views by keeping their looked-up text views in a ViewTag stored as the view's tag, then
 * fills each row with the formatted creation time and the revision.
 */
package com.lanvono.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvono.LanvonoApplication;
import com.lanvono.R;
import com.lanvono.model.Changeset;

import java.util.ArrayList;
import java.util.List;

public class ChangesetsAdapter extends BaseAdapter {
    private List<Changeset> mList = null;
    private LayoutInflater mInflater = null;

    @SuppressLint("UseSparseArrays")
    public ChangesetsAdapter(Context context) {
        mList = new ArrayList<Changeset>();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Empties the previous internal list, then holds a new copy of the given list, so later edits
     * to the caller's list do not reach the adapter until this is called again.
     */
    public void setAdapterList(List<Changeset> list) {
        mList.clear();
        mList = new ArrayList<Changeset>(list);
        notifyDataSetChanged();
    }

    public void clearAdapter() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the changeset's own id, not from its position in the list.
        return mList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag tag;

        // A new row is inflated and its ViewTag built only once; recycled rows reuse the stored
        // tag, which saves repeating the findViewById lookups.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.layout_listview_row_changeset, null);
            tag = new ViewTag(convertView);
            assert convertView != null;
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();
        }

        Changeset changeset = mList.get(position);

        String date = LanvonoApplication.convertISODateTime(changeset.getCreatedAt());
        tag.date.setText(date);

        tag.title.setText(changeset.getRevision());

        return convertView;
    }

    private class ViewTag {
        public final TextView date;
        public final TextView project;
        public final TextView title;

        public ViewTag(View base) {
            this.date = (TextView) base.findViewById(R.id.listview_row_changeset_text_date);
            this.project = (TextView) base.findViewById(R.id.listview_row_changeset_text_project);
            this.title = (TextView) base.findViewById(R.id.listview_row_changeset_text_title);
        }
    }
}
