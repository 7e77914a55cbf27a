/*
 * Keeps a model of one Ayla device up to date by polling its properties and its details on two
 * background schedulers, writing received properties into fields by name, and announcing results
 * through local broadcasts. initWithDevice must be called first: start and stop do nothing without
 * a device, and the request methods use the device directly. Property polling asks only for names
 * that are both polled and required, checks that every required property carries a value, and only
 * then updates the fields and calls didUpdateProperties. updateProperties fills only public
 * AylaProperty fields of the runtime class, and the two hook methods are empty here so that a
 * subclass can override them.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mitenia.aaml.AylaCache;
import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaLanMode;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaSystemUtils;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UTAylaDeviceModel {
    /**
     * Intent actions sent through the local broadcast manager, so listeners can tell a failed
     * request or validation from a successful refresh.
     */
    public static final String NOTIFCATION_MODEL_DID_ERROR        = "ayla_device_model_error";
    public static final String NOTIFCATION_MODEL_DID_UPDATE       = "ayla_device_model_updated";
    /**
     * Role assumed when the device carries no grant.
     */
    public static final String USER_ROLE_OWNER                    = "OEM::OWNER";

    public String connectionStatus                                = "";
    public AylaDevice device;
    protected AylaHandler mNotifierHandler;
    protected AylaHandler mReachabilityHandler;

    protected ScheduledThreadPoolExecutor mPollingTimer;
    protected ScheduledThreadPoolExecutor mDeviceDetailsPollingTimer;
    protected LocalBroadcastManager mBroadcastManager;
    private String userRole;
    private boolean mIsPolling                                    = false;
    /**
     * Static, so these lists are shared by every instance; the accessor methods below return them
     * as they are.
     */
    protected static ArrayList<String> sAllProperties;
    protected static ArrayList<String> sRequiredProperties;
    protected static ArrayList<String> sPolledProperties;
    protected static ArrayList<String> sProgramProperties;

    /**
     * Intervals in seconds: properties are polled every 15 s on a slow connection and every 5 s
     * otherwise, and device details every 30 s.
     */
    public final int SLOW_CONNECTION_DEV_POLLING_INTERVAL         = 15;
    public final int NORMAL_CONNECTION_DEV_POLLING_INTERVAL       = 5;
    public final int DEVICE_DETAIL_POLLING_INTERVAL               = 30;

    public UTAylaDeviceModel(Context context) {
        mBroadcastManager                                         = LocalBroadcastManager.getInstance(context);
    }

    public UTAylaDeviceModel initWithDevice(AylaDevice device) {
        this.device                                               = device;
        userRole                                                  = userRoleForDevice(device);
        // Clears the library cache on each bind, before any polling for this device starts.
        AylaCache.clearAll();
        return this;
    }

    /**
     * A null device, or a device without a grant, is treated as the owner.
     */
    public String userRoleForDevice(AylaDevice device) {
        return (device != null &&
                device.grant != null) ? device.grant.role : UTAylaDeviceModel.USER_ROLE_OWNER;
    }

    public boolean isPolling() {
        return mIsPolling;
    }

    public void start() {
        // Without a bound device the call leaves the polling flag and the schedulers unchanged;
        // stop follows the same rule.
        if (device != null) {
            mIsPolling = true;
            AylaLanMode.disable();
            startPolling();
        }
    }

    public void stop() {
        if (device != null) {
            mIsPolling = false;
            stopPolling();
            UTModel.isLanModeEnabled                              = false;
        }
    }

    public void startPolling() {
        // A scheduler is created only when none exists or the previous one is shutting down, so a
        // second startPolling call does not add a second set of polls.
        if (mPollingTimer                                         == null ||
            mPollingTimer.isTerminating() ||
            mPollingTimer.isTerminated()) {
            long pollingInterval;
            mPollingTimer = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
            // If the phone is on a slow connection increase polling interval
            pollingInterval = AylaSystemUtils.slowConnection == 1 ?
                    SLOW_CONNECTION_DEV_POLLING_INTERVAL : NORMAL_CONNECTION_DEV_POLLING_INTERVAL;
            // An initial delay of 0 runs the first poll at once, then at 5, 10, 15 s on a normal
            // connection, or 15, 30 s when slowConnection is 1. The interval is read only when the
            // scheduler is created, so a change in connection speed applies after the next stop
            // and start.
            mPollingTimer.scheduleAtFixedRate(new HandlePolling(this), 0, pollingInterval, TimeUnit.SECONDS);
        }
        if (mDeviceDetailsPollingTimer                            == null ||
            mDeviceDetailsPollingTimer.isTerminating() ||
            mDeviceDetailsPollingTimer.isTerminated()) {
            mDeviceDetailsPollingTimer                            =
                    (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
            mDeviceDetailsPollingTimer.scheduleAtFixedRate(new HandleDeviceDetailsPolling(this), 0,
                                                           DEVICE_DETAIL_POLLING_INTERVAL,
                                                           TimeUnit.SECONDS);
        }
    }

    public void stopPolling() {
        if (mPollingTimer                                         != null) {
            // shutdown stops future runs but lets a running poll finish; the shut-down scheduler
            // is replaced on the next startPolling.
            mPollingTimer.shutdown();
        }
        if (mDeviceDetailsPollingTimer                            != null) {
            mDeviceDetailsPollingTimer.shutdown();
        }
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * Empty here, so returnHandler is never called unless an override calls it.
     */
    public void getDeviceTriggers(AylaHandler returnHandler) {
        // Override in child class
    }

    public ArrayList<String> allProperties() {
        return sAllProperties;
    }

    public ArrayList<String> requiredProperties() {
        return sRequiredProperties;
    }

    public ArrayList<String> polledProperties() {
        return sPolledProperties;
    }

    public ArrayList<String> programProperties() {
        return sProgramProperties;
    }

    public void getDeviceProperties(ArrayList<String> properties,
                                    final ArrayList<String> requiredProperties,
                                    final AylaHandler returnHandler) {

        HashMap<String, String> params = new HashMap<>();
        StringBuilder paramString = new StringBuilder();

        // A null list falls back to all polled properties; otherwise only names also in
        // requiredProperties are requested, so requiredProperties must then be non-null. Example:
        // properties [a, b, c] with required [a, c] builds "a c ".
        if (properties                                            == null) {
            for (String param : polledProperties()) {
                paramString.append(param).append(" ");
            }
        } else {
            for (String param : properties) {
                if (requiredProperties.contains(param)) {
                    paramString.append(param).append(" ");
                }
            }
        }

        if (paramString.length() > 0) {
            // Removes the single trailing space, turning "a c " into "a c"; an empty builder is
            // left as it is and sent as an empty names value.
            paramString.deleteCharAt(paramString.lastIndexOf(" "));
        }
        params.put("names", paramString.toString());

        // The handler is bound to the main looper, so the callbacks below run on the main thread.
        AylaPropertyHandler handler = new AylaPropertyHandler(null, Looper.getMainLooper());
        handler.setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                if (returnHandler != null) {
                    returnHandler.runOnDefault();
                }
            }
        }).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                ArrayList<AylaProperty> rcvProps                  =
                        new ArrayList<>(Arrays.asList(AylaDevice.gson.fromJson(getJSON(), AylaProperty[].class)));
                // With an empty required list any response counts as valid; otherwise a response
                // missing a required value is reported as an error and the fields are left
                // unchanged.
                if (requiredProperties.size() > 0) {
                    if (!validateProperties(rcvProps, requiredProperties)) {
                        intent.setAction(NOTIFCATION_MODEL_DID_ERROR);
                        if (returnHandler != null) {
                            returnHandler.runOnError();
                        }
                    } else {
                        intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);
                        updateProperties(rcvProps);
                        didUpdateProperties(rcvProps);
                        if (returnHandler != null) {
                            returnHandler.runOnSuccess();
                        }
                    }
                } else {
                    intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);
                    updateProperties(rcvProps);
                    didUpdateProperties(rcvProps);
                    if (returnHandler != null) {
                        returnHandler.runOnSuccess();
                    }
                }
                // One broadcast is sent per response, with the action chosen above.
                mBroadcastManager.sendBroadcast(intent);
            }
        }).setOnError(new AylaRunnable() {

            @Override
            public void run() {
                // Every request failure is broadcast as an error whatever its code, and then
                // returnHandler's error runnable runs.
                Intent intent                                     = new Intent(NOTIFCATION_MODEL_DID_ERROR);
                switch (getMessage().what) {
                    case 1110:
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        break;
                    default:
                        break;
                }

                mBroadcastManager.sendBroadcast(intent);

                if (returnHandler != null) {
                    returnHandler.runOnError();
                }
            }
        });

        // HandlePolling calls this with a null returnHandler, so polled results reach listeners
        // only through the broadcasts.
        device.getProperties(handler, params);
    }

    /**
     * Performs a single getProperties call and caches all received properties. If
     * requiredProperties contains names of properties that fail validation the error
     * runnable of returnHandler is run.
     */
    public void cacheAllDevicePropertiesValidateRequiredProperties(
            final ArrayList<String> requiredProperties,
            final AylaHandler returnHandler) {
        AylaPropertyHandler handler = new AylaPropertyHandler(null, Looper.getMainLooper());
        handler.setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                ArrayList<AylaProperty> rcvProps                  =
                        new ArrayList<>(Arrays.asList(AylaDevice.gson.fromJson(getJSON(), AylaProperty[].class)));
                // Unlike getDeviceProperties, the received properties are stored even when
                // validation fails, and no broadcast or didUpdateProperties call is made.
                if (requiredProperties != null &&
                    requiredProperties.size() > 0) {
                    if (!validateProperties(rcvProps, requiredProperties)) {
                        updateProperties(rcvProps);
                        if (returnHandler != null) {
                            returnHandler.runOnError();
                        }
                    } else {
                        updateProperties(rcvProps);
                        if (returnHandler != null) {
                            returnHandler.runOnSuccess();
                        }
                    }
                } else {
                    updateProperties(rcvProps);
                    if (returnHandler != null) {
                        returnHandler.runOnSuccess();
                    }
                }
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                if (returnHandler != null) {
                    returnHandler.runOnError();
                }

            }
        });

        device.getProperties(handler);
    }

    /**
     * Counts received properties that are required and carry a non-null datapoint value, then
     * compares that count with the number of required names. Example: required [a, b], with a
     * received holding 1 and b holding a null value, gives 1, not 2, so the result is false; a
     * required name absent from the response also fails.
     */
    public boolean validateProperties(List<AylaProperty> testProperties,
                                      ArrayList<String> requiredProperties) {
        int counter = 0;
        for (AylaProperty property : testProperties) {
            if (requiredProperties.contains(property.name)) {
                if (property.datapoint.value() != null) {
                    ++counter;
                }
            }
        }
        return counter ==  requiredProperties.size();
    }

    public void getDeviceDetails() {
        device.getDeviceDetail(new AylaHandler(null, Looper.getMainLooper()).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                // Only connectionStatus is taken from the returned details, and the update
                // broadcast lets listeners read it again. Failures are only logged, so
                // connectionStatus keeps its last value.
                AylaDevice dev                                    = AylaSystemUtils.gson.fromJson(getJSON(), AylaDevice.class);
                connectionStatus                                  = dev.connectionStatus;
                Intent intent                                     = new Intent(NOTIFCATION_MODEL_DID_UPDATE);
                mBroadcastManager.sendBroadcast(intent);
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                Log.d("AylaDeviceModel", "Device details poll failed");
            }
        }));
    }

    /**
     * Scheduled runnable that reaches the model through the reference given to AylaRunnable and
     * skips the poll when that reference is null.
     */
    private static class HandlePolling extends AylaRunnable {
        HandlePolling(UTAylaDeviceModel model) {
            super(model);
        }

        @Override
        public void run() {
            if (getReference() != null) {
                UTAylaDeviceModel model                               = (UTAylaDeviceModel) getReference();
                // Passes both the polled and the required lists, so only polled names that are
                // also required are requested.
                model.getDeviceProperties(model.polledProperties(),
                                          model.requiredProperties(),
                                          null);
            }
        }
    }

    private static class HandleDeviceDetailsPolling extends AylaRunnable {
        HandleDeviceDetailsPolling(UTAylaDeviceModel model) {
            super(model);
        }

        @Override
        public void run() {
            if (getReference() != null) {
                ((UTAylaDeviceModel) getReference()).getDeviceDetails();
            }
        }
    }

    /**
     * Each received property is written into the field whose name equals the property name, looked
     * up with getField on the runtime class, so matching fields must be public and of type
     * AylaProperty.
     */
    private void updateProperties(ArrayList<AylaProperty> newProperties) {
        AylaProperty property;
        Field field;
        for (AylaProperty newProperty : newProperties) {
            try {
                field                                             = getClass().getField(newProperty.name);
                property                                          = (AylaProperty) field.get(this);
                // If the received property doesn't have datapoints use previous values
                if (property != null &&
                    property.datapoints != null &&
                    property.datapoints.length > 0 &&
                    newProperty.datapoints == null) {
                    newProperty.datapoints                        = property.datapoints;
                }
                field.set(this, newProperty);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // This exception will happen if the newly received device property does not
                // exist in the device model. In that case we do nothing.
            }
        }
    }

    public void didUpdateProperties(ArrayList<AylaProperty> properties) {
        // Override in child class
    }

    public void setProperty(AylaProperty property, AylaDatapoint datapoint, AylaHandler handler) {
        // Sends one datapoint, and the result goes straight to handler.
        property.createDatapoint(handler, datapoint);
    }

    public void setProperties(List<AylaProperty> properties,
                              List<AylaDatapoint> datapoints,
                              final AylaHandler targetHandler) {
        // Each property needs a datapoint at the same index; extra datapoints are ignored.
        if (properties.size() > datapoints.size()) {
            // TODO: set propper message
            targetHandler.runOnError();
        } else {
            int i = 0;
            int count                                             = properties.size();
            // A one-element array, so the anonymous callbacks can increment a shared completion
            // count.
            final int[] done                                      = {0};
            for ( ; i < count; i++) {
                AylaProperty property                             = properties.get(i);
                AylaDatapoint datapoint                           = datapoints.get(i);
                AylaHandler handler                               = new AylaHandler(null)
                        .setOnDefault(new AylaRunnable() {
                            @Override
                            public void run() {
                                // When the final request's default callback runs, targetHandler
                                // gets its default runnable and then either error or success.
                                // Error is chosen if an error callback has set the has_error extra
                                // or if this last message has a nonzero what. Example: with three
                                // properties where the second fails, has_error is set, the third
                                // completion brings the count to 3, and runOnError runs. With an
                                // empty list no request is made and targetHandler is never called.
                                if (++done[0] == properties.size()) {
                                    targetHandler.runOnDefault();
                                    if (targetHandler.getExtras().getBoolean("has_error", false) || getMessage().what != 0) {
                                        targetHandler.runOnError();
                                    } else {
                                        targetHandler.runOnSuccess();
                                    }
                                }
                            }
                        })
                        .setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                // Records the failure in targetHandler's extras; the Bundle is
                                // created only once, since later errors find the flag already set.
                                if (!targetHandler.getExtras().getBoolean("has_error", false)) {
                                    Bundle extras                 = new Bundle();
                                    extras.putBoolean("has_error", true);
                                    targetHandler.setExtras(extras);
                                }
                            }
                        });
                property.createDatapoint(handler, datapoint);
            }
        }
    }

    public AylaDevice getDevice() {
        return device;
    }
}
