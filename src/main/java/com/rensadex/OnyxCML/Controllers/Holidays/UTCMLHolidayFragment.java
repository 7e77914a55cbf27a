/*
 * Edits a single holiday entry and writes it back into the comma-separated Holidays property of
 * the current model. The hosting code calls setHoliday to edit an existing entry; if it does not,
 * the fragment starts a new one. Buttons, tab rows and picker dialogs all change the working copy
 * mHoliday, and updatePresentation redraws the screen from it after each change. The done menu
 * item calls updateModel, which replaces or appends the entry in the stored list, sends the joined
 * list, and pops back on success. Holidays have a basic mode (start and end date) and an advanced
 * mode (month, duration, occurrence and weekday), chosen by isComplex.
 */
package com.rensadex.OnyxCML.Controllers.Holidays;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.mitenia.aaml.AylaDatapoint;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxApplication;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.WheelPicker;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;
import com.rensadex.OnyxCML.Models.UTHoliday;
import com.rensadex.OnyxCML.Views.TabButton;

import java.util.ArrayList;
import java.util.Arrays;

public class UTCMLHolidayFragment extends CustomFragment {

    private Button startDate;
    private Button endDate;
    private Button month;
    private Button duration;

    // setup the start date and end date
    private WheelPicker dialogMonthPicker;
    /**
     * Both pickers belong to whichever dialog was built last: each dialog reassigns them, and the
     * done and month-change listeners read them back.
     */
    private WheelPicker dialogDayPicker;

    /**
     * Stays null until onCreateOptionsMenu runs, so updateComplexityMenuItemText checks for null
     * before it sets the title.
     */
    private Menu mMenu;

    private View basicCont;
    private View advancedCont;

    private TabButton[] occurrenceViews;
    private TabButton[] dayOfWeekViews;

    /**
     * Kept unchanged so that updateModel can find this holiday's string in the stored list.
     */
    private UTHoliday mOriginalHoliday = new UTHoliday();
    /**
     * The working copy that every listener changes and updatePresentation reads.
     */
    private UTHoliday mHoliday = new UTHoliday();

