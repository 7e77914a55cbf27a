/*
 * Drives the account screens reached from the login menu against the test cloud: register,
 * confirm, resend confirmation, forgot password and password reset. Each test checks the message
 * in the app's dialog and, where credentials change, that they then log in. Tokens come from the
 * cloud's records through signUp and requestReset, which use the SDK directly so that a test can
 * begin on the screen being tested. Links are delivered as ACTION_VIEW intents, both at launch and
 * into an activity that is already running.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.mitenia.aaml.AylaUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AccountTestCase {
    private static final String NEW_EMAIL = "new@example.com";
    private static final String NEW_PASSWORD = "Secret123";
    private static final String LINK = "https://cloud.example.com/users/";

    /**
     * A null link yields an intent with no data, which is a plain launch; otherwise the activity
     * starts as if the link had been opened.
     */
    private static OnyxActivity start(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(OnyxActivity.class, intent).setup().get();
    }

    private static OnyxActivity open(int loginMenuItem, Class<?> screen) {
        // The cast selects this class's start(String) over the inherited start(Class); a bare null
        // would match both.
        OnyxActivity activity = start((String) null);
        // Each account screen is entered through an item in the login screen's options menu, and
        // the helper then waits for the container to hold the given screen class.
        shadowOf(activity).clickMenuItem(loginMenuItem);
        waitForScreen(activity, screen);
        return activity;
    }

    private static void submit(OnyxActivity activity) {
        // Every account form is submitted through the same action-bar menu item.
        shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
    }

    /** An unconfirmed account email, made through the SDK; returns its confirmation token. */
    private String signUp(String email) {
        Map<String, String> user = new HashMap<>();
        user.put("email", email);
        user.put("password", NEW_PASSWORD);
        user.put("firstname", "Alex");
        user.put("lastname", "Reed");
        user.put("country", "Canada");
        AylaUser.signUp(null, user, Constants.ayla_app_id(), Constants.ayla_app_secret());
        // The test polls until the cloud holds a confirmation token for that address, then reads
        // it.
        waitFor(() -> cloud.lastConfirmationToken(email) != null);
        return cloud.lastConfirmationToken(email);
    }

    /** Asks for a reset of the seeded account through the SDK; returns the reset token. */
    private String requestReset() {
        // The reset is for the seeded EMAIL account, so the new password later replaces the base
        // class's PASSWORD for that user.
        AylaUser.resetPassword(null, EMAIL, Constants.ayla_app_id(), Constants.ayla_app_secret(), null);
        waitFor(() -> cloud.lastResetToken(EMAIL) != null);
        return cloud.lastResetToken(EMAIL);
    }

    /** The screen's success dialog; its OK leads back to login, where the credentials now work. */
    private static void thenLoginWorks(OnyxActivity activity, int success, String email, String password) {
        // answer() also presses OK, and that press is what leads back to the login screen awaited
        // next.
        assertEquals(activity.getString(success), answer());
        waitForScreen(activity, LoginFragment.class);
        logIn(activity, email, password);
        // Reaching the device list proves that the login with these credentials succeeded.
        waitForScreen(activity, DeviceListFragment.class);
    }

    private static void resetTo(OnyxActivity activity, String password) {
        type(activity, R.id.reset_password_password, password);
        // Both fields get the same password, so the form's match check passes and only the token
        // decides the outcome.
        type(activity, R.id.reset_password_password_confirm, password);
        submit(activity);
    }

    @Test
    public void registerChecksTheFormThenSignsUpAndOpensConfirm() {
        OnyxActivity activity = open(R.id.login_menu_register_new_account, RegisterFragment.class);
        type(activity, R.id.register_email, NEW_EMAIL);
        type(activity, R.id.register_password, NEW_PASSWORD);
        // The confirmation differs from the password by one character, so the first submit is
        // refused for the mismatch.
        type(activity, R.id.register_confirm_password, "Secret124");
        submit(activity);
        assertEquals(activity.getString(R.string.passwords_do_not_match), answer());

        type(activity, R.id.register_confirm_password, NEW_PASSWORD);
        submit(activity);
        // Once the passwords match, the next missing field reported is the first name.
        assertEquals(activity.getString(R.string.error_first_name_required), answer());

        type(activity, R.id.first_name, "Alex");
        type(activity, R.id.last_name, "Reed");
        ((Spinner) activity.findViewById(R.id.country)).setSelection(1, false);
        submit(activity);
        assertEquals(activity.getString(R.string.registration_successful_message), answer());
        waitForScreen(activity, ConfirmFragment.class);
        // A token on record shows that the sign-up actually reached the cloud.
        assertNotNull(cloud.lastConfirmationToken(NEW_EMAIL));
    }

    @Test
    public void confirmWithTypedTokenRefusesAWrongOneThenLoginWorks() {
        String token = signUp(NEW_EMAIL);
        OnyxActivity activity = open(R.id.login_menu_confirm_account, ConfirmFragment.class);
        // A token that was never issued is refused, and the dialog shows the server's own message
        // text.
        type(activity, R.id.confirm_token, "0000000000");
        submit(activity);
        assertEquals("Confirmation token is invalid.", answer());

        type(activity, R.id.confirm_token, token);
        submit(activity);
        thenLoginWorks(activity, R.string.confirm_successful, NEW_EMAIL, NEW_PASSWORD);
    }

    @Test
    public void confirmFromTheLinkThenLoginWorks() {
        // The link carries the new token as a query parameter, and the confirm screen opens with
        // it, so submit succeeds without any typing.
        OnyxActivity activity = start(LINK + "user_sign_up_token?token=" + signUp(NEW_EMAIL));
        waitForScreen(activity, ConfirmFragment.class);
        submit(activity);
        thenLoginWorks(activity, R.string.confirm_successful, NEW_EMAIL, NEW_PASSWORD);
    }

    @Test
    public void resendConfirmationMakesANewTokenAndRefusesAnUnknownEmail() {
        // The first token is kept to show that resending issues a different one.
        String first = signUp(NEW_EMAIL);
        OnyxActivity activity = open(R.id.login_menu_resend_confirmation, ResendConfirmationFragment.class);
        type(activity, R.id.resend_confirmation_email, "nobody@example.com");
        submit(activity);
        // An unknown email gets AylaErrors' text for this code rather than the success message.
        assertEquals(AylaErrors.getError(44), answer());

        type(activity, R.id.resend_confirmation_email, NEW_EMAIL);
        submit(activity);
        assertEquals(activity.getString(R.string.resend_confirmation_success, NEW_EMAIL), answer());
        assertNotEquals(first, cloud.lastConfirmationToken(NEW_EMAIL));
    }

    @Test
    public void forgotPasswordForAnUnknownThenAKnownEmail() {
        OnyxActivity activity = open(R.id.login_menu_forgot_password, ForgotPasswordFragment.class);
        type(activity, R.id.forgot_password_email, "nobody@example.com");
        submit(activity);
        assertEquals(AylaErrors.getError(44), answer());

        type(activity, R.id.forgot_password_email, EMAIL);
        submit(activity);
        // The success message is formatted with the address that was entered.
        assertEquals(activity.getString(R.string.forgot_password_success, EMAIL), answer());
        assertNotNull(cloud.lastResetToken(EMAIL));
    }

    @Test
    public void forgotPasswordForAnEmailWithAPercentSign() {
        // The percent sign must pass unchanged through sign-up, the confirmation link, the reset
        // request and the echoed success message.
        String email = "ann%reed@example.com";
        // The account is confirmed through its link first, so the reset request is made for a
        // confirmed user.
        OnyxActivity activity = start(LINK + "user_sign_up_token?token=" + signUp(email));
        waitForScreen(activity, ConfirmFragment.class);
        submit(activity);
        assertEquals(activity.getString(R.string.confirm_successful), answer());
        waitForScreen(activity, LoginFragment.class);
        shadowOf(activity).clickMenuItem(R.id.login_menu_forgot_password);
        waitForScreen(activity, ForgotPasswordFragment.class);
        type(activity, R.id.forgot_password_email, email);
        submit(activity);
        assertEquals(activity.getString(R.string.forgot_password_success, email), answer());
    }

    @Test
    public void resetWithTypedTokenRefusesAWrongOneThenTheNewPasswordLogsIn() {
        // The reset token is requested before the screen opens; the have-token button then leads
        // to the form where the token is typed.
        String token = requestReset();
        OnyxActivity activity = open(R.id.login_menu_forgot_password, ForgotPasswordFragment.class);
        activity.findViewById(R.id.have_token_button).performClick();
        waitForScreen(activity, PasswordResetFragment.class);
        type(activity, R.id.reset_password_token, "0000000000");
        resetTo(activity, NEW_PASSWORD);
        // A token that was never issued is refused with AylaErrors' text for this code, and the
        // real token is then entered in the same form.
        assertEquals(AylaErrors.getError(2000), answer());

        type(activity, R.id.reset_password_token, token);
        resetTo(activity, NEW_PASSWORD);
        thenLoginWorks(activity, R.string.reset_password_success_message, EMAIL, NEW_PASSWORD);
    }

    @Test
    public void resetFromALinkOpenedWhileRunningThenTheNewPasswordLogsIn() {
        // The activity is built without a link, so it is already running when the reset link
        // arrives through newIntent.
        ActivityController<OnyxActivity> running = Robolectric.buildActivity(OnyxActivity.class).setup();
        running.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(LINK + "user_reset_password_token?token=" + requestReset())));
        OnyxActivity activity = running.get();
        waitForScreen(activity, PasswordResetFragment.class);
        // The token field is filled from the link and must match the cloud's latest reset token.
        assertEquals(cloud.lastResetToken(EMAIL),
                ((EditText) activity.findViewById(R.id.reset_password_token)).getText().toString());
        resetTo(activity, NEW_PASSWORD);
        thenLoginWorks(activity, R.string.reset_password_success_message, EMAIL, NEW_PASSWORD);
    }
}
