// Stand-in for the cloud SDK's module Wi-Fi status (com.mitenia.aaml.AylaWiFiStatus): fields only, B29 Wi-Fi setup.
package com.mitenia.aaml;

public class AylaWiFiStatus {
    public AylaWiFiConnectHistory[] connectHistory;

    public static class AylaWiFiConnectHistory {
        public int error;
    }
}
