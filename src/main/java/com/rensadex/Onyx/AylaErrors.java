/*
 * Maps numeric error and status codes to user-facing messages through a single instance built when
 * the class loads, and also holds fixed alert message strings. Callers use the static getError,
 * which looks the code up in the map. It falls back to a generic apology for any code that was
 * never registered. The alert constants are not in the map, and getError never returns them.
 */
package com.rensadex.Onyx;

import java.util.HashMap;

public class AylaErrors {
    // singleton
    private static AylaErrors sInstance = new AylaErrors();
    /**
     * Maps each code to its message; entries are added only in the private constructor and only
     * read afterwards.
     */
    HashMap<Integer, String> mMap;

    /**
     * These alert texts are reached by name, not through mMap or getError.
     */
    static final String WI_FI_MODULE_CONF_ERROR = "Thermostat Wi-Fi communication error occurred";
    static final String INDOOR_TEMP_TOO_HIGH = "Indoor temperature is > 99° F";
    static final String INDOOR_TEMP_TOO_LOW = "Indoor temperature is < 40° F";
    static final String HUM_SENSOR_FAILURE = "Humidity sensor timed out, humidity is > 99%, or humidity is 0%";
    static final String ID_TEMP_SENSOR_OPEN = "Indoor temperature is 0° F or is unavailable";
    static final String ID_TEMP_SENSOR_SHORT = "Indoor temperature is > 122° F";
    static final String UNKNOWN = "An an unknown alert occurred";
    static final String REMOTE_SENSOR_SHORT = "Remote temperature is > 122° F";
    static final String REMOTE_SENSOR_OPEN = "Remote temperature is 0° F or is unavailable";
    static final String COM_ERROR_BACK_PCB = "Valid packet has not been received from PCB recently";
    static final String HUMIDITY_TOO_HIGH = "Humidity sensor is > 90%";
    static final String HUM_TEMP_SENSOR_SHORT = "Humidity temperature sensor > 122° F";
    static final String SETTING_ERROR = "Thermostat setting error occurred";
    static final String HUM_TEMP_SENSOR_OPEN = "Humidity temperature sensor is 0° F or is unavailable";
    static final String AIR_FILTER_REMINDER = "Air filter change reminder";
    static final String NOT_CONNECTED_TO_SERVER = "Thermostat is disconnected from the server";
    static final String OUTDOOR_SENSOR_FAILURE = "Outdoor temperature is > 127° F or < -60° F";
    static final String NOT_CONNECTED_TO_ROUTER = "Thermostat is disconnected from the router";
    static final String HUMIDITY_TOO_LOW = "Humidity sensor is < 10%";

    /**
     * Codes are grouped by range: 0 to 46 for sign-in, trigger, network and account messages; 1000
     * to 1017 for setup prompts and results; 2000 to 2004 for token and password checks; 3000 to
     * 3002 for device connection; 4000 to 4003 for setup failures; and 10000 for an unknown error.
     * Gaps such as 4 to 10, or 25 and 26, have no entry.
     */
    private AylaErrors() {
        mMap = new HashMap<>();

        mMap.put(0, "Wrong username or password");
        mMap.put(1, "Failed to retrieve thermostats");
        mMap.put(2, "The thermostat does not have correct properties");
        mMap.put(3, "Failed to get the properties for the thermostat");
        mMap.put(11, "Error retrieving triggers");
        mMap.put(12, "Failed to set an email trigger");
        mMap.put(13, "Failed to set an sms trigger");
        mMap.put(14, "Error registering new thermostat");
        mMap.put(15, "The Internet connection appears to be offline.");
        mMap.put(16, "Your token has expired please log in again");
        mMap.put(17, "Please enter a username and password");
        mMap.put(18, "Please enter values in all the fields");
        mMap.put(19, "Failed to create a trigger");
        mMap.put(20, "Failure in polling");
        mMap.put(21, "Request to service is failed");
        mMap.put(22, "Could not connect to server");
        mMap.put(23, "Thermostat is not found on this network");
        mMap.put(24, "Failed to get the properties for the thermostat, please connect to service once");
        mMap.put(27, "Request is rejected by service. Please update thermostat list and try again");
        mMap.put(28, "Failed to set a push trigger");
        mMap.put(44, "Could not find the email address. Please check if you have signed up.");
        mMap.put(45, "You have to confirm your account before continuing.");
        mMap.put(46, "Your account was already confirmed. Please try signing in.");
        mMap.put(2000, "The provided token is invalid");
        mMap.put(2001, "The provided passwords do not match");
        mMap.put(2002, "Your password must be at least 8 characters long");
        mMap.put(2003, "The token must be at least 8 characters long");
        mMap.put(2004, "Your password must be a minimum of 8 characters, contain a lowercase " +
                "character, an uppercase character, and a numeric character.");
        mMap.put(3000, "Bad password. Please check and try again.");
        mMap.put(3001, "Device failed to connect with service.");
        mMap.put(3002, "Unable to confirm device connected with service. Please check link status on device.");

        // Not every entry here is an error: 1001 and 1004 are questions, and 1002, 1006 and 1017
        // report success, so the map also holds prompts. 1009 and 1012 share the same text.
        mMap.put(1000, "Please check if thermostat is connected and retry.");
        mMap.put(1001, "Are you sure you wish to quit thermostat setup?");
        mMap.put(1002, "Thermostat is registered to your account!");
        mMap.put(1003, "Registration failed!");
        mMap.put(1004, "Would you like to register thermostat to your account?");
        mMap.put(1005, "Please first push registration button on your thermostat. Then hit \"Done\" button within 2 minutes.");
        mMap.put(1006, "Thermostat is connected to Service. Setup completed!");
        mMap.put(1007, "Thermostat is not connected to service. Please choose a WiFi network and try one more time.");
        mMap.put(1008, "Thermostat is not connected to Service. Please reconnect your thermostat and retry.");
        mMap.put(1009, "Can't retrieve thermostat list from service");
        mMap.put(1010, "Please enter the security key shown on your thermostat display.");
        mMap.put(1011, "Registration failed.");
        mMap.put(1012, "Can't retrieve thermostat list from service");
        mMap.put(1013, "Can't find valid candidates.");
        mMap.put(1014, "Can't reach your thermostat.");
        mMap.put(1015, "Failed to register your thermostat.");
        mMap.put(1016, "Authentication failed.");
        mMap.put(1017, "Setup completed.");

        // The number inside each of these messages is part of the fixed text; it is not filled in
        // from the code.
        mMap.put(4000, "Failed to setup new device: 1000");
        mMap.put(4001, "Failed to setup new device. 1001");
        mMap.put(4002, "Failed to setup new device. 1002");
        mMap.put(4003, "Failed to setup new device. 1003");

        // 10000 is the only code with an explicit unknown-error message; unregistered codes get
        // the fallback from getError instead.
        mMap.put(10000, "An unknown error occurred.");
    }

    /**
     * Example: getError(15) returns the offline message, while getError(5) finds no entry and
     * returns the generic apology. The result is never null.
     */
    static String getError(int num){
        String s = sInstance.mMap.get(num);
        if (s == null){
            s = "Sorry, there was an error.";
        }
        return s;
    }
}
