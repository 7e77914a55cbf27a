/*
 * Tests the CML variant's account flow on UTCMLOnyxActivity. It covers first launch with cleared
 * preferences, sign-in to the grouped list and sign-out, registration with a password mismatch and
 * then success, and demo mode. Each step clicks a menu item through Robolectric, then idles the
 * main looper so queued fragment changes apply before the test asserts which fragment is current.
 */
package com.rensadex.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.rensadex.Onyx.ConfirmFragment;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSettingsFragment;
import com.rensadex.OnyxCML.Controllers.Login.UTCMLLoginFragment;
import com.rensadex.OnyxCML.Controllers.User.UTCMLRegisterFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Start, sign in, register, demo, sign out. */
@RunWith(RobolectricTestRunner.class)
public class CmlAccountTest extends CmlTestCase {

    @Test
    public void licencesThenCmlLoginThenGroupedListAndSignOut() {
        // Clearing the preferences makes the activity start on the license screen. commit writes
        // them before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().clear().commit();
        UTCMLOnyxActivity first = Robolectric.buildActivity(UTCMLOnyxActivity.class).setup().get();
        assertEquals(first.getString(R.string.eula), ((TextView) first.findViewById(R.id.license)).getText().toString());
        // Agree must be tapped twice, with the looper idled after each tap, before the login
        // fragment is current.
        shadowOf(first).clickMenuItem(R.id.menu_item_agree);
        ShadowLooper.idleMainLooper();
        shadowOf(first).clickMenuItem(R.id.menu_item_agree);
        ShadowLooper.idleMainLooper();
        assertTrue(current(first) instanceof UTCMLLoginFragment);

        final UTCMLOnyxActivity activity = openList();
        // Finding "Upstairs" in the grouped list shows that sign-in reached the list.
        row(groupList(activity), "Upstairs");
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof UTCMLLoginFragment);
    }

    @Test
    public void registerWithShortForm() {
        final UTCMLOnyxActivity activity = Robolectric.buildActivity(UTCMLOnyxActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.login_menu_register_new_account);
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof UTCMLRegisterFragment);
        ((EditText) activity.findViewById(R.id.register_email)).setText("new@example.com");
        ((EditText) activity.findViewById(R.id.register_password)).setText("Secret123");
        ((EditText) activity.findViewById(R.id.register_confirm_password)).setText("Secret124");
        // The mismatch message is checked right away, without a wait. The dialog is then dismissed
        // so the later message check reads the next dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
        assertEquals(activity.getString(R.string.passwords_do_not_match), message());
        latestDialog().dismiss();

        ((EditText) activity.findViewById(R.id.register_confirm_password)).setText("Secret123");
        shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
        // Registration goes through the cloud, so the test polls until an alert shows the success
        // text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alertShowing()
                        && activity.getString(R.string.registration_successful_message).equals(message());
            }
        });
        // A confirmation token for the address shows that the cloud created the account.
        assertNotNull(cloud.lastConfirmationToken("new@example.com"));
        answer(null);
        assertTrue(current(activity) instanceof ConfirmFragment);
    }

    @Test
    public void demoShowsCmlPages() {
        UTCMLOnyxActivity activity = Robolectric.buildActivity(UTCMLOnyxActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.login_menu_demo);
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof UTCMLDeviceRootFragment);
        assertTrue(UTModel.getModel() instanceof UTCMLTStatDemoModel);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Page 0 of the CML pager must hold the holiday button while the demo model is active.
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.holiday_button));
    }
}
