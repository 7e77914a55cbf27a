/*
 * Lets the user pick which devices receive the settings chosen earlier in the copy flow, then
 * performs the copy. populateList builds one row per device in
 * DeviceCopyDatastore.availableDevices, each row keeping its own selection flag, and the copy menu
 * item is enabled only while some row is selected. copyProperties reads the source wrapper and the
 * selectedSettings bitmask from DeviceCopyDatastore, fetches the source address first when
 * location is selected, then starts the copy and address calls for every chosen target. On success
 * it clears the shared datastore and pops the back stack; on failure it shows an error and leaves
 * the datastore as it was.
 */
package com.rensadex.OnyxCML.Controllers.CopySettings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceAddress;
import com.mitenia.aaml.AylaDeviceCopyWrapper;
import com.rensadex.Onyx.CustomAdapter;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.Util;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;
import java.util.Arrays;

public class UTCopyToDevicesFragment extends CustomFragment {

    private DeviceAdapter mAdapter;
    private Menu mMenu;
    /**
     * Set while a copy is in flight so repeated taps on the copy item start nothing new; both the
     * success and the failure handler reset it.
     */
    private boolean isCopying = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.copy_menu, menu);
        mMenu = menu;
        // Enables copy only if a row is already selected; this reads mAdapter, so populateList
        // must have run before the menu is created.
        setMenuButtonState();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        if (item.getItemId() == R.id.menu_item_copy) {
            copyProperties();
            success = true;
        } else {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    private void setMenuButtonState() {
        mMenu.findItem(R.id.menu_item_copy).setEnabled(mAdapter.hasCheckedItem());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_container_gradient, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((OnyxActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.copy_to_devices_actionbar_title);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is built here, once the fragment's view exists; populateList does nothing if
        // getView() is null.
        populateList();
    }

    private void populateList() {
        if (getView() != null) {
            ListView list = getView().findViewById(R.id.list_view);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            mAdapter = new DeviceAdapter(getContext());
            ArrayList<DeviceAdapterItem> adapterItems = new ArrayList<>();
            // Relies on DeviceCopyDatastore.init having run; the source device is listed too and
            // is disabled in getView rather than filtered out here.
            for (AylaDevice device : DeviceCopyDatastore.availableDevices) {
                adapterItems.add(new DeviceAdapterItem(device));
            }

            mAdapter.setData(adapterItems);
            list.setAdapter(mAdapter);
        }
    }

    private void copyProperties() {
        if (!isCopying) {
            isCopying = true;
            final AylaDeviceCopyWrapper srcDevice = DeviceCopyDatastore.device;

            showLoadingWithMessage(R.string.copying_device);

            // 0x40 = location group, 0x200 = Fault/SysEvent group
            Promise getAddress = (DeviceCopyDatastore.selectedSettings & UTCMLTStatModel.UTPropertyLocation) > 0 ? AylaDeviceAddress.getAddressForDevice(srcDevice.getDevice()) : Promise.resolve(true);

            // When the location bit is set, the source address is fetched first and arrives as
            // param; otherwise the chain starts from an already resolved promise and param is not
            // an address, which is why param is cast only inside the location check below.
            getAddress.then(new Promise.Runnable() {
                @Override
                public Object run(Object param) {
                    ArrayList<Promise> copyPromises = new ArrayList<>();
                    AylaDeviceAddress address;
                    // getSelectedItems returns only rows whose isSelected flag is set, in list
                    // order; with none selected, copyPromises stays empty.
                    for (AylaDevice targetDevice : mAdapter.getSelectedItems()) {
                        // The names depend on both the selectedSettings bitmask and the target's
                        // grant role, so each target can receive a different list.
                        String[] authorizedProperties = getPropertiesForOptions(targetDevice);

                        ArrayList<String> tmpProps = new ArrayList<>(Arrays.asList(authorizedProperties));

                        // special copy type for Fault/SysEvent
                        if (((DeviceCopyDatastore.selectedSettings & UTCMLTStatModel.UTPropertyNotifications) > 0 && tmpProps.contains("Fault"))) {
                            // When notifications are selected and the list holds Fault, Fault and
                            // SysEvent are copied together in one call with mode 2 and then
                            // removed from the list, so the mode 1 call below does not copy them
                            // again. Example: a list of Fault, SysEvent and one other name becomes
                            // a mode 2 call for Fault and SysEvent plus a mode 1 call for the
                            // other name.
                            copyPromises.add(srcDevice.copyProperties(new String[]{"Fault", "SysEvent"}, targetDevice, 2));
                            tmpProps.remove("Fault");
                            tmpProps.remove("SysEvent");
                            authorizedProperties = tmpProps.toArray(new String[tmpProps.size()]);
                        }

                        // Skips the general copy when no names are left, such as when Fault and
                        // SysEvent were the only ones.
                        if (authorizedProperties.length > 0) {
                            copyPromises.add(srcDevice.copyProperties(authorizedProperties, targetDevice, 1));
                        }

                        if (((DeviceCopyDatastore.selectedSettings & UTCMLTStatModel.UTPropertyLocation) > 0) && hasLocationCopyPermissions(targetDevice)) {
                            address = (AylaDeviceAddress) param;

                            // An address is sent to the target only when both city and country are
                            // non-empty; otherwise location is skipped for that target without
                            // failing the copy.
                            if (!address.city.equals("") && !address.country.equals("")) {
                                copyPromises.add(AylaDeviceAddress.updateAddressForDevice(targetDevice, address));
                            }
                        }
                    }

                    // Hands the combined promise of every copy and address call to the next step
                    // of the chain.
                    return Promise.all(copyPromises);
                }
            }).then(new Promise.Runnable() {
                @Override
                public Object run(Object param) {
                    isCopying = false;
                    hideLoading();
                    Toast.makeText(getContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();

                    // The shared copy state is cleared only on success; on failure the source,
                    // device list and settings are still there.
                    DeviceCopyDatastore.clear();

                    // The back stack tag to return to depends on the device: device_root on
                    // tablets, device_list otherwise.
                    if (Util.isTablet(getActivity())) {
                        popBackTo("device_root");
                    } else {
                        popBackTo("device_list");
                    }

                    return null;
                }
            }).fail(new Promise.Runnable() {
                @Override
                public Object run(Object param) {
                    // Resets the guard so the user can tap copy again after an error.
                    isCopying = false;
                    hideLoading();
                    Toast.makeText(getContext(), R.string.error_copying_settings, Toast.LENGTH_SHORT).show();
                    return null;
                }
            }).exec(this);
        }
    }

    public String[] getPropertiesForOptions(AylaDevice device) {
        // Role used when the device has no grant; a grant's role replaces it.
        String role = "OEM::OWNER";
        if (device.grant != null)
            role = device.grant.role;
        // Maps the selectedSettings bitmask and the role to property names through the app model,
        // which must be a UTCMLTStatModel for this cast to hold.
        return ((UTCMLTStatModel)UTModel.getModel()).getPropertiesForOptions(DeviceCopyDatastore.selectedSettings, role);
    }

    public String[] getUnsupportedPropertiesForOptions(AylaDevice device) {
        // Returns no names, so getView keeps every warning icon hidden.
        return new String[0];
    }

    public boolean hasLocationCopyPermissions(AylaDevice device) {
        // Returns true for every device, so the location step in copyProperties depends only on
        // the location bit and the fetched address.
        return true;
    }

    public void displayUnsupportedPropertiesDialog(AylaDevice device) {
        String[] unsupportedProps = getUnsupportedPropertiesForOptions(device);
        StringBuilder propsString = new StringBuilder();
        // Each name goes on its own line prefixed by a dash, and the joined text fills the
        // copy_warning string.
        for (String prop : unsupportedProps) {
            propsString.append("\n").append("-").append(prop);
        }

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.copy_warning_title)
                .setMessage(getString(R.string.copy_warning, propsString.toString()))
                .setPositiveButton(R.string.dialog_positive_button, null)
                .show();
    }

    /**
     * Selection lives in each DeviceAdapterItem rather than in the ListView's checked positions;
     * getSelectedItems and hasCheckedItem read those flags.
     */
    private class DeviceAdapter extends CustomAdapter<DeviceAdapterItem> {

        public DeviceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final DeviceAdapterItem item = getItem(i);

            final ViewHolder vh;
            // A recycled row reuses the holder stored in its tag, so findViewById runs only when a
            // row is first inflated.
            if (view == null) {
                view = getInflater().inflate(R.layout.list_item_checkbox_warning, viewGroup, false);

                vh = new ViewHolder();
                vh.text = view.findViewById(R.id.item_text);
                vh.warning = view.findViewById(R.id.item_warning);
                vh.checkbox = view.findViewById(R.id.item_checkbox);
                view.setTag(vh);
            } else {
                vh = (ViewHolder)view.getTag();
            }

            vh.text.setText(getItem(i).device.productName);
            vh.checkbox.setChecked(getItem(i).isSelected);

            // The source device is drawn dimmed and inert, with no checkbox or warning, so it can
            // never be chosen as its own target. Both branches set alpha, enabled state and
            // listeners, because a recycled view may still carry the other branch's settings.
            if (item.device.equals(DeviceCopyDatastore.device.getDevice())) {
                view.setAlpha(.5f);
                view.setClickable(false);
                view.setEnabled(false);
                view.setOnClickListener(null);

                vh.checkbox.setButtonDrawable(null);
                vh.warning.setVisibility(View.GONE);
                vh.warning.setOnClickListener(null);
            } else {
                view.setAlpha(1.0f);
                view.setClickable(true);
                view.setEnabled(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the item's flag, mirrors it on the checkbox, then refreshes
                        // whether copy is enabled.
                        item.isSelected = !item.isSelected;
                        vh.checkbox.setChecked(item.isSelected);
                        setMenuButtonState();
                    }
                });

                vh.checkbox.setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox));
                // The warning icon shows only for devices with unsupported properties, and tapping
                // it lists them.
                vh.warning.setVisibility(getUnsupportedPropertiesForOptions(item.device).length > 0 ? View.VISIBLE : View.GONE);
                vh.warning.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayUnsupportedPropertiesDialog(item.device);
                    }
                });
            }

            return view;
        }

        public ArrayList<AylaDevice> getSelectedItems() {
            ArrayList<AylaDevice> selected = new ArrayList<>();
            for (int i = 0;i < getCount(); ++i) {
                if (getItem(i).isSelected) {
                    selected.add(getItem(i).device);
                }
            }
            return selected;
        }

        /**
         * Stops at the first selected row; an empty list gives false.
         */
        public boolean hasCheckedItem() {
            for (int i = 0; i < getCount(); ++i) {
                if (getItem(i).isSelected) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class DeviceAdapterItem {
        AylaDevice device;
        boolean isSelected = false;

        public DeviceAdapterItem(AylaDevice device) {
            this.device = device;
        }
    }

    private static class ViewHolder {
        ImageButton warning;
        TextView text;
        CheckBox checkbox;
    }
}
