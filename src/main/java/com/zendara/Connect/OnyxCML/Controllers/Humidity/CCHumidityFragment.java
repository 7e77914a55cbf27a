/*
 * Restricts the humidity screen for occupants: the inherited role handling runs first, then both
 * the humidification and dehumidification pickers are disabled when the model reports the occupant
 * role.
 */
package com.zendara.Connect.OnyxCML.Controllers.Humidity;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.DeviceHumidityFragment;

public class CCHumidityFragment extends DeviceHumidityFragment {
    @Override
    public void updatePresentationForUserRole() {
        super.updatePresentationForUserRole();
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            humidityPicker.setEnabled(false);
            dehumidityPicker.setEnabled(false);
        }
    }
}
