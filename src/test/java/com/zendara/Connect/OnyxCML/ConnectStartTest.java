/*
 * Checks the Connect app's paths from launch up to a thermostat's screens: the first-run
 * agreements, sign-in, the account forms (register, confirm, forgot and reset password) and demo
 * mode. Tests either start CCOnyxActivity themselves or go through CCTestCase helpers, then act on
 * menus and fields and wait for the expected fragment to be current. Form steps go through submit,
 * which ties each server answer to the exact message the app shows. The tokens those forms need
 * are read from cloud for the e-mail address used.
 */
package com.zendara.Connect.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.rensadex.Onyx.ConfirmFragment;
import com.rensadex.Onyx.ForgotPasswordFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.PasswordResetFragment;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;
import com.zendara.Connect.OnyxCML.Controllers.Alerts.CCAlertsFragment;
import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;
import com.zendara.Connect.OnyxCML.Controllers.Program.CCDeviceProgramFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The Connect variant: start, account screens, demo and sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zendara")
public class ConnectStartTest extends CCTestCase {
    @Override
    protected Class<? extends OnyxActivity> launcher() {
        return CCOnyxActivity.class;
    }

    @Test
    public void startsOnLicencesThenConnectLogin() {
        // Clears every preference stored under UTModel.SHARED_PREFERENCES; commit writes
        // synchronously, so the activity started next sees nothing saved by earlier tests.
        RuntimeEnvironment.getApplication().getSharedPreferences(com.rensadex.Onyx.UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
        mActivity = start(CCOnyxActivity.class);
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_agree);
        // idleMainLooper runs the work the first Agree queued, so the next screen is showing
        // before its own Agree is clicked; the second idle does the same before the login is
        // checked.
        ShadowLooper.idleMainLooper();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_agree);
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof CCLoginFragment);
    }

    @Test
    public void signInOpensGroupedListAndAThermostatItsPages() {
        // The whole check is inside openDevice, given the owner's "Living Room".
        openDevice("Living Room");
    }

    /**
     * findViewById gives null when no view with that id is showing, and setText then throws a
     * NullPointerException.
     */
    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    /** Presses the form's submit, waits for its answer and presses OK, waiting for the screen it leads to. */
    private void submit(String message, Class<?> next) {
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_submit);
        // The wait ends only on an alert whose text equals message, so an alert with any other
        // text, such as an error, does not count as the answer.
        waitFor(() -> alertShowing() && message.equals(message()));
        answer(null);
        // isInstance accepts the given class or any subclass of it.
        waitFor(() -> next.isInstance(current()));
    }

    @Test
    public void registerConfirmAndResetLeadBackToTheConnectLogin() {
        mActivity = start(CCOnyxActivity.class);
        shadowOf(mActivity).clickMenuItem(R.id.login_menu_register_new_account);
        waitFor(() -> mActivity.findViewById(R.id.register_email) != null);
        type(R.id.register_email, "new@example.com");
        type(R.id.register_password, "Secret123");
        type(R.id.register_confirm_password, "Secret123");
        // Registration success leads to ConfirmFragment; the confirm token is then read from cloud
        // for the same address.
        submit(mActivity.getString(R.string.registration_successful_message), ConfirmFragment.class);
        type(R.id.confirm_token, cloud.lastConfirmationToken("new@example.com"));
        submit(mActivity.getString(R.string.confirm_successful), CCLoginFragment.class);

        shadowOf(mActivity).clickMenuItem(R.id.login_menu_forgot_password);
        waitFor(() -> current() instanceof ForgotPasswordFragment);
        type(R.id.forgot_password_email, "new@example.com");
        // After forgot-password success the ForgotPasswordFragment stays current, and the expected
        // message is formatted with the e-mail address.
        submit(mActivity.getString(R.string.forgot_password_success, "new@example.com"), ForgotPasswordFragment.class);
        // The have_token_button is what moves on to the reset form.
        mActivity.findViewById(R.id.have_token_button).performClick();
        waitFor(() -> current() instanceof PasswordResetFragment);
        type(R.id.reset_password_token, cloud.lastResetToken("new@example.com"));
        type(R.id.reset_password_password, "Secret456");
        type(R.id.reset_password_password_confirm, "Secret456");
        submit(mActivity.getString(R.string.reset_password_success_message), CCLoginFragment.class);
        // Signing in with the new password "Secret456" and reaching the grouped list shows that
        // the reset took effect.
        type(R.id.email, "new@example.com");
        type(R.id.password, "Secret456");
        mActivity.findViewById(R.id.login_button).performClick();
        waitFor(() -> current() instanceof CCDevicesGroupedFragment);
    }

    @Test
    public void demoOpensTheConnectPagesAndTheirScreens() {
        mActivity = start(CCOnyxActivity.class);
        shadowOf(mActivity).clickMenuItem(R.id.login_menu_demo);
        // Demo mode from the login menu opens a device root directly, backed by
        // UTCMLTStatDemoModel rather than a cloud device.
        waitFor(() -> current() instanceof CCDeviceRootFragment);
        assertTrue(UTModel.getModel() instanceof UTCMLTStatDemoModel);
        // walkLocks is given null for the device name here.
        walkLocks(null, false);
        open(R.id.program_button, CCDeviceProgramFragment.class);
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_copy);
        // Picks the first entry in the copy dialog's list, then answer(null) handles the alert
        // that follows.
        latestDialog().getListView().performItemClick(null, 0, 0);
        answer(null);
        // Class equality is stricter than instanceof: the program screen itself, and not a
        // subclass, must still be current after the copy.
        assertEquals(CCDeviceProgramFragment.class, current().getClass());
        // Each back press leaves the current screen before the next one is opened: the settings
        // form after the program screen, then alerts.
        mActivity.onBackPressed();
        settingsEdit();
        mActivity.onBackPressed();
        open(R.id.alerts_button, CCAlertsFragment.class);
    }
}
