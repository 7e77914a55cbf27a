package com.rensadex.Onyx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;

/**
 * The {@code DeviceFragmentAbstract} class describes behavior for the device related fragments.
 * This includes updating views when the device model broadcasts updates or errors.
 */
public abstract class DeviceFragmentAbstract extends CustomFragment {

    /**
     * A new receiver is registered on each resume and unregistered on pause, so broadcasts reach
     * only a resumed fragment.
     */
    private BroadcastReceiver mBroadcastListener;

	private static class ModelUpdateBroadcastListener extends BroadcastReceiver {

        /**
         * Static, so it is shared by every device fragment. Only one error dialog is shown across
         * all of them until any device fragment resumes and clears the flag.
         */
        static boolean errorDialogShowed = false;
        /**
         * Weak, so a pending receiver does not keep a destroyed fragment alive.
         */
        WeakReference<DeviceFragmentAbstract> mFragment;

        ModelUpdateBroadcastListener(DeviceFragmentAbstract fragment) {
            mFragment = new WeakReference<>(fragment);
        }

		@Override
		public void onReceive(Context context, Intent intent) {

            // Check if fragment and view are valid, then check if we are polling. A fragment with a valid view and model can still not be polling
            DeviceFragmentAbstract fragment = mFragment.get();
            // Broadcasts are dropped when the fragment is gone, has no view or no model, or the
            // model is not polling.
            if (fragment != null && fragment.getView() != null && fragment.getModel() != null && fragment.getModel().isPolling()) {

                // If we encounter an error getting the device's properties, display a dialog warning the user of this
                if (intent.getAction().equals("ayla_device_model_error") && !errorDialogShowed) {
                    fragment.hideLoading();

                    // Display a dialog explaining what went wrong
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    builder.setMessage(R.string.error_unable_to_get_device_properties);
                    builder.setPositiveButton(R.string.dialog_positive_button, null);

                    // Set fields so that we don't display this dialog again until we come back from the device list page
                    errorDialogShowed = true;
                    // Stopping and clearing the shared model makes every later broadcast fail the
                    // check above, for all device fragments.
                    fragment.getModel().stop();
                    fragment.setModel(null);

                    AlertDialog dialog = mFragment.get().openDialog(builder);

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the dialog returns to the "device_list" back stack entry.
                            mFragment.get().popBackTo("device_list");
                        }
                    });
                } else {

                    // Every other action goes to onModelUpdate, including an error that arrives
                    // after the dialog was already shown.
                    fragment.onModelUpdate(intent.getAction());
                }
            }
		}
	}

    @Override
	public void onResume() {
		super.onResume();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ayla_device_model_error");
        intentFilter.addAction("ayla_device_model_updated");

        // Ensure our flag is set to false when this view resumes
        ModelUpdateBroadcastListener.errorDialogShowed = false;
        mBroadcastListener = new ModelUpdateBroadcastListener(this);

        localBroadcastManager.registerReceiver(mBroadcastListener, intentFilter);
	}

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(mBroadcastListener);
    }

    /**
     * Retrieves the currently enabled model
     * @return The currently enabled model, null if none available
     */
    public UTTStatModel getModel() {
        // The model is held by UTModel and shared by every device fragment.
        return UTModel.getModel();
    }

    /**
     * Sets the device model to use for the app
     * @param model The model to assign. Can be null or a valid model.
     */
    public void setModel(UTTStatModel model) {
        UTModel.setModel(model);
    }

	/**
	 * Triggered whenever the model updates. To be implemented by subclasses if
	 * desired.
	 * 
	 * @param action
	 *            The action dispatched from the model updater, or null
	 */
	public void onModelUpdate(String action) {
		// DeviceFanFragment and DeviceHomeFragment override this without calling super, so they
		// skip the role update.
		updatePresentationForUserRole();
	}
	
	/**
	 * Triggered whenever the view is brought into focus by the pager. The class
	 * can perform any actions here that need to be taken when the view is
	 * focused.
	 */
	void onViewPagerFocus() {
        // Override in subclass if needed
	}

	/**
	 * Updates the views on the fragment if the user role has changed.
	 */
	public void updatePresentationForUserRole() {
        // Override in subclass if needed
    }
}
