package com.zendara.Connect.OnyxCML.Controllers.CopySettings;

import android.support.v4.app.Fragment;

import com.rensadex.OnyxCML.Controllers.CopySettings.UTPropertiesListFragment;

/**
 * The setting groups to copy; the Connect targets list applies the role rules.
 */
public class CCPropertiesListFragment extends UTPropertiesListFragment {

    @Override
    public Fragment getCopyToDevicesFragment() {
        return new CCCopyToDevicesFragment();
    }
}
