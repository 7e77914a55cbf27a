/*
 * Shows the device's indoor temperature on the pager's home page, refreshing it on resume and
 * whenever the base class passes on a model update. onModelUpdate reads the model's IDTmp1
 * datapoint into one text view, showing blank, "--", or the value, converted to Celsius when
 * enabled.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The {@code DeviceHomeFragment} class manages the device home the pager displays
 * 
 */
public class DeviceHomeFragment extends DeviceFragmentAbstract{

	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return inflater.inflate( R.layout.device_home_fragment, container, false );
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills the view at once instead of waiting for the next update broadcast.
		onModelUpdate(null);
	}

	@Override
	void onViewPagerFocus() {
		super.onViewPagerFocus();

		OnyxApplication.trackView("Home");
	}

	@Override
	public void onModelUpdate(String property) {
		// The view or model may be absent, for example after the base error handler clears the
		// model, so the update just returns.
		if (getView() == null || getModel() == null)
			return;
		
		// Get the text boxes we need
		AutoAdjustTextView temperatureText = (AutoAdjustTextView) getView()
				.findViewById(R.id.temperature_text);
		
		if (getModel().IDTmp1 == null) {
			// Wipe out the UI
			temperatureText.setText("", TextView.BufferType.NORMAL);
		} else {
			// Update the UI
			if (getModel().IDTmp1.datapoint.nValue() == null) {
				temperatureText.setText(getString(R.string.temperature_value, "--"), TextView.BufferType.NORMAL);
			} else {

				// See if the value is Not_Used (128) or not
				int notUsed = (0x000000FF & ((byte) 128));
							
				// (byte) 128 is -128, and masking with 0xFF gives back 128, so a raw 128 shows a
				// bare "--" without the temperature template.
				if (getModel().IDTmp1.datapoint.nValue().intValue() == notUsed) {
					temperatureText.setText("--", TextView.BufferType.NORMAL);
				} else {

                    // Determine correct temperature value based on scaling type
                    int temperature = getModel().IDTmp1.datapoint.nValue().intValue();
                    String temperatureString = "";
                    if(getModel().isCelsiusEnabled()) {
                        // The int cast truncates toward zero, so a converted 21.7 shows as 21.
                        temperature = (int) UTTempSetpoint.fahrenheitToCelcius(temperature);
                        temperatureString = "" + temperature;
                    } else {
                        temperatureString = "" + temperature;
                    }

                    temperatureText.setText(getString(R.string.temperature_value, temperatureString), TextView.BufferType.NORMAL);
				}
			}
		}
	}
}
