package com.zendara.Connect.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.rensadex.Onyx.DeviceAboutFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.R;
import com.zendara.Connect.OnyxCML.Controllers.Alerts.CCAlertsFragment;
import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCCopyFromDeviceFragment;
import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCCopyToDevicesFragment;
import com.zendara.Connect.OnyxCML.Controllers.CopySettings.CCPropertiesListFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit.CCDeviceSettingsEditFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceSetup.CCDeviceSetupFragment;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** K4-K9 of the Connect variant on thermostats shared under its role names. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zendara")
public class ConnectRolesTest extends CCTestCase {
    @Override
    protected Class<? extends OnyxActivity> launcher() {
        return CCOnyxActivity.class;
    }

    protected void page(int index) {
        ((ViewPager) mActivity.findViewById(R.id.view_pager)).setCurrentItem(index, false);
        waitFor(() -> true);
    }

    protected void tap(int uiButton) {
        mActivity.findViewById(uiButton).findViewById(R.id.button_icon).performClick();
    }

    @Test
    public void occupantSeesModeLocked() {
        openDevice("Connect Occupant");
        page(4);
        assertFalse(mActivity.findViewById(R.id.mode_heat_button).findViewById(R.id.button_icon).isEnabled());
    }

    @Test
    public void managerRenamesButCannotChangeAddressOrNotifications() {
        openDevice("Connect Manager");
        page(0);
        tap(R.id.settings_button);
        waitFor(() -> current() instanceof CCDeviceSettingsEditFragment && mActivity.findViewById(R.id.notifications_cont) != null);
        View edit = current().getView();
        assertTrue(edit.findViewById(R.id.item_text).isEnabled());
        assertFalse(edit.findViewById(R.id.street).isEnabled());
        assertEquals(View.GONE, edit.findViewById(R.id.notifications_cont).getVisibility());
    }

    @Test
    public void alertsListTheThermostatsAlerts() {
        openDevice("Connect Installer");
        page(0);
        tap(R.id.alerts_button);
        waitFor(() -> current() instanceof CCAlertsFragment && ((ListView) current().getView().findViewById(R.id.alert_list_view)).getCount() > 0);
    }

    @Test
    public void copyWarnsForAnOccupantTarget() {
        signIn();
        shadowOf(mActivity).clickMenuItem(R.id.menu_copy_settings);
        waitFor(() -> current() instanceof CCCopyFromDeviceFragment && mActivity.findViewById(R.id.list_view) != null);
        ListView sources = (ListView) mActivity.findViewById(R.id.list_view);
        sources.performItemClick(null, rowOf(sources, "Living Room"), 0);
        waitFor(() -> current() instanceof CCPropertiesListFragment);
        ListView groups = (ListView) current().getView().findViewById(R.id.list_view);
        groups.setItemChecked(0, true);
        groups.setItemChecked(6, true);
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_next);
        waitFor(() -> current() instanceof CCCopyToDevicesFragment);
        ListView targets = (ListView) current().getView().findViewById(R.id.list_view);
        View occupant = targets.getAdapter().getView(rowOf(targets, "Connect Occupant"), null, targets);
        View installer = targets.getAdapter().getView(rowOf(targets, "Connect Installer"), null, targets);
        assertEquals(View.VISIBLE, occupant.findViewById(R.id.item_warning).getVisibility());
        assertEquals(View.GONE, installer.findViewById(R.id.item_warning).getVisibility());
        occupant.performClick();
        installer.performClick();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_copy);
        waitFor(() -> current() instanceof CCDevicesGroupedFragment);
        assertEquals(mActivity.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addThermostatOpensConnectSetup() {
        signIn();
        shadowOf(mActivity).clickMenuItem(R.id.menu_add_new_device);
        waitFor(() -> current() instanceof CCDeviceSetupFragment);
    }

    @Test
    public void aboutThenSignOut() {
        openDevice("Living Room");
        page(0);
        tap(R.id.about_button);
        waitFor(() -> current() instanceof DeviceAboutFragment);
        mActivity.onBackPressed();
        mActivity.onBackPressed();
        waitFor(() -> current() instanceof CCDevicesGroupedFragment);
        shadowOf(mActivity).clickMenuItem(R.id.menu_logout);
        waitFor(() -> current() instanceof CCLoginFragment);
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (contains(list.getAdapter().getView(i, null, list), name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
