/*
 * Makes the programmable fan controls read-only for occupants by disabling both fan buttons; for
 * other roles this override changes nothing and does not call the superclass version.
 */
package com.zendara.Connect.OnyxCML.Controllers.ProgrammableFan;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.OnyxCML.Controllers.ProgrammableFan.UTCMLProgrammableFanFragment;

public class CCProgrammableFanFragment extends UTCMLProgrammableFanFragment {
    @Override
    public void updatePresentationForUserRole() {
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT))
            showDisabled();
    }

    private void showDisabled() {
        mOFanButton.setEnabled(false);
        mUFanButton.setEnabled(false);
    }
}
