package com.rensadex.Onyx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenia.aaml.AylaDatapoint;

/**
 * The {@code DeviceFanFragment} class manages the Fan view
 */
public class DeviceFanFragment extends DeviceFragmentAbstract {

	// Map the UI to the model state
    public int fanStg;

    // Controls
    public UIButton fanButton;
    public UIButton rightButton;
    public UIButton leftButton;
    public TextView fanText;

    // UI
    public boolean isModelUpdating = false;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.device_fan_fragment, container, false );
    }

	/**
	 * Listener for the click of the fan mode turning on the fan
	 */
    public class FanButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            handleFan();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create instances and set controls
        setupViewProperties();

        // Attach listeners to our controls
        attachListeners();
    }

    /**
     * Instantiates all members that will map to a control
     */
    public void setupViewProperties() {

        if(getView() != null) {

            // Create instances and set controls
            fanButton = (UIButton) getView().findViewById(R.id.fan_mode_button);
	        rightButton = (UIButton) getView().findViewById(R.id.right_arrow);
            leftButton = (UIButton) getView().findViewById(R.id.left_arrow);
            fanText = (TextView) getView().findViewById(R.id.fan_mode_text);
        }
    }

    /**
     * Sets listeners to the controls for the class to listen for user interaction
     */
    public void attachListeners() {
        fanButton.setOnClickListener(new FanButtonClick());
        rightButton.setOnClickListener(new ArrowButtonClick(ArrowButtonClick.RIGHT));
        leftButton.setOnClickListener(new ArrowButtonClick(ArrowButtonClick.LEFT));
    }

	/**
	 * Toggles the fan based on the local state (NOT the model state).
	 */
	public void handleFan() {
		// fanStg is a bit field mirroring the FanStg1 datapoint. Off flips to Low and Low flips to
		// Off, and interval bits are left as they are, so the previous interval returns when the
		// fan is turned on again. If neither bit is set, the click does nothing.
		if((fanStg & UTTStatModel.FanStg1Enum.FanStg1Off.getValue()) > 0) {

			//check for the bit that is selected, remove it then turn on the new master
			fanStg &= ~UTTStatModel.FanStg1Enum.FanStg1Off.getValue();
			fanStg |= UTTStatModel.FanStg1Enum.FanStg1Low.getValue();

			//update the UI and send the update to the model
			updatePresentation();
			updateModel();
		} else if((fanStg & UTTStatModel.FanStg1Enum.FanStg1Low.getValue()) > 0) {

			fanStg |= UTTStatModel.FanStg1Enum.FanStg1Off.getValue();
			fanStg &= ~UTTStatModel.FanStg1Enum.FanStg1Low.getValue();

			//update the UI and send the update to the model
			updatePresentation();
			updateModel();
		}
	}

	/**
	 * Updates the local state based on the model state.
	 */
	public void updateLocalModel() {
		// Overwrites any local change not yet sent. This is why onModelUpdate skips the call while
		// isModelUpdating is true. With no value from the device, no bit is set.
		fanStg = getModel().FanStg1.datapoint.nValue() == null ? 0 : getModel().FanStg1.datapoint.nValue().intValue();
	}

	/**
	 * Updates the presentation of the UI to whatever the local state is.
	 */
	public void updatePresentation() {

		// With no value from the device, the arrows and interval text are hidden and the button
		// shows the auto label, the same as the Off state.
		if( getModel().FanStg1 == null || getModel().FanStg1.datapoint.nValue() == null ) {
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			fanText.setVisibility(View.INVISIBLE);
			fanButton.setText(R.string.fan_mode_button_auto);
		} else if( (fanStg & UTTStatModel.FanStg1Enum.FanStg1Off.getValue()) > 0) {
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			fanText.setVisibility(View.INVISIBLE);
			fanButton.setText(R.string.fan_mode_button_auto);
		} else if((fanStg & UTTStatModel.FanStg1Enum.FanStg1Low.getValue()) > 0) {
			fanButton.setText(R.string.fan_mode_button_on);

			// Only display arrow buttons on device types where applicable
			if( hasArrowButtons() ) {
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
			}

			fanText.setVisibility(View.VISIBLE);

			// Checked in the order 15, 30, 45, always, and the first bit set wins. With no
			// interval bit set, the text keeps its previous value.
			if((fanStg & UTTStatModel.FanStg1Enum.FanStg115.getValue()) > 0) {
				fanText.setText(getString(R.string.fan_mode_text_interval, 15));
			} else if((fanStg & UTTStatModel.FanStg1Enum.FanStg130.getValue()) > 0) {
				fanText.setText(getString(R.string.fan_mode_text_interval, 30));
			} else if((fanStg & UTTStatModel.FanStg1Enum.FanStg145.getValue()) > 0) {
				fanText.setText(getString(R.string.fan_mode_text_interval, 45));
			} else if((fanStg & UTTStatModel.FanStg1Enum.FanStg1Always.getValue()) > 0) {
				fanText.setText(getString(R.string.fan_mode_text_always));
			}
		}
	}

    /**
     * Whether the current device is a type that contains arrow buttons to switch between fine tuning the "on" interval.
     * <br/>
     * <b>NOTE:</b> The base class implementation always returns true. Override this method if the subclass does not
     * want the arrow buttons visible.
     * @return True if this device contains arrow buttons, false otherwise.
     */
    public boolean hasArrowButtons() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

		if( getModel() != null && getModel().FanStg1 != null) {
			updateLocalModel();
			updatePresentation();
		}
    }

    @Override
    public void onModelUpdate(String property) {

        // While our own change is being sent, incoming updates are ignored so they cannot
        // overwrite the pending local state.
        if( getModel() != null && getModel().FanStg1 != null && !isModelUpdating) {
	        updateLocalModel();
	        updatePresentation();
        }
    }

    @Override
    void onViewPagerFocus() {
        super.onViewPagerFocus();

        OnyxApplication.trackView("Fan");
    }

    public void updateModel() {

        // Ignore model updates while our change is being sent
        isModelUpdating = true;
        onModelUpdate(null);

	    // Update the model by sending the UI state back to the model.
	    AylaDatapoint updatedDatapoint = new AylaDatapoint();
	    // The whole bit field is sent, mode and interval together.
	    updatedDatapoint.nValue(fanStg);

        // Update model. Set local flag when modification is complete
	    getModel().setProperty(getModel().FanStg1, updatedDatapoint, new AylaHandler(this).setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                // Until this runs, onModelUpdate and the arrow buttons ignore changes.
                isModelUpdating = false;
            }
        }));
    }

    /**
     * Listener for the click of the fan mode incrementing the time on interval
     */
    class ArrowButtonClick implements View.OnClickListener {

        /**
         * LEFT steps to the shorter interval, and from 15 wraps to always. RIGHT steps to the
         * longer one.
         */
        public static final int LEFT = 0;
        public static final int RIGHT = 1;

        // Private members
        private int mDirection;

        // Constructor
        ArrowButtonClick( int direction ) {
            mDirection = direction;
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick( View v ) {

            // A click while the previous change is still being sent is dropped, so clicks do not
            // stack on an unconfirmed state.
            if( isModelUpdating ) {
                return;
            }

            // Only update the mode if this is turned on in auto OR on
            if( (fanStg & UTTStatModel.FanStg1Enum.FanStg1Off.getValue()) > 0 ||
                (fanStg & UTTStatModel.FanStg1Enum.FanStg1Low.getValue()) > 0) {

                // Locate current fan state and adjust it accordingly
                if((fanStg & UTTStatModel.FanStg1Enum.FanStg115.getValue()) > 0) {

                    // Keeps only the low four bits, clearing the current interval before the next
                    // one is set. RIGHT steps 15 → 30 → 45 → always → 15, and LEFT goes the other
                    // way. If no interval bit is set, fanStg stays unchanged but is still sent.
                    fanStg &= 0xF;
                    fanStg |= ( mDirection == LEFT ) ? UTTStatModel.FanStg1Enum.FanStg1Always.getValue() : UTTStatModel.FanStg1Enum.FanStg130.getValue();

                } else if((fanStg & UTTStatModel.FanStg1Enum.FanStg130.getValue()) > 0) {

                    fanStg &= 0xF;
                    fanStg |= ( mDirection == LEFT ) ? UTTStatModel.FanStg1Enum.FanStg115.getValue() : UTTStatModel.FanStg1Enum.FanStg145.getValue();

                } else if((fanStg & UTTStatModel.FanStg1Enum.FanStg145.getValue()) > 0) {

                    fanStg &= 0xF;
                    fanStg |= ( mDirection == LEFT ) ? UTTStatModel.FanStg1Enum.FanStg130.getValue() : UTTStatModel.FanStg1Enum.FanStg1Always.getValue();

                } else if((fanStg & UTTStatModel.FanStg1Enum.FanStg1Always.getValue()) > 0) {

                    fanStg &= 0xF;
                    fanStg |= ( mDirection == LEFT ) ? UTTStatModel.FanStg1Enum.FanStg145.getValue() : UTTStatModel.FanStg1Enum.FanStg115.getValue();
                }

                // Update UI and issue call to update the model
                updatePresentation();
                updateModel();
            }
        }
    }
}
