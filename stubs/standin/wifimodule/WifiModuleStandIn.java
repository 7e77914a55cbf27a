// Stand-in for the thermostat's Wi-Fi module: the local setup API it serves on its own access point
// (status with its DSN, a Wi-Fi scan and its results, connect to a network, Wi-Fi status with the
// connect history, registration token). A plain HTTP server on 127.0.0.1. Told a network it sees and
// that network's password, it checks in with the cloud (POST {cloud}/devices/connect); a wrong
// password or an unknown network leaves it unconnected with the error in its connect history.
package standin.wifimodule;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.cloud.CloudStandIn;

/**
 * Paths: GET /status.json, POST /wifi_scan.json, GET /wifi_scan_results.json,
 * POST /wifi_connect.json?ssid=&key=&setup_id=&location=, GET /wifi_status.json, GET /regtoken.json.
 * Connect-history error codes: 0 none, 4 network not found, 6 bad password, 9 cloud not reachable.
 */
public class WifiModuleStandIn {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NOT_FOUND = 4;
    public static final int ERROR_BAD_PASSWORD = 6;
    public static final int ERROR_SERVICE_UNREACHABLE = 9;

    private final HttpServer mServer;
    private final String mCloudUrl;
    private final String mDsn;
    private final String mOemModel;
    private final SecureRandom mRandom = new SecureRandom();

    /** The networks the module's radio can see: SSID → network. */
    private final Map<String, Network> mVisible = new LinkedHashMap<>();
    private List<Network> mScanResults;
    private final List<JsonObject> mHistory = new ArrayList<>();
    private String mConnectedSsid;
    private String mRegToken;
    private boolean mScanFails;

    private static class Network {
        String ssid;
        String security;
        int signal;
        String password;
    }

    private WifiModuleStandIn(int port, String cloudUrl, String dsn, String oemModel) throws IOException {
        mCloudUrl = cloudUrl;
        mDsn = dsn;
        mOemModel = oemModel;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts the module on 127.0.0.1 (port 0: any free port), checking in with the cloud at cloudUrl. */
    public static WifiModuleStandIn start(int port, String cloudUrl, String dsn, String oemModel) throws IOException {
        return new WifiModuleStandIn(port, cloudUrl, dsn, oemModel);
    }

    /** Adds a network in the module's range; security "None" for an open one. */
    public synchronized WifiModuleStandIn addNetwork(String ssid, String security, int signal, String password) {
        Network network = new Network();
        network.ssid = ssid;
        network.security = security;
        network.signal = signal;
        network.password = password;
        mVisible.put(ssid, network);
        return this;
    }

    /** Makes the module's network scans fail from now on. */
    public synchronized WifiModuleStandIn failScans() {
        mScanFails = true;
        return this;
    }

    /** Base URL for the system property "onyx.module.url". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The SSID of the module's own setup access point. */
    public String accessPointSsid() {
        return "Onyx-" + mDsn.substring(Math.max(0, mDsn.length() - 6));
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String cloud = args.length > 1 ? args[1] : "http://127.0.0.1:8089";
        WifiModuleStandIn module = start(port, cloud, "AC000W000000201", "onyx-tstat")
                .addNetwork("HomeNetwork", "WPA2 Personal", -50, "homepass1")
                .addNetwork("CoffeeShop", "None", -80, "");
        System.out.println("module: " + module.accessPointSsid() + " listening on " + module.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = CloudStandIn.query(exchange.getRequestURI().getRawQuery());
        CloudStandIn.read(exchange.getRequestBody());
        synchronized (this) {
            switch (request) {
                case "GET /status.json":
                    body = status().toString();
                    break;
                case "POST /wifi_scan.json":
                    if (mScanFails) {
                        status = 500;
                        body = error("scan failed");
                        break;
                    }
                    // The scan finishes inside this request by copying the networks passed to
                    // addNetwork, so results show as done at once. A real module's radio scan
                    // takes time and lists only networks actually in range.
                    mScanResults = new ArrayList<>(mVisible.values());
                    status = 204;
                    body = "";
                    break;
                case "GET /wifi_scan_results.json":
                    body = scanResults().toString();
                    break;
                case "POST /wifi_connect.json":
                    if (query.get("ssid") == null || query.get("ssid").isEmpty()) {
                        status = 400;
                        body = error("ssid missing");
                    } else {
                        connect(query.get("ssid"), query.containsKey("key") ? query.get("key") : "",
                                query.get("setup_id"));
                        status = 204;
                        body = "";
                    }
                    break;
                case "GET /wifi_status.json":
                    body = wifiStatus().toString();
                    break;
                case "GET /regtoken.json":
                    if (mRegToken == null) {
                        status = 404;
                        body = error("not connected to the service");
                    } else {
                        JsonObject token = new JsonObject();
                        token.addProperty("dsn", mDsn);
                        token.addProperty("regtoken", mRegToken);
                        token.addProperty("registration_type", "Same-LAN");
                        body = token.toString();
                    }
                    break;
                default:
                    status = 404;
                    body = error("not found");
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject status() {
        JsonObject status = new JsonObject();
        status.addProperty("dsn", mDsn);
        status.addProperty("oem_model", mOemModel);
        status.addProperty("connected_ssid", mConnectedSsid);
        return status;
    }

    private JsonObject scanResults() {
        JsonArray results = new JsonArray();
        if (mScanResults != null) {
            for (Network network : mScanResults) {
                JsonObject result = new JsonObject();
                result.addProperty("ssid", network.ssid);
                result.addProperty("security", network.security);
                result.addProperty("signal", network.signal);
                results.add(result);
            }
        }
        JsonObject scan = new JsonObject();
        scan.addProperty("done", mScanResults != null);
        scan.add("results", results);
        return scan;
    }

    private JsonObject wifiStatus() {
        JsonArray history = new JsonArray();
        for (int i = mHistory.size() - 1; i >= 0; i--) {
            history.add(mHistory.get(i));
        }
        JsonObject status = new JsonObject();
        status.addProperty("dsn", mDsn);
        status.addProperty("state", mConnectedSsid == null ? "down" : "up");
        status.add("connect_history", history);
        return status;
    }

    /** Joins the network if it is in range and the key is right, then checks in with the cloud. */
    private void connect(String ssid, String key, String setupId) {
        Network network = mVisible.get(ssid);
        int error;
        if (network == null) {
            error = ERROR_NOT_FOUND;
        } else if (!"None".equals(network.security) && !network.password.equals(key)) {
            error = ERROR_BAD_PASSWORD;
        } else {
            String token = newToken();
            error = checkIn(token, setupId) ? ERROR_NONE : ERROR_SERVICE_UNREACHABLE;
            if (error == ERROR_NONE) {
                mConnectedSsid = ssid;
                mRegToken = token;
            }
        }
        if (error != ERROR_NONE) {
            mConnectedSsid = null;
            mRegToken = null;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("ssid", ssid);
        entry.addProperty("error", error);
        entry.addProperty("mtime", System.currentTimeMillis() / 1000);
        mHistory.add(entry);
        System.out.println("module: connect to " + ssid + ", error " + error);
    }

    private boolean checkIn(String regToken, String setupId) {
        JsonObject device = new JsonObject();
        device.addProperty("dsn", mDsn);
        device.addProperty("oem_model", mOemModel);
        device.addProperty("regtoken", regToken);
        device.addProperty("setup_id", setupId);
        JsonObject body = new JsonObject();
        body.add("device", device);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mCloudUrl + "/devices/connect").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() / 100 == 2;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String error(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error", text);
        return error.toString();
    }

    private String newToken() {
        byte[] bytes = new byte[4];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}
