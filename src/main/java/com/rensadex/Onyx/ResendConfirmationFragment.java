/*
 * Lets a user ask for the account confirmation email to be sent again. The email field is looked
 * up in onResume, and the submit menu item checks that it is not empty and matches
 * Patterns.EMAIL_ADDRESS before calling AylaUser.resendConfirmation with the address, app id,
 * secret and a map holding the email template id and subject. Invalid input opens a dialog and
 * sends nothing; a sent request shows a loading indicator, then a dialog with either a success
 * message naming the address or an error chosen from the returned text.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mitenia.aaml.AylaUser;

import java.util.Formatter;
import java.util.HashMap;

public class ResendConfirmationFragment extends CustomFragment {
    /**
     * Set in onResume and read both at submit and in the success runnable, so the success message
     * shows the field's text at the time the reply arrives.
     */
    private EditText mEmail;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the submit item is never added to the menu.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resend_confirmation_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OnyxApplication.trackView("Resend Confirm Token");
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // With no view, neither the title nor the email field is set.
        if(view != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setTitle(R.string.resend_confirmation_actionbar_title);
            }
            mEmail = (EditText) view.findViewById(R.id.resend_confirmation_email);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.submit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false when either email check fails, so the submit case then returns false; it
        // becomes true only once a request is sent.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_item_submit:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before any dialog opens.
                imm.hideSoftInputFromWindow(mEmail.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                // An empty field gets its own message before the format check runs.
                if(mEmail.getText().toString().isEmpty()){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.error_no_email));
                    dialog.setPositiveButton(getString(R.string.dialog_positive_button), null);
                    openDialog(dialog);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.register_invalid_email));
                    dialog.setPositiveButton(getString(R.string.dialog_positive_button), null);
                    openDialog(dialog);
                } else {
                    showLoading();
                    // Only template id and subject go in this map; the email address, app id and
                    // secret are passed as separate arguments.
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("emailTemplateId", Constants.ayla_email_template_id());
                    params.put("emailSubject", Constants.ayla_email_subject());
                    AylaUser.resendConfirmation(
                            new AylaHandler(this)
                                    .setOnDefault(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                        }
                                    })
                                    .setOnSuccess(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                            // format fills the placeholder in
                                            // resend_confirmation_success with the current email
                                            // text.
                                            Formatter formatter = new Formatter();
                                            dialog.setMessage(formatter.format(getString(R.string.resend_confirmation_success), mEmail.getText().toString()).toString());
                                            dialog.setPositiveButton(getString(R.string.dialog_positive_button), null);
                                            openDialog(dialog);
                                        }
                                    })
                                    .setOnError(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                            String error_type = (String) getMessage().obj;
                                            // Text containing "not found" shows AylaErrors entry
                                            // 44 and "already confirmed" entry 46, tested in that
                                            // order; a null obj or any other text shows
                                            // error_unknown.
                                            if(error_type != null && error_type.contains("not found"))
                                                dialog.setMessage(AylaErrors.getError(44));
                                            else if(error_type != null && error_type.contains("already confirmed"))
                                                dialog.setMessage(AylaErrors.getError(46));
                                            else
                                                dialog.setMessage(getString(R.string.error_unknown));
                                            dialog.setPositiveButton(getString(R.string.dialog_positive_button), null);
                                            openDialog(dialog);
                                        }
                                    }), mEmail.getText().toString(), Constants.ayla_app_id(), Constants.ayla_app_secret(), params);
                    // Marks the item handled only after the request has been sent.
                    result = true;
                }
                break;

            default:
                // Any other item goes to the superclass.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
