/*
 * Runs the login screen. It fills the email and password fields from rotation arguments or saved
 * preferences, and checks them when the login button is pressed. It then runs a reachability check
 * and asks UTModel to log in remotely, trying a local login instead when LAN mode is on. After a
 * successful login, openNext sets up a fresh device model and opens the device root on tablets, or
 * opens the device list on phones. The options menu opens registration, confirmation and password
 * screens or a demo device. A remember-me flag in the shared preferences can press the login
 * button automatically on resume, and a tap gesture on the root view switches the service type.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaSystemUtils;
import com.rensadex.Util.TapGestureRecognizer;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends CustomFragment {

	/**
	 * Each of these factory methods returns a new instance on every call. The menu handler and
	 * openNext use them, and as public instance methods they can be overridden to supply other
	 * screens.
	 */
	public Fragment getRegisterFragment() {
		return new RegisterFragment();
	}

	public Fragment getDeviceListFragment() {
		return new DeviceListFragment();
	}

	public Fragment getDeviceRootFragment() {
		return new DeviceRootFragment();
	}

	/*
	* ======================
	* 	CALLBACK FUNCTIONS
	* ======================
	*
	*/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this flag, onCreateOptionsMenu and onOptionsItemSelected below are never called
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_fragment, container, false);
		// The service-switch gesture listener is attached to the whole inflated root view, not to
		// a single widget.
		addServiceChangeEasterEgg(view);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        OnyxApplication.trackView("Login");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Save bundle
		Bundle args = new Bundle();
		// The typed values are read before the fragment is replaced. The new instance's onResume
		// sees a non-null email argument and restores both fields from it, ahead of any stored
		// credentials.
		args.putString("email", ((EditText) getView().findViewById(R.id.email)).getText().toString());
		args.putString("password", ((EditText) getView().findViewById(R.id.password)).getText().toString());

		// Transition to a new fragment (email login) so the UI can be reconstructed from scratch
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// A fresh instance inflates login_fragment again for the new configuration. The
		// replacement is not added to the back stack, so back does not return to the old instance.
		Fragment fragment = new LoginFragment();
		fragment.setArguments(args);
		ft.replace(R.id.fragment_container, fragment);
		ft.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Make sure we have no device in renderer
		UTModel.setModel(null);

		// Hide the loading view
		this.hideLoading();

		// Set the correct elements in the action bar
		ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// Turns off the custom action bar view and shows the plain app name as the title.
		if (bar != null) {
			bar.setDisplayShowCustomEnabled(false);
			bar.setTitle(R.string.app_name);
			bar.setDisplayShowTitleEnabled(true);
		}

		// Remove default background;
		getActivity().getWindow().setBackgroundDrawable(null);

		// Add listener to the LAN mode switch, if present in the layout
		SwitchCompat lanSwitch = (SwitchCompat) getView().findViewById(R.id.lan_mode_switch);
		if (lanSwitch != null) {
			lanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// This global flag is read later by both LoginListener error paths to decide
					// whether to try UTModel.loginLocally.
					UTModel.isLanModeEnabled = isChecked;
				}
			});
		}

		// Set version information by obtaining versionName from app manifest and showing it
		try {
			// Uses versionName from the package info with a leading v, so 2.1 is shown as v2.1.
			String versionNumber = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			((TextView) getView().findViewById(R.id.version)).setText("v" + versionNumber);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String username = "";
		String password = "";

		final EditText emailEditText = (EditText) getView().findViewById(R.id.email);
		final EditText passwordEditText = (EditText) getView().findViewById(R.id.password);

		// Password input types use a different default typeface in Android, so the email field's
		// typeface is copied to keep both fields looking the same.
		passwordEditText.setTypeface(emailEditText.getTypeface());

		// Uses the same preferences file that handleRememberMe reads for the remember-me flag and
		// the stored credentials.
		final SharedPreferences prefs = getActivity().getSharedPreferences("OnyxPreferences", Context.MODE_PRIVATE);

		// If restoring from a lost bundle
		if (getArguments() != null && getArguments().get("email") != null) {
			username = getArguments().getString("email", "");
			password = getArguments().getString("password", "");

			emailEditText.setText(username);
			passwordEditText.setText(password);
		} else if (prefs.contains("pref_username") && prefs.contains("pref_password")) { // Otherwise from shared pref
			username = prefs.getString("pref_username", "");
			password = prefs.getString("pref_password", "");

			emailEditText.setText(username);
			passwordEditText.setText(Util.decrypt(password, UTModel.SALT));
		}

		// Add click listener to login button
		getView().findViewById(R.id.login_button).setOnClickListener(new LoginListener());

        // Runs last because it may call performClick on the login button, which needs the listener
        // attached above and the fields already filled.
        handleRememberMe();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.login_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reachability is requested with a null handler before any menu action, so nothing here
		// waits on its outcome.
		UTModel.determineReachability(null);

		int id = item.getItemId();

		switch (id) {
			case R.id.login_menu_register_new_account:
				openFragment(getRegisterFragment(), "register", false);
				break;
			case R.id.login_menu_confirm_account:
				openFragment(new ConfirmFragment(), "confirm", false);
				break;
			case R.id.login_menu_resend_confirmation:
				openFragment(new ResendConfirmationFragment(), "resend_confirmation", false);
				break;
			case R.id.login_menu_forgot_password:
				openFragment(new ForgotPasswordFragment(), "forgot_password", false);
				break;
			case R.id.login_menu_demo:
                // The demo path needs no login. A UTTStatDemoModel is initialised with a locally
                // built device marked Online and set as the current model before the device root
                // opens.
                UTTStatModel model = getDemoModel();
                AylaDevice demoDevice = new AylaDevice();
                demoDevice.connectionStatus = "Online";
                demoDevice.productName = "Demo Thermostat";

                model.initWithDevice(demoDevice);

                UTModel.setModel(model);

                openFragment(getDeviceRootFragment(), "device_root", false);
                break;
		}

		// Returns true for every item, including unmatched ids, so the selection is treated as
		// consumed here.
		return true;
	}

	/*
	* =============================
	*  HANDLE REMEMBER ME FEATURE
	* =============================
	*
	* The remember me checkbox state is stored in the shared preferences.
	* If it is set and credentials are stored, login is performed
	* automatically.
	*/
    private void handleRememberMe() {
        final CheckBox rememberMeCheckbox = (CheckBox)getView().findViewById(R.id.remember_me);

        final SharedPreferences prefs =
        	getContext().getSharedPreferences(
        		"OnyxPreferences",
        		Context.MODE_PRIVATE
        	);

		// Defaults to false when the key was never written, so automatic login is off until the
		// checkbox is ticked once.
		final boolean rememberMe = prefs.getBoolean("pref_remember_me", false);

		rememberMeCheckbox.setChecked(rememberMe);

		// Dims the checkbox while the label is pressed and restores it on release or cancel.
		// Returning false leaves the event unconsumed, so the click listener below still gets the
		// tap.
		getView().findViewById(R.id.remember_me_label)
			.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();

					if (action == MotionEvent.ACTION_DOWN) {
						rememberMeCheckbox.setAlpha(0.5f);
					} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
						rememberMeCheckbox.setAlpha(1.0f);
					}

					return false;
				}
			});

        getView().findViewById(R.id.remember_me_label)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggle fires the checked-change listener below, so a tap on the label is
					// saved exactly like a tap on the box.
					rememberMeCheckbox.toggle();
				}
			});

        rememberMeCheckbox
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("pref_remember_me", isChecked);
					// apply writes asynchronously, and the saved flag is read again on the next
					// onResume.
					prefsEditor.apply();
				}
			});

        // Automatic login happens only when the flag is set and both stored strings are non-empty.
        // The click goes through LoginListener, so the usual field checks and reachability step
        // still run on the values filled in by onResume.
        if (rememberMe && !prefs.getString("pref_username", "").equals("") &&
        				  !prefs.getString("pref_password", "").equals(""))
        {
        	getView().findViewById(R.id.login_button).performClick();
        }
    }

    /*
	* =============================
	*     TRANSITION DEALERSHIP
	* =============================
	*
	* Different login behaviour can be expected based on if
	* a tablet or a smaller device is used
    */
	private void openNext() {
		// On a tablet, a new model is initialised with no device and set globally. The device root
		// then replaces the container with slide animations and is added to the back stack under
		// device_root. On a phone, the device list opens through the inherited openFragment.
		if (Util.isTablet(getActivity())) {
			UTTStatModel deviceModel = getModel();
			deviceModel.initWithDevice(null);

			UTModel.setModel(deviceModel);

			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
            ft.replace(R.id.fragment_container, getDeviceRootFragment(), "device_root");
			ft.addToBackStack("device_root");
			ft.commit();
		} else {
			openFragment(getDeviceListFragment(), "device_list", false);
		}
	}

	/*
	* =====================
	*     DEVICE MODEL
	* =====================
	*
	* Login fragment handles creation of device object for demonstration
	* purposes.
	*/
	public UTTStatModel getDemoModel() {
		// Each call builds a new model bound to the current activity; getModel below does the same
		// with the regular model type.
		return new UTTStatDemoModel(getActivity());
	}

	public UTTStatModel getModel() {
		return new UTTStatModel(getActivity());
	}

	// Repeated tapping toggles between Field and Development service
	public void addServiceChangeEasterEgg(View view) {
		// Once the recogniser reports enough taps, serviceType flips between 1 (toast says Field)
		// and 2 (toast says Development), and any value other than 1 goes to 1. The new value is
		// saved under PREF_SERVICE_TYPE, which OnyxApplication.onCreate reads back on the next
		// launch.
		view.setOnTouchListener(new TapGestureRecognizer() {
			@Override
			public void tapRequirementReached() {
				if (AylaSystemUtils.serviceType == 1) {
					AylaSystemUtils.serviceType = 2;
					Toast.makeText(getContext(), "Switched to Development service", Toast.LENGTH_SHORT).show();
				} else {
					AylaSystemUtils.serviceType = 1;
					Toast.makeText(getContext(), "Switched to Field service", Toast.LENGTH_SHORT).show();
				}

				SharedPreferences.Editor prefs = getActivity().getSharedPreferences(OnyxApplication.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
				prefs.putInt(OnyxApplication.PREF_SERVICE_TYPE, AylaSystemUtils.serviceType);
				prefs.apply();
			}
		});
	}

	/*
	* ===============
	*  TOUCH HANDLER
	* ===============
	*
	* Run when the login button is pressed. Validates inputs in the
	* login form and initiates the login action for remote or local
	* as applicable to the situation.
	*/
	private class LoginListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			final EditText emailEditText = (EditText) getView().findViewById(R.id.email);
			final EditText passwordEditText = (EditText) getView().findViewById(R.id.password);

			final String email = emailEditText.getText().toString();
			final String password = passwordEditText.getText().toString();

			// The button is disabled at once so a repeated tap cannot start a second login. It is
			// enabled again on validation failure, in loginHandler's default runnable and in the
			// reachability error runnable.
			view.setEnabled(false);

			LoginFragment.this.hideKeyboard();

			if (email.equals("") || password.equals("") || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.error_no_email_password);
				builder.setPositiveButton(R.string.dialog_positive_button, null);
				LoginFragment.this.openDialog(builder);
				view.setEnabled(true);
			} else {
				// Start to request login
				LoginFragment.this.showLoadingWithMessage(R.string.logging_in);

				// The handler is built first but only reaches UTModel.login after reachability
				// succeeds. Its default runnable hides the loading view and enables the button
				// again.
				final AylaHandler loginHandler = new AylaHandler(LoginFragment.this)
					.setOnDefault(new AylaRunnable() {
						@Override
						public void run() {
							LoginFragment.this.hideLoading();

							LoginFragment.this.getView().findViewById(R.id.login_button).setEnabled(true);
						}
					})
					.setOnSuccess(new AylaRunnable() {
						@Override
						public void run() {
							openNext();
						}
					})
					.setOnError(new AylaRunnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							// Checks run in this order. A 401 code or the server's
							// invalid-credentials text shows the bad-credentials message with no
							// local attempt. Otherwise, with LAN mode on, a local login is tried.
							// Without LAN mode, the connection codes, a server error body or the
							// unknown message are used.
							if (getMessage().arg1 == 401 || getJSON().contains("invalid email or password")) {
								builder.setMessage(R.string.error_invalid_email_password);
							} else if (UTModel.isLanModeEnabled) {
								if (UTModel.loginLocally(getActivity(), email, password)) {
									LoginFragment.this.openNext();
									// Returning here skips building the dialog, so a successful
									// local login shows no error.
									return;
								} else {
									builder.setMessage(R.string.error_service_unreachable);
								}
							} else {
								if (getMessage().arg1 == 1108
									|| getMessage().arg1 == 1105)
								{ // No connection
									builder.setMessage(R.string.error_not_internet);
								} else if (getJSON().startsWith("{\"error\":")) {
									try {
										JSONObject jsonObj = new JSONObject(getJSON());
										builder.setTitle(R.string.login_failed);
										builder.setMessage(jsonObj.getString("error"));
									} catch (JSONException e) {
										builder.setMessage(R.string.error_unknown);
									}
								} else {
									builder.setMessage(R.string.error_unknown);
								}
							}
							builder.setPositiveButton(R.string.dialog_positive_button, null);
							LoginFragment.this.openDialog(builder);
						}
					});

				// Check connectivity by reachability handler before starting login process
				AylaHandler reachabilityHandler = new AylaHandler(LoginFragment.this)
					.setOnSuccess(new AylaRunnable() {
						@Override
						public void run() {
							// Remote login is only started from this success path, and
							// loginHandler receives its outcome.
							UTModel.login(
								getActivity(),
								email,
								password,
								loginHandler
							);
						}
					})
					.setOnError(new AylaRunnable() {
						@Override
						public void run() {
							// loginHandler never runs on this path, so the loading view and the
							// button are reset here. With LAN mode on, the credentials go straight
							// to loginLocally.
							LoginFragment.this.hideLoading();

							LoginFragment.this.getView().findViewById(R.id.login_button).setEnabled(true);

							if (UTModel.isLanModeEnabled) {
								if (UTModel.loginLocally(getActivity(), email, password)) {
									LoginFragment.this.openNext();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage(R.string.error_unknown);
									builder.setPositiveButton(R.string.dialog_positive_button, null);
									LoginFragment.this.openDialog(builder);
								}
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(R.string.error_not_internet);
								builder.setPositiveButton(R.string.dialog_positive_button, null);
								LoginFragment.this.openDialog(builder);
							}
						}
					});

				// Starts the whole chain. The loading view stays visible until one of the handlers
				// above runs.
				UTModel.determineReachability(reachabilityHandler);
			}
		}
	}

}
