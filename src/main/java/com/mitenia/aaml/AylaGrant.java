/*
 * Holds one device share grant (operation, role, start and end dates, user and share ids), and
 * toString renders it as JSON with the shared Gson.
 */
package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

/**
 * AylaGrant
 *
 * object containing shared rights for a device
 */
public class AylaGrant {

    @Expose public String operation;
    @Expose public String role;
    @Expose public String startDateAt;
    @Expose public String endDateAt;
    @Expose String userId;
    @Expose public String shareId;

    @Override
    public String toString() {
        return AylaSystemUtils.gson.toJson(this, AylaGrant.class);
    }
}