    /**
     * Stays true until setHoliday is called, and picks append (new) or replace (existing) in
     * updateModel.
     */
    private boolean mIsNewHoliday = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's options menu (the mode toggle and done items) is never
        // created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_holiday_menu, menu);
        mMenu = menu;
        // The menu can be built after onResume has already run updatePresentation, so the title is
        // set here as well.
        updateComplexityMenuItemText();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_complexity_toggle){
            // Only flips the flag; updatePresentation then swaps the visible container and the
            // menu title.
            toggleHolidayComplexity();
            updatePresentation();
        } else if (item.getItemId() == R.id.menu_item_done){
            updateModel();
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.holiday_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initializeViews has to run first, because attachListeners uses the buttons it looks up.
        initializeViews();
        attachListeners();

        OnyxApplication.trackView("Holiday");
    }

    public void initializeViews() {
        if (getView() != null) {
            basicCont = getView().findViewById(R.id.holiday_basic_cont);
            startDate = (Button) getView().findViewById(R.id.start_date);
            endDate = (Button) getView().findViewById(R.id.end_date);
            advancedCont = getView().findViewById(R.id.holiday_advanced_cont);
            month = (Button) getView().findViewById(R.id.month);
            duration = (Button) getView().findViewById(R.id.duration);
            occurrenceViews = new TabButton[]{(TabButton)getView().findViewById(R.id.occurrence_1),
                    (TabButton)getView().findViewById(R.id.occurrence_2),
                    (TabButton)getView().findViewById(R.id.occurrence_3),
                    (TabButton)getView().findViewById(R.id.occurrence_4),
                    (TabButton)getView().findViewById(R.id.occurrence_5)};
            dayOfWeekViews = new TabButton[]{(TabButton)getView().findViewById(R.id.day_1),
                    (TabButton)getView().findViewById(R.id.day_2),
                    (TabButton)getView().findViewById(R.id.day_3),
                    (TabButton)getView().findViewById(R.id.day_4),
                    (TabButton)getView().findViewById(R.id.day_5),
                    (TabButton)getView().findViewById(R.id.day_6),
                    (TabButton)getView().findViewById(R.id.day_7)};
        }
    }

    public void attachListeners(){
        for (int i = 0; i < occurrenceViews.length; i++) {
            // Occurrence values are 1-based (1 to 5), while weekday values below are 0-based (0 to
            // 6); updatePresentation uses the same mapping for the selected state.
            occurrenceViews[i].setOnClickListener(new OccurrenceClick(i+1));
        }
        for (int i = 0; i < dayOfWeekViews.length; i++) {
            dayOfWeekViews[i].setOnClickListener(new DayOfWeekClick(i));
        }

        // The type constant passed in tells the shared dialog builder which pickers to show and
        // which fields to update.
        startDate.setOnClickListener(new DateButtonClick(DIALOG_TYPE_START_DATE));
        endDate.setOnClickListener(new DateButtonClick(DIALOG_TYPE_END_DATE));
        month.setOnClickListener(new DateButtonClick(DIALOG_TYPE_MONTH));
        duration.setOnClickListener(new DurationButtonClick());
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePresentation();
    }

    public void updateModel() {
        UTCMLTStatModel model = (UTCMLTStatModel) UTModel.getModel();

        // TextUtils.split returns an empty array for an empty string, so an empty list gives zero
        // entries.
        String[] holidays = TextUtils.split(model.Holidays.datapoint.sValue(), ",");

        if (!mIsNewHoliday) {
            // The entry is found by exact text match against the original holiday's generated
            // string.
            String originalHolidayString = mOriginalHoliday.generateHolidayString();

            for (int i = 0, l = holidays.length; i < l; i++) {
                // Only the first matching entry is replaced; if nothing matches, the list is sent
                // back unchanged.
                if (originalHolidayString.equals(holidays[i])) {
                    holidays[i] = mHoliday.generateHolidayString();
                    break;
                }
            }
        } else {
            // Grows the array by one and puts the new holiday last, so ["A","B"] becomes
            // ["A","B",new].
            holidays = Arrays.copyOf(holidays, holidays.length + 1);
            holidays[holidays.length - 1] = mHoliday.generateHolidayString();
        }

        showLoading();

        AylaDatapoint targetDatapoint = new AylaDatapoint();
        // The whole list is sent back as one joined string, not just the edited entry.
        targetDatapoint.sValue(TextUtils.join(",", holidays));
        model.setProperty(model.Holidays, targetDatapoint, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        UTCMLHolidayFragment.this.hideLoading();
                        // On success, returns to the back-stack entry named "holidays".
                        popBackTo("holidays");
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        // On error, the edit screen stays open with the user's changes, so Done
                        // can be tapped again.
                        hideLoading();
                        Toast.makeText(getContext(), R.string.error_updating_holidays, Toast.LENGTH_SHORT)
                                .show();
                    }
                })
        );
    }

    public void updatePresentation() {
        updateComplexityMenuItemText();

        // Only the fields of the visible mode are refreshed; the hidden mode's buttons keep their
        // old text.
        if (mHoliday.isComplex) {
            basicCont.setVisibility(View.GONE);
            advancedCont.setVisibility(View.VISIBLE);

            month.setText(mHoliday.startMonthString());
            duration.setText(mHoliday.durationString());

            for (int i = 0; i < occurrenceViews.length; i++) {
                // Button i is selected when occurrence equals i+1; the first button stands for
                // occurrence 1.
                occurrenceViews[i].setSelected(mHoliday.occurrence == i+1);
            }

            for (int i = 0; i < dayOfWeekViews.length; i++) {
                dayOfWeekViews[i].setSelected(mHoliday.dayOfWeek == i);
            }

        } else {
            basicCont.setVisibility(View.VISIBLE);
            advancedCont.setVisibility(View.GONE);

            startDate.setText(mHoliday.startDateString());
            endDate.setText(mHoliday.endDateString());
        }
    }

    public void setHoliday(UTHoliday holiday) {
        // Called before the fragment is shown, because onResume draws from mHoliday.
        mOriginalHoliday = holiday;
        // The working copy is a new object built from the original's string, so edits to mHoliday
        // leave mOriginalHoliday as it was.
        mHoliday = new UTHoliday(mOriginalHoliday.generateHolidayString());
        mIsNewHoliday = false;
    }

    /**
     * These values are only compared for equality, to pick the dialog setup and the done action.
     */
    final private int DIALOG_TYPE_START_DATE = 1;
    final private int DIALOG_TYPE_END_DATE = 2;
    final private int DIALOG_TYPE_MONTH = 4;

    private class OccurrenceClick implements View.OnClickListener {

        private int mValue;

        public OccurrenceClick(int value) {
            mValue = value;
        }

        @Override
        public void onClick(View v) {
            // Acts as a radio group: the clicked button sets the value and becomes selected, and
            // every other button is deselected.
            for (TabButton occurrenceView : occurrenceViews) {
                if (v.equals(occurrenceView)) {
                    mHoliday.occurrence = mValue;
                }
                occurrenceView.setSelected(v.equals(occurrenceView));
            }
        }
    }

    private class DayOfWeekClick implements View.OnClickListener {

        private int mValue;

        public DayOfWeekClick(int value) {
            mValue = value;
        }

        @Override
        public void onClick(View v) {
            // Same radio-group behaviour as occurrence, but the stored value is the 0-based
            // weekday index.
            for (TabButton dayOfWeekView : dayOfWeekViews) {
                if (v.equals(dayOfWeekView)) {
                    mHoliday.dayOfWeek = mValue;
                }
                dayOfWeekView.setSelected(v.equals(dayOfWeekView));
            }
        }
    }

    private void toggleHolidayComplexity() {
        // Only the flag changes, so the dates and advanced fields already in mHoliday stay as they
        // were.
        mHoliday.isComplex = !mHoliday.isComplex;
    }

    public void updateComplexityMenuItemText() {
        if (mMenu != null) {
            // The title names the mode a tap will switch to: "advanced" while basic is shown, and
            // "basic" while advanced is shown.
            mMenu.findItem(R.id.menu_item_complexity_toggle)
                    .setTitle(getString(mHoliday.isComplex ? R.string.holiday_basic : R.string.holiday_advanced));
        }
    }

    private class DateButtonClick implements View.OnClickListener {

        int mType;

        public DateButtonClick(int type) {
            mType = type;
        }

        @Override
        public void onClick(View v) {
            createDateDialog(mType);
        }

        private void createDateDialog(int type) {
            // Each click inflates a new dialog view, so the shared picker fields always point at
            // the dialog now on screen.
            View v =  LayoutInflater.from(getContext()).inflate(R.layout.holiday_dialog, null);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(v)
                    .setPositiveButton(R.string.done, new DateDialogDoneListener(type))
                    .create();

            dialogMonthPicker = (WheelPicker) v.findViewById(R.id.month_picker);
            // The month list is filled for every dialog type, including the month-only dialog.
            dialogMonthPicker.setList(Arrays.asList(UTHoliday.months()));

            dialogDayPicker = (WheelPicker) v.findViewById(R.id.day_picker);

            if (type == DIALOG_TYPE_START_DATE) {
                setupStartDateDialog();
            } else if (type == DIALOG_TYPE_END_DATE) {
                setupEndDateDialog();
            } else if (type == DIALOG_TYPE_MONTH) {
                setupMonthDialog();
            }

            dialog.show();
        }

        private void setupStartDateDialog() {
            // The day list is sized to the stored month before a day is selected, so the stored
            // day is already in the list.
            initDayPickerValues(mHoliday.startMonth);

            // Months are 1-based in the model and 0-based in the array, so startMonth 3 selects
            // index 2.
            dialogMonthPicker.setValue(UTHoliday.months()[mHoliday.startMonth - 1], false, false);
            dialogMonthPicker.setTextAlignment(Paint.Align.RIGHT);
            // Rebuilds the day list whenever the month changes while this dialog is open.
            dialogMonthPicker.setOnValueChangeListener(new OnMonthChangeListener());

            // The day is selected by its text, for example "15", which matches the "1".."n"
            // entries of initDayPickerValues.
            dialogDayPicker.setValue("" + mHoliday.startDay, false, false);

            setDayPickerVisible(true);
        }

        private void setupEndDateDialog() {
            initDayPickerValues(mHoliday.endMonth);

            dialogMonthPicker.setValue(UTHoliday.months()[mHoliday.endMonth - 1], false, false);
            dialogMonthPicker.setTextAlignment(Paint.Align.RIGHT);
            dialogMonthPicker.setOnValueChangeListener(new OnMonthChangeListener());

            dialogDayPicker.setValue("" + mHoliday.endDay, false, false);

            setDayPickerVisible(true);
        }

        private void setupMonthDialog() {
            // Only the month is chosen here; the day picker is hidden and never filled, and the
            // done listener keeps the stored start day.
            setDayPickerVisible(false);
            dialogMonthPicker.setValue(UTHoliday.months()[mHoliday.startMonth - 1], false, false);
        }

        private void setDayPickerVisible(boolean isVisible) {
            dialogDayPicker.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private class DateDialogDoneListener implements DialogInterface.OnClickListener {

        int mType;

        public DateDialogDoneListener(int type) {
            mType = type;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mType == DIALOG_TYPE_START_DATE) {
                // Picker indexes are 0-based, so index 0 for month and index 0 for day give
                // January 1.
                mHoliday.setStartDate(dialogMonthPicker.getValueIndex() + 1, dialogDayPicker.getValueIndex() + 1);
            } else if (mType == DIALOG_TYPE_END_DATE) {
                mHoliday.setEndDate(dialogMonthPicker.getValueIndex() + 1, dialogDayPicker.getValueIndex() + 1);
            } else if (mType == DIALOG_TYPE_MONTH) {
                // Changes only the start month; the start day already stored is passed back
                // unchanged.
                mHoliday.setStartDate(dialogMonthPicker.getValueIndex() + 1, mHoliday.startDay);
            }
            // Redraws so the button text shows the new value.
            updatePresentation();
        }

    }

    private class OnMonthChangeListener implements WheelPicker.OnValueChangeListener {
        @Override
        public void onValueChanged(WheelPicker view, String oldValue, String value, int notifySource) {
            // The old day index is read before the day list is replaced.
            int oldDayIndex = dialogDayPicker.getValueIndex();
            int daysInNewMonth = UTHoliday.numberOfDaysForMonth(dialogMonthPicker.getValueIndex() + 1);

            initDayPickerValues(dialogMonthPicker.getValueIndex() + 1);

            // Clamps the day to the new month's length: day 31 (index 30) moved into a 30-day
            // month becomes index 29, that is day 30.
            if (daysInNewMonth < oldDayIndex + 1) {
                dialogDayPicker.setValueIndex(daysInNewMonth - 1, false, true);
            } else {
                dialogDayPicker.setValueIndex(oldDayIndex, false, false);
            }
        }
    }

    private void initDayPickerValues(int month) {
        ArrayList<String> days = new ArrayList<>();
        // The month is 1-based; the list holds "1" up to the month's day count.
        for (int i = 1; i <= UTHoliday.numberOfDaysForMonth(month); i++) {
            days.add("" + i);
        }
        dialogDayPicker.setList(days);
    }

    private class DurationDialogDoneListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index 0 stands for a duration of 1 day, so the range is 1 to 366.
            mHoliday.setDuration(dialogDayPicker.getValueIndex() + 1);
            updatePresentation();
        }

    }

    private class DurationButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            createDurationDialog();
        }

        private void createDurationDialog() {
            View v =  LayoutInflater.from(getContext()).inflate(R.layout.holiday_dialog, null);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(v)
                    .setPositiveButton(R.string.done, new DurationDialogDoneListener())
                    .create();

            // Reuses the date dialog layout with only the day picker, hides the month picker, and
            // shows the days label; dialogMonthPicker is not reassigned here.
            dialogDayPicker = (WheelPicker) v.findViewById(R.id.day_picker);
            v.findViewById(R.id.month_picker).setVisibility(View.GONE);
            v.findViewById(R.id.days_text).setVisibility(View.VISIBLE);

            ArrayList<String> durations = new ArrayList<>();
            for (int i = 1; i <= 366; i++) {
                durations.add(""+ i);
            }
            dialogDayPicker.setList(durations);
            // The current duration is selected by its text, which matches entry duration-1 in the
            // list.
            dialogDayPicker.setValue("" + mHoliday.duration);

            dialog.show();
        }
    }
}
