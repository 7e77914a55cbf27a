// Stand-in for the cloud SDK's LAN mode switch (com.mitenia.aaml.AylaLanMode): written from the app's calls only.
package com.mitenia.aaml;

public class AylaLanMode {
    /** Turns LAN mode off; this SDK replacement talks to devices only through the cloud. */
    public static void disable() {
        AylaSystemUtils.lanModeState = MiteNia.lanMode.DISABLED;
    }

    public static AylaDevice getSecureSetupDevice() {
        throw new UnsupportedOperationException("B29 Wi-Fi setup");
    }
}
