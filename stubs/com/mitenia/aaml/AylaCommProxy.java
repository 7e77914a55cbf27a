// Stand-in for the cloud SDK's parser access (com.mitenia.aaml.AylaCommProxy): written from the app's calls only.
package com.mitenia.aaml;

import com.google.gson.Gson;

public class AylaCommProxy {
    /** The Gson the cloud's device JSON and the SDK's own classes are read and written with. */
    public static Gson getParser() {
        return AylaSystemUtils.gson;
    }
}
