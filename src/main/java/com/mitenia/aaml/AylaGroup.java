/*
 * Wraps a device group held by the cloud device service and exposes its REST operations as
 * promises: create, list, fetch detail, rename, delete, and add or remove one device. Each
 * operation builds a Volley request against the service's /groups endpoints inside a Promise
 * resolver and settles the promise from the response or error listener. Instance methods change
 * the local fields only after a successful response, editing the shared devices list in place
 * while holding a lock on it. getGroupsAndDevices chains the device list, the group list and one
 * detail fetch per group into a single promise.
 */
package com.mitenia.aaml;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.rensadex.Onyx.Promise;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONStringer;

public class AylaGroup implements Serializable {
    /**
     * Value the rename promise is rejected with when the new name is empty.
     */
    public static final int ERROR_EMPTY_GROUP_NAME = 0;
    @Expose
    public int device_count;
    @Expose
    public String key;
    @Expose
    public String name;
    @Expose
    public ArrayList<AylaGroupDevice> devices;
    /**
     * Volley tag set on the /devices request of getGroupsAndDevices so that request can be
     * cancelled with cancelAll when the chain fails.
     */
    private static final String TAG_GET_GROUPS_WITH_DEVICES = "getGroupsAndDevices";

    /**
     * Gson uses this no-argument constructor, so a group whose JSON lacks name or devices keeps an
     * empty name and an empty, non-null list.
     */
    public AylaGroup() {
        name = "";
        devices = new ArrayList<>();
    }

    /**
     * Posts a new group and resolves with the server's copy of it. For name "Kitchen" and keys {5,
     * 9} the body is {"group":{"name":"Kitchen","devices":{"device_id":[5,9]}}}; an empty key
     * array gives an empty device_id list.
     */
    public static Promise create(final String name, final Number[] devicesKeys) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String postParams;

                try {
                    JSONStringer object = new JSONStringer().object().key("group").object().key("name").value(name);
                    object.key("devices").object().key("device_id").array();
                    for (Number devicesKey : devicesKeys) {
                        object.value(devicesKey);
                    }
                    // Closes, in order, the id array, the devices object, the group object and the
                    // outer object; dropping one leaves the JSON unfinished.
                    object.endArray().endObject().endObject().endObject();
                    postParams = object.toString();
                } catch (JSONException e) {
                    reject("Problem stringifying request object");
                    return;
                }

