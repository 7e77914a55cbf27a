/*
 * Drives the CML screens of thermostat 101 under Robolectric and checks that each tap writes the
 * expected property values to the cloud the tests talk to. Every test reaches the device through
 * page, which signs in and opens Living Room once per test instance, then switches the device's
 * ViewPager. The open method builds on page by tapping a button on pager page 0 and returning the
 * fragment that button brings up. Results are checked by polling cloud values with waitFor or
 * waitForValue rather than by asserting once, so a write that lands later still passes.
 */
package com.rensadex.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rensadex.Onyx.DeviceAlertsFragment;
import com.rensadex.Onyx.DeviceHumidityFragment;
import com.rensadex.Onyx.DeviceModeFragment;
import com.rensadex.Onyx.DeviceServiceFragment;
import com.rensadex.Onyx.ProgramDay;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.WheelPicker;
import com.rensadex.OnyxCML.Controllers.DefaultSetpoints.UTCMLDefaultSetpointsFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceFanFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSetpointFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSettingsFragment;
import com.rensadex.OnyxCML.Controllers.DeviceSettingsEdit.UTCMLDeviceSettingsEditFragment;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidayFragment;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidaysFragment;
import com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramDayFragment;
import com.rensadex.OnyxCML.Controllers.Program.UTCMLDeviceProgramFragment;
import com.rensadex.OnyxCML.Controllers.ProgrammableFan.UTCMLProgrammableFanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

