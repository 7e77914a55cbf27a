package com.rensadex.Onyx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * This class receives and handles messages that pertain to Wi-Fi state changes.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    static final String TSTAT_WIFI_CONNECTION = "com.rensadex.Onyx.TSTAT_WIFI_CONNECTION";
    /** Application Context */
    Context mContext;

    /**
     * Receiver constructor.
     *
     * @param context application context.
     */
    public WifiStateReceiver(Context context) {

        mContext = context;
    }

    /**
     * Receive and handle Wi-Fi state change messages.
     *
     * @param context Application context.
     * @param intent Intent message received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //Get WifiInfo
        Bundle b = intent.getExtras();
        WifiInfo wifiInfo= b.getParcelable("wifiInfo");

        //If the device joined the thermostat's Wi-Fi, bring the app to the front
        //or, when it is already visible, notify it locally.
        if (wifiInfo != null && wifiInfo.getSSID().matches(Constants.ayla_device_ssid_reg_exp_quotes())) {
            if (!OnyxApplication.isVisible()) {
                Intent newIntent = new Intent(context.getApplicationContext(), OnyxActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.getApplicationContext().startActivity(newIntent);
                OnyxApplication.setAppVisible(true);
            } else {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TSTAT_WIFI_CONNECTION));
            }
        }
    }
}
