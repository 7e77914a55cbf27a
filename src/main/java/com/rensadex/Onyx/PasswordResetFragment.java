/*
 * Lets a user set a new password with a reset token. The token, password and confirmation come
 * from three text fields and are checked locally when the submit menu item is tapped. If they
 * pass, they are sent to AylaUser.resetPasswordWithToken. A token passed to setToken is copied
 * into its field on resume, so it must be set before the fragment resumes to appear. The request's
 * AylaHandler runnables hide the loading indicator, show a success dialog that pops the back stack
 * when closed, or turn the server's error text into a message.
 */
package com.rensadex.Onyx;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mitenia.aaml.AylaUser;

import java.util.HashMap;

public class PasswordResetFragment extends CustomFragment {
    private EditText mPassword;
    private EditText mConfirmPassword;
    private EditText mTokenEditText;
    /**
     * Token supplied through setToken; while it is null, the token field keeps whatever the user
     * typed.
     */
    private String mToken = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        UTModel.determineReachability(new AylaHandler(null));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.password_reset_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.submit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OnyxApplication.trackView("Reset Password");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host is an AppCompatActivity, and the title is set only when that
        // activity has an action bar.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.password_reset_actionbar_title);
        }

        // Views are looked up again on every resume, so the fields refer to the view hierarchy
        // that is current at that point.
        mPassword = (EditText)getView().findViewById(R.id.reset_password_password);
        mConfirmPassword = (EditText)getView().findViewById(R.id.reset_password_password_confirm);
        mTokenEditText = (EditText) getView().findViewById(R.id.reset_password_token);

        // Writing only when the text differs leaves a matching field untouched; otherwise the
        // stored token overwrites anything typed there.
        if (mToken != null && !mTokenEditText.getText().toString().equals(mToken)) {
            mTokenEditText.setText(mToken);
        }
    }

    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // 0 means the form is valid; any other value is an error code that is passed to
        // AylaErrors.getError for the dialog message.
        int validationError = validateForm();

        if (id == R.id.menu_item_submit) {
            if (validationError == 0) {
                // form is valid, good to reset
                showLoading();
                hideKeyboard();

                // Keys are the parameter names sent with the reset request, and values are the raw
                // field text without trimming.
                HashMap<String, String> resetParams = new HashMap<>();
                resetParams.put("reset_password_token", mTokenEditText.getText().toString());
                resetParams.put("password", mPassword.getText().toString());
                resetParams.put("password_confirmation", mConfirmPassword.getText().toString());

                AylaUser.resetPasswordWithToken(new AylaHandler(this).
                        setOnDefault(new AylaRunnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        }).
                        setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.reset_password_success_message);
                                builder.setPositiveButton(R.string.dialog_positive_button, null);
                                Dialog dialog = openDialog(builder);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The screen is left only after the user closes the
                                        // success dialog, not as soon as the request succeeds.
                                        popBackTo(null);
                                    }
                                });
                            }
                        }).
                        setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                String errorMessage = (String) getMessage().obj;

                                // Substrings are tested in order and the first match picks the
                                // message, so text containing both "not found" and "is invalid"
                                // gets code 44's message. Text matching none of them falls back to
                                // error_unknown.
                                if (errorMessage.contains("not found")) {
                                    builder.setMessage(AylaErrors.getError(44));
                                } else if (errorMessage.contains("confirm your account")) {
                                    builder.setMessage(AylaErrors.getError(45));
                                } else if (errorMessage.contains("is invalid")) {
                                    builder.setMessage(AylaErrors.getError(2000));
                                } else {
                                    builder.setMessage(R.string.error_unknown);
                                }
                                builder.setPositiveButton(R.string.dialog_positive_button, null);
                                openDialog(builder);
                            }
                        }), resetParams);
            } else {
                // bad validation
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(AylaErrors.getError(validationError));
                builder.setPositiveButton(R.string.dialog_positive_button, null);
                openDialog(builder);
                // A failed validation returns false after showing its dialog, while a submitted
                // request returns true before its result arrives.
                handled = false;
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Returns the code of the first failing check: a mismatch gives 2001, then the password rules
     * give 2004, then the token gives 2003, and otherwise it returns 0. For example, "Abcdefg1" in
     * both fields with token "12345678" returns 0, while "abc" and "abd" return 2001 without
     * reaching the length check.
     */
    private int validateForm() {
        String password = mPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();
        String token = mTokenEditText.getText().toString();

        if (!password.equals(confirmPassword)) {
            return 2001;
        }

        // Password must be at least 8 characters long, cannot exceed 128 characters,
        // and must contain at least one lowercase letter, one uppercase letter and one number.
        if (password.length() < 8 || password.length() > 128 ||
                !password.matches(".*[a-z].*") || !password.matches(".*[A-Z].*") ||
                !password.matches(".*[0-9].*")) {
            return 2004;
        }

        // Tokens shorter than 8 characters, including an empty token, are rejected.
        if (token.isEmpty() || token.length() < 8) {
            return 2003;
        }

        return 0;
    }
}
