/*
 * Lets a user request a password reset email and move on to entering a reset token. onCreate turns
 * on the options menu, onCreateView inflates the layout, and onResume binds the email field and
 * the token button. The submit menu item checks the email, then calls AylaUser.resetPassword with
 * an AylaHandler whose callbacks hide the loading indicator and show a success or error dialog.
 * The submit path reads mEmail, so it relies on onResume having bound the views first.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mitenia.aaml.AylaUser;

import java.util.HashMap;

/**
 * Class Description - this directs program flow for the Forgot Password fragment
 */
public class ForgotPasswordFragment extends CustomFragment {

    /**
     * Assigned in onResume and read both when submitting and later inside the success callback.
     */
    private EditText mEmail; /* email address the reset is requested for */
    private Button mHaveTokenButton; /* move to the PasswordResetFragment */

    /**
     * Sets the fragment to show an options menu.
     * @param savedInstanceState if not null, it contains the layout that was recently replaced
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment and the submit item
        // never appears.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the view layout for the fragment.
     * @param savedInstanceState if not null, it contains the layout that was recently replaced
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forgot_password_fragment, container, false);
    }

    /**
     * Tracks the view once the activity is created.
     * @param savedInstanceState if not null, it contains the layout that was recently replaced
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OnyxApplication.trackView("Forgot Password");
    }

    /**
     * Modifies the action bar and wires up the views of this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Views are bound only when the layout exists; otherwise the fields and listeners keep
        // whatever they held before.
        if (getView() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.forgot_password_actionbar_title);
            }

            // Re-bound on every resume, so the listeners below are attached again each time the
            // fragment returns to the foreground.
            mHaveTokenButton = (Button) getView().findViewById(R.id.have_token_button);
            mEmail = (EditText) getView().findViewById(R.id.forgot_password_email);

            mHaveTokenButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Gives pressed feedback by dimming the button to half opacity on press and
                    // restoring full opacity on release.
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        v.setAlpha(0.5f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP){
                        v.setAlpha(1.0f);
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still fires.
                    return false;
                }
            });

            mHaveTokenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the token entry screen under the PASSWORD_RESET tag.
                    openFragment(new PasswordResetFragment(), Fragments.PASSWORD_RESET, false);
                }
            });
        }
    }

    /**
     * Inflates the layout for the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.submit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Validates the entered email address and requests a password reset email for it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.menu_item_submit) {
            //hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard before any dialog or loading view appears.
            imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

            // Checks run in order: an empty field shows error_no_email, and text such as "abc"
            // that fails Patterns.EMAIL_ADDRESS shows register_invalid_email.
            if (mEmail.getText().toString().isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.error_no_email));
                builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

                openDialog(builder);
            } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.register_invalid_email));
                builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

                openDialog(builder);
            } else {
                // The loading view shown here is hidden by the handler's default runnable.
                showLoading();

                // The template id and subject travel with the email, app id and app secret in the
                // resetPassword call.
                HashMap<String, String> templateData = new HashMap<>();
                templateData.put("emailTemplateId", Constants.ayla_email_template_id_password());
                templateData.put("emailSubject", Constants.ayla_email_subject_password());
                AylaUser.resetPassword(new AylaHandler(this).setOnDefault(new AylaRunnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        }).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The address is read from the field when the callback runs, not
                                // captured at submit time.
                                builder.setMessage(getString(R.string.forgot_password_success, mEmail.getText().toString()));
                                builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

                                openDialog(builder);
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                // The error text comes from the handler's message object and is
                                // matched by substring: "not found" selects error 44, "confirm
                                // your account" selects error 45, and anything else shows
                                // error_unknown.
                                String error_message = (String) getMessage().obj;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                if (error_message.contains("not found")) {
                                    builder.setMessage(AylaErrors.getError(44));
                                } else if (error_message.contains("confirm your account")) {
                                    builder.setMessage(AylaErrors.getError(45));
                                } else {
                                    builder.setMessage(getString(R.string.error_unknown));
                                }
                                builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

                                openDialog(builder);
                            }
                        }), mEmail.getText().toString(), Constants.ayla_app_id(), Constants.ayla_app_secret(), templateData);
                // Only the request path reports the item as handled; the two validation-dialog
                // paths leave handled false.
                handled = true;
            }
        } else {
            // Any item other than submit is passed to the superclass.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
