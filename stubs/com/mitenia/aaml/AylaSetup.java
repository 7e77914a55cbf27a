// Stand-in for the cloud SDK's Wi-Fi setup class (com.mitenia.aaml.AylaSetup): compile-level only, filled by the B29 Wi-Fi setup job.
package com.mitenia.aaml;

import android.os.Handler;

import java.util.Map;

public class AylaSetup {
    public static AylaModule newDevice = new AylaModule();
    public static String lanSsid;
    public static String lanPassword;
    public static String lanSecurityType;

    public static void returnHostScanForNewDevices(Handler handler) {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }

    public static void connectToNewDevice(Handler handler) {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }

    public static void getNewDeviceScanForAPs(Handler handler) {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }

    public static void connectNewDeviceToService(Handler handler, Map<String, Object> params) {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }

    public static void confirmNewDeviceToServiceConnection(Handler handler) {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }

    public static void getNewDeviceWiFiStatus(Handler handler) {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }

    public static void exit() {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }

    public static String get() {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }
}
