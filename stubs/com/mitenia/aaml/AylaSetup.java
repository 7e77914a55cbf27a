// Stand-in for the cloud SDK's Wi-Fi setup class (com.mitenia.aaml.AylaSetup): written from the app's calls only.
package com.mitenia.aaml;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Adding a thermostat. The phone scans for and joins the thermostat's own access point through
 * WifiManager, then talks to the thermostat's Wi-Fi module at the address of the system property
 * "onyx.module.url" (its setup API: status, scan, connect, Wi-Fi status, registration token), and
 * asks the cloud whether the module has reached it. Results arrive as Messages as for AylaCall.
 */
public class AylaSetup {
    public static final String PROPERTY_MODULE_URL = "onyx.module.url";
    static final String DEFAULT_MODULE_URL = "http://127.0.0.1:8090";

    public static AylaModule newDevice = new AylaModule();
    public static String lanSsid;
    public static String lanPassword;
    public static String lanSecurityType;

    /** Network id the phone was on before joining the thermostat's access point, -1 if none. */
    private static volatile int sLanNetworkId = -1;
    private static volatile int sModuleNetworkId = -1;
    private static volatile String sSetupId;
    /** The new device as the cloud confirmed it, "" until then. */
    private static volatile String sNewDeviceJson = "";

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "aaml-setup");
            thread.setDaemon(true);
            return thread;
        }
    });

    static String moduleURL() {
        String url = System.getProperty(PROPERTY_MODULE_URL, DEFAULT_MODULE_URL);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static WifiManager wifi() {
        return (WifiManager) MiteNia.sContext.getSystemService(Context.WIFI_SERVICE);
    }

    /** Runs the steps off the calling thread and sends their result Message to handler. */
    static void send(final Handler handler, final Callable<Message> steps) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Message result;
                try {
                    result = steps.call();
                } catch (Exception e) {
                    result = failure(0, String.valueOf(e.getMessage()));
                }
                handler.sendMessage(handler.obtainMessage(result.what, result.arg1, result.arg2, result.obj));
            }
        });
    }

    static Message failure(int status, String error) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = status;
        msg.obj = AylaCall.errorJson(error);
        return msg;
    }

    private static Message success(String json) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = 200;
        msg.obj = json;
        return msg;
    }

    /** The phone's Wi-Fi scan: access points whose SSID matches the device SSID pattern. */
    public static void returnHostScanForNewDevices(Handler handler) {
        final Context context = MiteNia.sContext;
        send(handler, new Callable<Message>() {
            @Override
            public Message call() {
                LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (!location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    return failure(0, "Please enable Location Service to scan for devices");
                }
                WifiManager wifi = wifi();
                if (!wifi.isWifiEnabled()) {
                    wifi.setWifiEnabled(true);
                }
                wifi.startScan();
                List<AylaHostScanResults> found = new ArrayList<>();
                for (ScanResult result : wifi.getScanResults()) {
                    if (result.SSID != null && result.SSID.matches(MiteNia.sDeviceSsidRegex)) {
                        AylaHostScanResults host = new AylaHostScanResults();
                        host.ssid = result.SSID;
                        found.add(host);
                    }
                }
                return success(AylaSystemUtils.gson.toJson(found.toArray(new AylaHostScanResults[0])));
            }
        });
    }

    /** Joins the chosen thermostat access point and reads the module's status (its DSN). */
    public static void connectToNewDevice(Handler handler) {
        final AylaHostScanResults host = newDevice.hostScanResults;
        send(handler, new Callable<Message>() {
            @Override
            public Message call() {
                WifiManager wifi = wifi();
                if (sModuleNetworkId == -1) {
                    sLanNetworkId = wifi.getConnectionInfo() == null ? -1 : wifi.getConnectionInfo().getNetworkId();
                }
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = "\"" + host.ssid + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                sModuleNetworkId = wifi.addNetwork(config);
                if (sModuleNetworkId == -1 || !wifi.enableNetwork(sModuleNetworkId, true)) {
                    return failure(0, "Could not join " + host.ssid);
                }
                Message status = new AylaCall("GET", moduleURL() + "/status.json", null, null).execute();
                if (status.what != 0) {
                    return status;
                }
                AylaModule module = new AylaModule();
                module.dsn = new JsonParser().parse((String) status.obj).getAsJsonObject().get("dsn").getAsString();
                module.hostScanResults = host;
                sSetupId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                sNewDeviceJson = "";
                return success(AylaSystemUtils.gson.toJson(module));
            }
        });
    }

    /** The networks the module sees: starts its scan and reads the results. */
    public static void getNewDeviceScanForAPs(Handler handler) {
        send(handler, new Callable<Message>() {
            @Override
            public Message call() {
                Message started = new AylaCall("POST", moduleURL() + "/wifi_scan.json", null, null).execute();
                if (started.what != 0) {
                    return started;
                }
                for (int i = 0; i < 10; i++) {
                    Message results = new AylaCall("GET", moduleURL() + "/wifi_scan_results.json", null, null).execute();
                    if (results.what != 0) {
                        return results;
                    }
                    JsonObject scan = new JsonParser().parse((String) results.obj).getAsJsonObject();
                    if (scan.get("done").getAsBoolean()) {
                        return success(AylaSystemUtils.gson.toJson(AylaSystemUtils.gson.fromJson(
                                scan.get("results"), AylaModuleScanResults[].class)));
                    }
                    SystemClock.sleep(300);
                }
                return failure(0, "The thermostat's network scan did not finish");
            }
        });
    }

    /**
     * Gives the module lanSsid and lanPassword; once it has accepted them the phone goes back to
     * its own network. params: "latitude", "longitude" (Double).
     */
    public static void connectNewDeviceToService(Handler handler, Map<String, Object> params) {
        final String query = "?ssid=" + AylaJson.encode(lanSsid)
                + "&key=" + AylaJson.encode(lanPassword == null ? "" : lanPassword)
                + "&setup_id=" + sSetupId
                + "&location=" + params.get("latitude") + "," + params.get("longitude");
        send(handler, new Callable<Message>() {
            @Override
            public Message call() {
                Message msg = new AylaCall("POST", moduleURL() + "/wifi_connect.json" + query, null, null).execute();
                if (msg.what == 0) {
                    rejoinLan();
                }
                return msg;
            }
        });
    }

    /** Asks the cloud, a few times, whether the new device has reached it; 404 if it has not. */
    public static void confirmNewDeviceToServiceConnection(Handler handler) {
        final String url = AylaSystemUtils.deviceServiceBaseURL() + "/devices/connected?dsn="
                + AylaJson.encode(String.valueOf(newDevice.dsn)) + "&setup_id=" + sSetupId;
        send(handler, new Callable<Message>() {
            @Override
            public Message call() {
                Message msg = null;
                for (int i = 0; i < 3; i++) {
                    msg = new AylaCall("GET", url, null, null).execute();
                    if (msg.what == 0) {
                        JsonObject device = new JsonParser().parse((String) msg.obj).getAsJsonObject()
                                .getAsJsonObject("device");
                        device.addProperty("registration_type", "Same-LAN");
                        sNewDeviceJson = device.toString();
                        return msg;
                    }
                    if (msg.arg1 != 404) {
                        return msg;
                    }
                    SystemClock.sleep(300);
                }
                return msg;
            }
        });
    }

    /** The module's Wi-Fi status, its connect history newest first. */
    public static void getNewDeviceWiFiStatus(Handler handler) {
        send(handler, new Callable<Message>() {
            @Override
            public Message call() {
                return new AylaCall("GET", moduleURL() + "/wifi_status.json", null, null).execute();
            }
        });
    }

    /** Ends setup: the phone leaves the thermostat's access point for its own network. */
    public static void exit() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                rejoinLan();
                sSetupId = null;
                sNewDeviceJson = "";
            }
        });
    }

    /** The new device the cloud confirmed (JSON of an AylaDevice), or "". */
    public static String get() {
        return sNewDeviceJson;
    }

    static boolean isModuleJoined() {
        return sModuleNetworkId != -1;
    }

    private static void rejoinLan() {
        if (sModuleNetworkId == -1) {
            return;
        }
        WifiManager wifi = wifi();
        wifi.removeNetwork(sModuleNetworkId);
        sModuleNetworkId = -1;
        if (sLanNetworkId != -1) {
            wifi.enableNetwork(sLanNetworkId, true);
        }
    }
}
