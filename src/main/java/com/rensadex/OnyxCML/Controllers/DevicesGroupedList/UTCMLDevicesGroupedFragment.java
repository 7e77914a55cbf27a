/*
 * Shows the user's devices as an expandable list of groups, headed by a synthetic "All Systems"
 * group that holds every device. getListItems fetches groups and devices together, prepends that
 * group with addAllGroup, sorts, and then either shows the new-device setup screen or lets
 * populateList bind a fresh GroupedDevicesAdapter. mGroups, the inherited mDevices and the
 * position pair currentSelectedGroup/currentSelectedDevice are shared by the click handler, the
 * tablet auto-selection and the rename flow. Groups are added from the options menu and renamed,
 * edited or deleted by long-pressing a group header, with names required to be non-empty and
 * unique ignoring case.
 */
package com.rensadex.OnyxCML.Controllers.DevicesGroupedList;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.mitenia.aaml.AylaCommProxy;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaGroup;
import com.mitenia.aaml.AylaGroupDevice;
import com.rensadex.Onyx.DeviceListFragment;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.Onyx.Util;
import com.rensadex.OnyxCML.Controllers.CopySettings.UTCopyFromDeviceFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.DeviceSetup.UTCMLDeviceSetupFragment;
import com.rensadex.OnyxCML.Controllers.GroupEdit.GroupEditFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Positions stored in currentSelectedGroup and currentSelectedDevice index into mGroups and each
 * group's devices list in their sorted order, so any re-sort must also remap them.
 */
public class UTCMLDevicesGroupedFragment extends DeviceListFragment {
    /**
     * Stays null until the first fetch succeeds; after that, sorting puts the "All Systems" group
     * at index 0.
     */
    private ArrayList<AylaGroup> mGroups;
    private GroupedDevicesAdapter mAdapter;
    /**
     * -1 means no group is selected; it is public, unlike the private group list it indexes.
     */
    public int currentSelectedGroup = -1;

    // *************************************************************************************
    // Overrides
    // *************************************************************************************

    @Override public int getOptionsMenuId() {
        return R.menu.grouped_devices_menu;
    }

