// Stand-in for the cloud SDK's reachability probe (com.mitenia.aaml.AylaReachability): written from the app's calls only.
package com.mitenia.aaml;

import android.os.Message;

/**
 * Probes the cloud ({cloud}/ping). getConnectivity(): 0 when the last probe reached it, else
 * AylaCall.AML_ERROR_UNREACHABLE (or -1 before any probe).
 */
public class AylaReachability {
    private static volatile int sConnectivity = -1;

    /** Probes on the calling thread when waitForResult, else on a background thread. */
    public static void determineReachability(boolean waitForResult) {
        if (waitForResult) {
            probe();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    probe();
                }
            }).start();
        }
    }

    public static int getConnectivity() {
        return sConnectivity;
    }

    private static void probe() {
        Message msg = new AylaCall("GET", AylaSystemUtils.cloudBaseURL() + "/ping", null, null).execute();
        sConnectivity = msg.what == 0 ? 0 : AylaCall.AML_ERROR_UNREACHABLE;
    }
}
