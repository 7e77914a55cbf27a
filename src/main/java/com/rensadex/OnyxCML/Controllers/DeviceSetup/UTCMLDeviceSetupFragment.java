/*
 * Plugs UTCMLDeviceSetupWifiListFragment into the base device setup flow as its Wi‑Fi list step,
 * returning a new instance on each call.
 */
package com.rensadex.OnyxCML.Controllers.DeviceSetup;

import android.support.v4.app.Fragment;

import com.rensadex.Onyx.DeviceSetupFragment;

public class UTCMLDeviceSetupFragment extends DeviceSetupFragment {
	@Override
	public Fragment getDeviceSetupWifiListFragment() {
		return new UTCMLDeviceSetupWifiListFragment();
	}
}
