/*
 * Assembles a device screen set. getChildFragments lists five child screen classes in the order
 * settings, fan, home, setpoint, mode, unless mChildFragments holds an array.
 * getDeviceListFragment supplies the grouped device list, and isDemoModel detects a demo
 * thermostat model by its class.
 */
package com.rensadex.OnyxCML.Controllers.DeviceRoot;

import android.support.v4.app.Fragment;

import com.rensadex.Onyx.DeviceHomeFragment;
import com.rensadex.Onyx.DeviceModeFragment;
import com.rensadex.Onyx.DeviceRootFragment;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.UTCMLDevicesGroupedFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;

public class UTCMLDeviceRootFragment extends DeviceRootFragment {

    private Class<?>[] mChildFragments = null;

    @Override
    public Class[] getChildFragments() {
        // A null field falls back to a new default array built on each call.
        if (mChildFragments != null) {
            return mChildFragments;
        } else {
            /* by default, include 5 screens*/
            return new Class[]{
                    UTCMLDeviceSettingsFragment.class,
                    UTCMLDeviceFanFragment.class,
                    DeviceHomeFragment.class,
                    UTCMLDeviceSetpointFragment.class,
                    DeviceModeFragment.class
            };

        }
    }

    @Override
    public Fragment getDeviceListFragment() {
        return new UTCMLDevicesGroupedFragment();
    }

    @Override
    public boolean isDemoModel() {
        // instanceof also yields false when getModel() returns null.
        return getModel() instanceof UTCMLTStatDemoModel;
    }

    @Override
    public int getOptionsMenuId() {return R.menu.grouped_devices_menu; }

}
