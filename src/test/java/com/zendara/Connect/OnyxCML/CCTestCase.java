/*
 * Base for the Connect variant tests, reaching a thermostat through a variant's launcher and then
 * probing which controls it locks. Subclasses name the launcher; openDevice signs in, finds the
 * thermostat in the first group and waits for its pages, and page, icon and open then navigate the
 * device pager and its settings buttons. The walkLocks method visits mode, humidity, service,
 * default setpoints, program, holidays and programmable fan, asserting each control is enabled
 * exactly when locked is false. assertOccupantLocks adds that the walk leaves the cloud state of
 * the device unchanged, and assertManagerEdit checks the settings screen a manager sees.
 */
package com.zendara.Connect.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.CmlTestCase;
import com.zendara.Connect.OnyxCML.Controllers.DefaultSetpoints.CCDefaultSetpointsFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit.CCDeviceServiceFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit.CCDeviceSettingsEditFragment;
import com.zendara.Connect.OnyxCML.Controllers.Holidays.CCHolidaysFragment;
import com.zendara.Connect.OnyxCML.Controllers.Humidity.CCHumidityFragment;
import com.zendara.Connect.OnyxCML.Controllers.Program.CCDeviceProgramDayFragment;
import com.zendara.Connect.OnyxCML.Controllers.Program.CCDeviceProgramFragment;
import com.zendara.Connect.OnyxCML.Controllers.ProgrammableFan.CCProgrammableFanFragment;

import java.util.List;

/**
 * Signs in through a variant's launcher and opens a thermostat from the grouped list. Each variant's
 * test classes run in a sandbox of their own (by their @Config), so CCTStatModel's role names,
 * read once per class loader, are those of the variant under test.
 */
public abstract class CCTestCase extends CmlTestCase {
    /**
     * Set by signIn and used by every other helper here.
     */
    protected OnyxActivity mActivity;

    /**
     * Each variant subclass returns its own launcher activity.
     */
    protected abstract Class<? extends OnyxActivity> launcher();

    protected void signIn() {
        mActivity = signIn(launcher(), EMAIL, PASSWORD);
        // Signing in is complete once the grouped list has an adapter.
        waitFor(() -> list() != null && list().getExpandableListAdapter() != null);
    }

    protected ExpandableListView list() {
        return (ExpandableListView) mActivity.findViewById(R.id.expandable_list_view);
    }

