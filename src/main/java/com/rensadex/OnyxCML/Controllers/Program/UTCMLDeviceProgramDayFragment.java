/*
 * Adds occupancy editing to the day program screen. Four flags, one per period 1–4, mirror the
 * current day's 4-bit slice of the OccSch1 bitmask. Tapping a period asks whether it is occupied,
 * stores the answer and writes to the device at once. updateModel sends OccSch1, plus two packed
 * time properties for each day in daysToCopy. On success it re-reads the flags from the model and
 * redraws.
 */
package com.rensadex.OnyxCML.Controllers.Program;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.DeviceProgramDayFragment;
import com.rensadex.Onyx.ProgramDay;
import com.rensadex.Onyx.ProgramPeriodData;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Controllers.DefaultSetpoints.UTCMLDefaultSetpointsFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;
import java.util.Formatter;

public class UTCMLDeviceProgramDayFragment extends DeviceProgramDayFragment {
    /**
     * Index i holds period i+1; updateLocalModel fills it from
     * model.getDayPeriodOccupied(currentDay, i+1).
     */
    boolean[] periodOccupiedData = {false, false, false, false};


    @Override
    public void addProgramDayViewListeners() {
        super.addProgramDayViewListeners();
        programDayView.setOnPeriodClickListener(new PeriodClickListener());
    }

    public class PeriodClickListener implements ProgramDay.OnPeriodClickListener {
        @Override
        public void onClick(int period) {
            // Period 0 has no slot in periodOccupiedData, so taps on it are ignored.
            if (period == 0) { return; }
            showDialog(period);
        }

