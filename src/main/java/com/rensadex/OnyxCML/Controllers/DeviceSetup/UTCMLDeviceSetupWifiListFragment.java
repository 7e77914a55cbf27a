/*
 * Gives the base Wi‑Fi list setup screen its model and root screen. Each getModel call builds a
 * fresh UTCMLTStatModel on the current activity, so no model is shared between calls, and
 * getDeviceRootFragment returns a new UTCMLDeviceRootFragment.
 */
package com.rensadex.OnyxCML.Controllers.DeviceSetup;

import android.support.v4.app.Fragment;

import com.rensadex.Onyx.DeviceSetupWifiListFragment;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

public class UTCMLDeviceSetupWifiListFragment extends DeviceSetupWifiListFragment {
	@Override
	public UTTStatModel getModel() {
		return new UTCMLTStatModel(getActivity());
	}
	
	@Override
	public Fragment getDeviceRootFragment() {
		return new UTCMLDeviceRootFragment();
	}
}
