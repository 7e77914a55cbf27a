package com.rensadex.Onyx;

import standin.push.PushRegistrationService;

/**
 * Registers this install for push notifications; registrationId is the token that push triggers
 * are sent to.
 */
public class GcmPushNotification {
    public static String registrationId;

    public void init(String senderId) {
        registrationId = PushRegistrationService.register(senderId);
    }
}
