// Stand-in for the cloud SDK's property class (com.mitenia.aaml.AylaProperty): written from the app's calls only.
package com.mitenia.aaml;

import android.os.Handler;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A device property as the cloud lists it, with its current datapoint. Calls address it by its
 * cloud key: {base}/properties/{key}/datapoints and /triggers.
 */
public class AylaProperty extends AylaSystemUtils {
    Long key;
    public String name;
    public AylaDatapoint datapoint;
    public AylaDatapoint[] datapoints;
    public AylaPropertyTrigger[] propertyTriggers;

    public AylaProperty() {
        datapoint = new AylaDatapoint();
    }

    private String url() {
        return deviceServiceBaseURL() + "/properties/" + key;
    }

    public void createDatapoint(Handler handler, AylaDatapoint datapoint) {
        createDatapoint(datapoint).send(handler);
    }

    public AylaCall createDatapoint(AylaDatapoint datapoint) {
        JsonObject body = new JsonObject();
        JsonObject dp = new JsonObject();
        dp.addProperty("value", datapoint.value());
        body.add("datapoint", dp);
        return new AylaCall("POST", url() + "/datapoints", body.toString(), new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                // The property holds the value that the cloud accepted, as the demo models do.
                AylaProperty.this.datapoint = AylaJson.parse(response, "datapoint", AylaDatapoint.class);
                return gson.toJson(AylaProperty.this.datapoint);
            }
        });
    }

    /** Latest datapoints, "count" of them at most. On failure obj is null (callers parse it as an array). */
    public void getDatapointsByActivity(Handler handler, Map<String, String> params) {
        String url = url() + "/datapoints";
        if (params != null && params.get("count") != null) {
            url += "?limit=" + AylaJson.encode(params.get("count"));
        }
        new AylaCall("GET", url, null, new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                return gson.toJson(AylaJson.parseArray(response, "datapoint", AylaDatapoint[].class));
            }
        }).nullOnError().send(handler);
    }

    public void getTriggers(Handler handler, Map<String, String> params) {
        getTriggers(params).send(handler);
    }

    public AylaCall getTriggers(Map<String, String> params) {
        return new AylaCall("GET", url() + "/triggers", null, new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                return gson.toJson(AylaJson.parseArray(response, "trigger", AylaPropertyTrigger[].class));
            }
        });
    }

    public void createTrigger(Handler handler, AylaPropertyTrigger trigger) {
        createTrigger(trigger).send(handler);
    }

    public AylaCall createTrigger(AylaPropertyTrigger trigger) {
        JsonObject posted = gson.toJsonTree(trigger).getAsJsonObject();
        posted.remove("key");
        posted.remove("application_triggers");
        JsonObject body = new JsonObject();
        body.add("trigger", posted);
        return new AylaCall("POST", url() + "/triggers", body.toString(), new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                return gson.toJson(AylaJson.parse(response, "trigger", AylaPropertyTrigger.class));
            }
        });
    }

    public AylaCall destroyTrigger(AylaPropertyTrigger trigger) {
        return new AylaCall("DELETE", deviceServiceBaseURL() + "/triggers/" + trigger.key, null, null);
    }
}
