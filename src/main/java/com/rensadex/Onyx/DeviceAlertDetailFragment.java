package com.rensadex.Onyx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mitenia.aaml.AylaDatapoint;

import java.util.HashMap;
import java.util.Locale;

/**
 * Shows one alert and lets the user acknowledge it.
 * <p/>
 * Arguments: "alert_time" (already formatted for display), "alert_title" (the alert's value, such
 * as "INDOOR TEMP TOO HIGH") and "alert_type" (1 fault, 0 system event). The description is the
 * AylaErrors alert text whose name matches the title. Acknowledging writes the FaultAck or
 * SysEventAck marker for the datapoint given with setDatapoint.
 */
public class DeviceAlertDetailFragment extends CustomFragment {
    private static final HashMap<String, String> sDescriptions = new HashMap<>();

    static {
        sDescriptions.put("WI_FI_MODULE_CONF_ERROR", AylaErrors.WI_FI_MODULE_CONF_ERROR);
        sDescriptions.put("INDOOR_TEMP_TOO_HIGH", AylaErrors.INDOOR_TEMP_TOO_HIGH);
        sDescriptions.put("INDOOR_TEMP_TOO_LOW", AylaErrors.INDOOR_TEMP_TOO_LOW);
        sDescriptions.put("HUM_SENSOR_FAILURE", AylaErrors.HUM_SENSOR_FAILURE);
        sDescriptions.put("ID_TEMP_SENSOR_OPEN", AylaErrors.ID_TEMP_SENSOR_OPEN);
        sDescriptions.put("ID_TEMP_SENSOR_SHORT", AylaErrors.ID_TEMP_SENSOR_SHORT);
        sDescriptions.put("REMOTE_SENSOR_SHORT", AylaErrors.REMOTE_SENSOR_SHORT);
        sDescriptions.put("REMOTE_SENSOR_OPEN", AylaErrors.REMOTE_SENSOR_OPEN);
        sDescriptions.put("COM_ERROR_BACK_PCB", AylaErrors.COM_ERROR_BACK_PCB);
        sDescriptions.put("HUMIDITY_TOO_HIGH", AylaErrors.HUMIDITY_TOO_HIGH);
        sDescriptions.put("HUM_TEMP_SENSOR_SHORT", AylaErrors.HUM_TEMP_SENSOR_SHORT);
        sDescriptions.put("SETTING_ERROR", AylaErrors.SETTING_ERROR);
        sDescriptions.put("HUM_TEMP_SENSOR_OPEN", AylaErrors.HUM_TEMP_SENSOR_OPEN);
        sDescriptions.put("AIR_FILTER_REMINDER", AylaErrors.AIR_FILTER_REMINDER);
        sDescriptions.put("NOT_CONNECTED_TO_SERVER", AylaErrors.NOT_CONNECTED_TO_SERVER);
        sDescriptions.put("OUTDOOR_SENSOR_FAILURE", AylaErrors.OUTDOOR_SENSOR_FAILURE);
        sDescriptions.put("NOT_CONNECTED_TO_ROUTER", AylaErrors.NOT_CONNECTED_TO_ROUTER);
        sDescriptions.put("HUMIDITY_TOO_LOW", AylaErrors.HUMIDITY_TOO_LOW);
    }

    private AylaDatapoint mDatapoint;

    public void setDatapoint(AylaDatapoint datapoint) {
        mDatapoint = datapoint;
    }

    /**
     * The alert text for a title: "WI-FI MODULE CONF ERROR" and "Wi-Fi module conf error" both
     * match WI_FI_MODULE_CONF_ERROR. Titles with no text get AylaErrors.UNKNOWN.
     */
    static String description(String title) {
        String key = title == null ? "" : title.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", "_");
        String description = sDescriptions.get(key);
        return description == null ? AylaErrors.UNKNOWN : description;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_alert_detail_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() == null) {
            return;
        }

        // On a tablet the detail sits beside the alert list, which keeps its own title.
        if (!Util.isTablet(getActivity())) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.action_bar_alert);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String title = args.getString("alert_title");
        final boolean isFault = args.getInt("alert_type", 1) == 1;

        ((TextView) getView().findViewById(R.id.alert_detail_title)).setText(
                title == null || title.isEmpty() ? getString(R.string.alert_unknown) : title);
        ((TextView) getView().findViewById(R.id.alert_detail_time)).setText(args.getString("alert_time", ""));
        ((TextView) getView().findViewById(R.id.alert_detail_description)).setText(description(title));

        final Button ackButton = (Button) getView().findViewById(R.id.alert_detail_ack_button);
        final UTTStatModel model = UTModel.getModel();
        if (mDatapoint == null || model == null || (isFault ? model.FaultAck : model.SysEventAck) == null) {
            // Nothing to acknowledge: no datapoint (e.g. after recreation) or no ack property.
            ackButton.setVisibility(View.GONE);
        } else {
            ackButton.setEnabled(!(isFault ? model.isFaultAck(mDatapoint) : model.isSysEventAck(mDatapoint)));
            ackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFault) {
                        model.ackFault(mDatapoint);
                    } else {
                        model.ackSysEvent(mDatapoint);
                    }
                    ackButton.setEnabled(false);
                }
            });
        }

        OnyxApplication.trackView("Alert Detail");
    }
}
