/*
 * Feeds an expandable list with device groups as parent rows and each group's devices as child
 * rows. Both kinds of row reuse one layout, whose views are cached in a ViewHolder stored as the
 * row's tag. Group rows show the name, device count and an arrow that flips when expanded, while
 * child rows show the product name and a device arrow. setData and setSelected both replace
 * adapter state and call notifyDataSetChanged so the list redraws. The chosen child is highlighted
 * through its background's selected state.
 */
package com.rensadex.OnyxCML.Controllers.DevicesGroupedList;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitenia.aaml.AylaGroup;
import com.mitenia.aaml.AylaGroupDevice;
import com.rensadex.Onyx.R;

import java.util.ArrayList;

public class GroupedDevicesAdapter extends BaseExpandableListAdapter {

    Context mContext;

    /**
     * Starts empty so every count is 0 before setData. setData keeps the caller's list itself
     * rather than a copy.
     */
    ArrayList<AylaGroup> mData = new ArrayList<AylaGroup>();

    /**
     * Both default to 0, so the first child of the first group is drawn as selected until
     * setSelected is called.
     */
    private int mSelectedGroup;
    private int mSelectedItem;

    public GroupedDevicesAdapter(Context context) {
        mContext = context;
    }

    public void setData(ArrayList<AylaGroup> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child reports id 0, matching hasStableIds returning false.
        return 0;
    }

    @Override
    public AylaGroup getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    // Shared row layout for both groups and children
    private View getView(View view, ViewGroup parent) {
        ViewHolder vh;
        // Inflation and view lookup happen only for a fresh row. A recycled row already carries
        // its ViewHolder tag, so callers read the tag either way, and recycled rows must come from
        // this same layout.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_devices_grouped, parent, false);

            vh = new ViewHolder();

            vh.groupArrow = (ImageView) view.findViewById(R.id.group_arrow);
            vh.deviceArrow = (ImageView) view.findViewById(R.id.item_arrow);
            vh.name = (TextView) view.findViewById(R.id.item_text);
            vh.deviceCount = (TextView) view.findViewById(R.id.device_count);

            view.setTag(vh);
        }

        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        convertView  = getView(convertView, parent);

        ViewHolder vh = (ViewHolder) convertView.getTag();

        // Visibility is reset on every bind because a recycled row may last have been drawn as a
        // child.
        vh.deviceCount.setVisibility(View.VISIBLE);
        vh.groupArrow.setVisibility(View.VISIBLE);
        vh.deviceArrow.setVisibility(View.GONE);

        vh.name.setText(getGroup(groupPosition).name);
        vh.deviceCount.setText(mContext.getString(R.string.group_count, getGroup(groupPosition).device_count));

        // The arrow rotates 180 degrees while the group is expanded and 0 degrees while collapsed.
        vh.groupArrow.setRotation(isExpanded ? 180 : 0);

        convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cml_group_color));
        vh.name.setTextColor(ContextCompat.getColor(mContext, R.color.cml_group_text_color));
        vh.deviceCount.setTextColor(ContextCompat.getColor(mContext, R.color.cml_group_text_color));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count comes from device_count, not from the devices list, while getChild indexes
        // that list, so device_count must not exceed devices.size().
        return mData.get(groupPosition).device_count;
    }

    @Override
    public AylaGroupDevice getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).devices.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        convertView  = getView(convertView, parent);

        ViewHolder vh = (ViewHolder) convertView.getTag();

        vh.deviceCount.setVisibility(View.GONE);
        vh.groupArrow.setVisibility(View.GONE);
        vh.deviceArrow.setVisibility(View.VISIBLE);

        vh.name.setText(getChild(groupPosition, childPosition).product_name);

        // The empty state array clears any highlight left on a recycled row. Only the row at both
        // stored positions gets state_selected, for example group 1, child 2 after setSelected(1,
        // 2).
        convertView.getBackground().setState(groupPosition == mSelectedGroup && childPosition == mSelectedItem ? new int[] {android.R.attr.state_selected} : new int[] {});

        return convertView;
    }

    /**
     * Stores both positions and redraws so the old highlight is cleared and the new one shown.
     */
    public void setSelected(int group, int item) {
        mSelectedGroup = group;
        mSelectedItem = item;

        notifyDataSetChanged();
    }

    class ViewHolder {
        private ImageView groupArrow;
        private ImageView deviceArrow;
        private TextView name;
        private TextView deviceCount;
    }
}
