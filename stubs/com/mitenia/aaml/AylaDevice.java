// Stand-in for the cloud SDK's device class (com.mitenia.aaml.AylaDevice): written from the app's calls only.
package com.mitenia.aaml;

import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A device of the signed-in user as the cloud lists it ({base}/devices, {base}/devices/{key}).
 * getProperties remembers what it loaded on this instance for findProperty.
 */
public class AylaDevice extends AylaSystemUtils {
    Integer key;
    public String dsn;
    public String productName;
    public String connectionStatus;
    public String oemModel;
    public String productClass;
    public String registrationType;
    public AylaGrant grant;

    private transient Map<String, AylaProperty> mProperties = new HashMap<>();

    public AylaDevice() {
    }

    public Number getKey() {
        return key;
    }

    public static void getDevices(Handler handler) {
        new AylaCall("GET", deviceServiceBaseURL() + "/devices", null, new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                return gson.toJson(AylaJson.parseArray(response, "device", AylaDevice[].class));
            }
        }).send(handler);
    }

    public void getDeviceDetail(Handler handler) {
        new AylaCall("GET", url(), null, new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                return gson.toJson(AylaJson.parse(response, "device", AylaDevice.class));
            }
        }).send(handler);
    }

    public void getProperties(Handler handler) {
        getProperties(handler, null);
    }

    public void getProperties(Handler handler, Map<String, String> params) {
        getProperties(params).send(handler);
    }

    /** "names" in params: space-separated property names; without it every property. */
    public AylaCall getProperties(Map<String, String> params) {
        String url = url() + "/properties";
        if (params != null && params.get("names") != null) {
            url += "?names=" + AylaJson.encode(params.get("names"));
        }
        return new AylaCall("GET", url, null, new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                AylaProperty[] properties = AylaJson.parseArray(response, "property", AylaProperty[].class);
                Map<String, AylaProperty> loaded = new HashMap<>();
                for (AylaProperty property : properties) {
                    loaded.put(property.name, property);
                }
                synchronized (AylaDevice.this) {
                    mProperties = loaded;
                }
                return gson.toJson(properties);
            }
        });
    }

    public synchronized AylaProperty findProperty(String name) {
        return mProperties == null ? null : mProperties.get(name);
    }

    /** Changes the given fields ("productName", ...) of this device. */
    public void update(Handler handler, Map<String, String> params) {
        JsonObject device = new JsonObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            device.addProperty(snakeCase(entry.getKey()), entry.getValue());
        }
        JsonObject body = new JsonObject();
        body.add("device", device);
        new AylaCall("PUT", url(), body.toString(), new AylaCall.Converter() {
            @Override
            public String convert(String response) {
                return gson.toJson(AylaJson.parse(response, "device", AylaDevice.class));
            }
        }).send(handler);
    }

    /**
     * Registers a new device to the signed-in user: reads the registration token from the
     * thermostat's Wi-Fi module (AylaSetup's module address) and gives it, with dsn when known, to
     * the cloud. obj on success: the registered device.
     */
    public void registerNewDevice(Handler handler) {
        final String dsn = this.dsn;
        AylaSetup.send(handler, new Callable<Message>() {
            @Override
            public Message call() {
                Message token = new AylaCall("GET", AylaSetup.moduleURL() + "/regtoken.json", null, null).execute();
                if (token.what != 0) {
                    return token;
                }
                JsonObject device = new JsonObject();
                if (dsn != null) {
                    device.addProperty("dsn", dsn);
                }
                device.add("regtoken", new JsonParser().parse((String) token.obj).getAsJsonObject().get("regtoken"));
                JsonObject body = new JsonObject();
                body.add("device", device);
                return new AylaCall("POST", deviceServiceBaseURL() + "/devices", body.toString(), new AylaCall.Converter() {
                    @Override
                    public String convert(String response) {
                        return gson.toJson(AylaJson.parse(response, "device", AylaDevice.class));
                    }
                }).execute();
            }
        });
    }

    private String url() {
        return deviceServiceBaseURL() + "/devices/" + key;
    }

    private static String snakeCase(String name) {
        StringBuilder out = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                out.append('_').append(Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
