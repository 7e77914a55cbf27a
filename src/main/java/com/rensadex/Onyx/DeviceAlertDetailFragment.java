package com.rensadex.Onyx;

import com.mitenia.aaml.AylaDatapoint;

/**
 * Shows one alert and lets the user acknowledge it.
 */
public class DeviceAlertDetailFragment extends CustomFragment {
    public void setDatapoint(AylaDatapoint datapoint) {
        throw new UnsupportedOperationException("B23 alert detail");
    }
}
