/*
 * Provides a menu screen of buttons, each of which opens a device sub-screen. In onActivityCreated
 * each button gets a ButtonClick holding a fragment class and a tag, mostly taken from overridable
 * getters. On click, ButtonClick builds that fragment by reflection and opens it. onModelUpdate,
 * which also runs on every resume, enables or disables the humidity and program buttons from the
 * model's datapoints. The service button is hidden for the ONYX and MIZCO flavors.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DeviceSettingsFragment extends DeviceFragmentAbstract {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_settings_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupButtons();
    }

    public void setupButtons() {
        if (getView() != null) {
            UIButton humidity = (UIButton) getView().findViewById(R.id.humidity_button);
            UIButton program = (UIButton) getView().findViewById(R.id.program_button);
            UIButton service = (UIButton) getView().findViewById(R.id.service_button);
            UIButton alerts = (UIButton) getView().findViewById(R.id.alerts_button);
            UIButton settings = (UIButton) getView().findViewById(R.id.settings_button);
            UIButton about = (UIButton) getView().findViewById(R.id.about_button);

            // Overriding a getter in a subclass changes the screen its button opens. The about
            // button always opens DeviceAboutFragment.
            humidity.setOnClickListener(new ButtonClick(getDeviceHumidityClass(), "device_humidity"));
            program.setOnClickListener(new ButtonClick(getDeviceProgramClass(), "device_program"));
            alerts.setOnClickListener(new ButtonClick(getDeviceAlertsClass(), "device_alerts"));
            settings.setOnClickListener(new ButtonClick(getDeviceSettingsEditClass(), "device_settings_edit"));
            about.setOnClickListener(new ButtonClick(DeviceAboutFragment.class, "device_about_fragment"));

            // For these two flavors the service button is hidden and never gets a click listener.
            if (ProductFlavor.matches(ProductFlavor.ONYX) || ProductFlavor.matches(ProductFlavor.MIZCO)) {
                service.setVisibility(View.GONE);
            } else {
                service.setOnClickListener(new ButtonClick(getDeviceServiceClass(), "device_service"));
            }
        }
    }

    public Class getDeviceProgramClass() {
        return DeviceProgramFragment.class;
    }

    public Class getDeviceSettingsEditClass() {
        return DeviceSettingsEditFragment.class;
    }

    public Class getDeviceAlertsClass() {
        return DeviceAlertsFragment.class;
    }

    public Class getDeviceHumidityClass() {
        return DeviceHumidityFragment.class;
    }

    public Class getDeviceServiceClass() {
        return DeviceServiceFragment.class;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the same refresh each time the screen resumes so the button states match the
        // current model. The null notification is not read by onModelUpdate.
        onModelUpdate(null);
    }

    @Override
    void onViewPagerFocus() {
        super.onViewPagerFocus();
        OnyxApplication.trackView("Settings");
    }

    @Override
    public void onModelUpdate(String notification) {
        if (getView() != null) {
            if (getModel() != null) {
                // Humidity is disabled only when HumStg1 and DHStg1 both exist and both read 255.
                // HumStg1 at 255 with DHStg1 at 0 leaves it enabled, and so does either datapoint
                // being null.
                if (getModel().HumStg1 == null ||
                        getModel().HumStg1.datapoint.nValue().intValue() != 255 ||
                        getModel().DHStg1 == null ||
                        getModel().DHStg1.datapoint.nValue().intValue() != 255) {
                    getView().findViewById(R.id.humidity_button).setEnabled(true);
                } else {
                    getView().findViewById(R.id.humidity_button).setEnabled(false);
                }
                // Without SysStg the program button keeps whatever enabled state it already had.
                if (getModel().SysStg != null) {
                    // This is a bitmask test: if the SysStgProgrammingDisabled bit is set in the
                    // value, programming is turned off.
                    if ((getModel().SysStg.datapoint.nValue().intValue() & UTTStatModel.SysStgEnum.SysStgProgrammingDisabled.getValue()) > 0) {
                        getView().findViewById(R.id.program_button).setEnabled(false);
                    } else {
                        getView().findViewById(R.id.program_button).setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * newInstance needs an accessible no-argument constructor. If reflection fails, the stack
     * trace is printed and the click does nothing.
     */
    public class ButtonClick implements View.OnClickListener {
        Class mFragmentClass;
        String mTag;

        public ButtonClick(Class fragmentClass, String tag) {
            mFragmentClass = fragmentClass;
            mTag = tag;
        }

        @Override
        public void onClick(View v) {
            Fragment fragment;
            try {
                fragment = (Fragment) mFragmentClass.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
                return;
            }
            openFragment(fragment, mTag, false);
        }
    }
}
