package com.rensadex.OnyxCML;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensadex.Onyx.CloudTestCase;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.UTCMLDevicesGroupedFragment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Signs in to the CML variant and reads back what reached the cloud stand-in. */
public abstract class CmlTestCase extends CloudTestCase {
    private String mToken;

    /** Signs in through the CML start and waits for the grouped list to load. */
    protected UTCMLOnyxActivity openList() {
        final UTCMLOnyxActivity activity = signIn(UTCMLOnyxActivity.class, EMAIL, PASSWORD);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof UTCMLDevicesGroupedFragment
                        && groupList(activity).getExpandableListAdapter() != null;
            }
        });
        return activity;
    }

    protected static ExpandableListView groupList(UTCMLOnyxActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.expandable_list_view);
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types into the dialog's text field, if given, and presses its positive button. */
    protected static void answer(String text) {
        Dialog dialog = dialog();
        if (text != null) {
            findEditText(dialog.getWindow().getDecorView()).setText(text);
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText findEditText(View view) {
        return (EditText) find(view, null);
    }

    /** The first EditText in view (text null), or the first TextView showing text. */
    private static TextView find(View view, String text) {
        if (text == null ? view instanceof EditText
                : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The position of the list row showing text (a thermostat or group name). */
    protected static int row(AbsListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row showing text. */
    protected static void tap(AbsListView list, String text) {
        int i = row(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
    }

    /** Calls the stand-in's device service as the seeded user. */
    protected JsonElement api(String method, String path, String body) throws Exception {
        if (mToken == null) {
            JsonObject user = new JsonObject();
            user.addProperty("email", EMAIL);
            user.addProperty("password", PASSWORD);
            JsonObject signIn = new JsonObject();
            signIn.add("user", user);
            mToken = call("POST", "/users/sign_in.json", signIn.toString(), null)
                    .getAsJsonObject().get("access_token").getAsString();
        }
        return call(method, "/apiv1" + path, body, mToken);
    }

    /** The latest value of a thermostat property in the stand-in. */
    protected String value(int deviceKey, String name) throws Exception {
        for (JsonElement e : api("GET", "/devices/" + deviceKey + "/properties?names=" + name, null).getAsJsonArray()) {
            return e.getAsJsonObject().getAsJsonObject("property").getAsJsonObject("datapoint").get("value").getAsString();
        }
        return null;
    }

    private JsonElement call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", "auth_token " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return new JsonParser().parse(bytes.toString("UTF-8"));
    }
}
