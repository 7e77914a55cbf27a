/*
 * Tells the inherited device root which child fragments to create and which fragment lists
 * devices, swapping in the CC variants where they exist.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import android.support.v4.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.rensadex.Onyx.DeviceHomeFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;

/**
 * Supplies the class list of child fragments to create.
 */
public class CCDeviceRootFragment extends UTCMLDeviceRootFragment {
    private Class<?>[] mChildFragments = null;

    @Override
    public Class[] getChildFragments() {
        // A non-null mChildFragments is returned as is; otherwise a fresh five-class array is
        // built on every call.
        if (mChildFragments != null) {
            return mChildFragments;
        }

        // DeviceHomeFragment is the only base-library class in this list.
        return new Class[]{CCDeviceSettingsFragment.class,
                CCDeviceFanFragment.class,
                DeviceHomeFragment.class,
                CCDeviceSetpointFragment.class,
                CCDeviceModeFragment.class};
    }

    @Override
    public Fragment getDeviceListFragment() {
        return new CCDevicesGroupedFragment();
    }
}
