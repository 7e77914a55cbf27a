/*
 * Reads, replaces and deletes the postal address stored for a device at the device service's
 * /devices/{key}/addr endpoint, and maps it to and from JSON. Each static method returns a Promise
 * whose resolver builds the URL, queues an AylaRequest and settles from the Volley listeners:
 * resolved with the fetched address, the updated address or true, or rejected with the
 * VolleyError. JSON travels wrapped under the key "addr", which the private container class
 * supplies, and the nested adapter rebuilds an address field by field.
 */
package com.mitenia.aaml;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rensadex.Onyx.Promise;

import java.io.Serializable;
import java.lang.reflect.Type;

/** @exclude
 * AylaDeviceAddress
 * Container for an address document as returned from the device service.
 */
public class AylaDeviceAddress implements Serializable {

    /**
     * Every field starts as an empty string, so an address built here or by the adapter has no
     * null parts; a field the JSON leaves out or sets to null stays "".
     */
    @Expose
    public String street = "";
    @Expose
    public String city = "";
    @Expose
    public String state = "";
    @Expose
    public String country = "";
    /**
     * Called postalCode in Java but read and written under the JSON key "zip".
     */
    @Expose
    @SerializedName("zip")
    public String postalCode = "";

    /** @exclude
     * This Ayla framework only methods
     */
    public static Promise getAddressForDevice(final AylaDevice device) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // For a device whose key is 42 the URL ends in "/devices/42/addr"; the update and
                // delete calls below use the same path.
                String url = AylaSystemUtils.deviceServiceBaseURL() + "/devices/" + device.getKey().toString() + "/addr";

                // A GET with no body; it is only sent once added to the shared queue at the end of
                // run, and the promise settles later from one of the two listeners.
                AylaRequest request = new AylaRequest(
                        Request.Method.GET,
                        url,
                        null,

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The body is expected to hold the address under "addr", so it is
                                // parsed into the container and the inner object is unwrapped
                                // before resolving.
                                AylaDeviceAddressContainer container = AylaRequest.getGson().fromJson(response, AylaDeviceAddressContainer.class);
                                AylaDeviceAddress address = container.address;

                                resolve(address);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                reject(error);
                            }
                        });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    public static Promise updateAddressForDevice(final AylaDevice device, final AylaDeviceAddress address) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {

                // Wrapping the address in the container gives the PUT body the same {"addr":
                // {...}} shape that the GET response uses.
                AylaDeviceAddressContainer container = new AylaDeviceAddressContainer();
                container.address = address;
                String requestBody = AylaRequest.getGson().toJson(container);

                String url = AylaSystemUtils.deviceServiceBaseURL() + "/devices/" + device.getKey().toString() + "/addr";

                AylaRequest request = new AylaRequest(
                        Request.Method.PUT,
                        url,
                        requestBody,

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The promise resolves with the address the server sent back, not
                                // with the object passed in.
                                AylaDeviceAddressContainer container = AylaRequest.getGson().fromJson(response, AylaDeviceAddressContainer.class);
                                AylaDeviceAddress updatedAddress = container.address;

                                resolve(updatedAddress);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                reject(error);
                            }
                        });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    public static Promise deleteAddressForDevice(final AylaDevice device) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String url = AylaSystemUtils.deviceServiceBaseURL() + "/devices/" + device.getKey().toString() + "/addr";

                AylaRequest request = new AylaRequest(
                        Request.Method.DELETE,
                        url,
                        null,

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The response body is not read; any successful reply resolves the
                                // promise with true.
                                resolve(true);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                reject(error);
                            }
                        });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Copies each of the five keys only when it is present and not JSON null, so absent keys keep
     * the empty-string defaults; for example {"city": "Springfield", "zip": null} gives city
     * "Springfield" and postalCode "". The input must be a JSON object, since getAsJsonObject is
     * called without a check.
     */
    public static class AylaDeviceAddressTypeAdapter implements JsonDeserializer<AylaDeviceAddress> {
        @Override
        public AylaDeviceAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            AylaDeviceAddress deviceAddress = new AylaDeviceAddress();

            JsonObject jsonObject = json.getAsJsonObject();
            if (jsonObject.has("street") && !jsonObject.get("street").isJsonNull()) {
                deviceAddress.street = jsonObject.get("street").getAsString();
            }

            if (jsonObject.has("city") && !jsonObject.get("city").isJsonNull()) {
                deviceAddress.city = jsonObject.get("city").getAsString();
            }

            if (jsonObject.has("state") && !jsonObject.get("state").isJsonNull()) {
                deviceAddress.state = jsonObject.get("state").getAsString();
            }

            if (jsonObject.has("country") && !jsonObject.get("country").isJsonNull()) {
                deviceAddress.country = jsonObject.get("country").getAsString();
            }

            if (jsonObject.has("zip") && !jsonObject.get("zip").isJsonNull()) {
                deviceAddress.postalCode = jsonObject.get("zip").getAsString();
            }

            return deviceAddress;
        }
    }

    /**
     * Gives the address its "addr" JSON key in both request bodies and parsed responses.
     */
    private static class AylaDeviceAddressContainer {
        @Expose
        @SerializedName("addr")
        private AylaDeviceAddress address;
    }
}
