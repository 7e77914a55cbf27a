package com.rensadex.OnyxCML.Controllers.GroupEdit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.rensadex.Onyx.CustomAdapter;
import com.rensadex.Onyx.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Rows of the group editor: one checkable thermostat name per row, checked while its item is
 * selected.
 */
public class GroupEditAdapter extends CustomAdapter<GroupEditAdapterItem> {

    private final ListView mListView;
    private ArrayList<GroupEditAdapterItem> mItems = new ArrayList<>();

    public GroupEditAdapter(Context context, ListView listView) {
        super(context);
        mListView = listView;
    }

    @Override
    public void setData(ArrayList<GroupEditAdapterItem> data) {
        mItems = data;
        super.setData(data);
    }

    public Collection<GroupEditAdapterItem> getAll() {
        return mItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = getInflater().inflate(R.layout.list_item_checkbox, parent, false);
        }
        // The ListView applies its checked state to the row after this returns, so the item's
        // state is handed to it here (setAdapter clears any state set before).
        mListView.setItemChecked(position, getItem(position).isSelected);
        ((CheckedTextView) view.findViewById(R.id.item_text)).setText(getItem(position).name);
        return view;
    }
}
