/*
 * Adds a five-field postal address for the device to the base device settings edit screen. Once
 * the view is set up, the address fields are looked up. The data load adds an address fetch to the
 * base promises and fills the fields from the combined result. When the base update hands back
 * null, the address is deleted or updated, and the screen then either leaves or shows an error
 * dialog. validateForm only accepts an address that is entirely blank or entirely filled in.
 */
package com.rensadex.OnyxCML.Controllers.DeviceSettingsEdit;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mitenia.aaml.AylaDeviceAddress;
import com.rensadex.Onyx.DeviceSettingsEditFragment;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;

public class UTCMLDeviceSettingsEditFragment extends DeviceSettingsEditFragment {
	/**
	 * These fields stay null until setupViewProperties finds a view, so onDataLoadSuccess,
	 * updateAddress, deleteAddress's caller and validateForm all depend on it having run first.
	 */
	public EditText street;
	public EditText city;
	public EditText state;
	public EditText postal;
	public EditText country;
	
	@Override
	public boolean isDemoModel() {
		// Demo mode is decided purely by the runtime type of the current model.
		return getModel() instanceof UTCMLTStatDemoModel;
	};
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		return inflator.inflate(R.layout.cml_device_settings_edit_fragment, container, false);
	}
	
	@Override
	public void setupViewProperties() {
		super.setupViewProperties();
		
		// With no view yet, the fields are left as they were rather than failing on findViewById.
		if(this.getView() != null) {
			this.street = (EditText) this.getView().findViewById(R.id.street);
			this.city = (EditText) this.getView().findViewById(R.id.city);
			this.state = (EditText) this.getView().findViewById(R.id.state);
			this.postal = (EditText) this.getView().findViewById(R.id.postal);
			this.country = (EditText) this.getView().findViewById(R.id.country);
			
			updateViewVisibility();
		}
	}
	
	public void updateViewVisibility() {
		
	}
	
	@Override
	public ArrayList<Promise> getDataLoadPromises() {
		ArrayList<Promise> promises = super.getDataLoadPromises();
		// The cast requires the model to be a UTCMLTStatModel. The address fetch is appended after
		// the base promises, so its result follows theirs.
		promises.add(((UTCMLTStatModel) this.getModel()).getAddressForDevice(this.getModel().device));
		return promises;
	};
	
	@Override
	public void onDataLoadSuccess(Object result) {
		super.onDataLoadSuccess(result);
		// The address is the result of the second data load promise
		AylaDeviceAddress address = (AylaDeviceAddress) ((Object[]) result)[1];

		// The address is shown as returned, and each field is copied into its matching box.
		this.street.setText(address.street);
		this.city.setText(address.city);
		this.state.setText(address.state);
		this.postal.setText(address.postalCode);
		this.country.setText(address.country);
	}
	
	public Promise updateAddress() {
		AylaDeviceAddress address = new AylaDeviceAddress();
		
		// Text is stored exactly as typed, untrimmed, even though the emptiness checks trim it.
		address.street = this.street.getText().toString();
		address.city = this.city.getText().toString();
		address.postalCode = this.postal.getText().toString();
		address.state = this.state.getText().toString();
		address.country = this.country.getText().toString();
		
		return((UTCMLTStatModel) this.getModel()).updateAddressForDevice(this.getModel().device, address);
	}
	
	public Promise deleteAddress() {
		return((UTCMLTStatModel) this.getModel()).deleteAddressForDevice(this.getModel().device);
	}
	
	@Override
	public void onUpdateModelComplete(String result) {
		// A non-null result goes to the base handler unchanged, and only null continues to the
		// address save.
		if (result != null) {
			super.onUpdateModelComplete(result);
		}
		else {
			// When validateForm has passed, the fields are all blank or all filled, so a blank
			// street alone means delete. For example, a street of "   " trims to empty and
			// triggers deleteAddress.
			Promise p = isEmpty(this.street) ? deleteAddress() : updateAddress();
			p.then(new Promise.Runnable() {
					   @Override
					   public Object run(Object d) {
						   // On success, loading is hidden before this screen is popped off the
						   // back stack.
						   hideLoading();
						   getActivity().getSupportFragmentManager().popBackStack();

						   return null;
					   }
				   })
				    .fail(new Promise.Runnable() {
					    @Override
					    public Object run(Object d) {
						    // On failure, the user stays on this screen with the fields intact and
						    // sees an error dialog.
						    hideLoading();

						    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						    builder.setMessage(R.string.error_updating_device_location);
						    builder.setPositiveButton(R.string.dialog_positive_button, null);
						    openDialog(builder);

						    return null;
					    }
				    })
				    .exec(this);
		}
	}
	
	@Override
	public boolean validateForm() {
		if (super.validateForm() == false) {
			return false;
		}
		
		// The address must be either completely blank or completely filled in
		boolean isEmpty = isEmpty(this.street) && isEmpty(this.city) && isEmpty(this.state) && isEmpty(this.postal) && isEmpty(this.country);
		// Example: street "1 Main St" with the other four fields blank is neither empty nor
		// complete, so the error dialog opens and false is returned.
		boolean isComplete = !isEmpty(this.street) && !isEmpty(this.city) && !isEmpty(this.state) && !isEmpty(this.postal) && !isEmpty(this.country);
		
		if (isEmpty || isComplete) {
			return true;
		}
		
		openDialogWithMessage(R.string.dialog_error_updating_address);
		
		return false;
	}
	
	private boolean isEmpty(EditText editText) {
		// Whitespace-only text counts as empty because it is trimmed first.
		return editText.getText().toString().trim().length() == 0;
	}
}