                String reqURL = AylaSystemUtils.deviceServiceBaseURL() + "/groups";
                AylaRequest req = new AylaRequest(Request.Method.POST, reqURL, postParams, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response wraps the group under a "group" key, which
                        // AylaGroupContainer mirrors.
                        AylaGroupContainer groupContainer = AylaRequest.getGson().fromJson(response, AylaGroupContainer.class);
                        AylaGroup group = groupContainer.group;
                        resolve(group);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });

                AylaRequest.getRequestQueue().add(req);
            }
        });
    }

    /**
     * Lists all groups: the response is a JSON array of {"group": ...} wrappers, unwrapped here
     * into an ArrayList of AylaGroup in server order. Each group carries only what the list
     * response holds; getGroupDetail refills its devices.
     */
    public static Promise getGroups() {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String reqURL = AylaSystemUtils.deviceServiceBaseURL() + "/groups";
                AylaRequest req = new AylaRequest(Request.Method.GET, reqURL, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AylaGroupContainer[] groupsArray = AylaRequest.getGson().fromJson(response, AylaGroupContainer[].class);
                        ArrayList<AylaGroup> groups = new ArrayList<>();
                        for (AylaGroupContainer groupContainer : groupsArray) {
                            AylaGroup group = groupContainer.group;
                            groups.add(group);
                        }
                        resolve(groups);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });

                AylaRequest.getRequestQueue().add(req);
            }
        });
    }

    /**
     * Resolves with Object[]{groups, devices}: each group with its devices list refreshed by
     * getGroupDetail, and each device from /devices. Both lists are created here and filled by
     * callbacks, so most promise results in the chain are not used.
     */
    public static Promise getGroupsAndDevices() {
        final ArrayList<AylaDevice> devices = new ArrayList<>();
        final ArrayList<AylaGroup> groups = new ArrayList<>();

        // The /devices fetch resolves with null; its output goes into the captured devices list.
        Promise devicesPromise = new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String reqURL = AylaSystemUtils.deviceServiceBaseURL() + "/devices";
                AylaRequest req = new AylaRequest(Request.Method.GET, reqURL, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Devices are parsed with AylaCommProxy's parser rather than the
                        // AylaRequest Gson used for groups.
                        Gson gson = AylaCommProxy.getParser();
                        AylaDeviceContainer[] array = gson.fromJson(response, AylaDeviceContainer[].class);
                        for (AylaDeviceContainer d : array) {
                            devices.add(d.device);
                        }
                        resolve(null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });

                req.setTag(TAG_GET_GROUPS_WITH_DEVICES);
                AylaRequest.getRequestQueue().add(req);
            }
        });

        // The combined result is read as an array in argument order, so index 1 is the list that
        // getGroups resolved with.
        return Promise.all(devicesPromise, getGroups()).then(new Promise.Runnable() {
            @Override
            public Object run(Object result) {
                Object[] objectArray = (Object[]) result;

                ArrayList<Promise> promises = new ArrayList<Promise>();

                groups.addAll((ArrayList<AylaGroup>) objectArray[1]);

                // One detail request per group, all started together; with no groups the list of
                // promises is empty.
                for (AylaGroup group : groups) {
                    promises.add(group.getGroupDetail());
                }

                return Promise.all(promises);
            }
        }).then(new Promise.Runnable() {
            @Override
            public Object run(Object result) {
                // The detail results are ignored: getGroupDetail filled the devices of the same
                // instances held in groups, so this array carries the detailed groups.
                return new Object[]{groups, devices};
            }
        }).fail(new Promise.Runnable() {
            @Override
            public Object run(Object result) {
                // Only the tagged /devices request is cancelled; the group list and detail
                // requests carry no tag. Returning a rejected promise passes the failure on to the
                // caller.
                AylaRequest.getRequestQueue().cancelAll(TAG_GET_GROUPS_WITH_DEVICES);
                return Promise.reject(result);
            }
        });
    }

    /**
     * Fetches /groups/{key}, copies its device list into this group's existing devices list, then
     * resolves with this same instance.
     */
    public Promise getGroupDetail() {
        final AylaGroup group = this;

        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // Send GET request with key and expect group
                String reqURL = AylaSystemUtils.deviceServiceBaseURL() + "/groups/" + group.key;
                AylaRequest request = new AylaRequest(Request.Method.GET, reqURL, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AylaGroupContainer groupContainer = AylaRequest.getGson().fromJson(response, AylaGroupContainer.class);

                        // Clearing and refilling the list under its own lock, instead of assigning
                        // a new list, keeps references held elsewhere, such as the groups list in
                        // getGroupsAndDevices, pointing at current data.
                        synchronized (group.devices) {
                            group.devices.clear();

                            for (AylaGroupDevice device : groupContainer.group.devices) {
                                group.devices.add(device);
                            }
                        }

                        resolve(group);
                    }
                }, new Response.ErrorListener() {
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
     * Renames the group with a PUT of {"group":{"name":...}}, e.g. "Bedroom" gives
     * {"group":{"name":"Bedroom"}}, changes the local name only after the server accepts it, and
     * resolves with this group.
     */
    public Promise rename(final String name) {
        final AylaGroup group = this;

        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // The empty-name check runs inside the resolver, so it surfaces as a rejection
                // with ERROR_EMPTY_GROUP_NAME and no request is sent.
                if (name.equals("")) {
                    reject(ERROR_EMPTY_GROUP_NAME);
                    return;
                }

                String postParams;
                try {
                    postParams = new JSONStringer().object().key("group").object().key("name").value(name).endObject().endObject().toString();
                } catch (JSONException e) {
                    reject("Problem stringifying request object");
                    return;
                }

                String reqURL = AylaSystemUtils.deviceServiceBaseURL() + "/groups/" + group.key;
                AylaRequest req = new AylaRequest(Request.Method.PUT, reqURL, postParams, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (name) {
                            group.name = name;
                        }
                        resolve(group);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });

                AylaRequest.getRequestQueue().add(req);

            }
        });
    }

    /**
     * Deletes the group and resolves with the raw response body; no local field is changed.
     */
    public Promise delete() {
        // The key is read when delete is called, so later changes to key don't change which group
        // the request targets.
        final String groupKey = this.key;

        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String reqURL = AylaSystemUtils.deviceServiceBaseURL() + "/groups/" + groupKey;
                AylaRequest req = new AylaRequest(Request.Method.DELETE, reqURL, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        resolve(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });

                AylaRequest.getRequestQueue().add(req);
            }
        });
    }

    /**
     * Adds one device by key: a null key rejects at once, and a key already in devices resolves
     * with this group without sending any request.
     */
    public Promise addDevice(final Number key) {
        if (key == null) {
            return Promise.reject("Invalid device");
        }

        for (AylaGroupDevice d : devices) {
            // Keys compare by longValue, so a stored Integer 42 matches a Long 42 passed in.
            if (d.key.longValue() == key.longValue()) {
                return Promise.resolve(this);
            }
        }

        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String postParams;

                try {
                    // The id is sent as a string: key 42 gives {"device_id":"42"}.
                    postParams = new JSONStringer().object().key("device_id").value(key.toString()).endObject().toString();
                } catch (JSONException e) {
                    reject("Problem stringifying request object");
                    return;
                }

                String reqURL = AylaSystemUtils.deviceServiceBaseURL() + "/groups/" + AylaGroup.this.key + "/devices";
                AylaRequest req = new AylaRequest(Request.Method.POST, reqURL, postParams, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = AylaRequest.getGson();

                        AylaGroupContainer groupContainer = gson.fromJson(response, AylaGroupContainer.class);
                        AylaGroup group = groupContainer.group;

                        // Only the newly added device is copied from the server's group into the
                        // local list, and device_count is taken from the server; the promise
                        // resolves with the raw response string.
                        synchronized (devices) {
                            for (AylaGroupDevice d : group.devices) {
                                if (d.key.longValue() == key.longValue()) {
                                    devices.add(d);
                                    device_count = group.device_count;
                                    break;
                                }
                            }
                        }

                        resolve(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });

                AylaRequest.getRequestQueue().add(req);
            }
        });
    }

    /**
     * Removes one device by key and, once the server confirms, drops the first matching local
     * entry and copies the server's device_count. A null key rejects without a request; a key not
     * in devices still sends the DELETE and leaves the local list unchanged.
     */
    public Promise removeDevice(final Number key) {
        if (key == null) {
            return Promise.reject("Invalid device");
        }

        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String reqURL = AylaSystemUtils.deviceServiceBaseURL() + "/groups/" + AylaGroup.this.key + "/devices/" + key.toString();
                AylaRequest req = new AylaRequest(Request.Method.DELETE, reqURL, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = AylaRequest.getGson();
                        AylaGroupContainer groupContainer = gson.fromJson(response, AylaGroupContainer.class);
                        AylaGroup group = groupContainer.group;

                        synchronized (devices) {
                            for (AylaGroupDevice d : devices) {
                                if (d.key.longValue() == key.longValue()) {
                                    devices.remove(d);
                                    device_count = group.device_count;
                                    // The break ends the loop right after the removal, so the
                                    // iterator is not advanced over the changed list.
                                    break;
                                }
                            }
                        }

                        resolve(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });

                AylaRequest.getRequestQueue().add(req);
            }
        });
    }
}
