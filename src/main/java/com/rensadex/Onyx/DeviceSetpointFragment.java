/*
 * Shows a thermostat's heat and cool setpoints on two wheel pickers, with a button that pauses or
 * resumes the schedule. Device data flows in through onModelUpdate: updateLocalModel copies
 * datapoint values into fields and two setpoint holders, then updatePresentation reloads the wheel
 * lists when flagged, shows either the schedule or the hold values, and enables each wheel by
 * mode. User input flows out: a wheel change or button tap switches hold on or off, pushes the
 * other wheel to keep the deadband, redraws, and updateModel writes the override state and packed
 * hold value. While a write is pending, isModelUpdating stops the wheels and schedule labels from
 * being refreshed.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceSetpointFragment extends DeviceFragmentAbstract
{

    /**
     * Copied from the model by updateLocalModel; when false, the matching wheel is disabled
     * whatever the mode.
     */
    public boolean heatEnabled          = false;
    public boolean coolEnabled          = false;
    /**
     * Changing this through setIsCelsius sets shouldReloadPickers so the wheel lists are rebuilt.
     */
    public boolean isCelsius;
    /**
     * True when the device's temporary-override state is above zero; it picks which holder the
     * wheels show and what updateModel writes.
     */
    public boolean isProgramHold       = false;
    /**
     * Set when a write starts and cleared by the write's default callback; while set, the wheels
     * are not moved and the schedule labels are not rewritten, so stale device data cannot
     * overwrite what the user just picked.
     */
    public boolean isModelUpdating     = false;

    /**
     * Bit flags from the device; the programming-disabled and Celsius bits are tested with a mask
     * and checked for a nonzero result.
     */
    public int sysStg;
    /**
     * Mode number: 0 and 2 disable the heat wheel, while 0, 1 and 4 disable the cool wheel.
     */
    public int usrMd;

    /**
     * Values sent to the device while holding; seeded from the schedule values when hold starts,
     * then changed by the wheels.
     */
    public UTTempSetpoint holdSetpoints      = new UTTempSetpoint();
    public UTTempSetpoint scheduleSetpoints  = new UTTempSetpoint();

    public WheelPicker    heatSetpointPicker;
    public WheelPicker    coolSetpointPicker;

    public TextView       scheduleTextTop;
    public TextView       scheduleTextBottom;
    public UIButton       scheduleButton;



    //------------------------------------------------------------------------------
    // Life Cycle
    //------------------------------------------------------------------------------

    public boolean shouldReloadPickers = true;

    /**
     * The view is inflated without being attached, because the container attaches it.
     */
    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.device_setpoint_fragment, container, false);
    }

    @Override
    void onViewPagerFocus()
    {
        super.onViewPagerFocus();
        OnyxApplication.trackView("Setpoint");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only refreshes once the model and its temporary-override property exist, since both
        // update steps read model properties.
        if (getModel() != null && getModel().TmpOvr1 != null)
        {
            onModelUpdate(null);
            updatePresentation();
        }
    }

    @Override
    public void onActivityCreated(final @Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null)
        {
            // The views are new, so the lists must be loaded onto them at the next presentation
            // pass.
            shouldReloadPickers = true;

            heatSetpointPicker = (WheelPicker) getView().findViewById(R.id.heat_setpoint);
            // The listener's type argument is 0 for heat and 1 for cool.
            heatSetpointPicker.setOnValueChangeListener(new SetpointValueChangeListener(0));

            coolSetpointPicker = (WheelPicker) getView().findViewById(R.id.cool_setpoint);
            coolSetpointPicker.setOnValueChangeListener(new SetpointValueChangeListener(1));

            scheduleTextTop = (TextView) getView().findViewById(R.id.setpoint_schedule_text_top);
            scheduleTextBottom = (TextView) getView().findViewById(R.id.setpoint_schedule_text_bottom);

            scheduleButton = (UIButton) getView().findViewById(R.id.setpoint_schedule_button);
            scheduleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Hold is toggled first so the redraw and the write both see the new state;
                    // turning hold on copies the schedule values into the hold values, so the
                    // wheels keep their positions.
                    toggleProgramHold();
                    updatePresentation();
                    updateModel();
                }
            });
        }
    }

    //------------------------------------------------------------------------------
    // Set Point Logic
    //------------------------------------------------------------------------------

    public boolean isProgramEnabled()
    {
        // positive values indicate the flag is set
        return (sysStg & UTTStatModel.SysStgEnum.SysStgProgrammingDisabled.getValue()) <= 0;
    }

    public void toggleProgramHold()
    {
        if (isProgramHold)
        {
            clearProgramHold();
        }
        else
        {
            setProgramHold();
        }
    }

    /**
     * Only the flag changes; the hold values stay, and updateModel then writes state 0 with no
     * temperature.
     */
    public void clearProgramHold()
    {
        isProgramHold = false;
    }

    /**
     * Seeding happens only when hold turns on, so later wheel moves during the same hold keep the
     * user's earlier edits.
     */
    public void setProgramHold()
    {
        if (!isProgramHold)
        {
            isProgramHold = true;
            initHoldSetpoints();
        }
    }

    public void initHoldSetpoints()
    {
        setHoldSetpointsToProgramSetpoints();
    }

    /**
     * Only the two setpoints are copied; the limits and deadband stay as updateLocalModel set
     * them.
     */
    public void setHoldSetpointsToProgramSetpoints()
    {
        holdSetpoints.heatSetpoint = scheduleSetpoints.heatSetpoint;
        holdSetpoints.coolSetpoint = scheduleSetpoints.coolSetpoint;
    }

    //------------------------------------------------------------------------------
    // UI Presentation
    //------------------------------------------------------------------------------

    public void showDisabled()
    {
        showHeatDisabled();
        showCoolDisabled();
        showProgramDisabled();
    }

    public void showHeatDisabled()
    {
        heatSetpointPicker.setEnabled(false);
    }

    public void showHeatEnabled()
    {
        heatSetpointPicker.setEnabled(true);
    }

    public void showCoolDisabled()
    {
        coolSetpointPicker.setEnabled(false);
    }

    public void showCoolEnabled()
    {
        coolSetpointPicker.setEnabled(true);
    }

    public void showProgramDisabled()
    {
        // INVISIBLE hides the controls but keeps their space in the layout.
        scheduleButton.setEnabled(false);
        scheduleButton.setVisibility(View.INVISIBLE);
        scheduleTextTop.setVisibility(View.INVISIBLE);
        scheduleTextBottom.setVisibility(View.INVISIBLE);
    }

    public void showProgramEnabled()
    {
        scheduleButton.setEnabled(true);
        scheduleButton.setVisibility(View.VISIBLE);
        scheduleTextTop.setVisibility(View.VISIBLE);
        scheduleTextBottom.setVisibility(View.VISIBLE);
    }

    public void showProgramHold()
    {
        if (!isModelUpdating)
        {
            // In hold the icon and labels offer play; this is skipped during a pending write.
            scheduleButton.setSrc(R.drawable.right_icon);
            scheduleTextTop.setText(getResources()
                    .getString(R.string.setpoint_schedule_top, "PAUSED"));
            scheduleTextBottom.setText(getResources()
                    .getString(R.string.setpoint_schedule_bottom, "PLAY"));
        }
    }

    public void showProgramRunning()
    {
        if (!isModelUpdating)
        {
            // While running, the icon and labels offer pause.
            scheduleButton.setSrc(R.drawable.pause_icon);
            scheduleTextTop.setText(getResources()
                    .getString(R.string.setpoint_schedule_top, "RUNNING"));
            scheduleTextBottom.setText(getResources()
                    .getString(R.string.setpoint_schedule_bottom, "PAUSE"));
        }
    }

    public void showProgramSetpoints()
    {
        // The wheels are not moved while either one is being handled (state other than idle) or a
        // write is pending.
        if ((heatSetpointPicker.getInteractionState() == WheelPicker.STATE_IDLE) &&
                (coolSetpointPicker.getInteractionState() == WheelPicker.STATE_IDLE) &&
                !isModelUpdating)
        {
            // Indexes are found by the integer's string form in the model's Fahrenheit lists, then
            // applied to whatever list the wheel currently holds; a value missing from the list
            // gives -1 from indexOf.
            int heatIndex = getModel().heatSetpoints().indexOf("" + scheduleSetpoints.heatSetpoint);
            int coolIndex = getModel().coolSetpoints().indexOf("" + scheduleSetpoints.coolSetpoint);
            heatSetpointPicker.setValueIndex(heatIndex, true, false);
            coolSetpointPicker.setValueIndex(coolIndex, true, false);
        }
    }

    public void showProgramHoldSetpoints()
    {
        if ((heatSetpointPicker.getInteractionState() == WheelPicker.STATE_IDLE) &&
                (coolSetpointPicker.getInteractionState() == WheelPicker.STATE_IDLE) &&
                !isModelUpdating)
        {
            // Same lookup as for the schedule values, but using the hold values.
            final int heatIndex = getModel().heatSetpoints().indexOf("" + holdSetpoints.heatSetpoint);
            final int coolIndex = getModel().coolSetpoints().indexOf("" + holdSetpoints.coolSetpoint);
            heatSetpointPicker.setValueIndex(heatIndex, true, false);
            coolSetpointPicker.setValueIndex(coolIndex, true, false);
        }
    }

    public void setIsCelsius(final boolean targetIsCelsius)
    {
        // The picker lists are only rebuilt when the unit actually changes, not on every update.
        if (isCelsius != targetIsCelsius)
        {
            isCelsius = targetIsCelsius;
            shouldReloadPickers = true;
        }
    }

    public void updateLocalModel()
    {
        // Only SysStg is checked for null; the other properties read below are assumed present
        // once it is.
        if (getModel().SysStg != null)
        {
            heatEnabled = getModel().heatEnabled();
            coolEnabled = getModel().coolEnabled();
            sysStg      = getModel().SysStg.datapoint.nValue().intValue();
            // The Celsius bit is masked out of the flags; any nonzero result means Celsius.
            setIsCelsius((sysStg
                    & UTTStatModel.SysStgEnum.SysStgIsCelsius.getValue()) > 0);
            // A positive override state means a hold is active.
            isProgramHold = getModel().TmpOvrSt.datapoint.nValue().intValue() > 0;

            // Each device value packs both setpoints into one integer; the holder unpacks it.
            // Deadband and limits come from shared device properties.
            scheduleSetpoints.initWithHeatAndCoolSetpoints(getModel().SchStpts.datapoint.nValue().intValue());
            scheduleSetpoints.deadband         = getModel().Deadband.datapoint.nValue().intValue();
            scheduleSetpoints.coolSetpointMin  = getModel().ClStptMin.datapoint.nValue().intValue();
            scheduleSetpoints.coolSetpointMax  = getModel().ClStptMax.datapoint.nValue().intValue();
            scheduleSetpoints.heatSetpointMin  = getModel().HtStptMin.datapoint.nValue().intValue();
            scheduleSetpoints.heatSetpointMax  = getModel().HtStptMax.datapoint.nValue().intValue();

            // The hold holder is unpacked from the temporary-override value and gets the same
            // deadband and limits.
            holdSetpoints.initWithHeatAndCoolSetpoints(getModel().TmpOvr1.datapoint.nValue().intValue());
            holdSetpoints.deadband             = getModel().Deadband.datapoint.nValue().intValue();
            holdSetpoints.coolSetpointMin      = getModel().ClStptMin.datapoint.nValue().intValue();
            holdSetpoints.coolSetpointMax      = getModel().ClStptMax.datapoint.nValue().intValue();
            holdSetpoints.heatSetpointMin      = getModel().HtStptMin.datapoint.nValue().intValue();
            holdSetpoints.heatSetpointMax      = getModel().HtStptMax.datapoint.nValue().intValue();

            usrMd = getModel().UsrMd1.datapoint.nValue().intValue();
        }
    }

    public void updatePresentation()
    {

        // Set the setpoint options on the wheels
        if (shouldReloadPickers)
        {
            // The flag is cleared first, so the lists are loaded once per unit change or view
            // creation.
            shouldReloadPickers = false;
            // The unit is taken from the model here, not from the isCelsius field.
            if (getModel().isCelsiusEnabled())
            {
                heatSetpointPicker.setList(getModel().heatSetpointsInCelcius());
                coolSetpointPicker.setList(getModel().coolSetpointsInCelcius());
            }
            else
            {
                heatSetpointPicker.setList(getModel().heatSetpoints());
                coolSetpointPicker.setList(getModel().coolSetpoints());
            }

        }

        // schedule and program hold state
        if (isProgramEnabled())
        {
            showProgramEnabled();
            if (isProgramHold)
            {
                showProgramHold();
                showProgramHoldSetpoints();
            }
            else
            {
                showProgramRunning();
                showProgramSetpoints();
            }
        }
        else
        {
            // When programming is disabled, the wheels show the hold values whatever isProgramHold
            // says.
            showProgramDisabled();
            showProgramHoldSetpoints();
        }

        if (heatEnabled)
        {
            // Example: with heat allowed and usrMd 2, the heat wheel is disabled; with usrMd 3 it
            // is enabled.
            if ((usrMd == 0 ||
                    usrMd == 2))
            {
                showHeatDisabled();
            }
            else
            {
                showHeatEnabled();
            }
        }
        else
        {
            showHeatDisabled();
        }

        if (coolEnabled)
        {
            // Example: with cool allowed and usrMd 4, the cool wheel is disabled; with usrMd 2 it
            // is enabled.
            if (usrMd == 0 ||
                    usrMd == 1 ||
                    usrMd == 4)
            {
                showCoolDisabled();
            }
            else
            {
                showCoolEnabled();
            }
        }
        else
        {
            showCoolDisabled();
        }
    }

    //------------------------------------------------------------------------------
    // Model Management
    //------------------------------------------------------------------------------

    @Override
    public void onModelUpdate(final String action)
    {
        // The action string is ignored; every model update re-reads all values and redraws.
        updateLocalModel();
        updatePresentation();
    }

    public void updateModel()
    {
        // The write needs both override properties; without them nothing is sent and
        // isModelUpdating stays unchanged.
        if (getModel().TmpOvr1 != null && getModel().TmpOvrSt != null)
        {
            isModelUpdating = true;

            List<AylaProperty>  properties = new ArrayList<>();
            List<AylaDatapoint> datapoints = new ArrayList<>();

            AylaDatapoint targetStateDatapoint = new AylaDatapoint();
            AylaDatapoint targetTempDatapoint  = new AylaDatapoint();
            // The property and datapoint lists are matched by position: in hold the packed hold
            // value goes to TmpOvr1 first and state 1 goes to TmpOvrSt; otherwise only state 0 is
            // sent.
            if (isProgramHold)
            {
                targetStateDatapoint.nValue(1);
                targetTempDatapoint.nValue(holdSetpoints.heatAndCoolSetpoints());
                datapoints.add(targetTempDatapoint);
                properties.add(getModel().TmpOvr1);
            }
            else
            {
                targetStateDatapoint.nValue(0);
            }
            datapoints.add(targetStateDatapoint);
            properties.add(getModel().TmpOvrSt);

            // The handler's default callback clears isModelUpdating, letting later model updates
            // move the wheels again.
            getModel().setProperties(properties,
                                     datapoints,
                                     new AylaHandler(DeviceSetpointFragment.this).setOnDefault(new AylaRunnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             isModelUpdating = false;
                                         }
                                     }));
        }
    }

    //------------------------------------------------------------------------------
    // User Interaction
    //------------------------------------------------------------------------------

    // picker is the wheel that triggered the change; the other wheel is adjusted to keep the deadband
    public void adjustComplimentarySetpoint(final WheelPicker picker)
    {
        // Both current values are read from the Fahrenheit lists by wheel index, even when the
        // wheels show Celsius.
        int deadband      = getModel().Deadband.datapoint.nValue().intValue();
        int heatValue     = Integer.parseInt(getModel().heatSetpoints().get(heatSetpointPicker.getValueIndex()));
        int coolValue     = Integer.parseInt(getModel().coolSetpoints().get(coolSetpointPicker.getValueIndex()));
        int newValue;

        // Set other control based on the setpoint which was moved
        if (picker == heatSetpointPicker)
        {

            final WheelPicker otherPicker = coolSetpointPicker;
            // Heat + deadband needs to be <= cooling
            if (heatValue > (coolValue - deadband))
            {
                newValue = heatValue + deadband;
                updatePickerValue(otherPicker, newValue);
            }
        }
        else
        {
            final WheelPicker otherPicker = heatSetpointPicker;
            // Cooling - deadband must be >= heating
            if (coolValue < (heatValue + deadband))
            {
                newValue = coolValue - deadband;
                updatePickerValue(otherPicker, newValue);
            }
        }
    }

    public void updatePickerValue(final WheelPicker picker, final int fahrenheit)
    {
        if (getModel().isCelsiusEnabled())
        {
            // The Celsius value is formatted with one decimal in the default locale, so it must
            // match the strings in the Celsius list for setValue to find it.
            String celsiusValue = String.format(Locale.getDefault(),"%.1f", UTTempSetpoint.fahrenheitToCelcius(fahrenheit));
            picker.setValue(celsiusValue, true, true);
        }
        else
        {
            picker.setValue("" + fahrenheit, true, true);
        }

    }

    private class SetpointValueChangeListener implements WheelPicker.OnValueChangeListener
    {

        /**
         * 0 means the heat wheel; any other value means cool.
         */
        int mType;

        SetpointValueChangeListener(final int type)
        {
            mType = type;
        }

        @Override
        public void onValueChanged(final WheelPicker view,
                                   final String oldValue,
                                   final String value,
                                   final int notifySource)
        {

            // Hold is entered before the new value is stored, so seeding from the schedule cannot
            // overwrite the value just picked.
            setProgramHold();
            String newValue;
            int index = view.getValueIndex();
            if (mType == 0)// heat setpoint
            {
                // The wheel index is looked up in the Fahrenheit list, so the hold values are
                // always stored in Fahrenheit.
                newValue = getModel().heatSetpoints().get(index);
                holdSetpoints.heatSetpoint = Integer.parseInt(newValue);
            }
            else
            {
                newValue = getModel().coolSetpoints().get(index);
                holdSetpoints.coolSetpoint = Integer.parseInt(newValue);
            }

            // The deadband is enforced before the redraw and the write, so the device gets a
            // consistent pair.
            adjustComplimentarySetpoint(view);
            updatePresentation();
            updateModel();
        }
    }

} // end class
