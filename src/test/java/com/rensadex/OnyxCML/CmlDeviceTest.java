package com.rensadex.OnyxCML;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.rensadex.Onyx.ProgramDay;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.WheelPicker;
import com.rensadex.OnyxCML.Controllers.DefaultSetpoints.UTCMLDefaultSetpointsFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceFanFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSetpointFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSettingsFragment;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidayFragment;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidaysFragment;
import com.rensadex.OnyxCML.Controllers.ProgrammableFan.UTCMLProgrammableFanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** C10-C16: the CML pages and settings screens of thermostat 101 against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CmlDeviceTest extends CmlTestCase {
    private UTCMLOnyxActivity mActivity;

    /** Opens Living Room (101) from the grouped list and shows pager page n. */
    private <T extends Fragment> T page(int n, Class<T> type) {
        mActivity = openList();
        groupList(mActivity).performItemClick(null, 1, groupList(mActivity).getItemIdAtPosition(1));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(mActivity) instanceof UTCMLDeviceRootFragment
                        && UTModel.getModel().SysStg.datapoint.nValue() != null;
            }
        });
        ((ViewPager) mActivity.findViewById(R.id.view_pager)).setCurrentItem(n, false);
        ShadowLooper.idleMainLooper();
        for (Fragment f : current(mActivity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Taps a UIButton of the settings page and waits for the screen it opens. */
    private <T extends Fragment> T open(int button, final Class<T> type) {
        page(0, UTCMLDeviceSettingsFragment.class).getView().findViewById(button)
                .findViewById(R.id.button_icon).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(current(mActivity));
            }
        });
        return type.cast(current(mActivity));
    }

    private void waitForValue(final String name, final String expected, final boolean equal) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return expected.equals(value(101, name)) == equal;
            }
        });
    }

    @Test
    public void c11FanPageSwitchesOverride() throws Exception {
        String before = value(101, "FanStg1");
        page(1, UTCMLDeviceFanFragment.class).getView().findViewById(R.id.fan_mode_button)
                .findViewById(R.id.button_icon).performClick();
        waitForValue("FanStg1", before, false);
    }

    @Test
    public void c12SetpointPageHoldsSchedule() throws Exception {
        page(3, UTCMLDeviceSetpointFragment.class).getView().findViewById(R.id.setpoint_schedule_button)
                .findViewById(R.id.button_icon).performClick();
        waitForValue("TmpOvrSt", "0", false);
    }

    @Test
    public void c13DefaultSetpointsWriteOccStpts() throws Exception {
        String before = value(101, "OccStpts");
        ProgramDay day = (ProgramDay) open(R.id.setpoints_button, UTCMLDefaultSetpointsFragment.class)
                .getView().findViewById(R.id.default_setpoints_view);
        for (int i = 0; i < day.getChildCount(); i++) {
            if (day.getChildAt(i).hasOnClickListeners()) {
                day.getChildAt(i).performClick();
                break;
            }
        }
        WheelPicker picker = (WheelPicker) dialog().findViewById(R.id.temp_picker);
        picker.setValueIndex(picker.getValueIndex() - 1, false, true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForValue("OccStpts", before, false);
    }

    @Test
    public void c14HolidaysListAndDelete() throws Exception {
        open(R.id.holiday_button, UTCMLHolidaysFragment.class);
        final RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 5;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.item_delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForValue("Holidays", "X05511,07041,11111,12251", true);
    }

    @Test
    public void c15AddAdvancedHoliday() throws Exception {
        open(R.id.holiday_button, UTCMLHolidaysFragment.class);
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_add_holiday);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(mActivity) instanceof UTCMLHolidayFragment;
            }
        });
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_complexity_toggle);
        mActivity.findViewById(R.id.occurrence_2).performClick();
        mActivity.findViewById(R.id.day_3).performClick();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_done);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String[] holidays = value(101, "Holidays").split(",");
                return holidays.length == 6 && holidays[5].startsWith("X") && holidays[5].substring(3, 5).equals("22");
            }
        });
    }

    @Test
    public void c16ProgrammableFanTogglesOccupied() throws Exception {
        String before = value(101, "FanStg1");
        open(R.id.fan_button, UTCMLProgrammableFanFragment.class).getView().findViewById(R.id.occupied_button)
                .findViewById(R.id.button_icon).performClick();
        waitForValue("FanStg1", before, false);
    }
}