/** The CML pages and settings screens of thermostat 101 against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CmlDeviceTest extends CmlTestCase {
    /**
     * Null until page is first called in a test, after which every helper and test reuses this
     * activity.
     */
    private UTCMLOnyxActivity mActivity;

    /** Opens Living Room (101) from the grouped list, if not open, and shows pager page n. */
    private <T extends Fragment> T page(int n, Class<T> type) {
        // Signs in and opens the device only on the first call, so later calls just switch pages
        // on the same screen.
        if (mActivity == null) {
            mActivity = openList();
            tap(groupList(mActivity), "Living Room");
        }
        // Pages are only looked up once the root fragment shows and the model's SysStg datapoint
        // has a value, because the pages read that model.
        waitFor(() -> current(mActivity) instanceof UTCMLDeviceRootFragment && UTModel.getModel() != null
                && UTModel.getModel().SysStg != null && UTModel.getModel().SysStg.datapoint.nValue() != null);
        ((ViewPager) mActivity.findViewById(R.id.view_pager)).setCurrentItem(n, false);
        // Runs the main-thread tasks queued by the page switch so the page fragments are attached
        // and resumed before the scan below.
        ShadowLooper.idleMainLooper();
        // Returns the first child fragment of the requested type that is resumed; the pager's
        // other child fragments are skipped by the type check.
        for (Fragment f : current(mActivity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        // Fails the test with the requested type in the message when the pager holds no such
        // resumed page.
        throw new AssertionError("no page " + type);
    }

    /** Taps a UIButton of the settings page and waits for the screen it opens. */
    private <T extends Fragment> T open(int button, final Class<T> type) {
        // Settings buttons live on pager page 0; each id names a UIButton container whose inner
        // button_icon is the view that takes the click.
        page(0, UTCMLDeviceSettingsFragment.class).getView().findViewById(button)
                .findViewById(R.id.button_icon).performClick();
        waitFor(() -> type.isInstance(current(mActivity)));
        return type.cast(current(mActivity));
    }

    /**
     * With equal true this waits until the cloud value matches expected; with equal false it waits
     * until the value differs, which lets a test pass a "before" value and wait for any change.
     */
    private void waitForValue(final String name, final String expected, final boolean equal) {
        waitFor(() -> expected.equals(cloudValue(101, name)) == equal);
    }

    /** In an occupied period, with the occupied fan on auto and no hold, the button overrides to on. */
    @Test
    public void fanPageSwitchesOverride() throws Exception {
        // 70 << 8 | 75 packs 70 in the high byte and 75 in the low byte, giving 17995.
        setCloudValue(101, "SchStpts", 70 << 8 | 75); // the seeded occupied setpoints, OccStpts
        setCloudValue(101, "FanStg1", 9); // occupied auto, unoccupied on
        UTCMLDeviceFanFragment fan = page(1, UTCMLDeviceFanFragment.class);
        // The click is only made after the page has read FanStg1 as 9, so the button acts on the
        // seeded setting rather than an earlier one.
        waitFor(() -> fan.fanStg == 9);
        fan.getView().findViewById(R.id.fan_mode_button).findViewById(R.id.button_icon).performClick();
        // The tap must add bit 32 to the seeded 9: 9 | 32 is 41, compared as the string "41".
        waitForValue("FanStg1", "" + (9 | 32), true);
    }

    /**
     * Tapping the schedule button must make TmpOvrSt leave "0", so the test waits for any other
     * value.
     */
    @Test
    public void setpointPageHoldsSchedule() throws Exception {
        // Page 3 is the setpoint page; its occupied setpoints load before the button is tapped.
        UTCMLDeviceSetpointFragment setpoint = page(3, UTCMLDeviceSetpointFragment.class);
        waitFor(() -> setpoint.occupiedSetpoints != null);
        setpoint.getView().findViewById(R.id.setpoint_schedule_button).findViewById(R.id.button_icon).performClick();
        waitForValue("TmpOvrSt", "0", false);
    }

    /**
     * Lowers one default setpoint by one picker step and expects OccStpts to change.
     */
    @Test
    public void defaultSetpointsWriteOccStpts() throws Exception {
        String before = cloudValue(101, "OccStpts");
        ProgramDay day = (ProgramDay) open(R.id.setpoints_button, UTCMLDefaultSetpointsFragment.class)
                .getView().findViewById(R.id.default_setpoints_view);
        // Clicks the first child of the ProgramDay view that has a click listener, which opens the
        // temperature picker dialog.
        for (int i = 0; i < day.getChildCount(); i++) {
            if (day.getChildAt(i).hasOnClickListeners()) {
                day.getChildAt(i).performClick();
                break;
            }
        }
        WheelPicker picker = (WheelPicker) latestDialog().findViewById(R.id.temp_picker);
        // Moves the picker one index lower than its current value before confirming.
        picker.setValueIndex(picker.getValueIndex() - 1, false, true);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForValue("OccStpts", before, false);
    }

    /** A deleted holiday stays deleted when another is added. */
    @Test
    public void deleteThenAddAdvancedHoliday() throws Exception {
        // Three holidays are seeded so the page shows three rows.
        setCloudValue(101, "Holidays", "01011,07041,12251");
        open(R.id.holiday_button, UTCMLHolidaysFragment.class);
        final RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.recycler_view);
        // The page's own fetch replaces the rows that the delete is bound to, so the tap waits until it is done (its loading dialog gone).
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // RecyclerView only creates its child rows when laid out, so it is measured and laid out
        // at 480 by 800 before getChildAt(0) is used.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Deletes the first row and confirms, which must leave the second and third entries in
        // their order.
        list.getChildAt(0).findViewById(R.id.item_delete).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForValue("Holidays", "07041,12251", true);
        // Adds a holiday in the advanced form by switching complexity, choosing occurrence_2 and
        // day_3, then saving with done.
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_add_holiday);
        waitFor(() -> current(mActivity) instanceof UTCMLHolidayFragment);
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_complexity_toggle);
        mActivity.findViewById(R.id.occurrence_2).performClick();
        mActivity.findViewById(R.id.day_3).performClick();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_done);
        // matches() needs the whole string to fit, so the list must be exactly the two kept
        // entries plus one new entry with no comma; a revived deleted entry would fail the
        // pattern.
        waitFor(() -> cloudValue(101, "Holidays").matches("07041,12251,X..22[^,]*"));
    }

    /**
     * Tapping the occupied fan button on the programmable fan screen must change FanStg1 from its
     * earlier value.
     */
    @Test
    public void programmableFanTogglesOccupied() throws Exception {
        String before = cloudValue(101, "FanStg1");
        open(R.id.fan_button, UTCMLProgrammableFanFragment.class).getView().findViewById(R.id.occupied_button)
                .findViewById(R.id.button_icon).performClick();
        waitForValue("FanStg1", before, false);
    }

    /** Opens the settings screen and waits for its triggers and address to load. */
    private UTCMLDeviceSettingsEditFragment settingsEdit() {
        // The name field is filled only once the screen has loaded, so a non-empty name is the
        // signal to return.
        final UTCMLDeviceSettingsEditFragment edit = open(R.id.settings_button, UTCMLDeviceSettingsEditFragment.class);
        waitFor(() -> edit.nameEdit.getText().length() > 0);
        return edit;
    }

    /**
     * Reads the device address straight from the cloud and unwraps its "addr" object.
     */
    private JsonObject address() throws Exception {
        return api("GET", "/devices/101/addr", null).getAsJsonObject().getAsJsonObject("addr");
    }

    /**
     * Saves a new name, an email alert and a full address, reopens the screen to check they
     * persisted, then clears the address.
     */
    @Test
    public void settingsNameNotificationsAndAddress() throws Exception {
        UTCMLDeviceSettingsEditFragment edit = settingsEdit();
        edit.nameEdit.setText("Den");
        edit.emailSwitch.setChecked(true);
        edit.emailEdit.setText("alerts@example.com");
        EditText[] fields = {edit.street, edit.city, edit.state, edit.postal, edit.country};
        String[] values = {"1 Main St", "Springfield", "IL", "62701", "US"};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
        // Done saves all edits at once; settingsEdit afterwards reopens the screen and waits for
        // it to reload.
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_done);
        edit = settingsEdit();
        // The name is checked on the cloud device record's product_name, while email and city are
        // checked as reloaded into the fields.
        assertEquals("Den", api("GET", "/devices/101", null).getAsJsonObject()
                .getAsJsonObject("device").get("product_name").getAsString());
        assertEquals("alerts@example.com", edit.emailEdit.getText().toString());
        assertEquals("Springfield", edit.city.getText().toString());

        // Emptying every address field and saving must drop the address from the cloud, so the
        // test waits until it has no city.
        for (EditText field : new EditText[]{edit.street, edit.city, edit.state, edit.postal, edit.country}) {
            field.setText("");
        }
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_done);
        waitFor(() -> !address().has("city"));
    }

    /**
     * Edits today's first period time and occupancy, then copies today to another day and checks
     * both copied.
     */
    @Test
    public void programPeriodTimeOccupancyAndCopyDay() throws Exception {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and today - 1 is used as the pager
        // index and the nibble number.
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The copy target is Sunday (1), or Monday (2) when today is Sunday, so it never equals
        // today.
        final int target = today == 1 ? 2 : 1;
        final UTCMLDeviceProgramFragment program = open(R.id.program_button, UTCMLDeviceProgramFragment.class);
        ((ViewPager) program.getView().findViewById(R.id.view_pager)).setCurrentItem(today - 1, false);
        // A one-element array lets the lambda below store the fragment it finds, since a lambda
        // can only capture effectively final locals.
        final UTCMLDeviceProgramDayFragment[] day = new UTCMLDeviceProgramDayFragment[1];
        waitFor(() -> {
            List<Fragment> days = program.getChildFragmentManager().getFragments();
            // The child fragment list can be null before any day fragment is added, which counts
            // as not ready.
            if (days == null) {
                return false;
            }
            for (Fragment f : days) {
                // Every child is cast to the day fragment type; the loop keeps the one for today
                // that has a view.
                if (((UTCMLDeviceProgramDayFragment) f).currentDay == today && f.getView() != null) {
                    day[0] = (UTCMLDeviceProgramDayFragment) f;
                }
            }
            return day[0] != null && day[0].programDayView != null;
        });
        ProgramDay view = day[0].programDayView;
        // Clicks the label showing 6:00 AM, which opens the time dialog whose minute picker is
        // then set to 30.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TextView
                    && "6:00 AM".contentEquals(((TextView) view.getChildAt(i)).getText())) {
                view.getChildAt(i).performClick();
            }
        }
        ((WheelPicker) latestDialog().findViewById(R.id.minute_picker)).setValue("30");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The key is built from today, e.g. "Sch1D3Tm1" on Tuesday; "" + 0x061E0800 gives the
        // decimal string "102631424".
        waitForValue("Sch1D" + today + "Tm1", "" + 0x061E0800, true);
        // The next edit waits until the day fragment has finished its model update, so the two
        // writes do not overlap.
        waitFor(() -> !day[0].isModelUpdating);

        // Period 1 (second column) occupied.
        float x = view.getWidth() * 1.5f / 5;
        // The tap is a down and an up at y 10 and x at 1.5 / 5 of the width, the middle of the
        // second of five columns: width 500 gives x 150.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Takes today's 4-bit group of 0x666660 and sets its lowest bit: on Tuesday (3) the shift
        // is 8, 0x666660 >> 8 & 0xf is 6, and 6 | 1 is 7; on Sunday the group is 0 and the result
        // is 1.
        final int nibble = (0x666660 >> (today - 1) * 4 & 0xf) | 1;
        waitFor(() -> !day[0].isModelUpdating
                && (Integer.parseInt(cloudValue(101, "OccSch1")) >> (today - 1) * 4 & 0xf) == nibble);

        shadowOf(mActivity).clickMenuItem(R.id.menu_item_copy);
        // Picks the first entry of the copy dialog's list; the checks below expect it to be the
        // target day.
        latestDialog().getListView().performItemClick(null, 0, 0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The copied day must get the same first period time and the same occupancy nibble as
        // today.
        waitForValue("Sch1D" + target + "Tm1", "" + 0x061E0800, true);
        assertEquals(nibble, Integer.parseInt(cloudValue(101, "OccSch1")) >> (target - 1) * 4 & 0xf);
    }

    /** The base alerts, humidity and dealer screens open from the CML settings page; mode is page 4. */
    @Test
    public void alertsHumidityDealerAndMode() {
        // Each base screen opens from a CML settings button, and back returns to the pager before
        // the next one opens.
        open(R.id.alerts_button, DeviceAlertsFragment.class);
        mActivity.onBackPressed();
        open(R.id.humidity_button, DeviceHumidityFragment.class);
        mActivity.onBackPressed();
        open(R.id.service_button, DeviceServiceFragment.class);
        mActivity.onBackPressed();
        page(4, DeviceModeFragment.class);
    }
}
