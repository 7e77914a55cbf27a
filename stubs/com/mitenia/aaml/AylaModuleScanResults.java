// Stand-in for the cloud SDK's module-side access point scan result (com.mitenia.aaml.AylaModuleScanResults): fields only, B29 Wi-Fi setup.
package com.mitenia.aaml;

public class AylaModuleScanResults {
    public String ssid;
    public String security;
    public int signal;
}
