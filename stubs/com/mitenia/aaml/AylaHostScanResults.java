// Stand-in for the cloud SDK's phone-side scan result (com.mitenia.aaml.AylaHostScanResults): a thermostat access point in the phone's Wi-Fi scan.
package com.mitenia.aaml;

public class AylaHostScanResults {
    public String ssid;
}
