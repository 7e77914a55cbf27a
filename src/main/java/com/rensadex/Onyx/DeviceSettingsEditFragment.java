/*
 * Lets the user rename a device and turn its push, email and SMS notifications on or off, then
 * saves the changes through the model. When the activity is created, the fragment binds its views
 * and calls loadData. loadData fetches the device triggers as a Promise, blocks interaction until
 * the fetch settles, and then fills the form from the model's fault and system-event trigger
 * pairs. Tapping Done validates the form and calls updateModel. updateModel sends a name update
 * and, once the property triggers update succeeds, six application-trigger updates. Each callback
 * sets a flag on one shared checker, and only when all seven flags are set does
 * onUpdateModelComplete either show the last error or pop the back stack.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceSettingsEditFragment extends DeviceFragmentAbstract {

    /**
     * These view fields are bound by setupViewProperties from onActivityCreated and stay null
     * until then. The load, save and validation methods all read them without a null check.
     */
    public EditText nameEdit;
    public EditText phoneEdit;
    public EditText emailEdit;
    public SwitchCompat phoneSwitch;
    public SwitchCompat emailSwitch;
    public SwitchCompat pushSwitch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes. onActivityCreated still runs again
        // with the new view, so the fields are rebound and the data is reloaded each time.
        setRetainInstance(true);
        // Without this call onCreateOptionsMenu is never invoked and the Done item never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_settings_edit_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done_menu, menu);
        // Done is enabled from the start. Input is checked only when it is tapped, in
        // validateForm, rather than by greying out the item.
        showDoneEnabled(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * This assumes the menu already holds menu_item_done. findItem returns null for an item that
     * is absent, and calling setEnabled on that null would throw.
     */
    public void showDoneEnabled(Menu menu) {
        menu.findItem(R.id.menu_item_done).setEnabled(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (ab != null) {
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.device_settings_actionbar_title);
        }

        // The views must be bound before loadData, because its success path writes straight into
        // the switches and edit fields.
        setupViewProperties();
        OnyxApplication.trackView("Device Settings");
        loadData();
    }

    public void setupViewProperties() {
        if (getView() != null) {
            emailSwitch = (SwitchCompat) getView().findViewById(R.id.email_notification_switch);
            pushSwitch = (SwitchCompat) getView().findViewById(R.id.push_notification_switch);
            phoneSwitch = (SwitchCompat) getView().findViewById(R.id.sms_notification_switch);
            nameEdit = (EditText) getView().findViewById(R.id.item_text);
            phoneEdit = (EditText) getView().findViewById(R.id.settings_edit_phone);
            // This only narrows the keyboard to digits. validateForm still checks the text against
            // Patterns.PHONE before saving.
            phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            emailEdit = (EditText) getView().findViewById(R.id.settings_edit_email);
            // Set Listeners
            emailSwitch.setOnCheckedChangeListener(new EmailSwitchListener());
            phoneSwitch.setOnCheckedChangeListener(new PhoneSwitchListener());
        }
    }

    /**
     * The list is handed to Promise.all in loadData. With getTriggers as its only entry, the whole
     * load succeeds or fails with that one request.
     */
    public ArrayList<Promise> getDataLoadPromises() {
        ArrayList<Promise> promises = new ArrayList<>();
        promises.add(getTriggers());
        return promises;
    }

    /**
     * Wraps the model's callback-style getDeviceTriggers in a Promise. A success resolves with
     * true, and an error rejects with the handler's getMessage() text. The handler is built with
     * the main looper, which puts its callbacks on the UI thread that later touches the views.
     */
    public Promise getTriggers() {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                DeviceSettingsEditFragment.this.getModel().getDeviceTriggers(new AylaHandler(DeviceSettingsEditFragment.this, Looper.getMainLooper()).setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        resolve(true);
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        reject(getMessage());
                    }
                }));
            }
        });
    }

    /**
     * The result argument is ignored; the form is filled from the triggers the model stored during
     * getTriggers. A channel counts as on only when both its fault and its sys-event trigger
     * exist. For example, a fault email trigger with a null sys-event email trigger leaves the
     * email switch off and clears the address.
     */
    public void onDataLoadSuccess(Object result) {
        // Set the edittext to the current name
        nameEdit.setText(getModel().device.productName);
        // Push
        if (getModel().faultPushAppTrigger == null || getModel().sysEventPushAppTrigger == null) {
            // Push has no text field. Its token is read only at save time, from
            // GcmPushNotification.registrationId.
            pushSwitch.setChecked(false);
        } else {
            pushSwitch.setChecked(true);
        }
        // Email
        if (getModel().faultEmailAppTrigger != null && getModel().sysEventEmailAppTrigger != null) {
            enableEmail();
            // The address shown comes from the fault trigger alone; the sys-event trigger's
            // address is not read.
            emailEdit.setText(getModel().faultEmailAppTrigger.emailAddress);
        } else {
            disableEmail();
            emailEdit.setText("");
        }
        // Phone
        if (getModel().faultSmsAppTrigger != null && getModel().sysEventSmsAppTrigger != null) {
            enablePhone();
            phoneEdit.setText(getModel().faultSmsAppTrigger.phoneNumber);
        } else {
            disablePhone();
            phoneEdit.setText("");
        }
    }

    /**
     * These four helpers keep a switch and its field in step. When setChecked changes the state,
     * it also fires the matching switch listener, which sets the same enabled value again.
     */
    public void enablePhone() {
        phoneSwitch.setChecked(true);
        phoneEdit.setEnabled(true);
    }

    public void disablePhone() {
        phoneSwitch.setChecked(false);
        phoneEdit.setEnabled(false);
    }

    public void enableEmail() {
        emailSwitch.setChecked(true);
        emailEdit.setEnabled(true);
    }

    public void disableEmail() {
        emailSwitch.setChecked(false);
        emailEdit.setEnabled(false);
    }

    /**
     * Runs when the trigger promise is rejected. By then loadData has already hidden the spinner
     * and re-enabled interaction, so the form stays usable with whatever it held.
     */
    public void onDataLoadError() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getString(R.string.error_loading_device_settings));
        dialog.setPositiveButton(R.string.dialog_positive_button, null);
        openDialog(dialog);
    }

    /**
     * Nothing happens when there is no model: no spinner is shown and the form stays empty. Both
     * the success and failure branches hide the spinner and restore interaction before they hand
     * off to the result handlers.
     */
    private void loadData() {
        if (getModel() != null) {
            showLoading();
            setAllowInteraction(false);

            Promise.all(getDataLoadPromises()).then(new Promise.Runnable() {
                public Object run(Object result) {
                    hideLoading();
                    setAllowInteraction(true);
                    onDataLoadSuccess(result);
                    return null;
                }
            }).fail(new Promise.Runnable() {
                public Object run(Object result) {
                    hideLoading();
                    setAllowInteraction(true);
                    DeviceSettingsEditFragment.this.onDataLoadError();
                    return null;
                }
            }).exec(this);
        }
    }

    /**
     * A demo model makes updateModel leave the screen without sending anything.
     */
    public boolean isDemoModel() {
        return getModel() instanceof UTTStatDemoModel;
    }

    /**
     * Each of the seven completion flags is set whether its request succeeds or fails. Completion
     * therefore fires once the last outstanding callback arrives, and error keeps the message of
     * whichever failure wrote it last.
     */
    private void updateModel() {
        if (isDemoModel()) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            showLoading();
            // A local class is used so the anonymous callbacks can change its fields through the
            // single final checker reference; captured local variables themselves cannot be
            // reassigned.
            class UpdateCompleteChecker {
                public boolean name = false;
                public boolean faultPush = false;
                public boolean faultEmail = false;
                public boolean faultSMS = false;
                public boolean sysEventPush = false;
                public boolean sysEventEmail = false;
                public boolean sysEventSMS = false;
                public String error = null;

                public void checkUpdateComplete() {
                    // Every flag must be true before completion runs. For example, with the name
                    // done and five of the six triggers answered, nothing happens until the sixth
                    // callback comes in.
                    if (name && faultPush && faultEmail && faultSMS && sysEventPush && sysEventEmail && sysEventSMS) {
                        onUpdateModelComplete(error);
                    }
                }
            }
            final UpdateCompleteChecker checker = new UpdateCompleteChecker();

            String name = nameEdit.getText().toString();

            // The name is sent only when it differs from the model's productName. An unchanged
            // name counts as done at once in the else branch.
            if (!name.equals(getModel().device.productName)) {
                // This returns before any request is sent. openDialogWithMessage hides the spinner
                // shown just above.
                if (name.isEmpty()) {
                    openDialogWithMessage(R.string.error_invalid_product_name);
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("productName", name);
                getModel().device.update(new AylaHandler(this)
                    .setOnSuccess(new AylaRunnable() {
                        @Override
                        public void run() {
                            checker.name = true;
                            // The local productName is updated only on success, so the next save
                            // compares against the name the server accepted.
                            getModel().device.productName = name;
                            checker.checkUpdateComplete();
                        }
                    })
                    .setOnError(new AylaRunnable() {
                        @Override
                        public void run() {
                            // The flag is set even on failure so that completion is not held back.
                            // The error text is what the final dialog will show.
                            checker.name = true;
                            checker.error = getString(R.string.error_update_name);
                            checker.checkUpdateComplete();
                        }
                    }), params);
            } else {
                checker.name = true;
            }

            // The six application-trigger updates are issued only after the property triggers
            // update succeeds. They are started one after another without waiting on each other,
            // so their callbacks can arrive in any order.
            getModel().updatePropertyTriggers(new AylaHandler(null)
                    .setOnSuccess(new AylaRunnable() {
                        @Override
                        public void run() {
                            // Passes null when the switch is off. The same value goes to both the
                            // fault and the sys-event email trigger.
                            String email = emailSwitch.isChecked() ? emailEdit.getText().toString() : null;
                            getModel().updateFaultEmailApplicationTriggers(email, new AylaHandler(null)
                                    .setOnSuccess(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.faultEmail = true;
                                            checker.checkUpdateComplete();
                                        }
                                    })
                                    .setOnError(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.faultEmail = true;
                                            checker.error = getString(R.string.error_update_email_notification);
                                            checker.checkUpdateComplete();
                                        }
                                    }));
                            getModel().updateSysEventEmailApplicationTriggers(email, new AylaHandler(null)
                                    .setOnSuccess(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.sysEventEmail = true;
                                            checker.checkUpdateComplete();
                                        }
                                    })
                                    .setOnError(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.sysEventEmail = true;
                                            checker.error = getString(R.string.error_update_email_notification);
                                            checker.checkUpdateComplete();
                                        }
                                    }));
                            // Push uses the current GCM registration id when the switch is on, and
                            // null when it is off.
                            String token = pushSwitch.isChecked() ? GcmPushNotification.registrationId : null;
                            getModel().updateFaultPushApplicationTriggers(token, new AylaHandler(null)
                                    .setOnSuccess(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.faultPush = true;
                                            checker.checkUpdateComplete();
                                        }
                                    })
                                    .setOnError(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.faultPush = true;
                                            checker.error = getString(R.string.error_update_push_notification);
                                            checker.checkUpdateComplete();
                                        }
                                    }));
                            getModel().updateSysEventPushApplicationTriggers(token, new AylaHandler(null)
                                    .setOnSuccess(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.sysEventPush = true;
                                            checker.checkUpdateComplete();
                                        }
                                    })
                                    .setOnError(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.sysEventPush = true;
                                            checker.error = getString(R.string.error_update_push_notification);
                                            checker.checkUpdateComplete();
                                        }
                                    }));
                            // The number is sent as typed, after validateForm has matched it
                            // against Patterns.PHONE whenever this switch is on.
                            String num = phoneSwitch.isChecked() ? phoneEdit.getText().toString() : null;
                            getModel().updateFaultSmsApplicationTriggers(num, new AylaHandler(null)
                                    .setOnSuccess(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.faultSMS = true;
                                            checker.checkUpdateComplete();
                                        }
                                    })
                                    .setOnError(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.faultSMS = true;
                                            checker.error = getString(R.string.error_update_sms_notification);
                                            checker.checkUpdateComplete();
                                        }
                                    }));
                            getModel().updateSysEventSmsApplicationTriggers(num, new AylaHandler(null)
                                    .setOnSuccess(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.sysEventSMS = true;
                                            checker.checkUpdateComplete();
                                        }
                                    })
                                    .setOnError(new AylaRunnable() {
                                        @Override
                                        public void run() {
                                            checker.sysEventSMS = true;
                                            checker.error = getString(R.string.error_update_sms_notification);
                                            checker.checkUpdateComplete();
                                        }
                                    }));
                        }
                    })
                    .setOnError(new AylaRunnable() {
                        @Override
                        public void run() {
                            // When the property triggers update fails, all six trigger flags are
                            // set at once. Completion then waits only on the name update.
                            checker.faultPush = true;
                            checker.faultEmail = true;
                            checker.faultSMS = true;
                            checker.sysEventPush = true;
                            checker.sysEventEmail = true;
                            checker.sysEventSMS = true;
                            checker.error = getString(R.string.error_update_notification);
                            checker.checkUpdateComplete();
                        }
                    }));
        }
    }

    /**
     * The checker calls this method once all of its flags are set. With an error, a dialog is
     * shown and the screen stays open for another try. With null, the fragment leaves via
     * popBackStack.
     */
    public void onUpdateModelComplete(String error) {
        hideLoading();

        if (error != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(error);
            dialog.setPositiveButton(R.string.dialog_positive_button, null);
            openDialog(dialog);
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * The spinner is hidden first because this method can be reached from updateModel after
     * showLoading has already run.
     */
    public void openDialogWithMessage(int resId) {
        hideLoading();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_alert_title);
        dialog.setMessage(resId);
        dialog.setPositiveButton(R.string.dialog_positive_button, null);
        openDialog(dialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_done:
                // validateForm shows its own dialog when a check fails, so nothing else is needed
                // here when it returns false.
                if (validateForm()) {
                    hideKeyboard();
                    updateModel();
                }
        }
        return false;
    }

    /**
     * The checks run in order: name, then phone, then email. The first one that fails shows its
     * dialog and returns false. Phone and email are checked only while their switch is on, so text
     * such as "abc" in a switched-off phone field still passes.
     */
    public boolean validateForm() {
        if (nameEdit.getText().toString().isEmpty()) {
            openDialogWithMessage(R.string.error_invalid_device_name);
            return false;

        } else if (phoneSwitch.isChecked() &&
                !Patterns.PHONE.matcher(phoneEdit.getText().toString()).matches()) {
            openDialogWithMessage(R.string.error_invalid_phone);

            return false;
        } else if (emailSwitch.isChecked() &&
                !Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches()) {
            openDialogWithMessage(R.string.error_invalid_email);

            return false;
        } else {
            return true;
        }
    }

    /**
     * This listener and the phone listener below keep each field editable only while its switch is
     * on, whether the switch is toggled by the user or set in code.
     */
    public class EmailSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            emailEdit.setEnabled(isChecked);
        }
    }

    public class PhoneSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            phoneEdit.setEnabled(isChecked);
        }
    }
}
