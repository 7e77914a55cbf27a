/*
 * Shows the account registration form, checks its fields and sends them to the sign-up call
 * AylaUser.signUp. Views are looked up again in initViews on every onResume, so the EditText and
 * Spinner fields hold nothing until the fragment has resumed. The submit menu item is the only
 * path to a request: it hides the keyboard, then submitForm runs validateForm, and only a valid
 * form is turned into a parameter map by buildFormData and handed to updateModel. updateModel
 * shows a loading indicator and chains success and error runnables; success opens a dialog whose
 * button moves on to ConfirmFragment, error opens a dialog with a chosen message.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitenia.aaml.AylaUser;

import java.util.HashMap;
import java.util.Map;

public class RegisterFragment extends CustomFragment {

    /**
     * Assigned in initViews on each resume and null before the first one; validateForm,
     * buildFormData and the submit handler read these fields directly, so they need the fragment
     * to have resumed.
     */
    public EditText email;
    public EditText password;
    public EditText confirmPassword;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhone;
    private EditText mStreet;
    private EditText mCity;
    private EditText mStateProvince;
    private EditText mPostal;
    /**
     * Item 0 of the country list is a placeholder prompt: the adapter disables it and validateForm
     * rejects it.
     */
    private Spinner mCountry;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the submit item never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OnyxApplication.trackView("Registration");
    }

    public void initViews(){
        // With no view yet, nothing is looked up and the fields keep whatever they held before.
        if(getView() != null) {
            email = (EditText) getView().findViewById(R.id.register_email);
            password = (EditText) getView().findViewById(R.id.register_password);
            confirmPassword = (EditText) getView().findViewById(R.id.register_confirm_password);
            // The password fields take the email field's typeface so all three inputs use the same
            // font.
            password.setTypeface(email.getTypeface());
            confirmPassword.setTypeface(email.getTypeface());
            mFirstName = (EditText) getView().findViewById(R.id.first_name);
            mLastName = (EditText) getView().findViewById(R.id.last_name);
            mPhone = (EditText) getView().findViewById(R.id.phone);
            mStreet = (EditText) getView().findViewById(R.id.street);
            mCity = (EditText) getView().findViewById(R.id.city);
            mStateProvince = (EditText) getView().findViewById(R.id.state);
            mPostal = (EditText) getView().findViewById(R.id.postal);
            mCountry = (Spinner) getView().findViewById(R.id.country);
            // The country already picked is kept when the list is set again on a later resume.
            int country = mCountry.getSelectedItemPosition();
            // A new adapter over registration_countries is built on every resume; setting an
            // adapter puts the spinner back on its first item, which is why the earlier position
            // is read first and restored below.
            mCountry.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.registration_countries)) {
                @Override
                public boolean isEnabled(int position) {
                    // The placeholder at position 0 cannot be picked from the dropdown.
                    return position != 0;
                }

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View row = super.getDropDownView(position, convertView, parent);
                    // The placeholder row is also drawn disabled, so it looks different from the
                    // countries that can be picked.
                    row.setEnabled(position != 0);
                    return row;
                }
            });
            // Only a real country is restored; position 0 is where the new adapter already leaves
            // the spinner.
            if (country > 0) {
                mCountry.setSelection(country);
            }
            mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The shown text takes the hint colour while the placeholder is selected and
                    // the primary text colour otherwise, e.g. picking item 3 turns it from hint to
                    // primary.
                    int selected = parent.getSelectedItemPosition();
                    ((TextView) view).setTextColor(getResources().getColor(selected == 0 ? R.color.hint_color : R.color.brand_text_color_primary));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be an AppCompatActivity for this cast to succeed.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.register_actionbar_title);
        }
        // Views are looked up after the title is set, on every resume, so the fields are current
        // for the submit handler.
        initViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // submit_menu supplies menu_item_submit, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.submit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_item_submit:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before any validation or result dialog opens.
                imm.hideSoftInputFromWindow(email.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                submitForm();
                result = true;
                break;
            default:
                // Any other item goes to the superclass.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // validates the form and registers if it is valid
    public void submitForm() {
        // On failure validateForm has already opened its own dialog, so nothing more is done here.
        if(validateForm()){
            updateModel(buildFormData());
        }
    }

    public Map<String, String> buildFormData(){
        // Keys are the names the sign-up request receives; required fields are always put, even
        // though validateForm ran first.
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email.getText().toString());
        params.put("password", password.getText().toString());
        params.put("firstname", mFirstName.getText().toString());
        params.put("lastname", mLastName.getText().toString());
        // The selected item is the country's display string; validateForm has already rejected the
        // placeholder.
        params.put("country", (String)mCountry.getSelectedItem());
        // Optional fields are added only when not empty, so a blank phone leaves no "phone" key
        // rather than an empty value.
        if(!mPhone.getText().toString().isEmpty()){
            params.put("phone", mPhone.getText().toString());
        }
        if(!mStreet.getText().toString().isEmpty()){
            params.put("street", mStreet.getText().toString());
        }
        if(!mCity.getText().toString().isEmpty()){
            params.put("city", mCity.getText().toString());
        }
        if(!mStateProvince.getText().toString().isEmpty()){
            params.put("state", mStateProvince.getText().toString());
        }
        if(!mPostal.getText().toString().isEmpty()){
            params.put("zip", mPostal.getText().toString());
        }
        // Template id and subject from Constants travel with the sign-up data.
        params.put("emailTemplateId", Constants.ayla_email_template_id());
        params.put("emailSubject", Constants.ayla_email_subject());

        return params;
    }

    public void updateModel(Map<String, String> params){
        // Loading is shown before the request; the default runnable registered below calls
        // hideLoading.
        showLoading();
        // Each runnable is chained onto one AylaHandler built with this fragment; the app id and
        // secret come from Constants.
        AylaUser.signUp(new AylaHandler(this)
                        .setOnDefault(new AylaRunnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        })
                        .setOnSuccess(new AylaRunnable(this) {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.registration_successful_title));
                                builder.setMessage(getString(R.string.registration_successful_message));
                                builder.setPositiveButton(getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ConfirmFragment is opened only while an activity is
                                        // still attached, since getActivity returns null after the
                                        // fragment is detached.
                                        OnyxActivity activity = (OnyxActivity) getActivity();
                                        if (activity != null) {
                                            openFragment(new ConfirmFragment(), "confirm", false);
                                        }
                                    }
                                });
                                openDialog(builder);
                            }
                        })
                        .setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                // The reply message's obj is read as error text and its arg1 as a
                                // numeric code.
                                String errorType = (String) getMessage().obj;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // A code of 1110 or text containing "currently unreachable" shows
                                // AylaErrors entry 15; any other error shows getFirstError for the
                                // activity. A null obj skips the text test.
                                if(getMessage().arg1 == 1110 || (errorType != null && errorType.contains("currently unreachable"))){
                                    builder.setMessage(AylaErrors.getError(15));
                                } else {
                                    builder.setMessage(getFirstError(getActivity()));
                                }
                                // A null listener means the button only closes the dialog.
                                builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                                openDialog(builder);
                            }
                        }),
                params, Constants.ayla_app_id(), Constants.ayla_app_secret());
    }

    public boolean validateForm(){
        // Checks run in a fixed order and stop at the first failure, so at most one dialog opens
        // per submit and valid stays false unless the final branch is reached.
        boolean valid = false;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setPositiveButton(getString(R.string.dialog_positive_button), null);

        if(email.getText().toString().isEmpty()){
            dialog.setMessage(getString(R.string.error_email_required));
            openDialog(dialog);
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
            dialog.setMessage(getString(R.string.register_invalid_email));
            openDialog(dialog);
        } else if(password.getText().length() < 8 || password.getText().length() > 128
                || !password.getText().toString().matches(".*[a-z].*")
                || !password.getText().toString().matches(".*[A-Z].*")
                || !password.getText().toString().matches(".*[0-9].*")){
            dialog.setMessage(getString(R.string.error_password_length));
            openDialog(dialog);
        } else if (!confirmPassword.getText().toString().equals(password.getText().toString())){
            dialog.setMessage(getString(R.string.passwords_do_not_match));
            confirmPassword.setText("");
            openDialog(dialog);
        } else if (mFirstName.getText().toString().isEmpty()){
            dialog.setMessage(getString(R.string.error_first_name_required));
            openDialog(dialog);
        } else if (mLastName.getText().toString().isEmpty()){
            dialog.setMessage(getString(R.string.error_last_name_required));
            openDialog(dialog);
        } else if (mCountry.getSelectedItemPosition() == 0){
            dialog.setMessage(getString(R.string.error_country_required));
            openDialog(dialog);
        } else if (!mPhone.getText().toString().isEmpty() && !android.util.Patterns.PHONE.matcher(mPhone.getText().toString()).matches()){
            // phone isn't a required field, so only validate its format if entered
            dialog.setMessage(getString(R.string.error_invalid_phone));
            openDialog(dialog);
        } else {
            // Reached only when every check above has passed.
            valid = true;
        }

        return valid;
    }
}
