/*
 * Opens the About screen of the seeded thermostat from its settings page, then checks the version,
 * name, dsn and model fields and that the action bar shows the About title.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app and the open thermostat hold about themselves. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends ThermostatTestCase {

    /**
     * Looks the view up inside the fragment's own view, so it only works once the fragment has
     * created that view.
     */
    private static String text(DeviceAboutFragment about, int id) {
        return ((TextView) about.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionAndThermostat() {
        openSettingsPage();
        DeviceAboutFragment about = open(R.id.about_button, DeviceAboutFragment.class);
        assertEquals("1.2.0", text(about, R.id.about_version));
        assertEquals("Living Room", text(about, R.id.about_device_name));
        assertEquals("AC000W000000101", text(about, R.id.about_device_dsn));
        assertEquals("onyx-tstat", text(about, R.id.about_device_model));
        assertEquals(activity.getString(R.string.settings_about), activity.getSupportActionBar().getTitle());
    }
}
