// Stand-in for the cloud SDK's property trigger class (com.mitenia.aaml.AylaPropertyTrigger): written from the app's calls only.
package com.mitenia.aaml;

import android.os.Handler;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A trigger on a property, with its application triggers (e-mail, SMS, push) under
 * {base}/triggers/{key}/trigger_apps; one application trigger is {base}/trigger_apps/{key}.
 */
public class AylaPropertyTrigger {
    Long key;
    public String triggerType;
    public String compareType;
    public String value;
    public AylaApplicationTrigger[] applicationTriggers;

    public AylaPropertyTrigger() {
    }

    public void getTriggers(Handler handler, Map<String, String> params) {
        getTriggers(params).send(handler);
    }

    public AylaCall getTriggers(Map<String, String> params) {
        return new AylaCall("GET", url() + "/trigger_apps", null, new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                return AylaSystemUtils.gson.toJson(
                        AylaJson.parseArray(response, "trigger_app", AylaApplicationTrigger[].class));
            }
        });
    }

    public void createEmailApplicationTrigger(Handler handler, AylaApplicationTrigger trigger) {
        createEmailApplicationTrigger(trigger).send(handler);
    }

    public AylaCall createEmailApplicationTrigger(AylaApplicationTrigger trigger) {
        return createApplicationTrigger("email", trigger);
    }

    public void createSMSApplicationTrigger(Handler handler, AylaApplicationTrigger trigger) {
        createSMSApplicationTrigger(trigger).send(handler);
    }

    public AylaCall createSMSApplicationTrigger(AylaApplicationTrigger trigger) {
        return createApplicationTrigger("sms", trigger);
    }

    public void createPushApplicationTrigger(Handler handler, AylaApplicationTrigger trigger) {
        createPushApplicationTrigger(trigger).send(handler);
    }

    public AylaCall createPushApplicationTrigger(AylaApplicationTrigger trigger) {
        return createApplicationTrigger("push_android", trigger);
    }

    public void updateEmailApplicationTrigger(Handler handler, AylaApplicationTrigger trigger) {
        updateApplicationTrigger("email", trigger).send(handler);
    }

    public void updateSMSApplicationTrigger(Handler handler, AylaApplicationTrigger trigger) {
        updateApplicationTrigger("sms", trigger).send(handler);
    }

    public void updatePushApplicationTrigger(Handler handler, AylaApplicationTrigger trigger) {
        updateApplicationTrigger("push_android", trigger).send(handler);
    }

    /** Deletes one application trigger of this trigger. */
    public void destroyTrigger(Handler handler, AylaApplicationTrigger trigger) {
        new AylaCall("DELETE", AylaSystemUtils.deviceServiceBaseURL() + "/trigger_apps/" + trigger.key, null, null)
                .send(handler);
    }

    private String url() {
        return AylaSystemUtils.deviceServiceBaseURL() + "/triggers/" + key;
    }

    private AylaCall createApplicationTrigger(String name, AylaApplicationTrigger trigger) {
        return new AylaCall("POST", url() + "/trigger_apps", body(name, trigger), APP_TRIGGER);
    }

    private AylaCall updateApplicationTrigger(String name, AylaApplicationTrigger trigger) {
        return new AylaCall("PUT", AylaSystemUtils.deviceServiceBaseURL() + "/trigger_apps/" + trigger.key,
                body(name, trigger), APP_TRIGGER);
    }

    private static String body(String name, AylaApplicationTrigger trigger) {
        JsonObject posted = AylaSystemUtils.gson.toJsonTree(trigger).getAsJsonObject();
        posted.remove("key");
        posted.addProperty("name", name);
        JsonObject body = new JsonObject();
        body.add("trigger_app", posted);
        return body.toString();
    }

    private static final AylaCall.Converter APP_TRIGGER = new AylaCall.Converter() {
        @Override
        public String convert(String response) {
            return AylaSystemUtils.gson.toJson(
                    AylaJson.parse(response, "trigger_app", AylaApplicationTrigger.class));
        }
    };
}
