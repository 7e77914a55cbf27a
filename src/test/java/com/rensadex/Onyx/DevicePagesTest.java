package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest extends PagesTestCase {
    /** The home page shows the thermostat's temperature and follows a change in the cloud. */
    @Test
    public void homeShowsTemperatureAndPolls() throws Exception {
        final DeviceRootFragment root = openDevice(signIn(), "Living Room");
        final TextView temperature = (TextView) page(root, 2).getView().findViewById(R.id.temperature_text);
        final ImageView status = (ImageView) ((OnyxActivity) root.getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.device_zone_status);
        waitFor(() -> temperature.getText().toString().equals(root.getString(R.string.temperature_value, "68")));
        assertEquals(R.drawable.fan_status_icon, shadowOf(status.getDrawable()).getCreatedFromResId());
        setCloudValue(LIVING_ROOM, "IDTmp1", 73);
        setCloudValue(LIVING_ROOM, "ZnStat1", 0x21);
        waitFor(() -> temperature.getText().toString().equals(root.getString(R.string.temperature_value, "73"))
                && shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.heat_status_icon);
    }

    /** Error path: when the cloud stops answering the polls, the pages say so and return to the list. */
    @Test
    public void pollingErrorReturnsToList() {
        final OnyxActivity activity = signIn();
        openDevice(activity, "Living Room");
        cloud.stop();
        waitFor(() -> alertShowing());
        assertEquals(activity.getString(R.string.error_unable_to_get_device_properties), message());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> current(activity) instanceof DeviceListFragment);
    }

    /** The home title cycles the banner's labels and goes on cycling when the thermostat's banner drops labels. */
    @Test
    public void bannerCyclesFewerLabels() throws Exception {
        final DeviceRootFragment root = openDevice(signIn(), "Living Room");
        final TextView title = (TextView) ((OnyxActivity) root.getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        // Banner 63 gives five labels; the fourth is the fan's.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return title.getText().toString().startsWith("FAN ");
        });
        setCloudValue(LIVING_ROOM, "Banner", 1);
        waitFor(() -> root.getModel().Banner.datapoint.nValue().intValue() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(root.getString(R.string.device_temperature_actionbar_title, "55°"), title.getText().toString());
    }

    /** The wheels follow the thermostat's switch to Celsius. */
    @Test
    public void wheelsFollowCelsius() throws Exception {
        final DeviceSetpointFragment setpoint = page(openDevice(signIn(), "Living Room"), 3);
        setCloudValue(LIVING_ROOM, "SysStg", 534 | 0x100);
        waitFor(() -> setpoint.heatSetpointPicker.getList().equals(setpoint.getModel().heatSetpointsInCelcius())
                && setpoint.coolSetpointPicker.getList().equals(setpoint.getModel().coolSetpointsInCelcius()));
    }

    /** Turning the heat wheel above the cool setpoint holds both, a deadband apart. */
    @Test
    public void heatWheelHoldsWithDeadband() throws Exception {
        DeviceSetpointFragment setpoint = page(openDevice(signIn(), "Living Room"), 3);
        turn(setpoint.heatSetpointPicker, "77");
        assertEquals("79", setpoint.coolSetpointPicker.getValue());
        waitFor(() -> "1".equals(cloudValue(LIVING_ROOM, "TmpOvrSt")));
        assertEquals("" + ((77 << 8) | 79), cloudValue(LIVING_ROOM, "TmpOvr1"));
    }

    /** The schedule button pauses the schedule at its setpoints and resumes it. */
    @Test
    public void scheduleButtonPausesAndResumes() throws Exception {
        final DeviceSetpointFragment setpoint = page(openDevice(signIn(), "Living Room"), 3);
        waitFor(() -> setpoint.scheduleSetpoints.heatSetpoint != 0);
        click(setpoint.scheduleButton);
        // The page re-reads the hold from each model update, so the next tap waits until the model and the page hold the write.
        waitFor(() -> "1".equals(cloudValue(LIVING_ROOM, "TmpOvrSt")) && !setpoint.isModelUpdating
                && setpoint.getModel().TmpOvrSt.datapoint.nValue().intValue() == 1 && setpoint.isProgramHold
                && setpoint.getString(R.string.setpoint_schedule_top, "PAUSED").equals(setpoint.scheduleTextTop.getText().toString()));
        assertEquals("17486", cloudValue(LIVING_ROOM, "TmpOvr1"));
        click(setpoint.scheduleButton);
        waitFor(() -> "0".equals(cloudValue(LIVING_ROOM, "TmpOvrSt"))
                && setpoint.getString(R.string.setpoint_schedule_top, "RUNNING").equals(setpoint.scheduleTextTop.getText().toString()));
    }

    /** Each mode button writes its mode and becomes the active one. */
    @Test
    public void modeButtonsWriteModes() throws Exception {
        DeviceModeFragment mode = page(openDevice(signIn(), "Living Room"), 4);
        int[] ids = {R.id.mode_off_button, R.id.mode_heat_button, R.id.mode_cool_button, R.id.mode_auto_button, R.id.mode_eheat_button};
        for (int i = ids.length - 1; i >= 0; i--) {
            final String expected = "" + i;
            View button = mode.getView().findViewById(ids[i]);
            click(button);
            waitFor(() -> expected.equals(cloudValue(LIVING_ROOM, "UsrMd1"))
                    && button.findViewById(R.id.button_active_indicator).getVisibility() == View.VISIBLE);
        }
    }

    /** The fan button switches auto to on, the arrow changes the interval; both are written. */
    @Test
    public void fanSwitchesOnAndInterval() throws Exception {
        final DeviceFanFragment fan = page(openDevice(signIn(), "Living Room"), 1);
        final TextView text = (TextView) fan.getView().findViewById(R.id.fan_mode_text);
        click(fan.getView().findViewById(R.id.fan_mode_button));
        // Each next tap starts from the model's FanStg1, so it waits until the model holds the write.
        waitFor(() -> "66".equals(cloudValue(LIVING_ROOM, "FanStg1")) && !fan.isModelUpdating
                && fan.getModel().FanStg1.datapoint.nValue().intValue() == 66
                && fan.getString(R.string.fan_mode_text_interval, 45).equals(text.getText().toString()));
        click(fan.getView().findViewById(R.id.right_arrow));
        waitFor(() -> "130".equals(cloudValue(LIVING_ROOM, "FanStg1")) && !fan.isModelUpdating
                && fan.getModel().FanStg1.datapoint.nValue().intValue() == 130
                && fan.getString(R.string.fan_mode_text_always).equals(text.getText().toString()));
        click(fan.getView().findViewById(R.id.fan_mode_button));
        waitFor(() -> "129".equals(cloudValue(LIVING_ROOM, "FanStg1")) && !fan.isModelUpdating
                && fan.getModel().FanStg1.datapoint.nValue().intValue() == 129 && text.getVisibility() == View.INVISIBLE);
    }

    /** The humidify and dehumidify wheels write both levels. */
    @Test
    public void humidityWheelsWriteLevels() throws Exception {
        final OnyxActivity activity = signIn();
        DeviceSettingsFragment settings = page(openDevice(activity, "Living Room"), 0);
        click(settings.getView().findViewById(R.id.humidity_button));
        waitFor(() -> current(activity) instanceof DeviceHumidityFragment);
        DeviceHumidityFragment humidity = (DeviceHumidityFragment) current(activity);
        turn((WheelPicker) humidity.getView().findViewById(R.id.humidity_setpoint), "45");
        waitFor(() -> "45".equals(cloudValue(LIVING_ROOM, "HumStg1")) && "64".equals(cloudValue(LIVING_ROOM, "DHStg1")));
        turn((WheelPicker) humidity.getView().findViewById(R.id.dehumidity_setpoint), "60");
        waitFor(() -> "45".equals(cloudValue(LIVING_ROOM, "HumStg1")) && "60".equals(cloudValue(LIVING_ROOM, "DHStg1")));
    }

    /** Taps a UIButton (its inner image button takes the clicks). */
    static void click(View uiButton) {
        uiButton.findViewById(R.id.button_icon).performClick();
    }

    /** Drags the wheel by finger to the value: one entry per 1.5 lines of its 28sp text, dragging up to later entries. */
    static void turn(WheelPicker picker, String value) {
        int steps = picker.getList().indexOf(value) - picker.getValueIndex();
        float item = 28 * picker.getResources().getDisplayMetrics().scaledDensity * 1.5f;
        long now = SystemClock.uptimeMillis();
        float y = 500;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, y - steps * item / 2, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, y - steps * item, 0));
        assertEquals(value, picker.getValue());
    }
}
