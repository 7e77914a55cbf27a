/*
 * Supplies the inherited grouped device list with CC variants: the copy-from-device fragment, the
 * device root, the setup fragment and the thermostat model. Every factory method here builds a new
 * object per call. The root and setup fragments it returns lead on to the other CC screens, such
 * as the CC Wi-Fi list and, from the root, back to this device list.
 */
package com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList;

import android.support.v4.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCCopyFromDeviceFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSetup.CCDeviceSetupFragment;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.UTCMLDevicesGroupedFragment;

/**
 * Fragment for listing the user's devices and device groups.
 */
public class CCDevicesGroupedFragment extends UTCMLDevicesGroupedFragment {

    @Override
    public Fragment getCopyFromDeviceFragment() {
        return new CCCopyFromDeviceFragment();
    }

    @Override
    public UTTStatModel createTStatModel() {
        return new CCTStatModel (getActivity());
    }

    @Override
    public Fragment getDeviceRootFragment() {
        return new CCDeviceRootFragment();
    }

    @Override
    public Fragment getDeviceSetupFragment() {
        return new CCDeviceSetupFragment();
    }

}
