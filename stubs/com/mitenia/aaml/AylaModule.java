// Stand-in for the cloud SDK's new-device module type (com.mitenia.aaml.AylaModule): fields only, B29 Wi-Fi setup fills the behaviour.
package com.mitenia.aaml;

public class AylaModule {
    public String dsn;
    public AylaHostScanResults hostScanResults;
}
