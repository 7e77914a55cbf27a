/*
 * Robolectric tests of the servicing-dealer screens. The view screen shows the dealer's name and
 * phone and dials the phone when tapped. The edit screen writes name and phone to the cloud only
 * when the phone is valid. A retry prompt opens the edit screen when the thermostat opens. Each
 * test reaches its screen through the base class's navigation helpers and checks both the shown
 * text and the cloud datapoints dlrName and dlrPhone. The retry test sets a shared-preferences
 * flag under DSN before opening the thermostat and checks that a successful save removes the key.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The servicing dealer. */
@RunWith(RobolectricTestRunner.class)
public class DealerTest extends ThermostatTestCase {
    /**
     * Preferences file holding the per-thermostat flag that the retry test writes and then expects
     * to be cleared.
     */
    private static final String DEALER_PREFS = "com.zendara.TotalineEZ3";
    /**
     * Key the retry test sets to true before opening the thermostat and expects to be gone after
     * the save.
     */
    private static final String DSN = "AC000W000000101";

    /**
     * Reads the current text of a TextView in the fragment's view; a wrong id fails here with an
     * exception, because the lookup and the cast are used directly.
     */
    private static String text(DeviceFragmentAbstract screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /**
     * Fills the form and presses Done without checking the outcome: an invalid phone keeps the
     * edit screen open, so each caller checks the result itself.
     */
    private void enterDealer(DeviceServiceEditFragment edit, String name, String phone) {
        ((TextView) edit.getView().findViewById(R.id.dealer_edit_name)).setText(name);
        ((TextView) edit.getView().findViewById(R.id.dealer_edit_phone)).setText(phone);
        clickMenu(R.id.menu_item_done);
    }

    @Test
    public void showsDealerAndDials() {
        openSettingsPage();
        DeviceServiceFragment service = open(R.id.service_button, DeviceServiceFragment.class);
        // These are the values the view screen shows before any edit in these tests.
        assertEquals("SERVICING DEALER NAME", text(service, R.id.dealer_name));
        assertEquals("(555) 555-5555", text(service, R.id.dealer_phone));

        // The tap starts a dial intent whose tel: URI keeps the displayed formatting, parentheses
        // and dash included.
        service.getView().findViewById(R.id.dealer_phone).performClick();
        // Robolectric records started activities instead of launching them; this takes the one the
        // tap started.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(555) 555-5555", dial.getDataString());
    }

    @Test
    public void editsDealerAndRefusesInvalidPhone() throws Exception {
        openSettingsPage();
        open(R.id.service_button, DeviceServiceFragment.class);
        clickMenu(R.id.menu_item_edit);
        DeviceServiceEditFragment edit = await(DeviceServiceEditFragment.class);

        // A seven-digit number is refused: the error message appears and the cloud's dlrPhone
        // keeps its old value.
        enterDealer(edit, "Acme Heating", "555-0199");
        assertEquals(activity.getString(R.string.error_invalid_phone), message());
        assertEquals("(555) 555-5555", cloudValue("dlrPhone"));

        // Ten digits with spaces are accepted, and the cloud checks below show the number saved
        // reformatted as (555) 010-0199.
        enterDealer(edit, "Acme Heating", "555 010 0199");
        final DeviceServiceFragment service = await(DeviceServiceFragment.class);
        // The screen shows the model, which takes the written values at its next poll.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(service, R.id.dealer_name).equals("Acme Heating")
                        && text(service, R.id.dealer_phone).equals("(555) 010-0199");
            }
        });
        assertEquals("Acme Heating", cloudValue("dlrName"));
        assertEquals("(555) 010-0199", cloudValue("dlrPhone"));
    }

    /** A stored number the edit screen refuses: Done starts disabled and is enabled again by editing the phone. */
    @Test
    public void editsStoredInvalidPhone() throws Exception {
        openSettingsPage();
        // Writes an invalid number straight into the cloud for thermostat 101, so it never passes
        // the edit screen's check.
        setCloudValue(101, "dlrPhone", "555-0199");
        // The edit screen starts from the model, so the test waits until a poll has brought the
        // stored number into it.
        waitFor(() -> "555-0199".equals(UTModel.getModel().dlrPhone.datapoint.sValue()));
        open(R.id.service_button, DeviceServiceFragment.class);
        clickMenu(R.id.menu_item_edit);
        DeviceServiceEditFragment edit = await(DeviceServiceEditFragment.class);
        // Done is read from the options menu that Robolectric keeps for the activity.
        MenuItem done = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_done);
        assertFalse(done.isEnabled());

        ((TextView) edit.getView().findViewById(R.id.dealer_edit_phone)).setText("5550100199");
        assertTrue(done.isEnabled());
    }

    @Test
    public void retryPromptOpensDealerEdit() throws Exception {
        // A dealer entry for this thermostat failed during an earlier setup.
        RuntimeEnvironment.getApplication().getSharedPreferences(DEALER_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(DSN, true).commit();
        // With the flag set, opening the thermostat shows the retry variant of the edit screen
        // first.
        openThermostat();
        DeviceServiceEditFragment edit = await(DeviceServiceEditRetryFragment.class);

        enterDealer(edit, "Acme Heating", "5550100199");
        // A successful save goes on to the root pages, and the flag's key is removed rather than
        // set to false.
        await(DeviceRootFragment.class);
        assertEquals("(555) 010-0199", cloudValue("dlrPhone"));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(DEALER_PREFS, Context.MODE_PRIVATE)
                .contains(DSN));
    }
}
