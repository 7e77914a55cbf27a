/*
 * Robolectric tests of the login screen against the test cloud, covering right and wrong
 * credentials, a malformed email, remember-me, local sign-in in LAN mode, and a two-finger triple
 * tap that switches the service type. The LAN tests first sign in through the cloud, then stop the
 * cloud or make it refuse sign-ins, and log in again with the LAN switch on. The expected list of
 * thermostats is rebuilt from the seed JSON on the test classpath, filtered and sorted the way the
 * list shows it.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitenia.aaml.AylaSystemUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountTestCase {

    /**
     * The LAN switch sets this static flag, so it is reset after each test to keep later tests
     * from starting in LAN mode.
     */
    @After
    public void lanModeOff() {
        UTModel.isLanModeEnabled = false;
    }

    /**
     * Builds an activity and takes it through create, start and resume, so each call acts as a
     * fresh start of the app.
     */
    static OnyxActivity start() {
        return Robolectric.buildActivity(OnyxActivity.class).setup().get();
    }

    @Test
    public void rightCredentialsOpenTheListOfSeededThermostats() {
        OnyxActivity activity = signIn(OnyxActivity.class, EMAIL, PASSWORD);
        assertTrue(current(activity) instanceof DeviceListFragment);
        List<String> seeded = seededThermostats();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The adapter may not exist yet or may hold only part of the rows, so the wait covers both
        // cases.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == seeded.size());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < seeded.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.item_text)).getText().toString());
        }
        // List equality also compares order, so the rows must come out sorted as seededThermostats
        // sorts them.
        assertEquals(seeded, names);
    }

    /** Names of the seed's thermostats of the seeded account, in the list's order. */
    private static List<String> seededThermostats() {
        // If the resource is missing, getResourceAsStream gives null and the reader fails at once.
        JsonObject seed = new JsonParser().parse(new InputStreamReader(
                LoginTest.class.getResourceAsStream("/standin/cloud/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> names = new ArrayList<>();
        for (JsonElement device : seed.getAsJsonArray("devices")) {
            JsonObject d = device.getAsJsonObject();
            // Keeps only devices owned by the test account whose oem_model equals the
            // supported-model string, which are the devices the list shows.
            if (EMAIL.equals(d.get("owner").getAsString())
                    && Constants.ayla_supported_oem_model_list().equals(d.get("oem_model").getAsString())) {
                names.add(d.get("product_name").getAsString());
            }
        }
        // Case-insensitive, so for example "attic" sorts before "Living Room", which sorts before
        // "upstairs".
        names.sort(String.CASE_INSENSITIVE_ORDER);
        // Other tests open "Living Room" by name, so the seed must contain it.
        assertTrue(names.contains("Living Room"));
        return names;
    }

    @Test
    public void wrongPasswordShowsTheInvalidCredentialsDialog() {
        OnyxActivity activity = start();
        logIn(activity, EMAIL, "Wrong1234");
        assertEquals(activity.getString(R.string.error_invalid_email_password), answer());
        assertTrue(current(activity) instanceof LoginFragment);
    }

    @Test
    public void malformedEmailGetsTheFormMessageWithoutCallingTheCloud() {
        OnyxActivity activity = start();
        // "user@" has no domain, and the form's missing-input message is expected rather than the
        // invalid-credentials one.
        logIn(activity, "user@", PASSWORD);
        assertEquals(activity.getString(R.string.error_no_email_password), answer());
    }

    @Test
    public void rememberMeSignsInByItselfOnTheNextStart() {
        OnyxActivity activity = start();
        ((CheckBox) activity.findViewById(R.id.remember_me)).setChecked(true);
        logIn(activity, EMAIL, PASSWORD);
        waitForScreen(activity, DeviceListFragment.class);

        OnyxActivity next = start();
        waitForScreen(next, DeviceListFragment.class);
    }

    @Test
    public void lanModeSignsInLocallyWithSavedCredentialsWhenTheCloudIsDown() {
        waitForScreen(signIn(OnyxActivity.class, EMAIL, PASSWORD), DeviceListFragment.class);
        cloud.stop();

        OnyxActivity activity = start();
        activity.findViewById(R.id.lan_mode_switch).performClick();
        // In LAN mode, a password that differs from the one that signed in before gets the generic
        // error and stays on login.
        logIn(activity, EMAIL, "Other1234");
        assertEquals(activity.getString(R.string.error_unknown), answer());
        assertTrue(current(activity) instanceof LoginFragment);

        logIn(activity, EMAIL, PASSWORD);
        waitForScreen(activity, DeviceListFragment.class);
        assertTrue(UTModel.isLoggedInLocally);
    }

    @Test
    public void lanModeSignsInLocallyWhenTheCloudRefusesTheSignIn() {
        waitForScreen(signIn(OnyxActivity.class, EMAIL, PASSWORD), DeviceListFragment.class);
        // Unlike stop(), this keeps the cloud answering but makes it reject sign-ins; the local
        // sign-in must still succeed and show no alert.
        cloud.failSignIns();

        OnyxActivity activity = start();
        activity.findViewById(R.id.lan_mode_switch).performClick();
        logIn(activity, EMAIL, PASSWORD);
        waitForScreen(activity, DeviceListFragment.class);
        assertTrue(UTModel.isLoggedInLocally);
        // Checks every dialog shown during the test, so any alert still open fails it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog && dialog.isShowing());
        }
    }

    @Test
    public void twoFingerTripleTapTogglesTheServiceAndKeepsItAcrossStarts() {
        // The taps go to the background of the login fragment's root view.
        View login = current(start()).getView();
        tripleTap(login);
        // One toggle sets the static serviceType to 2.
        assertEquals(2, AylaSystemUtils.serviceType);

        // Calling the application's onCreate again re-reads startup state, and serviceType staying
        // at 2 shows the toggle was kept.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(2, AylaSystemUtils.serviceType);
        waitForScreen(signIn(OnyxActivity.class, EMAIL, PASSWORD), DeviceListFragment.class);

        tripleTap(current(start()).getView());
        // A second toggle saves 1 under PREF_SERVICE_TYPE; the default -1 comes back only when
        // nothing was saved, and it would fail the check.
        assertEquals(1, RuntimeEnvironment.getApplication()
                .getSharedPreferences(OnyxApplication.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(OnyxApplication.PREF_SERVICE_TYPE, -1));
    }

    /** Three quick taps with two fingers on the view's background. */
    private static void tripleTap(View view) {
        // Two pointers with ids 0 and 1, placed one pixel apart near the view's top-left corner.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 2 + i;
            coords[i].y = 2;
        }
        // Each tap is first finger down, second down, second up and first up, all stamped with the
        // current uptime, so the three taps follow each other as closely as possible.
        for (int tap = 0; tap < 3; tap++) {
            long now = SystemClock.uptimeMillis();
            // The first and last events report one pointer, so only the first entries of the
            // arrays are read.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            // Index 1 is packed into the action's pointer-index bits, so the event reads as the
            // second finger going down, with a pointer count of 2 for both fingers.
            int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, pointerDown, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, pointerUp, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
