/*
 * Shows and edits a thermostat's occupied and unoccupied default heat and cool setpoints.
 * onActivityCreated first copies the model's values into two UTTempSetpoint holders, then sets up
 * a two-period ProgramDay view, then renders the holders as period data. Tapping a heat or cool
 * button opens a wheel-picker dialog. Confirming it stores the chosen value in the matching
 * holder, and updateModel packs all four setpoints into one int and writes it to the OccStpts
 * property. isModelUpdating blocks refreshes from incoming model updates until that write succeeds
 * or fails.
 */
package com.rensadex.OnyxCML.Controllers.DefaultSetpoints;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitenia.aaml.AylaDatapoint;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.DeviceFragmentAbstract;
import com.rensadex.Onyx.OnyxApplication;
import com.rensadex.Onyx.ProgramDay;
import com.rensadex.Onyx.ProgramPeriodData;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTTempSetpoint;
import com.rensadex.Onyx.Util;
import com.rensadex.Onyx.WheelPicker;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UTCMLDefaultSetpointsFragment extends DeviceFragmentAbstract {

    /**
     * Assigned in initSetpointsView and then used by updatePresentation, the click listener and
     * the label generator, so initSetpointsView must run before any of them.
     */
    public ProgramDay setpointsView;
    /**
     * Local copy of the unoccupied pair, shown as period 1; picker edits change it before they are
     * sent.
     */
    UTTempSetpoint unoccupiedSetpoints = new UTTempSetpoint();
    /**
     * Local copy of the occupied pair, shown as period 0.
     */
    UTTempSetpoint occupiedSetpoints = new UTTempSetpoint();
    /**
     * True from the start of updateModel until its success or error callback runs; while set,
     * updateLocalModel and onModelUpdate leave the local holders alone.
     */
    public boolean isModelUpdating = false;

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_occupied_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The holders must be filled before updatePresentation reads them into period data.
        updateLocalModel();
        initSetpointsView();
        updatePresentation();

        OnyxApplication.trackView("Setpoints");
    }

    public void initSetpointsView() {

        if (getView() == null) return;

        List<String> heatSetpoints = getModel().heatSetpoints();
        List<String> coolSetpoints = getModel().coolSetpoints();

        setpointsView = (ProgramDay) getView().findViewById(R.id.default_setpoints_view);

        // Temperature bounds come from the first and last entries of each setpoint list, so both
        // lists must be non-empty and contain integer strings, or this line throws.
        setpointsView.setTempRanges(Integer.parseInt(heatSetpoints.get(0)),
                Integer.parseInt(heatSetpoints.get(heatSetpoints.size() - 1)),
                Integer.parseInt(coolSetpoints.get(0)),
                Integer.parseInt(coolSetpoints.get(coolSetpoints.size() - 1)));

        setpointsView.setHasTimeButtons(false);
        // Two periods: index 0 is occupied and index 1 is unoccupied, the same order used in
        // updatePresentation, the label generator and the dialog handler.
        setpointsView.setPeriodAmount(2);

        setpointsView.setCelsiusEnabled(getModel().isCelsiusEnabled());

        setpointsView.setFirstPeriodDisabled(false);

        setpointsView.setTopLabelGenerator(new SetpointViewTopLabelGenerator());

        initProgramButtonClickListener();
    }

    public void initProgramButtonClickListener() {
        setpointsView.setOnProgramButtonClickListener(new SetpointButtonClickListener());

        if (Util.isTablet(getContext())) {

            // applyDimension turns dp into pixels using the display density; for example, 500dp at
            // density 2.0 gives 1000px. Tablets get a fixed 500dp width and 80dp column margins.
            setpointsView.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics()), LinearLayout.LayoutParams.MATCH_PARENT));
            setpointsView.setColumnMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        }
        else {
            // Phones keep their layout width and use a narrower 40dp column margin.
            setpointsView.setColumnMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host activity is an AppCompatActivity; any other host makes this cast fail.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(false);
            bar.setTitle(R.string.default_setpoints_actionbar_title);
            bar.setDisplayShowTitleEnabled(true);
        }
    }

    public void updatePresentation() {
        // The list order sets the period index: occupied first, then unoccupied.
        ArrayList<ProgramPeriodData> periodData = new ArrayList<>(Arrays.asList(
                new ProgramPeriodData(0, 0, occupiedSetpoints.heatSetpoint, occupiedSetpoints.coolSetpoint, 0, 0),
                new ProgramPeriodData(0, 1, unoccupiedSetpoints.heatSetpoint, unoccupiedSetpoints.coolSetpoint, 0, 0)));
        setpointsView.setPeriodData(0, periodData);
    }

    public void updateLocalModel() {
        // While a write is pending, the holders keep the user's new values instead of being reset
        // to the older model values.
        if (isModelUpdating) return;

        UTCMLTStatModel model = (UTCMLTStatModel) getModel();

        occupiedSetpoints.initWithHeatAndCoolSetpoints(model.occupiedHeatSetpoint(), model.occupiedCoolSetpoint());

        // The heat and cool limits and the deadband come from the same model datapoints for both
        // holders.
        occupiedSetpoints.setHeatSetpointMax(model.HtStptMax.datapoint.nValue().intValue());
        occupiedSetpoints.setHeatSetpointMin(model.HtStptMin.datapoint.nValue().intValue());
        occupiedSetpoints.setCoolSetpointMax(model.ClStptMax.datapoint.nValue().intValue());
        occupiedSetpoints.setCoolSetpointMin(model.ClStptMin.datapoint.nValue().intValue());

        occupiedSetpoints.setDeadband(model.Deadband.datapoint.nValue().intValue());

        unoccupiedSetpoints.initWithHeatAndCoolSetpoints(model.unoccupiedHeatSetpoint(), model.unoccupiedCoolSetpoint());

        unoccupiedSetpoints.setHeatSetpointMax(model.HtStptMax.datapoint.nValue().intValue());
        unoccupiedSetpoints.setHeatSetpointMin(model.HtStptMin.datapoint.nValue().intValue());
        unoccupiedSetpoints.setCoolSetpointMax(model.ClStptMax.datapoint.nValue().intValue());
        unoccupiedSetpoints.setCoolSetpointMin(model.ClStptMin.datapoint.nValue().intValue());

        unoccupiedSetpoints.setDeadband(model.Deadband.datapoint.nValue().intValue());
    }

    public void updateModel() {
        isModelUpdating = true;
        showLoading();

        final UTCMLTStatModel model = (UTCMLTStatModel) getModel();

        // One byte per setpoint: unoccupied cool, unoccupied heat, occupied cool, occupied heat
        int newValue = unoccupiedSetpoints.coolSetpoint << 24 | unoccupiedSetpoints.heatSetpoint << 16
                | occupiedSetpoints.coolSetpoint << 8 | occupiedSetpoints.heatSetpoint;
        // Example: unoccupied cool 85, unoccupied heat 60, occupied cool 76 and occupied heat 70
        // pack to 0x553C4C46. A setpoint above 255 would spill into the next byte up.
        final AylaDatapoint targetDatapoint = new AylaDatapoint();
        targetDatapoint.nValue(newValue);

        // On success, the sent datapoint is stored on the model so the reload shows the new values
        // at once. On error, the reload from the model drops the user's unsent change.
        model.setProperty(model.OccStpts, targetDatapoint, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        isModelUpdating = false;
                        // Must be assigned before updateLocalModel, which reads the occupied and
                        // unoccupied values back from the model.
                        model.OccStpts.datapoint = targetDatapoint;
                        updateLocalModel();
                        updatePresentation();
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        isModelUpdating = false;
                        updateLocalModel();
                        updatePresentation();
                    }
                }));
    }

    @Override
    public void onModelUpdate(String propertyName) {
        // Updates that arrive during a pending write are ignored; the write's callback reloads
        // everything when it finishes.
        if (!isModelUpdating) {
            updateLocalModel();
            updatePresentation();
        }
    }

    /**
     * Handles taps on a period's heat or cool button by opening a picker dialog and saving the
     * confirmed choice.
     */
    private class SetpointButtonClickListener implements ProgramDay.OnProgramButtonClickListener {

        @Override
        public void onClick(View button, final int buttonType, final ProgramPeriodData clickPeriodData) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.program_day_temp_dialog, setpointsView, false);
            final WheelPicker tempPicker = (WheelPicker) view.findViewById(R.id.temp_picker);
            // Any button type other than PERIOD_HEAT_BUTTON is treated as the cool button.
            if (buttonType == ProgramDay.PERIOD_HEAT_BUTTON) {
                if (getModel().isCelsiusEnabled()) {
                    // Values are kept in Fahrenheit; in Celsius mode the value is converted and
                    // formatted with one decimal place so it matches an entry in the Celsius list.
                    String heatSetpoint = String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(clickPeriodData.heatSetpoint));
                    setPickerListAndData(tempPicker, getModel().heatSetpointsInCelcius(), heatSetpoint);
                } else {
                    setPickerListAndData(tempPicker, (getModel()).heatSetpoints(), clickPeriodData.heatSetpoint + "");
                }
            } else {
                if (getModel().isCelsiusEnabled()) {
                    String coolSetpoint = String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(clickPeriodData.coolSetpoint));
                    setPickerListAndData(tempPicker, getModel().coolSetpointsInCelcius(), coolSetpoint);
                } else {
                    setPickerListAndData(tempPicker, (getModel()).coolSetpoints(), clickPeriodData.coolSetpoint + "");
                }
            }

            new AlertDialog.Builder(getContext())
                    .setView(view)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Period 0 is the occupied holder and any other period is the
                            // unoccupied one.
                            if (clickPeriodData.period == 0) {
                                if (buttonType == ProgramDay.PERIOD_HEAT_BUTTON) {
                                    // The picker index is looked up in the Fahrenheit list even
                                    // when the Celsius list was shown, so the two lists must share
                                    // the same order and length.
                                    occupiedSetpoints.setHeatSetpoint(getHeatSetpointAtIndex(tempPicker.getValueIndex()));
                                } else {
                                    occupiedSetpoints.setCoolSetpoint(getCoolSetpointAtIndex(tempPicker.getValueIndex()));
                                }
                            } else {
                                if (buttonType == ProgramDay.PERIOD_HEAT_BUTTON) {
                                    unoccupiedSetpoints.setHeatSetpoint(getHeatSetpointAtIndex(tempPicker.getValueIndex()));
                                } else {
                                    unoccupiedSetpoints.setCoolSetpoint(getCoolSetpointAtIndex(tempPicker.getValueIndex()));
                                }
                            }

                            // Each confirmed change sends all four setpoints at once, not only the
                            // one that was edited.
                            updateModel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Builds the label above each period column: occupied text and icon for period 0, unoccupied
     * for every other period.
     */
    private class SetpointViewTopLabelGenerator implements ProgramDay.TopLabelGenerator {

        @Override
        public View createTopLabelForPeriod(int period, ProgramPeriodData data) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.default_setpoints_top_label, setpointsView, false);

            ((TextView) view.findViewById(R.id.text))
                    .setText(getString(period == 0 ? R.string.occupied : R.string.unoccupied));

            ((ImageView) view.findViewById(R.id.image))
                    .setImageDrawable(ContextCompat.getDrawable(getContext(),
                            period == 0 ? R.drawable.occupied_icon : R.drawable.unoccupied_icon));

            return view;
        }

    }

    /**
     * The list is set before the value, so the selected string is looked up in the new list.
     */
    private void setPickerListAndData(WheelPicker picker, List<String> setpoints, String selectedSetpoint) {
        picker.setList(setpoints);
        picker.setValue(selectedSetpoint,false, false);
    }

    /**
     * Turns a picker index back into a Fahrenheit integer by parsing that entry of the model's
     * heat list.
     */
    private int getHeatSetpointAtIndex(int index) {
        String heatString = getModel().heatSetpoints().get(index);
        return Integer.parseInt(heatString);
    }

    /**
     * Same as getHeatSetpointAtIndex, but reads the cool list.
     */
    private int getCoolSetpointAtIndex(int index) {
        String coolString = getModel().coolSetpoints().get(index);
        return Integer.parseInt(coolString);
    }
}
