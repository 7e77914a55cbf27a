/*
 * Shows and edits a thermostat's schedule, hold and holiday state with its setpoints, and mirrors
 * fan hold and override bits in its own fanStg field. updateLocalModel copies the holiday state,
 * the occupied and unoccupied setpoint pairs and, unless a write is pending, the fan value from
 * the model. updatePresentation then labels the schedule button by matching setpoint pairs.
 * Toggling hold picks hold setpoints and fan hold bits opposite to the current schedule, and
 * updateModel writes them in one setProperties call. isModelUpdating stays true from that write
 * until its handler runs, pausing fanStg refreshes and label changes.
 */
package com.rensadex.OnyxCML.Controllers.DeviceRoot;

import com.mitenia.aaml.AylaDatapoint;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.DeviceSetpointFragment;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTTempSetpoint;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.Arrays;

public class UTCMLDeviceSetpointFragment extends DeviceSetpointFragment {

    /**
     * True when the model's HolOvrActive value is above zero; a holiday takes precedence over the
     * occupied and unoccupied checks in both display and hold selection.
     */
    public boolean isHolidayRunning = false;
    /**
     * Both pairs are rebuilt from the model on every updateLocalModel, so changes made to them
     * locally last only until the next refresh.
     */
    public UTTempSetpoint unoccupiedSetpoints;
    public UTTempSetpoint occupiedSetpoints;
    /**
     * Separate from the fan screen's field; it is edited through the mask and bit methods at the
     * end of the class and sent as FanStg1 by updateModel.
     */
    public int fanStg;

    @Override
    public void onModelUpdate(String action){
        // Local state must be refreshed before drawing, since updatePresentation compares the
        // fields that updateLocalModel fills.
        updateLocalModel();
        updatePresentation();
    }

    @Override
    public void updateLocalModel() {
        super.updateLocalModel();
        isHolidayRunning = ( ((UTCMLTStatModel) getModel()).HolOvrActive.datapoint.nValue().intValue() > 0 ) ? true : false;
        unoccupiedSetpoints = new UTTempSetpoint().initWithHeatAndCoolSetpoints(((UTCMLTStatModel)getModel()).unoccupiedHeatSetpoint(),((UTCMLTStatModel)getModel()).unoccupiedCoolSetpoint());
        occupiedSetpoints = new UTTempSetpoint().initWithHeatAndCoolSetpoints(((UTCMLTStatModel)getModel()).occupiedHeatSetpoint(),((UTCMLTStatModel)getModel()).occupiedCoolSetpoint());
        // Skipping the copy while a write is pending keeps locally edited fan bits from being
        // replaced by the value the device held before the write.
        if(!isModelUpdating) {
            fanStg = getModel().FanStg1.datapoint.nValue().intValue();
        }
    }

    @Override
    public void updatePresentation() {
        super.updatePresentation();
        // Nothing beyond super's presentation is drawn when the program is disabled.
        if (isProgramEnabled()) {
            if (isProgramHold) {
                // Labels are chosen by equality of pairs. With occupied 70/74 and unoccupied 62/82
                // (heat/cool), hold setpoints of 62/82 give hold unoccupied, and 65/80 give the
                // plain program hold label. Occupied is tested first when both pairs match.
                if (isHoldOccupied()) {
                    showProgramHoldOccupied();
                } else if (isHoldUnoccupied()) {
                    showProgramHoldUnoccupied();
                } else {
                    showProgramHold();
                }
                showProgramHoldSetpoints();
            } else {
                // During a holiday the unoccupied setpoints are shown whatever the schedule
                // setpoints are.
                if (isHolidayRunning) {
                    showProgramHoliday();
                    showUnoccupiedSetpoints();
                } else {
                    if (isProgramOccupied()) {
                        showProgramRunningOccupied();
                    } else if (isProgramUnoccupied()) {
                        showProgramRunningUnoccupied();
                    } else {
                        showProgramRunning();
                    }
                    showProgramSetpoints();
                }
            }
        }
    }

