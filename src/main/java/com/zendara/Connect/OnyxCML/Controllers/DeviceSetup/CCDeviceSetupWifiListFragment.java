/*
 * Wi-Fi list used during setup that moves on to the CC device root and supplies a CC thermostat
 * model.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSetup;

import android.support.v4.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DeviceSetup.UTCMLDeviceSetupWifiListFragment;

/**
 * Fragment for listing available Wi-Fi networks
 */
public class CCDeviceSetupWifiListFragment extends UTCMLDeviceSetupWifiListFragment {

    @Override
    public Fragment getDeviceRootFragment() {
        return new CCDeviceRootFragment();
    }

    @Override
    public UTTStatModel getModel() {
        // Each call builds a new model from the current activity rather than returning a stored
        // one.
        return new CCTStatModel(getActivity());
    }
}
