/*
 * Walks a new device through Wi-Fi setup: scan for new devices, join one, list the networks it can
 * see, send it the chosen network's credentials, wait for it to reach the service, register it,
 * then build and check its property model. Most steps are asynchronous AylaSetup, AylaDevice or
 * UTTStatModel calls, and each success callback starts the next step, so the order is fixed: host
 * scan, refreshConnection, scan, connectNewDeviceToService, confirmNewDeviceToServiceConnection,
 * checkRegistrationAvailable, then setupNewDeviceModel through confirmNewDeviceProperties. The
 * steps share state through static AylaSetup fields (newDevice, lanSsid, lanPassword,
 * lanSecurityType), the fragment's mCurrentDevice and mModel, and one mRetries counter that
 * several retrying stages reuse. onPause sets mIsExiting so the guarded steps stop the chain, and
 * CustomDialog feeds button presses back into the chain through a numeric tag.
 */
package com.rensadex.Onyx;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaHostScanResults;
import com.mitenia.aaml.AylaLanMode;
import com.mitenia.aaml.AylaModule;
import com.mitenia.aaml.AylaModuleScanResults;
import com.mitenia.aaml.MiteNia;
import com.mitenia.aaml.AylaSetup;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaWiFiStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;

/**
 * The fragment also acts as its own LocationListener, so a location fix can be sent to the device
 * as call parameters when it joins a network.
 */
