/*
 * Edits the open thermostat's settings screen. openSettingsEdit reaches that screen from the
 * settings page and waits for the name field to be filled. done taps the done menu item and waits
 * for the device root to return. One test checks that an empty name is rejected and that the new
 * name replaces the old one in the list. The other enables push, e-mail and SMS alerts, reads the
 * application triggers back from the cloud for both Fault and SysEvent, then turns all three off.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaApplicationTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** Renaming the thermostat and its alert notifications. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditTest extends ThermostatTestCase {

    private DeviceSettingsEditFragment openSettingsEdit() {
        showSettingsPage();
        final DeviceSettingsEditFragment edit = open(R.id.settings_button, DeviceSettingsEditFragment.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-empty name shows that the form holds the device's current settings before
                // the test edits it.
                return edit.nameEdit.getText().length() > 0;
            }
        });
        return edit;
    }

    private void done() {
        clickMenu(R.id.menu_item_done);
        await(DeviceRootFragment.class);
    }

    @Test
    public void renamesThermostat() {
        openThermostat();
        DeviceSettingsEditFragment edit = openSettingsEdit();
        edit.nameEdit.setText("");
        // Uses clickMenu rather than done because an empty name shows an error message and the
        // edit screen stays, so waiting for the root would not succeed.
        clickMenu(R.id.menu_item_done);
        assertEquals(activity.getString(R.string.error_invalid_device_name), message());

        edit.nameEdit.setText("Attic");
        done();
        activity.onBackPressed();
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the list has an "Attic" row, no longer has "Living Room", and the
                // view built for that row shows the new text.
                int row = rowOf(list, "Attic");
                return row >= 0 && rowOf(list, "Living Room") < 0 && ((TextView) list.getAdapter()
                        .getView(row, null, list).findViewById(R.id.item_text)).getText().toString().equals("Attic");
            }
        });
    }

    @Test
    public void turnsNotificationsOnAndOff() throws Exception {
        openThermostat();
        DeviceSettingsEditFragment edit = openSettingsEdit();
        edit.pushSwitch.setChecked(true);
        edit.emailSwitch.setChecked(true);
        edit.emailEdit.setText("alerts@example.com");
        edit.phoneSwitch.setChecked(true);
        edit.phoneEdit.setText("5555550123");
        done();

        for (String property : new String[]{"Fault", "SysEvent"}) {
            List<AylaApplicationTrigger> apps = cloudAppTriggers(property);
            // Expects one application trigger per enabled channel. Any trigger that is neither
            // push_android nor email falls to the else branch, which asserts that it is sms.
            assertEquals(3, apps.size());
            for (AylaApplicationTrigger app : apps) {
                if (app.name.equals("push_android")) {
                    assertNotNull(app.registrationId);
                    assertEquals(GcmPushNotification.registrationId, app.registrationId);
                } else if (app.name.equals("email")) {
                    assertEquals("alerts@example.com", app.emailAddress);
                } else {
                    assertEquals("sms", app.name);
                    assertEquals("5555550123", app.phoneNumber);
                }
            }
        }

        edit = openSettingsEdit();
        // Reopening must show all three switches on. Turning them off and saving then leaves both
        // properties with no triggers.
        assertTrue(edit.pushSwitch.isChecked() && edit.emailSwitch.isChecked() && edit.phoneSwitch.isChecked());
        edit.pushSwitch.setChecked(false);
        edit.emailSwitch.setChecked(false);
        edit.phoneSwitch.setChecked(false);
        done();
        assertEquals(0, cloudAppTriggers("Fault").size());
        assertEquals(0, cloudAppTriggers("SysEvent").size());
    }
}
