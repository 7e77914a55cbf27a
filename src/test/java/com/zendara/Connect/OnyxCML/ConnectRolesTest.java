/*
 * Drives the Connect app under Robolectric to check how each sharing role limits a thermostat: the
 * owner's "Living Room" and the thermostats "Connect Installer", "Connect Manager" and "Connect
 * Occupant". Each test works the screens through helpers inherited from CCTestCase, such as
 * openDevice, walkLocks, settingsEdit and waitFor. It then checks either whether views are enabled
 * and visible, or what the cloud holds afterwards, read back with cloudValue and state by device
 * key. Across the tests each name is paired with a key: 101 for "Living Room", 103 for the
 * installer, 104 for the manager and 105 for the occupant.
 */
package com.zendara.Connect.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.rensadex.Onyx.DeviceAlertDetailFragment;
import com.rensadex.Onyx.DeviceServiceEditFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.WifiSetupTest;
import com.zendara.Connect.OnyxCML.Controllers.Alerts.CCAlertsFragment;
import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCCopyFromDeviceFragment;
import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCCopyToDevicesFragment;
import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCPropertiesListFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit.CCDeviceSettingsEditFragment;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.wifimodule.WifiModuleStandIn;

/** The Connect variant on thermostats shared under its role names. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zendara")
public class ConnectRolesTest extends CCTestCase {
    /**
     * Overrides the CCTestCase launcher hook with the Connect activity class.
     */
    @Override
    protected Class<? extends OnyxActivity> launcher() {
        return CCOnyxActivity.class;
    }

    @Test
    public void occupantSeesLocksAndWritesNothing() throws Exception {
        // The occupant's checks live in the shared assertOccupantLocks helper, given the occupant
        // thermostat's name and its key 105.
        assertOccupantLocks("Connect Occupant", 105);
    }

    @Test
    public void ownerInstallerAndManagerChangeWhatOccupantsCannot() throws Exception {
        String[] names = {"Living Room", "Connect Installer", "Connect Manager"};
        // Runs the same heat-mode change for each of the three writable roles; the name at index i
        // is paired with the key at the same index, so "Connect Manager" (i = 2) is checked
        // against 104.
        for (int i = 0; i < names.length; i++) {
            walkLocks(names[i], false);
            page(4);
            icon(R.id.mode_heat_button).performClick();
            int key = new int[]{101, 103, 104}[i];
            // The change is confirmed in the cloud rather than on screen: the wait ends once that
            // thermostat's UsrMd1 reads "1".
            waitFor(() -> "1".equals(cloudValue(key, "UsrMd1")));
        }
    }

    @Test
    public void settingsReadOnlyForAnOccupantAllOpenForTheOwner() {
        openDevice("Connect Occupant");
        CCDeviceSettingsEditFragment edit = settingsEdit();
        // assertFalse over the three ORed checks fails if any one of the name field, the street
        // field or the Done item is enabled, so all three must be off for the occupant.
        assertFalse(edit.nameEdit.isEnabled() || edit.street.isEnabled() || menuEnabled(R.id.menu_item_done));
        // GONE, not just INVISIBLE, is required, so the notifications section takes no space for
        // the occupant.
        assertEquals(View.GONE, edit.getView().findViewById(R.id.notifications_cont).getVisibility());
        openDevice("Living Room");
        // settingsEdit() is called again so the checks below read the owner's form and not the
        // occupant's earlier one.
        edit = settingsEdit();
        // For the owner the AND needs all three enabled at once.
        assertTrue(edit.nameEdit.isEnabled() && edit.street.isEnabled() && menuEnabled(R.id.menu_item_done));
        assertEquals(View.VISIBLE, edit.getView().findViewById(R.id.notifications_cont).getVisibility());
    }

    @Test
    public void managerRenamesButCannotChangeAddressOrNotifications() {
        // The manager's rules are kept in the shared assertManagerEdit helper.
        assertManagerEdit("Connect Manager");
    }

    @Test
    public void alertsListTheThermostatsAlertsAndOpenTheirDetail() {
        openDevice("Connect Installer");
        ListView alerts = (ListView) open(R.id.alerts_button, CCAlertsFragment.class).getView().findViewById(R.id.alert_list_view);
        // Waits until at least one alert row exists, so that row 0 is there to be built and
        // clicked.
        waitFor(() -> alerts.getCount() > 0);
        alerts.performItemClick(alerts.getAdapter().getView(0, null, alerts), 0, 0);
        waitFor(() -> current() instanceof DeviceAlertDetailFragment);
    }

    @Test
    public void copyFollowsEachTargetsRole() throws Exception {
        // The occupant's whole state is captured before anything changes, so the last assertion
        // can show the copy left it untouched.
        String occupant = state(105);
        // Prepares the source, "Living Room" (101): UsrMd1 is set to 1 and an address in
        // Springfield is stored, so each target can be checked for both.
        setCloudValue(101, "UsrMd1", 1);
        api("PUT", "/devices/101/addr", "{\"addr\":{\"city\":\"Springfield\",\"country\":\"US\"}}");
        signIn();
        shadowOf(mActivity).clickMenuItem(R.id.menu_copy_settings);
        waitFor(() -> current() instanceof CCCopyFromDeviceFragment && mActivity.findViewById(R.id.list_view) != null);
        ListView sources = (ListView) mActivity.findViewById(R.id.list_view);
        // row() turns a display name into the list position that performItemClick needs.
        sources.performItemClick(null, row(sources, "Living Room"), 0);
        waitFor(() -> current() instanceof CCPropertiesListFragment);
        ListView groups = (ListView) current().getView().findViewById(R.id.list_view);
        // Checks the groups at positions 0 and 6; the assertions at the end expect what they copy
        // to include UsrMd1 and the Springfield address.
        groups.setItemChecked(0, true);
        groups.setItemChecked(6, true);
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_next);
        waitFor(() -> current() instanceof CCCopyToDevicesFragment);
        ListView targets = (ListView) current().getView().findViewById(R.id.list_view);
        // Each target row view is built fresh from the adapter, so its warning visibility follows
        // the adapter's handling of that target.
        View occupantRow = targets.getAdapter().getView(row(targets, "Connect Occupant"), null, targets);
        View manager = targets.getAdapter().getView(row(targets, "Connect Manager"), null, targets);
        View installer = targets.getAdapter().getView(row(targets, "Connect Installer"), null, targets);
        // The occupant's row must warn and the installer's must not; the manager's warning is not
        // checked.
        assertEquals(View.VISIBLE, occupantRow.findViewById(R.id.item_warning).getVisibility());
        assertEquals(View.GONE, installer.findViewById(R.id.item_warning).getVisibility());
        // All three targets are picked, the occupant included.
        occupantRow.performClick();
        manager.performClick();
        installer.performClick();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_copy);
        waitFor(() -> current() instanceof CCDevicesGroupedFragment);
        assertEquals(mActivity.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        // Expected outcome: the installer (103) takes both the mode and the address, the manager
        // (104) the mode but not the address, and the occupant (105) nothing, although it was
        // picked.
        assertEquals("1", cloudValue(103, "UsrMd1"));
        assertTrue(state(103).contains("Springfield"));
        assertEquals("1", cloudValue(104, "UsrMd1"));
        assertFalse(state(104).contains("Springfield"));
        assertEquals(occupant, state(105));
    }

    @Test
    public void addsThermostatThroughConnectSetup() throws Exception {
        // The Wi-Fi module is started against this test's cloud URL, and the finally block stops
        // it whether setup passes or fails.
        WifiModuleStandIn module = WifiSetupTest.startModule(cloud.url());
        try {
            signIn();
            AlertDialog password = WifiSetupTest.passwordDialog(mActivity, "homepass1");
            // The positive button of the password dialog ("homepass1") leads to a further dialog,
            // whose own positive button continues setup.
            AlertDialog done = WifiSetupTest.dialogAfter(() -> password.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            WifiSetupTest.waitUntil(() -> current() instanceof DeviceServiceEditFragment);
            // Success is checked on the app model: it must be a CCTStatModel whose device dsn
            // equals WifiSetupTest.DSN.
            assertTrue(UTModel.getModel() instanceof CCTStatModel);
            assertEquals(WifiSetupTest.DSN, UTModel.getModel().device.dsn);
        } finally {
            module.stop();
        }
    }

    @Test
    public void signOut() {
        signIn();
        // Logging out from the menu must land back on CCLoginFragment.
        shadowOf(mActivity).clickMenuItem(R.id.menu_logout);
        waitFor(() -> current() instanceof CCLoginFragment);
    }
}
