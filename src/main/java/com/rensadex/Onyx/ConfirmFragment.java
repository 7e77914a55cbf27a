/*
 * Lets the user enter an account confirmation token and submit it to the service from the action
 * bar's submit item. The token is checked locally for being present and at least 8 characters
 * long. It is then sent as confirmation_token through AylaUser.signUpConfirmation, with an
 * AylaHandler tied to this fragment, so responses are ignored once its view is gone. Every
 * response first hides the loading indicator. Success shows a dialog that pops the back stack, and
 * failure shows either an offline message or the first field error.
 */
package com.rensadex.Onyx;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mitenia.aaml.AylaUser;

import java.util.HashMap;

public class ConfirmFragment extends CustomFragment {
    private EditText mTokenEditText;
    /**
     * Token supplied through setToken; it reaches the field only on the next onResume, not at the
     * moment it is set.
     */
    private String mToken = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Starts a reachability check with a handler that has no fragment and no callbacks, so
        // nothing in this class reacts to its result.
        UTModel.determineReachability(new AylaHandler(null));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.confirm_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OnyxApplication.trackView("Confirm Token");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The field lookup below needs the inflated view.
        if (getView() == null) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.confirm_actionbar_title);
        }

        mTokenEditText = (EditText) getView().findViewById(R.id.confirm_token);

        // Overwrites the field only when its text differs, so a resume with the same token leaves
        // the field as it is.
        if (mToken != null && !mTokenEditText.getText().toString().equals(mToken)) {
            mTokenEditText.setText(mToken);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.submit_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Shows one dialog and returns false on the first failed check: empty input gets the
     * missing-token message, and 1 to 7 characters get the length message. A token of 8 or more
     * characters passes.
     */
    private boolean verifyToken() {
        if (mTokenEditText.getText().toString().isEmpty()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage(getString(R.string.no_token));
            alertBuilder.setPositiveButton(getString(R.string.dialog_positive_button), null);
            openDialog(alertBuilder);
            return false;
        }

        if (mTokenEditText.getText().toString().length() < 8) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage(getString(R.string.error_token_length));
            alertBuilder.setPositiveButton(getString(R.string.dialog_positive_button), null);
            openDialog(alertBuilder);
            return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_submit) {
            // Hides the keyboard whether or not the token then passes validation.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTokenEditText.getWindowToken(), 0);
            submitToken();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitToken() {
        if(verifyToken()) {
            showLoading();
            HashMap<String,String> params = new HashMap<>();
            params.put("confirmation_token", mTokenEditText.getText().toString());

            // The default callback runs before the success or error callback for each response, so
            // the loading indicator is hidden before either dialog opens.
            AylaUser.signUpConfirmation(new AylaHandler(this)
                    .setOnDefault(new AylaRunnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    })
                    .setOnSuccess(new AylaRunnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.confirm_successful));
                            builder.setPositiveButton(
                                    getString(R.string.dialog_positive_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // popBackTo(null) is called only when the user
                                            // confirms the success dialog.
                                            popBackTo(null);
                                        }
                                    });
                            openDialog(builder);
                        }
                    })
                    .setOnError(new AylaRunnable() {
                        @Override
                        public void run() {
                            String error = (String) getMessage().obj;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            // Code 1110, or an obj text containing "currently unreachable", shows
                            // AylaErrors message 15, the offline notice. Anything else shows
                            // getFirstError, which parses the errors field of the response JSON.
                            if(getMessage().arg1 == 1110 || (error != null && error.contains("currently unreachable"))) {
                                builder.setMessage(AylaErrors.getError(15));
                            } else {
                                builder.setMessage(getFirstError(getActivity()));
                            }

                            builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                            openDialog(builder);
                        }
                    }), params);
        }
    }
}