        private void showDialog(final int period) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.occupied_dialog_title))
                    .setMessage(getString(R.string.occupied_dialog_message))
                    .setPositiveButton(getString(R.string.occupied), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleDialog(true, period);
                        }
                    })
                    .setNegativeButton(getString(R.string.unoccupied), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleDialog(false, period);
                        }
                    })
                    .show();
        }

        private void handleDialog(boolean isOccupied, int period) {
            // Maps periods 1–4 to indexes 0–3. The change is written immediately, with no separate
            // save step.
            periodOccupiedData[period - 1] = isOccupied;
            updateModel();
        }


    }

    public int getUpdatedOccSchValue() {
        UTCMLTStatModel model = (UTCMLTStatModel) getModel();

        // Period 1 goes to bit 0 and period 4 to bit 3. For example, periods 1 and 3 occupied give
        // 1|4 = 5.
        int currentDayOccSchValue = 0 |
                (periodOccupiedData[3] ? 8 : 0)          |
                (periodOccupiedData[2] ? 4 : 0)          |
                (periodOccupiedData[1] ? 2 : 0)          |
                (periodOccupiedData[0] ? 1 : 0);

        int origValue = model.OccSch1.datapoint.nValue().intValue();
        int newValue = 0;

        // Each day takes 4 bits; looping backwards puts day 7 in the highest nibble and day 1 in the lowest.
        for (int i = 6; i >= 0; i--) {
            newValue = newValue << 4;
            // Day i+1 gets the new nibble if it is the current day or is in daysToCopy; otherwise
            // its nibble is copied from origValue. For example, with origValue 0x1111111,
            // currentDay 2, no copies and nibble 5, the result is 0x1111151. Only seven nibbles
            // are built, so bits 28–31 come out zero.
            newValue = (i == (currentDay - 1) || daysToCopy.contains(i + 1)) ? newValue | currentDayOccSchValue : newValue | ((origValue >> (i*4)) & 0xf);
        }

        return newValue;
    }

    @Override
    public void updatePresentation() {

        // Period 0 never shows an occupancy icon, so its label is hidden.
        programDayView.setTopLabelGenerator(new ProgramDay.TopLabelGenerator() {
            @Override
            public View createTopLabelForPeriod(int period, ProgramPeriodData data) {
                // Converts 6dp of top padding to pixels.
                int vPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
                ImageView view = new ImageView(getContext());
                view.setPadding(0, vPad, 0, 0);
                // Checking period 0 first short-circuits, so periodOccupiedData[period - 1] is
                // never read with index -1.
                view.setImageDrawable(ContextCompat.getDrawable(getContext(), (period == 0 || periodOccupiedData[period - 1]) ? R.drawable.occupied_icon : R.drawable.unoccupied_icon));

                if (period == 0) {
                    view.setVisibility(View.INVISIBLE);
                }

                return view;
            }
        });

        super.updatePresentation();

    }

    @Override
    public void updateLocalModel() {
        super.updateLocalModel();

        UTCMLTStatModel model = (UTCMLTStatModel) getModel();

        for (int i = 0; i < periodOccupiedData.length; i++) {
            periodOccupiedData[i] = model.getDayPeriodOccupied(currentDay, i + 1);
        }
    }

    @Override
    public void updateModel() {
        // Set for the length of the write and cleared in both callbacks.
        isModelUpdating = true;

        UTCMLTStatModel model = (UTCMLTStatModel) getModel();

        int occSchValue = getUpdatedOccSchValue();

        ArrayList<AylaProperty> properties = new ArrayList<>();
        ArrayList<AylaDatapoint> datapoints = new ArrayList<>();

        // properties and datapoints are filled in step, so index i of one pairs with index i of
        // the other; the success loop relies on this.
        properties.add(model.OccSch1);


        AylaDatapoint occSchDatapoint = new AylaDatapoint();
        occSchDatapoint.nValue(occSchValue);

        datapoints.add(occSchDatapoint);

        AylaDatapoint targetDatapoint1 = new AylaDatapoint();

        // Packs dayData entry 1's hour and minute into bits 24–31 and 16–23, and entry 2's into
        // bits 8–15 and 0–7. For example, 6:30 and 8:00 give 0x061E0800.
        int periodTimes1 = (dayData.get(1).hourSetpoint << 24) | (dayData.get(1).minuteSetpoint << 16 ) | (dayData.get(2).hourSetpoint << 8) |  (dayData.get(2).minuteSetpoint);
        targetDatapoint1.nValue(periodTimes1);

        AylaDatapoint targetDatapoint2 = new AylaDatapoint();

        // Same layout as periodTimes1, for dayData entries 3 and 4.
        int periodTimes2 = (dayData.get(3).hourSetpoint << 24) | (dayData.get(3).minuteSetpoint << 16 ) | (dayData.get(4).hourSetpoint << 8) |  (dayData.get(4).minuteSetpoint);
        targetDatapoint2.nValue(periodTimes2);

        // The per-day schedule properties are looked up on the model by field name.
        Class modelClass = getModel().getClass();

        // Time properties are sent only for days in daysToCopy; the current day's times go out
        // only if that set contains it.
        for (Integer day : daysToCopy) {
            try {

                // For example, day 3 gives "Sch1D3Tm1". getField finds only public fields of that
                // name.
                String selector = new Formatter().format("Sch1D%dTm1", day).toString();

                AylaProperty prop1 = (AylaProperty) modelClass.getField(selector).get(getModel());
                // The model property's datapoint is updated before sending, and the same
                // targetDatapoint1 object is queued for every copied day.
                prop1.datapoint.nValue(targetDatapoint1.nValue());
                properties.add(prop1);
                datapoints.add(targetDatapoint1);

                selector = new Formatter().format("Sch1D%dTm2", day).toString();
                AylaProperty prop2 = (AylaProperty) modelClass.getField(selector).get(getModel());
                prop2.datapoint.nValue(targetDatapoint2.nValue());
                properties.add(prop2);
                datapoints.add(targetDatapoint2);

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                // A missing or inaccessible field ends the update before anything is sent,
                // including OccSch1.
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            }
        }

        showLoading();
        // Interaction is turned back on in both the success and error callbacks.
        setAllowInteraction(false);

        getModel().setProperties(properties, datapoints, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < properties.size(); i++) {
                            // Gives each property the datapoint that was sent for it, matched by
                            // index.
                            properties.get(i).datapoint = datapoints.get(i);
                        }

                        isModelUpdating = false;
                        // Cleared on both paths, so the next edit does not copy to the same days
                        // again.
                        daysToCopy.clear();

                        hideLoading();
                        setAllowInteraction(true);

                        // Re-reads the occupancy flags from the updated model before redrawing.
                        updateLocalModel();
                        updatePresentation();
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        isModelUpdating = false;
                        daysToCopy.clear();

                        hideLoading();
                        setAllowInteraction(true);
                    }
                }));
    }

    public Fragment getDefaultSetpointsFragment() {
        return new UTCMLDefaultSetpointsFragment();
    }

    @Override
    public void handleSetpointButtonClick(int intentionType, ProgramPeriodData programPeriodData) {
        // Ignores both arguments and always opens the default setpoints screen.
        openFragment(getDefaultSetpointsFragment(), "default_setpoints_fragment", false);
    }

}