    /** Signs in and taps the thermostat named name in the first group, waiting for its pages to take touches. */
    protected void openDevice(String name) {
        signIn();
        ExpandableListView list = list();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Only children of group 0 are searched, and each row view is built fresh from the adapter
        // to read its text.
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            if (contains(row, name)) {
                // The flat position is derived from the packed child position, so the click
                // reaches the row the list would report for that child.
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i)), 0);
                // Waits until the device root shows its pager and the activity takes touches, so
                // the taps that follow are not dropped.
                waitFor(() -> current() instanceof CCDeviceRootFragment && mActivity.findViewById(R.id.view_pager) != null
                        && takesTouches(mActivity));
                return;
            }
        }
        throw new AssertionError("no thermostat " + name);
    }

    /**
     * Searches the view tree depth first and matches any TextView whose text contains text as a
     * substring.
     */
    protected static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Fragment current() {
        return current(mActivity);
    }

    protected void page(int index) {
        ((ViewPager) mActivity.findViewById(R.id.view_pager)).setCurrentItem(index, false);
        // Passes an already-true condition to waitFor after the switch, before callers look up
        // views on the page.
        waitFor(() -> true);
    }

    /** The icon of a UIButton, the view that takes the tap. */
    protected View icon(int uiButton) {
        // The UIButton id finds the container, and button_icon inside it is the view that is
        // tapped or checked for enabled.
        return mActivity.findViewById(uiButton).findViewById(R.id.button_icon);
    }

    /** Taps a UIButton of the settings page and waits for the screen it opens. */
    protected <T extends Fragment> T open(int uiButton, Class<T> type) {
        // The settings buttons live on page 0, so it is shown first.
        page(0);
        icon(uiButton).performClick();
        waitFor(() -> type.isInstance(current()) && current().getView() != null);
        return type.cast(current());
    }

    /**
     * Reads the options menu from the activity's shadow; the item must be in that menu.
     */
    protected boolean menuEnabled(int item) {
        return shadowOf(mActivity).getOptionsMenu().findItem(item).isEnabled();
    }

    /**
     * True when any direct child has a click listener; grandchildren are not checked.
     */
    private static boolean clickable(ViewGroup group) {
        boolean any = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            any |= group.getChildAt(i).hasOnClickListeners();
        }
        return any;
    }

    /** Every property value and the address of thermostat key in the stand-in. */
    protected String state(int key) throws Exception {
        // Joins the properties response and the address response as text, so two calls compare
        // equal only when every value and the address match.
        return api("GET", "/devices/" + key + "/properties", null) + "" + api("GET", "/devices/" + key + "/addr", null);
    }

    /** Opens thermostat name (unless null: the open demo) and walks what the Connect classes lock. */
    protected void walkLocks(String name, boolean locked) {
        if (name != null) {
            openDevice(name);
        }
        // Page 4 is the mode page; its heat button must be disabled exactly when locked.
        page(4);
        assertEquals(!locked, icon(R.id.mode_heat_button).isEnabled());
        CCHumidityFragment humidity = open(R.id.humidity_button, CCHumidityFragment.class);
        // Both humidity pickers must be enabled for the unlocked case.
        assertEquals(!locked, humidity.humidityPicker.isEnabled() && humidity.dehumidityPicker.isEnabled());
        mActivity.onBackPressed();
        open(R.id.service_button, CCDeviceServiceFragment.class);
        assertEquals(!locked, menuEnabled(R.id.menu_item_edit));
        mActivity.onBackPressed();
        CCDefaultSetpointsFragment setpoints = open(R.id.setpoints_button, CCDefaultSetpointsFragment.class);
        // Waits for setpoint children, because an empty view would report no clickable child and
        // look locked.
        waitFor(() -> setpoints.setpointsView.getChildCount() > 0);
        assertEquals(!locked, clickable(setpoints.setpointsView));
        mActivity.onBackPressed();
        CCDeviceProgramFragment program = open(R.id.program_button, CCDeviceProgramFragment.class);
        assertEquals(!locked, menuEnabled(R.id.menu_item_copy));
        CCDeviceProgramDayFragment[] day = new CCDeviceProgramDayFragment[1];
        waitFor(() -> {
            List<Fragment> days = program.getChildFragmentManager().getFragments();
            // Takes the last child fragment as the day page and waits until its day view has
            // children.
            day[0] = days == null || days.isEmpty() ? null : (CCDeviceProgramDayFragment) days.get(days.size() - 1);
            return day[0] != null && day[0].programDayView != null && day[0].programDayView.getChildCount() > 0;
        });
        assertEquals(!locked, clickable(day[0].programDayView));
        mActivity.onBackPressed();
        open(R.id.holiday_button, CCHolidaysFragment.class);
        assertEquals(!locked, menuEnabled(R.id.menu_item_add_holiday));
        RecyclerView holidays = (RecyclerView) mActivity.findViewById(R.id.recycler_view);
        waitFor(() -> holidays.getAdapter() != null && holidays.getAdapter().getItemCount() > 0);
        // The holiday list is laid out at 480 by 800 so that its first row exists; its delete
        // button shows only when unlocked.
        holidays.measure(0, 0);
        holidays.layout(0, 0, 480, 800);
        assertEquals(!locked, holidays.getChildAt(0).findViewById(R.id.item_delete).getVisibility() == View.VISIBLE);
        mActivity.onBackPressed();
        open(R.id.fan_button, CCProgrammableFanFragment.class);
        // Both fan buttons must be enabled for the unlocked case.
        assertEquals(!locked, icon(R.id.occupied_button).isEnabled() && icon(R.id.unoccupied_button).isEnabled());
        mActivity.onBackPressed();
    }

    /** An occupant sees the locks, and walking them writes nothing to the thermostat. */
    protected void assertOccupantLocks(String name, int key) throws Exception {
        // The cloud state is taken before the walk, and equality after it shows the walk wrote
        // nothing.
        String before = state(key);
        walkLocks(name, true);
        assertEquals(before, state(key));
    }

    /** A manager renames but cannot change the address and sees no notifications. */
    protected void assertManagerEdit(String name) {
        openDevice(name);
        CCDeviceSettingsEditFragment edit = settingsEdit();
        // A manager can edit the name and save, but the address street stays disabled and the
        // notifications section is gone.
        assertTrue(edit.nameEdit.isEnabled() && menuEnabled(R.id.menu_item_done));
        assertFalse(edit.street.isEnabled());
        assertEquals(View.GONE, edit.getView().findViewById(R.id.notifications_cont).getVisibility());
    }

    protected CCDeviceSettingsEditFragment settingsEdit() {
        CCDeviceSettingsEditFragment edit = open(R.id.settings_button, CCDeviceSettingsEditFragment.class);
        // A non-empty name field marks the screen as loaded.
        waitFor(() -> edit.nameEdit.getText().length() > 0);
        return edit;
    }
}