    @Override
    public void updateModel() {
        isModelUpdating = true;
        // Both branches send the fan value. A hold also sends TmpOvrSt 1 and the combined value
        // from holdSetpoints.heatAndCoolSetpoints(), while leaving hold sends TmpOvrSt 0 and no
        // temperature. Property and value lists are matched by position, so their order must stay
        // aligned.
        if (isProgramHold) {
            AylaDatapoint targetStateDatapoint = new AylaDatapoint();
            targetStateDatapoint.nValue(1);
            AylaDatapoint targetTempDatapoint = new AylaDatapoint();
            targetTempDatapoint.nValue(holdSetpoints.heatAndCoolSetpoints());
            AylaDatapoint targetFanDatapoint = new AylaDatapoint();
            targetFanDatapoint.nValue(fanStg);
            getModel().setProperties(
                    Arrays.asList(getModel().TmpOvrSt, getModel().TmpOvr1, getModel().FanStg1),
                    Arrays.asList(targetStateDatapoint, targetTempDatapoint, targetFanDatapoint),
                    new AylaHandler(this)
                            .setOnDefault(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                // The flag is cleared only here, when the handler
                                                // runs its default runnable, so schedule labels and
                                                // fanStg refreshes stay paused until then.
                                                isModelUpdating = false;
                                            }
                                        }
                            )
            );
        } else {
            AylaDatapoint targetStateDatapoint = new AylaDatapoint();
            targetStateDatapoint.nValue(0);
            AylaDatapoint targetFanDatapoint = new AylaDatapoint();
            targetFanDatapoint.nValue(fanStg);
            getModel().setProperties(
                    Arrays.asList(getModel().TmpOvrSt, getModel().FanStg1),
                    Arrays.asList(targetStateDatapoint, targetFanDatapoint),
                    new AylaHandler(this)
                            .setOnDefault(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                isModelUpdating = false;
                                            }
                                        }
                            )
            );
        }
    }

    public void showProgramHoldOccupied() {
        // While a write is pending, the labels keep their current text instead of being redrawn
        // from model state the write has not yet changed.
        if (!isModelUpdating) {
            scheduleButton.setSrc(R.drawable.right_icon);
            scheduleTextTop.setText(R.string.hold_occupied);
            scheduleTextBottom.setText(R.string.resume_schedule);
        }
    }

    public void showProgramHoldUnoccupied() {
        if (!isModelUpdating) {
            scheduleButton.setSrc(R.drawable.right_icon);
            scheduleTextTop.setText(R.string.hold_unoccupied);
            scheduleTextBottom.setText(R.string.resume_schedule);
        }
    }

    @Override
    public void showProgramHold() {
        if (!isModelUpdating) {
            scheduleButton.setSrc(R.drawable.right_icon);
            scheduleTextTop.setText(R.string.program_hold);
            scheduleTextBottom.setText(R.string.resume_schedule);
        }
    }

    public void showProgramRunningOccupied() {
        if (!isModelUpdating) {
            // The icon and bottom text offer the other state, matching toggleHoldSetpoints, which
            // holds the unoccupied pair when the schedule is occupied.
            scheduleButton.setSrc(R.drawable.unoccupied_button);
            scheduleTextTop.setText(R.string.scheduled_occupied);
            scheduleTextBottom.setText(R.string.press_for_unoccupied);
        }
    }

    public void showProgramRunningUnoccupied() {
        if (!isModelUpdating) {
            scheduleButton.setSrc(R.drawable.occupied_button);
            scheduleTextTop.setText(R.string.scheduled_unoccupied);
            scheduleTextBottom.setText(R.string.press_for_occupied);
        }
    }

    public void showProgramHoliday() {
        if (!isModelUpdating) {
            // A holiday runs the unoccupied setpoints, so the button offers occupied, as
            // toggleHoldSetpoints does for a holiday.
            scheduleButton.setSrc(R.drawable.occupied_button);
            scheduleTextTop.setText(R.string.scheduled_holiday);
            scheduleTextBottom.setText(R.string.press_for_occupied);
        }
    }

    public void showUnoccupiedSetpoints() {
        heatSetpointPicker.setValue(unoccupiedSetpoints.heatSetpoint + "");
        coolSetpointPicker.setValue(unoccupiedSetpoints.coolSetpoint + "");
    }

    public boolean isProgramOccupied() {
        // Both values must match exactly; a schedule that fits neither pair falls through to the
        // generic running label.
        if (scheduleSetpoints.heatSetpoint == occupiedSetpoints.heatSetpoint &&
                scheduleSetpoints.coolSetpoint == occupiedSetpoints.coolSetpoint) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isProgramUnoccupied() {
        if (scheduleSetpoints.heatSetpoint == unoccupiedSetpoints.heatSetpoint &&
                scheduleSetpoints.coolSetpoint == unoccupiedSetpoints.coolSetpoint) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isHoldOccupied() {
        if (holdSetpoints.heatSetpoint == occupiedSetpoints.heatSetpoint &&
                holdSetpoints.coolSetpoint == occupiedSetpoints.coolSetpoint) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isHoldUnoccupied() {
        if (holdSetpoints.heatSetpoint == unoccupiedSetpoints.heatSetpoint &&
                holdSetpoints.coolSetpoint == unoccupiedSetpoints.coolSetpoint) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void toggleProgramHold() {
        // Entering hold goes through toggleHoldSetpoints, so the hold starts on the pair opposite
        // to the schedule, unlike initHoldSetpoints, which copies the current one.
        if (isProgramHold) {
            clearProgramHold();
        } else {
            setProgramHold();
            toggleHoldSetpoints();
        }
    }

    @Override
    public void clearProgramHold() {
        isProgramHold = false;
        // Applying both masks leaves only the bits in 0x0f: for example 0xf5 & 0x3f = 0x35, then &
        // 0xcf = 0x05.
        clearFanHold();
        clearFanOverride();
    }

    @Override
    public void initHoldSetpoints() {
        if (isHolidayRunning) {
            setHoldSetpointsToUnoccupiedSetpoints();
            setFanHoldToUnoccupiedSetpoints();
        } else if (isProgramOccupied()) {
            setHoldSetpointsToOccupiedSetpoints();
            setFanHoldToOccupiedSetpoints();
        } else if (isProgramUnoccupied()) {
            setHoldSetpointsToUnoccupiedSetpoints();
            setFanHoldToUnoccupiedSetpoints();
        } else {
            // When the schedule matches neither pair, only the setpoints follow the program and
            // the fan bits are left as they are.
            setHoldSetpointsToProgramSetpoints();
        }
    }

    public void toggleHoldSetpoints() {
        if (isHolidayRunning) {
            setHoldSetpointsToOccupiedSetpoints();
            setFanHoldToOccupiedSetpoints();
        } else if (isProgramOccupied()) {
            setHoldSetpointsToUnoccupiedSetpoints();
            setFanHoldToUnoccupiedSetpoints();
        } else if (isProgramUnoccupied()) {
            setHoldSetpointsToOccupiedSetpoints();
            setFanHoldToOccupiedSetpoints();
        } else {
            setHoldSetpointsToProgramSetpoints();
        }
    }

    public void setHoldSetpointsToOccupiedSetpoints() {
        holdSetpoints.heatSetpoint = occupiedSetpoints.heatSetpoint;
        holdSetpoints.coolSetpoint = occupiedSetpoints.coolSetpoint;
    }

    public void setHoldSetpointsToUnoccupiedSetpoints() {
        holdSetpoints.heatSetpoint = unoccupiedSetpoints.heatSetpoint;
        holdSetpoints.coolSetpoint = unoccupiedSetpoints.coolSetpoint;
    }

    public void setFanHoldToOccupiedSetpoints() {
        // The occupied ON bit of the current fanStg chooses hold ON; any other value gives hold
        // AUTO.
        if(isFanOccupiedOn()){
            setFanHoldOn();
        }
        else{
            setFanHoldAuto();
        }
    }

    public void setFanHoldToUnoccupiedSetpoints() {
        if(isFanUnoccupiedOn()){
            setFanHoldOn();
        }
        else{
            setFanHoldAuto();
        }
    }

    public boolean isFanOccupiedOn(){
        return (fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedOn.getValue()) > 0;
    }

    public boolean isFanUnoccupiedOn(){
        return (fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedOn.getValue()) > 0;
    }

    public void clearFanHold(){
        // ANDing with 0x3f zeroes 0x40, 0x80 and every higher bit; for example 0xc9 becomes 0x09.
        fanStg = fanStg & 0x3f;
    }

    public void setFanHoldOn(){
        // Clearing first keeps an earlier hold value from being combined with the new one.
        clearFanHold();
        fanStg = fanStg | UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgHoldOn.getValue();
    }

    public void clearFanOverride(){
        // Uses the same 0xcf mask as the fan screen, zeroing 0x30 and all bits above 0xff.
        fanStg = fanStg & 0xcf;
    }

    public void setFanHoldAuto(){
        clearFanHold();
        fanStg = fanStg | UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgHoldAuto.getValue();
    }
}
