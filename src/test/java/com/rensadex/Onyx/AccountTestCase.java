package com.rensadex.Onyx;

import android.widget.EditText;

/**
 * Helpers of the account tests: typing into fields and reading the app's alert dialogs.
 */
public abstract class AccountTestCase extends CloudTestCase {

    static void type(OnyxActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the app's alert dialog, presses its OK button and returns its message. */
    static String answer() {
        waitFor(() -> alertShowing());
        String message = message();
        answer(null);
        return message;
    }

    /** Types the credentials into the login form and presses the login button. */
    static void logIn(OnyxActivity activity, String email, String password) {
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.login_button).performClick();
    }

    static void waitForScreen(OnyxActivity activity, Class<?> fragmentClass) {
        waitFor(() -> fragmentClass.isInstance(current(activity)));
    }
}
