/*
 * Supplies the concrete screens and model that the inherited login flow uses: a grouped device
 * list, a device root screen and a CCTStatModel.
 */
package com.zendara.Connect.OnyxCML.Controllers.Login;

import android.support.v4.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.Login.UTCMLLoginFragment;

public class CCLoginFragment extends UTCMLLoginFragment {
    @Override
    public Fragment getDeviceListFragment() {
        return new CCDevicesGroupedFragment();
    }

    @Override
    public UTTStatModel getModel() {
        // A new model is created on each call, with the hosting activity passed as its context, so
        // callers do not share one instance through this method.
        return new CCTStatModel(getActivity());
    }

    @Override
    public Fragment getDeviceRootFragment() {
        return new CCDeviceRootFragment();
    }
}
