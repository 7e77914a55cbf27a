// Stand-in for the cloud SDK's LAN mode switch (com.mitenia.aaml.AylaLanMode): written from the app's calls only.
package com.mitenia.aaml;

public class AylaLanMode {
    /** Turns LAN mode off; this SDK replacement talks to devices only through the cloud. */
    public static void disable() {
        AylaSystemUtils.lanModeState = MiteNia.lanMode.DISABLED;
    }

    /** The new device whose access point setup has joined (its DSN as the module gave it), else null. */
    public static AylaDevice getSecureSetupDevice() {
        if (!AylaSetup.isModuleJoined() || AylaSetup.newDevice == null) {
            return null;
        }
        AylaDevice device = new AylaDevice();
        device.dsn = AylaSetup.newDevice.dsn;
        return device;
    }
}
