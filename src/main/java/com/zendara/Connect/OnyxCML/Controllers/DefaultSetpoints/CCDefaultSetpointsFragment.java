/*
 * Makes the default setpoints program buttons inert for occupants and keeps the inherited
 * behaviour for every other role.
 */
package com.zendara.Connect.OnyxCML.Controllers.DefaultSetpoints;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.OnyxCML.Controllers.DefaultSetpoints.UTCMLDefaultSetpointsFragment;

public class CCDefaultSetpointsFragment extends UTCMLDefaultSetpointsFragment {

    @Override
    public void initProgramButtonClickListener() {
        // Occupants never reach the superclass setup, so no click listeners are installed.
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            setpointsView.setDisableButtonListeners(true);
        } else {
            super.initProgramButtonClickListener();
        }
    }
}
