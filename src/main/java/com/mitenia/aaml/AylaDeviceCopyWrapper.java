/*
 * Copies chosen property values and triggers from one source device to one or more destination
 * devices, using promise-wrapped calls that each run a request and resolve or reject on its
 * Message. copyProperties first fetches the named properties on the source and on every
 * destination, then, if triggers are wanted, fetches property triggers and their application
 * triggers, and finally issues datapoint writes, trigger deletions on the destinations and trigger
 * re-creations from the source. Later stages read results that earlier ones stored on the shared
 * AylaProperty objects (datapoint, propertyTriggers, applicationTriggers), so the order of the
 * chained steps matters.
 */
package com.mitenia.aaml;

import android.os.Message;
import android.text.TextUtils;

import com.rensadex.Onyx.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AylaDeviceCopyWrapper {
    // Flag so we can do a boolean check
    public static final int COPY_PROPERTY_VALUES = 1;
    /**
     * The two values are separate bits, so they combine with bitwise OR: 3 copies both values and
     * triggers, 1 only values, 2 only triggers.
     */
    public static final int COPY_PROPERTY_TRIGGERS = 2;

    /**
     * The source device; every copy reads properties and triggers from it.
     */
    private AylaDevice mDevice;

    public AylaDeviceCopyWrapper(AylaDevice device) {
        mDevice = device;
    }

    public AylaDevice getDevice() {
        return mDevice;
    }

    /**
     * Queries the device argument, not mDevice, so the same method serves both the source and each
     * destination.
     */
    public Promise getProperties(final AylaDevice device, final List<String> properties) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                HashMap<String,String> params = new HashMap<>();

                // A null or empty list sends no names filter; otherwise names are joined by
                // spaces, so ["temp", "mode"] becomes "temp mode".
                if (properties != null && properties.size() > 0) {
                    String names = TextUtils.join(" ", properties.toArray(new String[properties.size()]));
                    params.put("names", names);
                }

                // execute() returns the request's Message directly, so the resolver waits for the
                // reply before settling.
                Message msg = device.getProperties(params).execute();

                if (MiteNia.succeeded(msg)) {
                    // On success msg.obj holds a JSON array of properties, which resolves as a
                    // mutable ArrayList.
                    AylaProperty[] propertyArray = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaProperty[].class);

                    ArrayList<AylaProperty> propertyList = new ArrayList<>(Arrays.asList(propertyArray));
                    resolve(propertyList);
                } else {
                    reject(msg);
                }

            }
        });
    }

    public Promise createDatapoint(final AylaProperty property, final AylaDatapoint datapoint) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                Message msg = property.createDatapoint(datapoint).execute();

                if (MiteNia.succeeded(msg)) {
                    resolve(property);
                } else {
                    reject(msg);
                }
            }
        });
    }

    /**
     * Resolves with a list holding one application-trigger array per property trigger, after
     * storing the property triggers on property.propertyTriggers and each trigger's application
     * triggers on trigger.applicationTriggers.
     */
    public Promise getTriggers(final AylaProperty property) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {

                Message msg = property.getTriggers(null).execute();

                if (MiteNia.succeeded(msg)) {
                    AylaPropertyTrigger[] triggers = AylaSystemUtils.gson.fromJson((String) msg.obj, AylaPropertyTrigger[].class);
                    property.propertyTriggers = triggers;
                    resolve(triggers);
                } else {
                    reject(msg);
                }
            }

        }).then(new Promise.Runnable() {
            @Override
            public Object run(Object value) {

                ArrayList<Promise> appTriggerChain = new ArrayList<>();
                // Reads the array saved by the first step rather than the value argument; with no
                // triggers this passes an empty list to Promise.all.
                for (AylaPropertyTrigger trigger: property.propertyTriggers) {
                    appTriggerChain.add(getApplicationTriggers(trigger));
                }

                return Promise.all(appTriggerChain);
            }
        });
    }

    public  Promise getApplicationTriggers(final AylaPropertyTrigger trigger){
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {

                Message msg = trigger.getTriggers(null).execute();

                if (MiteNia.succeeded(msg)) {
                    AylaApplicationTrigger[]  appTriggers = AylaSystemUtils.gson.fromJson((String)msg.obj, AylaApplicationTrigger[].class);
                    trigger.applicationTriggers = appTriggers;
                    resolve(appTriggers);
                } else {
                    reject(msg);
                }

            }
        });
    }

    /**
     * Creates a property trigger on the given property and then recreates each of the source
     * trigger's application triggers on the trigger the server returned;
     * trigger.applicationTriggers must already be filled, as getTriggers does.
     */
    public Promise createTrigger(final AylaProperty property, final AylaPropertyTrigger trigger) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {

                Message msg = property.createTrigger(trigger).execute();

                if (MiteNia.succeeded(msg)) {
                    AylaPropertyTrigger responseTrigger = AylaSystemUtils.gson.fromJson((String)msg.obj, AylaPropertyTrigger.class);
                    // The array is rebuilt and replaced under the property's lock so that
                    // createTrigger and destroyTrigger calls on the same property do not overwrite
                    // each other's update; propertyTriggers must be non-null here for
                    // Arrays.asList.
                    synchronized (property) {
                        ArrayList<AylaPropertyTrigger> triggers = new ArrayList<>(Arrays.asList(property.propertyTriggers));
                        triggers.add(responseTrigger);
                        property.propertyTriggers = triggers.toArray(new AylaPropertyTrigger[triggers.size()]);
                    }
                    // The appended trigger lets the next step attach app triggers to the trigger
                    // the server returned, not to the source trigger.
                    resolve(responseTrigger);
                } else {
                    reject(msg);
                }
            }

        }).then(new Promise.Runnable() {
            @Override
            public Object run(Object value) {

                ArrayList<Promise> chain = new ArrayList<>();
                AylaPropertyTrigger newTrigger = (AylaPropertyTrigger) value;
                for (AylaApplicationTrigger appTrigger: trigger.applicationTriggers) {
                    chain.add(createAppTrigger(newTrigger, appTrigger));
                }
                return Promise.all(chain);
            }
        });
    }

    /**
     * Chooses the create call by matching appTrigger.name exactly, and resolves with the property
     * trigger the application trigger was attached to.
     */
    public Promise createAppTrigger(final AylaPropertyTrigger propertyTrigger, final AylaApplicationTrigger appTrigger) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {

                Message msg;
                if (TextUtils.equals("sms", appTrigger.name)) {
                    msg = propertyTrigger.createSMSApplicationTrigger(appTrigger).execute();
                } else if (TextUtils.equals("email", appTrigger.name)) {
                    msg = propertyTrigger.createEmailApplicationTrigger(appTrigger).execute();
                } else if (TextUtils.equals("push_android", appTrigger.name)) {
                    msg = propertyTrigger.createPushApplicationTrigger(appTrigger).execute();
                } else {
                    // unsupported application trigger type, report as failed
                    msg = new Message();
                    msg.what = 1;
                }

                if (MiteNia.succeeded(msg)) {
                    resolve(propertyTrigger);
                } else {
                    reject(msg);
                }
            }
        });
    }

    public Promise destroyTrigger(final AylaProperty property, final AylaPropertyTrigger trigger) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {

                Message msg = property.destroyTrigger(trigger).execute();

                if (MiteNia.succeeded(msg)) {
                    synchronized (property) {
                        ArrayList<AylaPropertyTrigger> triggers = new ArrayList<>(Arrays.asList(property.propertyTriggers));
                        // remove uses equals and drops only the first match; if the trigger is not
                        // in the array, the array is rebuilt unchanged.
                        triggers.remove(trigger);
                        property.propertyTriggers = triggers.toArray(new AylaPropertyTrigger[triggers.size()]);
                    }
                    resolve(property);
                } else {
                    reject(msg);
                }
            }
        });
    }

    /**
     * Single-destination form that wraps the device in a one-element list.
     */
    public Promise copyProperties(final String[] properties, final AylaDevice device, final int flags) {
        final ArrayList<AylaDevice> list = new ArrayList<>();
        list.add(device);

        return copyProperties(properties, list, flags);
    }

    public Promise copyProperties(final String[] properties, final ArrayList<AylaDevice> destinationDevices, final int flags) {
        ArrayList<Promise> promiseList = new ArrayList<>();
        // The source fetch goes first, then one per destination; the properties array must not be
        // null because it is passed to Arrays.asList.
        promiseList.add(getProperties(mDevice, Arrays.asList(properties)));
        for (AylaDevice destinationDevice : destinationDevices)
            promiseList.add(getProperties(destinationDevice, Arrays.asList(properties)));

        return Promise.all(promiseList).then(new Promise.Runnable() {
            @Override
            public Object run(Object value) {
                // Without the trigger bit the trigger fetch is skipped and the chain moves on with
                // true.
                if ((flags & COPY_PROPERTY_TRIGGERS) == 0) {
                    return Promise.resolve(true);
                }

                // get triggers for the source device and destination devices
                ArrayList<Promise> triggerPromises = new ArrayList<>();
                for (String property : properties) {
                    // For each property name this queues one trigger fetch on the source and one
                    // per destination, so 2 names and 3 destinations give 8 fetches.
                    triggerPromises.add(getTriggers(mDevice.findProperty(property)));
                    for (AylaDevice device : destinationDevices)
                        triggerPromises.add(getTriggers(device.findProperty(property)));
                }

                return Promise.all(triggerPromises);
            }
        }).then(new Promise.Runnable() {
            @Override
            public Object run(Object value) {
                ArrayList<Promise> promiseList = new ArrayList<>();
                ArrayList<String> propertyList = new ArrayList<>(Arrays.asList(properties));

                // Destinations are visited per property; a value copy writes the source property's
                // stored datapoint, and a trigger copy first queues deletion of every existing
                // destination trigger and then creation of every source trigger.
                for (String property_name : properties) {

                    AylaProperty destinationProperty;
                    AylaProperty sourceProperty = mDevice.findProperty(property_name);

                    // A property name the source does not have is skipped without error.
                    if (sourceProperty != null && propertyList.contains(sourceProperty.name)) {
                        for (AylaDevice destinationDevice : destinationDevices) {
                            destinationProperty = destinationDevice.findProperty(property_name);
                            if (destinationProperty != null) {
                                if ((flags & COPY_PROPERTY_VALUES) > 0) {
                                    promiseList.add(createDatapoint(destinationProperty, sourceProperty.datapoint));
                                }

                                if ((flags & COPY_PROPERTY_TRIGGERS) > 0) {
                                    // destroy all triggers for the current device
                                    if (destinationProperty.propertyTriggers != null) {
                                        for (AylaPropertyTrigger trigger : destinationProperty.propertyTriggers) {
                                            promiseList.add(destroyTrigger(destinationProperty, trigger));
                                        }
                                    }

                                    // create all triggers for the source device on the current device
                                    if (sourceProperty.propertyTriggers != null) {
                                        for (AylaPropertyTrigger trigger : sourceProperty.propertyTriggers) {
                                            promiseList.add(createTrigger(destinationProperty, trigger));
                                        }
                                    }
                                }
                            }

                            else {
                                String message = "Target property '" + sourceProperty.name + "' not found in target device '" + destinationDevice.productName + "' for copy.";
                                // A destination lacking the property ends this step with a
                                // rejected promise carrying the message, instead of returning the
                                // operations already listed.
                                return Promise.reject(message);
                            }
                        }
                    }
                }

                // Otherwise the step waits on all queued writes, deletions and creations through
                // Promise.all.
                return Promise.all(promiseList);
            }
        });
    }
}
