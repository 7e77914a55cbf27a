// Stand-in for the cloud SDK's entry class (com.mitenia.aaml.MiteNia): written from the app's calls only.
package com.mitenia.aaml;

import android.content.Context;
import android.os.Message;

public class MiteNia {
    public enum lanMode { DISABLED, ENABLED, RUNNING, FAILED }

    /**
     * Module connect-history error texts, indexed by AylaWiFiStatus connectHistory[i].error.
     */
    public static String[] AML_wifiErrorMsg = {
            "No error",
            "Resource problem, out of memory or buffers",
            "Connection timed out",
            "Invalid key, bad password",
            "Network not found",
            "Not authenticated via 802.1X or WPA2",
            "Incorrect key, bad password",
            "Failed to get IP address from DHCP",
            "No route to the service",
            "The service is not reachable",
            "Handshake with the service timed out",
    };

    static Context sContext;
    static String sDeviceSsidRegex;
    static String sAppId;

    public static void init(Context context, String deviceSsidRegex, String appId) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sDeviceSsidRegex = deviceSsidRegex;
        sAppId = appId;
        AylaSystemUtils.loadSavedSettings(sContext);
    }

    public static boolean succeeded(Message msg) {
        return msg != null && msg.what == 0;
    }
}
