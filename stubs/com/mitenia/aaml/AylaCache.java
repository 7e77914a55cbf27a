// Stand-in for the cloud SDK's response cache (com.mitenia.aaml.AylaCache): written from the app's calls only.
package com.mitenia.aaml;

/**
 * This SDK replacement keeps no response cache (every call goes to the cloud), so there is nothing
 * to clear; the per-instance property list of AylaDevice.findProperty is not a cache of responses
 * but the state of that device object.
 */
public class AylaCache {
    public static void clearAll() {
    }
}
