/*
 * Makes the shared program screen use the CML day editor, which has occupancy controls.
 */
package com.rensadex.OnyxCML.Controllers.Program;

import com.rensadex.Onyx.DeviceProgramDayFragment;
import com.rensadex.Onyx.DeviceProgramFragment;

public class UTCMLDeviceProgramFragment extends DeviceProgramFragment {
    @Override
    public DeviceProgramDayFragment getProgramDayFragment() {
        return new UTCMLDeviceProgramDayFragment();
    }
}
