/*
 * Edits one day of a thermostat schedule: loads that day's periods from the model into dayData,
 * draws them in the ProgramDay view, and opens picker dialogs for a period's start time or its
 * heat or cool setpoint. Confirming a dialog edits dayData in place, pushes neighbouring period
 * times apart, and calls updateModel, which packs periods 1 to 4 into four integer datapoints and
 * writes them by reflection to the Sch1D<day> properties of each day in daysToCopy. The Copy menu
 * uses the same write with days picked in a multi-choice dialog. isModelUpdating stops model
 * refreshes from replacing dayData while a write is pending.
 */
package com.rensadex.Onyx;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class DeviceProgramDayFragment extends DeviceFragmentAbstract {
    // ArrayList that is passed to our ProgramDay view for drawing.
    public ArrayList<ProgramPeriodData> dayData;

    // The currently set day. This is 1-based.
    public int currentDay;

    // Days representing which days will be copied to when clicking the COPY button.
    public final ArrayList<Integer> daysToCopy = new ArrayList<>();

    // The amount of periods that we are using.
    private int mPeriodAmount = 4;

    // The ProgramDay view
    public ProgramDay programDayView;

    // Set to true while properties are being written to the model. Fragment will ignore
    // incoming model updates until the write has finished.
    public boolean isModelUpdating = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the Copy item to reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_program_day_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_item_copy:
                // Ignore if model updating
                if (isModelUpdating) {
                    // During a write the Copy item goes to the superclass instead of opening a
                    // dialog.
                    handled = super.onOptionsItemSelected(item);
                    break;
                }

                handled = true;

                // Clear daysToCopy for copy mode.
                daysToCopy.clear();

                AlertDialog.Builder copyBuilder = new AlertDialog.Builder(getActivity());
                ArrayList<String> daysOfWeek = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.days_of_week)));
                copyBuilder.setTitle(getString(R.string.copy_dialog_title, daysOfWeek.get(currentDay - 1)));
                // The current day is removed so it cannot be a copy target, which shifts the
                // dialog's indexes away from day numbers.
                daysOfWeek.remove(currentDay - 1);
                String[] weekdays = daysOfWeek.toArray(new String[daysOfWeek.size()]);
                copyBuilder.setMultiChoiceItems(weekdays, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedIndex, boolean isChecked) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListAdapter adapter = alertDialog.getListView().getAdapter();
                        // Because indexes shifted, the picked name is matched against the full
                        // array to get the 1-based day; with currentDay 3, dialog index 2 is the
                        // fourth name, so day 4 is added.
                        String selectedItem = (String) adapter.getItem(selectedIndex);

                        String[] weekdays = getResources().getStringArray(R.array.days_of_week);
                        for (int i = 0, ln = weekdays.length; i < ln; i++) {
                            if (selectedItem.equals(weekdays[i])) {
                                int dayCopyValue = i + 1;

                                if (isChecked) {
                                    daysToCopy.add(dayCopyValue);
                                } else {
                                    // The Integer cast selects List.remove(Object), removing the
                                    // value rather than the element at that position.
                                    daysToCopy.remove((Integer) dayCopyValue);
                                }
                                break;
                            }
                        }
                    }
                });
                copyBuilder.setNegativeButton(R.string.dialog_negative_button, null);
                copyBuilder.setPositiveButton(R.string.dialog_copy_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the current day's dayData to each checked day; the current day is
                        // not in daysToCopy, so it is not rewritten.
                        updateModel();
                    }
                });

                this.openDialog(copyBuilder);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set reference to ProgramDay view.
        programDayView = (ProgramDay) getView().findViewById(R.id.program_day_view);

        this.onModelUpdate(null);
    }

    @Override
    void onViewPagerFocus() {
        super.onViewPagerFocus();

        // Skips the refresh while no view exists, since updatePresentation needs programDayView.
        if (this.getView() != null) {
            // Set reference to ProgramDay view.
            programDayView = (ProgramDay) getView().findViewById(R.id.program_day_view);

            this.onModelUpdate(null);
        }
    }

    @Override
    public void onModelUpdate(String property) {
        super.onModelUpdate(property);

        // Ignoring updates during a write keeps the edited dayData from being replaced by the
        // device's older values.
        if (!isModelUpdating) {
            // Update the to-be-used day data
            updateLocalModel();

            // Reflect new values on the view
            updatePresentation();
        }
    }

    // Update the local data for the programDayView to use.
    public void updateLocalModel() {
        // Replaces the default of 4 that adjustPeriodTimes and the time picker clamp read; getDay
        // uses currentDay, so setDay must run first.
        mPeriodAmount = getModel().programmingPeriods();
        dayData = getModel().getDay(currentDay, true);
    }

    // Update the view.
    public void updatePresentation() {
        // Used for setting min and max setpoints
        List<String> heatSetpoints = getModel().heatSetpoints();
        // Only the first and last entry of each list are used, parsed as whole numbers, to give
        // the view its heat and cool ranges.
        List<String> coolSetpoints = getModel().coolSetpoints();

        // Set temperature ranges and add listeners for ProgramDay
        programDayView.setTempRanges(Integer.parseInt(heatSetpoints.get(0)),
                Integer.parseInt(heatSetpoints.get(heatSetpoints.size() - 1)),
                Integer.parseInt(coolSetpoints.get(0)),
                Integer.parseInt(coolSetpoints.get(coolSetpoints.size() - 1)));
        addProgramDayViewListeners();

        programDayView.setCelsiusEnabled(getModel().isCelsiusEnabled());
        // The view gets one more than mPeriodAmount, matching dayData being read by period number
        // from 1, as updateModel reads entries 1 to 4.
        programDayView.setPeriodAmount(mPeriodAmount + 1);
        programDayView.setPeriodData(currentDay, dayData);
    }

    public void addProgramDayViewListeners() {
        programDayView.setOnProgramButtonClickListener(new ProgramDayButtonClick());
    }

    /**
     * Sets isModelUpdating before anything else; it is cleared only in the handler's default
     * callback. Each hour, minute or setpoint must fit in one byte, since a larger value would
     * overlap the next field of the packed integer.
     */
    public void updateModel() {
        isModelUpdating = true;

        // Create all of the datapoints for each of the periods, in the proper order for ProgramDay.

        // TIME -- periods 1 and 2 go in the first datapoint, periods 3 and 4 in the second
        AylaDatapoint timeDataPoint1 = new AylaDatapoint();
        // Period 1's hour and minute fill the top two bytes, period 2's the low two; 6:30 and 8:15
        // give 0x061E080F.
        timeDataPoint1.nValue((dayData.get(1).hourSetpoint << 24) | (dayData.get(1).minuteSetpoint << 16) | (dayData.get(2).hourSetpoint << 8) | dayData.get(2).minuteSetpoint);

        AylaDatapoint timeDataPoint2 = new AylaDatapoint();
        timeDataPoint2.nValue((dayData.get(3).hourSetpoint << 24) | (dayData.get(3).minuteSetpoint << 16) | (dayData.get(4).hourSetpoint << 8) | dayData.get(4).minuteSetpoint);

        // HEAT
        AylaDatapoint heatDataPoint = new AylaDatapoint();
        // Setpoints are packed in the reverse order to times, period 4 in the top byte; heats 68,
        // 70, 72, 65 for periods 1–4 give 0x41484644.
        heatDataPoint.nValue((dayData.get(4).heatSetpoint << 24) | (dayData.get(3).heatSetpoint << 16) | (dayData.get(2).heatSetpoint << 8) | dayData.get(1).heatSetpoint);

        // COOL
        AylaDatapoint coolDataPoint = new AylaDatapoint();
        coolDataPoint.nValue((dayData.get(4).coolSetpoint << 24) | (dayData.get(3).coolSetpoint << 16) | (dayData.get(2).coolSetpoint << 8) | dayData.get(1).coolSetpoint);

        // Update model data
        Class<?> uttStatClass = getModel().getClass();
        ArrayList<AylaProperty> properties = new ArrayList<>();
        ArrayList<AylaDatapoint> datapoints = new ArrayList<>();
        // Each day adds four pairs in the order Tm1, Tm2, Ht, Cl, keeping properties and
        // datapoints aligned by position; all days share the same four datapoint objects.
        for(Integer day : daysToCopy) {
            AylaProperty prop;

            String fieldString;

            try {
                fieldString = new Formatter().format("Sch1D%dTm1", day).toString();
                // Class.getField finds only public fields, so day 5 needs a public AylaProperty
                // field named Sch1D5Tm1; its local datapoint is set before the write.
                prop = (AylaProperty) uttStatClass.getField(fieldString).get(getModel());
                prop.datapoint.nValue(timeDataPoint1.nValue());
                properties.add(prop);
                datapoints.add(timeDataPoint1);

                fieldString = new Formatter().format("Sch1D%dTm2", day).toString();
                prop = (AylaProperty) uttStatClass.getField(fieldString).get(getModel());
                prop.datapoint.nValue(timeDataPoint2.nValue());
                properties.add(prop);
                datapoints.add(timeDataPoint2);

                fieldString = new Formatter().format("Sch1D%dHt", day).toString();
                prop = (AylaProperty) uttStatClass.getField(fieldString).get(getModel());
                prop.datapoint.nValue(heatDataPoint.nValue());
                properties.add(prop);
                datapoints.add(heatDataPoint);

                fieldString = new Formatter().format("Sch1D%dCl", day).toString();
                prop = (AylaProperty) uttStatClass.getField(fieldString).get(getModel());
                prop.datapoint.nValue(coolDataPoint.nValue());
                properties.add(prop);
                datapoints.add(coolDataPoint);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();

                // A missing or inaccessible field ends the method, so nothing is sent, including
                // properties already collected for earlier days.
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();

                return;
            }
        }

        this.showLoading();
        this.setAllowInteraction(false);

        getModel().setProperties(properties, datapoints, new AylaHandler(this).setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                isModelUpdating = false;
                // The callback empties daysToCopy so the next write starts from no targets.
                daysToCopy.clear();

                DeviceProgramDayFragment.this.hideLoading();
                DeviceProgramDayFragment.this.setAllowInteraction(true);
            }
        }));
    }

    /**
     * 1-based: the copy dialog subtracts 1 to index the day names, and updateModel uses it
     * unchanged in property names.
     */
    public void setDay(int day) {
        // Set the currently displayed day.
        currentDay = day;
    }

    // Keep the periods in chronological order after editing a period's time
    void adjustPeriodTimes(ArrayList<ProgramPeriodData> periodData, int nextOrPrev, int period) {
        // Step backwards for previous periods, forwards for next ones.
        int increment = nextOrPrev == 0 ? -1 : 1;

        // Start at the period we modified and loop through the periods in the chosen direction.
        for (int i = period; (nextOrPrev == 0 ? (i > 1) : i <= (mPeriodAmount - 1)); i+=increment) {
            // Direction 0 walks from period down to 2, comparing each period with the one before;
            // 1 walks up to mPeriodAmount - 1, comparing with the one after. A moved neighbour is
            // checked on the next pass, so editing period 3 can move period 2 and then period 1.
            int index = nextOrPrev == 0 ? (i - 1) : (i + 1);

            ProgramPeriodData currentPeriod = periodData.get(i);
            ProgramPeriodData adjacentPeriod = periodData.get(index);

            // Minimum gap in minutes between adjacent periods
            Number minuteGap = 15;

            // With two periods, an 11 PM time gets an extra 30 minutes of padding
            boolean shouldAddToPadding = false;
            if ((currentPeriod.hourSetpoint == 23)) {
                shouldAddToPadding = true;
            }

            int extraPadding = mPeriodAmount == 2 && shouldAddToPadding ? 30 : 0;

            // Period i may not start before (i - 1) * 15 minutes past midnight nor, at 11 PM,
            // after that many minutes plus padding; period 3 at 0:10 becomes 0:30, and with two
            // periods, period 1 at 23:45 becomes 23:30.
            Number minuteSetpointOffset = (i - 1) * minuteGap.intValue() + extraPadding;

            // Keep the time from going before 12:00 AM or after 11 PM plus the padding
            if (currentPeriod.hourSetpoint == 0 && currentPeriod.minuteSetpoint < minuteSetpointOffset.intValue()) {
                currentPeriod.minuteSetpoint = minuteSetpointOffset.intValue();
            } else if (currentPeriod.hourSetpoint == 23 && currentPeriod.minuteSetpoint > minuteSetpointOffset.intValue()) {
                currentPeriod.minuteSetpoint = minuteSetpointOffset.intValue();
            }

            Calendar nextCal = Calendar.getInstance();
            nextCal.set(Calendar.HOUR_OF_DAY, currentPeriod.hourSetpoint);
            // Only hour and minute are set on both calendars, so their difference is the gap
            // between two times of the same day.
            nextCal.set(Calendar.MINUTE, currentPeriod.minuteSetpoint);

            Calendar prevCal = Calendar.getInstance();
            prevCal.set(Calendar.HOUR_OF_DAY, adjacentPeriod.hourSetpoint);
            prevCal.set(Calendar.MINUTE, adjacentPeriod.minuteSetpoint);

            long nextPrevDiffInSeconds;

            if (nextOrPrev == 0) {
                nextPrevDiffInSeconds = (nextCal.getTimeInMillis() - prevCal.getTimeInMillis()) / 1000;
            } else {
                nextPrevDiffInSeconds = (prevCal.getTimeInMillis() - nextCal.getTimeInMillis()) / 1000;
            }

            // It's been moved too far and needs adjusting.
            if (nextPrevDiffInSeconds < 60 * minuteGap.intValue()) {
                // A neighbour under 15 minutes away is put exactly 15 minutes before or after;
                // moving period 2 to 8:05 with period 1 at 8:00 gives 300 s, under 900, so period
                // 1 becomes 7:50.
                int nextOrPrevValue = nextOrPrev == 0 ? -(minuteGap.intValue() * 60 * 1000) : (minuteGap.intValue() * 60 * 1000);

                prevCal.setTimeInMillis(nextCal.getTimeInMillis() + nextOrPrevValue);

                // Only hour and minute are read back, so a shift past midnight wraps: 23:50 plus
                // 15 minutes gives 0:05.
                adjacentPeriod.hourSetpoint = prevCal.get(Calendar.HOUR_OF_DAY);
                adjacentPeriod.minuteSetpoint = prevCal.get(Calendar.MINUTE);
                periodData.set(index, adjacentPeriod);
            }
        }
    }

    /**
     * Pickers are seeded with the period's 12-hour strings; each clamps the minute while
     * scrolling, and Done passes the values to DialogListener.
     */
    public void handleTimeButtonClick(ProgramPeriodData period) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.program_day_time_dialog, null, false);

        WheelPicker hourPicker = (WheelPicker) view.findViewById(R.id.hour_picker);
        WheelPicker minutePicker = (WheelPicker) view.findViewById(R.id.minute_picker);
        WheelPicker timeOfDayPicker = (WheelPicker) view.findViewById(R.id.time_of_day_picker);

        hourPicker.setValue(period.getStringHour());
        minutePicker.setValue(period.getStringMinute());
        timeOfDayPicker.setValue(period.getStringTimeOfDay());

        hourPicker.setOnValueChangeListener(new TimeValueChangedListener(period.period));
        minutePicker.setOnValueChangeListener(new TimeValueChangedListener(period.period));
        timeOfDayPicker.setOnValueChangeListener(new TimeValueChangedListener(period.period));

        // Set alert dialog's positive button
        builder.setPositiveButton(R.string.dialog_done_button, new DialogListener(view, ProgramDay.PERIOD_TIME_BUTTON, period.period));

        // Set alert dialog's view
        builder.setView(view);

        // Show the alert dialog
        openDialog(builder);
    }

    /**
     * In Celsius the stored Fahrenheit setpoint is converted and formatted to one decimal in the
     * default locale so it can match a Celsius list entry; any type but the heat button is treated
     * as cool.
     */
    public void handleSetpointButtonClick(int type, ProgramPeriodData period) {
        // Initialize a new instance of alert dialog builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the dialog's view
        View view = getActivity().getLayoutInflater().inflate(R.layout.program_day_temp_dialog, null, false);

        WheelPicker tempPicker = (WheelPicker) view.findViewById(R.id.temp_picker);

        if (type == ProgramDay.PERIOD_HEAT_BUTTON) {
            if (getModel().isCelsiusEnabled()) {
                String setpoint = String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(period.heatSetpoint));
                setPickerListAndData(tempPicker, getModel().heatSetpointsInCelcius(), setpoint);
            } else {
                setPickerListAndData(tempPicker, getModel().heatSetpoints(), period.heatSetpoint + "");
            }
        } else {
            if (getModel().isCelsiusEnabled()) {
                String setpoint = String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(period.coolSetpoint));
                setPickerListAndData(tempPicker, getModel().coolSetpointsInCelcius(), setpoint);
            } else {
                setPickerListAndData(tempPicker, getModel().coolSetpoints(), period.coolSetpoint + "");
            }
        }

        // Set alert dialog's positive button
        builder.setPositiveButton(R.string.dialog_done_button, new DialogListener(view, type, period.period));

        // Set alert dialog's view
        builder.setView(view);

        // Show the alert dialog
        openDialog(builder);
    }

    private void setPickerListAndData(WheelPicker picker, List<String> setpoints, String setpoint) {
        picker.setList(setpoints);
        picker.setValue(setpoint, false, false);
    }

    /**
     * Applies the same midnight and 11 PM minute offsets as adjustPeriodTimes in 12-hour form,
     * where 12 AM is hour 0 and 11 PM is hour 23.
     */
    public class TimeValueChangedListener implements WheelPicker.OnValueChangeListener {
        private int mPeriod;

        public TimeValueChangedListener(int period) {
            mPeriod = period;
        }

        @Override
        public void onValueChanged(WheelPicker view, String oldVal, String newVal, int type) {
            // The pickers are found through the changed picker's parent, so all three must share
            // one parent in the layout.
            WheelPicker hourPicker = (WheelPicker) ((ViewGroup) view.getParent()).findViewById(R.id.hour_picker);
            WheelPicker minutePicker = (WheelPicker) ((ViewGroup) view.getParent()).findViewById(R.id.minute_picker);
            WheelPicker timeOfDayPicker = (WheelPicker) ((ViewGroup) view.getParent()).findViewById(R.id.time_of_day_picker);

            boolean shouldAddToPadding = false;
            if ((timeOfDayPicker.getValue().equals("PM") && hourPicker.getValue().equals("11"))) {
                shouldAddToPadding = true;
            }

            int extraPadding = mPeriodAmount == 2 && shouldAddToPadding ? 30 : 0;
            // Period 1 with two periods at 11 PM gets 0 + 30, so minute 45 is set back to 30; with
            // four periods the offset is 0, written "00".
            int minuteSetpointOffset = (mPeriod - 1) * 15 + extraPadding;

            // Check for minutes past offset when modifying AM or PM
            if (timeOfDayPicker.getValue().equals("AM") && hourPicker.getValue().equals("12") && (Integer.parseInt(minutePicker.getValue()) < minuteSetpointOffset)) {
                minutePicker.setValue(minuteSetpointOffset + "", true, false);
            } else if (timeOfDayPicker.getValue().equals("PM") && hourPicker.getValue().equals("11") && (Integer.parseInt(minutePicker.getValue()) > minuteSetpointOffset)) {
                minutePicker.setValue(minuteSetpointOffset == 0 ? "00" : minuteSetpointOffset + "", true, false);
            }
        }
    }

    public class DialogListener implements DialogInterface.OnClickListener {
        private View mView;
        private int mType;
        private int mPeriod;

        public DialogListener(View view, int type, int period) {
            mView = view;
            mType = type;
            mPeriod = period;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mType == ProgramDay.PERIOD_TIME_BUTTON) {
                // TIME
                String timeOfDay = ((WheelPicker) mView.findViewById(R.id.time_of_day_picker)).getValue();
                int hourSetpoint = Integer.parseInt(((WheelPicker) mView.findViewById(R.id.hour_picker)).getValue());

                // Convert to 24-hour time
                if (hourSetpoint == 12 && timeOfDay.equals("AM")) {
                    // 12 AM becomes 0, 1–11 PM gain 12 and 12 PM stays 12, so 3 PM becomes 15.
                    hourSetpoint = 0;
                } else if (timeOfDay.equals("PM") && hourSetpoint != 12) {
                    hourSetpoint += 12;
                }

                int minuteSetpoint = Integer.parseInt(((WheelPicker) mView.findViewById(R.id.minute_picker)).getValue());

                dayData.get(mPeriod).hourSetpoint = hourSetpoint;
                dayData.get(mPeriod).minuteSetpoint = minuteSetpoint;

                // Neighbours before the edited period are pushed first, then those after it.
                adjustPeriodTimes(dayData, 0, mPeriod);
                adjustPeriodTimes(dayData, 1, mPeriod);
            } else {
                Number deadband = getModel().Deadband.datapoint.nValue();

                // This index is applied to the Fahrenheit lists even when the picker shows
                // Celsius, so both lists must hold the same setpoints in the same order.
                int index = ((WheelPicker) mView.findViewById(R.id.temp_picker)).getValueIndex();

                if (mType == ProgramDay.PERIOD_HEAT_BUTTON) {
                    int heatSetpoint = Integer.parseInt(getModel().heatSetpoints().get(index));

                    dayData.get(mPeriod).heatSetpoint = heatSetpoint;

                    // Keeps cool at least deadband above heat; with deadband 2 and cool 74, a heat
                    // of 73 exceeds 72, so cool becomes 75.
                    if (heatSetpoint > (dayData.get(mPeriod).coolSetpoint - deadband.intValue())) {
                        dayData.get(mPeriod).coolSetpoint = heatSetpoint + deadband.intValue();
                    }
                } else {
                    int coolSetpoint = Integer.parseInt(getModel().coolSetpoints().get(index));

                    dayData.get(mPeriod).coolSetpoint = coolSetpoint;

                    // With deadband 2 and heat 70, a cool of 71 is below 72, so heat becomes 69.
                    if (coolSetpoint < (dayData.get(mPeriod).heatSetpoint + deadband.intValue())) {
                        dayData.get(mPeriod).heatSetpoint = coolSetpoint - deadband.intValue();
                    }
                }
            }

            updatePresentation();
            // Only the shown day is written, so any days left from a Copy dialog are dropped
            // first.
            daysToCopy.clear();
            daysToCopy.add(currentDay);
            updateModel();
        }
    }

    private class ProgramDayButtonClick implements ProgramDay.OnProgramButtonClickListener {
        @Override
        public void onClick(View view, int buttonType, ProgramPeriodData data) {
            if (buttonType == ProgramDay.PERIOD_TIME_BUTTON) {
                handleTimeButtonClick(data);
            } else {
                handleSetpointButtonClick(buttonType, data);
            }
        }
    }
}
