package com.zendara.Connect.OnyxCML.Controllers.CopySettings;

import android.support.v4.app.Fragment;

import com.rensadex.OnyxCML.Controllers.CopySettings.UTCopyFromDeviceFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;

/**
 * First step of the Connect copy flow: the source is opened with a CCTStatModel, so the properties
 * sent to each target follow the role on that target, and the flow goes on with the Connect list.
 */
public class CCCopyFromDeviceFragment extends UTCopyFromDeviceFragment {

    @Override
    public UTCMLTStatModel createTStatModel() {
        return new CCTStatModel(getActivity());
    }

    @Override
    public Fragment getPropertiesListFragment() {
        return new CCPropertiesListFragment();
    }
}
