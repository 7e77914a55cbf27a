// Stand-in for the cloud SDK's module Wi-Fi status (com.mitenia.aaml.AylaWiFiStatus): the Wi-Fi status of the thermostat's module, its connect history newest first.
package com.mitenia.aaml;

public class AylaWiFiStatus {
    public AylaWiFiConnectHistory[] connectHistory;

    public static class AylaWiFiConnectHistory {
        public int error;
    }
}