    /**
     * Only the add-group and copy-settings items are handled here; every other item falls through
     * to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_add_group:
                addGroupModal();
                handled = true;
                break;

            case R.id.menu_copy_settings:
                openCopySettingsFragment();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Both layouts get a listener because populateList switches which one is visible, and a pull
     * can come from either.
     */
    @Override public void attachRefreshListener() {
        // 'SwipeRefreshListener' will be attached to both layouts:
        // the plain list layout and the expandable list layout.
        if (getView() != null) {
            ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_layout_list))
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override public void onRefresh() {
                            // Hide the pull-to-refresh progress wheel
                            ((SwipeRefreshLayout)getView()
                                    .findViewById(R.id.refresh_layout_list)).setRefreshing(false);
                            // Passing false skips redrawing the stale list, since the spinner has
                            // just been hidden and a fresh fetch follows.
                            getListItems(false);
                        }
                    });

            ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_layout_expandable_list))
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override public void onRefresh() {
                            // Hide the pull-to-refresh progress wheel
                            ((SwipeRefreshLayout)getView()
                                    .findViewById(R.id.refresh_layout_expandable_list))
                                    .setRefreshing(false);
                            getListItems(false);
                        }
                    });
        }
    }

    @Override public UTTStatModel createTStatModel() {
        return new UTCMLTStatModel(getActivity());
    }

    /**
     * Broadcast registration is left empty, so refreshes come only from pulls, list loads and the
     * group actions below.
     */
    @Override public void registerBroadcastListener() {
        // No action
    }
    @Override public void unregisterBroadcastListener() {
        // No action
    }


    // *************************************************************************************
    // DeviceListFragment Overrides
    // *************************************************************************************

    @Override public void getListItems(boolean populateIfDevicesExist) {
        // If requested, show the list we still have while loading
        if (mGroups != null && populateIfDevicesExist) {
            // Only runs when a previous fetch has filled mGroups, so the old list stays visible
            // while the new one loads.
            populateList();
        }

        showLoading();
        // The promise resolves with an Object[] holding the group list at index 0 and the device
        // list at index 1; both casts are unchecked.
        AylaGroup.getGroupsAndDevices().then(new Promise.Runnable() {
            @Override public Object run(Object result) {
                Object[] resultArray = (Object[])result;
                mGroups = (ArrayList<AylaGroup>)resultArray[0];
                mDevices = (ArrayList<AylaDevice>)resultArray[1];

                // addAllGroup must run before sortGroups so the synthetic group is placed first.
                // It must also run before the device check below, because its device_count equals
                // mDevices.size(). With no user groups and 2 devices, the check therefore still
                // finds a count of 2 and the list is shown.
                addAllGroup();
                sortGroups(true);

                if (!userHasRegisteredDevice()) {
                    showSetupNewDevice();
                } else {
                    populateList();
                }

                hideLoading();

                return null;
            }
        }).fail(new Promise.Runnable() {
            // On failure only the spinner is cleared; mGroups, mDevices and the visible list keep
            // their previous values.
            @Override public Object run(Object result) {
                hideLoading();
                return null;
            }
        }).exec(this);
    }
    @Override protected void populateList() {
        if (getView() != null) {
            // On tablets the loading state is left to other code, so only phones hide it here.
            if (!Util.isTablet(getActivity())) {
                hideLoading();
            }

            // The plain list layout is hidden and the expandable one shown; the setup branch below
            // decides what appears inside it.
            getView().findViewById(R.id.refresh_layout_list).setVisibility(View.GONE);
            getView().findViewById(R.id.refresh_layout_expandable_list).setVisibility(View.VISIBLE);
            ExpandableListView expandableList =
                    (ExpandableListView)getView().findViewById(R.id.expandable_list_view);

            // Set expandable list view settings
            expandableList.setChildDivider(new ColorDrawable(Color.WHITE));
            expandableList.setGroupIndicator(null);

            // Populate the expandable list view
            // Load either: SetupNewDevice, or show the Lists
            if (mDevices.size() == 0) {
                showSetupNewDevice();
            } else {
                hideSetupNewDevice();
                // A new adapter is built on every populate, so any selection highlight is lost
                // until selectCurrentDeviceIfTablet restores it below.
                mAdapter = new GroupedDevicesAdapter(getActivity());
                expandableList.setOnItemLongClickListener(new GroupLongPress());
                expandableList.setOnChildClickListener(new DeviceClick());
                expandableList.setAdapter(mAdapter);
                // Data is set after the adapter is attached, so the list redraws from the
                // adapter's own change notification.
                mAdapter.setData(mGroups);

                // Expand the beginning group
                expandableList.expandGroup(0);

                // Runs after group 0 has been expanded, so the tablet logic can rely on the
                // adapter holding the current groups.
                selectCurrentDeviceIfTablet();
            }
        }
    }


    // *************************************************************************************
    // Groups
    // *************************************************************************************

    private void addGroupModal() {
        // Invalid input reopens a brand-new dialog, because the positive button has already
        // dismissed this one.
        final EditText name = new EditText(getActivity());
        name.setTextColor(Color.BLACK);
        name.setSingleLine(true);
        int margin = getResources().getDimensionPixelSize(R.dimen.modal_custom_view_margin);

        new android.support.v7.app.AlertDialog.Builder(getContext())
            .setTitle(R.string.group_add_modal_title)
            .setView(name, margin, 0, margin, 0)
            .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Passing null makes every existing group a conflict, including "All Systems",
                    // so "all systems" is rejected. An empty name passes this check unless some
                    // group has an empty name, and is caught by the next branch.
                    if (!isGroupNameAvailable(null, name.getText().toString())) {
                        Toast.makeText(getContext(),
                                R.string.group_name_unavailable, Toast.LENGTH_SHORT).show();
                        addGroupModal();
                    } else if (name.getText().toString().equals("")) {
                        Toast.makeText(getContext(),
                                R.string.group_name_invalid, Toast.LENGTH_SHORT).show();
                        addGroupModal();
                    } else {
                        hideKeyboard();

                        // The new group gets only a name here; it is handed to GroupEditFragment
                        // with all devices to finish setting it up.
                        AylaGroup group = new AylaGroup();
                        group.name = name.getText().toString();
                        openGroupCreateEditFragment(group);
                    }
                }
            })
            .setNegativeButton(R.string.dialog_negative_button, null)
            .show();

    }

    /**
     * The devices are sent as a JSON string under the "extra_devices" argument key, so the
     * receiving fragment gets the full list without sharing this object.
     */
    private void openCopySettingsFragment() {
        // Create the fragment and set arguments
        Fragment fragment = getCopyFromDeviceFragment();
        Bundle args = new Bundle();
        args.putString("extra_devices",
                AylaCommProxy.getParser().toJson(mDevices));
        fragment.setArguments(args);

        // Open the copy from device fragment
        openFragment(fragment, "copy_from_device_fragment", false);
    }
    /**
     * Kept public and separate so a subclass can return a different copy fragment while the
     * arguments above stay the same.
     */
    public Fragment getCopyFromDeviceFragment() {
        return new UTCopyFromDeviceFragment();
    }

    @Override public Fragment getDeviceRootFragment() {
        return new UTCMLDeviceRootFragment();
    }

    @Override public Fragment getDeviceSetupFragment() {
        return new UTCMLDeviceSetupFragment();
    }


    /**
     * Devices are copied into an array sized to the list, as newInstance takes an AylaDevice[].
     */
    private void openGroupCreateEditFragment(AylaGroup group) {
        GroupEditFragment fragment = GroupEditFragment
                .newInstance(group, mDevices.toArray(new AylaDevice[mDevices.size()]));

        openFragment(fragment, "group_edit_fragment", false);
    }

    private class GroupLongPress implements AdapterView.OnItemLongClickListener {
        @Override public boolean onItemLongClick(
                AdapterView<?> parent, View view, int position, long id) {

            boolean handled = false;
            // Only group headers are handled; long-presses on device rows return false and get
            // default handling.
            if (ExpandableListView.getPackedPositionType(id) ==
                    ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                // ExpandableListView.getExpandableListPosition converts a flat ListView position into a
                // long packed position.
                // ExpandableListView.getPackedPositionGroup then gets the group id
                // from the packed position.
                ExpandableListView list = (ExpandableListView)parent;
                // The listener receives a flat row position, which is converted to a packed
                // position to recover the group index.
                long packedPosition = list.getExpandableListPosition(position);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);

                final AylaGroup group =
                        (AylaGroup)list.getExpandableListAdapter().getGroup(groupPosition);

                // The synthetic "_all" group cannot be renamed, edited or deleted, so its
                // long-press is left unhandled.
                if (!group.key.equals("_all")) {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle(group.name)
                            .setItems(R.array.group_longpress_options,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String group_button = getResources()
                                                    .getStringArray(R.array.group_longpress_options)[which];

                                            // Actions are chosen by the displayed label, so they
                                            // match only when the string-array entries are exactly
                                            // "Rename", "Edit" and "Delete"; any other label does
                                            // nothing but dismiss.
                                            switch (group_button) {
                                                case "Rename": renameGroupModal(group); break;
                                                case "Edit": openGroupCreateEditFragment(group); break;
                                                case "Delete": deleteGroupModal(group); break;
                                            }

                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                    handled = true;
                }
            }
            return handled;
        }
    }
    /**
     * The field is prefilled with the current name and the cursor is placed at its end.
     */
    private void renameGroupModal(final AylaGroup group) {
        final EditText name = new EditText(getActivity());
        name.setTextColor(Color.BLACK);
        name.setText(group.name);
        name.setSingleLine(true);
        name.setSelection(group.name.length());
        int margin = getResources().getDimensionPixelSize(R.dimen.modal_custom_view_margin);

        new android.support.v7.app.AlertDialog.Builder(getContext())
            .setTitle(R.string.group_rename_modal_title)
            .setView(name, margin, 0, margin, 0)
            .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Passing the group itself excludes it from the clash check. Renaming
                    // "Kitchen" to "kitchen" is therefore accepted, while taking another group's
                    // name is refused.
                    if (!isGroupNameAvailable(group, name.getText().toString())) {
                        Toast.makeText(getContext(),
                                R.string.group_name_unavailable, Toast.LENGTH_SHORT).show();
                        renameGroupModal(group);
                    } else if (name.getText().toString().equals("")) {
                        Toast.makeText(getContext(),
                                R.string.group_name_invalid, Toast.LENGTH_SHORT).show();
                        renameGroupModal(group);
                    } else {
                        renameGroup(group, name.getText().toString());
                    }
                }
            })
            .setNegativeButton(R.string.dialog_negative_button, null)
            .show();
    }
    /**
     * The spinner is shown before the request and hidden on both success and failure.
     */
    private void renameGroup(AylaGroup group, String name) {
        showLoading();
        group.rename(name).then(new Promise.Runnable() {
            @Override public Object run(Object result) {
                hideLoading();
                // The selected group object is captured before sorting, and the bounds check
                // guards against a stale index. Example: with [All Systems, Attic, Kitchen] and
                // Kitchen selected at 2, renaming Attic to Zoo sorts to [All Systems, Kitchen,
                // Zoo], and indexOf moves the selection to 1.
                AylaGroup selectedGroup = currentSelectedGroup != -1 && currentSelectedGroup < mGroups.size()
                        ? mGroups.get(currentSelectedGroup) : null;
                // Only group order changes on a rename, so device order inside each group is left
                // alone.
                sortGroups(false);
                if (selectedGroup != null) {
                    // The selection follows its group to the group's new position.
                    currentSelectedGroup = mGroups.indexOf(selectedGroup);
                    if (Util.isTablet(getActivity())) {
                        mAdapter.setSelected(currentSelectedGroup, currentSelectedDevice);
                    }
                }
                mAdapter.notifyDataSetChanged();
                return null;
            }
        }).fail(new Promise.Runnable() {
            @Override public Object run(Object result) {
                hideLoading();
                Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                return null;
            }
        }).exec(this);
    }
    /**
     * Compares names ignoring case against every loaded group; a non-null group is skipped through
     * equals, so its own name never counts as taken.
     */
    private boolean isGroupNameAvailable(AylaGroup group, String name) {
        boolean available = true;

        for (AylaGroup existingGroup : mGroups) {
            if ((group == null || !group.equals(existingGroup)) &&
                    name.compareToIgnoreCase(existingGroup.name) == 0) {
                available = false;
                break;
            }
        }

        return available;
    }
    /**
     * Asks for confirmation with the group's name in the message; only the positive button reaches
     * deleteGroup.
     */
    private void deleteGroupModal(final AylaGroup group) {
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.group_delete_modal_message, group.name))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteGroup(group);
                    }
                })
                .setNegativeButton(R.string.dialog_negative_button, null)
                .show();
    }
    private void deleteGroup(AylaGroup group) {
        // Reset the current selected group because it is going away
        resetDeviceSelection();
        group.delete().then(new Promise.Runnable() {
            @Override public Object run(Object result) {
                // Refresh the list to ensure the new group arrangement and orders
                getListItems(false);
                return null;
            }
        }).fail(new Promise.Runnable() {
            @Override public Object run(Object result) {
                Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                return null;
            }
        }).exec(this);
    }

    /**
     * Maps a tapped row to its AylaGroupDevice and then to the full AylaDevice in mDevices by dsn.
     */
    public class DeviceClick implements ExpandableListView.OnChildClickListener {
        @Override public boolean onChildClick(ExpandableListView parent, View v,
                                              int groupPosition, int childPosition, long id) {
            // Find device and select it
            AylaGroupDevice groupDev = ((GroupedDevicesAdapter)parent.getExpandableListAdapter())
                    .getChild(groupPosition, childPosition);
            // When no device in mDevices has that dsn, nothing changes, yet the click is still
            // reported as handled.
            AylaDevice device = findDeviceByDsn(groupDev.dsn);

            if (device != null) {
                // set the currently selected group and device children
                currentSelectedGroup = groupPosition;
                currentSelectedDevice = childPosition;
                
                selectDevice(device, true);

                // Set which item is selected if a tablet. Highlights list item
                if (Util.isTablet(getActivity())) {
                    ((GroupedDevicesAdapter)parent.getExpandableListAdapter())
                            .setSelected(currentSelectedGroup, currentSelectedDevice);
                }
            }
            return true;
        }
    }

    /**
     * Only acts on tablet sizes.
     * This is called after the Devices list has been
     * populated (inside of populateList)
     */
    @Override public void selectCurrentDeviceIfTablet() {
        // Phones keep no highlighted selection, so nothing happens there or once the view is gone.
        if (getView() == null || !Util.isTablet(getActivity())) {
            return;
        }

        ExpandableListView expandableListView =
                (ExpandableListView)getView().findViewById(R.id.expandable_list_view);
        GroupedDevicesAdapter adapter =
                (GroupedDevicesAdapter)expandableListView.getExpandableListAdapter();

        // If we have not selected a Device yet, select the first one
        UTTStatModel model = UTModel.getModel();
        // getChild(0, 0) is the first device of "All Systems" after sorting, i.e. the first by
        // product name. populateList reaches this only when mDevices is non-empty, and that group
        // holds every device, so the child exists.
        if (model != null && model.device == null) {
            AylaGroupDevice firstGroupDev = adapter.getChild(0, 0);
            AylaDevice firstDevice = findDeviceByDsn(firstGroupDev.dsn);

            // If the first item is a valid device
            if (firstDevice != null) {
                // Save selected group & device
                currentSelectedGroup = 0;
                currentSelectedDevice = 0;

                // Enter the device with the selected group & device position
                selectDevice(firstDevice, false);
            }
        }

        // If group/device positions are not reset, highlight the selection and expand the group
        // that was selected
        if (currentSelectedGroup != -1 && currentSelectedDevice != -1) {
            // Also re-applies a selection made before a refresh, because the adapter was rebuilt
            // without it.
            adapter.setSelected(currentSelectedGroup, currentSelectedDevice);
            expandableListView.expandGroup(currentSelectedGroup);
        }
    }


    /**
     * Both positions go back to -1 so selectCurrentDeviceIfTablet skips highlighting until a new
     * selection is made.
     */
    private void resetDeviceSelection() {
        currentSelectedGroup = -1;
        currentSelectedDevice = -1;
    }

    /**
     * Each AylaDevice is copied field by field into an AylaGroupDevice, so this group's rows match
     * those of server-side groups. The "_all" key is what the long-press handler checks to protect
     * it.
     */
    private void addAllGroup() {
        AylaGroup allGroup = new AylaGroup();
        allGroup.name = "All Systems";
        allGroup.key = "_all";
        allGroup.device_count = mDevices.size();
        for (AylaDevice device : mDevices) {
            AylaGroupDevice groupDevice = new AylaGroupDevice();
            groupDevice.key = device.getKey().intValue();
            groupDevice.dsn = device.dsn;
            groupDevice.connection_status = device.connectionStatus;
            groupDevice.oem_model = device.oemModel;
            groupDevice.product_class = device.productClass;
            groupDevice.product_name = device.productName;
            allGroup.devices.add(groupDevice);
        }

        // Inserting at index 0 assumes the fetch returned a non-null mutable list; sortGroups
        // keeps the group first by its name.
        mGroups.add(0, allGroup);
    }

    private void sortGroups(boolean sortDevices) {
        Collections.sort(mGroups, new Comparator<AylaGroup>() {
            @Override public int compare(AylaGroup lhs, AylaGroup rhs) {
                // The comparator recognises the synthetic group by its name, not its key; all
                // other groups sort alphabetically ignoring case. Example: [kitchen, All Systems,
                // Attic] becomes [All Systems, Attic, kitchen].
                return lhs.name.equals("All Systems") ? -1
                        : rhs.name.equals("All Systems") ? 1
                        : lhs.name.compareToIgnoreCase(rhs.name);
            }
        });

        // Devices inside each group are sorted by product_name ignoring case only when requested,
        // so every product_name must be non-null.
        if (sortDevices) {
            for (AylaGroup group : mGroups) {
                Collections.sort(group.devices, new Comparator<AylaGroupDevice>() {
                    @Override
                    public int compare(AylaGroupDevice lhs, AylaGroupDevice rhs) {
                        return lhs.product_name.compareToIgnoreCase(rhs.product_name);
                    }
                });
            }
        }
    }

    /**
     * Returns true as soon as any group has a positive device_count; the "All Systems" group alone
     * makes that true whenever a device exists.
     */
    private boolean userHasRegisteredDevice() {
        boolean hasDevice = false;
        for (AylaGroup group : mGroups) {
            if (group.device_count > 0) {
                hasDevice = true;
                break;
            }
        }
        return hasDevice;
    }

    /**
     * Linear search returning the first device with a matching dsn, or null; the argument must not
     * be null because equals is called on it.
     */
    private AylaDevice findDeviceByDsn(String dsn) {
        for (AylaDevice device : mDevices) {
            if (dsn.equals(device.dsn)) {
                return device;
            }
        }

        return null;
    }


}
