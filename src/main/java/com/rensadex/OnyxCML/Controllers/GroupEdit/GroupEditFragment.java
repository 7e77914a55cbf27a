/*
 * Lets the user pick which devices belong to a group, then saves that membership. The group and
 * the device list arrive as fragment arguments built by newInstance and are decoded in onCreate.
 * populateList turns them into checkable rows and records which device keys were already members.
 * Tapping a row flips its item's selection flag. Save runs updateGroup, which creates a new group
 * with the checked keys or, for an existing group, sends one add or remove call per changed key
 * and waits for them all. Success and Cancel both pop back to a tag chosen by whether the device
 * is a tablet.
 */
package com.rensadex.OnyxCML.Controllers.GroupEdit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mitenia.aaml.AylaCommProxy;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaGroup;
import com.mitenia.aaml.AylaGroupDevice;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GroupEditFragment extends CustomFragment {

    private AylaGroup mGroup;
    private AylaDevice[] mDevices;
    private GroupEditAdapter mAdapter;
    private boolean mIsNewGroup;

    /**
     * Keys of devices that were group members when the list was built; updateGroup diffs the
     * current selection against this to decide adds and removes.
     */
    private ArrayList<Integer> mOriginalSelectedKeys = new ArrayList<Integer>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onCreate runs once and the
        // decoded group and sorted devices are kept.
        setRetainInstance(true);
        mGroup = (AylaGroup)getArguments().getSerializable("group");
        mDevices = AylaCommProxy.getParser().fromJson(getArguments().getString("devices"),
                AylaDevice[].class);
        // A group with no key is treated as new, so Save creates it instead of editing its
        // membership.
        mIsNewGroup = mGroup.key == null;

        // Sort devices alphabetically
        Arrays.sort(mDevices, new Comparator<AylaDevice>() {
            @Override
            public int compare(AylaDevice lhs, AylaDevice rhs) {
                return lhs.productName.compareToIgnoreCase(rhs.productName);
            }
        });

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain R.id.list_view, which populateList looks up.
        return inflater.inflate(R.layout.list_container_gradient, container, false);
    }

    public void setupActionBar() {
        // On tablets the action bar is left unchanged; on phones a new group gets the generic edit
        // title and an existing one shows its own name.
        if (!Util.isTablet(getActivity())) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                if (mIsNewGroup) {
                    ab.setTitle(R.string.actionbar_group_edit);
                } else {
                    ab.setTitle(mGroup.name);
                }
                ab.setDisplayShowCustomEnabled(false);
                ab.setDisplayShowTitleEnabled(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used;

        if (item.getItemId() == R.id.menu_cancel) {
            // Cancel leaves without saving, and the checked flags are dropped.
            showPreviousFragment();
            used = true;
        } else if (item.getItemId() == R.id.menu_save) {
            // Save does not navigate here; updateGroup pops back only after its requests succeed.
            updateGroup();
            used = true;
        } else {
            used = super.onOptionsItemSelected(item);
        }
        return used;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is restored whenever this fragment returns to the
        // front.
        setupActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showPreviousFragment() {
        if (Util.isTablet(getActivity())) {
            // Both Save success and Cancel return to this tag, chosen by device form factor.
            popBackTo("device_root");
        } else {
            popBackTo("device_list");
        }
    }

    public void populateList() {
        // Does nothing until the view exists; onActivityCreated calls it after onCreateView has
        // inflated the layout.
        if (getView() != null) {

            ListView lv = (ListView)getView().findViewById(R.id.list_view);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            mAdapter = new GroupEditAdapter(getContext(), lv);
            // Cleared because populateList reruns whenever the view is recreated, and each run
            // re-adds the member keys.
            mOriginalSelectedKeys.clear();
            ArrayList<GroupEditAdapterItem> items = new ArrayList<GroupEditAdapterItem>();
            for (AylaDevice device : mDevices) {
                boolean checked = false;
                for (AylaGroupDevice groupDevice : mGroup.devices) {
                    // Both keys are compared as int values, so a member matches even if the two
                    // Number objects differ in type, for example Integer 7 and Long 7.
                    if (groupDevice.key.intValue() == device.getKey().intValue()) {
                        checked = true;
                        // Only group members that also appear in mDevices are recorded, so
                        // updateGroup never removes a member that isn't listed here.
                        mOriginalSelectedKeys.add(groupDevice.key.intValue());
                        break;
                    }
                }
                items.add(new GroupEditAdapterItem(device.productName, device.dsn, device.getKey(), checked));
            }
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the item's flag is flipped; updateGroup reads these flags, not the
                    // ListView's checked positions.
                    mAdapter.getItem(position).isSelected = !mAdapter.getItem(position).isSelected;
                }
            });
            mAdapter.setData(items);
            lv.setAdapter(mAdapter);
        }
    }

    public void updateGroup() {
        // Requires populateList to have built mAdapter first; the items are copied into a new list
        // before being scanned.
        ArrayList<GroupEditAdapterItem> tableItems = new ArrayList<GroupEditAdapterItem>(mAdapter.getAll());
        ArrayList<Integer> selectedKeys = new ArrayList<Integer>();
        for (GroupEditAdapterItem item: tableItems) {
            if (item.isSelected) {
                selectedKeys.add(item.key.intValue());
            }
        }

        if (mIsNewGroup) {
            showLoading();
            // A new group is created in one call with every checked key, so no diff is needed.
            AylaGroup.create(mGroup.name, selectedKeys.toArray(new Number[selectedKeys.size()]))
                .then(new Promise.Runnable() {
                    @Override
                    public Object run(Object result) {
                        hideLoading();
                        showPreviousFragment();
                        return null;
                    }
                })
                .fail(new Promise.Runnable() {
                    @Override
                    public Object run(Object result) {
                        hideLoading();
                        // On failure the screen stays open with the same selection, so the user
                        // can try Save again.
                        Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        return null;
                    }
                })
                .exec(this);
        } else {
            // Each membership change is its own request. For example, original members 1 and 2
            // with 2 and 3 checked give addDevice(3) and removeDevice(1).
            ArrayList<Promise> addOrRemovePromises = new ArrayList<Promise>();
            for (Integer key : selectedKeys) {
                if (!mOriginalSelectedKeys.contains(key)) {
                    addOrRemovePromises.add(mGroup.addDevice(key));
                }
            }
            for (Integer key : mOriginalSelectedKeys) {
                if (!selectedKeys.contains(key)) {
                    addOrRemovePromises.add(mGroup.removeDevice(key));
                }
            }

            showLoading();
            // Navigation waits on all add and remove requests together; the fail handler shows the
            // error toast and keeps the screen open.
            Promise.all(addOrRemovePromises)
                .then(new Promise.Runnable() {
                    @Override
                    public Object run(Object result) {
                        hideLoading();
                        showPreviousFragment();
                        return null;
                    }
                })
                .fail(new Promise.Runnable() {
                    @Override
                    public Object run(Object result) {
                        hideLoading();
                        Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        return null;
                    }
                })
                .exec(this);
        }
    }

    /**
     * The devices are passed as a JSON string using the same parser that onCreate decodes with,
     * and the group as a Serializable; onCreate reads both arguments, so create the fragment
     * through this method.
     */
    public static GroupEditFragment newInstance(AylaGroup group, AylaDevice[] devices) {
        GroupEditFragment fragment = new GroupEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("group", group);
        bundle.putString("devices", AylaCommProxy.getParser().toJson(devices, AylaDevice[].class));
        fragment.setArguments(bundle);
        return fragment;
    }
}
