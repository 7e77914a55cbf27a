// Stand-in for the cloud SDK's settings holder (com.mitenia.aaml): written from the app's calls only.
package com.mitenia.aaml;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Settings shared by the SDK and the Gson every SDK result is written with. The cloud address comes
 * from the system property "onyx.cloud.url" (Field, serviceType 1) and "onyx.cloud.dev.url"
 * (Development, any other serviceType; defaults to the Field address), read at each call.
 */
public class AylaSystemUtils {
    public static final String PROPERTY_CLOUD_URL = "onyx.cloud.url";
    public static final String PROPERTY_CLOUD_DEV_URL = "onyx.cloud.dev.url";
    static final String DEFAULT_CLOUD_URL = "http://127.0.0.1:8089";
    private static final String PREFS = "aaml_settings";

    public static Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static int serviceType = 1;
    public static int slowConnection = 0;
    public static int maxCount = 20;
    public static int serviceReachableTimeout = 5000;
    public static int loggingLevel = 0;
    public static MiteNia.lanMode lanModeState = MiteNia.lanMode.DISABLED;

    public AylaSystemUtils() {
    }

    static String cloudBaseURL() {
        String field = System.getProperty(PROPERTY_CLOUD_URL, DEFAULT_CLOUD_URL);
        String url = serviceType == 1 ? field : System.getProperty(PROPERTY_CLOUD_DEV_URL, field);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String deviceServiceBaseURL() {
        return cloudBaseURL() + "/apiv1";
    }

    static String userServiceBaseURL() {
        return cloudBaseURL() + "/users";
    }

    /**
     * Keeps the current settings in the SDK's own preferences file of the context given to
     * MiteNia.init; they are read back there on the next init.
     */
    public static void saveCurrentSettings() {
        Context context = MiteNia.sContext;
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("serviceType", serviceType)
                .putInt("slowConnection", slowConnection)
                .putInt("maxCount", maxCount)
                .putInt("loggingLevel", loggingLevel)
                .putString("lanModeState", lanModeState.name())
                .apply();
    }

    static void loadSavedSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        serviceType = prefs.getInt("serviceType", serviceType);
        slowConnection = prefs.getInt("slowConnection", slowConnection);
        maxCount = prefs.getInt("maxCount", maxCount);
        loggingLevel = prefs.getInt("loggingLevel", loggingLevel);
        lanModeState = MiteNia.lanMode.valueOf(prefs.getString("lanModeState", lanModeState.name()));
    }
}
