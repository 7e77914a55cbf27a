/*
 * Drives a fan button that shows and changes a bit-packed fan setting, fanStg, inherited from
 * DeviceFanFragment. updateLocalModel reads whether the schedule is occupied and whether the
 * SysStg bit field marks programming as disabled. updatePresentation then uses those flags and the
 * fanStg bits to show ON, AUTO or a blank disabled button, with an override label. A click runs
 * handleFan, which edits only the override bits of fanStg, redraws at once and then calls
 * updateModel to send the value. The arrow buttons are hidden, so the fan button is the only
 * control.
 */
package com.rensadex.OnyxCML.Controllers.DeviceRoot;

import android.view.View;
import android.widget.TextView;

import com.rensadex.Onyx.DeviceFanFragment;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTTStatModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

public class UTCMLDeviceFanFragment extends DeviceFanFragment {

    /**
     * Copied from the model on each updateLocalModel; it chooses between the occupied and
     * unoccupied fan bits only when no override or hold bit is set.
     */
    public boolean isProgramOccupied;
    /**
     * False when the SysStgProgrammingDisabled bit is set in SysStg; display and clicks are then
     * limited to the override bits alone.
     */
    public boolean isProgrammingEnabled;

    public TextView overrideLabel;

    @Override
    public void setupViewProperties() {
        super.setupViewProperties();
        // getView() must already exist here, so this runs only after the layout has been created;
        // the label becomes visible only for an active override while programming is enabled.
        overrideLabel = (TextView) getView().findViewById(R.id.override_label);

        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public void attachListeners() {
        // super is not called, so only the fan button gets a listener here.
        fanButton.setOnClickListener(new FanButtonClick());
    }

    @Override
    public boolean hasArrowButtons() {
        return false;
    }

    @Override
    public void updateLocalModel() {
        super.updateLocalModel();
        isProgramOccupied = ((UTCMLTStatModel) getModel()).isProgramOccupied();
        // Any nonzero result of the AND means the disabled bit is set, whatever other bits SysStg
        // holds.
        if ((getModel().SysStg.datapoint.nValue().intValue() &
                UTTStatModel.SysStgEnum.SysStgProgrammingDisabled.getValue()) > 0) {
            isProgrammingEnabled = false;
        } else {
            isProgrammingEnabled = true;
        }
    }

    @Override
    public void updatePresentation() {
        // Checks run in priority order: override bits, then hold bits, then the occupied or
        // unoccupied schedule bits. With programming enabled and both HoldAuto and OccupiedOn set,
        // the button reads AUTO.
        if (getModel() == null) {
            showDisabled();
        } else if (fanStg == UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgInvalid.getValue()) {
            showDisabled();
        } else if (isProgrammingEnabled) {
            if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue()) > 0) {
                showFanOverrideAuto();
            } else if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideOn.getValue()) > 0) {
                showFanOverrideOn();
            } else if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgHoldAuto.getValue()) > 0) {
                showFanAuto();
            } else if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgHoldOn.getValue()) > 0) {
                showFanOn();
            } else if (isProgramOccupied) {
                if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedAuto.getValue()) > 0) {
                    showFanAuto();
                } else if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedOn.getValue()) > 0) {
                    showFanOn();
                } else {
                    showDisabled();
                }
            } else {
                if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedAuto.getValue()) > 0) {
                    showFanAuto();
                } else if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedOn.getValue()) > 0) {
                    showFanOn();
                } else {
                    showDisabled();
                }
            }
        } else {
            // With programming disabled, an override is drawn as a plain ON or AUTO without the
            // override label, and hold or schedule bits alone leave the button disabled.
            if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue()) > 0) {
                showFanAuto();
            } else if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideOn.getValue()) > 0) {
                showFanOn();
            } else {
                showDisabled();
            }
        }
    }

    @Override
    public void handleFan() {
        // Marks a local change as pending before fanStg is edited and sent by updateModel.
        isModelUpdating = true;
        if (isProgrammingEnabled) {
            // With programming on, a click clears an active override. Otherwise it sets the
            // override opposite to what hold or schedule shows: HoldAuto, OccupiedAuto or
            // UnoccupiedAuto gives override ON, and anything else gives override AUTO.
            if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue()) > 0 ||
                    (fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideOn.getValue()) > 0) {
                clearFanOverride();
            } else if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgHoldAuto.getValue()) > 0) {
                setFanOverrideOn();
            } else if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgHoldOn.getValue()) > 0) {
                setFanOverrideAuto();
            } else if (isProgramOccupied) {
                if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedAuto.getValue()) > 0) {
                    setFanOverrideOn();
                } else {
                    setFanOverrideAuto();
                }
            } else {
                if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedAuto.getValue()) > 0) {
                    setFanOverrideOn();
                } else {
                    setFanOverrideAuto();
                }
            }
        } else {
            // Without programming, the click toggles between the two overrides, and any value
            // without OverrideAuto becomes override AUTO.
            if ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue()) > 0) {
                setFanOverrideOn();
            } else {
                setFanOverrideAuto();
            }
        }
        // Redrawing before updateModel shows the new state without waiting for the write.
        updatePresentation();
        updateModel();
    }

    public void showDisabled() {
        fanButton.setEnabled(false);
        // An empty label and a disabled button mark a setting that cannot be shown or changed.
        fanButton.setText("");
        overrideLabel.setVisibility(View.INVISIBLE);
    }

    public void showFanOn() {
        fanButton.setEnabled(true);
        fanButton.setText("ON");
        overrideLabel.setVisibility(View.INVISIBLE);
    }

    public void showFanAuto() {
        fanButton.setEnabled(true);
        fanButton.setText("AUTO");
        overrideLabel.setVisibility(View.INVISIBLE);
    }

    public void showFanOverrideOn() {
        fanButton.setEnabled(true);
        fanButton.setText("ON");
        overrideLabel.setVisibility(View.VISIBLE);
    }

    public void showFanOverrideAuto() {
        fanButton.setEnabled(true);
        fanButton.setText("AUTO");
        overrideLabel.setVisibility(View.VISIBLE);
    }

    public void clearFanOverride(){
        // ANDing with 0xcf zeroes the 0x30 bits and every bit above 0xff, keeping 0x0f and 0xc0;
        // for example 0x7a becomes 0x4a.
        fanStg = fanStg & 0xcf;
    }

    public void setFanOverrideOn(){
        // Clearing first keeps an earlier override value from being ORed together with the new
        // one.
        clearFanOverride();
        fanStg = fanStg | UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideOn.getValue();
    }

    public void setFanOverrideAuto(){
        clearFanOverride();
        fanStg = fanStg | UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOverrideAuto.getValue();
    }
}
