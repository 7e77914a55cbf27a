/*
 * Customizes the weekly program screen so its day view is a CCDeviceProgramDayFragment and, for
 * occupants, the copy menu item is disabled.
 */
package com.zendara.Connect.OnyxCML.Controllers.Program;

import android.view.Menu;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.DeviceProgramDayFragment;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramFragment;

public class CCDeviceProgramFragment extends UTCMLDeviceProgramFragment {
    @Override
    public DeviceProgramDayFragment getProgramDayFragment() {
        return new CCDeviceProgramDayFragment();
    }

    @Override
    public void setOptionsMenuEnabled(Menu menu) {
        // The superclass version is not called, so for roles other than occupant this method makes
        // no change to the menu.
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT))
            menu.findItem(R.id.menu_item_copy).setEnabled(false);
    }
}
