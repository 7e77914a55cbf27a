/*
 * Supplies the CML screens and models to the shared LoginFragment: the grouped device list, device
 * root, registration screen, and either the live UTCMLTStatModel or its demo counterpart. Both
 * models are built from the hosting activity. LoginFragment decides which hook runs and when.
 */
package com.rensadex.OnyxCML.Controllers.Login;

import android.support.v4.app.Fragment;

import com.rensadex.Onyx.LoginFragment;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.UTCMLDevicesGroupedFragment;
import com.rensadex.OnyxCML.Controllers.User.UTCMLRegisterFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

public class UTCMLLoginFragment extends LoginFragment {
    @Override
    public Fragment getDeviceListFragment() {
        return new UTCMLDevicesGroupedFragment();
    }

    @Override
    public UTTStatModel getModel() {
        return new UTCMLTStatModel(getActivity());
    }

    @Override
    public UTTStatModel getDemoModel() {
        return new UTCMLTStatDemoModel(getActivity());
    }

    @Override
    public Fragment getDeviceRootFragment() {
        return new UTCMLDeviceRootFragment();
    }

    @Override
    public Fragment getRegisterFragment() {
        return new UTCMLRegisterFragment();
    }
}
