package com.rensadex.Onyx;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.cloud.CloudStandIn;

/**
 * Runs the cloud stand-in for each test and drives the app against it.
 */
public abstract class CloudTestCase {
    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "Password1";

    protected CloudStandIn cloud;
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
        cloud.stop();
    }

    public static void acceptLicences(Context context) {
        context.getSharedPreferences(UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(UTModel.PREF_EULA_ACCEPTED, UTModel.EULA_VERSION)
                .putInt(UTModel.PREF_PRIVACY_ACCEPTED, UTModel.PRIVACY_VERSION).commit();
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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
}
