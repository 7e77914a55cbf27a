/*
 * Configures a thermostat settings screen. It names the classes opened for editing device
 * settings, the program, the programmable fan, default setpoints and holidays, and it inflates its
 * own layout. After the base buttons are wired, it adds click handlers for three more buttons,
 * each given a target class from the getters here together with a tag string.
 */
package com.rensadex.OnyxCML.Controllers.DeviceRoot;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rensadex.Onyx.DeviceSettingsFragment;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UIButton;
import com.rensadex.OnyxCML.Controllers.DefaultSetpoints.UTCMLDefaultSetpointsFragment;
import com.rensadex.OnyxCML.Controllers.DeviceSettingsEdit.UTCMLDeviceSettingsEditFragment;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidaysFragment;
import com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramFragment;
import com.rensadex.OnyxCML.Controllers.ProgrammableFan.UTCMLProgrammableFanFragment;

public class UTCMLDeviceSettingsFragment extends DeviceSettingsFragment {

    @Override
    public Class getDeviceSettingsEditClass() {
        return UTCMLDeviceSettingsEditFragment.class;
    }

    public Class getProgrammableFanClass() { return UTCMLProgrammableFanFragment.class; }

    @Override
    public Class getDeviceProgramClass() {
        return UTCMLDeviceProgramFragment.class;
    }

    public Class getDefaultSetpointsFragmentClass() { return UTCMLDefaultSetpointsFragment.class; }

    public Class getHolidaysClass() { return UTCMLHolidaysFragment.class; }

    /**
     * Inflating with attachToRoot false returns the view unattached, leaving its insertion into
     * the container to the fragment framework.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.cml_device_settings_fragment, container, false);
    }

    @Override
    public void setupButtons() {

        // super runs first, so the base buttons are set up before these three are added.
        super.setupButtons();

        // Without a view yet, the three extra buttons are left without handlers.
        if(getView() != null) {

            // The layout must hold these ids as UIButton views; a missing id yields null, and the
            // setOnClickListener calls below then throw.
            UIButton setpointsButton = (UIButton) getView().findViewById(R.id.setpoints_button);
            UIButton fanButton = (UIButton) getView().findViewById(R.id.fan_button);
            UIButton holidayButton = (UIButton) getView().findViewById(R.id.holiday_button);

            setpointsButton.setOnClickListener(new ButtonClick(getDefaultSetpointsFragmentClass(),"default_setpoints_fragment"));
            holidayButton.setOnClickListener(new ButtonClick(getHolidaysClass(),"holidays"));
            fanButton.setOnClickListener(new ButtonClick(getProgrammableFanClass(),"programmable_fan_fragment"));
        }
    }
}
