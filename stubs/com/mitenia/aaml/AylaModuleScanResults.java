// Stand-in for the cloud SDK's module-side access point scan result (com.mitenia.aaml.AylaModuleScanResults): one network the thermostat's Wi-Fi module sees.
package com.mitenia.aaml;

public class AylaModuleScanResults {
    public String ssid;
    public String security;
    public int signal;
}
