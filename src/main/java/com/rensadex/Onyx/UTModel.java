/*
 * Holds app-wide session state in static fields: the signed-in user and refresh token, the
 * supported device list, the current UTTStatModel, and flags for LAN mode and local login. login
 * authenticates with the Ayla service and saves the email and an encrypted password in shared
 * preferences, which loginLocally later compares against without contacting the service. logout
 * stops the current model and clears both the static fields and the saved password. getDevices
 * fetches, filters and republishes the device list to a handler or as a local broadcast, and the
 * other helpers check reachability and which license still needs acceptance.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaReachability;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class UTModel {
    public static final String PREF_USERNAME = "pref_username";
    public static final String PREF_PASSWORD = "pref_password";
    public static final String PREF_REMEMBER_ME = "pref_remember_me";
    public static final String PREF_EULA_ACCEPTED = "pref_eula";
    public static final String PREF_PRIVACY_ACCEPTED = "pref_privacy";
    public static final String SHARED_PREFERENCES = "OnyxPreferences";

    /**
     * License codes returned by getUnacceptedLicense; only one code is returned per call.
     */
    public static final int LICENSE_TYPE_NONE = 0;
    public static final int LICENSE_TYPE_EULA = 2;
    public static final int LICENSE_TYPE_PRIVACY = 4;
    /**
     * Stored acceptance values are compared with these, so raising a version makes users accept
     * that document again.
     */
    public static final int EULA_VERSION = 0;
    public static final int PRIVACY_VERSION = 0;

    static final String ACTION_AYLA_DEVICE_LIST = "action_ayla_device_list";
    static final String EXTRA_AYLA_DATA = "action_ayla_data";
    static final String ACTION_AYLA_DEVICE_LIST_ERROR = "action_ayla_device_list_error";
    static final int MAXIMUM_SUPPORTED_DEVICE_NUM = 10;

    // Static information
    private static UTTStatModel sCurrentDeviceModel;
    private static AylaUser sUser;
    private static String sRefreshToken;
    public static List<AylaDevice> sDevices = new ArrayList<>();
    public static boolean isLoggedInLocally = false;
    static final byte[] SALT = "REPLACE_WITH_32_CHARACTER_SALT!!".getBytes();
    public static boolean isLanModeEnabled = false;
    public static String setupDeviceDSN;

    public static void setModel(UTTStatModel model) {
        sCurrentDeviceModel = model;
    }

    public static UTTStatModel getModel() {
        return sCurrentDeviceModel;
    }

    public static void login(final Context context,
                             final String email,
                             final String password,
                             AylaHandler returnHandler) {
        AylaHandler handler = new AylaHandler(null).setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                // A what of 0 marks a successful login, and only then are the user, token and
                // credentials stored. returnHandler receives the same message in either case, so
                // it must not be null.
                if (getMessage().what == 0) {
                    sUser = AylaUser.setCurrent(AylaSystemUtils.gson.fromJson(json, AylaUser.class));
                    sRefreshToken = sUser.getRefreshToken();

                    // Save the email and password locally. NOTE: password is saved ONLY for
                    // local authentication and is immediately encrypted.
                    // This encryption is recoverable on purpose.
                    SharedPreferences.Editor prefs = context.getSharedPreferences(
                            SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
                    prefs.putString(PREF_USERNAME, email);
                    // The password is stored only in the form Util.encrypt produces with SALT,
                    // which loginLocally reverses with Util.decrypt.
                    prefs.putString(PREF_PASSWORD, Util.encrypt(password.getBytes(), SALT));
                    prefs.apply();
                }

                returnHandler.handleMessage(getMessage());
            }
        });

        AylaUser.login(handler, email, password, Constants.ayla_app_id(),
                       Constants.ayla_app_secret());
    }

    /**
     * Performs an authentication locally by matching the given user/pass against the
     * locally saved user/pass.
     *
     * @return true if logged in
     */
    public static boolean loginLocally(Context context, String email, String password) {
        boolean loggedIn;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES,
                                                                        Context.MODE_PRIVATE);
        String un = preferences.getString(PREF_USERNAME, "");
        // Missing preferences fall back to empty strings before decryption.
        String pw = Util.decrypt(preferences.getString(PREF_PASSWORD, ""), SALT);
        Util.decrypt(pw, SALT);

        // Both email and password must equal the stored pair exactly; a mismatch changes no state.
        if (email.equals(un) && password.equals(pw)) {
            loggedIn = true;
            // Mark the service as unreachable.
            AylaSystemUtils.serviceReachableTimeout = -1;
            isLoggedInLocally = true;
        } else {
            loggedIn = false;
        }
        return loggedIn;
    }

    public static void determineReachability(final AylaHandler handler) {
        // The reachability probe runs in doInBackground, off the main thread, and onPostExecute
        // then reports the result on the main thread.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                AylaReachability.determineReachability(true);
                return AylaReachability.getConnectivity();
            }

            @Override
            protected void onPostExecute(Integer connectivity) {
                // Results are dropped when the handler is null or its fragment is not visible; a
                // connectivity of 0 maps to success and any other value to error.
                if (handler != null && handler.isFragmentVisible()) {
                    handler.runOnDefault();
                    if (connectivity.intValue() == 0) {
                        handler.runOnSuccess();
                    } else {
                        handler.runOnError();
                    }
                }
            }
        };

        task.execute();
    }

    public static void getDevices(final Context context, final AylaHandler handler) {
        AylaDevice.getDevices(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                List<AylaDevice> supportedDevices = new ArrayList<>();
                List<AylaDevice> devices = parseDeviceJSON(json);
                for (AylaDevice d : devices) {
                    // Keeps only devices whose oemModel equals the configured supported-model
                    // value.
                    if (d.oemModel.equals(Constants.ayla_supported_oem_model_list())) {
                        supportedDevices.add(d);
                    }
                }
                sDevices = supportedDevices;
                // The filtered list is serialized back into a JSON array, so consumers receive the
                // same shape as the service response.
                String devicesJson = AylaSystemUtils.gson.toJson(supportedDevices.toArray(
                                   new AylaDevice[supportedDevices.size()]),
                                                                AylaDevice[].class);
                if (handler != null) {
                    // A handler without a success runnable gets no callback at all; when no
                    // handler is given, the list goes out as an ACTION_AYLA_DEVICE_LIST broadcast
                    // instead.
                    if (handler.getOnSuccess() != null) {
                        handler.getOnSuccess().setJson(devicesJson);
                        handler.runOnDefault();
                        handler.runOnSuccess();
                    }
                } else {
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_AYLA_DEVICE_LIST);
                    intent.putExtra(EXTRA_AYLA_DATA, devicesJson);
                    manager.sendBroadcast(intent);
                }

            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                // A failed fetch empties the device list before anyone is notified.
                sDevices = new ArrayList<>();
                if (handler != null) {
                    handler.runOnDefault();
                    handler.runOnError();
                } else {
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_AYLA_DEVICE_LIST_ERROR);
                    manager.sendBroadcast(intent);
                }
            }
        }));
    }

    public static void getDevices(Context context) { getDevices(context, null); }

    /**
     * Parses a JSON array of devices into a mutable list.
     */
    public static ArrayList<AylaDevice> parseDeviceJSON(String json) {
        AylaDevice[] response = AylaSystemUtils.gson.fromJson(json, AylaDevice[].class);
        return new ArrayList<>(Arrays.asList(response));
    }

    public static void logout(Context context) {
        // Stops the current model's polling before dropping it.
        if (getModel() != null) {
            getModel().stop();
            sCurrentDeviceModel = null;
        }
        sUser = null;
        isLoggedInLocally = false;
        sRefreshToken = null;
        sDevices.clear();

        SharedPreferences.Editor prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                                                                      Context.MODE_PRIVATE).edit();
        // Clears remember-me and the saved password but keeps the saved username.
        prefs.putBoolean(PREF_REMEMBER_ME, false);
        prefs.putString(PREF_PASSWORD, "");
        prefs.apply();
    }

    public static int getUnacceptedLicense(Context context) {
        int requiredLicense = LICENSE_TYPE_NONE;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        // License checks are skipped when ProductFlavor.ONYX equals "totaline", and
        // LICENSE_TYPE_NONE is returned.
        boolean isTotaline = "totaline".equals(ProductFlavor.ONYX);
        if (!isTotaline) {
            // A missing preference reads as -1, which matches neither version, so a fresh install
            // needs the EULA first and the privacy policy only after it. Example: a stored EULA
            // value of 0 with no privacy entry gives LICENSE_TYPE_PRIVACY.
            if (preferences.getInt(PREF_EULA_ACCEPTED, -1) != EULA_VERSION) {
                requiredLicense = LICENSE_TYPE_EULA;
            } else if (preferences.getInt(PREF_PRIVACY_ACCEPTED, -1) != PRIVACY_VERSION) {
                requiredLicense = LICENSE_TYPE_PRIVACY;
            }
        }

        return requiredLicense;
    }
}
