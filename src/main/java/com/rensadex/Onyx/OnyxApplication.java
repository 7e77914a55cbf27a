/*
 * Sets up process-wide state once at startup: constants, the MiteNia library, the service type and
 * LAN mode settings, analytics and a Wi-Fi state receiver. Static helpers let screens record
 * screen views and read the visibility flag that OnyxActivity sets.
 */
package com.rensadex.Onyx;

import android.app.Application;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.mitenia.aaml.MiteNia;
import com.mitenia.aaml.AylaSystemUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class OnyxApplication extends Application {
	private static boolean mAppVisible = false;

	/**
	 * Holds the service type saved by LoginFragment's tap gesture, read again below.
	 */
	public static final String SHARED_PREFERENCES = "com.zendara.TotalineEZ3";
	public static final String PREF_SERVICE_TYPE = "ayla_service_type";


	private static GoogleAnalytics sGoogleAnalytics;
	private static Tracker sGoogleAnalyticsTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		Constants.init(this);
		MiteNia.init(this, Constants.ayla_device_ssid_reg_exp(), Constants.ayla_app_id());

        // The default of 1 is replaced only when a value was saved; -1 marks that no value was
        // ever written.
        AylaSystemUtils.serviceType = 1;

		AylaSystemUtils.loggingLevel = 0;
		int serviceType = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE).getInt(PREF_SERVICE_TYPE, -1);
		if (serviceType != -1) {
            AylaSystemUtils.serviceType = serviceType;
		}

		// For local lan mode.
		AylaSystemUtils.lanModeState = MiteNia.lanMode.DISABLED;
        // Called after serviceType and lanModeState are assigned, so it sees their final values
        // for this startup.
        AylaSystemUtils.saveCurrentSettings();

		sGoogleAnalytics = GoogleAnalytics.getInstance(this);
		// Local hits are sent every 20 seconds.
		sGoogleAnalytics.setLocalDispatchPeriod(20);

		sGoogleAnalyticsTracker = sGoogleAnalytics.newTracker(Constants.ga_prod_id());

		// Registered on the application context, so the receiver stays active for the whole
		// process.
		registerReceiver(new WifiStateReceiver(this), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	public static void trackView(String title) {
		// Needs onCreate to have created the tracker first; the screen name stays set on the
		// tracker for later hits.
		sGoogleAnalyticsTracker.setScreenName(title);
		sGoogleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static boolean isVisible() {
		return mAppVisible;
	}

	public static void setAppVisible(boolean visible) {
		mAppVisible = visible;
	}
}
