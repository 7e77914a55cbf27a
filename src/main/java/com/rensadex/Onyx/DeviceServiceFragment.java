/*
 * Shows the servicing dealer's name and formatted phone from the model, refreshing them on resume
 * and on each model update. Tapping the phone opens the dialer with the stored number, and
 * touching it dims it as press feedback. The edit menu item opens DeviceServiceEditFragment under
 * the tag device_service_edit.
 */
package com.rensadex.Onyx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Formatter;

public class DeviceServiceFragment extends DeviceFragmentAbstract {
	TextView mDealerName;
	TextView mDealerPhone;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_service_fragment, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getView() != null) {

			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.device_service_actionbar_title);
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
			}

			mDealerName = (TextView) getView().findViewById(R.id.dealer_name);
			mDealerPhone = (TextView) getView().findViewById(R.id.dealer_phone);

			mDealerPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dialing is skipped when there is no phone property or its value is empty.
					// ACTION_DIAL only fills in the dialer; the user still places the call.
					if (getModel().dlrPhone != null && !getModel().dlrPhone.datapoint.sValue().isEmpty()) {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + getModel().dlrPhone.datapoint.sValue()));
						startActivity(intent);
					}
				}
			});

			mDealerPhone.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.setAlpha(.5f);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							v.setAlpha( 1f);
							break;
					}
					// Returning false leaves the event unconsumed, so the click listener above
					// still runs.
					return false;
				}
			});

			OnyxApplication.trackView("Servicing Dealer");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_menu, menu);

		updateMenuEditButtonAppearance(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void updateMenuEditButtonAppearance(Menu menu) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_edit) {
			openFragment(new DeviceServiceEditFragment(), "device_service_edit",
					false);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Passing null refreshes the views from the current model each time the screen returns,
		// including when the edit screen pops back.
		onModelUpdate(null);
	}

	@Override
	public void onModelUpdate(String action) {
		// Returns without touching the views if the model, either property or the phone value is
		// missing, so they keep whatever they showed before.
		if (getModel() == null || getModel().dlrName == null || getModel().dlrPhone == null
				|| getModel().dlrPhone.datapoint.sValue() == null) {
			return;
		}

		String name = getModel().dlrName.datapoint.sValue();
		String rawNumber = getModel().dlrPhone.datapoint.sValue();
		String sPhone = rawNumber.replaceAll("\\D", "");
		String fPhone;

		// Only 7 or 10 digits are shown: "555.123.4567" strips to "5551234567" and shows as "(555)
		// 123-4567", while a value like "12345" hides the phone view entirely.
		if (!sPhone.isEmpty() && (sPhone.length() == 7 || sPhone.length() == 10)) {
			Formatter formatter = new Formatter();
			if (sPhone.length() == 10) {
				formatter.format("(%s) %s-%s",
						sPhone.substring(0, 3),
						sPhone.substring(3, 6),
						sPhone.substring(6, 10));
			} else if (sPhone.length() == 7) {
				formatter.format("%s-%s",
						sPhone.substring(0, 3),
						sPhone.substring(3, 7));
			}
			fPhone = formatter.toString();
			mDealerPhone.setText(fPhone);
			mDealerPhone.setVisibility(View.VISIBLE);
		} else {
			mDealerPhone.setVisibility(View.GONE);
		}

		// A null or empty name falls back to the no_service_dealer text.
		if (name != null && !name.isEmpty()) {
			mDealerName.setText(name);
		} else {
			mDealerName.setText(getString(R.string.no_service_dealer));
		}
	}
}
