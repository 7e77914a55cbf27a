/*
 * Adds a thermostat end to end by starting a Wi-Fi module that registers with the test cloud,
 * answering the setup dialogs from the grouped list, and checking the new device is both the
 * current model and listed in the cloud.
 */
package com.rensadex.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;

import com.google.gson.JsonElement;
import com.rensadex.Onyx.DeviceServiceEditFragment;
import com.rensadex.Onyx.UTModel;
import com.rensadex.Onyx.WifiSetupTest;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.wifimodule.WifiModuleStandIn;

/** Adding a thermostat from the grouped list menu through the CML setup screens. */
@RunWith(RobolectricTestRunner.class)
public class CmlSetupTest extends CmlTestCase {
    /**
     * Started inside the test and stopped after it, so the module runs for one test only.
     */
    private WifiModuleStandIn mModule;

    @After
    public void stopModule() {
        mModule.stop();
    }

    @Test
    public void addsThermostat() throws Exception {
        // The module is pointed at the test cloud's URL so that the device it registers shows up
        // there.
        mModule = WifiSetupTest.startModule(cloud.url());
        final UTCMLOnyxActivity activity = openList();
        final AlertDialog password = WifiSetupTest.passwordDialog(activity, "homepass1");
        // dialogAfter runs the tap on the password dialog's positive button and returns the dialog
        // that appears after it.
        final AlertDialog done = WifiSetupTest.dialogAfter(() -> password.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Setup ends on the service edit screen with the new thermostat loaded.
        WifiSetupTest.waitUntil(() -> current(activity) instanceof DeviceServiceEditFragment);
        assertTrue(UTModel.getModel() instanceof UTCMLTStatModel);
        assertEquals(WifiSetupTest.DSN, UTModel.getModel().device.dsn);
        // The device list is scanned for the new serial, so the test passes wherever in the list
        // it appears.
        boolean listed = false;
        for (JsonElement device : api("GET", "/devices", null).getAsJsonArray()) {
            listed |= WifiSetupTest.DSN.equals(device.getAsJsonObject().getAsJsonObject("device").get("dsn").getAsString());
        }
        assertTrue(listed);
    }
}
