/*
 * Answers each class lookup of the inherited device settings screen with a CC subclass, so
 * whatever the superclass opens from settings is the CC variant. The getters only return Class
 * objects; creating and showing the fragments is left to the superclass. Several of the returned
 * classes, such as the settings edit, default setpoints, holidays and service fragments, restrict
 * what occupants can do.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import com.zendara.Connect.OnyxCML.Controllers.Alerts.CCAlertsFragment;
import com.zendara.Connect.OnyxCML.Controllers.DefaultSetpoints.CCDefaultSetpointsFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit.CCDeviceServiceFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit.CCDeviceSettingsEditFragment;
import com.zendara.Connect.OnyxCML.Controllers.Holidays.CCHolidaysFragment;
import com.zendara.Connect.OnyxCML.Controllers.Humidity.CCHumidityFragment;
import com.zendara.Connect.OnyxCML.Controllers.Program.CCDeviceProgramFragment;
import com.zendara.Connect.OnyxCML.Controllers.ProgrammableFan.CCProgrammableFanFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSettingsFragment;

public class CCDeviceSettingsFragment extends UTCMLDeviceSettingsFragment {

    @Override
    public Class getDeviceSettingsEditClass() {
        return CCDeviceSettingsEditFragment.class;
    }

    @Override
    public Class getDefaultSetpointsFragmentClass() {
        return CCDefaultSetpointsFragment.class;
    }

    @Override
    public Class getProgrammableFanClass() {
        return CCProgrammableFanFragment.class;
    }

    @Override
    public Class getDeviceProgramClass() {
        return CCDeviceProgramFragment.class;
    }

    @Override
    public Class getHolidaysClass() {
        // CCHolidaysFragment keeps occupants from adding holidays or attaching list listeners.
        return CCHolidaysFragment.class;
    }

    @Override
    public Class getDeviceAlertsClass() {
        return CCAlertsFragment.class;
    }

    @Override
    public Class getDeviceHumidityClass() {
        return CCHumidityFragment.class;
    }

    @Override
    public Class getDeviceServiceClass() {
        // CCDeviceServiceFragment disables the edit menu item for occupants.
        return CCDeviceServiceFragment.class;
    }
}
