/*
 * Drives the weekly program screen of the open thermostat. Each test reaches the settings page
 * through the inherited helpers, opens the program screen and brings one day's page forward with
 * showDay. It then taps period buttons and fills the dialog's wheel pickers, or uses the copy
 * dialog. Results are checked twice: in the cloud, by polling a day's schedule property with
 * waitCloud until it holds the expected value, and on screen, by finding a button by its text.
 * Days follow Calendar's DAY_OF_WEEK numbering, 1 to 7, and a day's pager index is one less.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** The weekly program. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends ThermostatTestCase {
    // Seeded day: 6:00 AM 65/85, 8:00 AM 68/78, 5:00 PM 62/87, 10:00 PM 72/75.
    private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

    /**
     * setCurrentItem has nothing to select until the program fragment has installed the pager's
     * adapter, hence the first wait. The pager builds pages after the switch, so a second wait
     * polls until the day's fragment has both a view and its programDayView. For example, TODAY 3
     * selects index 2.
     */
    private DeviceProgramDayFragment showDay(final int day) {
        final DeviceProgramFragment program = (DeviceProgramFragment) current(activity);
        final ViewPager pager = (ViewPager) program.getView().findViewById(R.id.view_pager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        pager.setCurrentItem(day - 1, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dayFragment(program, day) != null;
            }
        });
        return dayFragment(program, day);
    }

    /**
     * Casts every child fragment of the program's pager to a day fragment, so it relies on the
     * pager holding only those. It returns null rather than failing when the day is absent or not
     * yet laid out, which lets showDay poll it.
     */
    private static DeviceProgramDayFragment dayFragment(DeviceProgramFragment program, int day) {
        for (Fragment f : program.getChildFragmentManager().getFragments()) {
            DeviceProgramDayFragment d = (DeviceProgramDayFragment) f;
            if (d.currentDay == day && d.getView() != null && d.programDayView != null) {
                return d;
            }
        }
        return null;
    }

    /** The program button showing text, counting from period 1 (period 0 is the previous evening). */
    private static TextView button(DeviceProgramDayFragment day, String text) {
        // A miss throws instead of returning null, so a bare call such as button(day, "7:30 AM")
        // works as an assertion. Texts must match the view's format exactly, such as "6:00 AM" or
        // "65°".
        for (int i = 3; i < day.programDayView.getChildCount(); i++) {
            TextView view = (TextView) day.programDayView.getChildAt(i);
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Sets a wheel of the latest dialog by its displayed text, so the dialog must already be
     * showing.
     */
    private static void pick(int pickerId, String value) {
        ((WheelPicker) latestDialog().findViewById(pickerId)).setValue(value);
    }

    /**
     * The cloud returns values as text, so the expected int is turned into its decimal string
     * before comparing.
     */
    private void waitCloud(final String name, final int value) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return String.valueOf(value).equals(cloudValue(name));
            }
        });
    }

    @Test
    public void editsPeriodTimeAndTemperature() {
        openSettingsPage();
        open(R.id.program_button, DeviceProgramFragment.class);
        DeviceProgramDayFragment day = showDay(TODAY);

        // The dialog's OK writes the day's Tm1 property. Waiting for isModelUpdating to clear
        // keeps the next tap from landing on a screen that is still refreshing.
        button(day, "6:00 AM").performClick();
        pick(R.id.hour_picker, "7");
        pick(R.id.minute_picker, "30");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitCloud("Sch1D" + TODAY + "Tm1", 0x071E0800);
        waitFor(() -> !day.isModelUpdating);

        // Noon is hour 12.
        button(day, "8:00 AM").performClick();
        pick(R.id.hour_picker, "12");
        pick(R.id.time_of_day_picker, "PM");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same Tm1 property changes again, so the times of both periods are held in that one
        // property.
        waitCloud("Sch1D" + TODAY + "Tm1", 0x071E0C00);
        waitFor(() -> !day.isModelUpdating);

        // The heat setpoint is written to a separate Ht property. The two final lookups assert
        // that both edits show on screen.
        button(day, "65°").performClick();
        pick(R.id.temp_picker, "66");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitCloud("Sch1D" + TODAY + "Ht", 0x483E4442);
        button(day, "7:30 AM");
        button(day, "66°");
    }

    @Test
    public void lowestHeatSetpointSitsOnTimeButtons() throws Exception {
        openSettingsPage();
        // Period 1 heats to 50, the bottom of the 50..90 range, so its line ends on the time buttons.
        post("Sch1D" + TODAY + "Ht", "" + 0x483E4432);
        open(R.id.program_button, DeviceProgramFragment.class);
        DeviceProgramDayFragment day = showDay(TODAY);
        // Waits for layout to finish so that getTop and getBottom hold laid-out positions.
        waitFor(() -> !day.programDayView.isLayoutRequested());
        assertEquals(button(day, "6:00 AM").getTop(), button(day, "50°").getBottom());
    }

    @Test
    public void copiesDayToPickedDays() throws Exception {
        openSettingsPage();
        // The thermostat's own program for today: period 1 heats to 70.
        post("Sch1D" + TODAY + "Ht", "" + 0x483E4446);
        open(R.id.program_button, DeviceProgramFragment.class);
        showDay(TODAY);

        clickMenu(R.id.menu_item_copy);
        AlertDialog dialog = latestDialog();
        ListView days = dialog.getListView();
        // The first two days offered (today is left out).
        int first = TODAY == 1 ? 2 : 1;
        // Worked cases: with TODAY 1 the days are 2 and 3; with TODAY 2 they are 1 and 3;
        // otherwise they are 1 and 2.
        int second = TODAY <= 2 ? 3 : 2;
        // Builds each row from the adapter and clicks it, picking rows 0 and 1 of the list.
        for (int i = 0; i < 2; i++) {
            View row = days.getAdapter().getView(i, null, days);
            days.performItemClick(row, i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitCloud("Sch1D" + first + "Ht", 0x483E4446);
        waitCloud("Sch1D" + second + "Ht", 0x483E4446);
        // A day that was not picked keeps its seeded value. That day is 7, or 6 when today is 7,
        // and it is never among the first two days offered.
        assertEquals("" + 0x483E4441, cloudValue("Sch1D" + (TODAY == 7 ? 6 : 7) + "Ht"));
        // showDay switches the pager, so this checks that the copied program also shows on the
        // second picked day.
        button(showDay(second), "70°");
    }

    @Test
    public void swipingToTheNextDayShowsWhatWasCopiedToIt() throws Exception {
        openSettingsPage();
        post("Sch1D" + TODAY + "Ht", "" + 0x483E4446);
        open(R.id.program_button, DeviceProgramFragment.class);
        showDay(TODAY);
        DeviceProgramFragment program = (DeviceProgramFragment) current(activity);
        // The next day's page is made beside today's and shows the old program.
        int next = TODAY == 7 ? 6 : TODAY + 1;
        button(dayFragment(program, next), "65°");

        clickMenu(R.id.menu_item_copy);
        ListView days = latestDialog().getListView();
        // Today is left out of the list. Days before today sit at row day-1 and days after it at
        // row day-2. For example, TODAY 3 gives next 4 and row 2, and TODAY 7 gives next 6 and row
        // 5.
        int row = next < TODAY ? next - 1 : next - 2;
        days.performItemClick(days.getAdapter().getView(row, null, days), row, row);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work so the copy reaches the day pages. The next day's
        // fragment already existed before the copy, so the 70° lookup shows that an existing page
        // takes the copied program.
        ShadowLooper.idleMainLooper();
        ((ViewPager) program.getView().findViewById(R.id.view_pager)).setCurrentItem(next - 1, false);
        button(dayFragment(program, next), "70°");
    }
}