public class DeviceSetupWifiListFragment
    extends CustomFragment
    implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Static, so the value is shared by every instance of this fragment. It keeps a repeated
     * success or error callback from refreshConnection from starting the network scan twice.
     * onResume clears it.
     */
    public static boolean mIsNewDeviceSet = false;
    private int mRetries = 0;
    /**
     * Six retries per stage, so a stage gets at most seven attempts: the first try plus six while
     * mRetries climbs from 0 to 6.
     */
    private int mMaxRetries = 1 * 6;
    /**
     * Counts how many times confirmNewDeviceProperties has fallen back to refreshNewDevice. Only
     * the retry button of a tag-1000 dialog resets it.
     */
    private int mConfirmNewDeviceRetries = 0;
    private int mMaxConfirmNewDeviceRetries = 3;
    /**
     * Set in onPause and cleared in onResume. refreshConnection, scan, connectNewDeviceToService,
     * confirmNewDeviceToServiceConnection, checkRegistrationAvailable and registerNewDevice check
     * it first and return at once if it is set.
     */
    private boolean mIsExiting = false;

    /**
     * The module returned by connectToNewDevice. Its dsn is the key for finding the device after
     * registration, so it must be set before handleRegistrationComplete or setupNewDeviceModel
     * run.
     */
    private AylaModule mCurrentDevice;
    /**
     * Built in setupNewDeviceModel. cacheNewDeviceProperties, refreshNewDevice and
     * confirmNewDeviceProperties all run against it, and tags 100 and 2000 in CustomDialog publish
     * it.
     */
    private UTTStatModel mModel;

    private LocationManager locationManager;
    private Location location;

    private ListView mListView;

    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    private String provider = null;
    /**
     * Start at 0.0, and that is the value sent to connectNewDeviceService when onResume finds no
     * last known fix.
     */
    private Double longitude = 0.0;
    private Double latitude = 0.0;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location request.
     */
    private static final int REQUEST_LOCATION = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.list_container, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OnyxApplication.trackView("Device WiFi Setup");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prevent from sleep mode
        if (getView() != null) {
            // The screen is kept on only while the fragment is resumed, because setup can run
            // through several long waits. onPause clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Both flags are reset so a fragment coming back from onPause can start the whole
            // chain again.
            mIsNewDeviceSet = false;
            mIsExiting = false;
            setTitle(R.string.device_setup_actionbar_title);
            mListView = (ListView) getView().findViewById(R.id.list_view);

            //  Check if permissions are given
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Reached only when neither fine nor coarse location is granted. The host scan
                // then starts from onRequestPermissionsResult, and in that case no last known
                // location is read.
                requestScanPermissions();
            } else {
                locationManager = (LocationManager)this.getActivity().getSystemService(getActivity().LOCATION_SERVICE);
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // A last known fix is only looked up when at least one of the GPS or network
                // providers is on. Otherwise latitude and longitude keep their earlier values.
                if (gps_enabled || network_enabled) {

                    Criteria criteria = new Criteria();
                    provider = locationManager.getBestProvider(criteria, false);
                    // getBestProvider gets enabledOnly set to false, so it can name a disabled
                    // provider. getLastKnownLocation may then return null, which the next line
                    // handles.
                    location = locationManager.getLastKnownLocation(provider);
                    if (location != null)
                        onLocationChanged(location);
                }
                // The host scan starts whether or not a location was found, so setup never waits
                // for a fix.
                returnHostScanForNewDevices();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideLoading();
        // Leaving the screen ends the setup session. Setting mIsExiting then makes any callback
        // still in flight stop at its next guarded step.
        AylaSetup.exit();
        mIsExiting = true;
    }

    private void setTitle(int resId) {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    public void requestScanPermissions() {
        // Asks for both permissions in one prompt. The result comes back with REQUEST_LOCATION.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // Only the first grant result is checked, which is the fine-location entry in the
                // array sent by requestScanPermissions. If it was denied, nothing starts and the
                // loading state is left as it was.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    returnHostScanForNewDevices();
                }
                break;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // onResume calls this directly with the last known fix. The coordinates are later put into
        // the call parameters of connectNewDeviceToService.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    private void returnHostScanForNewDevices() {
        // Starts the chain. The JSON on success is an array of host scan results, and how many
        // entries it has decides whether the user has to pick one.
        showLoadingWithMessage(R.string.device_setup_message_searching_for_devices);
        AylaSetup.returnHostScanForNewDevices(new AylaHandler(this)
            .setOnSuccess(new AylaRunnable() {
                @Override
                public void run() {
                    hideLoading();
                    final AylaHostScanResults[] scanResults =
                        AylaSystemUtils.gson.fromJson(getJSON(), AylaHostScanResults[].class);

                    // With one result the device is joined right away. With none, a dialog is
                    // shown, and closing it pops back to device_setup. With two or more, a list is
                    // shown and the tapped row is joined.
                    switch (scanResults.length) {
                        case 1:
                            //
                            // only a single result found, connect
                            //
                            AylaSetup.newDevice.hostScanResults = scanResults[0];
                            // refreshConnection reads the chosen entry from
                            // AylaSetup.newDevice.hostScanResults, so that field has to be
                            // assigned first.
                            refreshConnection();
                            break;

                        case 0:
                            //
                            // no devices found
                            //
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(R.string.device_setup_no_thermostats_found);
                            builder.setPositiveButton(R.string.dialog_positive_button, null);
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    popBackTo("device_setup");
                                }
                            });

                            openDialog(builder);
                            break;

                        default:
                            //
                            // multiple devices found, pick one
                            //
                            setTitle(R.string.device_setup_select_thermostat);
                            // The same mListView later shows the access point list. scan() tells
                            // the two adapters apart with instanceof HostScanAdapter.
                            HostScanAdapter adapter = new HostScanAdapter(getActivity());
                            adapter.setData(new ArrayList<AylaHostScanResults>(Arrays.asList(scanResults)));
                            mListView.setAdapter(adapter);
                            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    ((SetClickEnabledInterface)parent.getAdapter()).setClickEnabled(false);

                                    // scanResults is final and captured by the listener, so
                                    // position indexes the same array the adapter was given.
                                    AylaSetup.newDevice.hostScanResults = scanResults[position];
                                    refreshConnection();
                                }
                            });
                            break;
                    }
                }
            })
            .setOnError(new AylaRunnable() {
                @Override
                public void run() {
                    hideLoading();
                    // Tag 1000 with only a positive button means pressing it calls
                    // popToRootViewController. The dismiss listener below also pops back to
                    // device_setup.
                    AlertDialog.Builder builder = new CustomDialog(getActivity(), 1000, -1, R.string.dialog_positive_button, -1);
                    // The library's error text is checked for a substring. If it asks for location
                    // services, the dialog's message is replaced by the app's enable-location
                    // string. Otherwise the message set by CustomDialog is kept.
                    if (getJSON().contains("Please enable Location Service")) {
                        builder.setMessage(R.string.device_setup_message_enable_location);
                    }
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            popBackTo("device_setup");
                        }
                    });
                    openDialog(builder);
                }
            }));
    }

    private void refreshConnection()
    {
        // onPause may have ended the setup session between the host scan and this call.
        if (mIsExiting) {
            return;
        }
        showLoadingWithMessage(R.string.device_setup_message_connecting_to_thermostat);

        AylaSetup.connectToNewDevice(
                new AylaHandler(this).setOnSuccess(new AylaRunnable() {

                  @Override
                  public void run() {
                    // Only the first success goes on. It saves the parsed module both here and in
                    // AylaSetup.newDevice, replacing the host scan data there, and then asks the
                    // device which networks it can see.
                    if (!mIsNewDeviceSet) {
                        mIsNewDeviceSet = true;
                        AylaModule device = AylaSystemUtils.gson.fromJson(getJSON(), AylaModule.class);
                        mCurrentDevice = device;
                        AylaSetup.newDevice = device;
                        scan();
                    }
                  }
                }).setOnError(new AylaRunnable() {
                  @Override
                  public void run() {
                      // An error that arrives after a success has already gone on is ignored, so a
                      // late failure cannot tear down a session that is still going.
                      if (mIsNewDeviceSet)
                        return;
                        mIsNewDeviceSet = false;
                        // Ends the setup session and marks the fragment as exiting before the
                        // dialog shows. Closing the dialog pops back to device_setup.
                        AylaSetup.exit();
                        mIsExiting = true;
                        hideLoading();
                        AlertDialog.Builder builder = new CustomDialog(getActivity(), 1000, -1,
                                R.string.dialog_positive_button, -1);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                popBackTo("device_setup");
                            }
                        });
                        openDialog(builder);
                    }
                }));

    }

    private void scan()
    {
        if (mIsExiting)
            return;
        // scan() only goes on when the LAN mode layer has a secure setup device. If it has none,
        // the method returns and the loading message stays on screen.
        if ((AylaLanMode.getSecureSetupDevice() == null)) {
            return;
        }

        showLoadingWithMessage(R.string.device_setup_message_searching_for_networks);

        AylaSetup.getNewDeviceScanForAPs(
                new AylaHandler(this).setOnDefault(new AylaRunnable() {

                  @Override
                  public void run() {
                    // Set through setOnDefault, so hiding the loading message is handled apart
                    // from the success and error branches.
                    hideLoading();
                  }
                }).setOnSuccess(new AylaRunnable() {

                  @Override
                  public void run() {
                    setTitle(R.string.device_setup_select_network);
                    ArrayList<AylaModuleScanResults> accessPoints = new ArrayList<>(Arrays.asList(
                            AylaSystemUtils.gson
                                    .fromJson(getJSON(), AylaModuleScanResults[].class)));
                    // If a previous scan already put in an access point adapter, only its data is
                    // replaced, so the click listener stays. The first time, or when the host scan
                    // adapter is still in place, a new adapter and an AccessPointClick listener
                    // are set.
                    if (mListView.getAdapter() != null && !(mListView.getAdapter() instanceof HostScanAdapter)) {
                    AccessPointAdapter adapter = (AccessPointAdapter)mListView.getAdapter();
                        adapter.setData(accessPoints);
                      } else {
                          AccessPointAdapter adapter = new AccessPointAdapter(getActivity());
                          adapter.setData(accessPoints);
                        mListView.setAdapter(adapter);
                        mListView.setOnItemClickListener(new AccessPointClick());
                      }
                  }
                }).setOnError(new AylaRunnable() {

                  @Override
                  public void run() {
                    openDialog(new CustomDialog(getActivity(), 1000, -1, R.string.dialog_positive_button,
                            -1));
                    // Rows are enabled again so the user can pick a network once the error dialog
                    // is gone. After a host scan the adapter may still be HostScanAdapter, so the
                    // shared interface is used instead of a concrete cast.
                    if (mListView.getAdapter() != null) {
                        ((SetClickEnabledInterface)mListView.getAdapter()).setClickEnabled(true);
                    }
                  }
                }));
    }

    /**
     * Handles a tap on a network row. Secured networks go through a password dialog, and open ones
     * are sent to the device at once.
     */
    private class AccessPointClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
            ((AccessPointAdapter)parent.getAdapter()).setClickEnabled(false);

            // Rows are disabled on the line above, before any dialog opens. Every way out of this
            // flow has to enable them again: cancel, the negative button, or an error callback
            // later on.
            final AylaModuleScanResults ap =
                (AylaModuleScanResults)parent.getAdapter().getItem(position);

            // The security value "None" is what marks an open network here. Any other value,
            // including an unknown one, leads to the password prompt.
            if (!ap.security.equals("None")) {
                // prompt for the user to enter password

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                View dialogView = getLayoutInflater(null).inflate(R.layout.device_setup_wifi_list_dialog, null, false);

                // The security type fills the password label's format string, so the prompt shows
                // which kind of key the network expects.
                String passwordLabel =
                    new Formatter().format(getString(R.string.device_setup_wifi_list_password), ap.security).toString();
                ((TextView)dialogView.findViewById(R.id.ap_password_label)).setText(passwordLabel);

                builder.setView(dialogView);
                // Cancel and the negative button both enable the list again. The positive button
                // passes the entered password on through DialogClick.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((AccessPointAdapter)parent.getAdapter()).setClickEnabled(true);
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_negative_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AccessPointAdapter)parent.getAdapter()).setClickEnabled(true);
                    }
                });
                builder.setPositiveButton(getString(R.string.dialog_positive_button), new DialogClick(dialogView, ap));

                openDialog(builder);

            } else {
                // An open network is sent with an empty password but its real security value,
                // through the same static fields that DialogClick fills.
                AylaSetup.lanSsid = ap.ssid;
                AylaSetup.lanPassword = "";
                AylaSetup.lanSecurityType = ap.security;
                hideKeyboard();
                connectNewDeviceToService();
            }
        }
    }

    /**
     * HostScanAdapter and AccessPointAdapter both implement this, so error paths can enable or
     * disable rows without knowing which list is showing.
     */
    private interface SetClickEnabledInterface {
        void setClickEnabled(boolean clickEnabled);
    }

    /**
     * Shows one row per device found by the host scan, labelled with its ssid.
     */
    private static class HostScanAdapter
        extends CustomAdapter<AylaHostScanResults> implements SetClickEnabledInterface
    {

        private boolean mEnabled = true;
        int mPadding;

        public HostScanAdapter(Context context) {
            super(context);
            // Converts 15 dp into pixels for the row's icon padding. At a display density of 2.0
            // that gives 30 px.
            mPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        }

        @Override
        public void setClickEnabled(boolean clickEnabled) {
            mEnabled = clickEnabled;
            // Invalidating the data makes the list query isEnabled again, so tapping turns off or
            // on at once.
            notifyDataSetInvalidated();
        }

        @Override
        public boolean isEnabled(int position)
        {
            // The same answer holds for every row, so the whole list is enabled or disabled
            // together.
            return mEnabled;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null){
                view = getInflater().inflate(R.layout.list_item_simple, viewGroup, false);
                ((TextView) view).setCompoundDrawablePadding(mPadding);
            } else {
                // A recycled row is returned unchanged when the adapter has no context, so the row
                // is not rebound.
                if(getContext() == null) return view;
            }
            TextView textView = (TextView)view;

            AylaHostScanResults ap = getItem(i);

             textView.setText(ap.ssid);

            return view;
        }
    }

    /**
     * Shows the networks the device found, each with a signal strength icon.
     */
    private static class AccessPointAdapter
        extends CustomAdapter<AylaModuleScanResults> implements SetClickEnabledInterface
    {


        private boolean mEnabled = true;
        Drawable mDrawable1;
        Drawable mDrawable2;
        Drawable mDrawable3;
        Drawable mDrawable4;
        int mPadding;

        public AccessPointAdapter(Context context) {
            super(context);

            // Same 15 dp padding as HostScanAdapter, converted once in the constructor rather than
            // in each getView call.
            mPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());

            // We must use ContextCompat since getDrawable requires API 21 or later
            mDrawable1 = ContextCompat.getDrawable(getContext(), R.drawable.wireless_1);
            mDrawable2 = ContextCompat.getDrawable(getContext(), R.drawable.wireless_2);
            mDrawable3 = ContextCompat.getDrawable(getContext(), R.drawable.wireless_3);
            mDrawable4 = ContextCompat.getDrawable(getContext(), R.drawable.wireless_4);
        }

        @Override
        public void setClickEnabled(boolean clickEnabled) {
            mEnabled = clickEnabled;
            notifyDataSetInvalidated();
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnabled;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null){
                view = getInflater().inflate(R.layout.list_item_simple, viewGroup, false);
                ((TextView)view).setCompoundDrawablePadding(mPadding);
            } else {
                if(getContext() == null) return view;
            }

            TextView textView = (TextView)view;

            AylaModuleScanResults ap = getItem(i);

            textView.setText(ap.ssid);

            // Signal is compared as a negative number, and higher means stronger. For example, -50
            // gets the first icon, -60 gets the second, and -80 gets the third. A value of exactly
            // -55 falls into the second band, because both tests are strictly greater-than.
            if (ap.signal > -55) {
                textView.setCompoundDrawablesWithIntrinsicBounds(mDrawable1, null, null, null);
            } else if (ap.signal > -75) {
                textView.setCompoundDrawablesWithIntrinsicBounds(mDrawable2, null, null, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(mDrawable3, null, null, null);
            }
            return view;
        }
    }

    /**
     * Positive button of the password dialog. It keeps the dialog's view and the chosen network so
     * it can read the typed password when clicked.
     */
    private class DialogClick implements DialogInterface.OnClickListener {
        private View mView;
        private AylaModuleScanResults mAccessPoint;

        public DialogClick(View view, AylaModuleScanResults ap) {
            mView = view;
            mAccessPoint = ap;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden using the password field's window token, before the loading
            // message covers the screen.
            imm.hideSoftInputFromWindow(mView.findViewById(R.id.ap_password).getWindowToken(), 0);
            AylaSetup.lanSsid = mAccessPoint.ssid;
            // The password is read as typed, with no trimming or checks, and handed over through
            // AylaSetup's static fields.
            AylaSetup.lanPassword =
                ((EditText)mView.findViewById(R.id.ap_password)).getText().toString();
            AylaSetup.lanSecurityType = mAccessPoint.security;

            connectNewDeviceToService();
        }
    }


    /**
     * Sends the network choice held in AylaSetup's static fields to the device. Latitude and
     * longitude go along as call parameters.
     */
    private void connectNewDeviceToService() {
        if (mIsExiting) return;
        showLoadingWithMessage(R.string.device_setup_message_connecting_to_network);
        HashMap<String, Object> callParams = new HashMap<>();
        callParams.put("longitude", longitude);
        callParams.put("latitude", latitude);

        AylaSetup.connectNewDeviceToService(
                new AylaHandler(this).setOnSuccess(new AylaRunnable() {

                    @Override
                    public void run() {
                        confirmNewDeviceToServiceConnection();
                    }
                }).setOnError(new AylaRunnable() {

                    @Override
                    public void run() {
                        // The error text comes from the message's obj field and may be null. The
                        // null check below keeps the substring test from running on null.
                        String errorMsg = (String)getMessage().obj;
                        hideLoading();
                        ((SetClickEnabledInterface)mListView.getAdapter()).setClickEnabled(true);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

                        // If the text contains "invalid key", one error message is shown. Any
                        // other error shows a general one. The list was enabled again above, so
                        // the user can choose another network.
                        if (errorMsg != null && errorMsg.contains("invalid key")) {
                            builder.setMessage(AylaErrors.getError(3000));
                        } else {
                            builder.setMessage(AylaErrors.getError(10000));
                        }

                        openDialog(builder);
                    }
                }), callParams);
    }

    /**
     * Waits for confirmation that the device has reached the service after receiving the network
     * credentials.
     */
    private void confirmNewDeviceToServiceConnection() {
        if (mIsExiting)
            return;
        showLoadingWithMessage(R.string.device_setup_message_connecting_to_cloud);
        AylaSetup.confirmNewDeviceToServiceConnection(
                new AylaHandler(this).setOnSuccess(new AylaRunnable() {

                    @Override
                    public void run() {
                        // checkRegistrationAvailable still reads AylaSetup.newDevice.dsn, and it
                        // runs before exit() on this line.
                        checkRegistrationAvailable();
                        AylaSetup.exit();
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        ((SetClickEnabledInterface)mListView.getAdapter()).setClickEnabled(true);
                        // An arg1 of 404 leads to the device's Wi-Fi status check, which explains
                        // why the connection failed. Any other error shows a dialog that pops back
                        // to device_setup.
                        if (getMessage().arg1 == 404) {
                            // On 404, check the device's WiFi status to explain the failure
                            getNewDeviceWiFiStatus();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(AylaErrors.getError(3002));
                            builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    popBackTo("device_setup");
                                }
                            });
                            openDialog(builder);
                        }
                        // The setup session ends on both error branches, after the status request
                        // has been started.
                        AylaSetup.exit();
                    }

                }));
    }

    /**
     * Asks the device why it could not join the network and turns the answer into a message. Every
     * outcome ends in a dialog that pops back to device_setup.
     */
    protected void getNewDeviceWiFiStatus() {
        showLoadingWithMessage(R.string.device_setup_message_checking_wifi_status);
        AylaSetup.getNewDeviceWiFiStatus(
                new AylaHandler(this).setOnDefault(new AylaRunnable() {

                    @Override
                    public void run() {
                        hideLoading();
                    }
                }).setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

                        AylaWiFiStatus wifiStatus = AylaSystemUtils.gson.fromJson(getJSON(),
                                AylaWiFiStatus.class);

                        if ((wifiStatus != null) && (wifiStatus.connectHistory != null)) {
                            // Only the first connectHistory entry is used. Its error value indexes
                            // the library's message table directly.
                            String connectionMsg = MiteNia.AML_wifiErrorMsg[wifiStatus.connectHistory[0].error];

                            // A message that already mentions a bad password is shown as it is.
                            // Any other non-empty message gets the potential-bad-password hint
                            // appended. An empty or null message falls back to the general error
                            // text plus that hint.
                            if ((connectionMsg != null) && (!connectionMsg.equals(""))) {
                                if (connectionMsg.toLowerCase().contains("bad password")) {
                                    builder.setMessage(connectionMsg);
                                } else {
                                    builder.setMessage(connectionMsg.concat(getString(R.string.device_setup_error_potential_bad_password)));
                                }
                            } else {
                                builder.setMessage(AylaErrors.getError(3001)
                                        .concat(getString(R.string.device_setup_error_potential_bad_password)));
                            }
                        } else {
                            // A null status, or one with no connection history, gets the same
                            // fallback text plus the hint.
                            builder.setMessage(AylaErrors.getError(3001)
                                    .concat(getString(R.string.device_setup_error_potential_bad_password)));
                        }
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                popBackTo("device_setup");
                            }
                        });
                        openDialog(builder);

                    }

                }).setOnError(new AylaRunnable() {

                    @Override
                    public void run() {
                        // If the status request fails, the general error text is shown without the
                        // password hint.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(AylaErrors.getError(3001));
                        builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                popBackTo("device_setup");
                            }
                        });
                        openDialog(builder);
                    }
                }));
    }

    /**
     * An AlertDialog.Builder whose buttons send work back to this fragment. The tag passed in
     * decides, in handleClick, which step runs next.
     */
    private class CustomDialog extends AlertDialog.Builder {
        private int mButtonIndex;
        private int mTag;

        public CustomDialog(Context context, int messageId, int tag, int positiveButtonStringId, int neutralButtonStringId) {
            super(context);

            init(AylaErrors.getError(messageId), tag, positiveButtonStringId, neutralButtonStringId);
        }

        public CustomDialog(Context context, String errorMessage, int tag, int positiveButtonStringId, int neutralButtonStringId) {
            super(context);

            init(errorMessage, tag, positiveButtonStringId, neutralButtonStringId);
        }

        /**
         * A button id of -1 means no button of that kind is added. With both ids set to -1, the
         * dialog has no buttons and cannot be cancelled.
         */
        private void init(String errorMessage, int tag, int positiveButtonStringId, final int neutralButtonStringId) {
            mTag = tag;

            setMessage(errorMessage);

            // Not cancelable, so the user must press a button and cannot skip the tag routing by
            // pressing back.
            setCancelable(false);

            if (neutralButtonStringId != -1) {
                setNeutralButton(getString(neutralButtonStringId), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mButtonIndex = 0;
                        handleClick();
                    }
                });
            }

            if (positiveButtonStringId != -1) {
                setPositiveButton(getString(positiveButtonStringId), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button counts as index 1 only when a neutral button exists.
                        // A dialog with only a positive button therefore takes the index-0 branch,
                        // while a two-button dialog sends neutral to 0 and positive to 1.
                        mButtonIndex = (neutralButtonStringId != -1) ? 1 : 0;
                        handleClick();
                    }
                });
            }
        }

        private void handleClick() {
            // Index 0 is the only button, or the neutral one. Tag 11 reloads the model, tags 990
            // and 1000 go back to the root screen, and tags 100 and 2000 publish mModel and open
            // the next screen.
            if (mButtonIndex == 0) {
                if (mTag == 10) {
                    checkRegistrationAvailable();
                } else if (mTag == 11) {
                    mRetries = 0;
                    setupNewDeviceModel();
                } else if (mTag == 99) {
                    handleRegistrationComplete();
                } else if (mTag == 990) {
                    popToRootViewController();
                } else if (mTag == 100) {
                    UTModel.setModel(mModel);
                    showNextViewController();
                } else if (mTag == 1000) {
                    popToRootViewController();
                } else if (mTag == 2000) {
                    UTModel.setModel(mModel);
                    showNextViewController();
                }
            } else {
                // Index 1 is the positive button of a two-button dialog. Tags 11 and 990 try
                // registration again with no extra retries, and tag 1000 resets both counters and
                // starts again from refreshNewDevice.
                if (mTag == 11) {
                    registerNewDevice(0);
                } else if (mTag == 990) {
                    registerNewDevice(0);
                } else if (mTag == 1000) {
                    mRetries = 0;
                    mConfirmNewDeviceRetries = 0;
                    refreshNewDevice();
                }
            }
        }
    }

    /**
     * Decides whether the new device needs registering. A DSN already in UTModel.sDevices skips
     * straight to building the model.
     */
    private void checkRegistrationAvailable() {
        if (mIsExiting) return;
        // Registration is not attempted after a local login. Instead the tag-100 dialog lets the
        // user go on to the next screen with whatever mModel holds.
        if (UTModel.isLoggedInLocally) {
            showRegistrationLocalLoginError();
            return;
        }

        boolean isDeviceRegistered = false;

        // DSNs are compared with equals on the listed device's dsn against
        // AylaSetup.newDevice.dsn, so a match is exact and case-sensitive.
        for (AylaDevice device : UTModel.sDevices) {
            if (device.dsn.equals(AylaSetup.newDevice.dsn)) {
                isDeviceRegistered = true;
                break;
            }
        }

        // A device that is already registered turns LAN mode off and goes straight to the model
        // chain, with a fresh retry count.
        if (isDeviceRegistered) {
            mRetries = 0;
            AylaLanMode.disable();
            setupNewDeviceModel();
        } else {
            // Blocks the calling thread for 1.5 s before registering.
            SystemClock.sleep(1500);
            handleRegister();
        }
    }


    private void handleRegister() {
        // A string literal is compared with a product flavor constant to choose between asking the
        // user first, with the tag-11 dialog, and registering at once with one automatic retry.
        if ("totaline".equals(ProductFlavor.ONYX)) {
            showRegisterAlert();
        } else {
            registerNewDevice(1);
        }
    }

    /**
     * Tag 11 with a yes button and a no button. Yes, the positive button, registers. No, the
     * neutral button, skips registration and loads the model.
     */
    protected void showRegisterAlert() {
        openDialog(new CustomDialog(getActivity(), 1004, 11, R.string.dialog_yes, R.string.dialog_no));
    }

    /**
     * Tag 100 with one button. Pressing it publishes mModel and moves to the next screen.
     */
    protected void showRegistrationLocalLoginError() {
        openDialog(new CustomDialog(getActivity(), getString(R.string.error_logged_in_locally_and_cant_register), 100, R.string.dialog_positive_button, -1));
    }

    /**
     * retryAmount is the number of automatic retries left. For example, 1 gives two attempts
     * before any error dialog.
     */
    private void registerNewDevice(final int retryAmount) {
        if (mIsExiting) return;
        showLoadingWithMessage(R.string.device_setup_message_registering_thermostat);
        AylaDevice device;
        // AylaSetup.get() supplies the new device as JSON. An empty string leads to a fallback
        // device of the Same-LAN registration type with no DSN.
        String jsonNewDevice = AylaSetup.get();
        if (!jsonNewDevice.equals("")) {
            device = AylaSystemUtils.gson.fromJson(jsonNewDevice, AylaDevice.class);
        } else {
            device = new AylaDevice();
            device.registrationType = "Same-LAN";
            device.dsn = null;
        }

        device.registerNewDevice(
                new AylaHandler(this).setOnSuccess(new AylaRunnable() {

                    @Override
                    public void run() {
                        hideLoading();
                        handleRegistrationComplete();
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {

                        // Every retry builds the device again from AylaSetup.get(), so it uses the
                        // latest setup data.
                        if (retryAmount > 0) {
                            registerNewDevice(retryAmount - 1);
                        } else {
                            hideLoading();
                            // arg1 is checked before arg2, so an arg1 of 401 takes priority over
                            // any arg2 sub-code. Each case shows its own error text in a tag-990
                            // dialog, where retry registers again and the negative button goes
                            // back to the root screen.
                            if (getMessage().arg1 == 401) {
                                openDialog(new CustomDialog(getActivity(), 1016, 990, R.string.dialog_retry, R.string.dialog_negative_button));
                            }
                            else if (getMessage().arg2 == 1501) {
                                openDialog(new CustomDialog(getActivity(), 1013, 990, R.string.dialog_retry, R.string.dialog_negative_button));
                            } else if (getMessage().arg2 == 1502) {
                                openDialog(new CustomDialog(getActivity(), 1014, 990, R.string.dialog_retry, R.string.dialog_negative_button));
                            } else if (getMessage().arg2 == 1503) {
                                openDialog(new CustomDialog(getActivity(), 1015, 990, R.string.dialog_retry, R.string.dialog_negative_button));
                            } else {
                                openDialog(new CustomDialog(getActivity(), 1011, 990, R.string.dialog_retry, R.string.dialog_negative_button));
                            }
                        }
                    }
        }));
    }

    /**
     * Records the registered DSN, turns LAN mode off and starts loading the model. It needs
     * mCurrentDevice to be set by refreshConnection.
     */
    private void handleRegistrationComplete() {
        UTModel.setupDeviceDSN = mCurrentDevice.dsn;
        AylaLanMode.disable();
        // Stores a true value under the device DSN in a private preferences file. apply() writes
        // it in the background.
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.zendara.TotalineEZ3", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(mCurrentDevice.dsn, true);
        edit.apply();
        mRetries = 0;
        setupNewDeviceModel();
    }
    private void setupNewDeviceModel()
    {
        showLoadingWithMessage(R.string.device_setup_message_setting_up_with_time);
            // Each attempt waits 2 s on the main looper before fetching the device list. With six
            // retries that is at least 14 s of waiting across seven fetches before the tag-1000
            // dialog.
            Handler handler = new Handler(Looper.getMainLooper());
            // 2 seconds following registration
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  // UTModel.getDevices needs getActivity() when the delayed runnable fires, not
                  // when it was posted.
                  UTModel.getDevices(getActivity(), new AylaHandler(DeviceSetupWifiListFragment.this)
                              .setOnSuccess(new AylaRunnable() {
                                  @Override
                                  public void run() {
                                      ArrayList<AylaDevice> devices = UTModel.parseDeviceJSON(getJSON());

                                      // Devices with other DSNs are skipped. The first match
                                      // builds mModel, resets mRetries and hands over to
                                      // cacheNewDeviceProperties.
                                      for (AylaDevice device : devices) {
                                          if (device.dsn.equals(mCurrentDevice.dsn)) {
                                              UTTStatModel model = getModel();
                                              model.initWithDevice(device);
                                              mModel = model;
                                          } else {
                                              continue;
                                          }
                                          mRetries = 0;
                                          cacheNewDeviceProperties();
                                          return;
                                      }

                                      // Reached when the fetched list has no matching DSN, which
                                      // is treated like an error and retried with the same
                                      // counter.
                                      if (mRetries < mMaxRetries) {
                                          mRetries++;
                                          setupNewDeviceModel();
                                      } else {
                                          hideLoading();
                                          openDialog(new CustomDialog(getActivity(), 4000, 1000, R.string.dialog_positive_button, -1));
                                      }
                                  }
                              })
                              .setOnError(new AylaRunnable() {

                                  @Override
                                  public void run() {
                                      if (mRetries < mMaxRetries) {
                                          mRetries++;
                                          setupNewDeviceModel();
                                      } else {
                                          hideLoading();
                                          openDialog(new CustomDialog(getActivity(), 4001, 1000, R.string.dialog_positive_button, -1));
                                      }
                                  }
                              }));
                      }
                    }, 2000);
    }

    private void cacheNewDeviceProperties() {
        showLoadingWithMessage(R.string.device_setup_message_setting_up_with_time);
        // null is passed as the property list, unlike the later confirm step, which passes
        // mModel.allProperties().
        mModel.cacheAllDevicePropertiesValidateRequiredProperties(null, new AylaHandler(this).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                mRetries = 0;
                refreshNewDevice();
            }
        }).setOnError(new AylaRunnable() {

            @Override
            public void run() {
                // Retries run at once with no delay, up to the six-retry limit, before the
                // tag-1000 dialog appears.
                if (mRetries < mMaxRetries) {
                    mRetries++;
                    cacheNewDeviceProperties();
                } else {
                    hideLoading();
                    openDialog(new CustomDialog(getActivity(), 4002, 1000, R.string.dialog_positive_button, -1));
                }
            }
        }));
    }

    // Set Con2ACS to 2 on the new device
    private void refreshNewDevice() {
        showLoadingWithMessage(R.string.device_setup_message_setting_up_with_time);
        AylaDatapoint dp = new AylaDatapoint();
        dp.nValue(2);
        // On success the retry counter is reset, so confirmNewDeviceProperties gets its own full
        // set of retries.
        mModel.setProperty(mModel.Con2ACS, dp, new AylaHandler(this).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                mRetries = 0;
                confirmNewDeviceProperties();
            }
        }).setOnError(new AylaRunnable() {

            @Override
            public void run() {
                // When the retries run out, a tag-1000 dialog with retry and negative buttons is
                // shown. Retry resets both counters and runs this step again.
                if (mRetries < mMaxRetries) {
                    mRetries++;
                    refreshNewDevice();
                } else {
                    hideLoading();
                    openDialog(new CustomDialog(getActivity(), 4003, 1000, R.string.dialog_retry, R.string.dialog_negative_button));
                }
            }
        }));
    }

    /**
     * Reads back every model property to confirm the device took its new state. Success shows the
     * tag-2000 dialog, which publishes mModel and opens the next screen.
     */
    private void confirmNewDeviceProperties() {
        showLoadingWithMessage(R.string.device_setup_message_setting_up_with_time);
        mModel.cacheAllDevicePropertiesValidateRequiredProperties(mModel.allProperties(), new AylaHandler(this).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                hideLoading();

                openDialog(new CustomDialog(getActivity(), getString(R.string.device_setup_registration_successful), 2000, R.string.dialog_positive_button, -1));
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                // Failed reads are retried every 10 s. After six retries, refreshNewDevice runs
                // again, up to three times, and each time its success resets mRetries. If no write
                // or read fails, that gives up to four rounds of seven reads, about 28 reads and
                // four minutes of waiting, before the final dialog.
                if (mRetries < mMaxRetries) {
                    mRetries++;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            confirmNewDeviceProperties();
                        }
                    }, 10000);
                } else if (mConfirmNewDeviceRetries < mMaxConfirmNewDeviceRetries) {
                    mConfirmNewDeviceRetries++;
                    refreshNewDevice();
                } else {
                    // The final dialog's continue button starts the whole loop again from
                    // refreshNewDevice. Its negative button goes back to the root screen.
                    hideLoading();
                    openDialog(new CustomDialog(getActivity(), getString(R.string.device_setup_registration_unsuccessful), 1000, R.string.dialog_continue, R.string.dialog_negative_button));
                }
            }
        }));
    }

    /**
     * Phones and tablets keep different back stack entries, so the tag popped to depends on
     * Util.isTablet.
     */
    protected void popToRootViewController() {
        if (!Util.isTablet(getActivity()))
        {
            popBackTo("device_list");
        }
        else
        {
            popBackTo("device_root");
        }
    }

    protected void showNextViewController() {
        // A string literal is compared with a flavor constant. When they match, the service edit
        // screen opens with a registering_device flag. Otherwise the device root fragment opens.
        if ("totaline".equals(ProductFlavor.TOTALINE)) {
            DeviceFragmentAbstract fragment = new DeviceServiceEditFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("registering_device", true);
            fragment.setArguments(bundle);
            openFragment(fragment, "device_service_edit", false);
        } else {
            openFragment(getDeviceRootFragment(), "device_root", false);
        }
    }

    /**
     * A public factory, so a subclass can supply a different root fragment.
     */
    public Fragment getDeviceRootFragment() {
        return new DeviceRootFragment();
    }

    /**
     * Each call returns a new model bound to the current activity. setupNewDeviceModel calls it
     * only once a matching DSN is found.
     */
    public UTTStatModel getModel() {
        return new UTTStatModel(getActivity());
    }
}
