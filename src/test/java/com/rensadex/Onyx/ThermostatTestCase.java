/*
 * Base for tests on one open thermostat. openThermostat must run first: it signs in, taps the
 * "Living Room" row, waits for the model to poll, and stores the activity that every later helper
 * uses. Screen helpers move to the settings page, tap its buttons and wait for the fragment each
 * one opens. The static cloud helpers reach properties of the current UTModel by reflection and
 * parse the JSON replies with the SDK's gson.
 */
package com.rensadex.Onyx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaSystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Signs in and opens the first seeded thermostat ("Living Room"); reads and writes its cloud
 * values through the SDK replacement, as the thermostat itself would.
 */
public abstract class ThermostatTestCase extends CloudTestCase {
    /**
     * Null until openThermostat sets it.
     */
    protected OnyxActivity activity;

    protected void openThermostat() {
        activity = signIn(OnyxActivity.class, EMAIL, PASSWORD);
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        int row = waitForRow(list, "Living Room");
        // Builds the row's view from the adapter so the click carries a real view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polling shows that the model of the opened device is live; the property helpers
                // read from this model.
                return UTModel.getModel().isPolling();
            }
        });
    }

    /** Shows page 0 (settings) of the open thermostat. */
    protected void showSettingsPage() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof DeviceRootFragment && activity.findViewById(R.id.view_pager) != null;
            }
        });
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0, false);
        // The program button appears only once page 0's view exists.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.program_button) != null;
            }
        });
    }

    protected void openSettingsPage() {
        openThermostat();
        showSettingsPage();
    }

    /** Taps a button of the settings page and waits for the screen it opens. */
    protected <T> T open(int buttonId, Class<T> screen) {
        activity.findViewById(buttonId).findViewById(R.id.button_icon).performClick();
        return await(screen);
    }

    protected <T> T await(final Class<T> screen) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs both the right type and a created view, so callers can use findViewById on
                // the result at once.
                return screen.isInstance(current(activity)) && current(activity).getView() != null;
            }
        });
        return screen.cast(current(activity));
    }

    protected void clickMenu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
    }

    protected static AylaProperty property(String name) throws Exception {
        // The name must be a public field of UTTStatModel spelled exactly, such as "Fault";
        // otherwise getField throws NoSuchFieldException. The cast expects that field to hold an
        // AylaProperty.
        return (AylaProperty) UTTStatModel.class.getField(name).get(UTModel.getModel());
    }

    /** Posts a datapoint as the thermostat would; returns the cloud's created_at. */
    protected static String post(String name, String value) throws Exception {
        AylaDatapoint datapoint = new AylaDatapoint();
        datapoint.sValue(value);
        // execute runs the request at once and returns a Message whose obj is the reply JSON
        // string.
        Message msg = property(name).createDatapoint(datapoint).execute();
        return AylaSystemUtils.gson.fromJson((String) msg.obj, AylaDatapoint.class).createdAt();
    }

    /** The property's latest value in the cloud. */
    protected static String cloudValue(String name) throws Exception {
        Message msg = UTModel.getModel().device.getProperties(Collections.singletonMap("names", name)).execute();
        // The "names" filter asks for just this property, so the first element of the reply is
        // read.
        return AylaSystemUtils.gson.fromJson((String) msg.obj, AylaProperty[].class)[0].datapoint.value();
    }

    /** The application triggers (e-mail, SMS, push) on the property's triggers in the cloud. */
    protected static List<AylaApplicationTrigger> cloudAppTriggers(String name) throws Exception {
        List<AylaApplicationTrigger> apps = new ArrayList<>();
        // Fetches each property trigger's application triggers in turn and flattens them into one
        // list, so an empty list means no application triggers at all.
        Message msg = property(name).getTriggers(null).execute();
        for (AylaPropertyTrigger trigger : AylaSystemUtils.gson.fromJson((String) msg.obj, AylaPropertyTrigger[].class)) {
            apps.addAll(Arrays.asList(AylaSystemUtils.gson.fromJson(
                    (String) trigger.getTriggers(null).execute().obj, AylaApplicationTrigger[].class)));
        }
        return apps;
    }
}
