// Stand-in for the cloud SDK's new-device module type (com.mitenia.aaml.AylaModule): the thermostat's Wi-Fi module found by setup (its DSN and the access point it was reached on).
package com.mitenia.aaml;

public class AylaModule {
    public String dsn;
    public AylaHostScanResults hostScanResults;
}
