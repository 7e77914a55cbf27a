package com.rensadex.Onyx;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitenia.aaml.AylaDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import standin.cloud.CloudStandIn;

/**
 * Runs the cloud stand-in for each test and drives the app against it.
 */
public abstract class CloudTestCase {
    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "Password1";

    /** The thermostat models that the app held while the test waited. */
    private static final Set<UTTStatModel> sModels = Collections.newSetFromMap(new IdentityHashMap<>());

    protected CloudStandIn cloud;
    private String mToken;
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
        System.setProperty("onyx.cloud.url", cloud.url());
        acceptLicences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCloud() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            // Finished first, as on leaving the app: DeviceRootFragment.onDestroyView commits on a tablet otherwise
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        UTModel.logout(RuntimeEnvironment.getApplication());
        // Going back to the list, or starting the app again, lets go of the open thermostat's model
        // without stopping its polling, which would reach later tests.
        for (UTTStatModel model : sModels) {
            model.stop();
        }
        sModels.clear();
        cloud.stop();
    }

    public static void acceptLicences(Context context) {
        context.getSharedPreferences(UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(UTModel.PREF_EULA_ACCEPTED, UTModel.EULA_VERSION)
                .putInt(UTModel.PREF_PRIVACY_ACCEPTED, UTModel.PRIVACY_VERSION).commit();
    }

    /**
     * Idles the main looper until the condition holds; a condition that throws (on what has not
     * arrived yet) has not held. Fails after thirty seconds, with the condition's last exception.
     * Notes each thermostat model that the app holds meanwhile, to stop it after the test.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (UTModel.getModel() != null) {
                sModels.add(UTModel.getModel());
            }
            Exception last = null;
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time", last);
            }
            LockSupport.parkNanos(20000000);
        }
    }

    /** Whether the window takes touches: a thermostat's pages take none before the model's first update. */
    public static boolean takesTouches(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** The fragment shown in the activity's fragment container. */
    public static Fragment current(Activity activity) {
        return ((OnyxActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Starts the activity; it is destroyed after the test so that its screens hear no later test's broadcasts. */
    public <T extends Activity> T start(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        mActivities.add(controller);
        return controller.get();
    }

    /** Starts the activity and signs in, waiting for the next screen. */
    public <T extends OnyxActivity> T signIn(Class<T> activityClass, String email, String password) {
        final T activity = start(activityClass);
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(current(activity) instanceof LoginFragment);
            }
        });
        return activity;
    }

    /** The list row of the thermostat named name, or -1. */
    protected static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((AylaDevice) list.getAdapter().getItem(i)).productName)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the list to show the thermostat and returns its row. */
    protected static int waitForRow(ListView list, String name) {
        waitFor(() -> list.getAdapter() != null && rowOf(list, name) >= 0);
        return rowOf(list, name);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static boolean alertShowing() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog().isShowing();
    }

    protected static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types into the latest dialog's text field, if given, and presses its positive button. */
    protected static void answer(String text) {
        AlertDialog dialog = latestDialog();
        if (text != null) {
            ((EditText) find(dialog.getWindow().getDecorView(), null)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first EditText in view (text null), or the first TextView showing text. */
    protected static TextView find(View view, String text) {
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

    /** Calls the stand-in's device service (a path below /apiv1) as the seeded user, signing in once per test. */
    protected JsonElement api(String method, String path, String body) throws Exception {
        if (mToken == null) {
            mToken = request("POST", "/users/sign_in.json", "{\"user\":{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}}")
                    .getAsJsonObject().get("access_token").getAsString();
        }
        return request(method, "/apiv1" + path, body);
    }

    /** The stand-in's record of a property of a thermostat. */
    protected JsonObject cloudProperty(int device, String name) throws Exception {
        return api("GET", "/devices/" + device + "/properties?names=" + name, null).getAsJsonArray().get(0)
                .getAsJsonObject().getAsJsonObject("property");
    }

    /** The latest value of a property of a thermostat in the stand-in, as text. */
    protected String cloudValue(int device, String name) throws Exception {
        return cloudProperty(device, name).getAsJsonObject("datapoint").get("value").getAsString();
    }

    /** Writes a datapoint in the stand-in, as the thermostat itself would. */
    protected void setCloudValue(int device, String name, Object value) throws Exception {
        api("POST", "/properties/" + cloudProperty(device, name).get("key").getAsLong() + "/datapoints",
                "{\"datapoint\":{\"value\":" + new Gson().toJson(value) + "}}");
    }

    private JsonElement request(String method, String path, String body) throws Exception {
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
            return new JsonParser().parse(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
        }
    }
}
