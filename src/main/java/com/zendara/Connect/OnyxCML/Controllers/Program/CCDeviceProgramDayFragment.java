/*
 * Customizes the program day screen so it opens the CC default setpoints screen. For occupants it
 * disables the day view's buttons instead of wiring up the inherited listeners.
 */
package com.zendara.Connect.OnyxCML.Controllers.Program;

import android.support.v4.app.Fragment;

import com.zendara.Connect.OnyxCML.Controllers.DefaultSetpoints.CCDefaultSetpointsFragment;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramDayFragment;

public class CCDeviceProgramDayFragment extends UTCMLDeviceProgramDayFragment {
    @Override
    public Fragment getDefaultSetpointsFragment() {
        return new CCDefaultSetpointsFragment();
    }

    @Override
    public void addProgramDayViewListeners() {
        // For other roles the superclass attaches its listeners as usual, and the occupant branch
        // skips that call entirely.
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT))
            programDayView.setDisableButtonListeners(true);
        else
            super.addProgramDayViewListeners();
    }
}
