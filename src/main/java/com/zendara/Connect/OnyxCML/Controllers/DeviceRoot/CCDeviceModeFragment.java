/*
 * Shows the device mode control disabled for occupants; the superclass presentation runs first, so
 * the occupant case is applied last.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.DeviceModeFragment;

public class CCDeviceModeFragment extends DeviceModeFragment {

    @Override
    public void updatePresentationForUserRole() {
        super.updatePresentationForUserRole();

        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            showDisabled();
        }
    }
}
