/*
 * Shows the thermostat's holidays as a list and lets the user add, edit or delete them. All
 * holidays live in one comma-joined string on the model's Holidays property. updateLocalModel
 * parses that string into the holidays list, sorts it, and populateList pushes the list to the
 * adapter. getHolidays runs this once from the cached model, then again after a device fetch.
 * Deleting writes back a rebuilt string and removes the entry locally only when the write
 * succeeds. Row taps and the menu item open the single-holiday editor, with the tapped holiday or
 * with none.
 */
package com.rensadex.OnyxCML.Controllers.Holidays;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mitenia.aaml.AylaDatapoint;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxApplication;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;
import com.rensadex.OnyxCML.Models.UTHoliday;
import com.rensadex.OnyxCML.Utils.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UTCMLHolidaysFragment extends CustomFragment {
    /**
     * Parsed holidays in sorted order, refilled in place by updateLocalModel and shrunk only by
     * deleteHoliday's success callback.
     */
    ArrayList<UTHoliday> holidays = new ArrayList<>();
    HolidayAdapter holidayAdapter;

    /**
     * Builds a new adapter on every call; setupList keeps the one it receives in holidayAdapter,
     * and that is the instance the listeners and populateList use.
     */
    public HolidayAdapter getHolidayAdapter() {
        return new HolidayAdapter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the add-holiday item never shows.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_container_gradient, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again when the user comes back from the
        // holiday editor.
        setupActionBar();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupList has to run before getHolidays because populateList uses holidayAdapter, which
        // only setupList assigns.
        setupList();
        getHolidays();
        OnyxApplication.trackView("Holidays");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.holidays_menu, menu);
        showAddHolidayEnabled(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void showAddHolidayEnabled(Menu menu) {
        menu.findItem(R.id.menu_item_add_holiday).setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_add_holiday) {
            // The menu path opens an editor with no holiday set, whereas a row tap calls
            // setHoliday first.
            openHolidayFragment(getHoldayFragment());
        }
        return super.onOptionsItemSelected(item);
    }

    public void openHolidayFragment(Fragment fragment) {
        openFragment(fragment, "holiday", false);
    }

    private void setupActionBar() {
        // The cast requires the host activity to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.holidays_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public Fragment getHoldayFragment() {
        return new UTCMLHolidayFragment();
    }

    private void setupList() {
        if (getView() != null) {
            RecyclerView list = (RecyclerView) getView().findViewById(R.id.recycler_view);
            list.setHasFixedSize(true);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            holidayAdapter = getHolidayAdapter();
            list.setAdapter(holidayAdapter);
            list.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider));

            addListenersForListItems();
            populateList();
        }
    }

    /**
     * The delete control asks for confirmation first; a row tap opens a prefilled editor. The cast
     * at the row tap depends on getHoldayFragment returning a UTCMLHolidayFragment.
     */
    public void addListenersForListItems() {
        holidayAdapter.setOnHolidayDeleteClickListener(new HolidayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(UTHoliday holiday) {
                showDeleteHolidayDialog(holiday);
            }
        });

        holidayAdapter.setOnHolidayClickListener(new HolidayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(UTHoliday holiday) {
                UTCMLHolidayFragment fragment = (UTCMLHolidayFragment) getHoldayFragment();
                fragment.setHoliday(holiday);
                openHolidayFragment(fragment);
            }
        });
    }

    private void populateList() {
        holidayAdapter.setData(holidays);
        holidayAdapter.notifyDataSetChanged();
    }

    private void showDeleteHolidayDialog(UTHoliday holiday) {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.delete_holiday_dialog_title))
                .setMessage(getString(R.string.delete_holiday_dialog_message))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only for the positive button; the negative button has a null
                        // listener, so it just closes the dialog.
                        deleteHoliday(holiday);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_negative_button), null)
                .show();
    }

    /**
     * Rebuilds the stored string from every holiday not equal to the target. For example, deleting
     * B from A,B,C sends A and C's generateHolidayString results joined with a comma.
     */
    private void deleteHoliday(UTHoliday targetHoliday) {

        showLoading();

        ArrayList<String> newHolidays = new ArrayList<>();

        for (UTHoliday holiday : holidays) {
            if (!targetHoliday.equals(holiday)) {
                newHolidays.add(holiday.generateHolidayString());
            }
        }

        AylaDatapoint targetDatpoint = new AylaDatapoint();
        // Uses the same comma separator that updateLocalModel splits on. Deleting the only holiday
        // sends an empty string, which updateLocalModel reads as no holidays.
        targetDatpoint.sValue(TextUtils.join(",", newHolidays));

        UTCMLTStatModel model = (UTCMLTStatModel) UTModel.getModel();

        model.setProperty(model.Holidays, targetDatpoint, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        // The list changes only after the device accepts the write, so a failed
                        // delete leaves the screen as it was.
                        holidays.remove(targetHoliday);
                        holidayAdapter.notifyDataSetChanged();
                        hideLoading();
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        // Both paths hide the loading indicator that was shown before the write.
                        Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        hideLoading();
                    }
                }));
    }

    private void getHolidays() {

        updateLocalModel(); // Update and populate before making network fetch
        populateList();

        showLoading();

        UTCMLTStatModel model = (UTCMLTStatModel) UTModel.getModel();
        model.getDeviceProperties(model.holidayProperties(), model.holidayProperties(), new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        // Parses the model again after the fetch and redraws, replacing the cached
                        // entries shown earlier.
                        updateLocalModel();
                        populateList();
                        hideLoading();
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        // On failure the cached list drawn before the fetch stays on screen.
                        hideLoading();
                    }
                }));

    }

    /**
     * Splits the Holidays string on commas and turns each piece into a UTHoliday. For example, a
     * string with two comma-separated pieces yields two entries, which are then sorted.
     */
    public void updateLocalModel() {
        holidays.clear(); // We clear holidays because this method is also used to update after the holidays are fetched.

        UTCMLTStatModel model = (UTCMLTStatModel) UTModel.getModel();

        String holidayDatapointString = model.Holidays.datapoint.sValue();

        if (!holidayDatapointString.equals("")) { // If we don't have any holidays, leave the list empty

            // The check above matters because "".split(",") returns one empty element, which would
            // become a blank holiday.
            String[] holidayStrings = holidayDatapointString.split(",");

            for (String holidayString : holidayStrings) {
                holidays.add(new UTHoliday(holidayString));
            }

            sortHolidays();
        }
    }

    /**
     * Orders by startMonth. Within a month, simple holidays come before complex ones. Simple
     * holidays order by startDay, then endDay. Complex ones order by occurrence, then dayOfWeek.
     * For example, two simple holidays in month 3 starting on days 10 and 5 sort as 5 then 10.
     */
    private void sortHolidays() {
        Collections.sort(holidays, new Comparator<UTHoliday>() {
            @Override
            public int compare(UTHoliday lhs, UTHoliday rhs) {
                int result = -1;

                if (lhs.startMonth == rhs.startMonth) {
                    if (lhs.isComplex || rhs.isComplex) {
                        if (lhs.isComplex && rhs.isComplex) { // Both are complex
                            if (lhs.occurrence == rhs.occurrence) {
                                result = lhs.dayOfWeek >= rhs.dayOfWeek ? 1 : -1; // If the occurrence (Ex. 5th week) is the same, then the one with a higher day of the week is greater
                            } else {
                                result = lhs.occurrence >= rhs.occurrence ? 1 : -1;
                            }
                        } else if (lhs.isComplex && !rhs.isComplex) { // LHS is complex
                            // A complex holiday counts as greater, so it sorts after a simple one
                            // in the same month.
                            result = 1;
                        } else if (rhs.isComplex && !lhs.isComplex) { // RHS is complex
                            result = -1;
                        } else {
                            result = 0;
                        }
                    } else { // Both are simple
                        if (lhs.startDay == rhs.startDay) {
                            result = lhs.endDay >= rhs.endDay ? 1 : -1;  // If the start day is the same, then the one with a higher end day is greater
                        } else {
                            result = lhs.startDay >= rhs.startDay ? 1 : -1;
                        }
                    }
                } else {
                    result = lhs.startMonth >= rhs.startMonth ? 1 : -1;
                }

                return result;
            }
        });
    }

}
