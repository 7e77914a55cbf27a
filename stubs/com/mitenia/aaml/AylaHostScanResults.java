// Stand-in for the cloud SDK's phone-side scan result (com.mitenia.aaml.AylaHostScanResults): fields only, B29 Wi-Fi setup.
package com.mitenia.aaml;

public class AylaHostScanResults {
    public String ssid;
}
