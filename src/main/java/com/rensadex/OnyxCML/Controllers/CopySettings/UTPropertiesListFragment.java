/*
 * Shows a fixed list of setting groups with multi-select checkboxes and turns the checked rows
 * into a bitmask for the copy flow. Checking a row is done by the ListView's multiple choice mode,
 * and each click only refreshes whether the next menu item is enabled. Pressing next stores the
 * bitmask in DeviceCopyDatastore.selectedSettings and opens the device selection fragment, which
 * reads that value.
 */
package com.rensadex.OnyxCML.Controllers.CopySettings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.rensadex.Onyx.CustomAdapter;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.R;

import java.util.ArrayList;
import java.util.Arrays;

public class UTPropertiesListFragment extends CustomFragment {

    private Menu mMenu;
    private ListView mList;
    /**
     * Position in this list fixes each group's bit: index i maps to 1 << i, so reordering or
     * inserting entries changes which settings the bitmask selects. With ten entries the bits run
     * from 0x1 to 0x200.
     */
    private ArrayList<String> mProperties = new ArrayList<>(Arrays.asList(
            "Current Mode",
            "Program Schedule",
            "Programmable Temperature Setpoints",
            "Non-Programmable & Hold Temperature Setpoints",
            "Fan Setpoints",
            "Humidification / Dehumidification Settings",
            "Thermostat Location",
            "Servicing Dealer",
            "Holiday Schedule",
            "Notification Settings"
    ));

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next_menu, menu);
        mMenu = menu;
        setMenuButtonState();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setMenuButtonState() {
        // Reads mList, so populateList must have run before the menu is created; next stays
        // disabled while nothing is checked.
        mMenu.findItem(R.id.menu_item_next).setEnabled(mList.getCheckedItemCount() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        if (item.getItemId() == R.id.menu_item_next) {
            // The bitmask must be stored before the next fragment opens, since that fragment reads
            // it from DeviceCopyDatastore.
            DeviceCopyDatastore.selectedSettings = convertSelectedIndexPathsToInteger();
            openFragment(getCopyToDevicesFragment(), "copy_to_devices_fragment", false);
            success = true;
        } else {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Builds the fragment opened by next; overriding this changes where the flow goes.
     */
    public Fragment getCopyToDevicesFragment() {
        return new UTCopyToDevicesFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((OnyxActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.copy_properties_list_actionbar_title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_container_gradient, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateList();
    }

    private void populateList() {
        if (getView() != null) {
            mList = getView().findViewById(R.id.list_view);
            mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            PropertyAdapter adapter = new PropertyAdapter(getContext());
            adapter.setData(mProperties);

            mList.setAdapter(adapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The list's choice mode already toggled the row; this only refreshes the next
                    // button.
                    setMenuButtonState();
                }
            });
        }
    }

    private static int getValueForIndex(int index) {
        // Example: index 6 gives 64 (0x40) and index 9 gives 512 (0x200).
        return (1 << index);
    }

    private int convertSelectedIndexPathsToInteger() {
        // Positions never checked are absent from the array and read as false.
        SparseBooleanArray selected = mList.getCheckedItemPositions();
        int value = 0;

        int l = mProperties.size();
        // Example: with Current Mode (index 0) and Thermostat Location (index 6) checked, value
        // becomes 1 | 64 = 65.
        for (int i = 0;i < l; ++i) {
            if (selected.get(i)) {
                value |= getValueForIndex(i);
            }
        }

        return value;
    }

    private static class PropertyAdapter extends CustomAdapter<String> {

        public PropertyAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder vh;

            // A row is inflated only when no view is recycled, and its text view is cached in the
            // tag.
            if (view == null) {
                view = getInflater().inflate(R.layout.list_item_checkbox, viewGroup, false);

                vh = new ViewHolder();
                vh.item = view.findViewById(R.id.item_text);
                view.setTag(vh);
            } else {
                vh = (ViewHolder)view.getTag();
            }

            vh.item.setText(getItem(i));

            return view;
        }
    }

    private static class ViewHolder {
        CheckedTextView item;
    }
}
