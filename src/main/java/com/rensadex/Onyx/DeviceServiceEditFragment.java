/*
 * Lets the user edit the servicing dealer's name and phone, prefilled from the model's dlrName and
 * dlrPhone properties. When the menu is created, the Done item is disabled if the phone is not
 * acceptable, and any edit to the phone enables it again; the real check runs when Done is tapped.
 * A valid entry is written back through the model as two new datapoints, with the phone
 * reformatted. On success the back stack is popped to a screen chosen by showRootView, which a
 * subclass can replace.
 */
package com.rensadex.Onyx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;

import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

public class DeviceServiceEditFragment extends DeviceFragmentAbstract {
	EditText mDealerName;
	EditText mDealerPhone;
	/**
	 * Null until the options menu is created, which is why the phone watcher checks for null
	 * before enabling it.
	 */
	MenuItem mDone;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_service_edit_fragment, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getView() == null) {
			return;
		}

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.device_service_edit_actionbar_title);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}

		SharedPreferences.Editor prefs;
		prefs = getActivity().getSharedPreferences("com.zendara.TotalineEZ3",
				Activity.MODE_PRIVATE).edit();
		// Opening this screen clears the preference stored under the device's dsn in that
		// preferences file.
		prefs.remove(getModel().device.dsn);
		prefs.apply();

		mDealerName = (EditText) getView().findViewById(R.id.dealer_edit_name);
		mDealerPhone = (EditText) getView().findViewById(R.id.dealer_edit_phone);

		// Each field is prefilled when its property has a value.
		if (getModel().dlrName != null && getModel().dlrName.datapoint.sValue() != null) {
			mDealerName.setText(getModel().dlrName.datapoint.sValue());
		}
		if (getModel().dlrPhone != null && getModel().dlrPhone.datapoint.sValue() != null) {
			mDealerPhone.setText(getModel().dlrPhone.datapoint.sValue());
		}

		// Editing the phone enables Done again; the number is checked when Done is tapped.
		mDealerPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mDone != null) {
					mDone.setEnabled(true);
				}
			}
		});

		OnyxApplication.trackView("Edit Servicing Dealer");
	}

	@Override
	public void onModelUpdate(String action) {
		super.onModelUpdate(action);

		// Any model update hides the spinner and re-enables interaction, whatever the action.
		hideLoading();
		setAllowInteraction(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.done_menu, menu);

		mDone = menu.findItem(R.id.menu_item_done);

		if (!isPhoneValid()) {
			mDone.setEnabled(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_done) {
			hideKeyboard();

			// Done stays tappable after an edit even when the number is bad. This check decides
			// between saving and showing an error dialog.
			if (isPhoneValid()) {
				createDatapoints();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.error_invalid_phone));
				builder.setPositiveButton(R.string.dialog_positive_button, null);
				openDialog(builder);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// region Helper Methods ///////////////////////////////////////////////////
	private boolean isPhoneValid() {
		final String dealerPhone = mDealerPhone.getText().toString();
		final String sanitizedPhone = getSanitizedPhone();

		// An empty field is accepted; otherwise exactly ten digits must remain after stripping.
		// "(555) 123-4567" strips to 10 digits and passes, while "555-1234" leaves 7 and fails.
		return dealerPhone.length() == 0 || sanitizedPhone.length() == 10;
	}

	private String getSanitizedPhone() {
		// \D matches any non-digit, so spaces, dashes, dots and parentheses are all removed.
		return mDealerPhone.getText().toString().replaceAll("\\D", "");
	}

	/**
	 * Ten digits become "(555) 123-4567" and seven become "555-1234". Any other length, including
	 * an empty string, leaves the formatter empty and returns "".
	 */
	private String formatPhone(String sanitizedPhone) {
		Formatter formatter = new Formatter();
		if (sanitizedPhone.length() == 10) {
			formatter.format("(%s) %s-%s",
					sanitizedPhone.substring(0, 3),
					sanitizedPhone.substring(3, 6),
					sanitizedPhone.substring(6, 10));
		} else if (sanitizedPhone.length() == 7) {
			formatter.format("%s-%s",
					sanitizedPhone.substring(0, 3),
					sanitizedPhone.substring(3, 7));
		}
		return formatter.toString();
	}

	private void createDatapoints() {
		// Show loading
		showLoading();


		// Create the new datapoint for dealer's contact name and phone
		AylaDatapoint nameDatapoint = new AylaDatapoint();
		AylaDatapoint phoneDatapoint = new AylaDatapoint();

		nameDatapoint.sValue(mDealerName.getText().toString());
		phoneDatapoint.sValue(formatPhone(getSanitizedPhone()));


		// Both lists are built name first and phone second, so each datapoint sits at the same
		// index as the property it sets.
		List<AylaDatapoint> dataPoints =
				Arrays.asList(nameDatapoint, phoneDatapoint);
		List<AylaProperty> properties =
				Arrays.asList(getModel().dlrName, getModel().dlrPhone);


		// The spinner is cleared by the default runnable. Only success leaves the screen; an error
		// keeps the entered text and shows a dialog.
		getModel().setProperties(properties, dataPoints,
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
								showRootView();
							}
						}).setOnError(new AylaRunnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder =
										new AlertDialog.Builder(getActivity());
								builder.setMessage(R.string.error_unknown);
								builder.setNeutralButton(R.string.dialog_positive_button, null);
								openDialog(builder);
							}
						}));
	}
	// endregion

	protected void showRootView() {
		// During device registration the pop target depends on the screen type: device_root on
		// tablets, device_list on phones. Otherwise it returns to the device_service screen.
		if (getArguments() != null &&
				getArguments().getBoolean("registering_device", false)) {
			if (Util.isTablet(getActivity())) {
				popBackTo("device_root");
			} else {
				popBackTo("device_list");
			}
		} else {
			popBackTo("device_service");
		}
	}
}
