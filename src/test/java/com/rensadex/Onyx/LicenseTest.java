/*
 * Robolectric test of the first-start license flow. A fresh activity shows the EULA, agreeing
 * shows the privacy policy, and agreeing again opens the login screen. A second activity built
 * afterwards goes straight to login, which shows that both acceptances are kept across starts.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Test
    public void acceptingEulaThenPrivacyPolicyOpensLoginFromNowOn() {
        OnyxActivity activity = Robolectric.buildActivity(OnyxActivity.class).setup().get();
        assertEquals(activity.getString(R.string.eula), ((TextView) activity.findViewById(R.id.license)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_agree);
        // Runs the work the menu click posted to the main looper before the text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.privacy_policy), ((TextView) activity.findViewById(R.id.license)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_agree);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);

        OnyxActivity next = Robolectric.buildActivity(OnyxActivity.class).setup().get();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
    }
}
