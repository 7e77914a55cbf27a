/*
 * Robolectric test of demo mode, entered from the login menu instead of by signing in. It reaches
 * the root fragment's pages by index: page 2 holds the temperature, page 4 the mode buttons and
 * page 3 the setpoint wheels. It checks that heat mode enables only the heat wheel. It also checks
 * that leaving through the action bar's menu button returns to login and replaces the demo model.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoTest extends PagesTestCase {
    /** Demo mode shows the demo values, a mode change shows on the pages, and the menu button leaves to the login screen. */
    @Test
    public void demoPagesAndLeave() {
        final OnyxActivity activity = start();
        waitFor(() -> current(activity) instanceof LoginFragment);
        shadowOf(activity).clickMenuItem(R.id.login_menu_demo);
        waitFor(() -> current(activity) instanceof DeviceRootFragment);
        DeviceRootFragment root = (DeviceRootFragment) current(activity);
        final TextView temperature = (TextView) page(root, 2).getView().findViewById(R.id.temperature_text);
        // 68 is the value the demo model shows; the wait gives the page time to fill from the
        // model.
        waitFor(() -> temperature.getText().toString().equals(activity.getString(R.string.temperature_value, "68")));

        DeviceModeFragment mode = page(root, 4);
        View heat = mode.getView().findViewById(R.id.mode_heat_button);
        DevicePagesTest.click(heat);
        assertEquals(View.VISIBLE, heat.findViewById(R.id.button_active_indicator).getVisibility());
        page(root, 0);
        DeviceSetpointFragment setpoint = page(root, 3);
        // Mode 1 is the heat mode the button above chose, so only the heat wheel may be enabled.
        assertEquals(1, root.getModel().UsrMd1.datapoint.nValue().intValue());
        assertFalse(setpoint.coolSetpointPicker.isEnabled());
        assertTrue(setpoint.heatSetpointPicker.isEnabled());

        activity.getSupportActionBar().getCustomView().findViewById(R.id.device_menu_button).performClick();
        waitFor(() -> current(activity) instanceof LoginFragment);
        assertFalse(UTModel.getModel() instanceof UTTStatDemoModel);
    }
}
