/*
 * Tests adding a thermostat over Wi-Fi. Before each test, startModule launches the module for DSN
 * against the cloud, points the app at it through the onyx.module.url system property, and fills
 * the phone's Wi-Fi scan; after each test the module is stopped. passwordDialog walks from the
 * list menu through the setup screens to the network password dialog. dialogAfter and waitUntil
 * wait for each dialog the flow shows while advancing the main looper's clock. The tests cover a
 * successful registration, a wrong password and a failed network scan.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.wifimodule.WifiModuleStandIn;

/** Adding a thermostat over Wi-Fi, through the list menu, the setup screens and both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest extends CloudTestCase {
    /**
     * The serial the module registers under; addsThermostat looks for it among UTModel.sDevices.
     */
    public static final String DSN = "AC000W000000201";

    private WifiModuleStandIn mModule;
    private OnyxActivity mActivity;

    @Before
    public void startModule() throws Exception {
        // startModule is public and static and takes the cloud URL, so other test classes can
        // start the same module.
        mModule = startModule(cloud.url());
    }

    /** Starts the Wi-Fi module stand-in of thermostat DSN; the phone's scan shows it and HomeNetwork. */
    public static WifiModuleStandIn startModule(String cloudUrl) throws Exception {
        // The module knows HomeNetwork with password homepass1, so addsThermostat's password
        // matches it and "wrong" does not.
        WifiModuleStandIn module = WifiModuleStandIn.start(0, cloudUrl, DSN, "onyx-tstat")
                .addNetwork("HomeNetwork", "WPA2 Personal", -50, "homepass1");
        System.setProperty("onyx.module.url", module.url());
        // Granted before the app reads scan results, which Android ties to the location
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanResult thermostat = new ScanResult();
        thermostat.SSID = module.accessPointSsid();
        ScanResult home = new ScanResult();
        home.SSID = "HomeNetwork";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The phone's scan lists HomeNetwork and the module's access point.
        shadowOf(wifi).setScanResults(Arrays.asList(home, thermostat));
        return module;
    }

    @After
    public void stopModule() {
        mModule.stop();
    }

    @Test
    public void addsThermostat() {
        final AlertDialog password = passwordDialog("homepass1");
        // Tapping OK starts registration, and dialogAfter returns the next dialog, here the
        // success message.
        AlertDialog done = dialogAfter(() -> password.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_setup_registration_successful),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> current(mActivity) instanceof DeviceServiceEditFragment);
        boolean listed = false;
        // Checks every device and ORs the results, so a match at any position marks the thermostat
        // as listed.
        for (AylaDevice device : UTModel.sDevices) {
            listed |= DSN.equals(device.dsn);
        }
        assertTrue(listed);
    }

    @Test
    public void wrongPasswordShowsBadPassword() {
        final AlertDialog password = passwordDialog("wrong");
        AlertDialog error = dialogAfter(() -> password.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        // Lower-casing lets any capitalization of "bad password" match, and the message doubles as
        // the assertion's failure text.
        assertTrue(message, message.toLowerCase().contains("bad password"));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the error leads back to the setup start screen.
        waitUntil(() -> current(mActivity) instanceof DeviceSetupFragment);
    }

    @Test
    public void failedNetworkScanShowsAnError() {
        // Set before sign-in so the scan the setup asks for fails. The message shown must equal
        // the text AylaErrors gives for code 1000.
        mModule.failScans();
        mActivity = signIn(OnyxActivity.class, EMAIL, PASSWORD);
        shadowOf(mActivity).clickMenuItem(R.id.menu_add_new_device);
        waitUntil(() -> current(mActivity) instanceof DeviceSetupFragment);
        AlertDialog error = dialogAfter(() -> shadowOf(mActivity).clickMenuItem(R.id.menu_item_next));
        assertEquals(AylaErrors.getError(1000), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    private AlertDialog passwordDialog(String password) {
        mActivity = signIn(OnyxActivity.class, EMAIL, PASSWORD);
        return passwordDialog(mActivity, password);
    }

    /** Opens setup from the list menu, picks the module's network and types the password. */
    public static AlertDialog passwordDialog(final OnyxActivity activity, String password) {
        shadowOf(activity).clickMenuItem(R.id.menu_add_new_device);
        waitUntil(() -> current(activity) instanceof DeviceSetupFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_item_next);
        waitUntil(() -> current(activity) instanceof DeviceSetupWifiListFragment);
        final ListView list = (ListView) current(activity).getView().findViewById(R.id.list_view);
        // Waits until the list holds exactly one row, because tapping row 0 must open the password
        // dialog.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        AlertDialog dialog = dialogAfter(() -> list.performItemClick(null, 0, 0));
        ((EditText) dialog.findViewById(R.id.ap_password)).setText(password);
        return dialog;
    }

    /** Runs the action and waits for the next dialog it leads to. */
    public static AlertDialog dialogAfter(Runnable action) {
        // Records the latest dialog first, so a dialog that was already showing is not taken for
        // the new one. The new dialog must also be a showing AlertDialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Like waitFor, but lets the main looper's clock run, for the setup's delayed steps. */
    public static void waitUntil(final Callable<Boolean> condition) {
        waitFor(() -> {
            // Advances the main looper's clock by 200 ms before each check, so posts delayed by
            // the setup run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }
}
