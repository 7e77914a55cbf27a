/*
 * Shows two wheel pickers for the humidify and dehumidify setpoints and writes user changes back
 * to the device model. onResume clears the list of pending datapoints and calls onModelUpdate.
 * onModelUpdate fills the pickers' lists once, enables or disables them, and copies model values
 * into them only when neither picker is being touched and no write is pending. Each picker change
 * sends both setpoints in one request and records them as pending. The handler's default callback
 * removes them again, so model values flow back into the pickers.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceHumidityFragment extends DeviceFragmentAbstract {

    public WheelPicker humidityPicker;
    public WheelPicker dehumidityPicker;

    /**
     * Datapoints sent by the listener whose request has not finished yet. While this list is
     * non-empty, onModelUpdate leaves the picker values alone. It is recreated empty on every
     * onResume.
     */
    private List<AylaDatapoint> mUserHumidityDatapoints;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance, and so its fields, across configuration changes.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_humidity_fragment,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.device_humidity_actionbar_title);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }

            // The pickers are only assigned when a view exists; onModelUpdate and the listener use
            // them without null checks.
            humidityPicker = (WheelPicker) getView().findViewById(R.id.humidity_setpoint);
            humidityPicker.setOnValueChangeListener(new SetpointValueChangeListener());

            dehumidityPicker = (WheelPicker) getView().findViewById(R.id.dehumidity_setpoint);
            dehumidityPicker.setOnValueChangeListener(new SetpointValueChangeListener());

            //Track the screen view
            OnyxApplication.trackView("Humidity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mUserHumidityDatapoints = new ArrayList<>();

        // Pulls the current model state right away instead of waiting for the next update. The
        // list must be created first, because onModelUpdate calls size() on it.
        onModelUpdate(null);
    }

    @Override
    public void onModelUpdate(String action) {
        if (getModel() != null) {
            if (getModel().HumStg1 != null && getModel().DHStg1 != null) {
                // A stage value of 255 disables its picker. This check runs only when both stage
                // properties are present.
                humidityPicker.setEnabled(getModel().HumStg1.datapoint.nValue().intValue() != 255);
                dehumidityPicker.setEnabled(getModel().DHStg1.datapoint.nValue().intValue() != 255);
            }

            // The lists are set only once, when the humidity picker has none yet and the model has
            // setpoints. The dehumidify list is copied at the same time without checking its own
            // size.
            if (humidityPicker.getList().size() == 0 && getModel().humidifySetpoints().size() > 0) {
                humidityPicker.setList(getModel().humidifySetpoints());
                dehumidityPicker.setList(getModel().dehumidifySetpoints());
            }

            //Set the new values from the update. We need to check the picker's internal state to determine if the user is currently
            //changing its value.
            if (getModel().HumStg1 != null && getModel().DHStg1 != null &&
                    humidityPicker.getInteractionState() == WheelPicker.STATE_IDLE &&
                    dehumidityPicker.getInteractionState() == WheelPicker.STATE_IDLE &&
                    mUserHumidityDatapoints.size() == 0) {
                // The number is turned into a string with "" + so it can be passed as a picker
                // value.
                humidityPicker.setValue("" + getModel().HumStg1.datapoint.nValue(), true, false);
                dehumidityPicker.setValue("" + getModel().DHStg1.datapoint.nValue(), true, false);
            }

            updatePresentationForUserRole();
        }
    }

    /**
     * Any change on either picker sends both setpoints, not just the one that moved.
     */
    private class SetpointValueChangeListener implements WheelPicker.OnValueChangeListener {

        @Override
        public void onValueChanged(WheelPicker wheelPicker, String previous, String newValue, int source) {
            if (getModel().HumStg1 != null && getModel().DHStg1 != null) {
                final List<AylaDatapoint> datapoints = new ArrayList<>();
                List<AylaProperty> properties = Arrays.asList(getModel().HumStg1, getModel().DHStg1);

                AylaDatapoint humidifyDatapoint = new AylaDatapoint();
                // A disabled picker contributes the model's current value instead of its own. For
                // example, if HumStg1 reads 255, the picker is disabled and 255 is sent back
                // unchanged. Integer.parseInt throws if an enabled picker's value is not a number.
                humidifyDatapoint.nValue(humidityPicker.isEnabled() ?
                        Integer.parseInt(humidityPicker.getValue()) : getModel().HumStg1.datapoint.nValue().intValue());
                AylaDatapoint dehumidifyDatapoint = new AylaDatapoint();
                dehumidifyDatapoint.nValue(dehumidityPicker.isEnabled() ?
                        Integer.parseInt(dehumidityPicker.getValue()) : getModel().DHStg1.datapoint.nValue().intValue());

                datapoints.add(humidifyDatapoint);
                datapoints.add(dehumidifyDatapoint);

                //The datapoints are kept in an instance variable until the request completes, so that model updates
                //arriving in the meantime do not overwrite the pickers' values.
                mUserHumidityDatapoints.addAll(datapoints);

                // The properties and datapoints are paired by position: HumStg1 with the humidify
                // value and DHStg1 with the dehumidify value. The callback registered through
                // setOnDefault removes exactly this request's two datapoints from the pending
                // list.
                getModel().setProperties(properties, datapoints,
                    new AylaHandler(DeviceHumidityFragment.this)
                    .setOnDefault(new AylaRunnable() {
                        @Override
                        public void run() {
                            mUserHumidityDatapoints.removeAll(datapoints);
                        }
                    }));
            }
        }
    }
}
