/*
 * Device setup screen whose only change is to open the CC Wi-Fi list fragment, a new instance on
 * each call.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSetup;

import android.support.v4.app.Fragment;

import com.rensadex.OnyxCML.Controllers.DeviceSetup.UTCMLDeviceSetupFragment;

/**
 * Fragment for setting up a device
 */
public class CCDeviceSetupFragment extends UTCMLDeviceSetupFragment {

    @Override
    public Fragment getDeviceSetupWifiListFragment() {
        return new CCDeviceSetupWifiListFragment();
    }
}
