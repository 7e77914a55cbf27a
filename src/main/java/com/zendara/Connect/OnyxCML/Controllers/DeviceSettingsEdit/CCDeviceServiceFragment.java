/*
 * Service screen that disables its edit menu item for occupants.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit;

import android.view.Menu;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.DeviceServiceFragment;
import com.rensadex.Onyx.R;

/**
 * Fragment for displaying device's service screen
 */
public class CCDeviceServiceFragment extends DeviceServiceFragment {

    @Override
    public void updateMenuEditButtonAppearance(Menu menu) {
        // The superclass version is not called, so other roles leave the edit item in whatever
        // state it already has.
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            menu.findItem(R.id.menu_item_edit).setEnabled(false);
        }
    }
}
