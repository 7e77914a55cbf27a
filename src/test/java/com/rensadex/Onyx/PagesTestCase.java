package com.rensadex.Onyx;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.mitenia.aaml.AylaDevice;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Opens thermostats from the list and reads or changes their state in the cloud stand-in over its HTTP API.
 */
public abstract class PagesTestCase extends CloudTestCase {
    public static final int LIVING_ROOM = 101;

    private String mToken;

    protected OnyxActivity start() {
        return start(OnyxActivity.class);
    }

    protected OnyxActivity signIn() {
        return signIn(OnyxActivity.class, EMAIL, PASSWORD);
    }

    /** Taps the list's row of the thermostat and waits for its pages to hold its properties. */
    protected DeviceRootFragment openDevice(final OnyxActivity activity, String name) {
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        int row = row(list, name);
        list.performItemClick(null, row, row);
        waitFor(() -> current(activity) instanceof DeviceRootFragment
                && ((DeviceRootFragment) current(activity)).getModel().ZnStat1 != null);
        return (DeviceRootFragment) current(activity);
    }

    /** Waits for the list to show the thermostat and returns its row. */
    protected static int row(final ListView list, final String name) {
        final int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (name.equals(((AylaDevice) list.getAdapter().getItem(i)).productName)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    /** Moves the root's pager to the page and returns that page. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(DeviceRootFragment root, int index) {
        ViewPager pager = (ViewPager) root.getView().findViewById(R.id.view_pager);
        pager.setCurrentItem(index, false);
        waitFor(() -> root.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index) != null);
        return (T) root.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /** The latest value of a property of a thermostat in the stand-in, as text. */
    protected String cloudValue(int device, String name) throws Exception {
        JsonObject property = cloudProperty(device, name);
        return property.has("datapoint") ? property.getAsJsonObject("datapoint").get("value").getAsString() : null;
    }

    /** Writes a datapoint in the stand-in, as the thermostat itself would. */
    protected void setCloudValue(int device, String name, Object value) throws Exception {
        long key = cloudProperty(device, name).get("key").getAsLong();
        call("POST", "/apiv1/properties/" + key + "/datapoints", "{\"datapoint\":{\"value\":" + new com.google.gson.Gson().toJson(value) + "}}");
    }

    protected String call(String method, String path, String body) throws Exception {
        if (mToken == null && !path.startsWith("/users")) {
            String answer = call("POST", "/users/sign_in.json", "{\"user\":{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}}");
            mToken = new JsonParser().parse(answer).getAsJsonObject().get("access_token").getAsString();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(cloud.url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (mToken != null) {
            connection.setRequestProperty("Authorization", "auth_token " + mToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private JsonObject cloudProperty(int device, String name) throws Exception {
        JsonArray list = new JsonParser().parse(call("GET", "/apiv1/devices/" + device + "/properties?names=" + name, null)).getAsJsonArray();
        return list.get(0).getAsJsonObject().getAsJsonObject("property");
    }
}
