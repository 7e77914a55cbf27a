// Stand-in for Google Analytics' Tracker: keeps the screen names it is sent instead of uploading them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private String mScreenName;
    private final List<String> mSentScreenNames = new ArrayList<>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        mSentScreenNames.add(mScreenName);
    }

    public List<String> getSentScreenNames() {
        return mSentScreenNames;
    }
}
